/*
 * Keeps a process-wide cache of UserInfoImpl objects keyed by user id, placed in front of UserDao.
 * Id and name lookups check the cache first, fall back to UserDao and cache what they find. Each
 * single-field update writes through UserDao, then patches the cached object in place if one
 * exists, so callers holding that object see the change. The bulk clear methods update every row
 * through DbHelper and then reset each cached entry. Plain getters such as getNoteName go straight
 * to UserDao and ignore the cache; clearCache empties the cache, after which reads go back to the
 * database.
 */
package cn.jpush.im.android.conversation2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.message.UserIdUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserManager {

	private UserManager() {}

	private static final String[] strings;
    /**
     * Entries are added only by getUser, getUserByName and getUsers; the write methods change
     * existing entries but never insert new ones.
     */
    private static Map<Long, UserInfoImpl> userCache;
    private static UserManager instance;

	static {
        String as[] = new String[7];
        int i = 0;
        String s = "\032`GY\022\032vv[@R.8\017";
        int j = -1;

        decode:
        while (true) {
            char ac[] = s.toCharArray();
			int i1 = ac.length;
            int pos = 0;
            // each character is XORed with a key cycling over five values
            do {
                int key;
                switch (pos % 5) {
                    default:
                        key = 96;
                        break;

                    case 0:
                        key = 115;
                        break;

                    case 1:
                        key = 19;
                        break;

                    case 2:
                        key = 24;
                        break;

                    case 3:
                        key = 63;
                        break;
                }

                ac[pos] = (char) (key ^ ac[pos]);
                pos++;
            } while (pos < i1);
            s = new String(ac).intern();
            switch (j) {
                case 0:
                    as[i] = s;
                    i = 2;
                    s = "\006`}M\023";
                    j = 1;
                    break;

                case 1:
                    as[i] = s;
                    i = 3;
                    s = "\021\177y\134\013\037zkK@R.8\017";
                    j = 2;
                    break;

                case 2:
                    as[i] = s;
                    i = 4;
                    s = "\021\177y\134\013\037zkK";
                    j = 3;
                    break;

                case 3:
                    as[i] = s;
                    i = 5;
                    s = "\035|G[\011\000gmM\002";
                    j = 4;
                    break;

                case 4:
                    as[i] = s;
                    i = 6;
                    s = "\035|G[\011\000gmM\002S2%\037P";
                    j = 5;
                    break;

                case 5:
                    as[i] = s;
                    break decode;

                default:
                    as[i] = s;
                    i = 1;
                    s = "\032`GY\022\032vv[";
                    j = 0;
                    break;
            }
        }
        strings = as;
        userCache = new ConcurrentHashMap<Long, UserInfoImpl>();
        instance = null;
    }

    /**
     * A null user returns false and changes nothing. Otherwise the user is stored under
     * getUserID(), replacing any earlier entry for that id.
     */
    private static boolean cacheUser(UserInfoImpl userInfo) {
        if(userInfo != null) {
            long uid = userInfo.getUserID();
            userCache.put(uid, userInfo);
            return true;
        }
        return false;
    }

    public static long getUserIdByName(SQLiteDatabase db, String userName) {
        return UserDao.queryUserIdByName(db, userName);
    }

	/**
	 * A cache hit returns the shared cached object itself. A null result from UserDao is not
	 * cached, so an unknown id hits the database on every call.
	 */
	public static UserInfoImpl getUser(long uid) {
        UserInfoImpl userInfo = getCached(uid);
        if (userInfo == null) {
			userInfo = UserDao.getUserById(uid);
            if (userInfo != null)
                cacheUser(userInfo);
        }
		return userInfo;
	}

	public static UserInfoImpl getUserByName(String username, String appkey) {
		// The id is derived from username and appkey; from here the lookup follows the same path
		// as getUser.
		long uid = UserIdUtil.toUserId(username, appkey);
        UserInfoImpl userInfo = getCached(uid);
		if(userInfo == null) {
			userInfo = UserDao.getUserById(uid);
            if (userInfo != null)
                cacheUser(userInfo);
		}
		return userInfo;
	}

	public static synchronized UserManager getInstance() {
        if (instance == null)
            instance = new UserManager();
		return instance;
	}

	/**
	 * Example: uids [5, 3, 9] with only 3 cached gives list [3] and noHit [5, 9]. UserDao fills in
	 * the others, which are cached and appended, and sorting by position in uids gives [5, 3, 9].
	 * A null uids returns null rather than an empty list.
	 */
	public static List<UserInfo> getUsers(List<Long> uids, int size) {
		if (uids != null) {
            List<UserInfo> list = new ArrayList<UserInfo>();
			List<Long> noHit = new ArrayList<Long>();
			for(long uid: uids) {
                UserInfoImpl info = getCached(uid);
				if(info == null) {
					noHit.add(uid);
				} else {
					list.add(info);
				}
			}
            List<UserInfoImpl> infos = null;
			// Called even when noHit is empty. size is passed here as well, so it also bounds the
			// database query, not only the final cut below.
			infos = UserDao.getUsersByIds(noHit, size);
			if (infos != null) {
                cacheUsers(infos);
				list.addAll(infos);
			}
			Collections.sort(list, new UserIdComparator(uids));
			// The list is cut only when 0 <= size <= list.size(); a negative size, or one larger
			// than the result, returns everything found.
			if (size >= 0 && size <= list.size())
				list = list.subList(0, size);
			return list;
		} else {
			return null;
		}
	}

    private static boolean cacheUsers(List<UserInfoImpl> users) {
        if(users != null) {
            for (UserInfoImpl user : users) {
                userCache.put(user.getUserID(), user);
            }
            return true;
        }
        return false;
    }

	/**
	 * Orders users by where their id appears in the list given to the constructor. indexOf is a
	 * linear search, so each comparison costs time in proportion to that list's length.
	 */
	public static final class UserIdComparator implements Comparator<UserInfo>
    {
        private List<Long> userIds;

        public UserIdComparator(List<Long> list)
        {
            userIds = list;
        }

        @Override
        public final int compare(UserInfo userinfo, UserInfo userinfo1)
        {
            int i = userIds.indexOf(Long.valueOf(userinfo.getUserID()));
            int j = userIds.indexOf(Long.valueOf(userinfo1.getUserID()));
			// Equivalent to comparing i with j: i < j gives -1, i > j gives 1, equal gives 0. An
			// id missing from the list gets index -1 and so sorts ahead of every listed id.
			return i <= j ? i >= j ? 0 : -1 : 1;
        }
    }

	/**
	 * The database is written before the cache is patched. The result is true for every input,
	 * including a uid that has no row and no cache entry.
	 */
	public static boolean updateAddress(long uid, String s) {
		UserDao.updateAddress(uid, s);
        UserInfoImpl userInfo = getCached(uid);
        if (userInfo != null)
            userInfo.setAddress(s);
		return true;
	}

	public static boolean updateBlacklist(long uid, boolean isBlacklist) {
		UserDao.updateBlacklist(uid, isBlacklist);
        UserInfoImpl userInfo = getCached(uid);
        if (userInfo != null)
        	userInfo.setBlacklist(isBlacklist ? 1 : 0);
		return true;
	}

	public static boolean updateGender(long uid,  UserInfo.Gender gender) {
		UserDao.updateGender(uid,  gender);
		UserInfoImpl userInfo = getCached(uid);
		if (userInfo != null)
			userInfo.setGender(gender);
		return true;
	}

	public static boolean updateNickname(long uid, String s) {
		UserDao.updateNickname(uid, s);
        UserInfoImpl userInfo = getCached(uid);
        if (userInfo != null)
            userInfo.setNickname(s);
		return true;
	}

	public static boolean updateNotename(long uid, String s) {
		UserDao.updateNoteName(uid, s);
        UserInfoImpl userInfo = getCached(uid);
        if (userInfo != null)
            userInfo.setNotename(s);
		return true;
	}

	public static boolean updateNoteText(long uid, String s) {
		UserDao.updateNoteText(uid, s);
        UserInfoImpl userInfo = getCached(uid);
        if (userInfo != null)
            userInfo.setNoteText(s);
		return true;
	}

	public static boolean updateRegion(long uid, String s) {
		UserDao.updateRegion(uid, s);
        UserInfoImpl userInfo = getCached(uid);
        if (userInfo != null)
            userInfo.setRegion(s);
		return true;
	}

	public static boolean updateSignature(long uid, String s) {
		UserDao.updateSignature(uid, s);
        UserInfoImpl userInfo = getCached(uid);
        if (userInfo != null)
            userInfo.setSignature(s);
		return true;
	}

    public static boolean updateAvatarPath(long uid, String avatarPath) {
        UserDao.updateAvatarPath(uid, avatarPath);
        UserInfoImpl userInfo = getCached(uid);
        if (userInfo != null)
        	userInfo.setAvatarPath(avatarPath);
        return true;
    }

	public static long getUserId(String username, String appkey) {
		return UserDao.getUserIdByNameAndKey(username, appkey);
	}
	
	public static List<UserInfo> getAllUsers() {
		return UserDao.getAllUsers();
	}
	
	public static int getNoDisturb(long uid) {	
		return UserDao.getNoDisturb(uid);
	}
	
	public static String getNoteName(long uid) {
		return UserDao.getNoteName(uid);
	}
	
	public static int getBlacklist(long uid) {
		return UserDao.getBlacklist(uid);
	}
	
	public static String getNoteText(long uid) {
		return UserDao.getNoteText(uid);
	}
	
	public static int getFriendFlag(long uid) {
		return UserDao.getFriendFlag(uid);
	}
	
	public static String[] getUserNameAndKey(long uid) {
		return UserDao.getUserNameAndKey(uid);
	}

    /**
     * Writes 0 under the key strings[4] in table strings[2], with strings[3] as the where clause
     * and no arguments, then sets the blacklist value of every cached user to 0.
     */
    public static boolean deleteBlacklist() {
        ContentValues values = new ContentValues();
        values.put(strings[4], 0);
        DbHelper.update(strings[2], values, strings[3], null);
        for(UserInfoImpl userInfo : userCache.values()) {
            if(userInfo != null) {
                userInfo.setBlacklist(0);
            }
        }
        return true;
    }

	/**
	 * The cached copy is merged only when UserDao.saveUser reports success. A null user returns
	 * false without touching the database.
	 */
	public static boolean saveUser(UserInfoImpl userinfo) {
		boolean b;
		if (userinfo != null) {
			b = UserDao.saveUser(userinfo, true, false, false, false);
	        if (b) {
	            UserInfoImpl u = UserManager.getCached(userinfo.getUserID());
	            if (u != null)
	                u.updateFrom(userinfo, false, false, false);
	        }
		} else {
			b = false;
		}
        return b;
	}

	/**
	 * The result of UserDao.updateUserInfo is not checked; any non-null user returns true.
	 */
	public static boolean updateUser(UserInfoImpl user) {
        if (user != null) {
            UserDao.updateUserInfo(user);
            UserInfoImpl u = getCached(user.getUserID());
            if (u != null)
                u.updateFrom(user, false, false, false);
            return true;
        } else {
            return false;
        }
	}

    private static UserInfoImpl getCached(long uid) {
        return userCache.get(uid);
    }

    /**
     * The database write runs in a DbHelper transaction whose return value is not kept; the cached
     * entries are patched right after it, using the same three save flags. notifyChange is passed
     * only to the transaction.
     */
    public static boolean updateUsers(final List<UserInfoImpl> infos, boolean notifyChange, boolean saveBlacklist, boolean saveNoDisturb, boolean saveNote) {
		if(infos != null) {
            DbHelper.runInTransaction(new UserListTransaction(infos, notifyChange, saveBlacklist, saveNoDisturb, saveNote));
            for (UserInfoImpl user : infos) {
                long uid = user.getUserID();
                UserInfoImpl u = UserManager.getCached(uid);
                if (u != null)
                    u.updateFrom(user, saveBlacklist, saveNoDisturb, saveNote);
            }
			return true;
		}
		return false;
	}
	
	/**
	 * Writes 0 under strings[1] in table strings[2], with strings[0] as the where clause, then
	 * clears the friend flag on every cached user.
	 */
	public static boolean clearFriendFlags() {
		ContentValues values = new ContentValues();
		values.put(strings[1], 0);
		DbHelper.update(strings[2], values, strings[0], null);
		for(UserInfoImpl userInfo : userCache.values()) {
			if(userInfo != null) {
				userInfo.setFriend(false);
			}
		}
		return true;
	}

	public static boolean updateAvatar(long uid, String avatar) {
		UserDao.updateAvatar(uid, avatar);
        UserInfoImpl user = getCached(uid);
        if(user != null)
            user.setAvatar(avatar);
		return true;
	}

    public static boolean updateNoDisturb(long uid, boolean noDisturb) {
        UserDao.updateNoDisturb(uid, noDisturb);
        UserInfoImpl user = getCached(uid);
        if (user != null)
            user.setNoDisturb(noDisturb ? 1 : 0);
        return true;
    }

	/**
	 * UserDao receives the flag as 1 or 0, while the cached object receives the boolean.
	 */
	public static boolean updateFriendFlag(long uid, boolean isFriend) {
		UserDao.updateFriendFlag(uid, isFriend ? 1 : 0);
        UserInfoImpl user = getCached(uid);
        if (user != null)
        	user.setFriend(isFriend);
		return true;
	}

    /**
     * Writes 0 under strings[5] in table strings[2], with strings[6] as the where clause, then
     * sets noDisturb to 0 on every cached user.
     */
    public static boolean clearNoDisturb() {
        ContentValues values = new ContentValues();
        values.put(strings[5], 0);
        DbHelper.update(strings[2], values, strings[6], null);
        for(UserInfoImpl userInfo : userCache.values()) {
            if(userInfo != null) {
                userInfo.setNoDisturb(0);
            }
        }
        return true;
    }

    /**
     * Objects handed out before the clear are no longer patched by the update methods; later reads
     * load fresh objects from UserDao.
     */
    public static void clearCache() {
        userCache.clear();
    }

}
