/*
 * Keeps one conversation and its storage in step. Its fields mirror the conversation row.
 * appendMessage, insertReceivedMessage and syncRoamingMessages insert messages into the
 * conversation's message table, then update the unread count and latest message and call save,
 * which hands those values to ConversationManager.saveValues. A sorted set of server ids, loaded
 * from the session table through MessageDb on first use, lets a sync skip messages already stored.
 * appendMessage, syncRoamingMessages and updateLatestMessage run under the conversation's lock,
 * and insertMessage, readOne and updateMessage read or write nothing when SdkState.isReady says
 * no.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jpush.im.android.JMessageGlobal;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation2.ConversationManager;
import cn.jpush.im.android.conversation2.GroupManager;
import cn.jpush.im.android.conversation2.MessageDb;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.conversation2.db.Database;
import cn.jpush.im.android.conversation2.db.DatabaseManager;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.SdkState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A conversation: its row in the conversation table, its messages in its own message table
 * (named by getMessageTable) and their server ids in its session table (getSessionId).
 */
public class ConversationImpl extends Conversation {
    private static final String TAG = "ConversationImpl";
    /** How many server ids the id set keeps in memory. */
    private static final int MAX_MSG_IDS = 2000;

    private String id;
    private ConversationType type;
    private String targetId;
    private String targetAppKey;
    private String targetName;
    private String title;
    private String avatarPath;
    /**
     * latestType, latestText and lastMsgDate copy the latest message; setLatest sets all three and
     * save writes them to the row.
     */
    private ContentType latestType;
    private String latestText;
    private long lastMsgDate;
    private int unReadMsgCnt;
    private String messageTable;
    private String sessionId;
    /**
     * Loaded on demand by getLatestMessage, or set when a message becomes the latest.
     */
    private ChatMessage latestMessage;
    /**
     * Volatile and filled lazily by getMsgIdSet, so a thread outside the lock sees the set only
     * once it is fully built.
     */
    private volatile NavigableSet<Long> msgIdSet;

