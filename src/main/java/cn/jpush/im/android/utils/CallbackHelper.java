package cn.jpush.im.android.utils;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Runs a callback on the thread it asked for.
 */
public final class CallbackHelper {
    private CallbackHelper() {
    }

    /**
     * @param callback The callback; nothing happens when null.
     * @param code     0 for success, else an error code.
     * @param msg      The description of the result.
     * @param data     The result for a callback that takes one (a UserInfo, a GroupInfo or a File).
     */
    public static void invoke(final BasicCallback callback, final int code, final String msg, final Object... data) {
        if (callback == null) {
            return;
        }
        Executor executor = callback.isRunInUIThread() ? Task.uiExecutor : Task.backgroundExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object first = (data != null && data.length > 0) ? data[0] : null;
                if (callback instanceof GetUserInfoCallback && (first == null || first instanceof UserInfo)) {
                    ((GetUserInfoCallback) callback).gotResult(code, msg, (UserInfo) first);
                } else if (callback instanceof GetGroupInfoCallback && (first == null || first instanceof GroupInfo)) {
                    ((GetGroupInfoCallback) callback).gotResult(code, msg, (GroupInfo) first);
                } else if (callback instanceof DownloadCompletionCallback && (first == null || first instanceof File)) {
                    ((DownloadCompletionCallback) callback).onComplete(code, msg, (File) first);
                } else {
                    callback.gotResult(code, msg);
                }
            }
        });
    }
}
