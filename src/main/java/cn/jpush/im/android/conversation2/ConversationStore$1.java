package cn.jpush.im.android.conversation2;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.ConversationImpl;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.message.Logger;

final class ConversationStore$1 extends GetUserInfoCallback {
    private static final String[] STRINGS;
    final String appKey;

    static {
        String[] strings = new String[2];
        String[] encoded = {"c)\012\000rR5\005\002~O(7\002xR#", "U5\001\0047I(\002\0317R#\027\003{T|D"};
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        STRINGS = strings;
    }

    // Decodes a string table entry by XOR with a five-value key repeating over its characters.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    ConversationStore$1(String appKey) {
        super(false);
        this.appKey = appKey;
    }

    @Override
    public final void gotResult(int status, String s, UserInfo userInfo) {
        Logger.info(STRINGS[0], STRINGS[1] + status);
        if (status == 0) {
            ConversationImpl conv = ConversationStore.findConversation(ConversationType.single, userInfo.getUserName(), this.appKey);
            ConversationRefreshEvent event = new ConversationRefreshEvent(conv, ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED);
            EventBus.getDefault().post(event);
        }

    }
}
