/*
 * A message's delivery state; insertReceivedMessage marks its notices receive_success.
 */
package cn.jpush.im.android.api.enums;

public enum MessageStatus {
    send_success, receive_success, receive_fail
}
