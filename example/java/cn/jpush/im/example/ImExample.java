/*
 * Drives the library under Robolectric the way an app would. It sets the app key and server data
 * properties, calls init, then waits on a latch until the login callback has fired. Two
 * single-chat messages go straight into MessageNotifier.onMessageReceived and two group messages
 * go through handleSyncMessages. message() builds all four and shares the msgId counter, so each
 * message gets its own server id. After a fixed pause it prints three conversations and every
 * notification the shadow NotificationManager holds, then logs out and prints getMyInfo again.
 */
package cn.jpush.im.example;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation2.ConversationManager;
import cn.jpush.im.android.protocol.im.ImProtocol;
import cn.jpush.im.api.BasicCallback;

import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library as an app uses it, under Robolectric: alice logs in to the server stand-in, receives a text
 * and an image, syncs two group messages, and the conversation list and the notifications are printed.
 * Run by the README's example command; it is not part of the test suite and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ImExample {
    /**
     * Raised before each message is built, so the first message gets server id 1001 and the fourth
     * 1004; it is also added to the create time, which puts each later message further ahead.
     */
    private long msgId = 1000L;

    @Test
    public void run() throws Exception {
        System.setProperty("im.appkey", "example-app-key");
        System.setProperty("im.server.data", "example/server-data.json");
        Context app = RuntimeEnvironment.getApplication();
        JMessageClient.init(app);
        CountDownLatch loggedIn = new CountDownLatch(1);
        JMessageClient.login("alice", "alice-pass", new BasicCallback(false) {
            @Override
            public void gotResult(int code, String message) {
                System.out.println("login: " + code + " " + message);
                loggedIn.countDown();
            }
        });
        // Waits at most five seconds and ignores the result, so the run goes on even if the login
        // callback never fires.
        loggedIn.await(5, TimeUnit.SECONDS);
        System.out.println("my info: " + JMessageClient.getMyInfo());

        MessageNotifier notifier = MessageNotifier.getInstance();
        notifier.onMessageReceived(message(10002L, "single", "alice", "bob", "text", "{\"text\":\"Hi Alice\"}"));
        File picture = File.createTempFile("picture", ".png");
        // A few bytes are enough to give the image message a real file; its file URI becomes the
        // media_url that MediaContent reads.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        notifier.onMessageReceived(message(10003L, "single", "alice", "carol", "image",
                "{\"media_url\":\"" + picture.toURI() + "\"}"));
        ImProtocol.ChatMsg first = message(10002L, "group", "20001", "bob", "text", "{\"text\":\"Meeting at ten\"}");
        ImProtocol.ChatMsg second = message(10003L, "group", "20001", "carol", "text", "{\"text\":\"On my way\"}");
        // The printed count is the size of the list handleSyncMessages returns; the last list
        // passed is empty.
        System.out.println("synced: " + notifier.handleSyncMessages(1L, Arrays.asList(first, second),
                Arrays.asList(first.getMsgId(), second.getMsgId()), Arrays.<Long>asList()).size() + " messages");
        // Everything below is read only after this fixed pause, so work still pending after 1.5
        // seconds would be missing from the output.
        Thread.sleep(1500L);

        print(ConversationType.single, "bob");
        print(ConversationType.single, "carol");
        print(ConversationType.group, "20001");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow keeps every notification posted to the manager, so their title and
        // text extras can be listed.
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        JMessageClient.logout();
        System.out.println("logged out; my info: " + JMessageClient.getMyInfo());
    }

    /**
     * Builds a ChatMsg whose body content is the message JSON as UTF-8 bytes. body is spliced in
     * unquoted as msg_body and must itself be JSON, while the other strings are quoted without
     * escaping and must hold no quotes. Example: (10002, "single", "alice", "bob", "text",
     * {"text":"Hi Alice"}) gives
     * {"version":1,"target_type":"single","target_id":"alice","from_id":"bob","msg_type":"text","msg_body":{"text":"Hi
     * Alice"}}.
     */
    private ImProtocol.ChatMsg message(long fromUid, String targetType, String targetId, String from, String type,
                                       String body) {
        String json = "{\"version\":1,\"target_type\":\"" + targetType + "\",\"target_id\":\"" + targetId
                + "\",\"from_id\":\"" + from + "\",\"msg_type\":\"" + type + "\",\"msg_body\":" + body + "}";
        msgId++;
        return ImProtocol.ChatMsg.newBuilder().setFromUid(fromUid).setMsgId(msgId)
                .setCreateTime(System.currentTimeMillis() + msgId)
                .setBody(ImProtocol.MsgBody.newBuilder().setContent(ByteString.copyFromUtf8(json))).build();
    }

    private static void print(ConversationType type, String targetId) {
        ConversationImpl conv = ConversationManager.getInstance().getConversation(type, targetId, null);
        System.out.println("conversation " + type + " " + targetId + ": title " + conv.getTitle() + ", unread "
                + conv.getUnReadMsgCnt() + ", latest " + conv.getLatestType() + " " + conv.getLatestText());
    }
}
