/*
 * Serialises objects to JSON text or trees, and reads text or trees back into a class or, through
 * a TypeToken, into a generic type. All of this goes through one shared Gson instance.
 */
package cn.jpush.im.android.message;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

/**
 * JSON reading and writing through gson; a text that does not parse throws gson's exception.
 */
public final class JsonUtil {
    private static final Gson gson = new Gson();

    private JsonUtil() {
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static JsonElement toJsonTree(Object value) {
        return gson.toJsonTree(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(JsonElement json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /**
     * The TypeToken keeps the generic argument that a plain Class loses, so a List of a given
     * element type can be read.
     */
    public static <T> T fromJson(String json, TypeToken<T> type) {
        return gson.fromJson(json, type.getType());
    }
}
