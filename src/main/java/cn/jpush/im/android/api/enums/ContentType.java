/*
 * Message body kinds; MessageContent.fromJson picks a class by these, and the rest keep raw JSON.
 */
package cn.jpush.im.android.api.enums;

public enum ContentType {
    text, image, voice, video, file, location, custom, eventNotification, unknown
}
