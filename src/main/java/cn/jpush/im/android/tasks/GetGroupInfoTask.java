package cn.jpush.im.android.tasks;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation2.GroupManager;
import cn.jpush.im.android.helpers.RequestRegistry;
import cn.jpush.im.android.message.JsonUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.net.protocol.common.Type4Payload;
import cn.jpush.im.android.net.request.CommandTask;
import cn.jpush.im.android.net.request.Packet;
import cn.jpush.im.android.utils.CallbackHelper;

import java.util.concurrent.Callable;

/**
 * Fetches a group's info (request type 4) and stores it.
 */
public final class GetGroupInfoTask extends CommandTask {
    private static final String TAG = "GetGroupInfoTask";
    private static final int TYPE = 4;
    private static final int CODE_BAD_RESPONSE = 871301;
    private static final int CODE_SESSION_ENDED = 800013;

    private final boolean isSync;

    public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean isSync) {
        this.targetId = groupId;
        this.isSync = isSync;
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
        Type4Payload payload = Type4Payload.newBuilder().setGroupId(targetId).build();
        return new Packet(TYPE, System.currentTimeMillis(), null, payload);
    }

    @Override
    public void handleResponse(Packet packet) {
        int code = packet.getHeader().getCode();
        if (code != 0) {
            Logger.info(TAG, "get group info failed: " + code);
            notifyError(code, packet.getText());
            return;
        }
        GroupInfoImpl info;
        try {
            info = JsonUtil.fromJson(packet.getText(), GroupInfoImpl.class);
        } catch (RuntimeException e) {
            Logger.errorWithException(TAG, "bad group info response", e);
            info = null;
        }
        if (info == null || info.getGroupID() == 0L) {
            notifyError(CODE_BAD_RESPONSE, "bad group info response");
            return;
        }
        GroupManager.saveGroupInfo(info);
        RequestRegistry.pendingTasks.remove(requestId);
        CallbackHelper.invoke(callback, 0, "Success", info);
    }

    @Override
    public void handleError(String message) {
        notifyError(CODE_SESSION_ENDED, message);
    }
}
