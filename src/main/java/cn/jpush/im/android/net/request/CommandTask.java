/*
 * Base class for a network command. Subclasses build the outgoing Packet through buildPacket, send
 * it, and react to replies through handleResponse and handleError. This class holds the request
 * identity, the caller's BasicCallback and a state value. buildRequest pairs requestId with the
 * subclass packet in an OutboundRequest. When a reply arrives, dispatchResponse finds the task
 * registered under requestId in RequestRegistry.pendingTasks and routes the reply to handleError
 * or handleResponse. notifyError reports a failure to the callback and drops the pending entry,
 * and getExecutor picks the thread pool for callback work from the callback's own preference.
 */
package cn.jpush.im.android.net.request;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.helpers.RequestRegistry;
import cn.jpush.im.android.net.protocol.command.outbound.OutboundRequest;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.utils.CallbackHelper;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.annotations.Expose;

import java.util.concurrent.Executor;

public abstract class CommandTask {

    private static final String[] strings;

    /**
     * Protected fields.
     */
    @Expose protected long requestId = 0L;
    /**
     * requestId is the key that dispatchResponse and notifyError use in
     * RequestRegistry.pendingTasks, and targetId is handed to buildPacket by buildRequest. Both
     * default to zero and carry Gson's Expose marker, so a Gson instance set to skip unmarked
     * fields writes these two but not the callback or state.
     */
    @Expose protected long targetId = 0L;

    /**
     * May be null. getExecutor then falls back to the UI executor, and notifyError passes the null
     * on to CallbackHelper.invoke unchanged.
     */
    protected BasicCallback callback;

    /**
     * No code in this class writes state. getState returns whatever a subclass stores here.
     */
    protected int state;

    protected final void notifyError(int code, String msg) {
        // The callback is told first, and then the pending entry for requestId is removed. A reply
        // that arrives later with the same id finds no task, so dispatchResponse only logs a
        // warning.
        CallbackHelper.invoke(callback, code, msg);
        RequestRegistry.pendingTasks.remove(Long.valueOf(requestId));
    }

    /**
     * Handle command ok response.
     *
     * @param packet The Packet instance.
     */
    public abstract void handleResponse(Packet packet);

    /**
     * Handle command error response.
     *
     * @param message The error message.
     */
    public abstract void handleError(String message);

    /**
     * Handle sending this command.
     */
    public abstract void send();

    /**
     * Set response callback for the command.
     *
     * @param callback The callback instance.
     */
    public final void setCallback(BasicCallback callback) {
        this.callback = callback;
    }

    /**
     * Get selected executor to run.
     *
     * @return Executor that we would select.
     */
    public final Executor getExecutor() {
        // The UI executor is the default for a null callback. Otherwise isRunInUIThread decides:
        // true keeps uiExecutor and false switches to backgroundExecutor.
        Executor executor = Task.uiExecutor;
        if(callback != null) {
            if(callback.isRunInUIThread()) {
                executor = Task.uiExecutor;
            } else {
                executor = Task.backgroundExecutor;
            }
        }
        return executor;
    }

    /**
     * Dispatch a response to its pending task.
     *
     * @param rs The response data.
     */
    public final void dispatchResponse(Packet rs) {
        // The lookup uses this instance's requestId, so the handlers that run belong to whatever
        // task is registered under that id. The result is null if the id was never registered or
        // was already removed by notifyError.
        CommandTask task = RequestRegistry.pendingTasks.get(requestId);
        if(task == null) {
            Logger.warn(strings[3], strings[2]);
        } else {
            boolean isErrorResponse = false;
            String errorMsg = null;

            // Only codes 800013 and 800016 are special, and only when the packet type is not 2.
            // Any other code, or a type 2 packet with one of these codes, falls through to
            // handleResponse with the packet unchanged.
            int code = rs.header.getCode();
            // Check error codes.
            switch(code) {
              case 800013:
              case 800016:
                  if(rs.type != 2) {
                      isErrorResponse = true;
                      errorMsg = strings[0];

                      // Finish user session.
                      EventBus.getDefault().post(new LoginStateChangeEvent(
                              JMessageClient.getMyInfo(),
                              LoginStateChangeEvent.Reason.user_login_status_unexpected));
                      JMessageClient.logout();
                  }
                  break;
              default:
                  break;
            }
            // On this path the handler receives the fixed table entry strings[0], not any text
            // from the reply packet.
            if(isErrorResponse) {
                Logger.info(strings[3], strings[1]);

                // Notify error response.
                task.handleError(errorMsg);
            } else {
                task.handleResponse(rs);
            }
        }
    }

