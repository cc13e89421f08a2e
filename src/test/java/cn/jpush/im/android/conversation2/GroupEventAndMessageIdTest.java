/*
 * Tests GroupMemberDao, which keeps one stored member event per group: a second save replaces the
 * first, fields read back as saved, getId returns the saved time and delete removes it. It also
 * checks that a conversation's session table in MessageDb keeps each server message id once, even
 * when an id arrives both as a saved pair and in a synced batch.
 */
package cn.jpush.im.android.conversation2;

import cn.jpush.im.android.ClientTestEnv;
import cn.jpush.im.android.api.content.EventNotificationContent.EventNotificationType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.GroupMemberEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupEventAndMessageIdTest {
    @Before
    public void setUp() throws Exception {
        ClientTestEnv.login("alice", "alice-pass");
    }

    /**
     * Every event here targets group 30001 and differs only in event id and extra user names.
     */
    private static GroupMemberEvent event(long eventId, List<String> extra) {
        return new GroupMemberEvent(30001L, eventId, EventNotificationType.group_member_added,
                Arrays.asList("bob"), Arrays.asList("carol"), false, extra);
    }

    @Test
    public void groupMemberEventIsStoredOncePerGroupAndRemoved() throws Exception {
        assertFalse(GroupMemberDao.exists(30001L));
        // waitForCompletion returning true means the background save finished within five seconds.
        // exists is checked before and after, so the row comes from this save.
        assertTrue(GroupMemberDao.saveAsync(30001L, 1700000000L, event(5L, Arrays.asList("dan"))).waitForCompletion(5000L));
        assertTrue(GroupMemberDao.exists(30001L));
        GroupMemberEvent found = GroupMemberDao.find(30001L);
        assertEquals(5L, found.getEventId());
        assertEquals(Arrays.asList("bob"), found.getUserNames());
        assertEquals(Arrays.asList("carol"), found.getOtherUserNames());
        assertEquals(Arrays.asList("dan"), found.getExtraUserNames());
        // getId returns the time value passed to saveAsync.
        assertEquals(1700000000L, GroupMemberDao.getId(30001L).longValue());

        // The second save for the same group replaces the first one's event id, extra names and
        // id. null extra names read back as an empty list.
        assertTrue(GroupMemberDao.saveAsync(30001L, 1700000100L, event(6L, null)).waitForCompletion(5000L));
        found = GroupMemberDao.find(30001L);
        assertEquals(6L, found.getEventId());
        assertEquals(Collections.emptyList(), found.getExtraUserNames());
        assertEquals(1700000100L, GroupMemberDao.getId(30001L).longValue());

        assertTrue(GroupMemberDao.deleteAsync(30001L).waitForCompletion(5000L));
        assertFalse(GroupMemberDao.exists(30001L));
        assertNull(GroupMemberDao.find(30001L));
    }

    private static ChatMessage message(long serverId, long time) {
        ChatMessage message = new ChatMessage();
        message.setServerMessageId(serverId);
        message.setCreateTime(time);
        return message;
    }

    @Test
    public void sessionTableKeepsServerIdsOnceEach() throws Exception {
        ConversationImpl conv = ConversationManager.getInstance()
                .getOrCreateConversation(ConversationType.single, "bob", ClientTestEnv.APP_KEY, null, 1L);
        String table = conv.getSessionId();
        // Id 900 is stored first as a pair and then arrives again in the synced list with 901 and
        // 902. The id set must hold each id only once.
        assertTrue(MessageDb.saveIdPair(900L, 1L, table).waitForCompletion(5000L));
        List<ChatMessage> messages = new ArrayList<>(Arrays.asList(message(901L, 10L), message(902L, 20L), message(900L, 5L)));
        assertTrue(MessageDb.syncMessages(conv, messages, table).waitForCompletion(5000L));
        assertEquals(new HashSet<>(Arrays.asList(900L, 901L, 902L)), MessageDb.loadMessageIds(table));

        // The table holds four rows for three distinct ids. deleteMessages leaves three rows, and
        // all three ids can still be loaded.
        assertEquals(4, DbHelper.query(table, null, null, null, null, null).getCount());
        MessageDb.deleteMessages(table);
        assertEquals(3, DbHelper.query(table, null, null, null, null, null).getCount());
        assertEquals(new HashSet<>(Arrays.asList(900L, 901L, 902L)), MessageDb.loadMessageIds(table));
    }
}
