package cn.jpush.im.android.net.protocol.command.outbound;

import cn.jpush.im.android.net.request.Packet;

/**
 * A packet on its way to the core channel, with the id its response comes back under.
 */
public final class OutboundRequest {
    private final long requestId;
    private final Packet packet;

    public OutboundRequest(long requestId, Packet packet) {
        this.requestId = requestId;
        this.packet = packet;
    }

    public final long getRequestId() {
        return requestId;
    }

    public final Packet getPacket() {
        return packet;
    }
}
