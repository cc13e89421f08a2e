/*
 * Checks before an action that the library has a context and a logged-in uid, logging a warning
 * that names the action and returning false at the first check that fails.
 */
package cn.jpush.im.android.message;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.JMessageGlobal;

/**
 * Whether the library may work: initialised and logged in.
 */
public final class SdkState {
    private SdkState() {
    }

    public static boolean isReady(String action) {
        if (JMessageGlobal.context == null) {
            Logger.warn("SdkState", "not initialised: " + action);
            return false;
        }
        // A uid of 0 counts as no user logged in.
        if (ClientConfig.getUid() == 0L) {
            Logger.warn("SdkState", "not logged in: " + action);
            return false;
        }
        return true;
    }
}
