package cn.jpush.im.android.tasks;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.conversation2.db.Database;
import cn.jpush.im.android.helpers.RequestRegistry;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.net.request.CommandTask;
import cn.jpush.im.android.net.request.Packet;
import cn.jpush.im.android.utils.CallbackHelper;
import cn.jpush.im.api.BasicCallback;

import java.util.concurrent.Callable;

/**
 * A command the server answers with JSON in the response text: sent through the core channel on the
 * caller's thread (sync) or in the background; an error code goes to the callback.
 */
abstract class ServerCommand extends CommandTask {
    static final int CODE_BAD_RESPONSE = 871301;
    private static final int CODE_SESSION_ENDED = 800013;

    private final boolean isSync;

    ServerCommand(BasicCallback callback, boolean isSync) {
        this.isSync = isSync;
        this.requestId = RequestRegistry.nextRequestId();
        setCallback(callback);
    }

    /** The password hash the request carries; none but for login. */
    String passwordHash() {
        return null;
    }

    /** Stores what the server answered; false when the answer is not what was asked for. */
    abstract boolean handleResult(String json);

    @Override
    public void send() {
        RequestRegistry.pendingTasks.put(requestId, this);
        if (isSync) {
            JCoreInterface.sendRequest(buildRequest(passwordHash()));
        } else {
            Task.call(new Callable<Object>() {
                @Override
                public Object call() {
                    JCoreInterface.sendRequest(buildRequest(passwordHash()));
                    return null;
                }
            }, Task.backgroundExecutor);
        }
    }

    @Override
    public void handleResponse(Packet packet) {
        int code = packet.getHeader().getCode();
        String tag = getClass().getSimpleName();
        if (code != 0) {
            Logger.info(tag, "failed: " + code);
            notifyError(code, packet.getText());
            return;
        }
        boolean handled;
        try {
            handled = handleResult(packet.getText());
        } catch (RuntimeException e) {
            Logger.errorWithException(tag, "bad response", e);
            handled = false;
        }
        if (!handled) {
            notifyError(CODE_BAD_RESPONSE, "bad response");
        }
    }

    @Override
    public void handleError(String message) {
        notifyError(CODE_SESSION_ENDED, message);
    }

    /** Ends the command with success. */
    void finish(Object... data) {
        RequestRegistry.pendingTasks.remove(requestId);
        CallbackHelper.invoke(callback, 0, "Success", data);
    }

    /** Ends the command with success once the database has run what was put on it before. */
    void finishAfterStoring(final Callable<Object> result) {
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                finish(result.call());
                return null;
            }
        }, Database.executor);
    }

    /** A user of the server's answer belongs to this app when it names no app key. */
    static UserInfoImpl withAppKey(UserInfoImpl user) {
        if (user != null && TextUtils.isEmpty(user.getAppKey())) {
            user.setAppKey(JCoreInterface.getAppKey());
        }
        return user;
    }
}
