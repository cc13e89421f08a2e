/*
 * Asks the server for one group's info by id through ServerCommand's send path. When the JSON
 * answer parses to a group with a non-zero id, the group is saved through GroupManager and the
 * command finishes with the info as the callback's data.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation2.GroupManager;
import cn.jpush.im.android.message.JsonUtil;
import cn.jpush.im.android.net.protocol.common.Type4Payload;
import cn.jpush.im.android.net.request.Packet;

/**
 * Fetches a group's info (request type 4) and stores it.
 */
public final class GetGroupInfoTask extends ServerCommand {
    private static final int TYPE = 4;

    public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean isSync) {
        super(callback, isSync);
        this.targetId = groupId;
    }

    @Override
    protected Packet buildPacket(long targetId, String passwordHash) {
        return new Packet(TYPE, System.currentTimeMillis(), null, Type4Payload.newBuilder().setGroupId(targetId).build());
    }

    @Override
    boolean handleResult(String json) {
        GroupInfoImpl info = JsonUtil.fromJson(json, GroupInfoImpl.class);
        // A null parse or a group id of 0 returns false, which ServerCommand turns into its
        // bad-response error.
        if (info == null || info.getGroupID() == 0L) {
            return false;
        }
        GroupManager.saveGroupInfo(info);
        finish(info);
        return true;
    }
}
