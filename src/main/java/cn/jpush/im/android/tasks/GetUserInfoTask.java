/*
 * Asks the server for one user by name and app key and stores the answer through UserManager. It
 * then finishes, after the database's queued work, with the user as read back from the store, or
 * with the parsed user when the store has none. notifyChange is passed on to UserManager
 * unchanged.
 */
package cn.jpush.im.android.tasks;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.message.JsonUtil;
import cn.jpush.im.android.net.protocol.common.Type3Payload;
import cn.jpush.im.android.net.request.Packet;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Fetches a user's info (request type 3) and stores it; the callback gets the stored user.
 */
public final class GetUserInfoTask extends ServerCommand {
    private static final int TYPE = 3;

    private final String username;
    private final String appKey;
    private final boolean notifyChange;

    public GetUserInfoTask(String username, String appKey, GetUserInfoCallback callback, boolean isSync, boolean notifyChange) {
        super(callback, isSync);
        this.username = username;
        // A null or empty app key falls back to this app's key from the core channel.
        this.appKey = TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey;
        this.notifyChange = notifyChange;
    }

    @Override
    protected Packet buildPacket(long targetId, String passwordHash) {
        // A null name or key is sent as an empty string.
        Type3Payload payload = Type3Payload.newBuilder()
                .setUsername(username == null ? "" : username)
                .setAppkey(appKey == null ? "" : appKey)
                .build();
        return new Packet(TYPE, System.currentTimeMillis(), null, payload);
    }

    @Override
    boolean handleResult(String json) {
        // withAppKey fills in this app's key when the answer names none and passes null through,
        // so a null parse still reaches the check below.
        final UserInfoImpl user = withAppKey(JsonUtil.fromJson(json, UserInfoImpl.class));
        if (user == null || user.getUserID() == 0L) {
            return false;
        }
        UserManager.updateUsers(Collections.singletonList(user), notifyChange, false, false, false);
        finishAfterStoring(new Callable<Object>() {
            @Override
            public Object call() {
                // Runs on the database executor after the work queued there before it, so the
                // lookup comes after anything already queued for storing.
                UserInfoImpl stored = UserManager.getUser(user.getUserID());
                return stored != null ? stored : user;
            }
        });
        return true;
    }
}
