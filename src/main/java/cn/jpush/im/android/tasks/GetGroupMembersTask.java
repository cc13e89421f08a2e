package cn.jpush.im.android.tasks;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.conversation2.GroupManager;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.conversation2.db.Database;
import cn.jpush.im.android.helpers.RequestRegistry;
import cn.jpush.im.android.message.JsonUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.net.protocol.common.Type13Payload;
import cn.jpush.im.android.net.request.CommandTask;
import cn.jpush.im.android.net.request.Packet;
import cn.jpush.im.android.utils.CallbackHelper;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fetches a group's members (request type 13): keeps their uids on the group and,
 * when asked, the users themselves.
 */
public final class GetGroupMembersTask extends CommandTask {
    private static final String TAG = "GetGroupMembersTask";
    private static final int TYPE = 13;
    private static final int CODE_BAD_RESPONSE = 871301;
    private static final int CODE_SESSION_ENDED = 800013;

    private final boolean isSync;
    private final boolean saveMembers;

    public GetGroupMembersTask(long groupId, BasicCallback callback, boolean isSync, boolean saveMembers) {
        this.targetId = groupId;
        this.isSync = isSync;
        this.saveMembers = saveMembers;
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
        Type13Payload payload = Type13Payload.newBuilder().setGroupId(targetId).build();
        return new Packet(TYPE, System.currentTimeMillis(), null, payload);
    }

    @Override
    public void handleResponse(Packet packet) {
        int code = packet.getHeader().getCode();
        if (code != 0) {
            Logger.info(TAG, "get group members failed: " + code);
            notifyError(code, packet.getText());
            return;
        }
        List<UserInfoImpl> users;
        try {
            users = JsonUtil.fromJson(packet.getText(), new TypeToken<List<UserInfoImpl>>() {});
        } catch (RuntimeException e) {
            Logger.errorWithException(TAG, "bad group members response", e);
            users = null;
        }
        if (users == null) {
            notifyError(CODE_BAD_RESPONSE, "bad group members response");
            return;
        }
        List<UserInfoImpl> members = new ArrayList<UserInfoImpl>(users.size());
        List<Long> uids = new ArrayList<Long>(users.size());
        for (UserInfoImpl user : users) {
            if (user == null) {
                continue;
            }
            if (TextUtils.isEmpty(user.getAppKey())) {
                user.setAppKey(JCoreInterface.getAppKey());
            }
            members.add(user);
            uids.add(user.getUserID());
        }
        GroupManager.updateMemberUids(targetId, uids);
        if (saveMembers) {
            UserManager.updateUsers(members, false, false, false, false);
        }
        // The database runs its work in order: this runs once the members are stored.
        Task.call(new Callable<Object>() {
            @Override
            public Object call() {
                RequestRegistry.pendingTasks.remove(requestId);
                CallbackHelper.invoke(callback, 0, "Success");
                return null;
            }
        }, Database.executor);
    }

    @Override
    public void handleError(String message) {
        notifyError(CODE_SESSION_ENDED, message);
    }
}
