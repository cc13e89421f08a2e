/*
 * A small promise: a Task ends once with a result or an exception. Steps registered before that
 * are queued and run by the thread that completes it; steps registered after it run at once on the
 * registering thread. call runs a callable on an executor, continueWith runs a Continuation on an
 * executor (inline by default), and continueWithTask waits for the task the continuation returns.
 * One lock guards all state, and waitForCompletion blocks on it until completion or timeout.
 */
package cn.jpush.im.android.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The result of some work that ends now or later, with steps chained after it.
 */
public class Task<TResult> {
    /**
     * A cached pool makes threads as needed and reuses idle ones, so background work does not
     * queue behind a busy thread.
     */
    public static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();
    public static final Executor uiExecutor = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Posts to the main looper, so the runnable runs later on the UI thread, never inline.
            handler.post(command);
        }
    };
    private static final Executor immediate = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Runs on the calling thread, which is the thread that completed the task or that
            // called continueWith after completion.
            command.run();
        }
    };

    private final Object lock = new Object();
    private boolean completed;
    private TResult result;
    private Exception error;
    /**
     * Set to null on completion; whenDone adds only while not completed, so the null list is never
     * touched.
     */
    private List<Runnable> continuations = new ArrayList<>();

    public static <TResult> Task<TResult> forResult(TResult value) {
        Task<TResult> task = new Task<>();
        task.complete(value, null);
        return task;
    }

    public static <TResult> Task<TResult> call(final Callable<TResult> callable, Executor executor) {
        final Task<TResult> task = new Task<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.complete(callable.call(), null);
                } catch (Exception e) {
                    task.complete(null, e);
                }
            }
        });
        return task;
    }

    public TResult getResult() {
        synchronized (lock) {
            return result;
        }
    }

    public Exception getError() {
        synchronized (lock) {
            return error;
        }
    }

    /** Waits until the task has ended; true when it ended within the time given. */
    public boolean waitForCompletion(long millis) throws InterruptedException {
        synchronized (lock) {
            long end = System.currentTimeMillis() + millis;
            // Loops to ride out spurious or early wakeups. wait(0) would mean forever, so at least
            // 1 ms is asked for.
            while (!completed && System.currentTimeMillis() < end) {
                lock.wait(Math.max(1L, end - System.currentTimeMillis()));
            }
            return completed;
        }
    }

    public <R> Task<R> continueWith(Continuation<TResult, R> continuation) {
        return continueWith(continuation, immediate);
    }

    public <R> Task<R> continueWith(final Continuation<TResult, R> continuation, final Executor executor) {
        final Task<R> next = new Task<>();
        whenDone(new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The continuation receives this finished task and reads its result or
                            // error itself; an exception it throws fails next.
                            next.complete(continuation.then(Task.this), null);
                        } catch (Exception e) {
                            next.complete(null, e);
                        }
                    }
                });
            }
        });
        return next;
    }

    public <R> Task<R> continueWithTask(final Continuation<TResult, Task<R>> continuation) {
        final Task<R> next = new Task<>();
        whenDone(new Runnable() {
            @Override
            public void run() {
                try {
                    Task<R> inner = continuation.then(Task.this);
                    // A null inner task completes next with a null result instead of failing it.
                    if (inner == null) {
                        next.complete(null, null);
                    } else {
                        inner.whenDone(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on whichever thread completes the inner task, copying its
                                // result and error to next as they are.
                                next.complete(inner.getResult(), inner.getError());
                            }
                        });
                    }
                } catch (Exception e) {
                    next.complete(null, e);
                }
            }
        });
        return next;
    }

    private void whenDone(Runnable runnable) {
        synchronized (lock) {
            if (!completed) {
                continuations.add(runnable);
                return;
            }
        }
        // Runs outside the lock, so a step that completes another task does not do so while
        // holding this one.
        runnable.run();
    }

    private void complete(TResult value, Exception e) {
        List<Runnable> pending;
        synchronized (lock) {
            completed = true;
            result = value;
            error = e;
            pending = continuations;
            continuations = null;
            lock.notifyAll();
        }
        // Pending steps run after the lock is released, in the order they were added, on the
        // completing thread.
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }
}
