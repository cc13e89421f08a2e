package cn.jpush.im.android.conversation2;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.message.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells the app that a group conversation's info arrived.
 */
final class ConversationStore$4 extends GetGroupInfoCallback {
    ConversationStore$4() {
        super(false);
    }

    @Override
    public final void gotResult(int status, String s, GroupInfo groupInfo) {
        Logger.info("ConversationStore", "group info result " + status);
        if (status == 0) {
            ConversationImpl conv = ConversationStore.findConversation(ConversationType.group, String.valueOf(groupInfo.getGroupID()), null);
            EventBus.getDefault().post(new ConversationRefreshEvent(conv, ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED));
        }
    }
}
