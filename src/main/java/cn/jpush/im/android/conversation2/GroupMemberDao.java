/*
 * Keeps at most one group-member event row per group id in the table named by strings[0], with
 * rows chosen by the selection strings[1] bound to the group id. find, exists and getId query
 * synchronously through DbHelper.query, then turn the cursor into a value with readEvent, hasRows
 * or readId, each of which closes the cursor it receives. saveAsync chains an async existence
 * query into either updateRecord or insertRecord and reduces the outcome to a Task<Boolean>. Each
 * entry point first checks SdkState.isReady with its own label and falls back to null, false or 0
 * on rejection. Writers and readers share the column names in the decoded table, so they must stay
 * aligned.
 */
package cn.jpush.im.android.conversation2;

import android.content.ContentValues;
import android.database.Cursor;

import cn.jpush.im.android.JMessageGlobal;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.conversation.GroupMemberEvent;
import cn.jpush.im.android.conversation2.db.DatabaseManager;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.JsonUtil;
import cn.jpush.im.android.message.SdkState;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public final class GroupMemberDao {
    /**
     * Nineteen decoded values: 0 is the table, 1 the selection, 3, 5, 6, 8, 10 and 13 are column
     * names, 4 is the Logger.debug tag, 9 and 12 are log message prefixes, and the rest are
     * readiness labels.
     */
    static final String[] strings;

    /**
     * Returns null when not ready, when the query yields no cursor, or when no row matches the
     * group id.
     */
    public static GroupMemberEvent find(long groupId) {
        return SdkState.isReady(strings[2]) ? readEvent(DbHelper.query(strings[0], null, strings[1], new String[]{String.valueOf(groupId)}, null, null), groupId) : null;
    }

    /**
     * Returns true as soon as at least one row matches; it reads no column values.
     */
    public static boolean exists(long groupId) {
        return !SdkState.isReady(strings[14]) ? false : hasRows(DbHelper.query(strings[0], null, strings[1], new String[]{String.valueOf(groupId)}, null, null));
    }

    /**
     * The table, selection and group id argument match find, so this removes the same rows that
     * find reads.
     */
    public static Task<Boolean> deleteAsync(long groupId) {
        return !SdkState.isReady(strings[18]) ? Task.forResult(false) : DbHelper.deleteAsync(strings[0], strings[1], new String[]{String.valueOf(groupId)});
    }

    /**
     * Works as an upsert. If group 42 already has a row, updateRecord rewrites it; if not,
     * insertRecord adds one, and the result is true when the new row id is above 0.
     */
    public static Task<Boolean> saveAsync(final long groupId, final long id, final GroupMemberEvent event) {
        Task existsTask;
        // When not ready, the existence result is false, which leads into insertRecord; that
        // method runs its own readiness check with strings[11].
        if (!SdkState.isReady(strings[16])) {
            existsTask = Task.forResult(false);
        } else {
            String table = strings[0];
            String selection = strings[1];
            String[] selectionArgs = {String.valueOf(groupId)};
            // A second readiness check uses strings[17] plus the table name. If it rejects, the
            // query step yields a null cursor, hasRows turns that into false, and the save takes
            // the insert path.
            existsTask = (!SdkState.isReady(strings[17] + table)
                    ? Task.forResult(null)
                    : DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase()
                    .queryAsync(Task.forResult(null), table, selection, selectionArgs)).continueWith(new Continuation() {
                @Override
                public Object then(Task cursorTask) throws Exception {
                    // hasRows closes the cursor, so the async query leaves no cursor open.
                    return hasRows((Cursor) cursorTask.getResult());
                }
            });
        }
        return existsTask.continueWithTask(new Continuation() {
            @Override
            public Object then(Task resultTask) throws Exception {
                // The update branch already yields a Task<Boolean>. The insert branch yields a row
                // id, which the continuation below converts to a Boolean.
                return ((Boolean) resultTask.getResult()).booleanValue() ? updateRecord(groupId, id, event)
                        : insertRecord(groupId, id, event).continueWith(new Continuation() {
                    @Override
                    public Object then(Task insertTask) throws Exception {
                        // For example, row id 17 gives true, while the 0L that insertRecord or
                        // DbHelper.insertAsync return when not ready gives false.
                        return (Long) insertTask.getResult() > 0L;
                    }
                });
            }
        });
    }

    /**
     * Rewrites the event id, the id and the three JSON name lists, but not the group id column
     * strings[13], because the row is located by that group id.
     */
    private static Task updateRecord(long groupId, long id, GroupMemberEvent event) {
        Task task;
        if (!SdkState.isReady(strings[7])) {
            task = Task.forResult(false);
        } else {
            Logger.debug(strings[4], strings[9] + groupId);
            ContentValues values = new ContentValues();
            values.put(strings[3], event.getEventId());
            values.put(strings[5], id);
            // All three name lists are stored as JSON via JsonUtil.toJson, and readEvent parses
            // them back as List<String>.
            values.put(strings[10], JsonUtil.toJson(event.getUserNames()));
            values.put(strings[6], JsonUtil.toJson(event.getOtherUserNames()));
            values.put(strings[8], JsonUtil.toJson(event.getExtraUserNames()));
            task = DbHelper.updateAsync(strings[0], values, strings[1], new String[]{String.valueOf(groupId)});
        }
        return task;
    }

    /**
     * Unlike updateRecord, this also writes the group id under column strings[13], so a new row
     * carries every column the update path leaves in place.
     */
    private static Task insertRecord(long groupId, long id, GroupMemberEvent event) {
        Task task;
        if (!SdkState.isReady(strings[11])) {
            // The 0L fallback makes saveAsync report false.
            task = Task.forResult(0L);
        } else {
            Logger.debug(strings[4], strings[12] + groupId);
            ContentValues values = new ContentValues();
            values.put(strings[13], groupId);
            values.put(strings[5], id);
            values.put(strings[3], event.getEventId());
            values.put(strings[10], JsonUtil.toJson(event.getUserNames()));
            values.put(strings[6], JsonUtil.toJson(event.getOtherUserNames()));
            values.put(strings[8], JsonUtil.toJson(event.getExtraUserNames()));
            task = DbHelper.insertAsync(strings[0], values);
        }
        return task;
    }

    /**
     * Reads only column strings[5], the id written by both save paths. The result is 0 when not
     * ready, when no row matches, or when the query gives no cursor.
     */
    public static Long getId(long groupId) {
        return !SdkState.isReady(strings[15]) ? 0L : readId(DbHelper.query(strings[0], new String[]{strings[5]}, strings[1], new String[]{String.valueOf(groupId)}, null, null));
    }

    static {
        // Decodes the string table; each character is XORed with a repeating five-value key.
        String[] decoded = new String[19];
        // slot and step work as in DbHelper: step -1 fills slot 0, cases 0 to 16 fill slots 1 to
        // 17, and case 17 fills slot 18 and publishes the array.
        int slot = 0;
        String encoded = "\036D(e^&[\042}L\034D\030uX\034X3c";
        int step = -1;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int state;
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    int keyIndex = pos;
                    char[] buffer = chars;
                    while (true) {
                        char c = buffer[pos];
                        int key;
                        // Same position-modulo-5 scheme as DbHelper, with different keys. For
                        // example, position 3 uses key 16 and position 9 (9 % 5 = 4) uses 46.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 121;
                                break;
                            case 1:
                                key = 54;
                                break;
                            case 2:
                                key = 71;
                                break;
                            case 3:
                                key = 16;
                                break;
                            default:
                                key = 46;
                                break;
                        }
                        buffer[pos] = (char) (key ^ c);
                        pos = keyIndex + 1;
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyIndex = pos;
                        pos = length;
                    }
                    state = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // strings is assigned only in case 17, once all nineteen slots are filled.
                    switch (step) {
                        case 0:
                            decoded[slot] = value;
                            slot = 2;
                            encoded = "\037_)ti\013Y2`c\034[%u\134<@\042~Z";
                            step = 1;
                            continue outer;
                        case 1:
                            decoded[slot] = value;
                            slot = 3;
                            encoded = "\034@\042~Z&_#";
                            step = 2;
                            continue outer;
                        case 2:
                            decoded[slot] = value;
                            slot = 4;
                            encoded = ">D(e^4S*rK\013r&\177";
                            step = 3;
                            continue outer;
                        case 3:
                            decoded[slot] = value;
                            slot = 5;
                            encoded = "\034@\042~Z&B.}K";
                            step = 4;
                            continue outer;
                        case 4:
                            decoded[slot] = value;
                            slot = 6;
                            encoded = "\026B/u\134&C4u\134&X&}K\012";
                            step = 5;
                            continue outer;
                        case 5:
                            decoded[slot] = value;
                            slot = 7;
                            encoded = "\014F#qZ\034q5\177[\011{\042}L\034D\002fK\027B";
                            step = 6;
                            continue outer;
                        case 6:
                            decoded[slot] = value;
                            slot = 8;
                            encoded = "\034N3bO&C4u\134&X&}K\012";
                            step = 7;
                            continue outer;
                        case 7:
                            decoded[slot] = value;
                            slot = 9;
                            encoded = "\014F#qZ\034\026\042fK\027Bg\177HYQ5\177[\011\026";
                            step = 8;
                            continue outer;
                        case 8:
                            decoded[slot] = value;
                            slot = 10;
                            encoded = "\014E\042bq\027W*u]";
                            step = 9;
                            continue outer;
                        case 9:
                            decoded[slot] = value;
                            slot = 11;
                            encoded = "\020X4u\134\015q5\177[\011{\042}L\034D\002fK\027B";
                            step = 10;
                            continue outer;
                        case 10:
                            decoded[slot] = value;
                            slot = 12;
                            encoded = "\020X4u\134\015\026\042fK\027Bg\177HYQ5\177[\011\026";
                            step = 11;
                            continue outer;
                        case 11:
                            decoded[slot] = value;
                            slot = 13;
                            encoded = "\036D(e^&_#";
                            step = 12;
                            continue outer;
                        case 12:
                            decoded[slot] = value;
                            slot = 14;
                            encoded = "\034N.cZ\012q5\177[\011{\042}L\034D\002fK\027B";
                            step = 13;
                            continue outer;
                        case 13:
                            decoded[slot] = value;
                            slot = 15;
                            encoded = "\036S3W\134\026C7]K\024T\042bk\017S)dz\020[\042";
                            step = 14;
                            continue outer;
                        case 14:
                            decoded[slot] = value;
                            slot = 16;
                            encoded = "\012W1ui\013Y2`c\034[%u\134<@\042~Z";
                            step = 15;
                            continue outer;
                        case 15:
                            decoded[slot] = value;
                            slot = 17;
                            encoded = "\010C\042bW8E>~MY";
                            step = 16;
                            continue outer;
                        case 16:
                            decoded[slot] = value;
                            slot = 18;
                            encoded = "\035S+uZ\034q5\177[\011{\042}L\034D\002fK\027B";
                            step = 17;
                            continue outer;
                        case 17:
                            decoded[slot] = value;
                            strings = decoded;
                            break outer;
                        default:
                            decoded[slot] = value;
                            slot = 1;
                            encoded = "\036D(e^&_#0\023Y\011";
                            step = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * Only the first row is read. The try/finally closes the cursor even if getColumnIndex or
     * getLong throws, and an empty cursor is closed in the else branch.
     */
    private static long readId(Cursor cursor) {
        long id = 0L;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    id = cursor.getLong(cursor.getColumnIndex(strings[5]));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return id;
    }

    /**
     * Decides purely from getCount and closes the cursor on both paths. A null cursor gives false.
     */
    private static boolean hasRows(Cursor cursor) {
        boolean found = false;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            found = true;
        } else if (cursor != null) {
            cursor.close();
        }

        return found;
    }

    /**
     * Builds the event from the first matching row only. The type is always group_member_added and
     * the boolean argument always false, whatever was saved.
     */
    private static GroupMemberEvent readEvent(Cursor cursor, long groupId) {
        GroupMemberEvent event = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext() && cursor != null) {
                    long eventId = cursor.getLong(cursor.getColumnIndex(strings[3]));
                    // The column names match those written by updateRecord and insertRecord: event
                    // id in strings[3], and name lists in strings[10], strings[8] and strings[6].
                    String userNamesJson = cursor.getString(cursor.getColumnIndex(strings[10]));
                    String extraUserNamesJson = cursor.getString(cursor.getColumnIndex(strings[8]));
                    String otherUserNamesJson = cursor.getString(cursor.getColumnIndex(strings[6]));
                    List userNames = JsonUtil.fromJson(userNamesJson, new TypeToken<List<String>>() {
                    });
                    List extraUserNames = JsonUtil.fromJson(extraUserNamesJson, new TypeToken<List<String>>() {
                    });
                    List otherUserNames = JsonUtil.fromJson(otherUserNamesJson, new TypeToken<List<String>>() {
                    });
                    // A null extra-user list is replaced with an empty ArrayList, so the returned
                    // event never carries null there. userNames and otherUserNames are passed
                    // exactly as parsed and may be null.
                    if (extraUserNames != null) {
                        // The argument order is user names, then other user names, then false,
                        // then the extra names. This differs from the column read order above, so
                        // keep the two in step when editing.
                        event = new GroupMemberEvent(groupId, eventId, EventNotificationContent.EventNotificationType.group_member_added, userNames, otherUserNames, false, extraUserNames);
                    } else {
                        ArrayList emptyList = new ArrayList();
                        event = new GroupMemberEvent(groupId, eventId, EventNotificationContent.EventNotificationType.group_member_added, userNames, otherUserNames, false, emptyList);
                    }
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return event;
    }
}
