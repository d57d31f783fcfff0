package com.jalrimex.android.yjg.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the device's tun interface. VpnService.Builder records what the app asks for in
 * {@link #log}; establish() returns one end of a connected loopback UDP pair, so each read or write
 * on the descriptor is one packet. Android's descriptor does not block: a pump sends an empty
 * datagram (a read of "no packet") every few milliseconds while no packet waits. The run plays the
 * device's side with {@link #send} and {@link #receive}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

    private static final List<String> log = new ArrayList<>();
    private static DatagramChannel deviceSide;
    // the app owns the descriptor and closes it; a channel that was collected would close it too
    private static final List<DatagramChannel> tunSides = new ArrayList<>();
    private static final LinkedBlockingQueue<byte[]> toTun = new LinkedBlockingQueue<>();

    private VpnService.Builder record(String entry) {
        synchronized (log) {
            log.add(entry);
        }
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return record("mtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        return record("address " + address + "/" + prefix);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        return record("route " + address + "/" + prefix);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("dns " + address);
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return record("session " + session);
    }

    // like the system, a package that is not installed is refused
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        return record("allow " + packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        synchronized (ShadowVpnServiceBuilder.class) {
            close();
            InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            DatagramChannel tun = DatagramChannel.open().bind(loopback);
            // unconnected, so that it can send an empty datagram: a connected channel's write skips it
            final DatagramChannel device = DatagramChannel.open().bind(loopback);
            tun.connect(device.getLocalAddress());
            final SocketAddress tunAddress = tun.getLocalAddress();
            deviceSide = device;
            tunSides.add(tun);
            Thread pump = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (device.isOpen()) {
                            byte[] packet = toTun.poll(10, TimeUnit.MILLISECONDS);
                            device.send(ByteBuffer.wrap(packet == null ? new byte[0] : packet), tunAddress);
                        }
                    } catch (Exception e) {
                        // the interface was closed
                    }
                }
            }, "tun-pump");
            pump.setDaemon(true);
            pump.start();
            Field fd = tun.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            record("establish");
            return new ParcelFileDescriptor((FileDescriptor) fd.get(tun));
        }
    }

    /** The device hands one packet to the app, as if an app had sent it into the tunnel. */
    public static void send(byte[] packet) {
        toTun.add(packet);
    }

    /** The next packet that the app wrote to the interface, or null after the timeout. */
    public static byte[] receive(int timeoutMillis) throws Exception {
        DatagramChannel device;
        synchronized (ShadowVpnServiceBuilder.class) {
            device = deviceSide;
        }
        if (device == null) {
            return null;
        }
        byte[] buffer = new byte[32767];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        device.socket().setSoTimeout(timeoutMillis);
        try {
            device.socket().receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(buffer, packet.getLength());
    }

    /** What the app asked the Builder for, in order. */
    public static List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public static synchronized void reset() {
        close();
        toTun.clear();
        synchronized (log) {
            log.clear();
        }
    }

    // the app closes its end through the descriptor; closing the device's end stops the pump
    private static void close() {
        if (deviceSide != null) {
            try {
                deviceSide.close();
            } catch (IOException ignored) {
            }
        }
        deviceSide = null;
    }
}
