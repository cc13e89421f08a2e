/*
 * Maps a user name plus app key to a uid and back. Both directions are kept in two concurrent
 * caches, with a fallback to UserManager's table on a miss. putUserId fills both caches at once,
 * so either lookup then hits.
 */
package cn.jpush.im.android.message;

import cn.jpush.im.android.conversation2.UserManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns a user name and app key into a uid and back: cached, else read from the user table.
 */
public final class UserIdUtil {
    private static final Map<String, Long> idsByName = new ConcurrentHashMap<>();
    private static final Map<Long, String[]> namesById = new ConcurrentHashMap<>();

    private UserIdUtil() {
    }

    public static long toUserId(String userName, String appKey) {
        // The cache key joins the name and app key with a newline, so name "a" with key "b"
        // becomes "a\nb".
        Long uid = idsByName.get(userName + "\n" + appKey);
        if (uid == null) {
            uid = UserManager.getUserId(userName, appKey);
            // A uid of 0 means not found and is not cached, so the next call asks the table again.
            if (uid != 0L) {
                putUserId(userName, appKey, uid);
            }
        }
        return uid;
    }

    public static String getUserName(long uid) {
        String[] nameAndKey = nameAndKey(uid);
        return nameAndKey == null ? null : nameAndKey[0];
    }

    public static String getAppKey(long uid) {
        String[] nameAndKey = nameAndKey(uid);
        return nameAndKey == null ? null : nameAndKey[1];
    }

    public static void putUserId(String userName, String appKey, long uid) {
        idsByName.put(userName + "\n" + appKey, uid);
        namesById.put(uid, new String[]{userName, appKey});
    }

    private static String[] nameAndKey(long uid) {
        String[] nameAndKey = namesById.get(uid);
        if (nameAndKey == null) {
            nameAndKey = UserManager.getUserNameAndKey(uid);
            // Only a result carrying a name is cached; a null or nameless result is still returned
            // to the caller as it came.
            if (nameAndKey != null && nameAndKey[0] != null) {
                putUserId(nameAndKey[0], nameAndKey[1], uid);
            }
        }
        return nameAndKey;
    }
}
