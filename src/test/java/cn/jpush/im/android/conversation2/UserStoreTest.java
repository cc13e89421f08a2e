/*
 * Tests UserManager and UserDao. It covers saving and looking up users by id, by name and in
 * lists, which stored fields a repeat save keeps, background updates and transaction rollback,
 * single-field updates reaching both the cached object and the table, bulk clears, and
 * conversation retitling from nickname and note name. clearCache runs before any read meant to
 * come from the table rather than from objects already in memory.
 */
package cn.jpush.im.android.conversation2;

import cn.jpush.im.android.ClientTestEnv;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.message.UserIdUtil;
import cn.jpush.im.android.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {
    @Before
    public void setUp() throws Exception {
        ClientTestEnv.login("alice", "alice-pass");
    }

    /**
     * All test users share ClientTestEnv.APP_KEY, so name lookups use that key.
     */
    private static UserInfoImpl user(long uid, String name, String nickname) {
        UserInfoImpl user = new UserInfoImpl();
        user.setUserID(uid);
        user.setUserName(name);
        user.setAppKey(ClientTestEnv.APP_KEY);
        user.setNickname(nickname);
        return user;
    }

    @Test
    public void savedUsersAreFoundByIdByNameAndInLists() throws Exception {
        assertTrue(UserManager.saveUser(user(11L, "dan", "Dan")));
        assertTrue(UserManager.saveUser(user(12L, "eve", "Eve")));
        UserManager.clearCache();
        assertEquals("Dan", UserManager.getUser(11L).getNickname());
        // After clearCache, lookup by id and by name return the same instance, so both go through
        // one cache.
        assertSame(UserManager.getUser(11L), UserManager.getUserByName("dan", ClientTestEnv.APP_KEY));
        assertEquals(12L, UserManager.getUserId("eve", ClientTestEnv.APP_KEY));
        assertEquals(Arrays.asList("eve", ClientTestEnv.APP_KEY), Arrays.asList(UserManager.getUserNameAndKey(12L)));
        assertEquals("eve", UserIdUtil.getUserName(12L));
        // Three users: the two saved here and one already present after setUp.
        assertEquals(3, UserManager.getAllUsers().size());
        assertNull(UserManager.getUserByName("nobody", ClientTestEnv.APP_KEY));
    }

    @Test
    public void getUsersKeepsTheOrderOfTheIdsAndCutsToSize() {
        for (long uid = 21L; uid <= 24L; uid++) {
            UserManager.saveUser(user(uid, "u" + uid, "U" + uid));
        }
        UserManager.clearCache();
        // Loading 23 first makes getUsers mix cached and uncached entries. The result still
        // follows the given id order. A limit of -1 returns all of them, and 2 returns the first
        // two in the given order.
        UserManager.getUser(23L);
        List<UserInfo> users = UserManager.getUsers(Arrays.asList(24L, 23L, 21L, 22L), -1);
        List<Long> ids = new ArrayList<>();
        for (UserInfo user : users) {
            ids.add(user.getUserID());
        }
        assertEquals(Arrays.asList(24L, 23L, 21L, 22L), ids);
        assertEquals(2, UserManager.getUsers(Arrays.asList(22L, 21L, 24L), 2).size());
        assertEquals(22L, UserManager.getUsers(Arrays.asList(22L, 21L, 24L), 2).get(0).getUserID());
    }

    @Test
    public void saveUserWritesTheFlaggedFieldsOnlyOnUpdate() throws Exception {
        UserInfoImpl first = user(31L, "fay", "Fay");
        first.setBlacklist(1);
        first.setNoDisturb(1);
        first.setNotename("Note");
        first.setFriend(true);
        UserManager.saveUser(first);

        // A repeat save with those fields unset still keeps the stored blacklist, no-disturb, note
        // name and friend values while updating the nickname.
        UserInfoImpl again = user(31L, "fay", "Fay2");
        UserManager.saveUser(again);
        UserManager.clearCache();
        UserInfoImpl stored = UserManager.getUser(31L);
        assertEquals("Fay2", stored.getNickname());
        assertEquals(1, stored.getBlacklist());
        assertEquals(1, stored.getNoDisturb());
        assertEquals("Note", stored.getNotename());
        assertTrue(stored.isFriend());

        // With these flags, UserDao.saveUser replaces the stored blacklist, no-disturb, note name
        // and friend values with again's unset ones.
        assertTrue(UserDao.saveUser(again, false, true, true, true));
        UserManager.clearCache();
        stored = UserManager.getUser(31L);
        assertEquals(0, stored.getBlacklist());
        assertEquals(0, stored.getNoDisturb());
        assertNull(stored.getNotename());
        assertFalse(stored.isFriend());
    }

    @Test
    public void updateUserInfoAndUpdateUsersStoreInTheBackground() throws Exception {
        assertTrue(UserDao.updateUserInfo(user(41L, "gus", "Gus")).waitForCompletion(5000L));
        assertTrue(UserDao.updateUserInfo(user(41L, "gus", "Gus2")).waitForCompletion(5000L));
        UserManager.clearCache();
        assertEquals("Gus2", UserManager.getUser(41L).getNickname());

        UserInfoImpl cached = UserManager.getUser(41L);
        // updateUsers changes the already cached instance in place, as cached shows "Gus3" without
        // a reload, and it also stores the new user 42.
        UserManager.updateUsers(Arrays.asList(user(41L, "gus", "Gus3"), user(42L, "hal", "Hal")), false, false, false, false);
        ClientTestEnv.flush();
        assertEquals("Gus3", cached.getNickname());
        UserManager.clearCache();
        assertEquals("Gus3", UserManager.getUser(41L).getNickname());
        assertEquals("Hal", UserManager.getUser(42L).getNickname());

        // User 43 is saved inside the transaction, and then the returned task fails. The outer
        // task completes with that error, and user 43 is absent afterwards, so the write was
        // rolled back.
        Task<Void> failed = DbHelper.runInTransaction(() -> {
            UserDao.saveUser(user(43L, "ike", "Ike"), false, false, false, false);
            return Task.call(() -> {
                throw new IllegalStateException("write failed");
            }, Runnable::run);
        });
        assertTrue(failed.waitForCompletion(5000L));
        assertNotNull(failed.getError());
        UserManager.clearCache();
        assertNull(UserManager.getUser(43L));
    }

    @Test
    public void eachUpdateReachesTableAndCache() throws Exception {
        UserManager.saveUser(user(51L, "ian", "Ian"));
        // cached is the instance each update below must change, so later it is compared with the
        // reloaded copy.
        UserInfoImpl cached = UserManager.getUser(51L);
        UserManager.updateAddress(51L, "Street 1");
        UserManager.updateRegion(51L, "North");
        UserManager.updateSignature(51L, "Hi");
        UserManager.updateNoteText(51L, "text");
        UserManager.updateBlacklist(51L, true);
        UserManager.updateNoDisturb(51L, true);
        UserManager.updateFriendFlag(51L, true);
        UserManager.updateAvatarPath(51L, "/avatars/51.png");
        UserManager.updateAvatar(51L, "avatar-51");
        UserManager.updateGender(51L, UserInfo.Gender.female);
        ClientTestEnv.flush();
        assertEquals("Street 1", cached.getAddress());
        assertEquals("avatar-51", cached.getAvatar());
        assertSame(UserInfo.Gender.female, cached.getGender());
        UserManager.clearCache();
        UserInfoImpl stored = UserManager.getUser(51L);
        assertEquals("Street 1", stored.getAddress());
        assertEquals("North", stored.getRegion());
        assertEquals("Hi", stored.getSignature());
        assertEquals("text", stored.getNoteText());
        assertEquals("text", UserManager.getNoteText(51L));
        assertEquals(1, UserManager.getBlacklist(51L));
        assertEquals(1, UserManager.getNoDisturb(51L));
        assertEquals(1, UserManager.getFriendFlag(51L));
        assertEquals("/avatars/51.png", stored.getAvatarPath());
        assertEquals("avatar-51", stored.getAvatar());
        assertSame(UserInfo.Gender.female, stored.getGender());

        // Each Gender value is written and reloaded after clearCache, so all of them survive
        // storage.
        for (UserInfo.Gender gender : UserInfo.Gender.values()) {
            UserManager.updateGender(51L, gender);
            ClientTestEnv.flush();
            UserManager.clearCache();
            assertSame(gender, UserManager.getUser(51L).getGender());
        }
    }

    @Test
    public void clearsResetTheirColumnForAllUsers() throws Exception {
        for (long uid = 61L; uid <= 62L; uid++) {
            UserInfoImpl user = user(uid, "c" + uid, "C");
            user.setBlacklist(1);
            user.setNoDisturb(1);
            user.setFriend(true);
            UserManager.saveUser(user);
        }
        UserInfoImpl cached = UserManager.getUser(61L);
        // Each clear resets one field for every user, in cached objects as well as in the table.
        // No-disturb stays 1 until its own clear runs.
        UserManager.deleteBlacklist();
        assertEquals(0, cached.getBlacklist());
        assertEquals(0, UserManager.getBlacklist(62L));
        UserManager.clearFriendFlags();
        assertFalse(cached.isFriend());
        assertEquals(0, UserManager.getFriendFlag(62L));
        assertEquals(1, UserManager.getNoDisturb(62L));
        UserManager.clearNoDisturb();
        assertEquals(0, cached.getNoDisturb());
        assertEquals(0, UserManager.getNoDisturb(62L));
    }

    @Test
    public void noteNameOrNicknameRetitlesTheConversationAndTheAvatarFollows() throws Exception {
        UserManager.saveUser(user(71L, "kim", "Kim"));
        ConversationImpl conv = ConversationManager.getInstance()
                .getOrCreateConversation(ConversationType.single, "kim", ClientTestEnv.APP_KEY, null, 1L);
        assertEquals("Kim", conv.getTitle());

        // Nickname changes retitle the conversation until a note name is set. After that, the note
        // name keeps the title even when the nickname changes again.
        UserManager.updateNickname(71L, "Kimberly");
        ClientTestEnv.flush();
        assertEquals("Kimberly", conv.getTitle());
        UserManager.updateNotename(71L, "Boss");
        ClientTestEnv.flush();
        assertEquals("Boss", conv.getTitle());
        UserManager.updateNickname(71L, "K");
        ClientTestEnv.flush();
        assertEquals("Boss", conv.getTitle());

        // Saving the user with an avatar path sets the conversation's avatar to the absolute path.
        // The title is still "Boss" after the conversation cache is cleared and the conversation
        // is loaded again.
        File avatar = File.createTempFile("avatar", ".png");
        UserInfoImpl withAvatar = user(71L, "kim", "K");
        withAvatar.setAvatarPath(avatar.getPath());
        UserManager.saveUser(withAvatar);
        ClientTestEnv.flush();
        assertEquals(avatar.getAbsolutePath(), conv.getAvatarPath());
        ConversationManager.getInstance().clearCache();
        assertEquals("Boss", ConversationManager.getInstance()
                .getConversation(ConversationType.single, "kim", ClientTestEnv.APP_KEY).getTitle());
    }
}
