package cn.jpush.im.android.conversation2;

import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.message.Logger;

final class ConversationStore$2 implements Continuation {
    private static final String[] STRINGS;

    static {
        String[] strings = new String[2];
        String[] encoded = {"\005#D|p\024?K~|\011\042\012om\017?^y/F", "%#D|p\024?K~|\011\042y~z\024)"};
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
                    key = 102;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    @Override
    public final Object then(Task task) throws Exception {
        Logger.info(STRINGS[1], STRINGS[0] + (((Integer) task.getResult()).intValue() > 0));
        return ((Integer) task.getResult()).intValue() > 0;
    }
}
