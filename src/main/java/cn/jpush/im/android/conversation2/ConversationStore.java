/*
 * Stores conversations as rows in a local database table and rebuilds them from it, giving each
 * new conversation its own message table and session table. Rows are matched by type and target
 * id, plus the target app key for every type except group, and the selection builder and argument
 * builder must keep those columns in the same order. Creation runs under one shared lock: it
 * checks the conversation manager first, then creates the per-conversation tables, fills a title,
 * and either inserts or updates the row. The insert path chains tasks: a count query, then an
 * existence check, then an update or insert. Loading a row can trigger remote user or group
 * lookups whose callbacks post a refresh event on the default EventBus.
 */
package cn.jpush.im.android.conversation2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.conversation2.sql.SessionTableSql;
import cn.jpush.im.android.message.SdkState;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.SqlBuilder;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ConversationStore {
    /**
     * Column names, table names, SQL fragments and log text, built once at class load and read by
     * index throughout the class, so every index must keep pointing at the same entry.
     */
    private static final String[] STRINGS;
    /**
     * Serialises createConversation so that the manager lookup and the table creation and row
     * write that follow it run as one step across threads.
     */
    private static final Object lock;

    static {
        String[] strings = new String[58];
        String[] encoded = {"\003`hQ", "\003plXH", "\033xlQ^\003FlM]\022", "\033xlQ^\003FlQU\003", "\032j\177kY\026{tQ", "\033xlQ^\003F|UY\022", "\002wjQL\023F{ZY", "\003xjSH\003FyD]\034|a", "\026oy@L\005FhUY\037", "\003xjSH\003FqP", "\036}", "\024vvBH\005jy@D\030w8XB\026}}P\027W", "\024vvBH\005jy@D\030wk", "\026ih_H\0169mDI\026m}\024^\034phDH\023#8ZBWmyFJ\022m8]I", "\002j}F\015\036w~[\015\032pkGD\031~4\024L\004rqZJWmpQ\015\004|jBH\005", "\021ptXl\007iSQT", "\004|kGD\030wG", "\020kwA]WpvRBWtqG^\036w\177\030\015\026js]C\0209l\134HWj}F[\022k", "\004|kGD\030w8@L\025u}\016\015", "4vvBH\005jy@D\030wK@B\005|", "\033xlQ^\003F|UY\0229\134q~4", "\021pvPn\030wnQ_\004xl]B\031", "\024k}UY\022ZwZ[\022kkUY\036vv\016\015\025x|\024Y\016i}\024", "\036wkQ_\0039k_D\007i}P\027WmaDHW", "\031|o\024^\022jk]B\0319lUO\033|\042\024", "[9lU_\020|l}IW", "4K]uy29Luo;\1348}kWWW`\0152AQgy$9", "W1uGJ(p|\024d9M]sh%9Hfd:XJm\015<\134A\024l\042MW}c4K]yh9M4\024^\022knQ_(tkSr\036}8}c#\134_q\177[9{FH\026m}kY\036t}\024d9M]sh%58^^\030w8`h/M1", "\036}8\011\015H", "$\134Tqn#9[{x9M0\036\004WXK\024N\030lv@\0151KWy\015\024vvBH\005jy@D\030wk", "\004xnQn\030wnQ_\004xl]B\031", "\032j\177k", "WNPq\17729", "\004`k@H\032", "\004xnQ\015\004rqD]\022}\042\024Y\016i}\024", "\024k}UY\022ZwZ[\022kkUY\036vv", "[9yD]<|a\024", "\036wkQ_\003ZwZ[\022kkUY\036vv", "\002i|UY\0229k_D\007i}P\027WmaDHW", "\002i|UY\022ZwZ[\022kkUY\036vv", "\002i|UY\0229nUA\002|k\016\015", "[9lU_\020|l}IW", "\025x|\024Y\026k\177QYWp|\016\015", "\003xjSH\0039qP\015\036j8ZB\0039y\024C\002tzQ_", "\021pvP\015\004rqD]\022}\042\024Y\016i}\024", "[9yD]<|a\024", "\023|tQY\0229k_D\007i}P\027WmaDHW", "\024vmZYM9", "\024vmZY", "\003plXHW\177j[@WlkQ_WwyYH", "\003plXHW\177j[@W~j[X\0079vU@\022#8", "\003plXHW\177j[@WwqWF\031xuQ\027W", "\026oy@L\005#8", "\003plXHW\177j[@W~j[X\0079qP", "\003plXHW\177j[@WlkQ_Wp|", "\003plXHW\177j[@Www@HWwyYHM9", "\003plXHW\177j[@W~j[X\0079uQ@\025|jG", "\003plXHW~qBH\031#8"};
        // The loop is bounded by the target array's length, so the encoded list must hold at least
        // that many entries or class loading fails.
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        STRINGS = strings;
        lock = new Object();
    }

    // Decodes a string table entry by XOR with a five-value key repeating over its characters.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    /**
     * Returns the count a count query reports, or 0 when the cursor is null or empty;
     * readCountColumn closes the cursor.
     */
    public static int queryCount(String selection, String[] selectionArgs) {
        String sql = STRINGS[29];
        // The connector fragment and the selection are appended only when a selection is given, so
        // an empty selection counts every row the base query covers.
        return readCountColumn(DbHelper.query(!TextUtils.isEmpty(selection) ? sql + STRINGS[32] + selection : sql, selectionArgs));
    }

    /**
     * Returns -1 when the id is null, empty or not a valid long, for example "12a", and logs the
     * cause; callers treat -1 as no group id.
     */
    private static long parseTargetId(String targetId) {
        long targetIdLong = -1L;

        try {
            if (!TextUtils.isEmpty(targetId)) {
                targetIdLong = Long.parseLong(targetId);
            } else {
                Logger.error(STRINGS[19], STRINGS[42] + targetId);
            }
        } catch (NumberFormatException e) {
            Logger.error(STRINGS[19], STRINGS[43]);
        }

        return targetIdLong;
    }

    /**
     * Builds a full row for insert or update from the conversation in memory; the avatar path is
     * written only when the file exists on disk, so a missing file leaves that column out.
     */
    private static ContentValues toContentValues(ConversationImpl conv) {
        ContentValues values = new ContentValues();
        values.put(STRINGS[10], conv.getId());
        values.put(STRINGS[0], conv.getType().toString());
        values.put(STRINGS[9], conv.getTargetId());
        values.put(STRINGS[6], conv.getUnReadMsgCnt());
        values.put(STRINGS[4], conv.getMessageTable());
        values.put(STRINGS[1], conv.getTitle());
        values.put(STRINGS[7], conv.getTargetAppKey());
        File file = conv.getAvatarFile();
        if (file != null && file.exists()) {
            values.put(STRINGS[8], file.getAbsolutePath());
        }

        // The cast requires the latest message to be a ChatMessage, or a ClassCastException is
        // thrown.
        ChatMessage latestMessage = (ChatMessage) conv.getLatestMessage();
        if (latestMessage != null) {
            values.put(STRINGS[2], latestMessage.getContentType().toString());
            // Only text messages store their text as the preview; every other content type stores
            // an empty string.
            if (latestMessage.getContentType().compareTo(ContentType.text) == 0) {
                TextContent textContent = (TextContent) latestMessage.getContent();
                values.put(STRINGS[3], textContent.getText());
            } else {
                values.put(STRINGS[3], "");
            }

            values.put(STRINGS[5], latestMessage.getCreateTime());
        } else {
            values.put(STRINGS[2], ContentType.text.toString());
            values.put(STRINGS[3], "");
            values.put(STRINGS[5], conv.getLastMsgDate());
        }

        return values;
    }

    /**
     * Updates the matching row in the background; the task yields false without touching the
     * database when the SDK is not ready or when the target id or values are null.
     */
    protected static Task<Boolean> saveValues(ConversationType type, String targetId, String targetAppKey, ContentValues values) {
        Task task;
        if (!SdkState.isReady(STRINGS[39])) {
            task = Task.forResult(false);
            return task;
        } else {
            if (targetId != null && values != null) {
                task = DbHelper.updateAsync(STRINGS[12], values, buildSelection(type), buildArgs(type, targetId, targetAppKey));
            } else {
                Logger.warn(STRINGS[19], STRINGS[38] + type + STRINGS[41] + targetId);
                task = Task.forResult(false);
            }

            return task;
        }
    }

    /**
     * Writes the latest message preview columns for an existing row through saveValues.
     */
    protected static Task<Boolean> saveMessage(ConversationType type, String targetId, String targetAppKey, Message message) {
        ContentValues values = new ContentValues();
        if (message != null) {
            values.put(STRINGS[2], message.getContentType().toString());
            if (ContentType.text == message.getContentType()) {
                TextContent textContent = (TextContent) message.getContent();
                values.put(STRINGS[3], textContent.getText());
            } else {
                values.put(STRINGS[3], "");
            }

            values.put(STRINGS[5], message.getCreateTime());
        } else {
            values.put(STRINGS[2], ContentType.text.toString());
            values.put(STRINGS[3], "");
        }

        return saveValues(type, targetId, targetAppKey, values);
    }

    protected static Task<Boolean> saveAvatarPath(ConversationType type, String targetId, String targetAppKey, String path) {
        ContentValues values = new ContentValues();
        values.put(STRINGS[8], path);
        return saveValues(type, targetId, targetAppKey, values);
    }

    /**
     * A group id of 0 or a null type returns null without a query; this always uses the two-column
     * type and target selection.
     */
    protected static ConversationImpl findByTypeAndGroupId(ConversationType type, long groupId) {
        if (type != null && 0L != groupId) {
            String selection = SqlBuilder.buildSelection(new String[]{STRINGS[0], STRINGS[9]});
            String[] attrs = new String[]{type.toString(), String.valueOf(groupId)};
            return findOne(selection, attrs);
        } else {
            return null;
        }
    }

    /**
     * Shortcut that uses the current time as the last message date and asks for the row to be
     * inserted or updated in the background.
     */
    protected static ConversationImpl getOrCreateConversation(ConversationType type, String targetId, String targetAppKey) {
        return createConversation(type, targetId, targetAppKey, null, System.currentTimeMillis(), true);
    }

    /**
     * Returns the cached conversation when one exists, otherwise builds it, creates its tables and
     * writes its row; it returns null when the SDK is not ready or when the type or target id is
     * missing.
     */
    protected static ConversationImpl createConversation(ConversationType type, String targetId, String targetAppKey, String displayName, long msgTime, boolean insert) {
        if (!SdkState.isReady(STRINGS[35])) {
            return null;
        } else if (type != null && !TextUtils.isEmpty(targetId)) {
            // A single conversation with no target app key takes this app's own key, so lookups
            // and the session id include it.
            if (ConversationType.single == type && TextUtils.isEmpty(targetAppKey)) {
                targetAppKey = JCoreInterface.getAppKey();
            }

            synchronized (lock) {
                // This lookup must stay inside the lock, or two callers could both miss the cache
                // and both create tables and rows.
                ConversationImpl conv = ConversationManager.getInstance().getConversation(type, targetId, targetAppKey);
                if (conv != null) {
                    return conv;
                }
                conv = new ConversationImpl();
                conv.setType(type);
                conv.setTargetId(targetId);
                conv.setLastMsgDate(msgTime);
                conv.setTargetAppKey(targetAppKey);
                // Message table and session names come from the absolute hash of the id and of
                // target id plus app key; for example a hash of -42 gives the suffix "42".
                String convId = String.valueOf(Math.abs(conv.getId().hashCode()));
                String sessionId = String.valueOf(Math.abs((conv.getTargetId() + conv.getTargetAppKey()).hashCode()));
                conv.setMessageTable(STRINGS[31] + convId);
                conv.setSessionId(STRINGS[16] + sessionId);
                Logger.info(STRINGS[19], STRINGS[24] + conv.getSessionId());
                String messageTable = conv.getMessageTable();
                // Builds the statement for the per-conversation message table and runs it before
                // any message is inserted into that table.
                String statement = STRINGS[26] + messageTable + STRINGS[27];
                DbHelper.execute(statement);
                String sessionStatement = SessionTableSql.build(conv.getSessionId());
                DbHelper.execute(sessionStatement);
                fillDisplayName(conv, displayName);
                if (ConversationType.group == conv.getType()) {
                    // Group target ids must be numeric here; Long.parseLong throws
                    // NumberFormatException otherwise, and that escapes this method.
                    long groupId = Long.parseLong(conv.getTargetId());
                    // A stored hint for this group becomes a received message in the new
                    // conversation; the hint is deleted in the background only when the insert
                    // returns a message, so a failed insert leaves it for a later attempt.
                    if (GroupMemberDao.exists(groupId)) {
                        MessageContent hint = GroupMemberDao.find(groupId);
                        // The stored value is multiplied by 1000 to give the message create time.
                        long createTime = 1000L * GroupMemberDao.getId(groupId);
                        if (conv.insertReceivedMessage(hint, "", STRINGS[33], "", createTime, 0L, "") != null) {
                            GroupMemberDao.deleteAsync(groupId);
                        }
                    }
                }

                // Background path: count matching rows, turn the count into an exists flag, then
                // update or insert inside InsertCallback; the conversation is returned before the
                // write finishes.
                if (insert) {
                    ContentValues values = toContentValues(conv);
                    ConversationType convType = conv.getType();
                    String convTargetId = conv.getTargetId();
                    String ak = conv.getTargetAppKey();
                    Task insertTask;
                    // When the SDK is not ready or the key is incomplete, the chain starts from
                    // false, so InsertCallback still attempts an insert.
                    if (!SdkState.isReady(STRINGS[37])) {
                        insertTask = Task.forResult(false);
                    } else if (convType != null && convTargetId != null) {
                        String selection = buildSelection(convType);
                        String[] attrs = buildArgs(convType, convTargetId, ak);
                        String checkSql = STRINGS[29];
                        insertTask = DbHelper.queryAsync(!TextUtils.isEmpty(selection) ? checkSql + STRINGS[32] + selection : checkSql, attrs)
                                .continueWith(new CountReader()).continueWith(new ExistsCheck());
                    } else {
                        Logger.warn(STRINGS[19], STRINGS[23] + convType + STRINGS[25] + convTargetId + STRINGS[36] + ak);
                        insertTask = Task.forResult(false);
                    }

                    insertTask.continueWithTask(new InsertCallback(values, conv));
                } else {
                    ContentValues values = toContentValues(conv);
                    ConversationType convType = conv.getType();
                    String convTargetId = conv.getTargetId();
                    String ak = conv.getTargetAppKey();
                    boolean isUpdate;
                    if (SdkState.isReady(STRINGS[30])) {
                        if (convType != null && convTargetId != null) {
                            String selection = buildSelection(convType);
                            String[] attrs = buildArgs(convType, convTargetId, ak);
                            isUpdate = queryCount(selection, attrs) > 0;
                        } else {
                            Logger.warn(STRINGS[19], STRINGS[34] + convType + STRINGS[25] + convTargetId + STRINGS[36] + ak);
                            isUpdate = false;
                        }
                    } else {
                        isUpdate = false;
                    }

                    if (isUpdate) {
                        DbHelper.update(STRINGS[12], values, STRINGS[28], new String[]{conv.getId()});
                    } else {
                        DbHelper.insert(STRINGS[12], values);
                    }
                }

                return conv;
            }
        } else {
            Logger.error(STRINGS[19], STRINGS[22] + type + STRINGS[25] + targetId);
            return null;
        }
    }

    /**
     * Group rows are matched on type and target id only; every other type also matches the target
     * app key, in the same order buildArgs fills.
     */
    private static String buildSelection(ConversationType type) {
        String selection;
        if (ConversationType.group == type) {
            selection = SqlBuilder.buildSelection(new String[]{STRINGS[0], STRINGS[9]});
        } else {
            selection = SqlBuilder.buildSelection(new String[]{STRINGS[0], STRINGS[9], STRINGS[7]});
        }

        return selection;
    }

    /**
     * Returns the message table name stored in every row, read through readColumnList, which
     * closes the cursor.
     */
    public static List<String> listConversationKeys() {
        String[] PROJECTION = new String[]{STRINGS[4]};
        Cursor cursor = DbHelper.query(STRINGS[12], PROJECTION, (String) null, (String[]) null, (String) null, (String) null);
        return readColumnList(cursor);
    }

    /**
     * Adds one conversation per row to the given list and returns that same list; the cursor is
     * closed on every path, including when a row throws.
     */
    private static <T extends Conversation> List<T> readAll(Cursor cursor, List<T> result) {
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    ((List) result).add(fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Loads every stored conversation, ordered by the sort fragment from the table, appending them
     * to the caller's list.
     */
    protected static <T extends Conversation> List<T> loadAll(List<T> result) {
        Cursor cursor = DbHelper.query(STRINGS[12], (String[]) null, (String) null, (String[]) null, (String) null, STRINGS[20]);
        return readAll(cursor, result);
    }

    /**
     * Picks a title, and for single chats an avatar path, from the best source on hand; types
     * other than single and group are left untouched.
     */
    private static void fillDisplayName(ConversationImpl conversation, String displayName) {
        ConversationType type = conversation.getType();
        String targetId = conversation.getTargetId();
        String ak = conversation.getTargetAppKey();
        // Single chat with a known user: an explicit display name wins, then the note name, then
        // the nickname, and finally the target id.
        if (ConversationType.single == type) {
            UserInfo userInfo = UserManager.getUserByName(targetId, ak);
            if (userInfo != null) {
                if (!TextUtils.isEmpty(displayName)) {
                    Logger.info(STRINGS[19], STRINGS[57] + displayName);
                    conversation.setTitle(displayName);
                } else if (!TextUtils.isEmpty(userInfo.getNotename())) {
                    Logger.info(STRINGS[19], STRINGS[55] + userInfo.getNotename());
                    conversation.setTitle(userInfo.getNotename());
                } else if (!TextUtils.isEmpty(userInfo.getNickname())) {
                    Logger.info(STRINGS[19], STRINGS[51] + userInfo.getNickname());
                    conversation.setTitle(userInfo.getNickname());
                } else {
                    Logger.info(STRINGS[19], STRINGS[49]);
                    conversation.setTitle(targetId);
                }

                // The avatar path is taken from the user only when the file exists on disk, so a
                // stale path is never copied.
                File file = userInfo.getAvatarFile();
                if (file != null && file.exists()) {
                    Logger.info(STRINGS[19], STRINGS[52] + file.getAbsolutePath());
                    conversation.setAvatarPath(file.getAbsolutePath());
                }
            } else if (!TextUtils.isEmpty(displayName)) {
                Logger.info(STRINGS[19], STRINGS[57] + displayName);
                conversation.setTitle(displayName);
            } else {
                Logger.info(STRINGS[19], STRINGS[54]);
                conversation.setTitle(targetId);
            }
        } else if (ConversationType.group == type) {
            // Throws NumberFormatException for a non-numeric group target id.
            long groupId = Long.parseLong(conversation.getTargetId());
            GroupInfo groupInfo = GroupManager.getGroupInfo(groupId);
            if (!TextUtils.isEmpty(displayName)) {
                Logger.info(STRINGS[19], STRINGS[57] + displayName);
                conversation.setTitle(displayName);
            } else if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupName())) {
                Logger.info(STRINGS[19], STRINGS[50] + groupInfo.getGroupName());
                conversation.setTitle(String.valueOf(groupInfo.getGroupName()));
            } else if (groupInfo != null) {
                Logger.info(STRINGS[19], STRINGS[56]);
                String defaultGroupName = GroupManager.getDefaultName(groupId, displayName);
                conversation.setTitle(defaultGroupName);
            } else {
                Logger.info(STRINGS[19], STRINGS[53]);
                conversation.setTitle(targetId);
            }
        }

    }

    /**
     * Reads the unread count column of the matching row, giving 0 when nothing matches.
     */
    protected static int getUnreadCount(ConversationType type, String targetId, String targetAppKey) {
        String[] PROJECTION = new String[]{STRINGS[6]};
        String selection = buildSelection(type);
        String[] attrs = buildArgs(type, targetId, targetAppKey);
        Cursor cursor = DbHelper.query(STRINGS[12], PROJECTION, selection, attrs, (String) null, (String) null);
        return readUnreadCount(cursor);
    }

    /**
     * Writes only the title column of the matching row in the background.
     */
    protected static Task<Boolean> updateTitle(ConversationType type, String targetId, String targetAppKey, String title) {
        ContentValues values = new ContentValues();
        values.put(STRINGS[1], title);
        return saveValues(type, targetId, targetAppKey, values);
    }

    /**
     * Builds a conversation from the current cursor row and may, as side effects, repair the
     * stored app key and start remote info lookups.
     */
    private static ConversationImpl fromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        } else {
            String targetId = cursor.getString(cursor.getColumnIndex(STRINGS[9]));
            // ConversationType.valueOf and ContentType.valueOf throw IllegalArgumentException if
            // the stored name matches no enum constant.
            ConversationType type = ConversationType.valueOf(cursor.getString(cursor.getColumnIndex(STRINGS[0])));
            ConversationImpl conv = new ConversationImpl();
            conv.setId(cursor.getString(cursor.getColumnIndex(STRINGS[10])));
            conv.setTargetId(targetId);
            conv.setType(type);
            conv.setLatestType(ContentType.valueOf(cursor.getString(cursor.getColumnIndex(STRINGS[2]))));
            conv.setLatestText(cursor.getString(cursor.getColumnIndex(STRINGS[3])));
            conv.setLastMsgDate(cursor.getLong(cursor.getColumnIndex(STRINGS[5])));
            conv.setUnReadMsgCnt(cursor.getInt(cursor.getColumnIndex(STRINGS[6])));
            conv.setMessageTable(cursor.getString(cursor.getColumnIndex(STRINGS[4])));
            String title = cursor.getString(cursor.getColumnIndex(STRINGS[1]));
            String avatarPath = cursor.getString(cursor.getColumnIndex(STRINGS[8]));
            // An empty stored title makes fillDisplayName recompute both title and avatar;
            // otherwise both come from the row as stored.
            if (TextUtils.isEmpty(title)) {
                fillDisplayName(conv, (String) null);
            } else {
                conv.setTitle(title);
                conv.setAvatarPath(avatarPath);
            }

            String ak = cursor.getString(cursor.getColumnIndex(STRINGS[7]));
            // Old single-chat rows with no app key get this app's key in memory and in the
            // database, the latter written in the background to every single row with that target
            // id.
            if (TextUtils.isEmpty(ak) && type == ConversationType.single) {
                ak = JCoreInterface.getAppKey();
                conv.setTargetAppKey(JCoreInterface.getAppKey());
                if (!SdkState.isReady(STRINGS[15])) {
                    Task.forResult(false);
                } else if (targetId == null) {
                    Logger.warn(STRINGS[19], STRINGS[13]);
                    Task.forResult(false);
                } else {
                    ContentValues values = new ContentValues();
                    values.put(STRINGS[7], JCoreInterface.getAppKey());
                    DbHelper.updateAsync(STRINGS[12], values, SqlBuilder.buildSelection(new String[]{STRINGS[0], STRINGS[9]}), new String[]{ConversationType.single.toString(), targetId});
                }
            } else {
                conv.setTargetAppKey(ak);
            }

            // Group rows fetch group info when none is cached locally; GroupInfoCallback later
            // posts a refresh event.
            if (type == ConversationType.group) {
                long groupID = parseTargetId(targetId);
                if (-1L != groupID) {
                    if (!GroupManager.hasGroupInfo(groupID)) {
                        Logger.info(STRINGS[19], STRINGS[17]);
                        JMessageClient.getGroupInfo(groupID, new GroupInfoCallback());
                    }
                }
            } else if (UserManager.getUserByName(targetId, ak) == null) {
                Logger.info(STRINGS[19], STRINGS[14]);
                JMessageClient.getUserInfo(targetId, ak, new UserInfoCallback(ak));
            }

            // Session id uses the same formula as createConversation, so a loaded conversation
            // points at the same session table it was created with.
            String sessionId = String.valueOf(Math.abs((conv.getTargetId() + conv.getTargetAppKey()).hashCode()));
            conv.setSessionId(STRINGS[16] + sessionId);
            Logger.info(STRINGS[19], STRINGS[18] + conv.getSessionId());
            Logger.info(STRINGS[19], STRINGS[11] + conv);
            return conv;
        }
    }

    /**
     * Returns null when the SDK is not ready or nothing matches; otherwise the first row in the
     * sort order.
     */
    private static ConversationImpl findOne(String selection, String[] attrs) {
        return SdkState.isReady(STRINGS[21]) ? firstFromCursor(DbHelper.query(STRINGS[12], (String[]) null, selection, attrs, (String) null, STRINGS[20])) : null;
    }

    /**
     * Blocking counterpart of saveValues; it returns what DbHelper.update reports, or false when
     * the SDK is not ready or the target id or values are null.
     */
    protected static boolean updateValues(ConversationType type, String targetId, String targetAppKey, ContentValues values) {
        boolean updated = false;
        if (SdkState.isReady(STRINGS[39])) {
            if (targetId != null && values != null) {
                Logger.info(STRINGS[19], STRINGS[40] + values);
                String selection = buildSelection(type);
                String[] attrs = buildArgs(type, targetId, targetAppKey);
                updated = DbHelper.update(STRINGS[12], values, selection, attrs);
            } else {
                Logger.warn(STRINGS[19], STRINGS[38] + type + STRINGS[41] + targetId);
            }
        }

        return updated;
    }

    /**
     * The loop keeps the value of the last row read, so with several matching rows only the last
     * one counts; the cursor is always closed.
     */
    private static int readUnreadCount(Cursor cursor) {
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex(STRINGS[6]));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * Sets the unread count of the matching row to 0 in the background.
     */
    protected static Task<Boolean> clearUnreadCount(ConversationType type, String targetId, String targetAppKey) {
        ContentValues values = new ContentValues();
        values.put(STRINGS[6], 0);
        return saveValues(type, targetId, targetAppKey, values);
    }

    /**
     * Deletes the matching row in the background; unlike the save methods it does not check SDK
     * readiness.
     */
    static Task<Boolean> deleteConversation(ConversationType type, String targetId, String targetAppKey, String avatarDir) {
        if (type != null && targetId != null) {
            String selection = buildSelection(type);
            String[] attrs = buildArgs(type, targetId, targetAppKey);
            return DbHelper.deleteAsync(STRINGS[12], selection, attrs).continueWith(new Continuation() {
                @Override
                public final Object then(Task task) throws Exception {
                    // The avatar directory is removed only after the row delete reports true, and
                    // the delete result is passed on unchanged.
                    if ((Boolean) task.getResult() && avatarDir != null) {
                        AvatarFiles.delete(avatarDir);
                    }

                    return task.getResult();
                }
            });
        } else {
            Logger.warn(STRINGS[19], STRINGS[46] + type + STRINGS[41] + targetId + STRINGS[45] + targetAppKey);
            return Task.forResult(false);
        }
    }

    /**
     * Returns null, with a warning, when the type or target id is null.
     */
    protected static ConversationImpl findConversation(ConversationType type, String targetId, String targetAppKey) {
        if (type != null && targetId != null) {
            String selection = buildSelection(type);
            String[] attrs = buildArgs(type, targetId, targetAppKey);
            return findOne(selection, attrs);
        } else {
            Logger.warn(STRINGS[19], STRINGS[44] + type + STRINGS[25] + targetId + STRINGS[36] + targetAppKey);
            return null;
        }
    }

    /**
     * Reads only the first row; later rows are ignored, and the cursor is closed on every path.
     */
    private static ConversationImpl firstFromCursor(Cursor cursor) {
        ConversationImpl conversation = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToFirst()) {
                    conversation = fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return conversation;
    }

    /**
     * Collects the message table column from each row in cursor order, returning an empty list for
     * a null or empty cursor.
     */
    private static List<String> readColumnList(Cursor cursor) {
        List<String> result = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(cursor.getColumnIndex(STRINGS[4])));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Argument order must match buildSelection: type, target id and, for non-group types, app key;
     * a null app key is passed through as is.
     */
    private static String[] buildArgs(ConversationType type, String targetId, String targetAppKey) {
        return ConversationType.group == type ? new String[]{type.toString(), targetId} : new String[]{type.toString(), targetId, targetAppKey};
    }

    /**
     * Package-visible so CountReader can reuse it; keeps the last row's count column value,
     * returns 0 for a null or empty cursor, and always closes the cursor.
     */
    static int readCountColumn(Cursor cursor) {
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex(STRINGS[48]));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        Logger.info(STRINGS[19], STRINGS[47] + count);
        return count;
    }

    /**
     * After a user lookup succeeds, looks up the single conversation for that user and app key and
     * posts a refresh event.
     */
    private static final class UserInfoCallback extends GetUserInfoCallback {
        private static final String[] STRINGS;
        /**
         * App key from the row that started the lookup; the result's user name alone would not
         * identify a non-group row.
         */
        final String appKey;

        static {
            String[] strings = new String[2];
            String[] encoded = {"c)\012\000rR5\005\002~O(7\002xR#", "U5\001\0047I(\002\0317R#\027\003{T|D"};
            for (int i = 0; i < strings.length; i++) {
                strings[i] = decode(encoded[i]);
            }
            STRINGS = strings;
        }

        // Decodes a string table entry by XOR with a five-value key repeating over its characters.
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 32;
                        break;
                    case 1:
                        key = 70;
                        break;
                    case 2:
                        key = 100;
                        break;
                    case 3:
                        key = 118;
                        break;
                    default:
                        key = 23;
                        break;
                }
                chars[i] = (char) (key ^ chars[i]);
            }
            return new String(chars).intern();
        }

        UserInfoCallback(String appKey) {
            super(false);
            this.appKey = appKey;
        }

        @Override
        public final void gotResult(int status, String s, UserInfo userInfo) {
            Logger.info(STRINGS[0], STRINGS[1] + status);
            if (status == 0) {
                // findConversation may return null here, and the event is posted with that null
                // conversation anyway.
                ConversationImpl conv = ConversationStore.findConversation(ConversationType.single, userInfo.getUserName(), this.appKey);
                ConversationRefreshEvent event = new ConversationRefreshEvent(conv, ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED);
                EventBus.getDefault().post(event);
            }

        }
    }

    /**
     * Turns the count from CountReader into a Boolean, true when at least one matching row exists.
     */
    private static final class ExistsCheck implements Continuation {
        private static final String[] STRINGS;

        static {
            String[] strings = new String[2];
            String[] encoded = {"\005#D|p\024?K~|\011\042\012om\017?^y/F", "%#D|p\024?K~|\011\042y~z\024)"};
            for (int i = 0; i < strings.length; i++) {
                strings[i] = decode(encoded[i]);
            }
            STRINGS = strings;
        }

        // Decodes a string table entry by XOR with a five-value key repeating over its characters.
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 102;
                        break;
                    case 1:
                        key = 76;
                        break;
                    case 2:
                        key = 42;
                        break;
                    case 3:
                        key = 10;
                        break;
                    default:
                        key = 21;
                        break;
                }
                chars[i] = (char) (key ^ chars[i]);
            }
            return new String(chars).intern();
        }

        @Override
        public final Object then(Task task) throws Exception {
            Logger.info(STRINGS[1], STRINGS[0] + (((Integer) task.getResult()).intValue() > 0));
            // Expects the previous task's result to be an Integer; the same comparison is
            // evaluated once for the log and once for the return value.
            return ((Integer) task.getResult()).intValue() > 0;
        }
    }

    /**
     * Reads the count that a COUNT query's cursor holds.
     */
    private static final class CountReader implements Continuation {
        @Override
        public final Object then(Task task) throws Exception {
            return ConversationStore.readCountColumn((Cursor) task.getResult());
        }
    }

    /**
     * Tells the app that a group conversation's info arrived.
     */
    private static final class GroupInfoCallback extends GetGroupInfoCallback {
        GroupInfoCallback() {
            super(false);
        }

        @Override
        public final void gotResult(int status, String s, GroupInfo groupInfo) {
            Logger.info("ConversationStore", "group info result " + status);
            if (status == 0) {
                // The app key is null because group rows are matched on type and target id only.
                ConversationImpl conv = ConversationStore.findConversation(ConversationType.group, String.valueOf(groupInfo.getGroupID()), null);
                EventBus.getDefault().post(new ConversationRefreshEvent(conv, ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED));
            }
        }
    }

    /**
     * Final step of the background insert path, choosing between update and insert from the exists
     * flag.
     */
    private static final class InsertCallback implements Continuation {
        private static final String[] STRINGS;
        /**
         * Full row built by toContentValues before the chain started, so it reflects the
         * conversation at creation time.
         */
        final ContentValues values;
        /**
         * Conversation whose id selects the row in the update branch.
         */
        final ConversationImpl conversation;

        static {
            String[] strings = new String[2];
            String[] encoded = {"\032\001\003\177'L", "\020\012M4b\001\026B6n\034\013P"};
            for (int i = 0; i < strings.length; i++) {
                strings[i] = decode(encoded[i]);
            }
            STRINGS = strings;
        }

        // Decodes a string table entry by XOR with a five-value key repeating over its characters.
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 115;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 66;
                        break;
                    default:
                        key = 7;
                        break;
                }
                chars[i] = (char) (key ^ chars[i]);
            }
            return new String(chars).intern();
        }

        InsertCallback(ContentValues values, ConversationImpl conversation) {
            this.values = values;
            this.conversation = conversation;
        }

        @Override
        public final Object then(Task task) throws Exception {
            // Returns a task in both branches, as continueWithTask needs: update by conversation
            // id when the row exists, otherwise insert and map the row id to a Boolean.
            return ((Boolean) task.getResult()).booleanValue() ? DbHelper.updateAsync(STRINGS[1], this.values, STRINGS[0], new String[]{this.conversation.getId()}) : DbHelper.insertAsync(STRINGS[1], this.values).continueWith(new InsertResultCheck());
        }
    }

    /**
     * Turns the row id of an insert into whether the insert worked.
     */
    private static final class InsertResultCheck implements Continuation {
        @Override
        public final Object then(Task task) throws Exception {
            Long rowId = (Long) task.getResult();
            // A null or non-positive row id counts as failure; for example -1 gives false, while 5
            // gives true.
            return rowId != null && rowId > 0L;
        }
    }
}
