package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.message.JsonUtil;

import com.google.gson.JsonElement;

/**
 * A message's body. Types without a class of their own keep just their JSON.
 */
public class MessageContent {
    protected transient JsonElement json;

    public static MessageContent fromJson(JsonElement json, ContentType type) {
        MessageContent content;
        switch (type) {
            case text:
                content = JsonUtil.fromJson(json, TextContent.class);
                break;
            case image:
            case voice:
            case video:
            case file:
                content = JsonUtil.fromJson(json, MediaContent.class);
                break;
            case eventNotification:
                content = JsonUtil.fromJson(json, EventNotificationContent.class);
                break;
            default:
                content = new MessageContent();
                break;
        }
        content.json = json;
        return content;
    }

    /** The body as it is stored with the message. */
    public JsonElement toJson() {
        return json != null && getClass() == MessageContent.class ? json : JsonUtil.toJsonTree(this);
    }
}
