package com.jalrimex.android.yjg.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * STAND-IN for the device's VPN system service: protect() keeps a socket out of the tunnel, which
 * on the JVM there is nothing to do for (the real protect(DatagramSocket) is Android-only).
 */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    @Override
    protected boolean protect(Socket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
