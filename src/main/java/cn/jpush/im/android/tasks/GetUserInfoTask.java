package cn.jpush.im.android.tasks;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.conversation2.db.Database;
import cn.jpush.im.android.helpers.RequestRegistry;
import cn.jpush.im.android.message.JsonUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.net.protocol.common.Type3Payload;
import cn.jpush.im.android.net.request.CommandTask;
import cn.jpush.im.android.net.request.Packet;
import cn.jpush.im.android.utils.CallbackHelper;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Fetches a user's info by name and app key (request type 3) and stores it.
 */
public final class GetUserInfoTask extends CommandTask {
    private static final String TAG = "GetUserInfoTask";
    private static final int TYPE = 3;
    private static final int CODE_BAD_RESPONSE = 871301;
    private static final int CODE_SESSION_ENDED = 800013;

    private final String username;
    private final String appKey;
    private final boolean isSync;
    private final boolean notifyChange;

    public GetUserInfoTask(String username, String appKey, GetUserInfoCallback callback, boolean isSync, boolean notifyChange) {
        this.username = username;
        this.appKey = appKey;
        this.isSync = isSync;
        this.notifyChange = notifyChange;
        this.requestId = RequestRegistry.nextRequestId();
        setCallback(callback);
    }

    @Override
    public void send() {
        RequestRegistry.pendingTasks.put(requestId, this);
        if (isSync) {
            JCoreInterface.sendRequest(buildRequest(null));
        } else {
            Task.call(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    JCoreInterface.sendRequest(buildRequest(null));
                    return null;
                }
            }, Task.backgroundExecutor);
        }
    }

    @Override
    protected Packet buildPacket(long targetId, String passwordHash) {
        String key = TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey;
        Type3Payload payload = Type3Payload.newBuilder()
                .setUsername(username == null ? "" : username)
                .setAppkey(key == null ? "" : key)
                .build();
        return new Packet(TYPE, System.currentTimeMillis(), null, payload);
    }

    @Override
    public void handleResponse(Packet packet) {
        int code = packet.getHeader().getCode();
        if (code != 0) {
            Logger.info(TAG, "get user info failed: " + code);
            notifyError(code, packet.getText());
            return;
        }
        UserInfoImpl user;
        try {
            user = JsonUtil.fromJson(packet.getText(), UserInfoImpl.class);
        } catch (RuntimeException e) {
            Logger.errorWithException(TAG, "bad user info response", e);
            user = null;
        }
        if (user == null || user.getUserID() == 0L) {
            notifyError(CODE_BAD_RESPONSE, "bad user info response");
            return;
        }
        if (TextUtils.isEmpty(user.getAppKey())) {
            user.setAppKey(JCoreInterface.getAppKey());
        }
        UserManager.updateUsers(Collections.singletonList(user), notifyChange, false, false, false);
        final UserInfoImpl received = user;
        // The database runs its work in order: this runs once the users are stored.
        Task.call(new Callable<Object>() {
            @Override
            public Object call() {
                UserInfoImpl stored = UserManager.getUser(received.getUserID());
                RequestRegistry.pendingTasks.remove(requestId);
                CallbackHelper.invoke(callback, 0, "Success", stored != null ? stored : received);
                return null;
            }
        }, Database.executor);
    }

    @Override
    public void handleError(String message) {
        notifyError(CODE_SESSION_ENDED, message);
    }
}
