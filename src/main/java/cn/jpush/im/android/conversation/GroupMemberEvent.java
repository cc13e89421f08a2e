/*
 * Carries one group notification: the group and event ids, three separate name lists, and the flag
 * stored under contains_me. The notification type goes to EventNotificationContent, and each field
 * names its gson key. The constructor keeps the lists it is given without copying them.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.content.EventNotificationContent;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Members joined a group: kept by GroupMemberDao until the group's conversation shows it.
 */
public class GroupMemberEvent extends EventNotificationContent {
    @SerializedName("group_id")
    private long groupId;
    @SerializedName("event_id")
    private long eventId;
    @SerializedName("user_names")
    private List<String> userNames;
    @SerializedName("other_user_names")
    private List<String> otherUserNames;
    @SerializedName("contains_me")
    private boolean containsMe;
    @SerializedName("extra_user_names")
    private List<String> extraUserNames;

    /**
     * All seven values are fixed here and have no setters. Only eventId and the three name lists
     * have getters in this class, so groupId and containsMe are reached only through the
     * superclass or serialization.
     */
    public GroupMemberEvent(long groupId, long eventId, EventNotificationType type, List<String> userNames,
                            List<String> otherUserNames, boolean containsMe, List<String> extraUserNames) {
        super(type);
        this.groupId = groupId;
        this.eventId = eventId;
        this.userNames = userNames;
        this.otherUserNames = otherUserNames;
        this.containsMe = containsMe;
        this.extraUserNames = extraUserNames;
    }

    public long getEventId() {
        return eventId;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public List<String> getOtherUserNames() {
        return otherUserNames;
    }

    public List<String> getExtraUserNames() {
        return extraUserNames;
    }
}
