/*
 * Holds one group's id, name, no-disturb value and member uid list. gson fills it from the
 * snake_case keys named in the annotations, and the group code fills it through the id constructor
 * and the setters when it reads a row back. The getters return the stored references as they are,
 * so the member list handed out is the very list this object keeps.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.model.GroupInfo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A group as the server describes it (parsed by gson) and as the group table keeps it.
 */
public class GroupInfoImpl extends GroupInfo {
    @SerializedName("group_id")
    private long groupID;
    @SerializedName("group_name")
    private String groupName;
    @SerializedName("no_disturb")
    private int noDisturb;
    @SerializedName("member_uids")
    private List<Long> memberUids = new ArrayList<>();

    public GroupInfoImpl() {
    }

    /**
     * Used when a group is rebuilt from its row or made locally before it is saved. The name stays
     * null and noDisturb stays 0 until they are set.
     */
    public GroupInfoImpl(long groupID) {
        this.groupID = groupID;
    }

    @Override
    public long getGroupID() {
        return groupID;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public int getNoDisturb() {
        return noDisturb;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public List<Long> getMemberUids() {
        return memberUids;
    }

    public void setMemberUids(List<Long> memberUids) {
        this.memberUids = memberUids;
    }
}
