/*
 * What an app sees of a message: creation time, body kind and parsed body; ChatMessage implements
 * it.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;

public abstract class Message {
    public abstract long getCreateTime();

    public abstract ContentType getContentType();

    public abstract MessageContent getContent();
}
