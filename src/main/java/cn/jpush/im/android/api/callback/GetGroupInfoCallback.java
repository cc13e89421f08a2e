/*
 * Delivers a group lookup result. The inherited two-argument gotResult forwards to the
 * three-argument one with a null group, so implementers must allow info to be null.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.api.BasicCallback;

public abstract class GetGroupInfoCallback extends BasicCallback {
    protected GetGroupInfoCallback() {
    }

    protected GetGroupInfoCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }

    public abstract void gotResult(int responseCode, String responseMessage, GroupInfo info);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, null);
    }
}
