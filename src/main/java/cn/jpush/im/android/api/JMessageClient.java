/*
 * Static entry points an app calls. init stores both contexts in JMessageGlobal, and login hands
 * off to a LoginTask. getMyInfo, getUserInfo and getGroupInfo answer from UserManager and
 * GroupManager, and the last two fall back to a server task. logout ends a session: it stops the
 * notifier, sets the uid in ClientConfig to 0 and clears the user, conversation and group caches.
 * getMyInfo relies on that 0 uid meaning nobody is logged in.
 */
package cn.jpush.im.android.api;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.JMessageGlobal;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.conversation2.ConversationManager;
import cn.jpush.im.android.conversation2.GroupManager;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.tasks.LoginTask;
import cn.jpush.im.android.utils.CallbackHelper;
import cn.jpush.im.api.BasicCallback;

/**
 * The library's entry point for an app.
 */
public final class JMessageClient {

    /**
     * Only static members; the class is never instantiated.
     */
    private JMessageClient() {
    }

    /**
     * Call once, before anything else.
     *
     * @param context The app's context.
     */
    public static void init(Context context) {
        JMessageGlobal.context = context;
        // The application context is kept apart from the caller's context; ConversationImpl
        // reaches its database through it.
        JMessageGlobal.appContext = context.getApplicationContext();
    }

    public static void login(String username, String password, BasicCallback callback) {
        new LoginTask(username, password, callback).send();
    }

    /**
     * @return The logged-in user, or null when nobody is logged in.
     */
    public static UserInfo getMyInfo() {
        long uid = ClientConfig.getUid();
        if (uid == 0L) {
            return null;
        }
        return UserManager.getUser(uid);
    }

    public static void logout() {
        // When init never ran, the notifier is not stopped and logout only clears the state below.
        if (JMessageGlobal.context != null) {
            MessageNotifier.getInstance().stop();
        }
        // A uid of 0 is what getMyInfo reads as logged out.
        ClientConfig.setUid(0L);
        UserManager.clearCache();
        ConversationManager.getInstance().clearCache();
        GroupManager.clearCache();
    }

    /**
     * Gives the stored user at once, else asks the server.
     */
    public static void getUserInfo(String username, String appKey, GetUserInfoCallback callback) {
        // A null or empty app key means the app's own key from JCoreInterface, so the cache lookup
        // and the request use the same key.
        String key = TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey;
        UserInfoImpl user = UserManager.getUserByName(username, key);
        if (user != null) {
            // Code 0 with Success: the cached user is handed back without a request.
            CallbackHelper.invoke(callback, 0, "Success", user);
        } else {
            new GetUserInfoTask(username, key, callback, false, false).send();
        }
    }

    /**
     * Gives the stored group at once, else asks the server.
     */
    public static void getGroupInfo(long groupId, GetGroupInfoCallback callback) {
        GroupInfoImpl info = GroupManager.getGroupInfo(groupId);
        if (info != null) {
            CallbackHelper.invoke(callback, 0, "Success", info);
        } else {
            new GetGroupInfoTask(groupId, callback, false).send();
        }
    }
}
