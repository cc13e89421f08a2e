// Stands in for the push core channel (the maker's outside library, not part of this project):
// a small working replacement that hands each request to an in-process IM server stand-in
// (ImServerStandIn) and passes the answer back to the command that waits for it. No network.
package cn.jiguang.api;

import cn.jpush.im.android.helpers.RequestRegistry;
import cn.jpush.im.android.net.protocol.command.outbound.OutboundRequest;
import cn.jpush.im.android.net.request.CommandTask;
import cn.jpush.im.android.net.request.Packet;

import com.google.protobuf.InvalidProtocolBufferException;

public final class JCoreInterface {
    /** System property holding the app key. */
    public static final String APP_KEY_PROPERTY = "im.appkey";

    private JCoreInterface() {
    }

    /**
     * @return The app key from the system property {@value #APP_KEY_PROPERTY}, "" when unset.
     */
    public static String getAppKey() {
        return System.getProperty(APP_KEY_PROPERTY, "");
    }

    /**
     * Sends a request and, on this thread, gives the response to the pending command of its id.
     */
    public static void sendRequest(OutboundRequest request) {
        byte[] response = ImServerStandIn.handle(request.getPacket().toEnvelope().toByteArray());
        CommandTask task = RequestRegistry.pendingTasks.get(request.getRequestId());
        if (task == null) {
            return;
        }
        Packet packet;
        try {
            packet = new Packet(response);
        } catch (InvalidProtocolBufferException e) {
            task.handleError(e.getMessage());
            return;
        }
        task.dispatchResponse(packet);
    }
}
