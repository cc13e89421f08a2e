/*
 * Keeps callbacks for pending requests in two static tables. The first maps a composite key, built
 * from an app key, an event type and a request number, to an integer id. The second maps that id
 * to a three-slot array holding a primary progress callback, a secondary progress callback and a
 * basic completion callback. putCallbacks fills both tables, and each get...ByKey method resolves
 * the key to an id and then reads one slot through the matching id-based getter. removeCallbacks
 * drops the key and the whole slot array.
 */
package cn.jpush.im.android.message;

import android.text.TextUtils;
import android.util.SparseArray;

import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.api.BasicCallback;

import java.util.HashMap;
import java.util.Map;

public final class CallbackRegistry {
    /**
     * Eleven log texts filled by the static initializer; entry 0 is the tag in every log call
     * below.
     */
    private static final String[] strings;
    /**
     * Several keys may map to the same id and so share one slot array in callbacksById.
     */
    private static Map<String, Integer> callbackIds;
    /**
     * Slot layout per id: 0 is the primary progress callback, 1 the secondary one, 2 the
     * BasicCallback.
     */
    private static SparseArray<Object[]> callbacksById;

    // Builds the string table by XOR-decoding each entry.
    static {
        // The loop below is a small state machine: state starts at -1, so the default branch
        // stores the first decoded text at index 0, and each later case stores the next text and
        // loads the following encoded string, until case 9 fills index 10.
        String[] decoded = new String[11];
        int index = 0;
        String encoded = "(\032#DW\012\030$zP\014\022<\134G\022";
        int state = -1;
        decodeLoop: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int done;
            if (length <= 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    int keyPos = pos;
                    char[] buffer = chars;
                    while (true) {
                        char ch = buffer[pos];
                        int key;
                        // The key repeats every five characters, so a character at position 7 is
                        // XORed with the key for case 2, as is the one at position 2.
                        switch (keyPos % 5) {
                            case 0:
                                key = 107;
                                break;
                            case 1:
                                key = 123;
                                break;
                            case 2:
                                key = 79;
                                break;
                            case 3:
                                key = 40;
                                break;
                            default:
                                key = 53;
                                break;
                        }
                        buffer[pos] = (char) (key ^ ch);
                        pos = keyPos + 1;
                        // Every encoded string here is non-empty, so this break runs after each
                        // character; the outer loop then returns to the length check until pos
                        // reaches the end.
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyPos = pos;
                        pos = length;
                    }
                    done = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (state) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "\033\011 OG\016\010<\010V\012\027#JT\010\020o";
                            state = 1;
                            continue decodeLoop;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "G[=MD\036\036<\134\025";
                            state = 2;
                            continue decodeLoop;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "\005\024oCP\022[)GGK\0369M[\037[";
                            state = 3;
                            continue decodeLoop;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "G[.XE \0366\010";
                            state = 4;
                            continue decodeLoop;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "\031\036\042GC\016[,IY\007\031.K^\030[)GGK";
                            state = 5;
                            continue decodeLoop;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "\005\024oKT\007\027-IV\000\010o\134ZK\011*EZ\035\036";
                            state = 6;
                            continue decodeLoop;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "G[&L\025";
                            state = 7;
                            continue decodeLoop;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "\033\016;\010V\012\027#JT\010\020<\010S\004\011o";
                            state = 8;
                            continue decodeLoop;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "\011\032<AVK\030.DY\011\032,C\025";
                            state = 9;
                            continue decodeLoop;
                        case 9:
                            decoded[index] = value;
                            // The table and both callback stores are assigned only after all
                            // eleven entries are decoded.
                            strings = decoded;
                            callbackIds = new HashMap<>();
                            callbacksById = new SparseArray<>();
                            break decodeLoop;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "K\022<\010";
                            state = 0;
                            continue decodeLoop;
                    }
                }
                done = 0;
            }
        }
    }

    /**
     * Returns slot 0 of the id's array, or null when the id is unknown or that slot is empty or of
     * another type; a hit is logged.
     */
    public static ProgressUpdateCallback getProgressCallback(int callbackId) {
        Object[] objects = callbacksById.get(callbackId);
        ProgressUpdateCallback callback = null;
        if (objects != null && objects[0] instanceof ProgressUpdateCallback) {
            Logger.debug(strings[0], strings[2] + callbackId + strings[1] + objects[0].toString());
            callback = (ProgressUpdateCallback) objects[0];
        }

        return callback;
    }

    /**
     * A stored id of 0 is treated like a missing one, so callbacks registered under id 0 can only
     * be reached through the id-based getters.
     */
    public static ProgressUpdateCallback getProgressCallbackByKey(String appKey, String eventType, int requestNo) {
        String callbackKey = buildCallbackKey(appKey, eventType, requestNo);
        return callbackIds.get(callbackKey) != null && callbackIds.get(callbackKey) != 0 ? getProgressCallback(callbackIds.get(callbackKey)) : null;
    }

    /**
     * Merges rather than replaces: a null argument leaves that slot as it was, while the key is
     * always remapped to callbackId. For example, putting (id 5, p, null, null) and then (id 5,
     * null, null, b) leaves slots [p, null, b]. If appKey is empty or eventType is null, the key
     * is null, and HashMap stores it under its single null key.
     */
    public static void putCallbacks(String appKey, String eventType, int requestNo, int callbackId, ProgressUpdateCallback primaryProgressCallback, ProgressUpdateCallback secondProgressCallback, BasicCallback basicCallback) {
        Logger.debug(strings[0], strings[9] + appKey + strings[3] + requestNo + strings[8] + callbackId + strings[1] + primaryProgressCallback + secondProgressCallback + basicCallback);
        String callbackKey = buildCallbackKey(appKey, eventType, requestNo);
        callbackIds.put(callbackKey, callbackId);
        Object[] objs = callbacksById.get(callbackId);
        if (objs == null) {
            objs = new Object[3];
        }

        if (primaryProgressCallback != null) {
            objs[0] = primaryProgressCallback;
        }

        if (secondProgressCallback != null) {
            objs[1] = secondProgressCallback;
        }

        if (basicCallback != null) {
            objs[2] = basicCallback;
        }

        // Required when the array was just created; for an existing array it stores the same
        // reference again.
        callbacksById.put(callbackId, objs);
    }

    /**
     * Same lookup as getProgressCallback but reads slot 1 and does not log.
     */
    public static ProgressUpdateCallback getSecondaryProgressCallback(int callbackId) {
        Object[] objects = callbacksById.get(callbackId);
        ProgressUpdateCallback callback = null;
        if (objects != null && objects[1] instanceof ProgressUpdateCallback) {
            callback = (ProgressUpdateCallback) objects[1];
        }

        return callback;
    }

    /**
     * Same key resolution and id-0 rule as getProgressCallbackByKey, reading slot 1.
     */
    public static ProgressUpdateCallback getSecondaryProgressCallbackByKey(String appKey, String eventType, int requestNo) {
        String callbackKey = buildCallbackKey(appKey, eventType, requestNo);
        return callbackIds.get(callbackKey) != null && callbackIds.get(callbackKey) != 0 ? getSecondaryProgressCallback(callbackIds.get(callbackKey)) : null;
    }

    /**
     * Reads slot 2 and returns it only if it is a BasicCallback; a hit is logged.
     */
    public static BasicCallback getBasicCallback(int callbackId) {
        Object[] objects = callbacksById.get(callbackId);
        BasicCallback callback = null;
        if (objects != null && objects[2] instanceof BasicCallback) {
            Logger.debug(strings[0], strings[10] + callbackId + strings[1] + objects[2].toString());
            callback = (BasicCallback) objects[2];
        }

        return callback;
    }

    /**
     * Same key resolution and id-0 rule as the other ByKey getters, reading slot 2.
     */
    public static BasicCallback getBasicCallbackByKey(String appKey, String eventType, int requestNo) {
        String callbackKey = buildCallbackKey(appKey, eventType, requestNo);
        return callbackIds.get(callbackKey) != null && callbackIds.get(callbackKey) != 0 ? getBasicCallback(callbackIds.get(callbackKey)) : null;
    }

    /**
     * Removes the key and the entire slot array for its id; any other key that mapped to the same
     * id stays in callbackIds but then resolves to null in the getters. An unknown key only logs a
     * warning.
     */
    public static void removeCallbacks(String appKey, String eventType, int requestNo) {
        Logger.debug(strings[0], strings[6] + appKey + strings[3] + requestNo);
        String callbackKey = buildCallbackKey(appKey, eventType, requestNo);
        if (callbackIds.get(callbackKey) != null) {
            int callbackId = callbackIds.get(callbackKey);
            callbackIds.remove(callbackKey);
            callbacksById.remove(callbackId);
        } else {
            Logger.warn(strings[0], strings[7]);
        }

    }

    /**
     * Joins the three parts with no separator, so different triples can collide: ("a", "b1", 2)
     * and ("ab", "1", 2) both give "ab12". Returns null, after logging, when eventType is null or
     * appKey is null or empty.
     */
    private static String buildCallbackKey(String appKey, String eventType, int requestNo) {
        String callbackKey = null;
        if (eventType != null && !TextUtils.isEmpty(appKey)) {
            callbackKey = appKey + "" + eventType + "" + requestNo;
        } else {
            Logger.debug(strings[0], strings[4] + eventType + strings[5] + appKey + strings[3] + requestNo);
        }

        return callbackKey;
    }
}
