package cn.jpush.im.android.tasks;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.JMessageGlobal;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.helpers.RequestRegistry;
import cn.jpush.im.android.message.JsonUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.net.protocol.basic.Type1Payload;
import cn.jpush.im.android.net.request.CommandTask;
import cn.jpush.im.android.net.request.Packet;
import cn.jpush.im.android.utils.CallbackHelper;
import cn.jpush.im.api.BasicCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Logs a user in (request type 1). Sent on the caller's thread.
 */
public final class LoginTask extends CommandTask {
    private static final String TAG = "LoginTask";
    private static final int TYPE = 1;
    private static final int CODE_NOT_INITIALISED = 871300;
    private static final int CODE_BAD_RESPONSE = 871301;
    private static final int CODE_SESSION_ENDED = 800013;

    private final String username;
    private final String password;

    public LoginTask(String username, String password, BasicCallback callback) {
        this.username = username;
        this.password = password;
        this.requestId = RequestRegistry.nextRequestId();
        setCallback(callback);
    }

    @Override
    public void send() {
        if (JMessageGlobal.context == null) {
            Logger.warn(TAG, "login before init");
            notifyError(CODE_NOT_INITIALISED, "sdk not initialised");
            return;
        }
        RequestRegistry.pendingTasks.put(requestId, this);
        JCoreInterface.sendRequest(buildRequest(md5Hex(password)));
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
    public void handleResponse(Packet packet) {
        int code = packet.getHeader().getCode();
        if (code != 0) {
            Logger.info(TAG, "login failed: " + code);
            notifyError(code, packet.getText());
            return;
        }
        UserInfoImpl user;
        try {
            user = JsonUtil.fromJson(packet.getText(), UserInfoImpl.class);
        } catch (RuntimeException e) {
            Logger.errorWithException(TAG, "bad login response", e);
            user = null;
        }
        if (user == null || user.getUserID() == 0L) {
            notifyError(CODE_BAD_RESPONSE, "bad login response");
            return;
        }
        if (TextUtils.isEmpty(user.getAppKey())) {
            user.setAppKey(JCoreInterface.getAppKey());
        }
        ClientConfig.setUid(user.getUserID());
        UserManager.saveUser(user);
        MessageNotifier.getInstance().start();
        Logger.info(TAG, "logged in: " + user.getUserID());
        RequestRegistry.pendingTasks.remove(requestId);
        CallbackHelper.invoke(callback, 0, "Success");
    }

    @Override
    public void handleError(String message) {
        notifyError(CODE_SESSION_ENDED, message);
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
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
