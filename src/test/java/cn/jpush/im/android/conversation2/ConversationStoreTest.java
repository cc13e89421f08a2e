/*
 * Exercises conversation storage through ConversationManager and ConversationStore. It covers
 * creating, finding, listing, counting and updating rows, and how titles and avatars are derived
 * from stored users and groups. It also checks fetching missing target info with
 * ConversationRefreshEvent, turning a stored group member event into a new group's first message,
 * and deletion with its avatar folder. Each test logs in and registers for refresh events first.
 * ClientTestEnv.flush or await runs before any value written in the background is read.
 */
package cn.jpush.im.android.conversation2;

import cn.jpush.im.android.ClientTestEnv;
import cn.jpush.im.android.api.content.EventNotificationContent.EventNotificationType;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.GroupMemberEvent;
import cn.jpush.im.android.conversation.UserInfoImpl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConversationStoreTest {
    /**
     * A copy-on-write list lets subscriber calls add events while the test thread polls its size
     * in await.
     */
    private final List<ConversationRefreshEvent> refreshes = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(ConversationRefreshEvent event) {
        refreshes.add(event);
    }

    @Before
    public void setUp() throws Exception {
        ClientTestEnv.login("alice", "alice-pass");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds a received text message whose sender is the conversation's own target. The caller
     * supplies server id and create time, so each test controls the order of messages.
     */
    private static ChatMessage received(ConversationImpl conv, long serverId, long time, String text) {
        ChatMessage message = new ChatMessage();
        message.setTargetType(conv.getType());
        message.setTargetID(conv.getTargetId());
        message.setTargetAppKey(conv.getTargetAppKey());
        message.setFromID(conv.getTargetId());
        message.setServerMessageId(serverId);
        message.setCreateTime(time);
        message.setContentType(ContentType.text);
        message.setContent(new TextContent(text));
        message.setDirect(MessageDirect.receive);
        return message;
    }

    @Test
    public void conversationsAreCreatedFoundListedCountedAndUpdated() throws Exception {
        ConversationManager manager = ConversationManager.getInstance();
        // A null app key resolves to ClientTestEnv.APP_KEY. Creating the same single conversation
        // again with the key given explicitly returns the same instance, so the count stays at 2.
        ConversationImpl single = manager.getOrCreateConversation(ConversationType.single, "zed", null, "Zed", 100L);
        assertEquals(ClientTestEnv.APP_KEY, single.getTargetAppKey());
        ConversationImpl group = manager.createConversation(ConversationType.group, "20001", null);
        ClientTestEnv.flush();
        assertSame(single, manager.createConversation(ConversationType.single, "zed", ClientTestEnv.APP_KEY));
        assertEquals(2, ConversationStore.queryCount(null, null));
        assertEquals(2, ConversationStore.listConversationKeys().size());
        // The group row is found by the numeric id parsed from target id "20001".
        assertEquals(group.getId(), ConversationStore.findByTypeAndGroupId(ConversationType.group, 20001L).getId());

        // The 200 message is appended after the 300 one, yet the latest message stays "hello" with
        // date 300. The latest message is chosen by create time, not append order, and both still
        // count as unread.
        single.appendMessage(received(single, 1L, 300L, "hello"), true);
        single.appendMessage(received(single, 2L, 200L, "older"), true);
        group.appendMessage(received(group, 3L, 250L, "team"), true);
        assertEquals(2, ConversationStore.getUnreadCount(ConversationType.single, "zed", ClientTestEnv.APP_KEY));
        // The zed conversation (last message at 300) lists before the group (250), so loadAll
        // orders by last message date, newest first.
        List<ConversationImpl> all = ConversationStore.loadAll(new ArrayList<ConversationImpl>());
        assertEquals("zed", all.get(0).getTargetId());
        assertEquals("20001", all.get(1).getTargetId());
        ConversationImpl read = ConversationStore.findConversation(ConversationType.single, "zed", ClientTestEnv.APP_KEY);
        assertEquals("hello", ((TextContent) read.getLatestMessage().getContent()).getText());
        assertEquals(300L, read.getLastMsgDate());

        // Unread count is reset before saveMessage adds a message at time 900. That message must
        // become the latest text and date, and the count must stay 0.
        manager.resetUnreadCount(ConversationType.single, "zed", null);
        manager.updateTitle(ConversationType.single, "zed", null, "Zed Z");
        manager.updateName(ConversationType.single, "zed", null, File.createTempFile("avatar", ".png").getPath());
        ConversationStore.saveMessage(ConversationType.single, "zed", ClientTestEnv.APP_KEY, received(single, 9L, 900L, "latest"));
        ClientTestEnv.flush();
        assertEquals(0, single.getUnReadMsgCnt());
        read = ConversationStore.findConversation(ConversationType.single, "zed", ClientTestEnv.APP_KEY);
        assertEquals(0, read.getUnReadMsgCnt());
        assertEquals("Zed Z", read.getTitle());
        assertEquals(single.getAvatarPath(), read.getAvatarPath());
        assertEquals("latest", read.getLatestText());
        assertEquals(900L, read.getLastMsgDate());

        // Empty ContentValues with a null target id updates nothing and returns false.
        android.content.ContentValues values = new android.content.ContentValues();
        assertFalse(ConversationStore.updateValues(ConversationType.single, null, ClientTestEnv.APP_KEY, values));
    }

    @Test
    public void titlesFollowTheStoredUserOrGroup() throws Exception {
        ConversationManager manager = ConversationManager.getInstance();
        // An explicit title is used as given. With no title and no stored user, the title falls
        // back to the target id.
        assertEquals("Given", manager.getOrCreateConversation(ConversationType.single, "bob", null, "Given", 1L).getTitle());
        assertEquals("nobody", manager.getOrCreateConversation(ConversationType.single, "nobody", null, null, 1L).getTitle());

        UserInfoImpl user = new UserInfoImpl();
        user.setUserID(81L);
        user.setUserName("lee");
        user.setAppKey(ClientTestEnv.APP_KEY);
        user.setNickname("Lee");
        File avatar = File.createTempFile("lee", ".png");
        user.setAvatarPath(avatar.getPath());
        UserManager.saveUser(user);
        // For a stored user the title is the nickname, the avatar path is compared as an absolute
        // path, a null nickname falls back to the note name, and with neither set the user name is
        // used.
        ConversationImpl lee = manager.getOrCreateConversation(ConversationType.single, "lee", null, null, 1L);
        assertEquals("Lee", lee.getTitle());
        assertEquals(avatar.getAbsolutePath(), lee.getAvatarPath());
        // The same object is reused with a new id and name, so each save stores a separate user.
        user.setUserID(82L);
        user.setUserName("max");
        user.setNickname(null);
        user.setNotename("Maxi");
        UserManager.saveUser(user);
        assertEquals("Maxi", manager.getOrCreateConversation(ConversationType.single, "max", null, null, 1L).getTitle());
        user.setUserID(83L);
        user.setUserName("ned");
        user.setNotename(null);
        UserManager.saveUser(user);
        assertEquals("ned", manager.getOrCreateConversation(ConversationType.single, "ned", null, null, 1L).getTitle());

        // For groups the title is the stored group name, else member titles joined by commas
        // ("Lee,ned" from users 81 and 83), else the group id. An explicit title is used when
        // nothing is stored.
        GroupInfoImpl named = new GroupInfoImpl(40001L);
        named.setGroupName("Named");
        GroupManager.saveGroupInfo(named);
        GroupInfoImpl unnamed = new GroupInfoImpl(40002L);
        unnamed.setMemberUids(Arrays.asList(81L, 83L));
        GroupManager.saveGroupInfo(unnamed);
        assertEquals("Named", manager.getOrCreateConversation(ConversationType.group, "40001", null, null, 1L).getTitle());
        assertEquals("Lee,ned", manager.getOrCreateConversation(ConversationType.group, "40002", null, null, 1L).getTitle());
        assertEquals("40003", manager.getOrCreateConversation(ConversationType.group, "40003", null, null, 1L).getTitle());
        assertEquals("G", manager.getOrCreateConversation(ConversationType.group, "40004", null, "G", 1L).getTitle());
    }

    @Test
    public void aTargetWithoutStoredInfoIsFetchedAndRefreshed() throws Exception {
        // Neither carol nor group 20001 is stored. loadAll must lead to both being fetched and to
        // one refresh event per conversation. Their order is not fixed, so the targets are
        // compared as a set.
        ConversationManager.getInstance().getOrCreateConversation(ConversationType.single, "carol", null, null, 1L);
        ConversationManager.getInstance().getOrCreateConversation(ConversationType.group, "20001", null, null, 1L);
        assertNull(UserManager.getUserByName("carol", ClientTestEnv.APP_KEY));
        ConversationStore.loadAll(new ArrayList<ConversationImpl>());
        ClientTestEnv.await(() -> refreshes.size() == 2);
        assertEquals("Carol", UserManager.getUserByName("carol", ClientTestEnv.APP_KEY).getNickname());
        assertEquals("Team", GroupManager.getGroupInfo(20001L).getGroupName());
        assertEquals("Team", ConversationStore.findConversation(ConversationType.group, "20001", null).getTitle());
        for (ConversationRefreshEvent event : refreshes) {
            assertSame(ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED, event.getReason());
        }
        assertEquals(new HashSet<>(Arrays.asList("carol", "20001")), new HashSet<>(Arrays.asList(
                refreshes.get(0).getConversation().getTargetId(), refreshes.get(1).getConversation().getTargetId())));
    }

    @Test
    public void aStoredGroupEventBecomesTheNewGroupsFirstMessage() throws Exception {
        // Saved with time 1700000000, the event becomes a message with create time 1700000000000,
        // a factor of 1000. Once the new group conversation has used the stored event, it is
        // removed.
        GroupMemberEvent event = new GroupMemberEvent(50001L, 8L, EventNotificationType.group_member_added,
                Arrays.asList("bob"), Arrays.asList("carol"), false, null);
        GroupMemberDao.saveAsync(50001L, 1700000000L, event).waitForCompletion(5000L);
        ConversationImpl conv = ConversationManager.getInstance()
                .getOrCreateConversation(ConversationType.group, "50001", null, "Fresh", 1L);
        ChatMessage first = (ChatMessage) conv.getLatestMessage();
        assertSame(ContentType.eventNotification, first.getContentType());
        assertEquals(1700000000000L, first.getCreateTime());
        assertEquals(Arrays.asList("bob"), ((GroupMemberEvent) first.getContent()).getUserNames());
        ClientTestEnv.flush();
        assertFalse(GroupMemberDao.exists(50001L));
    }

    @Test
    public void deleteRemovesTheRowAndTheAvatarFolder() throws Exception {
        ConversationManager.getInstance().getOrCreateConversation(ConversationType.single, "bob", null, null, 1L);
        // A unique folder name with a nested directory checks that deletion removes a folder that
        // is not empty, along with the row and the cached conversation.
        File folder = new File(System.getProperty("java.io.tmpdir"), "avatars-" + System.nanoTime());
        assertTrue(new File(folder, "inner").mkdirs());
        assertTrue(ConversationManager.getInstance()
                .deleteConversation(ConversationType.single, "bob", null, folder.getPath()).waitForCompletion(5000L));
        assertEquals(0, ConversationStore.queryCount(null, null));
        assertFalse(folder.exists());
        assertNull(ConversationManager.getInstance().getConversation(ConversationType.single, "bob", null));
    }
}
