/*
 * Completes a download with the resulting file. The plain two-argument gotResult forwards to
 * onComplete with a null file, so implementers handle one method and must allow a null file.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

import java.io.File;

public abstract class DownloadCompletionCallback extends BasicCallback {
    protected DownloadCompletionCallback() {
    }

    protected DownloadCompletionCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }

    public abstract void onComplete(int responseCode, String responseMessage, File file);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        onComplete(responseCode, responseMessage, null);
    }
}
