/*
 * A lock-guarded, first-in first-out list of pending items. Each change also copies the count into
 * the volatile size field, so the count can be read without the lock. dequeue returns null once
 * the queue is empty.
 */
package cn.jpush.im.android.common;

import java.util.ArrayDeque;

/**
 * Messages that wait, in the order they came, until MessageNotifier starts.
 */
final class NotifyQueue {
    private final ArrayDeque<Object> items = new ArrayDeque<>();
    volatile int size;

    synchronized void enqueue(Object item) {
        items.addLast(item);
        size = items.size();
    }

    synchronized Object dequeue() {
        Object item = items.pollFirst();
        size = items.size();
        return item;
    }

    synchronized boolean hasNext() {
        return !items.isEmpty();
    }

    synchronized void clear() {
        items.clear();
        size = 0;
    }
}
