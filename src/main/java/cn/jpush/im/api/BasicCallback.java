package cn.jpush.im.api;

/**
 * Receives the result of a request: 0 for success, else an error code, with a description.
 */
public abstract class BasicCallback {
    private final boolean runInUIThread;

    protected BasicCallback() {
        this(true);
    }

    protected BasicCallback(boolean isRunInUIThread) {
        this.runInUIThread = isRunInUIThread;
    }

    public boolean isRunInUIThread() {
        return runInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage);
}
