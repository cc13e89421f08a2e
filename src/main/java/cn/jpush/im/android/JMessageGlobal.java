package cn.jpush.im.android;

import android.content.Context;

/**
 * What the whole library shares: the app's context and the target of the chat on screen.
 * Set by JMessageClient.init.
 */
public final class JMessageGlobal {
    public static Context context;
    public static Context appContext;
    /** Target id (plus app key for a single chat) of the conversation the user is looking at. */
    public static volatile String currentChattingTarget;

    private JMessageGlobal() {
    }
}
