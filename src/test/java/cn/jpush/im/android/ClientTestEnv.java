/*
 * Test helper that resets the library's static state (config, caches, request table and
 * singletons) and inits the library on Robolectric's application. The app key and the server
 * sample data are passed as system properties. login then logs in through the public client and
 * waits for the callback; flush and await let a test wait for background and database work before
 * asserting.
 */
package cn.jpush.im.android;

import org.robolectric.RuntimeEnvironment;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation2.ConversationManager;
import cn.jpush.im.android.conversation2.GroupManager;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.conversation2.db.Database;
import cn.jpush.im.android.conversation2.db.DatabaseManager;
import cn.jpush.im.android.helpers.RequestRegistry;
import cn.jpush.im.android.message.UserIdUtil;
import cn.jpush.im.api.BasicCallback;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Starts the library as an app does, against the server stand-in and its sample data. */
public final class ClientTestEnv {
    public static final String APP_KEY = "test-app-key";

    private ClientTestEnv() {
    }

    /** A new library state on the test's application, then init. */
    public static void init() throws Exception {
        // The properties are set before JMessageClient.init runs at the end of this method.
        System.setProperty("im.appkey", APP_KEY);
        System.setProperty("im.server.data", "example/server-data.json");
        ClientConfig.setUid(0L);
        ClientConfig.setNoDisturbGlobal(0);
        ClientConfig.setNotificationFlag(ClientConfig.NOTIFICATION_DEFAULT);
        JMessageGlobal.currentChattingTarget = null;
        // The singleton fields are set to null through reflection, so no instance from an earlier
        // test is kept.
        setStatic(DatabaseManager.class, "instance", null);
        setStatic(MessageNotifier.class, "instance", null);
        ((Map<?, ?>) getStatic(UserIdUtil.class, "idsByName")).clear();
        ((Map<?, ?>) getStatic(UserIdUtil.class, "namesById")).clear();
        RequestRegistry.pendingTasks.clear();
        UserManager.clearCache();
        GroupManager.clearCache();
        ConversationManager.getInstance().clearCache();
        JMessageClient.init(RuntimeEnvironment.getApplication());
    }

    /** init, then login; returns the callback's code. */
    public static int login(String username, String password) throws Exception {
        init();
        // -1 marks that the callback has not set a code.
        final AtomicInteger code = new AtomicInteger(-1);
        final CountDownLatch done = new CountDownLatch(1);
        // false makes CallbackHelper run the callback on the background executor instead of
        // posting it to the main looper.
        JMessageClient.login(username, password, new BasicCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                code.set(responseCode);
                done.countDown();
            }
        });
        // Fails the test when no callback arrives within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Lets database work queued during login run before the code is returned.
        flush();
        return code.get();
    }

    /** Waits until the database's queue has run what was put on it (and what that put on it). */
    public static void flush() throws Exception {
        // Each round submits an empty job and waits for it, so earlier queued work gets its turn.
        // Three rounds give work that queues further work a chance to run too.
        for (int i = 0; i < 3; i++) {
            Database.executor.submit(() -> null).get(5, TimeUnit.SECONDS);
        }
    }

    /** Waits up to five seconds for a condition that background work makes true. */
    public static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000L;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once five seconds pass with the condition still false; the
            // condition is polled every 20 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20L);
        }
        // Once the condition holds, waits for database work it may have queued.
        flush();
    }

    /**
     * Reads a static field by name, private ones included, through reflection.
     */
    public static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field by name, private ones included, through reflection.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