    public String getId() {
        // A conversation without an id gets a random UUID on first read and keeps it in memory
        // from then on.
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public ConversationType getType() {
        return type;
    }

    public void setType(ConversationType type) {
        this.type = type;
    }

    @Override
    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public File getAvatarFile() {
        return TextUtils.isEmpty(avatarPath) ? null : new File(avatarPath);
    }

    public ContentType getLatestType() {
        return latestType;
    }

    public void setLatestType(ContentType latestType) {
        this.latestType = latestType;
    }

    public String getLatestText() {
        return latestText;
    }

    public void setLatestText(String latestText) {
        this.latestText = latestText;
    }

    public long getLastMsgDate() {
        return lastMsgDate;
    }

    public void setLastMsgDate(long lastMsgDate) {
        this.lastMsgDate = lastMsgDate;
    }

    public int getUnReadMsgCnt() {
        return unReadMsgCnt;
    }

    public void setUnReadMsgCnt(int unReadMsgCnt) {
        this.unReadMsgCnt = unReadMsgCnt;
    }

    /** The name of this conversation's message table. */
    public String getMessageTable() {
        return messageTable;
    }

    public void setMessageTable(String messageTable) {
        this.messageTable = messageTable;
    }

    /** The name of this conversation's session table. */
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The user or group this conversation is with; one holding just the target's id while nothing is stored. */
    public Object getTargetInfo() {
        if (ConversationType.group == type) {
            // A group's target id must parse as a long, or this throws NumberFormatException.
            long groupId = Long.parseLong(targetId);
            GroupInfoImpl info = GroupManager.getGroupInfo(groupId);
            // A group that is not stored gives a GroupInfoImpl built from the id alone.
            return info != null ? info : new GroupInfoImpl(groupId);
        }
        // Single chats are found by username and app key; a miss gives a new UserInfoImpl carrying
        // just those two.
        UserInfoImpl info = UserManager.getUserByName(targetId, targetAppKey);
        if (info == null) {
            info = new UserInfoImpl();
            info.setUserName(targetId);
            info.setAppKey(targetAppKey);
        }
        return info;
    }

    public Message getLatestMessage() {
        // Read from the table only while nothing is loaded; an empty table leaves it null, so the
        // next call reads again.
        if (latestMessage == null && messageTable != null) {
            latestMessage = readOne(null, null);
        }
        return latestMessage;
    }

    /**
     * Stores a message in this conversation and returns it: a received one counts as unread when countUnread
     * is set, and the newest message becomes the latest one.
     */
    public synchronized ChatMessage appendMessage(ChatMessage message, boolean countUnread) {
        // A failed insert returns null before the id pair, the count or the latest message change.
        if (!insertMessage(message)) {
            return null;
        }
        // Runs after the insert, so getId already holds the new row id to pair with the server id.
        MessageDb.saveIdPair(message.getServerMessageId(), message.getId(), sessionId);
        // Also added in memory, so a later sync skips this server id.
        addMsgId(message.getServerMessageId());
        // Sent messages, and any call with countUnread false, leave the count alone;
        // insertReceivedMessage passes false.
        if (countUnread && MessageDirect.receive == message.getDirect()) {
            unReadMsgCnt++;
        }
        // The newer message wins, ties included: with lastMsgDate 400, a message at 500 or 400
        // becomes the latest and one at 300 does not. While no latest message is loaded, any
        // message becomes the latest, even an older one.
        if (message.getCreateTime() >= lastMsgDate || latestMessage == null) {
            setLatest(message);
        }
        // Runs on each successful append, so the row gets the new count and latest fields at once.
        save();
        return message;
    }

    /** Stores a notice that arrived outside a message, such as a group event, as a received message. */
    public ChatMessage insertReceivedMessage(MessageContent content, String fromName, String fromID, String fromAppKey,
                                             long createTime, long serverMsgId, String targetName) {
        ChatMessage message = new ChatMessage();
        message.setVersion(1);
        message.setTargetType(type);
        message.setTargetID(targetId);
        message.setTargetAppKey(targetAppKey);
        message.setTargetName(TextUtils.isEmpty(targetName) ? title : targetName);
        message.setFromID(fromID);
        message.setFromName(fromName);
        message.setFromAppKey(fromAppKey);
        // The content's class picks the type: event notices and text keep their kind, everything
        // else is stored as custom, and the type name copies the enum's name.
        if (content instanceof EventNotificationContent) {
            message.setContentType(ContentType.eventNotification);
        } else if (content instanceof TextContent) {
            message.setContentType(ContentType.text);
        } else {
            message.setContentType(ContentType.custom);
        }
        message.setContentTypeName(message.getContentType().toString());
        message.setContent(content);
        message.setCreateTime(createTime);
        message.setServerMessageId(serverMsgId);
        message.setDirect(MessageDirect.receive);
        message.setStatus(MessageStatus.receive_success);
        // countUnread is false, so notices never raise the unread count; a failed insert makes
        // this return null.
        return appendMessage(message, false);
    }

    /**
     * Stores the messages of a sync that are neither held already nor deleted, and returns them.
     */
    public synchronized List<ChatMessage> syncRoamingMessages(long startTimestamp, List<ChatMessage> messages,
                                                              Collection<Long> notifyIds, Collection<Long> deletedIds,
                                                              ChatMessage latest, int unreadCount) {
        // Loaded on first use; a message is skipped when its server id is in this set or in
        // deletedIds.
        Set<Long> held = getMsgIdSet();
        List<ChatMessage> stored = new ArrayList<>();
        for (ChatMessage message : messages) {
            Long serverId = message.getServerMessageId();
            if (held.contains(serverId) || deletedIds.contains(serverId)) {
                continue;
            }
            // A message whose insert fails is left out of the result.
            if (insertMessage(message)) {
                stored.add(message);
            }
        }
        Logger.debug(TAG, "sync from " + startTimestamp + ": " + stored.size() + " of " + messages.size() + " stored");
        if (!stored.isEmpty()) {
            // Only the newly stored messages reach MessageDb, together with the session table's
            // name.
            MessageDb.syncMessages(this, stored, sessionId);
        }
        // Added as given, even when every message was skipped.
        unReadMsgCnt += unreadCount;
        // A latest message the server deleted is replaced by the last stored message in list
        // order, or by none. For example, with latest id 7 deleted and ids 5 and 6 stored, message
        // 6 becomes the candidate.
        if (latest != null && deletedIds.contains(latest.getServerMessageId())) {
            latest = stored.isEmpty() ? null : stored.get(stored.size() - 1);
        }
        // Same rule as appendMessage: the candidate must not be older than lastMsgDate, unless no
        // latest message is loaded.
        if (latest != null && (latest.getCreateTime() >= lastMsgDate || latestMessage == null)) {
            setLatest(latest);
        }
        // Always runs, so the added unread count reaches the row even when nothing was stored.
        save();
        return stored;
    }

    /** Makes the stored message with this server id the latest one, unless a newer one is. */
    public synchronized void updateLatestMessage(long serverMsgId, long createTime) {
        // When the message is older than the loaded latest one, nothing is read or written; an
        // equal time goes through.
        if (createTime < lastMsgDate && latestMessage != null) {
            return;
        }
        // Takes the newest row with this server id; when none is found nothing changes.
        ChatMessage message = readOne("server_msg_id = ?", new String[]{String.valueOf(serverMsgId)});
        if (message != null) {
            setLatest(message);
            save();
        }
    }

    /** Writes a stored message again, after its content changed (a download, say). */
    public void updateMessage(ChatMessage message) {
        // When the SDK is not ready, nothing is written and no error is given. Only the json
        // column is rewritten; server_msg_id and create_time keep their inserted values.
        if (SdkState.isReady("updateMessage")) {
            ContentValues values = new ContentValues();
            values.put("json", message.toJson());
            // Matched by msg_id, so the message must carry its row id, as one from appendMessage
            // or readOne does.
            database().update(messageTable, values, "msg_id = ?", new String[]{String.valueOf(message.getId())});
        }
    }

    /**
     * Needs no lock, because the set is a ConcurrentSkipListSet.
     */
    public void addMsgId(long serverMsgId) {
        getMsgIdSet().add(serverMsgId);
    }

    /** Keeps the newest server ids only, so that the set stays small. */
    public void trimMsgIdSet() {
        NavigableSet<Long> ids = getMsgIdSet();
        // The set sorts ascending, so pollFirst drops the smallest ids: with 2003 ids, the three
        // lowest go and 2000 remain.
        while (ids.size() > MAX_MSG_IDS) {
            ids.pollFirst();
        }
    }

    /** Not guarded by this conversation's lock: a database transaction may use it while a caller holds that lock. */
    private NavigableSet<Long> getMsgIdSet() {
        NavigableSet<Long> ids = msgIdSet;
        if (ids == null) {
            // First use loads the session table's server ids through MessageDb into a sorted set
            // that several threads can use at once.
            ids = new ConcurrentSkipListSet<>(MessageDb.loadMessageIds(sessionId));
            msgIdSet = ids;
        }
        return ids;
    }

    private void setLatest(ChatMessage message) {
        latestMessage = message;
        lastMsgDate = message.getCreateTime();
        latestType = message.getContentType();
        // Only a text body gives latest text; any other body, or none, stores an empty string.
        latestText = message.getContent() instanceof TextContent ? ((TextContent) message.getContent()).getText() : "";
    }

    /** Saves the unread count and the latest message in this conversation's row. */
    private void save() {
        ContentValues values = new ContentValues();
        values.put("unread_cnt", unReadMsgCnt);
        // A null latest type and text are saved as text and an empty string.
        values.put("latest_type", (latestType == null ? ContentType.text : latestType).toString());
        values.put("latest_text", latestText == null ? "" : latestText);
        values.put("latest_date", lastMsgDate);
        // ConversationManager writes the row; this class touches only its message table directly.
        ConversationManager.getInstance().saveValues(this, values);
    }

    private boolean insertMessage(ChatMessage message) {
        if (!SdkState.isReady("insertMessage")) {
            return false;
        }
        ContentValues values = new ContentValues();
        // server_msg_id and create_time get columns of their own, which readOne filters and sorts
        // on; the whole message goes in json.
        values.put("server_msg_id", message.getServerMessageId());
        values.put("create_time", message.getCreateTime());
        values.put("json", message.toJson());
        long rowId = database().insert(messageTable, values);
        // The row id is set even when the insert fails; only a positive one counts as stored.
        message.setId(rowId);
        return rowId > 0;
    }

    private ChatMessage readOne(String selection, String[] args) {
        if (!SdkState.isReady("readMessage")) {
            return null;
        }
        // Newest first by create time, with ties going to the larger row id; only the first row is
        // read.
        Cursor cursor = database().query(messageTable, new String[]{"msg_id", "json"}, selection, args, null,
                "create_time DESC, msg_id DESC");
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ChatMessage message = ChatMessage.fromStoredJson(cursor.getString(1));
            // The id comes from the msg_id column, because the JSON was written before the insert
            // gave the row its id.
            message.setId(cursor.getLong(0));
            return message;
        } finally {
            // Closed on every path, including the early return for an empty table.
            cursor.close();
        }
    }

    private static Database database() {
        // Goes through DatabaseManager on each call with the application context from
        // JMessageClient.init, which is null until init runs.
        return DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase();
    }

    @Override
    public String toString() {
        return "Conversation{type=" + type + ", targetId=" + targetId + ", appKey=" + targetAppKey + ", title=" + title
                + ", unread=" + unReadMsgCnt + "}";
    }
}