    /**
     * Get state of command.
     *
     * @return The state.
     */
    public final int getState() { return state; }

    /**
     * Get callback.
     *
     * @return BasicCallback instance.
     */
    public final BasicCallback getCallback() {
        return callback;
    }

    /**
     * Subclasses turn targetId and the given password hash into the packet that buildRequest
     * wraps. passwordHash comes straight from the caller of buildRequest.
     */
    protected abstract Packet buildPacket(long targetId, String passwordHash);

    /**
     * Continuation that reports an error for a command.
     */
    public static final class ErrorNotifier implements Continuation {

        /**
         * Holds a task plus the code and message to report for it.
         */
        private CommandTask task;
        private int code;
        private String message;

        public ErrorNotifier(CommandTask task, int code, String message) {
            this.task = task;
            this.code = code;
            this.message = message;
        }

        @Override
        public final Object then(Task t) throws Exception {
            task.notifyError(code, message);
            return null;
        }

    }

    public final OutboundRequest buildRequest(String passwordHash) {
        // buildPacket runs on every call, so each request gets a freshly built packet carrying the
        // current targetId.
        return new OutboundRequest(requestId, buildPacket(targetId, passwordHash));
    }

    // Decodes the XOR-masked string table.
    static {
        // Fills a four-entry table. Each literal becomes a char array, and every char is XORed
        // with one of five keys chosen by its position mod 5; for example, position 7 gives 7 % 5
        // = 2 and key 108. The result is interned and stored at index.
        String[] table = new String[4];
        String encoded = "a\134\013,\001-@\030$\033x@L0\001hK\034 \014yV\010";
        int step = -1;
        String[] result = table;
        int index = 0;
        nextString: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int stepDone;
            // For a one-char literal, decoding starts at once. For a longer literal the loop first
            // checks pos against length and then decodes one char per pass, alternating until pos
            // reaches length.
            if (length <= 1) {
                pos = 0;
                stepDone = 0;
            } else {
                pos = 0;
                stepDone = 1;
            }
            while (true) {
                if (stepDone == 0) {
                    int keyIndex = pos;
                    char[] buffer = chars;
                    while (true) {
                        char ch = buffer[pos];
                        int key;
                        switch (keyIndex % 5) {
                            case 0:
                                key = 13;
                                break;
                            case 1:
                                key = 51;
                                break;
                            case 2:
                                key = 108;
                                break;
                            case 3:
                                key = 69;
                                break;
                            default:
                                key = 111;
                                break;
                        }
                        buffer[pos] = (char) (key ^ ch);
                        pos = keyIndex + 1;
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyIndex = pos;
                        pos = length;
                    }
                    stepDone = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // step sets the order of the entries. The starting step of -1 hits default and
                    // stores index 0, step 0 stores index 1, step 1 stores index 2, and step 2
                    // stores index 3 and publishes the table as strings.
                    switch (step) {
                        case 0:
                            table[index] = value;
                            encoded = "c\134L5\012cW\005+\010-G\0156\004-U\0037O\177V\0375\000c@\011";
                            index = 2;
                            table = result;
                            step = 1;
                            continue nextString;
                        case 1:
                            table[index] = value;
                            index = 3;
                            table = result;
                            encoded = "N\134\001(\016cW8$\034f";
                            step = 2;
                            continue nextString;
                        case 2:
                            table[index] = value;
                            strings = result;
                            break nextString;
                        default:
                            table[index] = value;
                            encoded = "~V\0376\006b]L \001iV\010";
                            index = 1;
                            table = result;
                            step = 0;
                            continue nextString;
                    }
                }
                stepDone = 0;
            }
        }
    }



}
