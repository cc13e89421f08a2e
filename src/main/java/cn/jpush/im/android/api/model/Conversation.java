/*
 * What an app sees of a conversation: kind, target id and title; ConversationImpl implements it.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.enums.ConversationType;

public abstract class Conversation {
    public abstract ConversationType getType();

    public abstract String getTargetId();

    public abstract String getTitle();
}
