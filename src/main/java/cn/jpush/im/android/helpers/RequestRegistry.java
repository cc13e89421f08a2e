package cn.jpush.im.android.helpers;

import cn.jpush.im.android.net.request.CommandTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The commands sent and not yet answered, by request id.
 */
public final class RequestRegistry {
    public static final Map<Long, CommandTask> pendingTasks = new ConcurrentHashMap<Long, CommandTask>();

    private static final AtomicLong lastRequestId = new AtomicLong(0L);

    private RequestRegistry() {
    }

    /**
     * @return A request id not given out before in this process.
     */
    public static long nextRequestId() {
        return lastRequestId.incrementAndGet();
    }
}
