/*
 * Caches groups by id in a static map backed by the group_infos table, reading a row into the
 * cache the first time an id is asked for. saveGroupInfo picks update or insert by whether the
 * group is already known. It then refreshes the cache and passes a non-empty name on as the group
 * conversation's title. getDefaultName builds a fallback label from members' display names through
 * UserManager. updateMemberUids reads, changes and saves through these same calls.
 */
package cn.jpush.im.android.conversation2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.message.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Groups, kept like users: in a cache and in the group table.
 */
public final class GroupManager {
    private static final String TABLE = "group_infos";
    private static final String BY_ID = "group_id = ?";
    /** How many members' names a default group name shows. */
    private static final int NAMES_IN_DEFAULT_NAME = 5;
    /**
     * Only found groups are cached, so a missing id is queried again each time.
     */
    private static final Map<Long, GroupInfoImpl> groupCache = new ConcurrentHashMap<>();

    private GroupManager() {
    }

    public static GroupInfoImpl getGroupInfo(long groupId) {
        GroupInfoImpl info = groupCache.get(groupId);
        if (info == null) {
            // The id is bound as text to the "group_id = ?" placeholder; readGroup closes the
            // cursor.
            info = readGroup(DbHelper.query(TABLE, null, BY_ID, new String[]{String.valueOf(groupId)}, null, null));
            if (info != null) {
                groupCache.put(groupId, info);
            }
        }
        return info;
    }

    public static boolean hasGroupInfo(long groupId) {
        return getGroupInfo(groupId) != null;
    }

    /** The given name, else the names of the first members, else the group id. */
    public static String getDefaultName(long groupId, String name) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        GroupInfoImpl info = getGroupInfo(groupId);
        List<String> names = new ArrayList<>();
        // A group that is not found, has no members, or has only members UserManager does not know
        // falls back to the id.
        if (info != null && info.getMemberUids() != null) {
            for (Long uid : info.getMemberUids()) {
                UserInfoImpl user = UserManager.getUser(uid);
                if (user != null) {
                    // true asks for the note name first, then the nickname, then the user name.
                    names.add(user.resolveDisplayName(true));
                }
                // Checked after each member, so unknown users do not count toward the limit.
                // Example: with seven known members the name holds the first five, like
                // "a,b,c,d,e".
                if (names.size() == NAMES_IN_DEFAULT_NAME) {
                    break;
                }
            }
        }
        // TextUtils.join puts a comma with no space between names.
        return names.isEmpty() ? String.valueOf(groupId) : TextUtils.join(",", names);
    }

    /** Stores a group as the server describes it; a named group's conversation takes the name as its title, as for users. */
    public static boolean saveGroupInfo(GroupInfoImpl info) {
        // Looking the group up first also loads its row into the cache, and decides whether the
        // write is an update or an insert.
        GroupInfoImpl stored = getGroupInfo(info.getGroupID());
        ContentValues values = new ContentValues();
        values.put("group_id", info.getGroupID());
        values.put("group_name", info.getGroupName());
        values.put("no_disturb", info.getNoDisturb());
        // The member list is stored as JSON text and parsed back in readGroup.
        values.put("member_uids", JsonUtil.toJson(info.getMemberUids()));
        // An update must match a row. An insert counts only when it returns a positive row id.
        boolean saved = stored != null
                ? DbHelper.update(TABLE, values, BY_ID, new String[]{String.valueOf(info.getGroupID())})
                : DbHelper.insert(TABLE, values) > 0L;
        // The cache takes the given object only after the write succeeds, so a failed save leaves
        // the old cached copy in place.
        if (saved) {
            groupCache.put(info.getGroupID(), info);
            if (!TextUtils.isEmpty(info.getGroupName())) {
                // A null app key works here because group keys leave it out. The returned task is
                // not waited on.
                ConversationManager.getInstance().updateTitle(ConversationType.group, String.valueOf(info.getGroupID()), null, info.getGroupName());
            }
        }
        return saved;
    }

    public static boolean updateMemberUids(long groupId, List<Long> memberUids) {
        GroupInfoImpl info = getGroupInfo(groupId);
        if (info == null) {
            // An unknown group is made with just its id, so the save inserts a row with a null
            // name, no_disturb 0 and the new members.
            info = new GroupInfoImpl(groupId);
        }
        info.setMemberUids(memberUids);
        return saveGroupInfo(info);
    }

    public static void clearCache() {
        groupCache.clear();
    }

    private static GroupInfoImpl readGroup(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            GroupInfoImpl info = new GroupInfoImpl(cursor.getLong(cursor.getColumnIndex("group_id")));
            info.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
            info.setNoDisturb(cursor.getInt(cursor.getColumnIndex("no_disturb")));
            List<Long> uids = JsonUtil.fromJson(cursor.getString(cursor.getColumnIndex("member_uids")),
                    new TypeToken<List<Long>>() {
                    });
            // A null parse result becomes an empty list, so groups read here always have a
            // non-null member list.
            info.setMemberUids(uids != null ? uids : new ArrayList<Long>());
            return info;
        } finally {
            // finally closes the cursor on every path, including the empty-result return.
            cursor.close();
        }
    }
}
