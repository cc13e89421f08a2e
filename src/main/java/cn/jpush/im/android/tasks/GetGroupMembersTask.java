/*
 * Asks the server for a group's member list and reads the JSON answer as a list of users. The
 * member uids are stored on the group, and the users themselves only when saveMembers is set. The
 * callback is finished on the database executor, after the work already queued there, with no
 * data.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.conversation2.GroupManager;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.message.JsonUtil;
import cn.jpush.im.android.net.protocol.common.Type13Payload;
import cn.jpush.im.android.net.request.Packet;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fetches a group's members (request type 13): keeps their uids on the group and,
 * when asked, the users themselves.
 */
public final class GetGroupMembersTask extends ServerCommand {
    private static final int TYPE = 13;

    private final boolean saveMembers;

    public GetGroupMembersTask(long groupId, BasicCallback callback, boolean isSync, boolean saveMembers) {
        super(callback, isSync);
        this.targetId = groupId;
        this.saveMembers = saveMembers;
    }

    @Override
    protected Packet buildPacket(long targetId, String passwordHash) {
        return new Packet(TYPE, System.currentTimeMillis(), null, Type13Payload.newBuilder().setGroupId(targetId).build());
    }

    @Override
    boolean handleResult(String json) {
        // The anonymous TypeToken subclass keeps the List element type, so gson builds
        // UserInfoImpl objects.
        List<UserInfoImpl> users = JsonUtil.fromJson(json, new TypeToken<List<UserInfoImpl>>() {
        });
        if (users == null) {
            return false;
        }
        List<UserInfoImpl> members = new ArrayList<>();
        List<Long> uids = new ArrayList<>();
        // Null entries are skipped; an empty list still passes an empty uid list to GroupManager
        // and still finishes with success.
        for (UserInfoImpl user : users) {
            if (user != null) {
                members.add(withAppKey(user));
                uids.add(user.getUserID());
            }
        }
        GroupManager.updateMemberUids(targetId, uids);
        if (saveMembers) {
            UserManager.updateUsers(members, false, false, false, false);
        }
        // The callable returns null, so the callback gets success with no member list.
        finishAfterStoring(new Callable<Object>() {
            @Override
            public Object call() {
                return null;
            }
        });
        return true;
    }
}
