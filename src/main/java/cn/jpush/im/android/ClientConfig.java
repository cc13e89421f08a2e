package cn.jpush.im.android;

/**
 * The session's settings: the logged-in uid and the notification choices.
 */
public final class ClientConfig {
    /** Sound and vibration. 2: vibration only, 3: sound only, 4: neither, 0: no notification. */
    public static final int NOTIFICATION_DEFAULT = 1;

    private static volatile long uid;
    private static volatile int noDisturbGlobal;
    private static volatile int notificationFlag = NOTIFICATION_DEFAULT;

    private ClientConfig() {
    }

    public static long getUid() {
        return uid;
    }

    public static void setUid(long value) {
        uid = value;
    }

    public static int getNoDisturbGlobal() {
        return noDisturbGlobal;
    }

    public static void setNoDisturbGlobal(int value) {
        noDisturbGlobal = value;
    }

    public static int getNotificationFlag() {
        return notificationFlag;
    }

    public static void setNotificationFlag(int value) {
        notificationFlag = value;
    }
}
