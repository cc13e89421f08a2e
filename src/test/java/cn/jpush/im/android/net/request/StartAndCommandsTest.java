/*
 * Runs the IM client under Robolectric and checks several things end to end: what login, logout
 * and the user, group and member commands leave behind; how a command task turns response codes
 * into results, session ends or error callbacks; that every protobuf payload field survives a byte
 * round trip through Packet; and how CallbackRegistry files callbacks. The expected failure codes
 * equal ImServerStandIn's constants, 801003 for an unknown user and 801004 for a bad password. The
 * tests share static state: the pending task map, the user and group caches, and SdkState.
 * loginEvents fills only while this instance is registered with the default EventBus, which
 * tearDown undoes after each test.
 */
package cn.jpush.im.android.net.request;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.ClientTestEnv;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation2.GroupManager;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.helpers.RequestRegistry;
import cn.jpush.im.android.message.CallbackRegistry;
import cn.jpush.im.android.message.SdkState;
import cn.jpush.im.android.net.protocol.proto.Body;
import cn.jpush.im.android.net.protocol.proto.Envelope;
import cn.jpush.im.android.net.protocol.proto.Head;
import cn.jpush.im.android.net.protocol.proto.Header;
import cn.jpush.im.android.tasks.GetGroupMembersTask;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.api.BasicCallback;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartAndCommandsTest {
    /**
     * Only sessionCodesEndTheSessionExceptOnType2 registers this instance, so in every other test
     * this list stays empty.
     */
    private final List<LoginStateChangeEvent> loginEvents = new ArrayList<>();

    @Subscribe
    public void onEvent(LoginStateChangeEvent event) {
        loginEvents.add(event);
    }

    /**
     * Runs after every test, so this instance and its list do not stay subscribed into the next
     * test.
     */
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void loginStoresMyInfoAndStartsTheNotifier() throws Exception {
        assertEquals(0, ClientTestEnv.login("alice", "alice-pass"));
        assertEquals(10001L, ClientConfig.getUid());
        assertTrue(SdkState.isReady("test"));
        // Clearing the user cache before asking checks that my info does not depend on an entry
        // still held in UserManager's cache.
        UserManager.clearCache();
        UserInfo me = JMessageClient.getMyInfo();
        assertEquals("alice", me.getUserName());
        assertEquals("Alice", me.getNickname());
        // Reads MessageNotifier's private running flag through the reflection helper field. A
        // renamed or retyped field makes this throw rather than fail the assertion.
        assertTrue(((java.util.concurrent.atomic.AtomicBoolean) field(MessageNotifier.getInstance(), "running")).get());

        // Logout must undo each piece of login state: the ready flag, the uid back to 0, my info,
        // and the running notifier.
        JMessageClient.logout();
        assertFalse(SdkState.isReady("test"));
        assertEquals(0L, ClientConfig.getUid());
        assertNull(JMessageClient.getMyInfo());
        assertFalse(((java.util.concurrent.atomic.AtomicBoolean) field(MessageNotifier.getInstance(), "running")).get());
    }

    @Test
    public void wrongPasswordOrUnknownUserLeavesTheLibraryNotReady() throws Exception {
        // Both failures must leave the library not ready and leave no task behind in the pending
        // map.
        assertEquals(801004, ClientTestEnv.login("alice", "wrong"));
        assertFalse(SdkState.isReady("test"));
        assertEquals(801003, ClientTestEnv.login("nobody", "x"));
        assertFalse(SdkState.isReady("test"));
        assertTrue(RequestRegistry.pendingTasks.isEmpty());
    }

    @Test
    public void userGroupAndMemberCommandsStoreWhatTheServerAnswers() throws Exception {
        ClientTestEnv.login("alice", "alice-pass");
        // Each step below adds one result and polls it before the next step, so four slots are
        // ample. add() would throw IllegalStateException if results piled up past four.
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
        JMessageClient.getUserInfo("bob", null, new GetUserInfoCallback(false) {
            @Override
            public void gotResult(int code, String msg, UserInfo info) {
                // Puts the info on success and the boxed code on failure, so one queue serves both
                // outcomes and the later cast or equality shows which one came.
                results.add(code == 0 ? info : code);
            }
        });
        // poll gives null after 5 seconds without a result; the cast lets null through, so a
        // timeout shows up as a NullPointerException from getNickname.
        assertEquals("Bob", ((UserInfo) results.poll(5, TimeUnit.SECONDS)).getNickname());
        // The fetched user must also be stored in UserManager under the test app key.
        assertEquals("Bob", UserManager.getUserByName("bob", ClientTestEnv.APP_KEY).getNickname());

        JMessageClient.getUserInfo("nobody", null, new GetUserInfoCallback(false) {
            @Override
            public void gotResult(int code, String msg, UserInfo info) {
                results.add(code);
            }
        });
        assertEquals(801003, results.poll(5, TimeUnit.SECONDS));

        JMessageClient.getGroupInfo(20001L, new GetGroupInfoCallback(false) {
            @Override
            public void gotResult(int code, String msg, GroupInfo info) {
                results.add(code == 0 ? info : code);
            }
        });
        assertEquals("Team", ((GroupInfo) results.poll(5, TimeUnit.SECONDS)).getGroupName());
        // Checks that the group is still found by GroupManager after its cache is cleared.
        GroupManager.clearCache();
        assertEquals("Team", GroupManager.getGroupInfo(20001L).getGroupName());

        new GetGroupMembersTask(20001L, new BasicCallback(false) {
            @Override
            public void gotResult(int code, String msg) {
                results.add(code);
            }
        }, true, true).send();
        assertEquals(0, results.poll(5, TimeUnit.SECONDS));
        // The stored members are read only after ClientTestEnv.flush(), so the check does not
        // depend on storing having finished when the callback fired.
        ClientTestEnv.flush();
        // asList equality also checks order. Carol's nickname shows that the member users
        // themselves were stored, not just their uids.
        assertEquals(Arrays.asList(10001L, 10002L, 10003L), GroupManager.getGroupInfo(20001L).getMemberUids());
        assertEquals("Carol", UserManager.getUser(10003L).getNickname());
    }

    @Test
    public void sessionCodesEndTheSessionExceptOnType2() throws Exception {
        ClientTestEnv.login("alice", "alice-pass");
        // Registers only after login, so any event posted during login is not counted and
        // loginEvents starts empty.
        EventBus.getDefault().register(this);
        List<Integer> codes = new ArrayList<>();
        RecordingTask task = new RecordingTask(7001L, codes);
        // Puts the task under its request id by hand, as a sent command would be, so the responses
        // below find it waiting.
        RequestRegistry.pendingTasks.put(7001L, task);

        // Type 2 with code 800013 goes to handleResponse, recorded as -800013, and the session
        // stays ready with no login event.
        task.dispatchResponse(response(2, 800013));
        assertEquals(Arrays.asList(-800013), codes);
        assertTrue(SdkState.isReady("test"));
        assertTrue(loginEvents.isEmpty());

        // A session code on type 4 ends the session. handleError sets error and adds a second
        // entry, one LoginStateChangeEvent with reason user_login_status_unexpected carrying
        // alice's info is posted, and the library is no longer ready.
        task.dispatchResponse(response(4, 800016));
        assertEquals(2, codes.size());
        assertNotNull(task.error);
        assertEquals(1, loginEvents.size());
        assertSame(LoginStateChangeEvent.Reason.user_login_status_unexpected, loginEvents.get(0).getReason());
        assertEquals("alice", loginEvents.get(0).getMyInfo().getUserName());
        assertFalse(SdkState.isReady("test"));
    }

    @Test
    public void errorsReachTheCallbackAndDropThePendingEntryOnItsThread() throws Exception {
        // Only init, no login: the error path must work without a session.
        ClientTestEnv.init();
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(2);
        Thread testThread = Thread.currentThread();
        RecordingTask task = new RecordingTask(7002L, new ArrayList<>());
        // A BasicCallback built with false must make the task use Task.backgroundExecutor, checked
        // below. The callback records the code and message, then whether it ran off the test
        // thread.
        task.setCallback(new BasicCallback(false) {
            @Override
            public void gotResult(int code, String msg) {
                results.add(code + " " + msg);
                results.add(Thread.currentThread() != testThread);
            }
        });
        assertSame(Task.backgroundExecutor, task.getExecutor());
        RequestRegistry.pendingTasks.put(7002L, task);
        // Runs ErrorNotifier as the continuation of an already finished task. It must hand 871999
        // and "failed" to the callback on the task's executor and remove id 7002 from the pending
        // map.
        Task.forResult(null).continueWith(new CommandTask.ErrorNotifier(task, 871999, "failed"));
        assertEquals("871999 failed", results.poll(5, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, results.poll(5, TimeUnit.SECONDS));
        assertFalse(RequestRegistry.pendingTasks.containsKey(7002L));
        // A callback from the no-argument constructor switches the task to Task.uiExecutor, so the
        // executor follows the callback set last.
        task.setCallback(new BasicCallback() {
            @Override
            public void gotResult(int code, String msg) {
            }
        });
        assertSame(Task.uiExecutor, task.getExecutor());
    }

    @Test
    public void everyKnownPayloadSurvivesBytesAndAnUnknownTypeHasNone() throws Exception {
        int known = 0;
        for (FieldDescriptor field : Body.getDescriptor().getFields()) {
            // Only Body fields whose names end in _payload are payloads; the header and any other
            // field are skipped.
            if (!field.getName().endsWith("_payload")) {
                continue;
            }
            // The type is every digit in the field name joined together, so a field named with 13
            // gives type 13.
            int type = Integer.parseInt(field.getName().replaceAll("\\D", ""));
            Message.Builder builder = Body.newBuilder().newBuilderForField(field);
            for (FieldDescriptor inner : builder.getDescriptorForType().getFields()) {
                // Strings get "v" plus the type and all other fields get the type as a long, so
                // each payload's content differs and a payload filed under the wrong type would
                // fail the equality below.
                builder.setField(inner, inner.getJavaType() == FieldDescriptor.JavaType.STRING ? "v" + type : (Object) (long) type);
            }
            Object payload = builder.build();
            Packet packet = new Packet(type, 1234L, "hello", payload);
            // toEnvelope must place the payload in the Body field for its type.
            assertTrue(packet.toEnvelope().getBody().hasField(field));
            // Serialises and parses again, so type, timestamp, text and payload must all survive
            // the bytes.
            Packet parsed = new Packet(packet.toEnvelope().toByteArray());
            assertEquals(type, parsed.getType());
            assertEquals(1234L, parsed.getTimestamp());
            assertEquals("hello", parsed.getText());
            assertEquals(payload, parsed.getPayload());
            assertTrue(parsed.toString().contains(String.valueOf(type)));
            known++;
        }
        // 32 payload fields are expected, so adding or removing one in Body changes this count.
        assertEquals(32, known);

        // Type 99 has no payload field: parsing an envelope of that type gives a null payload, and
        // building one with a String payload leaves the body without fields.
        Packet unknown = new Packet(Envelope.newBuilder().setHead(Head.newBuilder().setType(99)).build().toByteArray());
        assertNull(unknown.getPayload());
        assertFalse(new Packet(99, 1L, null, "x").toEnvelope().getBody().getAllFields().size() > 0);
    }

    @Test
    public void callbackRegistryKeepsCallbacksByIdAndByKey() {
        ProgressUpdateCallback progress = new ProgressUpdateCallback() {
        };
        ProgressUpdateCallback second = new ProgressUpdateCallback() {
        };
        BasicCallback basic = new BasicCallback(false) {
            @Override
            public void gotResult(int code, String msg) {
            }
        };
        // Both calls use the same key, name, number 3 and id 41. The first fills the progress slot
        // and the second fills the secondary progress and basic slots, and the nulls in each call
        // must not clear what the other stored.
        CallbackRegistry.putCallbacks("key", "upload", 3, 41, progress, null, null);
        CallbackRegistry.putCallbacks("key", "upload", 3, 41, null, second, basic);
        assertSame(progress, CallbackRegistry.getProgressCallback(41));
        assertSame(second, CallbackRegistry.getSecondaryProgressCallback(41));
        assertSame(basic, CallbackRegistry.getBasicCallback(41));
        // Lookups by the key, name and number find the same callbacks as lookups by id 41, and
        // number 4 finds none.
        assertSame(progress, CallbackRegistry.getProgressCallbackByKey("key", "upload", 3));
        assertSame(second, CallbackRegistry.getSecondaryProgressCallbackByKey("key", "upload", 3));
        assertSame(basic, CallbackRegistry.getBasicCallbackByKey("key", "upload", 3));
        assertNull(CallbackRegistry.getBasicCallbackByKey("key", "upload", 4));

        // Removing by key also drops what id 41 reached.
        CallbackRegistry.removeCallbacks("key", "upload", 3);
        assertNull(CallbackRegistry.getBasicCallback(41));
        assertNull(CallbackRegistry.getProgressCallbackByKey("key", "upload", 3));
        // A second removal of the same key must not throw.
        CallbackRegistry.removeCallbacks("key", "upload", 3);
    }

    /**
     * Builds a parsed response with the given type, text "answer" and the header code, and no
     * payload.
     */
    private static Packet response(int type, int code) throws Exception {
        Envelope envelope = Envelope.newBuilder()
                .setHead(Head.newBuilder().setType(type).setText(ByteString.copyFromUtf8("answer")))
                .setBody(Body.newBuilder().setHeader(Header.newBuilder().setCode(code)))
                .build();
        return new Packet(envelope.toByteArray());
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones,
     * and throws NoSuchFieldException when the name is absent.
     */
    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Records how a response ended: -code for handleResponse, the message for handleError. */
    private static final class RecordingTask extends CommandTask {
        private final List<Integer> codes;
        String error;

        /**
         * Sets requestId directly because these tasks are never sent; send and buildPacket do
         * nothing, so only response handling is exercised.
         */
        RecordingTask(long id, List<Integer> codes) {
            this.requestId = id;
            this.codes = codes;
        }

        @Override
        public void handleResponse(Packet packet) {
            // Negated so a response code is told apart from the 0 that handleError adds.
            codes.add(-packet.getHeader().getCode());
        }

        @Override
        public void handleError(String message) {
            error = message;
            // Adds 0 next to the stored message, so the list size counts both kinds of ending.
            codes.add(0);
        }

        @Override
        public void send() {
        }

        @Override
        protected Packet buildPacket(long targetId, String passwordHash) {
            return null;
        }
    }
}
