package cn.jpush.im.android.api.content;

import com.google.gson.annotations.SerializedName;

/**
 * A notice of something that happened in a conversation, such as members added to a group.
 */
public class EventNotificationContent extends MessageContent {
    public enum EventNotificationType {
        group_member_added
    }

    @SerializedName("event_type")
    private EventNotificationType eventNotificationType;

    protected EventNotificationContent(EventNotificationType type) {
        this.eventNotificationType = type;
    }
}
