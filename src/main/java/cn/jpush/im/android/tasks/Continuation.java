package cn.jpush.im.android.tasks;

/**
 * The step that runs once a {@link Task} has ended.
 */
public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
