package cn.jpush.im.android.api.callback;

/**
 * Told how far an upload or a download has come; kept in the CallbackRegistry by request.
 */
public abstract class ProgressUpdateCallback {
}
