package cn.jpush.im.android.conversation2;

import android.database.Cursor;

import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;

/**
 * Reads the count that a COUNT query's cursor holds.
 */
final class ConversationStore$3 implements Continuation {
    @Override
    public final Object then(Task task) throws Exception {
        return ConversationStore.readCountColumn((Cursor) task.getResult());
    }
}
