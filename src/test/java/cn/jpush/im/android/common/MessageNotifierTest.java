/*
 * Feeds protobuf chat messages with JSON bodies into MessageNotifier and checks three things: the
 * MessageEvent posted on EventBus, the stored conversation state, and Android notifications seen
 * through Robolectric's shadow NotificationManager. setUp logs in and registers this object, so
 * onEvent queues every posted event. receive then waits for that event, pauses and calls
 * ClientTestEnv.flush, so the stored rows and the notification can be checked. quietPeriodOver
 * clears lastNotifyTime by reflection, so the next message is not treated as following the last
 * notification too closely. The tests cover notification rules, queueing before start, fetching
 * missing user and group info, media downloads, rejected bodies and sync batches.
 */
package cn.jpush.im.android.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.JMessageGlobal;
import cn.jpush.im.android.ClientTestEnv;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation2.ConversationManager;
import cn.jpush.im.android.conversation2.ConversationStore;
import cn.jpush.im.android.conversation2.GroupManager;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.protocol.im.ImProtocol;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import com.google.protobuf.ByteString;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageNotifierTest {
    /**
     * A blocking queue lets receive wait up to five seconds for an event posted from another
     * thread. The null checks in some tests rely on a poll timing out.
     */
    private final BlockingQueue<MessageEvent> events = new LinkedBlockingQueue<>();
    private ShadowNotificationManager notifications;
    /**
     * Each chatMsg call takes the next id, so messages in one test get server ids 500, 501, 502
     * and so on.
     */
    private long nextMsgId = 500L;

    /**
     * Active only between register in setUp and unregister in tearDown, so one test's events never
     * reach another test's queue.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        ClientTestEnv.login("alice", "alice-pass");
        EventBus.getDefault().register(this);
        notifications = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the version 1 body the notifier parses. from_name is the sender id in upper case
     * ("bob" gives "BOB"), which is what the title check relies on. The values are joined without
     * escaping, so the arguments must not contain quotes, and body must itself be JSON.
     */
    private static String json(String targetType, String targetId, String from, String type, String body) {
        return "{\"version\":1,\"target_type\":\"" + targetType + "\",\"target_id\":\"" + targetId
                + "\",\"from_id\":\"" + from + "\",\"from_name\":\"" + from.toUpperCase() + "\",\"msg_type\":\""
                + type + "\",\"msg_body\":" + body + "}";
    }

    /**
     * A one-to-one text message addressed to the logged-in user, alice.
     */
    private static String text(String from, String text) {
        return json("single", "alice", from, "text", "{\"text\":\"" + text + "\"}");
    }

    /**
     * The builder arguments are evaluated in order: setMsgId takes the id and increments it, and
     * setCreateTime then adds the new value. The first message gets id 500 and create time
     * now+501, so each later message is strictly newer, even within the same millisecond.
     */
    private ImProtocol.ChatMsg chatMsg(String json, long fromUid) {
        return ImProtocol.ChatMsg.newBuilder().setFromUid(fromUid).setMsgId(nextMsgId++)
                .setCreateTime(System.currentTimeMillis() + nextMsgId)
                .setBody(ImProtocol.MsgBody.newBuilder().setContent(ByteString.copyFromUtf8(json))).build();
    }

    /** Receives a message and waits for its event and the notification that follows it. */
    private MessageEvent receive(String json, long fromUid) throws Exception {
        MessageNotifier.getInstance().onMessageReceived(chatMsg(json, fromUid));
        MessageEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        // The event comes before the notification. The fixed pause and ClientTestEnv.flush give
        // the notification and the stored rows time to appear before callers assert.
        Thread.sleep(300L);
        ClientTestEnv.flush();
        return event;
    }

    private void quietPeriodOver() throws Exception {
        // Setting lastNotifyTime to 0 makes the previous notification look long past. The next
        // message's notification then gets the defaults its flag chooses, not 0.
        Field field = MessageNotifier.class.getDeclaredField("lastNotifyTime");
        field.setAccessible(true);
        field.set(MessageNotifier.getInstance(), 0L);
    }

    @Test
    public void aTextMessageIsStoredPostedAndNotified() throws Exception {
        // Across these tests, uid 10002 is sent with from_id "bob" and 10003 with "carol".
        MessageEvent event = receive(text("bob", "Hi"), 10002L);
        assertEquals(0, event.getResponseCode());
        ChatMessage message = (ChatMessage) event.getMessage();
        assertEquals("bob", message.getTargetID());
        ConversationImpl conv = ConversationManager.getInstance().getConversation(ConversationType.single, "bob", null);
        assertEquals(1, conv.getUnReadMsgCnt());
        assertEquals(message.getServerMessageId(), ((ChatMessage) conv.getLatestMessage()).getServerMessageId());
        // queryCount(null, null) counts every stored conversation; here only the one with bob
        // exists.
        assertEquals(1, ConversationStore.queryCount(null, null));

        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(1, shown.size());
        Bundle extras = shown.get(0).extras;
        assertTrue(extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("BOB"));
        assertTrue(extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Hi"));
        // Only the values of the content intent's extras are checked, not their keys. Target id,
        // app key and the type "single" must all be among them.
        Bundle intentExtras = Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent().getExtras();
        List<Object> carried = new ArrayList<>();
        for (String key : intentExtras.keySet()) {
            carried.add(intentExtras.get(key));
        }
        assertTrue(carried.containsAll(Arrays.asList("bob", ClientTestEnv.APP_KEY, "single")));

        // Without this reset the second notification would follow the first too closely. Its title
        // must then include the unread count 2.
        quietPeriodOver();
        receive(text("bob", "Again"), 10002L);
        assertEquals(2, conv.getUnReadMsgCnt());
        assertTrue(notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("2"));
        // Cancelling by target and app key removes the only notification shown.
        MessageNotifier.getInstance().cancelNotification("bob", ClientTestEnv.APP_KEY);
        assertEquals(0, notifications.size());
    }

    @Test
    public void notificationRules() throws Exception {
        // Requests bob's user info before the rule checks, which later change his no-disturb flag.
        new GetUserInfoTask("bob", ClientTestEnv.APP_KEY, null, true, false).send();
        // Each of the next six messages must show nothing. They are: one from alice herself, a
        // custom-type message, one under global no-disturb, one from the current chatting target,
        // one with notification flag 0, and one from a target with no-disturb set. A single size
        // check after all of them proves it.
        receive(text("alice", "mine"), 10001L);
        receive(json("single", "alice", "bob", "custom", "{\"k\":1}"), 10002L);
        ClientConfig.setNoDisturbGlobal(1);
        receive(text("bob", "global quiet"), 10002L);
        ClientConfig.setNoDisturbGlobal(0);
        // The chatting target is the user name joined directly to the app key.
        JMessageGlobal.currentChattingTarget = "carol" + ClientTestEnv.APP_KEY;
        receive(text("carol", "on screen"), 10003L);
        JMessageGlobal.currentChattingTarget = null;
        ClientConfig.setNotificationFlag(0);
        receive(text("bob", "flag 0"), 10002L);
        UserManager.updateNoDisturb(10002L, true);
        ClientTestEnv.flush();
        ClientConfig.setNotificationFlag(1);
        receive(text("bob", "target quiet"), 10002L);
        assertEquals(0, notifications.size());
        UserManager.updateNoDisturb(10002L, false);
        ClientTestEnv.flush();

        // Expected Notification.defaults for flags 1 to 4, indexed by flag-1. Flag 1 gives sound
        // and vibrate, flag 2 vibrate only, flag 3 sound only, and flag 4 gives 0.
        int[] expected = {Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, Notification.DEFAULT_VIBRATE,
                Notification.DEFAULT_SOUND, 0};
        for (int flag = 1; flag <= 4; flag++) {
            ClientConfig.setNotificationFlag(flag);
            quietPeriodOver();
            receive(text("bob", "flag " + flag), 10002L);
            assertEquals(expected[flag - 1], notifications.getAllNotifications().get(0).defaults);
        }
        // No quietPeriodOver here, so this message closely follows the flag 4 one. Its defaults
        // are 0 even though flag 1 would otherwise give sound and vibrate.
        ClientConfig.setNotificationFlag(1);
        receive(text("bob", "soon after"), 10002L);
        assertEquals(0, notifications.getAllNotifications().get(0).defaults);

        // A notification object added to the JSON replaces the shown text with its "a" value and
        // the ticker with its "b" value.
        receive(text("bob", "x").replace("\"version\":1", "\"version\":1,\"notification\":{\"a\":\"Custom\",\"b\":\"T\"}"), 10002L);
        Notification custom = notifications.getAllNotifications().get(0);
        assertEquals("Custom", custom.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("T", custom.tickerText.toString());

        // Create time 1 makes this older than everything already received. After the cancel, a
        // notification appears again, but its text stays the newer message's custom text.
        ImProtocol.ChatMsg older = chatMsg(text("bob", "older"), 10002L).toBuilder().setCreateTime(1L).build();
        MessageNotifier.getInstance().cancelNotification("bob", ClientTestEnv.APP_KEY);
        MessageNotifier.getInstance().onMessageReceived(older);
        ClientTestEnv.await(() -> notifications.size() == 1);
        assertEquals("Custom", notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messagesBeforeStartWaitInTheQueue() throws Exception {
        // While stopped, the message is still stored as a conversation, but no event is posted
        // until start. The later stop also removes the notification shown meanwhile.
        MessageNotifier.getInstance().stop();
        MessageNotifier.getInstance().onMessageReceived(chatMsg(text("bob", "early"), 10002L));
        ClientTestEnv.await(() -> ConversationStore.queryCount(null, null) == 1);
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        MessageNotifier.getInstance().start();
        assertEquals(0, events.poll(5, TimeUnit.SECONDS).getResponseCode());
        ClientTestEnv.await(() -> notifications.size() == 1);
        MessageNotifier.getInstance().stop();
        assertEquals(0, notifications.size());
    }

    @Test
    public void missingTargetInfoIsFetched() throws Exception {
        // carol has no stored record. Receiving her message must lead to her user info being
        // fetched, and likewise the group info for group 20001.
        receive(text("carol", "hi"), 10003L);
        ClientTestEnv.await(() -> UserManager.getUserByName("carol", ClientTestEnv.APP_KEY) != null);
        assertEquals("Carol", UserManager.getUserByName("carol", ClientTestEnv.APP_KEY).getNickname());

        receive(json("group", "20001", "bob", "text", "{\"text\":\"team\"}"), 10002L);
        ClientTestEnv.await(() -> GroupManager.getGroupInfo(20001L) != null);
        assertEquals("Team", GroupManager.getGroupInfo(20001L).getGroupName());

        // With the member list emptied, a new group message must bring back the three member uids
        // and bob's user record.
        GroupManager.updateMemberUids(20001L, Collections.<Long>emptyList());
        quietPeriodOver();
        receive(json("group", "20001", "bob", "text", "{\"text\":\"again\"}"), 10002L);
        ClientTestEnv.await(() -> GroupManager.getGroupInfo(20001L).getMemberUids().size() == 3);
        ClientTestEnv.await(() -> UserManager.getUser(10002L) != null);
        assertEquals("Bob", UserManager.getUser(10002L).getNickname());
    }

    @Test
    public void imagesAndVoiceAreDownloadedBeforeTheyAreDispatched() throws Exception {
        // media_url points at a local three-byte file. The event must already carry a copy under
        // the app's files directory, and after the conversation cache is cleared the stored
        // message keeps that same path.
        File source = File.createTempFile("picture", ".png");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        MessageEvent event = receive(json("single", "alice", "bob", "image",
                "{\"media_url\":\"" + source.toURI() + "\"}"), 10002L);
        MediaContent content = (MediaContent) ((ChatMessage) event.getMessage()).getContent();
        File kept = new File(content.getLocalPath());
        assertTrue(kept.getPath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        assertEquals(3, kept.length());
        assertEquals(1, notifications.size());
        ConversationManager.getInstance().clearCache();
        ChatMessage stored = (ChatMessage) ConversationManager.getInstance()
                .getConversation(ConversationType.single, "bob", null).getLatestMessage();
        assertEquals(kept.getPath(), ((MediaContent) stored.getContent()).getLocalPath());
    }

    @Test
    public void badMessagesPostTheirCodeAndStoreNothing() throws Exception {
        // The expected codes are 871315 for empty or malformed JSON, 871313 for version 2 and
        // 871314 for a body without from_id. None of these may create a conversation.
        assertEquals(871315, receive("", 10002L).getResponseCode());
        assertEquals(871315, receive("{not json", 10002L).getResponseCode());
        assertEquals(871313, receive(text("bob", "v2").replace("\"version\":1", "\"version\":2"), 10002L).getResponseCode());
        assertEquals(871314, receive(text("bob", "x").replace("\"from_id\":\"bob\",", ""), 10002L).getResponseCode());
        assertEquals(0, ConversationStore.queryCount(null, null));
    }

    @Test
    public void syncedMessagesAreStoredOnceAndOnlyTheLastNotifies() throws Exception {
        // The batch is passed out of order. second's id is listed in the third argument and
        // deleted's id in the fourth. The result holds two messages and leaves unread count 1 with
        // second as latest. No event is posted, and one notification is shown.
        ImProtocol.ChatMsg first = chatMsg(text("bob", "one"), 10002L);
        ImProtocol.ChatMsg second = chatMsg(text("bob", "two"), 10002L);
        ImProtocol.ChatMsg deleted = chatMsg(text("bob", "gone"), 10002L);
        Collection<ChatMessage> synced = MessageNotifier.getInstance().handleSyncMessages(1L,
                Arrays.asList(second, first, deleted), Arrays.asList(second.getMsgId()), Arrays.asList(deleted.getMsgId()));
        assertEquals(2, synced.size());
        ClientTestEnv.await(() -> notifications.size() == 1);
        ConversationImpl conv = ConversationManager.getInstance().getConversation(ConversationType.single, "bob", null);
        assertEquals(1, conv.getUnReadMsgCnt());
        assertEquals(second.getMsgId(), ((ChatMessage) conv.getLatestMessage()).getServerMessageId().longValue());
        assertTrue(events.isEmpty());

        // A second batch repeats first and second and adds broken and third. Only one message
        // comes back, so the repeats and the message without from_id are left out.
        ImProtocol.ChatMsg third = chatMsg(text("bob", "three"), 10002L);
        ImProtocol.ChatMsg broken = chatMsg(text("bob", "x").replace("\"from_id\":\"bob\",", ""), 10002L);
        synced = MessageNotifier.getInstance().handleSyncMessages(2L, Arrays.asList(first, broken, second, third),
                Collections.<Long>emptyList(), Collections.<Long>emptyList());
        assertEquals(1, synced.size());
    }
}
