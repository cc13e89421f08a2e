package cn.jpush.im.android.conversation2;

import android.content.ContentValues;

import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.conversation.ConversationImpl;

final class ConversationStore$5 implements Continuation {
    private static final String[] STRINGS;
    final ContentValues values;
    final ConversationImpl conversation;

    static {
        String[] strings = new String[2];
        String[] encoded = {"\032\001\003\177'L", "\020\012M4b\001\026B6n\034\013P"};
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
                    key = 115;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    ConversationStore$5(ContentValues values, ConversationImpl conversation) {
        this.values = values;
        this.conversation = conversation;
    }

    @Override
    public final Object then(Task task) throws Exception {
        return ((Boolean) task.getResult()).booleanValue() ? DbHelper.updateAsync(STRINGS[1], this.values, STRINGS[0], new String[]{this.conversation.getId()}) : DbHelper.insertAsync(STRINGS[1], this.values).continueWith(new ConversationStore$5$1(this));
    }
}
