/*
 * Keeps user profiles in a local SQLite table, reached through DbHelper, and keeps conversation
 * data in step with them. Writes come in two forms: synchronous ones such as saveUser, and
 * Task-based ones such as updateRecordById and the single-field updates, updateUserRecord,
 * insertUser and updateUserInfo. A successful write is followed by notifyNoteChange or
 * notifyUserChange, so ConversationManager sees the new title, avatar and contact fields. Reads go
 * through small cursor helpers that close the cursor on every path and fall back to 0, an empty
 * string, null or an empty list. Column names, SQL fragments and log text come from the strings
 * table, which the static initializer fills during class loading, before any method can run.
 */
package cn.jpush.im.android.conversation2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.message.SdkState;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.SqlBuilder;
import cn.jpush.im.android.message.UserIdUtil;

import java.util.ArrayList;
import java.util.List;

public final class UserDao {
	/**
	 * Table of column names, SQL fragments and log messages, read by index. The static initializer
	 * fills it once, so each index here must match the position of its entry there.
	 */
	private static final String[] strings;

	/**
	 * Reads an int from the first row only and closes the cursor on every path. A null or empty
	 * cursor, or no row, yields 0, so a caller cannot tell a stored 0 from a missing user.
	 */
	private static int getIntValue(Cursor cursor, String colName)
	{
		int result = 0;
		if (cursor != null && cursor.getCount() > 0) {
			try {
				if (cursor.moveToNext()) {
					result = cursor.getInt(cursor.getColumnIndex(colName));
				}
			} finally {
				cursor.close();
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Selects only the returnValue column where columnName + strings[28] matches selectionArgs.
	 * For example, getBlacklist passes the id column and one id argument; the result is 0 when
	 * nothing matches.
	 */
	private static int queryIntValue(String columnName, String[] selectionArgs, String returnValue)
	{
		Cursor c = DbHelper.query(strings[9], new String[] { returnValue }, columnName + strings[28], selectionArgs, null, null);

		return getIntValue(c, returnValue);
	}

	/**
	 * Queries the SQLiteDatabase it is given rather than going through DbHelper. Returns 0 when
	 * the SDK is not ready or no row has this name. Only the name is matched, not the app key, so
	 * when several rows match the first one returned wins.
	 */
	protected static long queryUserIdByName(SQLiteDatabase sqlDb, String name)
	{
		if (!SdkState.isReady(strings[19])) {
			return 0L;
		}
		long userId = 0L;

		Cursor cursor = sqlDb.query(strings[9], new String[] { strings[6] }, SqlBuilder.buildSelection(new String[] { strings[0] }), new String[] { name }, null, null, null);

		if ((cursor != null) && (cursor.getCount() > 0)) {
			try {
				if (cursor.moveToNext()) {
					userId = cursor.getLong(cursor.getColumnIndex(strings[6]));
				}
			} finally {
				cursor.close();
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userId;
	}

	/**
	 * Always fills the profile columns; the three flags decide whether the blacklist, no-disturb
	 * and friend/note group are written. A column left out here is untouched by an update, so
	 * callers without fresh values for those fields pass false to keep what is stored. The insert
	 * paths pass true for all three.
	 */
	private static ContentValues buildValues(UserInfoImpl u, boolean saveBlacklist, boolean saveNoDisturb, boolean saveNote)
	{
		ContentValues contentvalues = new ContentValues();
		contentvalues.put(strings[6], Long.valueOf(u.getUserID()));
		contentvalues.put(strings[0], u.getUserName());
		contentvalues.put(strings[23], u.getNickname());
		contentvalues.put(strings[12], u.getSignature());
		contentvalues.put(strings[3], u.getGenderString());
		contentvalues.put(strings[24], u.getAvatarPath());
		contentvalues.put(strings[2], u.getRegion());
		contentvalues.put(strings[22], u.getAvatar());
		contentvalues.put(strings[1], u.getAppKey());
		contentvalues.put(strings[20], Integer.valueOf(u.getStar()));
		contentvalues.put(strings[4], u.getAddress());

		if (saveBlacklist){
			contentvalues.put(strings[25], Integer.valueOf(u.getBlacklist()));
		}
		if (saveNoDisturb){
			contentvalues.put(strings[26], Integer.valueOf(u.getNoDisturb()));
		}
		if (saveNote) {
			// Stored as 1 or 0, matching readUser, which treats only 1 as a friend.
			int friendFlag = u.isFriend() ? 1 : 0;
			contentvalues.put(strings[11], Integer.valueOf(friendFlag));
			contentvalues.put(strings[10], u.getNotename());
			contentvalues.put(strings[5], u.getNoteText());
		}
		return contentvalues;
	}

	protected static Task<Boolean> updateFriendFlag(long userId, int newFriendFlag)
	{
		ContentValues values = new ContentValues();
		// The int is written exactly as given, but readUser later counts only 1 as a friend, so
		// any other value reads back as not a friend.
		values.put(strings[11], Integer.valueOf(newFriendFlag));

		return updateRecordById(values, userId);
	}

	/**
	 * Maps the enum to the same three stored strings that readUser and normalizeGender map back.
	 * Any value other than male or female is stored like unknown, and changing one of these
	 * strings breaks the round trip for existing rows.
	 */
	protected static Task<Boolean> updateGender(long userId, UserInfo.Gender gender)
	{
		String sex = "";
		switch (gender)
		{
		case male: 
			sex = strings[43];
			break;
		case female: 
			sex = strings[44];
			break;
		case unknown: 
			sex = strings[42];
			break;
		default:
			sex = strings[42];
			break;
		}
		ContentValues values = new ContentValues();
		values.put(strings[3], sex);
		return updateRecordById(values, userId);
	}

	protected static Task<Boolean> updateNickname(long userId, String nickname)
	{
		ContentValues values = new ContentValues();
		values.put(strings[23], nickname);

		return updateRecordById(values, userId);
	}

	protected static Task<Boolean> updateBlacklist(long userId, boolean isBlacklist)
	{
		ContentValues values = new ContentValues();
		// Stored as 1 or 0; getBlacklist reads it back as a plain int.
		values.put(strings[25], Integer.valueOf(isBlacklist ? 1 : 0));
		return updateRecordById(values, userId);
	}

	/**
	 * Shared by the single-field update methods: the update matches rows by user id, and the
	 * follow-up runs only if DbHelper reports success. The follow-up resolves name and app key
	 * from the id through UserIdUtil, passes the same values to ConversationManager, and lets
	 * notifyNoteChange retitle the conversation. When the SDK is not ready, the returned task is
	 * already complete with false and nothing is written.
	 */
	private static Task<Boolean> updateRecordById(final ContentValues values, final long userId)
	{
		Task<Boolean> task;
		if (!SdkState.isReady(strings[37])) {
			task = Task.forResult(Boolean.valueOf(false));
			return task;
		}

		Task<Boolean> updateTask = DbHelper.updateAsync(strings[9], values, SqlBuilder.buildSelection(new String[] { strings[6] }), new String[] { String.valueOf(userId)});

		task = updateTask.continueWith(new Continuation() {
			@Override
			public final Object then(Task task) throws Exception {
				boolean result = ((Boolean)task.getResult()).booleanValue();
				if (result)
				{
					// ConversationManager and the title update are keyed by name and app key, not
					// by id, hence this lookup.
					String name = UserIdUtil.getUserName(userId);
					String key = UserIdUtil.getAppKey(userId);
					ConversationManager.getInstance().updateContactInfo(name, key, values);

					// Runs after the update, so the note name that notifyNoteChange reads from the
					// table already includes this write.
					notifyNoteChange(userId, name, key, values);
				}
				return Boolean.valueOf(result);
			}
		});
		return task;
	}

	/**
	 * Checks asynchronously whether a row with this name and app key exists, then hands that
	 * Boolean to UserInsertCallback. A null user completes with false at once. When the SDK is not
	 * ready the check is skipped and the callback receives false.
	 */
	public static Task<Boolean> updateUserInfo(UserInfoImpl userInfo)
	{
		if (userInfo == null) {
			Logger.warn(strings[15], strings[16]);

			return Task.forResult(Boolean.valueOf(false));
		}
		// Sets the Gender enum from the gender string before the object is used any further.
		normalizeGender(userInfo);

		String userName = userInfo.getUserName();
		String appKey = userInfo.getAppKey();

		Task<Boolean> userLogicTask;
		if (!SdkState.isReady(strings[14])) {
			userLogicTask = Task.forResult(Boolean.valueOf(false));
		}
		else {
			String sql = strings[13] + SqlBuilder.buildSelection(new String[] { strings[0], strings[1] });

			Task<Cursor> queryTask = DbHelper.queryAsync(sql, new String[] { userName, appKey });

			userLogicTask = queryTask.continueWith(new Continuation() {
				@Override
				public final Object then(Task task) throws Exception {
					Cursor cursor = (Cursor)task.getResult();
					return Boolean.valueOf(existsFromCursor(cursor));
				}
			});
		}

		Task<Boolean> finalTask = userLogicTask.continueWithTask(new UserInsertCallback(userInfo));

		return finalTask;
	}

	protected static UserInfoImpl getUserById(long userId)
	{
		return queryUser(SqlBuilder.buildSelection(new String[] { strings[6] }), new String[] { String.valueOf(userId) });
	}

	protected static UserInfoImpl getUserByNameAndKey(String name, String key)
	{
		return queryUser(SqlBuilder.buildSelection(new String[] { strings[0], strings[1] }), new String[] { name, key });
	}

	/**
	 * Returns null when the SDK is not ready or no row matches. If several rows match,
	 * readLastUser keeps the last one the cursor returns.
	 */
	private static UserInfoImpl queryUser(String selection, String[] selectionArgs)
	{
		UserInfoImpl logicUser = null;

		if (!SdkState.isReady(strings[14])) {
			return logicUser;
		}

		Cursor cursor = DbHelper.query(strings[9], null, selection, selectionArgs, null, null);
		return readLastUser(cursor);
	}

	/**
	 * Builds the id list for getUsersByIds: strings[7], then each id followed by strings[45],
	 * except the last id, which is followed by strings[46]. For ids 5 and 9 this gives strings[7]
	 * + "5" + strings[45] + "9" + strings[46]. A null or empty list yields null.
	 */
	private static String joinUserIds(List<Long> userIds)
	{
		String idList = null;
		if ((userIds != null) && (userIds.size() > 0)) {
			StringBuilder sb = new StringBuilder();
			sb.append(strings[7]);

			int listSize = userIds.size();
			for (int i = 0; i < listSize; i++) {
				if (i == listSize - 1) {
					sb.append(userIds.get(i)).append(strings[46]);
				} else
					sb.append(userIds.get(i)).append(strings[45]);
			}
			idList = sb.toString();
		}
		return idList;
	}

	/**
	 * Returns null rather than an empty list when the SDK is not ready. Otherwise it returns a
	 * list, which is empty when no row matches strings[18].
	 */
	public static List<UserInfo> getAllUsers()
	{
		List<UserInfo> userList = null;
		if (!SdkState.isReady(strings[17])) {
			return userList;
		}
		Cursor cursor = DbHelper.query(strings[9], null, strings[18], null, null, null);
		userList = readUserList(cursor);

		return userList;
	}

	/**
	 * Keeps a row only if its id is still in userIds, removing one matching entry each time. With
	 * requested ids [5], only the first row for id 5 is kept; with [5, 5], two such rows can be
	 * kept. The list is filled in cursor order, not request order.
	 */
	private static List<UserInfoImpl> collectUsers(Cursor cursor, List<UserInfoImpl> userList, List<Long> userIds)
	{
		if ((cursor != null) && (cursor.getCount() > 0)) {
			try {
				while (cursor.moveToNext()) {
					UserInfoImpl user = readUser(cursor);
					if (userIds.remove(Long.valueOf(user.getUserID()))) {
						userList.add(user);
					}
				}
			} finally {
				cursor.close();
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		return userList;
	}

	protected static List<UserInfoImpl> getUsersByIds(List<Long> userIds, int count)
	{
		List<UserInfoImpl> userList = new ArrayList<UserInfoImpl>();
		if (!SdkState.isReady(strings[32])) {
			return userList;
		}
		// Works on a copy because collectUsers removes ids as it matches them, which leaves the
		// caller's list unchanged.
		List<Long> userIdList = new ArrayList<Long>();
		userIdList.addAll(userIds);
		String userIdStr = joinUserIds(userIds);
		Cursor cursor = null;
		String sql = null;
		if (TextUtils.isEmpty(userIdStr)) {
			Logger.debug(strings[15], strings[33]);
		} else {
			sql = strings[34] + userIdStr;
			// -1 means no limit; any other count appends strings[35] and the number, so count 10
			// adds strings[35] + "10".
			if (-1 != count) {
				sql = sql + strings[35] + count;
			}
		}

		// Reached only for a null or empty id list: nothing is queried and the empty list is
		// returned.
		if (sql == null) {
			return userList;
		}

		cursor = DbHelper.query(sql, (String[])null);
		userList = collectUsers(cursor, userList, userIdList);

		return userList;
	}

	/**
	 * Synchronous insert-or-update keyed by user name and app key. An existing row is updated with
	 * only the columns the flags select, and listeners are told only when notifyChange is true. A
	 * new row is inserted with every column and is always notified when the insert returns a
	 * positive row id. Returns false for a null user, when the SDK is not ready for the update, or
	 * when the write fails.
	 */
	public static boolean saveUser(UserInfoImpl userInfo, boolean notifyChange, boolean saveBlacklist, boolean saveNoDistrub, boolean saveNote)
	{
		boolean ret = false;
		if (userInfo == null) {
			Logger.warn(strings[15], strings[36]);
		} else {
			normalizeGender(userInfo);
			boolean existingUser = existsUser(userInfo.getUserName(), userInfo.getAppKey());
			if (existingUser) {
				if (!SdkState.isReady(strings[37])) {
					return ret;
				}
				if (userInfo != null) {
					ContentValues contentvalues = buildValues(userInfo, saveBlacklist, saveNoDistrub, saveNote);
					ret = DbHelper.update(strings[9], contentvalues, SqlBuilder.buildSelection(new String[] { strings[0], strings[1] }), new String[] { userInfo.getUserName(), userInfo.getAppKey() });
					if ((ret) && (notifyChange))
						notifyUserChange(userInfo, contentvalues);
				}
			}
			else
			{
				ContentValues contentvalues = buildValues(userInfo, true, true, true);
				// A row id of 0 or less from DbHelper.insert counts as failure, and no
				// notification follows.
				long index = DbHelper.insert(strings[9], contentvalues);
				if (index > 0L) {
					notifyUserChange(userInfo, contentvalues);
				}
				ret = index > 0L;
			}
		}

		return ret;
	}

	protected static Task<Boolean> updateNoteName(long userId, String noteName)
	{
		ContentValues values = new ContentValues();
		values.put(strings[10], noteName);

		return updateRecordById(values, userId);
	}

	protected static Task<Boolean> updateNoDisturb(long userId, boolean isNoDisturb)
	{
		ContentValues values = new ContentValues();
		values.put(strings[26], Integer.valueOf(isNoDisturb ? 1 : 0));
		return updateRecordById(values, userId);
	}

	/**
	 * Inserts with every column set and notifies only when the row id is positive. The
	 * continuation returns the insert task itself, so the caller's Task<Long> carries the same row
	 * id.
	 */
	protected static Task<Long> insertUser(final UserInfoImpl newUser)
	{
		final ContentValues values = buildValues(newUser, true, true, true);

		Task<Long> insertTask = DbHelper.insertAsync(strings[9], values);

		return insertTask.continueWithTask(new Continuation() {
			@Override
			public final Object then(Task task) throws Exception {
				long userId = ((Long)task.getResult()).longValue();
				if (userId > 0L) {
					notifyUserChange(newUser, values);
				}

				return task;
			}
		});
	}

	/**
	 * Task-based form of the update branch of saveUser: it matches by name and app key, writes the
	 * columns the flags select, and notifies only when the update succeeded and notifyChange is
	 * true. A null user or an SDK that is not ready gives an already-completed false task.
	 */
	protected static Task<Boolean> updateUserRecord(final UserInfoImpl userInfo, final boolean notifyChange, boolean saveBlacklist, boolean saveNodisturb, boolean saveNote)
	{
		Task<Boolean> task;
		if ((SdkState.isReady(strings[37])) && (userInfo != null)) {
			final ContentValues values = buildValues(userInfo, saveBlacklist, saveNodisturb, saveNote);

			Task<Boolean> updateTask = DbHelper.updateAsync(strings[9], values, SqlBuilder.buildSelection(new String[] { strings[0], strings[1] }), new String[] { userInfo.getUserName(), userInfo.getAppKey() });

			task = updateTask.continueWith(new Continuation() {
				@Override
				public final Object then(Task task) throws Exception {
					boolean result = ((Boolean)task.getResult()).booleanValue();
					if ((result) && (notifyChange)) {
						notifyUserChange(userInfo, values);
					}
					return Boolean.valueOf(result);
				}
			});
		}
		else {
			task = Task.forResult(Boolean.valueOf(false));
		}

		return task;
	}

	/**
	 * Builds one user from the cursor's current row without moving or closing the cursor, which
	 * stays with the caller. Returns null only for a null cursor.
	 */
	private static UserInfoImpl readUser(Cursor cursor)
	{
		if (cursor == null) {
			return null;
		}

		UserInfoImpl user = new UserInfoImpl();
		user.setUserID(cursor.getLong(cursor.getColumnIndex(strings[6])));
		user.setUserName(cursor.getString(cursor.getColumnIndex(strings[0])));
		user.setNickname(cursor.getString(cursor.getColumnIndex(strings[23])));
		user.setNotename(cursor.getString(cursor.getColumnIndex(strings[10])));
		user.setNoteText(cursor.getString(cursor.getColumnIndex(strings[5])));
		user.setSignature(cursor.getString(cursor.getColumnIndex(strings[12])));
		user.setAvatarPath(cursor.getString(cursor.getColumnIndex(strings[24])));
		user.setRegion(cursor.getString(cursor.getColumnIndex(strings[2])));
		user.setAddress(cursor.getString(cursor.getColumnIndex(strings[4])));
		user.setStar(cursor.getInt(cursor.getColumnIndex(strings[20])));
		user.setBlacklist(cursor.getInt(cursor.getColumnIndex(strings[25])));
		user.setNoDisturb(cursor.getInt(cursor.getColumnIndex(strings[26])));
		String gender = cursor.getString(cursor.getColumnIndex(strings[3]));
		user.setFriend(cursor.getInt(cursor.getColumnIndex(strings[11])) == 1);

		// An unrecognised gender string leaves the enum at whatever UserInfoImpl holds by default,
		// while setGenderString still keeps the raw string.
		if (gender.equals(strings[42]))
			user.setGender(UserInfo.Gender.unknown);
		else if (gender.equals(strings[43]))
			user.setGender(UserInfo.Gender.male);
		else if (gender.equals(strings[44]))
		{
			user.setGender(UserInfo.Gender.female);
		}
		user.setGenderString(gender);
		user.setAvatar(cursor.getString(cursor.getColumnIndex(strings[22])));

		String appKey = cursor.getString(cursor.getColumnIndex(strings[1]));
		// A row with a null or empty app key is read as belonging to the current app, whose key
		// comes from JCoreInterface.
		if (TextUtils.isEmpty(appKey))
		{
			appKey = JCoreInterface.getAppKey();
			user.setAppKey(appKey);

			// Stores the current app key for rows saved without one
			String name = user.getUserName();
			if (!SdkState.isReady(strings[21])) {
				Task.forResult(Boolean.valueOf(false));
			}
			else if (name == null) {
				Logger.error(strings[15], strings[27]);
				Task.forResult(Boolean.valueOf(false));
			}
			else {
				ContentValues values = new ContentValues();
				values.put(strings[1], JCoreInterface.getAppKey());
				// The result is not awaited, so the returned user already carries the filled-in
				// key whether or not this write succeeds. The update matches on name alone, so
				// every row with this name receives the current key.
				DbHelper.updateAsync(strings[9], values, SqlBuilder.buildSelection(new String[] { strings[0] }), new String[] { name });
			}
		}
		else {
			user.setAppKey(appKey);
		}

		return user;
	}

	/**
	 * Same first-row pattern as getIntValue. Gives "" when no row matches, but a matching row
	 * whose column is NULL gives null from getString.
	 */
	private static String getStringValue(Cursor cursor, String colName)
	{
		String result = "";
		if (cursor != null && cursor.getCount() > 0) {
			try {
				if (cursor.moveToNext()) {
					result = cursor.getString(cursor.getColumnIndex(colName));
				}
			} finally {
				cursor.close();
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private static String queryStringValue(String columnName, String[] selectionArgs, String returnValue)
	{
		Cursor c = DbHelper.query(strings[9], new String[] { returnValue }, columnName + strings[28], selectionArgs, null, null);

		return getStringValue(c, returnValue);
	}

	// Uses the note name as the conversation title, or the nickname when no note name is stored.
	private static void notifyNoteChange(long userId, String userName, String appKey, ContentValues values)
	{
		// Examples: values holding the note name "Al" set the title to "Al". Values holding only
		// the nickname "Bob" set the title to "Bob" when no note name is stored, and change
		// nothing when one is. Values holding neither leave the title alone.
		String storedNoteName = queryStringValue(strings[6], new String[] { String.valueOf(userId) }, strings[10]);
		String nickname = values.getAsString(strings[23]);
		String title = values.getAsString(strings[10]);
		boolean changed;
		if (!TextUtils.isEmpty(title)) {
			Logger.debug(strings[15], strings[30]);
			changed = true;
		} else if (TextUtils.isEmpty(storedNoteName) && !TextUtils.isEmpty(nickname)) {
			Logger.debug(strings[15], strings[29]);
			title = nickname;
			changed = true;
		} else {
			title = null;
			changed = false;
		}
		if (changed) {
			Logger.debug(strings[15], strings[31] + title);
			ConversationManager.getInstance().updateTitle(ConversationType.single, userName, appKey, title);
		}
	}

	/**
	 * Runs the count query strings[13] for this name and app key, then lets existsFromCursor read
	 * the count. Returns false when the SDK is not ready.
	 */
	protected static boolean existsUser(String userName, String appKey)
	{
		boolean ret = false;
		if (!SdkState.isReady(strings[14])) {
			return ret;
		}

		String sql = strings[13] + SqlBuilder.buildSelection(new String[] { strings[0], strings[1] });

		Cursor cursor = DbHelper.query(sql, new String[] { userName, appKey });
		ret = existsFromCursor(cursor);
		return ret;
	}

	/**
	 * Passes one saved user on to ConversationManager: the title through notifyNoteChange, the
	 * avatar file's absolute path through updateName when a file is set, then the written values
	 * through updateContactInfo. Last, it records the name, app key and id with
	 * UserIdUtil.putUserId.
	 */
	private static void notifyUserChange(UserInfoImpl userInfo, ContentValues values)
	{
		String userName = userInfo.getUserName();
		String appKey = userInfo.getAppKey();
		long userId = userInfo.getUserID();
		notifyNoteChange(userId, userName, appKey, values);

		if (userInfo.getAvatarFile() != null) {
			Logger.debug(strings[15], strings[40] + userInfo.getAvatarFile());

			ConversationManager.getInstance().updateName(ConversationType.single, userName, appKey, userInfo.getAvatarFile().getAbsolutePath());
		}

		ConversationManager.getInstance().updateContactInfo(userName, appKey, values);

		UserIdUtil.putUserId(userName, appKey, userId);
	}

	/**
	 * Returns null when the SDK is not ready. Otherwise it returns a two-element array of name and
	 * app key, whose entries are null when no row has this id.
	 */
	protected static String[] getUserNameAndKey(long userId)
	{
		if (!SdkState.isReady(strings[8])) {
			return null;
		}

		Cursor cursor = DbHelper.query(strings[9], new String[] { strings[0], strings[1] }, SqlBuilder.buildSelection(new String[] { strings[6] }), new String[] { String.valueOf(userId) }, null, null);

		return readUserNameAndKey(cursor);
	}

	/**
	 * A result of 0 means either that no row matched or that the SDK was not ready.
	 */
	protected static long getUserIdByNameAndKey(String username, String appKey)
	{
		long userId = 0L;
		if (!SdkState.isReady(strings[41])) {
			return userId;
		}

		Cursor cursor = DbHelper.query(strings[9], new String[] { strings[6] }, SqlBuilder.buildSelection(new String[] { strings[0], strings[1] }), new String[] { username, appKey }, null, null);

		return readUserId(cursor);
	}

	protected static Task<Boolean> updateNoteText(long userId, String noteText)
	{
		ContentValues values = new ContentValues();
		values.put(strings[5], noteText);

		return updateRecordById(values, userId);
	}

	/**
	 * Reads every row but keeps only the last, so the cursor's order decides which duplicate wins.
	 * Returns null when there are no rows.
	 */
	private static UserInfoImpl readLastUser(Cursor cursor)
	{
		UserInfoImpl lastModifiedUser = null;
		if ((cursor != null) && (cursor.getCount() > 0)) {
			try {
				while (cursor.moveToNext())
				{
					UserInfoImpl user = readUser(cursor);
					lastModifiedUser = user;
				}
			} finally {
				cursor.close();
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		return lastModifiedUser;
	}

	/**
	 * Uses the same three-way mapping as readUser; an unrecognised string leaves the enum as it
	 * was.
	 */
	private static void normalizeGender(UserInfoImpl userInfo)
	{
		String gender = userInfo.getGenderString();
		if (gender.equals(strings[42]))
			userInfo.setGender(UserInfo.Gender.unknown);
		else if (gender.equals(strings[43]))
			userInfo.setGender(UserInfo.Gender.male);
		else if (gender.equals(strings[44]))
			userInfo.setGender(UserInfo.Gender.female);
	}

	protected static int getBlacklist(long userId)
	{
		return queryIntValue(strings[6], new String[] { String.valueOf(userId) }, strings[25]);
	}

	protected static Task<Boolean> updateSignature(long userId, String signature)
	{
		ContentValues values = new ContentValues();
		values.put(strings[12], signature);

		return updateRecordById(values, userId);
	}

	/**
	 * Reads the count column strings[39] from the last row and logs it. A null or empty cursor
	 * counts as 0, so the user is reported as absent.
	 */
	private static boolean existsFromCursor(Cursor cursor)
	{
		int count = 0;
		if ((cursor != null) && (cursor.getCount() > 0)) {
			try {
				while (cursor.moveToNext()) {
					count = cursor.getInt(cursor.getColumnIndex(strings[39]));
				}
			} finally {
				cursor.close();
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		Logger.debug(strings[15], strings[38] + count);
		return count > 0;
	}

	protected static int getNoDisturb(long userId)
	{
		return queryIntValue(strings[6], new String[] { String.valueOf(userId) }, strings[26]);
	}

	protected static Task<Boolean> updateAvatarPath(final long userId, String path)
	{
		final ContentValues values = new ContentValues();
		values.put(strings[24], path);

		return updateRecordById(values, userId);
	}

	private static String[] readUserNameAndKey(Cursor cursor)
	{
		String[] userNameAndKey = new String[2];
		if ((cursor != null) && (cursor.getCount() > 0)) {
			try {
				if (cursor.moveToNext())
				{
					userNameAndKey[0] = cursor.getString(cursor.getColumnIndex(strings[0]));
					userNameAndKey[1] = cursor.getString(cursor.getColumnIndex(strings[1]));
				}
			} finally {
				cursor.close();
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		return userNameAndKey;
	}

	protected static int getFriendFlag(long userId)
	{
		return queryIntValue(strings[6], new String[] { String.valueOf(userId) }, strings[11]);
	}

	/**
	 * Same first-row pattern as getIntValue; returns 0 when nothing matches.
	 */
	private static long readUserId(Cursor cursor)
	{
		long userId = 0L;
		if ((cursor != null) && (cursor.getCount() > 0)) {
			try {
				if (cursor.moveToNext()) {
					userId = cursor.getLong(cursor.getColumnIndex(strings[6]));
				}
			} finally {
				cursor.close();
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		return userId;
	}

	protected static Task<Boolean> updateRegion(long userId, String region)
	{
		ContentValues values = new ContentValues();
		values.put(strings[2], region);

		return updateRecordById(values, userId);
	}

	protected static String getNoteName(long userId)
	{
		return queryStringValue(strings[6], new String[] { String.valueOf(userId) }, strings[10]);
	}

	protected static Task<Boolean> updateAddress(long userId, String address)
	{
		ContentValues values = new ContentValues();
		values.put(strings[4], address);

		return updateRecordById(values, userId);
	}

	protected static String getNoteText(long userId)
	{
		return queryStringValue(strings[6], new String[] { String.valueOf(userId) }, strings[5]);
	}

	/**
	 * Unlike queryUser, keeps every row in cursor order. Returns an empty list for a null or empty
	 * cursor.
	 */
	private static List<UserInfo> readUserList(Cursor cursor)
	{
		List<UserInfo> userInfoList = new ArrayList<UserInfo>();
		if ((cursor != null) && (cursor.getCount() > 0)) {
			try {
				while (cursor.moveToNext())
				{
					UserInfo userInfo = readUser(cursor);
					userInfoList.add(userInfo);
				}
			} finally {
				cursor.close();
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		return userInfoList;
	}

	protected static Task<Boolean> updateAvatar(long userId, String avatar)
	{
		ContentValues values = new ContentValues();
		values.put(strings[22], avatar);

		return updateRecordById(values, userId);
	}

	// Decodes the XOR-obfuscated string table.
	static
	{
		// Fills the table by walking the encoded entries in order. Each character is XORed with
		// one of five keys, chosen by its position modulo 5, one character per pass, and each
		// finished entry is interned into decoded at the same index. step trails index by one, so
		// step reaching 45 means all 47 entries are done and the array is published to strings.
		String[] decoded = new String[47];
		String[] encoded = {"N\035\011VuZ\003\011", "Z\036\034O~B", "I\013\013MtU", "\134\013\002@~I", "Z\012\010V~H\035", "U\001\030ADO\013\024P", "N\007\010", "\023", "\134\013\030qh^\034\042Ev^/\002@P^\027", "N\035\011Vh", "U\001\030ADU\017\001A", "R\0353BiR\013\002@", "H\007\013JzO\033\036A", "h+ aXoN/kNu:D\0162\033/?\004xT\033\002P;}<#i;N\035\011Vh\0339$aI~N", "J\033\011Vbn\035\011V", "n\035\011V_Z\001", "N\036\010Eo^;\037Air\000\012K!\033\000\003\004nH\013\036", "\134\013\030ewW;\037AiH", "N\007\010\004%\033^", "J\033\011Vbn\035\011VR_,\025jzV\013", "H\032\015V", "]\007\000HNH\013\036ekK%\011]", "Z\030\015PzI", "U\007\017OuZ\003\011", "Z\030\015PzI1\034EoS", "Y\002\015GpW\007\037P", "U\0013@rH\032\031Vy", "Z\036\034O~BN\031T\177Z\032\011\004hP\007\034T~_TLJt\033\033\037Ai\033\000\015I~", "\033SL\033", "O\007\030H~\033\010\036Kv\033\000\005GpU\017\001A", "O\007\030H~\033\010\036Kv\033\000\003P~\033\000\015I~", "X\001\002R~I\035\015PrT\000LPrO\002\011\036;", "\134\013\030qh^\034\037fbr\012\037", "U\001LQh^\034LM\177H", "h+ aXoNF\004]i!!\004nH\013\036W;l&)v^\033\033\005@;r L", "\033\042%iRoN", "H\017\032ANH\013\036\036;U\001LQh^\034", "N\036\010Eo^;\037Ai", "N\035\011V;X\001\031Jo\001N", "X\001\031Jo", "Z\030\015PzIN\012Mw^TL", "\134\013\030qh^\034%@", "\013", "\012", "\011", "\027", "\022"};
		int index = 0;
		String s = encoded[0];
		int step = -1;
		outer:
		while (true)
		{
			char[] chars = s.toCharArray();
			int length = chars.length;
			int pos = 0;
			int checkEnd;
			// One-character entries go straight to the transform. Longer ones first reach the
			// length check, which fails at pos 0 and leads to the same transform.
			if (length <= 1) {
				checkEnd = 0;
			} else {
				checkEnd = 1;
			}
			while (true)
			{
				if (checkEnd == 0) {
					int keyIndex = pos;
					char[] target = chars;
					while (true) {
						char c = target[pos];
						int key;
						switch (keyIndex % 5)
						{
						case 0:
							key = 59;
							break;
						case 1:
							key = 110;
							break;
						case 2:
							key = 108;
							break;
						case 3:
							key = 36;
							break;
						default:
							key = 27;
							break;
						}
						target[pos] = (char) (key ^ c);
						pos = keyIndex + 1;
						// length is never 0 here, so this loop always ends after one character and
						// the outer length check decides what comes next.
						if (length != 0) {
							break;
						}
						target = chars;
						keyIndex = pos;
						pos = length;
					}
					checkEnd = 1;
					continue;
				}
				if (length <= pos) {
					decoded[index] = new String(chars).intern();
					if (step == 45) {
						strings = decoded;
						break outer;
					}
					index++;
					step++;
					s = encoded[index];
					continue outer;
				}
				checkEnd = 0;
			}
		}
	}
}
