/*
 * Logs in with a user name and an MD5 hash of the password, sending on the caller's thread. When
 * the library has no context, it refuses with 871300 before sending. A JSON answer that parses to
 * a user with a non-zero uid sets the client uid, saves the user, starts MessageNotifier and
 * finishes the callback with success and no data.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.JMessageGlobal;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.message.JsonUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.net.protocol.basic.Type1Payload;
import cn.jpush.im.android.net.request.Packet;
import cn.jpush.im.api.BasicCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Logs a user in (request type 1), on the caller's thread: the uid is set, the user stored and
 * MessageNotifier started.
 */
public final class LoginTask extends ServerCommand {
    private static final String TAG = "LoginTask";
    private static final int TYPE = 1;
    private static final int CODE_NOT_INITIALISED = 871300;

    private final String username;
    private final String password;

    public LoginTask(String username, String password, BasicCallback callback) {
        // true makes ServerCommand send on the caller's thread instead of the background executor.
        super(callback, true);
        this.username = username;
        this.password = password;
    }

    @Override
    public void send() {
        if (JMessageGlobal.context == null) {
            Logger.warn(TAG, "login before init");
            // Returning before super.send means the command is never put in the pending table, so
            // no response can reach it.
            notifyError(CODE_NOT_INITIALISED, "sdk not initialised");
            return;
        }
        super.send();
    }

    @Override
    String passwordHash() {
        // Overrides ServerCommand's null, so buildPacket receives the hash instead of the clear
        // password.
        return md5Hex(password);
    }

    @Override
    protected Packet buildPacket(long targetId, String passwordHash) {
        Type1Payload payload = Type1Payload.newBuilder()
                .setUsername(username == null ? "" : username)
                .setPassword(passwordHash)
                .build();
        return new Packet(TYPE, System.currentTimeMillis(), null, payload);
    }

    @Override
    boolean handleResult(String json) {
        UserInfoImpl user = withAppKey(JsonUtil.fromJson(json, UserInfoImpl.class));
        if (user == null || user.getUserID() == 0L) {
            return false;
        }
        // From here on, SdkState.isReady passes its login check, since the uid is no longer 0.
        ClientConfig.setUid(user.getUserID());
        UserManager.saveUser(user);
        MessageNotifier.getInstance().start();
        Logger.info(TAG, "logged in: " + user.getUserID());
        finish();
        return true;
    }

    /**
     * @return MD5 hex (lower case) of the text's UTF-8 bytes; the empty text's hash for null.
     */
    static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte gives two hex digits, high nibble first. Masking with 0xf drops the
                // sign bits that >> keeps, so byte 0xA5 (-91) gives 'a' and then '5'.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
