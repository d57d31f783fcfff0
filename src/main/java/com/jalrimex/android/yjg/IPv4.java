package com.jalrimex.android.yjg;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * The IPv4 header of a packet read from the tunnel interface.
 */
public class IPv4 {
    private final int headerLength;
    private final int totalLength;
    private final int protocol;
    private final byte[] source = new byte[4];
    private final byte[] destination = new byte[4];

    public IPv4(ByteBuffer buffer) {
        int start = buffer.position();
        int versionAndLength = buffer.get(start) & 0xff;
        if ((versionAndLength >> 4) != 4) {
            throw new IllegalArgumentException("Not an IPv4 packet: version " + (versionAndLength >> 4));
        }
        headerLength = (versionAndLength & 0x0f) * 4;
        totalLength = buffer.getShort(start + 2) & 0xffff;
        protocol = buffer.get(start + 9) & 0xff;
        for (int i = 0; i < 4; i++) {
            source[i] = buffer.get(start + 12 + i);
            destination[i] = buffer.get(start + 16 + i);
        }
    }

    public InetAddress getDestination() throws UnknownHostException {
        return InetAddress.getByAddress(destination);
    }

    @Override
    public String toString() {
        try {
            return "IPv4 " + InetAddress.getByAddress(source).getHostAddress() + " -> "
                    + getDestination().getHostAddress() + " protocol " + protocol
                    + " header " + headerLength + " length " + totalLength;
        } catch (UnknownHostException e) {
            return "IPv4";
        }
    }
}
