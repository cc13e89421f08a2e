/*
 * Holds one message in the shape it is stored. It has the fields named by the JSON keys, several
 * fields set by this device (local id, server id, create time, content type, direction, status),
 * and a parsed MessageContent that reaches the JSON only through msg_body. toJson first refreshes
 * msg_body from the content and then serializes the whole object. fromStoredJson reads that JSON
 * back and rebuilds the content from msg_body and the stored content type. ConversationImpl writes
 * and reads its message tables through this pair, while getFromUser and isAtMe answer from
 * UserManager and ClientConfig.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.message.JsonUtil;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A message: the fields of the message JSON (parsed by gson) and what this device adds to it.
 */
public class ChatMessage extends Message {
    private int version;
    @SerializedName("target_type")
    private ConversationType targetType;
    @SerializedName("target_id")
    private String targetID;
    @SerializedName("target_name")
    private String targetName;
    @SerializedName("target_appkey")
    private String targetAppKey;
    /**
     * The sender's username; getFromUser looks it up together with fromAppKey.
     */
    @SerializedName("from_id")
    private String fromID;
    @SerializedName("from_name")
    private String fromName;
    @SerializedName("from_appkey")
    private String fromAppKey;
    /** 1: show from_name as it is in notifications. */
    @SerializedName("from_name_flag")
    private Integer fromNameFlag = 0;
    /**
     * Uids the sender mentioned, which isAtMe compares with the logged-in uid.
     */
    @SerializedName("at_list")
    private List<Long> atList;
    /** A notification text of the sender's own: {"a": content text, "b": ticker}. */
    @SerializedName("notification")
    private JsonElement customNotification;
    /**
     * The type as a plain string, so any type name is accepted; insertReceivedMessage fills it
     * from the contentType enum's name.
     */
    @SerializedName("msg_type")
    private String contentTypeName;
    /**
     * The body's JSON: toJson overwrites it from content whenever content is set, and
     * fromStoredJson parses it back into content.
     */
    @SerializedName("msg_body")
    private JsonElement contentJson;

    /**
     * Row id in the conversation's message table, taken from the insert's row id and, on a read,
     * from the msg_id column.
     */
    @SerializedName("local_id")
    private long id;
    /**
     * Boxed and 0 until set; ConversationImpl files the message under this id in its id set and
     * session table.
     */
    @SerializedName("server_msg_id")
    private Long serverMessageId = 0L;
    @SerializedName("create_time")
    private long createTime;
    @SerializedName("content_type")
    private ContentType contentType;
    private MessageDirect direct;
    private MessageStatus status;
    /** The message JSON as it came, kept for a content type this version does not know. */
    public String rawJson;

    /**
     * The parsed body; it reaches the stored JSON only as msg_body, where toJson copies it.
     */
    private transient MessageContent content;
    /**
     * A UserInfo or GroupInfo attached at run time and kept out of the stored JSON.
     */
    private transient Object targetInfo;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ConversationType getTargetType() {
        return targetType;
    }

    public void setTargetType(ConversationType targetType) {
        this.targetType = targetType;
    }

    public String getTargetID() {
        return targetID;
    }

    public void setTargetID(String targetID) {
        this.targetID = targetID;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    public String getFromID() {
        return fromID;
    }

    public void setFromID(String fromID) {
        this.fromID = fromID;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getFromAppKey() {
        return fromAppKey;
    }

    public void setFromAppKey(String fromAppKey) {
        this.fromAppKey = fromAppKey;
    }

    /**
     * The field can still end up null, for instance through a JSON null, and is then read as 0.
     */
    public Integer getFromNameFlag() {
        return fromNameFlag == null ? 0 : fromNameFlag;
    }

    /** True when the sender named the logged-in user in the message. */
    public boolean isAtMe() {
        // getUid's long is boxed to a Long, so contains matches by value against the list's Longs;
        // a missing list means the user was not mentioned.
        return atList != null && atList.contains(ClientConfig.getUid());
    }

    public String getCustomNotificationJson() {
        // A missing field and a JSON null both give null; otherwise this returns the element's
        // JSON text, such as {"a":"…","b":"…"}.
        return customNotification == null || customNotification.isJsonNull() ? null : customNotification.toString();
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public void setContentTypeName(String contentTypeName) {
        this.contentTypeName = contentTypeName;
    }

    public JsonElement getContentJson() {
        return contentJson;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(Long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    @Override
    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public void setDirect(MessageDirect direct) {
        this.direct = direct;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    /** The target's UserInfo or GroupInfo. */
    public Object getTargetInfo() {
        return targetInfo;
    }

    public void setTargetInfo(Object targetInfo) {
        this.targetInfo = targetInfo;
    }

    public UserInfo getFromUser() {
        // Looked up anew in UserManager on each call, with the sender's app key; null when no such
        // user is stored.
        return UserManager.getUserByName(fromID, fromAppKey);
    }

    /** The message as it is stored: its JSON, with the body taken from its content. */
    public String toJson() {
        // Without content, msg_body stays as it was read, so a message with no stored content type
        // keeps its body JSON.
        if (content != null) {
            contentJson = content.toJson();
        }
        return JsonUtil.toJson(this);
    }

    /** Reads a stored message back, content included. */
    public static ChatMessage fromStoredJson(String json) {
        ChatMessage message = JsonUtil.fromJson(json, ChatMessage.class);
        // Content stays null when the stored JSON lacks a body or a content type.
        if (message.contentJson != null && message.contentType != null) {
            message.content = MessageContent.fromJson(message.contentJson, message.contentType);
        }
        return message;
    }

    @Override
    public String toString() {
        return "ChatMessage{serverMsgId=" + serverMessageId + ", type=" + contentType + ", target=" + targetType + ":"
                + targetID + ", from=" + fromID + ", createTime=" + createTime + "}";
    }
}
