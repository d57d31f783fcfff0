package com.jalrimex.android.yjg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.jalrimex.android.yjg.stubs.Backend;
import com.jalrimex.android.yjg.stubs.LineServer;
import com.jalrimex.android.yjg.stubs.ShadowVpnServiceBuilder;
import com.jalrimex.android.yjg.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToyVpnServiceTest {
    private Page page;
    private Application app;
    private LineServer server;
    private Backend backend;
    private ToyVpnService service;

    @Before
    public void startAppAndServers() throws Exception {
        page = new Page();
        app = RuntimeEnvironment.getApplication();
        server = new LineServer();
        backend = new Backend(Files.createTempDirectory("backend").toFile());
        System.setProperty("yjg.backend", backend.url());
    }

    @After
    public void stopTunnelAndServers() throws Exception {
        Page.setStatic(ToyVpnService.class, "isNeedStop", true);
        if (service != null) {
            java.lang.reflect.Field thread = ToyVpnService.class.getDeclaredField("mThread");
            thread.setAccessible(true);
            ((Thread) thread.get(service)).join(15000);
        }
        System.clearProperty("yjg.backend");
        server.stop();
        backend.stop();
    }

    private static String line(String type, int port, String userNo) {
        return "{\"id\":\"3\",\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\",\"type\":\"" + type
                + "\",\"userNo\":\"" + userNo + "\",\"bandwidth\":\"0\"}";
    }

    /** start(line) as the page calls it; the run plays the system: permission granted, service started. */
    private void connect(String lineJson) {
        page.bridge.start(lineJson);
        Intent permission = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(page.activity).receiveResult(permission, Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ToyVpnService.class, started).create().startCommand(0, 1).get();
    }

    /** An ICMP echo request from the tunnel address to a documentation address. */
    private static byte[] echoRequest(int sequence) {
        ByteBuffer p = ByteBuffer.allocate(28 + 4);
        p.put((byte) 0x45).put((byte) 0).putShort((short) 32).putShort((short) sequence).putShort((short) 0);
        p.put((byte) 64).put((byte) 1).putShort((short) 0);
        p.put(new byte[] {127, 8, 0, 101}).put(new byte[] {(byte) 198, 51, 100, 7});
        p.put((byte) 8).put((byte) 0).putShort((short) 0).putShort((short) 1).putShort((short) sequence);
        p.putInt(sequence);
        return p.array();
    }

    /** The next packet written to the interface that is the echo reply to this request. */
    private static byte[] awaitReply(byte[] request) throws Exception {
        byte[] expected = LineServer.echoReply(request);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            byte[] packet = ShadowVpnServiceBuilder.receive(500);
            if (packet != null && Arrays.equals(expected, packet)) {
                return packet;
            }
        }
        return null;
    }

    @Test
    public void plainLineConnectsAndCarriesPackets() throws Exception {
        connect(line("s", server.tcpPort(), "10001"));
        page.await("displayConnected");
        List<String> log = ShadowVpnServiceBuilder.log();
        assertTrue(log.toString(), log.contains("address 127.8.0.101/24"));
        assertTrue(log.contains("dns 127.8.0.1"));
        assertTrue(log.contains("route 1.0.0.0/8"));
        assertFalse(log.contains("route 10.0.0.0/8"));
        assertTrue(log.contains("route 127.8.0.101/32"));

        assertTrue(server.logins.toString(), server.logins.get(0).endsWith("\t1.0"));

        byte[] request = echoRequest(1), second = echoRequest(2);
        ShadowVpnServiceBuilder.send(request);
        ShadowVpnServiceBuilder.send(second);
        byte[] reply = awaitReply(request);
        assertNotNull(reply);
        assertEquals(0, reply[20]); // echo reply
        assertArrayEquals(new byte[] {127, 8, 0, 101}, Arrays.copyOfRange(reply, 16, 20));
        assertNotNull(awaitReply(second));

        page.bridge.getRealIp();
        assertEquals("javascript:setRealIp('127.8.0.1')", page.await("setRealIp"));
        page.bridge.getStatus();
        assertEquals("javascript:displayConnected('null')", page.await("displayConnected"));
    }

    @Test
    public void aSessionTokenReachesThePageAsText() throws Exception {
        app.sendBroadcast(new Intent("com.jalrimex.android.yjg.VPNSTATUS").setPackage(app.getPackageName())
                .putExtra("data", "CONNECTED").putExtra("sessionToken", "it's"));
        assertEquals("javascript:displayConnected('it\\'s')", page.await("displayConnected"));
    }

    @Test
    public void webSocketLineConnectsJoinsSocketsAndReassemblesFrames() throws Exception {
        server.holdPongs = true; // no later message may carry a packet that waits in the buffer
        connect(line("ws", server.wsPort(), "10002"));
        String connected = page.await("displayConnected");
        String token = connected.substring("javascript:displayConnected('".length(), connected.length() - 2);
        assertEquals(36, token.length());
        assertTrue(server.joinedPaths.toString(), server.joinedPaths.get(0).endsWith("/ws_sub?userNo=10002/1"));

        byte[] request = echoRequest(2);
        ShadowVpnServiceBuilder.send(request);
        assertNotNull(awaitReply(request));

        // two packets in one message, then one packet split over two messages
        byte[] first = echoRequest(3), second = echoRequest(4), third = echoRequest(5);
        byte[] a = LineServer.frame(LineServer.OK, token, LineServer.echoReply(first));
        byte[] b = LineServer.frame(LineServer.OK, token, LineServer.echoReply(second));
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        server.sendRaw(token, both);
        assertNotNull(awaitReply(first));
        assertNotNull(awaitReply(second));
        server.holdPongs = false;
        byte[] c = LineServer.frame(LineServer.OK, token, LineServer.echoReply(third));
        server.sendRaw(token, Arrays.copyOf(c, 60), Arrays.copyOfRange(c, 60, c.length));
        assertNotNull(awaitReply(third));
    }

    @Test
    public void stopBreaksTheConnection() throws Exception {
        connect(line("s", server.tcpPort(), "10003"));
        page.await("displayConnected");
        page.bridge.stop();
        assertEquals("javascript:breakConnection()", page.await("breakConnection"));
    }

    @Test
    public void aWebSocketLoginWithoutAnswerIsTriedAgain() throws Exception {
        server.ignoreNextLogin = true;
        connect(line("ws", server.wsPort(), "10007"));
        page.await("displayConnected");
        assertEquals(2, server.logins.size());
    }

    @Test
    public void aServiceDestroyedWithoutStopEndsItsTunnelAndTheNextOneStops() throws Exception {
        connect(line("s", server.tcpPort(), "10008"));
        page.await("displayConnected");
        service.onDestroy();
        assertEquals("javascript:breakConnection()", page.await("breakConnection"));

        page.bridge.start(line("s", server.tcpPort(), "10009"));
        service = Robolectric.buildService(ToyVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        page.await("displayConnected");
        page.bridge.stop();
        page.await("breakConnection");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aStickyRestartWithoutItsIntentStopsTheService() {
        ToyVpnService restarted = Robolectric.buildService(ToyVpnService.class).create().get();
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void aSecondDeviceOfTheSameUserEndsTheFirst() throws Exception {
        connect(line("s", server.tcpPort(), "10004"));
        page.await("displayConnected");
        try (Socket other = new Socket(InetAddress.getLoopbackAddress(), server.tcpPort())) {
            OutputStream out = other.getOutputStream();
            out.write(LineServer.frame(0, "", "10004\t3\tother-device\tAndroid\tx\t35\t1.0".getBytes()));
            assertEquals("javascript:breakConnection('当前登录超过最大设备数限制')", page.await("breakConnection"));
        }
    }

    @Test
    public void speedModeLetsOnlyTheChosenAppsThrough() throws Exception {
        Page.install("com.example.a", "A", false);
        Page.install("com.example.b", "B", false);
        Page.install("com.example.c", "C", false);
        WXPayEntryActivity.SHARED_PREFERENCES.edit().putString("com.example.a", "true")
                .putString("com.example.b", "true").commit();
        page.bridge.setSpeedMode(1);
        connect(line("s", server.tcpPort(), "10005"));
        page.await("displayConnected");
        List<String> allowed = ShadowVpnServiceBuilder.log();
        allowed.removeIf(entry -> !entry.startsWith("allow "));
        assertEquals(new HashSet<>(Arrays.asList("allow com.example.a", "allow com.example.b")), new HashSet<>(allowed));
    }

    @Test
    public void aDroppedTunnelReconnectsAndReleasesItsOldToken() throws Exception {
        connect(line("ws", server.wsPort(), "10006"));
        String connected = page.await("displayConnected");
        String token = connected.substring("javascript:displayConnected('".length(), connected.length() - 2);
        server.dropWebSockets();
        page.await("displayConnected");
        long end = System.currentTimeMillis() + 10000;
        while (!backend.released.contains(token) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(backend.released.toString(), backend.released.contains(token));
    }
}
