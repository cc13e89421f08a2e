package cn.jpush.im.android.conversation2;

import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;

/**
 * Turns the row id of an insert into whether the insert worked.
 */
final class ConversationStore$5$1 implements Continuation {
    ConversationStore$5$1(ConversationStore$5 outer) {
    }

    @Override
    public final Object then(Task task) throws Exception {
        Long rowId = (Long) task.getResult();
        return rowId != null && rowId > 0L;
    }
}
