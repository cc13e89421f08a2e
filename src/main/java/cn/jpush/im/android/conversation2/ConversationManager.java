/*
 * Keeps one process-wide cache of conversation objects, keyed by type, target and app key, in
 * front of ConversationStore. Reads check the cache, fall back to the store and cache what they
 * find, while the create calls cache whatever the store returns. Title, avatar path, unread count
 * and delete change or drop the cached copy and then call the store. Lookups by type and target
 * pass the app key through appKeyOf first, so a single conversation with an empty key and one with
 * the current app's key share an entry.
 */
package cn.jpush.im.android.conversation2;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.tasks.Task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The conversations in use: a cache in front of ConversationStore, kept in step with the rows.
 */
public final class ConversationManager {
    private static ConversationManager instance;
    /**
     * ConcurrentHashMap lets threads read and update entries without a lock. It rejects null keys
     * and values, so keep and getConversation only put non-null conversations.
     */
    private final Map<String, ConversationImpl> cache = new ConcurrentHashMap<>();

    private ConversationManager() {
    }

    /**
     * synchronized so that two first calls cannot build two instances with separate caches.
     */
    public static synchronized ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager();
        }
        return instance;
    }

    public ConversationImpl getConversation(ConversationType type, String targetId, String appKey) {
        // Either null returns null before any cache or store lookup.
        if (type == null || targetId == null) {
            return null;
        }
        appKey = appKeyOf(type, appKey);
        ConversationImpl conv = cache.get(key(type, targetId, appKey));
        if (conv == null) {
            // On a miss the store is asked. Only a found conversation is cached, so a missing one
            // goes to the store again on every call.
            conv = ConversationStore.findConversation(type, targetId, appKey);
            if (conv != null) {
                cache.put(key(type, targetId, appKey), conv);
            }
        }
        return conv;
    }

    /** Finds the conversation, or makes it and writes its row at once. */
    public ConversationImpl getOrCreateConversation(ConversationType type, String targetId, String appKey, String name,
                                                    long time) {
        // keep caches the result under a key built from the object's own type, target and app key.
        // A later getConversation hits that entry when appKeyOf produces the same app key.
        return keep(ConversationStore.createConversation(type, targetId, appKey, name, time, false));
    }

    /** Finds the conversation, or makes it and writes its row in the background (insert or update). */
    public ConversationImpl createConversation(ConversationType type, String targetId, String appKey) {
        // Same caching path as above; only the store call used to find or make the conversation
        // differs.
        return keep(ConversationStore.getOrCreateConversation(type, targetId, appKey));
    }

    public Task<Boolean> updateTitle(ConversationType type, String targetId, String appKey, String title) {
        appKey = appKeyOf(type, appKey);
        // Only an already cached object is changed; the store call is made either way.
        ConversationImpl conv = cache.get(key(type, targetId, appKey));
        if (conv != null) {
            conv.setTitle(title);
        }
        return ConversationStore.updateTitle(type, targetId, appKey, title);
    }

    /** Sets the conversation's avatar path. */
    public Task<Boolean> updateName(ConversationType type, String targetId, String appKey, String avatarPath) {
        appKey = appKeyOf(type, appKey);
        ConversationImpl conv = cache.get(key(type, targetId, appKey));
        if (conv != null) {
            conv.setAvatarPath(avatarPath);
        }
        // Returns the store's task, so callers learn the outcome of the write, not of the cache
        // change.
        return ConversationStore.saveAvatarPath(type, targetId, appKey, avatarPath);
    }

    /** A contact's row changed: the cached single conversation with that user takes the new nickname as its target name. */
    public void updateContactInfo(String userName, String appKey, ContentValues values) {
        // appKeyOf fills in the current app key for an empty one, so the key matches entries
        // cached for this app's users.
        ConversationImpl conv = cache.get(key(ConversationType.single, userName, appKeyOf(ConversationType.single, appKey)));
        // Only the nickname key is acted on. Other columns, a null values, or an uncached
        // conversation leave everything as it is.
        if (conv != null && values != null && values.containsKey("nickname")) {
            conv.setTargetName(values.getAsString("nickname"));
        }
    }

    /** Writes values into the conversation's row. */
    public boolean saveValues(ConversationImpl conv, ContentValues values) {
        // Goes straight to the store without touching the cache, so a cached copy reflects these
        // values only if the caller already set them on it.
        return ConversationStore.updateValues(conv.getType(), conv.getTargetId(), conv.getTargetAppKey(), values);
    }

    public Task<Boolean> resetUnreadCount(ConversationType type, String targetId, String appKey) {
        appKey = appKeyOf(type, appKey);
        ConversationImpl conv = cache.get(key(type, targetId, appKey));
        if (conv != null) {
            // The cached count is zeroed at once, before the store's task is returned, so the two
            // steps are not atomic.
            conv.setUnReadMsgCnt(0);
        }
        return ConversationStore.clearUnreadCount(type, targetId, appKey);
    }

    public Task<Boolean> deleteConversation(ConversationType type, String targetId, String appKey, String avatarDir) {
        appKey = appKeyOf(type, appKey);
        // The entry is dropped before the store call.
        cache.remove(key(type, targetId, appKey));
        return ConversationStore.deleteConversation(type, targetId, appKey, avatarDir);
    }

    public void clearCache() {
        cache.clear();
    }

    private ConversationImpl keep(ConversationImpl conv) {
        if (conv != null) {
            cache.put(key(conv.getType(), conv.getTargetId(), conv.getTargetAppKey()), conv);
        }
        return conv;
    }

    private static String appKeyOf(ConversationType type, String appKey) {
        // Only single conversations take a default app key; for other types an empty or null key
        // is passed on unchanged.
        return ConversationType.single == type && TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey;
    }

    private static String key(ConversationType type, String targetId, String appKey) {
        // Groups leave the app key out, so one group id maps to one entry whatever key callers
        // pass. Example: group "42" gives the type name followed by ":42", and a single chat with
        // "tom" and key "k" gives the type name followed by ":tom:k".
        return ConversationType.group == type ? type + ":" + targetId : type + ":" + targetId + ":" + appKey;
    }
}
