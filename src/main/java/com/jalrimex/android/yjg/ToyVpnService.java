/*
 * Runs an Android VPN that carries device traffic to a remote server, either over one plain TCP
 * socket or over a set of WebSocket connections, depending on the connType extra. onStartCommand
 * reads the connection extras and starts a session thread. That thread's run() loop reconnects
 * until the stop flag is set, the thread is interrupted, or the retry budget runs out. Each
 * transport sends an INI login frame and waits for a VALIDATE reply that carries the tunnel
 * address, DNS server and session token, then builds the TUN interface; after that one thread
 * sends TUN packets to the server while a reader thread writes OK-command bodies back to the TUN
 * device. Every frame has a 48-byte little-endian header with the token, followed by an AES/CBC
 * body, and the threads share the static isNeedStop flag, mInterface, the socket list and the
 * handshake step guarded by mutexWebSock.
 */
package com.jalrimex.android.yjg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.util.concurrent.RateLimiter;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import com.jalrimex.android.yjg.wxapi.WXPayEntryActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Serves both as the Handler callback for status messages and as the Runnable for the session
 * thread, so every session thread runs this same object's run().
 */
public class ToyVpnService extends VpnService implements Handler.Callback, Runnable {
    private static final String TAG = "ToyVpnService";
    /**
     * Tunnel address from the latest handshake reply, taken from the first field of the comma
     * list. It is static, so it can be read without the service instance.
     */
    public static String RealIp;

    private String mServerAddress;
    private String mServerPort;
    /**
     * Token bytes copied into each outgoing header. It starts as a random UUID string, which is
     * exactly 36 characters, and the server's token replaces it after the handshake. yjgHeader
     * copies 36 bytes, so a value shorter than that makes header building throw.
     */
    private byte[] mSharedSecret;
    private Handler mHandler;
    private Thread mThread;
    private final Lock kcpLock = new ReentrantLock();
    private int udpPort;
    private String connDomain;
    private String connType;
    private DatagramSocket udpSocket;
    private Thread tReadUdp;
    /**
     * Byte-based limiters whose permits are bytes per second, 1,048,576 (1 MiB/s) by default.
     * onStartCommand replaces both when a bandwidth extra is given, and acquire(n) blocks until n
     * bytes of budget are free.
     */
    private RateLimiter downStreamRateLimiter = RateLimiter.create(1024 * 1024);
    private RateLimiter upStreamRateLimiter = RateLimiter.create(1024 * 1024);
    /**
     * These two times bracket the WebSocket handshake, and their difference sets how many sockets
     * the session opens.
     */
    private Date handshakeStartTime;
    private Date handshakeEndTime;

    private int bandwidth = 0;
    /**
     * Selects UDP instead of TCP for batched packets in run(InetSocketAddress); it is reset to
     * false at each start and after each handshake.
     */
    private boolean isUdpHandShakeDone = false;

    private static String aesKEY = "AES_KEY_16_BYTES";
    private static String aesIV = "AES_IV_16_BYTES_";
    /**
     * When false, aesEncrypt and aesDecrypt return their input unchanged.
     */
    private static boolean NEED_AES = true;
    /**
     * Runs the WebSocket keepalive check every 3 seconds; it is cancelled on reconnect, on
     * stop_kill and in onDestroy.
     */
    private Timer timerWebSocketAlive;
    private String SerialNumber;
    private String mLineId;

    // Packet: | Magic(4) | Cmd(4) | Body_Length(4) | Token(36) | Body(VAR) |
    // Cmd
    // 100 -> signal msg
    // 101 -> batched raw packets

    WebSocket wsClient = null;
    WebSocketFactory wsf = null;
    /**
     * All sockets of the current WebSocket session: the handshake socket first, then any join
     * sockets. runWebSocket keeps sending only while this list is non-empty, so the keepalive
     * timer ends a session by emptying it.
     */
    private ArrayList<WebSocket> webSockets = new ArrayList<>();
    /**
     * Server token of the current session; it is queued to disconnectedQueue after a session ends
     * so the server can release it.
     */
    private String sessionToken;
    private String mAndroidId;
    private String mVersion;
    /**
     * Target number of sockets, set to 4, 2 or 1 from the handshake time.
     */
    private int webSocketCount = 1;
    /**
     * Reassembly buffers the listener uses only while currentWebSocketStep is 0; currentCopyLength
     * counts the bytes of bufMtuWebSocket that are filled.
     */
    private byte[] bufHeaderWebSocket = new byte[HEADER_LENGTH];
    private byte[] bufMtuWebSocket = new byte[4096];
    private int currentCopyLength = 0;
    private final Object lockWsCheck = new Object();
    /**
     * Counts binary messages received since the last keepalive tick; lockWsCheck guards it between
     * the listener thread and the timer thread.
     */
    private int iAliveCounter = 0;
    private final Object lockWebsocketReadLoop = new Object();
    /**
     * Frames received after the handshake, handed from the WebSocket listener thread to
     * ThreadWsReadResponse.
     */
    private ConcurrentLinkedQueue<byte[]> queueSockData = new ConcurrentLinkedQueue<>();

    /**
     * Static, so the receivers are registered once per process. onDestroy and the stop_kill branch
     * set it to null, which lets a later onCreate register them again.
     */
    private static LocalBroadcastManager lbm = null;

    /**
     * Process-wide stop flag polled by the session loop, both send loops and every reader thread;
     * writes go through setStart and setStop under lockLoop.
     */
    private static boolean isNeedStop = false;

    /**
     * Last reported connection state, returned in reply to a get_status broadcast.
     */
    private static String connState = "";

    private Thread disconnectedThread;
    /**
     * Session tokens waiting for disconnectedThread to report them; take() blocks while the queue
     * is empty.
     */
    private LinkedBlockingQueue<String> disconnectedQueue = new LinkedBlockingQueue<>();


    /**
     * Called before a new session thread starts, so the loops it polls do not exit at once.
     */
    private void setStart(){
        synchronized (lockLoop){
            isNeedStop = false;
        }
    }
    /**
     * Makes every loop that checks isNeedStop leave at its next check. It is used by stop_kill, by
     * a handshake reply with too few fields and by the server's forced-exit commands.
     */
    private void setStop(){
        synchronized (lockLoop){
            isNeedStop = true;
        }
    }

    /**
     * 0 sends every app through the VPN; 1 limits the VPN to the apps listed in the preferences.
     */
    public int getSpeedMode() {
        return WXPayEntryActivity.SHARED_PREFERENCES.getInt("SpeedMode", 0);
    }

    /**
     * Only mode 1 restricts the VPN, and each preferences key is taken as a package name.
     */
    private void setUpWhiteList(Builder builder){
        if(getSpeedMode() != 1){
            return;
        }
        // Every key in the shared preferences is tried, including keys such as SpeedMode. A key
        // that is not an installed package fails with NameNotFoundException and is only logged, so
        // the remaining keys are still added.
        for(String packageName : WXPayEntryActivity.SHARED_PREFERENCES.getAll().keySet()){
            try {
                builder.addAllowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "VPN_WHITE_LIST Error", e);
            }
        }
    }

    /**
     * Returns false when there is no active network; the loop then waits 10 s instead of 1 s
     * before the next try.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null && activeNetworkInfo.isConnected()){
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers one receiver for three actions only while lbm is null, so repeated onCreate
        // calls do not add duplicate registrations.
        if(lbm == null){
            lbm = LocalBroadcastManager.getInstance(ToyVpnService.this);
            lbm.registerReceiver(stopBr, new IntentFilter("stop_kill"));
            lbm.registerReceiver(stopBr, new IntentFilter("get_status"));
            lbm.registerReceiver(stopBr, new IntentFilter("restart_by_self"));
        }
    }

    /**
     * Ends the reader threads of the previous session and drops the TUN interface. Interrupting is
     * only a request, because the reader loops shown here check isNeedStop or their own flags, not
     * the interrupt status. Closing a null interface throws, and that exception is ignored.
     */
    private void stopPreThread() {
        if(tReadUdp != null){
            tReadUdp.interrupt();
        }
        if(toyVpnRead != null ){
            toyVpnRead.interrupt();
        }
        try {mInterface.close();} catch (Exception e) {}
        mInterface = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A sticky restart after the process died carries no line to connect to.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Stop the previous session by interrupting the read threads.
        if (mHandler == null) {
            mHandler = new Handler(this);
        }
        // The order matters: the old readers stop and the interface is dropped before the new
        // extras are read and a new session thread starts.
        stopPreThread();
        // Cleared so that a forced-exit code from the last session is not reported again.
        forceExitCode = 0;
        isUdpHandShakeDone = false;
        final String prefix = getPackageName();
        mAndroidId = intent.getStringExtra(prefix + ".UUID");
        mVersion = intent.getStringExtra(prefix + ".VERSION_NAME");
        mLineId = intent.getStringExtra(prefix + ".LINE_ID");
        mServerAddress = intent.getStringExtra(prefix + ".ADDRESS");
        mServerPort = intent.getStringExtra(prefix + ".PORT");
        // Provisional 36-character token for the login header; a good handshake replaces it with
        // the server's token.
        mSharedSecret = UUID.randomUUID().toString().getBytes();
        SerialNumber = intent.getStringExtra(prefix + ".SN");
        // These two keys are read without the package-name prefix that the other extras use.
        connDomain = intent.getStringExtra(".connDomain");
        connType = intent.getStringExtra(".connType");
        bandwidth = intent.getIntExtra(prefix + ".BANDWIDTH", 0);
        // bandwidth is in megabits per second and is converted to bytes: 8 gives 8*1024*1024/8 =
        // 1,048,576 bytes/s. With 0 or less the previous limiters stay in place.
        if (bandwidth > 0) {
            downStreamRateLimiter = RateLimiter.create(bandwidth * 1024 * 1024 / 8);
            upStreamRateLimiter = RateLimiter.create(bandwidth * 1024 * 1024 / 8);
        }
        // Start a new session by creating a new thread.
        mThread = new Thread(this, "ToyVpnThread");
        // The flag is reset before start() so the new thread's first check of isNeedStop sees
        // false.
        setStart();
        Log.i(TAG, "isNeedStop2" + isNeedStop);
        // run() is synchronized on this service. If an older session thread is still inside run(),
        // the new one waits until that call returns.
        mThread.start();
        // Started once per service instance; its loop never ends and keeps taking tokens from the
        // queue.
        if(disconnectedThread == null){
            // Reports finished sessions to the server so it can release them
            disconnectedThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true){
                        try {
                            // Blocks until a session token is queued, then waits one second before
                            // posting it.
                            String connToken = disconnectedQueue.take();
                            Thread.sleep(1000);
                            JSONObject js = new JSONObject();
                            js.put("guid",connToken);
                            // The backend base URL comes from a system property with a fixed
                            // fallback. The token goes in a JSON body under guid, with the user's
                            // serial in the query; a failure is logged and the next token is
                            // handled.
                            AndroidtoJs.httpPost(System.getProperty("yjg.backend", "https://203.0.113.10") + "/app/clearConnectGuid?userNo="+SerialNumber,js.toString());
                            Log.i(TAG,"clearConnectGuid");
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            Log.e(TAG, "Got 1" + e.toString());
                        }
                    }
                }
            });
            disconnectedThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tears down in this order: readers, session thread, keepalive timer, then receivers.
        // Unregistering only when lbm is non-null avoids a second unregister after stop_kill has
        // already done it.
        stopPreThread();
        if (mThread != null) {
            mThread.interrupt();
        }
        if (timerWebSocketAlive != null) {
            timerWebSocketAlive.cancel();
        }
        if (lbm != null) {
            lbm.unregisterReceiver(stopBr);
            lbm = null;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Messages sent to mHandler, the connecting, connected and disconnected string ids, are
        // consumed here and nothing else happens.
        return true;
    }

    /**
     * Turns the big-endian bytes from ByteBuffer.putInt and putShort into little-endian wire
     * order; 2020 (0x000007E4) becomes E4 07 00 00.
     */
    private static byte[] reverse(byte[] array) {
        byte[] newArray = new byte[array.length];

        for (int i = 0; i < array.length; i++) {
            newArray[i] = array[array.length - i - 1];
        }

        return newArray;
    }

    /**
     * Uses AES/CBC with PKCS7 padding and the class's fixed key and IV, so the output length is
     * the input length rounded up to the next multiple of 16: 4 bytes give 16, 16 bytes give 32.
     * Any exception leaves the empty array, and the frame then goes out with body length 0.
     */
    private static byte[] aesEncrypt(byte[] bytes) {
        if (!NEED_AES) {
            return bytes;
        }
        byte[] raw = aesKEY.getBytes(Charset.forName("UTF-8"));
        byte[] iv = aesIV.getBytes(Charset.forName("UTF-8"));
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        byte[] encrypted = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            encrypted = cipher.doFinal(bytes);
        } catch (Exception e) {
        }
        return encrypted;
    }

    /**
     * Reads limit() bytes from the buffer's current position, so callers pass a buffer at position
     * 0. The returned buffer is full, with its position at the end, so callers flip() it or reset
     * its position before calling array(). This overload always stamps the SIGAL_MSG command.
     */
    private ByteBuffer encodePacket(ByteBuffer buffer) {
        int len = buffer.limit();
        byte[] b = new byte[len];
        buffer.get(b, 0, len);
        byte[] encrypted = aesEncrypt(b);
        ByteBuffer bufferA = yjgHeader(mSharedSecret, encrypted.length);
        ByteBuffer bufferB = ByteBuffer.allocate(encrypted.length + HEADER_LENGTH);
        bufferB.put(bufferA.array(), 0, HEADER_LENGTH);
        bufferB.put(encrypted, 0, encrypted.length);
        return bufferB;
    }

    /**
     * Same framing with a command chosen by the caller: the 48-byte header followed by the
     * ciphertext. A 4-byte body becomes 16 bytes of ciphertext, so the frame is 64 bytes and the
     * length field holds 16.
     */
    private ByteBuffer encodePacket(ByteBuffer buffer, int cmd) {
        int len = buffer.limit();
        byte[] b = new byte[len];
        buffer.get(b, 0, len);
        byte[] encrypted = aesEncrypt(b);
        ByteBuffer bufferA = yjgHeader(mSharedSecret, encrypted.length, cmd);
        ByteBuffer bufferB = ByteBuffer.allocate(encrypted.length + HEADER_LENGTH);
        bufferB.put(bufferA.array(), 0, HEADER_LENGTH);
        bufferB.put(encrypted, 0, encrypted.length);
        return bufferB;
    }

    /**
     * Reverses aesEncrypt. A body whose length is not a multiple of 16, or whose padding is wrong,
     * throws; the body length is logged and the exception rethrown so the caller can drop the
     * frame.
     */
    private static byte[] aesDecrypt(final byte[] bytes) throws NoSuchPaddingException, InvalidKeyException,
            NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException {
        if (!NEED_AES) {
            return bytes;
        }
        byte[] raw = aesKEY.getBytes(Charset.forName("UTF-8"));
        byte[] iv = aesIV.getBytes(Charset.forName("UTF-8"));
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            Log.e(TAG, "" + bytes.length);
            Log.e(TAG, e.getMessage());
            throw e;
        }
    }

    /**
     * Builds the 48-byte header: magic 2020, command and body length, each as 4 little-endian
     * bytes, then the first 36 bytes of the token. A token shorter than 36 bytes makes put throw
     * IndexOutOfBoundsException.
     */
    private ByteBuffer yjgHeader(byte[] token, int packetSize) {
        ByteBuffer buf = ByteBuffer.allocate(HEADER_LENGTH);
        buf.put(reverse(ByteBuffer.allocate(4).putInt(2020).array()), 0, 4);
        buf.put(reverse(ByteBuffer.allocate(4).putInt(COMMAND.SIGAL_MSG.getValue()).array()), 0, 4);
        buf.put(reverse(ByteBuffer.allocate(4).putInt(packetSize).array()), 0, 4);
        buf.put(token, 0, 36);
        return buf;
    }

    /**
     * Same header, with the command supplied by the caller.
     */
    private ByteBuffer yjgHeader(byte[] token, int packetSize, int cmdId) {
        ByteBuffer buf = ByteBuffer.allocate(HEADER_LENGTH);
        buf.put(reverse(ByteBuffer.allocate(4).putInt(2020).array()), 0, 4);
        buf.put(reverse(ByteBuffer.allocate(4).putInt(cmdId).array()), 0, 4);
        buf.put(reverse(ByteBuffer.allocate(4).putInt(packetSize).array()), 0, 4);
        buf.put(token, 0, 36);
        return buf;
    }

    /**
     * Reads the little-endian length at bytes 8 to 11 and leaves the buffer's position at 12.
     * Bytes 10 01 00 00 reverse to 00 00 01 10, which gives 272. A value with the top bit set
     * comes out negative, and the TCP and WebSocket readers reject it.
     */
    private int getBodyLength(ByteBuffer buffer) {
        byte[] b = new byte[4];
        buffer.position(8);
        buffer.get(b, 0, 4);
        ByteBuffer bufferB = ByteBuffer.wrap(reverse(b));
        return bufferB.getInt();
    }

    /**
     * Reads the little-endian command at bytes 4 to 7 and leaves the position at 8; bytes E8 03 00
     * 00 decode to 1000.
     */
    private int getCommand(ByteBuffer buffer) {
        byte[] b = new byte[4];
        buffer.position(4);
        buffer.get(b, 0, 4);
        ByteBuffer bufferB = ByteBuffer.wrap(reverse(b));
        return bufferB.getInt();
    }

    /**
     * Guards writes of isNeedStop; other code reads the flag without taking this lock.
     */
    private final Object lockLoop = new Object();
    /**
     * Set only from runWebSocket and run(InetSocketAddress), which end by returning false or
     * throwing. The loop therefore treats every pass as needing a new connection.
     */
    private boolean isConnected = false;
    /**
     * TUN interface of the current session. Each configureTunnel call replaces it, and
     * stopPreThread and the finally block of run() close it and set it to null.
     */
    private ParcelFileDescriptor mInterface;

    @Override
    public synchronized void run() {
        try {
            Log.i(TAG, "Starting");
            wsClient = null;
            // The address is resolved in WebSocket mode too, so a bad port string fails the
            // session before any connect; the WebSocket URI itself is built from connDomain.
            InetSocketAddress server = new InetSocketAddress(
                    mServerAddress, Integer.parseInt(mServerPort));

            // We try to create the tunnel several times.
            // Here we just use a counter to keep things simple.
            long lastCall = System.currentTimeMillis();
            // attempt counts passes and goes up once per pass, after the sleep.
            for (int attempt = 0; ; ) {
                synchronized (lockLoop){
                    if(isNeedStop){
                        break;
                    }
                }
                boolean isNetworkOn = isNetworkAvailable();
                // A connection is tried only when a network is active; otherwise the pass just
                // sleeps.
                if(!isConnected && isNetworkOn) {
                    mHandler.sendEmptyMessage(R.string.connecting);
                    if(!connType.equals("s")) {
                        if (wsf == null) {
                            wsf = new WebSocketFactory();
                        }
                        if(connType.equals("ws")) {
                            serverUri = "ws://" + connDomain + ":" + mServerPort + "/ws_sub?userNo=" + SerialNumber;
                        }else{
                            serverUri = "wss://" + connDomain + ":" + mServerPort + "/ws_sub?userNo=" + SerialNumber;
                        }
                        try {
                            // Resetting the handshake step before connecting makes the listener
                            // collect the next reply from scratch.
                            currentWebSocketStep = 0;
                            // Stops the previous pass's readers before their interface is
                            // replaced.
                            stopPreThread();
                            isConnected = runWebSocket(serverUri);
                        } catch (Exception e) {
                            Log.e(TAG, "Got 2" + e.toString());
                            Log.e(TAG, "WS Exception error " + e.toString());
                        }
                    }
                    else{
                        try {
                            stopPreThread();
                            isConnected = run(server);
                        }catch (Exception e) {
                            Log.e(TAG, "Socket Exception error " + e.toString());
                        }
                    }
                }
                // When a session ends without a stop request, its token is queued for the server
                // to release. Each pass queues the current token, so the same token can be queued
                // more than once.
                if(!isNeedStop){
                    try {
                        Thread.sleep(1000);
                        if (sessionToken != null) {
                            disconnectedQueue.put(sessionToken);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }

                try{
                    // Network broken
                    if(isNetworkOn) {
                        // Waits 1 s between tries with a network and 10 s without one; an
                        // interrupt here ends the loop.
                        Thread.sleep(1000);
                    }
                    else{
                        Log.i(TAG, "Network broken sleep for long time for test");
                        Thread.sleep(10000);
                    }
                    attempt++;
                }catch(InterruptedException e){
                    // Interrupted by onDestroy: the service is gone.
                    Thread.currentThread().interrupt();
                    break;
                }
                // If the counter is too large, we will give up.
                if (60 >= attempt) {
                    // Reset the counter if the last attempt was long ago.
                    if (System.currentTimeMillis() - lastCall > 60*1000) {
                        Log.i(TAG, "Reset retry count");
                        // A pass that starts more than 60 s after the previous one resets the
                        // budget to 1, so a session that ran for minutes does not use up retries.
                        // Only fast failures count: 61 passes in a row, each under a minute apart,
                        // end the loop.
                        attempt = 1;
                    }
                    lastCall = System.currentTimeMillis();
                    continue;
                }
                // Reached once the budget is spent; the finally block then reports DISCONNECTED.
                Log.i(TAG, "Max retry over 30");
                break;
            }
            Log.i(TAG, "Giving up");
        } catch(Exception e) {
            Log.e(TAG, "Got 3" + e.toString());
        } finally {
            // Runs on every exit path: a stop request, the retry limit or an exception. It closes
            // the interface, forgets all sockets and broadcasts the exit code, which stays 0
            // unless the server sent a forced-exit command.
            try {mInterface.close();} catch (Exception e) {}
            Log.i(TAG, "run DISCONNECTED");
            webSockets.clear();
            mInterface = null;
            mHandler.sendEmptyMessage(R.string.disconnected);
            Intent bounce = new Intent("com.jalrimex.android.yjg.VPNSTATUS");
            bounce.putExtra("code", forceExitCode);
            bounce.putExtra("data", "DISCONNECTED");
            connState = "DISCONNECTED";
            sendBroadcast(bounce);
            Log.i(TAG, "Exiting");
        }
    }
    private String serverUri = "ws://10.0.0.156:8002/ws_sub";
    /**
     * Milliseconds; used both as the WebSocket connect timeout and as the limit on the handshake
     * wait.
     */
    private final int TIMEOUT = 5000;

    private int currentWebSocketStep = 0; // 0: handshaking, 1: handshake done, 403: failed
    /**
     * Guards currentWebSocketStep and the socket additions made when the handshake completes.
     */
    private Object mutexWebSock = new Object();
    /**
     * Holds the decrypted handshake text (address,dns,token) until configureTunnelWebSocket parses
     * it; after that it holds the tunnel address alone.
     */
    private String ipTunnelAdd = "";


    /**
     * Runs one WebSocket session and returns when every socket is gone or a stop is requested. The
     * first call connects a new socket; later calls cancel the old timer, recreate the main socket
     * and drop all the others. Once the socket is open it protects it, runs the handshake, starts
     * the reader thread and the keepalive timer, and then loops copying TUN packets to the
     * sockets. If the socket is not OPEN after connecting, nothing runs and false is returned.
     */
    private boolean runWebSocket(String serverUri) throws Exception {
        Log.i(TAG, "runWebSocket 1");
        // Frames left over from a previous session would otherwise be written into the new
        // interface.
        queueSockData.clear();
        if (wsClient == null) {
            wsClient = connect(serverUri);
            wsClient.setMaxPayloadSize(4 * 1024);
            webSockets.add(wsClient);
        } else {
            if (timerWebSocketAlive != null) {
                timerWebSocketAlive.cancel();
            }
            wsClient.disconnect();
            // recreate() builds a new socket with the same URI and settings, and connect() blocks
            // until the opening handshake finishes or throws.
            wsClient = wsClient.recreate().connect();
            // drop all previous sockets
            for (int i = webSockets.size() - 1; i >= 0; i--) {
                webSockets.get(i).disconnect();
                webSockets.remove(i);
            }
            webSockets.add(wsClient);
        }
        if (wsClient.getState() == WebSocketState.OPEN) {
            // The socket must bypass the VPN it feeds, or its own traffic would loop back into the
            // tunnel.
            if (!protect(wsClient.getConnectedSocket())) {
                throw new IllegalStateException("Cannot protect the tunnel");
            }
            // Blocks until the login reply has been handled or TIMEOUT expires. The handshake also
            // decides how many join sockets exist, which is why socketCount is read afterwards.
            configureTunnelWebSocket(wsClient);
            int socketCount = webSockets.size();
            // The reader writes to the interface the handshake just created, so it must be built
            // after configureTunnelWebSocket.
            ThreadWsReadResponse readResponse = new ThreadWsReadResponse(mInterface, queueSockData);
            toyVpnRead = new Thread(readResponse, "ToyVpnRead");
            toyVpnRead.start();
            mHandler.sendEmptyMessage(R.string.connected);
            Intent bounce = new Intent("com.jalrimex.android.yjg.VPNSTATUS");
            bounce.putExtra("data", "CONNECTED");
            bounce.putExtra("sessionToken", sessionToken);
            sendBroadcast(bounce);
            // The first tick runs at once. After a good handshake it passes, because the handshake
            // reply already raised iAliveCounter.
            timerWebSocketAlive = new Timer();
            TimerTask taskWs = new TimerTask() {
                @Override
                public void run() {
                    Log.i(TAG, "Checking websocket....[" + iAliveCounter + "]");

                    boolean needCancel = false;
                    synchronized (lockWsCheck) {
                        // No message from the server since the previous tick, 3 s earlier, means
                        // the link is dead; otherwise the count is cleared for the next period.
                        if (iAliveCounter == 0) {
                            needCancel = true;
                        } else {
                            iAliveCounter = 0;
                        }
                    }
                    if (needCancel) {
                        timerWebSocketAlive.cancel();
                        Log.e(TAG, "Check connection fail for close ");
                        // Close connection
                        for (int i = webSockets.size() - 1; i >= 0; i--) {
                            // Closing and removing every socket empties webSockets, which ends the
                            // send loop in runWebSocket and with it the session.
                            webSockets.get(i).sendClose();
                            if (webSockets.get(i).getState() != WebSocketState.CLOSED
                                    || webSockets.get(i).getState() != WebSocketState.CLOSING) {
                                webSockets.get(i).disconnect(1000, null, 0);
                            }
                            webSockets.remove(i);
                        }
                        return;
                    }


                    //detect connection
                    byte[] pingByte = pingCmdBytes();
                    // Each socket gets a PING frame, so that replies arriving on any socket count
                    // toward iAliveCounter.
                    for (int t = 0; t < webSockets.size(); t++) {
                        webSockets.get(t).sendBinary(pingByte);
                    }
                }
            };

            timerWebSocketAlive.scheduleAtFixedRate(taskWs, 0, 3000);

            FileInputStream in = new FileInputStream(mInterface.getFileDescriptor());
            connState = "CONNECTED";
            // Sized for the largest packet the TCP readers accept. With the interface MTU at 800,
            // each read also fits in the 2048-byte packetBytes.
            ByteBuffer buffer = ByteBuffer.allocate(MAX_PACKET_LENGTH);
            ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
            ByteBuffer cmdBuffer = ByteBuffer.allocate(60);
            ArrayList<byte[]> arrayList = new ArrayList<>();
            long lastPingMillis = System.currentTimeMillis();
            // sendBinary on the main socket blocks once 1024 frames are waiting to be sent.
            wsClient.setFrameQueueSize(1024);
            Log.i(TAG, "runWebSocket 2");

            byte[] packetBytes = new byte[2048];
            // Keeps going while any socket remains; the keepalive timer empties the list when the
            // link is dead.
            while (webSockets.size() > 0) {
                if (isNeedStop) {
                    Log.i(TAG, "runWebSocket 2.1 need stop");
                    Log.i(TAG, "RunWebSocket isNeedStop");
                    wsClient.disconnect();
                    break;
                }
                // Reading from the local interface.
                int length = in.read(buffer.array());

                if (length > 0) {
                    buffer.limit(length);
                    buffer.position(0);
                    buffer.get(packetBytes, 0, length);
                    // Each TUN packet becomes its own SIGAL_MSG frame; the WebSocket path does not
                    // batch.
                    byte[] bOnePacket = onePacketBytes(packetBytes, length);


                    try {
                        ByteBuffer vb = ByteBuffer.wrap(buffer.array());
                        vb.position(0);
                        IPv4 ip = new IPv4(vb);
                        Log.i(TAG, ip.toString());
                        // pick the socket by destination address
                        int idx = (int) (ipConvertBytesToLong(ip.getDestination().getAddress()) % socketCount);
                        upStreamRateLimiter.acquire(bOnePacket.length);
                        webSockets.get(idx).sendBinary(bOnePacket);
                        webSockets.get(idx).flush();

                    }catch (Exception ex){
                        // If parsing the packet or sending on the chosen socket throws, the frame
                        // goes out on the main socket instead.
                        wsClient.sendBinary(bOnePacket);
                        wsClient.flush();
                    }
                } else {
                    // sleep when no data to read
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                }
            }

            //release self deplicate thread for ThreadWsReadResponse
            readResponse.stopThreadWsReadResponse();
        }
        Log.i(TAG, "runWebSocket 3");
        Log.i(TAG, "RunWebSocket Out");

        return false;
    }

    /**
     * Creates a socket with the 5 s connect timeout and one listener that handles the handshake
     * reply, join logins and data frames. It also requests permessage-deflate and connects
     * synchronously, so the caller gets an open socket or an exception.
     */
    private WebSocket connect(String serverUri) throws IOException, WebSocketException {
        return wsf.setConnectionTimeout(TIMEOUT)
            .createSocket(serverUri)
            .addListener(new WebSocketAdapter() {
                @Override
                public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
                    super.onUnexpectedError(websocket, cause);
                    Log.i(TAG, cause.getMessage());
                }

                /**
                 * An uncaught throwable was detected in an onXxx() method of the listener.
                 * <p> A <code>RUNTIME_EXCEPTION</code> {@link WebSocketException} has been created
                 * and passed to each listener's
                 * {@link #onError(WebSocket, WebSocketException) onError} method. </p>
                 * @param websocket The WebSocket instance.
                 * @param cause     A RuntimeException thrown by a listener's
                 *                  {@link #onError(WebSocket, WebSocketException) onError} or
                 *                  {@link #onUnexpectedError(WebSocket, WebSocketException)
                 *                  onUnexpectedError} method.
                 */
                @Override
                public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
                    super.handleCallbackError(websocket, cause);
                    Log.i(TAG, cause.getMessage());

                }

                /**
                 * An error occurred in the WebSocket connection.
                 * <p> <code>cause.getError()</code> returns an {@link WebSocketError} value
                 * that indicates what error occurred. </p>
                 * @param websocket The WebSocket instance.
                 * @param cause     An exception which has caused an error.
                 */
                @Override
                public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                    super.onError(websocket, cause);
                    Log.i(TAG, cause.getMessage());
                }

                /**
                 * An error occurred while a frame was read from the WebSocket connection.
                 * <p> <code>cause.getError()</code> returns a {@link WebSocketError} value
                 * that indicates what error occurred. </p>
                 * @param websocket The WebSocket instance.
                 * @param cause     An exception that caused an error.
                 * @param frame
                 */
                @Override
                public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
                    super.onFrameError(websocket, cause, frame);

                    Log.d(TAG, "SSSS get frame error  ");

                }

                @Override
                public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
                    super.onFrameSent(websocket, frame);
                }

                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);
                    // Only sockets that connect after the handshake is done log in with JOIN; the
                    // main socket logs in with the INI that configureTunnelWebSocket sends.
                    boolean isLogin = false;
                    synchronized (mutexWebSock){
                        if(currentWebSocketStep == 1){
                            isLogin = true;
                        }
                    }
                    // extra sockets join the session once the handshake is done
                    if(isLogin){
                        // Join sockets also bypass the VPN before they carry tunnel data.
                        protect(websocket.getConnectedSocket());
                        Log.d(TAG,"Protect join socket ");
                        byte[] joinBytes = joinCmdBytes();
                        websocket.sendBinary(joinBytes);
                        websocket.flush();
                    }

                }

                @Override
                public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception{
                    // The downstream limit is applied on the listener thread, so waiting for
                    // budget delays every later frame on this socket.
                    downStreamRateLimiter.acquire(binary.length);
                    synchronized (lockWsCheck) {
                        // Any binary frame proves the link is alive for the keepalive timer.
                        iAliveCounter++;
                    }

                    // Step 0 means the handshake reply is still being collected.
                    if(currentWebSocketStep == 0){
                        // Collect the handshake response
                        if (binary.length > bufMtuWebSocket.length - currentCopyLength) {
                            synchronized (mutexWebSock){
                                currentWebSocketStep = 403;
                            }
                            currentCopyLength = 0;
                            return;
                        }
                        System.arraycopy(binary, 0, bufMtuWebSocket, currentCopyLength, binary.length);
                        currentCopyLength += binary.length;
                        // The reply may arrive split across several frames, so nothing is parsed
                        // until a whole header is present.
                        if (currentCopyLength < HEADER_LENGTH) {
                            return;
                        }
                        System.arraycopy(bufMtuWebSocket, 0, bufHeaderWebSocket, 0, HEADER_LENGTH);
                        ByteBuffer buf = ByteBuffer.wrap(bufHeaderWebSocket);
                        int bodyLength = getBodyLength(buf);
                        // Get command
                        int command = getCommand(buf);
                        // The first reply must be VALIDATE (1); any other command fails the
                        // handshake.
                        if (command != COMMAND.VALIDATE.getValue()) {
                            synchronized (mutexWebSock){
                                currentWebSocketStep = 403;
                            }
                            return;
                        }

                        int expectedSize = HEADER_LENGTH + bodyLength;
                        // Only an exact size match is processed. While fewer bytes have arrived
                        // nothing more happens here, and the next frame is appended.
                        if(expectedSize == currentCopyLength) {
                            byte[] bodyBytes = new byte[bodyLength];
                            System.arraycopy(bufMtuWebSocket, HEADER_LENGTH, bodyBytes, 0, bodyLength);

                            try {
                                bodyBytes = aesDecrypt(bodyBytes);
                                ipTunnelAdd = new String(bodyBytes);
                                // The reply is comma-separated: tunnel address, DNS server,
                                // session token.
                                String[] info = ipTunnelAdd.split(",");
                                if (info.length < 3) {
                                    setStop();
                                }
                                String token = info[2];
                                // From here on, every header carries the server's token instead of
                                // the random one.
                                mSharedSecret = token.getBytes();
                                sessionToken = token;
                                RealIp = info[0];
                                Log.i(TAG, RealIp);


                                synchronized (mutexWebSock){
                                    // Open more sockets when the handshake was fast
                                    handshakeEndTime = new Date();
                                    long d = handshakeEndTime.getTime() - handshakeStartTime.getTime();
                                    // For example, a reply 250 ms after INI gives 4 sockets in
                                    // total, 400 ms gives 2, and 600 ms keeps only the main
                                    // socket.
                                    if(d < 300) {
                                        webSocketCount = 4;
                                    }
                                    else if (d < 500){
                                        webSocketCount = 2;
                                    }
                                    else{
                                        webSocketCount = 1;
                                    }
                                    Log.i(TAG,"Time:"+webSocketCount+"    "+d);
                                    int addIndex = 0;
                                    // Adds sockets until the list reaches the target. Join socket
                                    // n connects to the main socket's full URI, query included,
                                    // with /n appended. These connects run while mutexWebSock is
                                    // held, so the waiting handshake sees step 1 only after all of
                                    // them succeed; if one throws, the catch below sets step 403.
                                    while(webSocketCount > webSockets.size()){
                                        addIndex++;
                                        String joinUrl = websocket.getURI().toASCIIString()+"/" + addIndex;
                                        WebSocket joinSocket = connect(joinUrl);
                                        joinSocket.setMaxPayloadSize(4 * 1024);
                                        webSockets.add(joinSocket);
                                    }
                                    // Step 1 releases the wait in configureTunnelWebSocket and
                                    // sends every later frame to queueSockData.
                                    currentWebSocketStep = 1;
                                }
                                currentCopyLength = 0;
                                return;
                            } catch (Exception e) {
                                /*
                                 * failed to decrypt
                                 */
                                buf.clear();
                                // A failure in decryption, reply parsing or connecting a join
                                // socket ends the handshake as failed.
                                currentWebSocketStep = 403;
                                Log.e(TAG, "AES exception:  " + e.getMessage());
                            }
                        }
                    }
                    else{
                        // Any step other than 0 queues the frame untouched; ThreadWsReadResponse
                        // reassembles and decrypts it.
                        queueSockData.add(binary);
                    }
                }

                @Override
                public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception{
                    super.onFrame(websocket, frame);
                }

                @Override
                public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception{
                    super.onTextFrame(websocket, frame);
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception{
                    super.onDisconnected(websocket, serverCloseFrame,
                            clientCloseFrame, closedByServer);
                    System.out.println("Websocket Connection disconnected......");
                    // Only logs; reconnecting is left to the session loop in run().
                    if(!connState.equals("DISCONNECTED")) {
                        if(wsClient.getState() != WebSocketState.OPEN) {
                            Log.e(TAG, "DISCONNECTED exception:  System will auto connect ");
                        }
                    }
                }
            }).addExtension("permessage-deflate")
            .connect();
    }

    /**
     * Runs the plain socket tunnel until it stops; always returns false.
     */
    private boolean run(InetSocketAddress server) throws Exception {
        // Opens the TCP tunnel and logs in through configureTunnel. It then starts
        // ReadServerResponse and loops, batching TUN packets to the server until a stop request or
        // an I/O error. Both sockets are closed in the finally block.
        boolean connected = false;
        FileInputStream in;
        Socket tunnel = null;
        try {
            // The Socket constructor connects before it returns and throws if it cannot.
            tunnel = new Socket(server.getAddress(), server.getPort());
            udpSocket = new DatagramSocket();
            // The TCP socket is protected once connected; the UDP socket is protected later, in
            // configureTunnel.
            if (!protect(tunnel)) {
                throw new IllegalStateException("Cannot protect the tunnel");
            }

            // Connect to the server.
            connected = tunnel.isConnected();
            Log.v(TAG, "Tcp connect:" + connected);
            if(!connected){
                return false;
            }
            tunnel.setKeepAlive(true);
            configureTunnel(tunnel, udpSocket, server.getAddress(), server.getPort());
            mHandler.sendEmptyMessage(R.string.connected);
            Intent bounce = new Intent("com.jalrimex.android.yjg.VPNSTATUS");
            bounce.putExtra("data", "CONNECTED");
            sendBroadcast(bounce);
            connState = "CONNECTED";
            in = new FileInputStream(mInterface.getFileDescriptor());
            // Server-to-TUN traffic runs on its own thread, while this thread handles
            // TUN-to-server traffic.
            ReadServerResponse readResponse = new ReadServerResponse(tunnel, mInterface);
            toyVpnRead = new Thread(readResponse, "ToyVpnRead");
            toyVpnRead.start();

            // Allocate the buffer for a single packet.
            ByteBuffer packet = ByteBuffer.allocate(MAX_PACKET_LENGTH);
            ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
            ByteBuffer cmdBuffer = ByteBuffer.allocate(60);
            ArrayList<byte[]> arrayList = new ArrayList<>();
            long lastPingMillis = System.currentTimeMillis();
            int loopCount = 0;
            int batchLength = 0;
            while (true) {
                if (isNeedStop) {
                    tunnel.close();
                    break;
                }

                // Counts passes, empty reads included, so a batch is flushed at least every third
                // pass and never holds more than three packets.
                loopCount++;
                // Reading from the local interface.
                int length = in.read(packet.array());

                // Each packet is copied out because the read buffer is reused on the next pass.
                if (length > 0) {
                    packet.limit(length);
                    batchLength += length;
                    packet.position(0);
                    byte[] onePacket = new byte[length];
                    packet.get(onePacket, 0, length);
                    arrayList.add(onePacket);
                    packet.clear();
                } else {
                    try {
                        // Pauses 1 ms after an empty read; an interrupt here only sets the flag
                        // again and does not end the loop.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }

                // Send the batch after 3 reads, 5 packets or 800 bytes
                if (loopCount >= 3 || arrayList.size() == 5 || batchLength >= 800) {
                    // Batch layout: for each packet, a 2-byte little-endian length and then the
                    // packet. Packets of 60 and 40 bytes give a 104-byte batch: 3C 00, 60 bytes,
                    // 28 00, 40 bytes. The batch is then encrypted and sent as one BATCH (101)
                    // frame.
                    if (arrayList.size() > 0) {
                        byte[] batch = new byte[batchLength + arrayList.size() * 2];
                        int offset = 0;
                        for (byte[] queuedPacket : arrayList) {
                            // A read fills at most MAX_PACKET_LENGTH (32767) bytes, which fits in
                            // a short.
                            short len = (short) queuedPacket.length;
                            System.arraycopy(reverse(ByteBuffer.allocate(2).putShort(len).array()), 0, batch, offset, 2);
                            offset += 2;
                            System.arraycopy(queuedPacket, 0, batch, offset, len);
                            offset += len;
                        }
                        ByteBuffer bufferN = ByteBuffer.wrap(batch);
                        ByteBuffer bufferP = encodePacket(bufferN, COMMAND.BATCH.getValue());
                        bufferP.flip();
                        byte[] bOnePacket = bufferP.array();
                        // Batches go over UDP only when isUdpHandShakeDone is set; otherwise they
                        // share the TCP stream with the pings.
                        if (isUdpHandShakeDone) {
                            DatagramPacket dPacket = new DatagramPacket(bOnePacket, bOnePacket.length, server.getAddress(), server.getPort());
                            udpSocket.send(dPacket);
                            Log.v(TAG, "send packet size: " + bOnePacket.length + " iloop:" + loopCount);
                        } else {
                            tunnel.getOutputStream().write(bOnePacket);
                        }
                        bufferN.clear();
                    }
                    // The counters reset even when nothing was read, which starts a new three-pass
                    // window.
                    arrayList.clear();
                    loopCount = 0;
                    batchLength = 0;
                }

                long now = System.currentTimeMillis();
                // Pings go out every 3 s on the TCP stream from this same thread, so a ping and a
                // batch are never written at the same time.
                if (now - lastPingMillis >= 3000) {
                    byte[] pingBytes = pingCmdBytes();
                    tunnel.getOutputStream().write(pingBytes);
                    Log.i(TAG, "Send ping");
                    lastPingMillis = now;
                }
            }

        }catch (Exception e) {
            // Any I/O or interface failure ends this session; the outer loop decides whether to
            // try again.
            Log.e(TAG, "Got 4" + e.toString());
        } finally {
            try {
                if(tunnel != null) {
                    tunnel.close();
                }
                if(udpSocket != null) {
                    udpSocket.close();
                }
            } catch (Exception e) {
                Log.v(TAG, e.toString());
            }
        }
        // Always returns false; the caller reconnects on its next pass.
        connState = "DISCONNECTED";
        return false;
    }

    private Thread toyVpnRead;


    /**
     * A PING frame: its 4-byte body pads to 16 bytes of ciphertext, 64 bytes in all. flip() sets
     * position 0 and array() returns the whole backing array.
     */
    private byte[] pingCmdBytes() {
        ByteBuffer bufferP = ByteBuffer.wrap("ping".getBytes());
        bufferP = encodePacket(bufferP, COMMAND.PING.getValue());
        bufferP.flip();
        return bufferP.array();
    }

    /**
     * Same shape as the ping, with the JOIN command; each extra socket sends it to attach itself
     * to the session.
     */
    private byte[] joinCmdBytes() {
        ByteBuffer bufferP = ByteBuffer.wrap("join".getBytes());
        bufferP = encodePacket(bufferP, COMMAND.JOIN.getValue());
        bufferP.flip();
        return bufferP.array();
    }

    /**
     * Wraps a whole packet as one SIGAL_MSG (100) frame.
     */
    private byte[] onePacketBytes(byte[] packet) {
        ByteBuffer bufferP = ByteBuffer.wrap(packet);
        bufferP = encodePacket(bufferP, COMMAND.SIGAL_MSG.getValue());
        bufferP.position(0);
        return bufferP.array();
    }
    /**
     * Variant for a reused buffer: only the first length bytes are framed, because wrap(packet, 0,
     * length) sets the limit that encodePacket reads.
     */
    private byte[] onePacketBytes(byte[] packet,int length) {
        ByteBuffer bufferP = ByteBuffer.wrap(packet,0,length);
        bufferP = encodePacket(bufferP, COMMAND.SIGAL_MSG.getValue());
        bufferP.position(0);
        return bufferP.array();
    }

    /**
     * Receives datagram frames from the server and writes OK bodies to the TUN interface until the
     * stop flag is set or a receive fails.
     */
    class ReadUdpServerResponse implements Runnable {
        DatagramSocket socket;
        ParcelFileDescriptor mInterface;

        public ReadUdpServerResponse(DatagramSocket socket, ParcelFileDescriptor mInterface) {
            this.socket = socket;
            this.mInterface = mInterface;
        }

        @Override
        public void run() {
            FileOutputStream out = new FileOutputStream(mInterface.getFileDescriptor());
            try {
                // A timeout of 0 makes receive block with no limit.
                socket.setSoTimeout(0);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            while (!isNeedStop) {
                byte[] bufferA = new byte[HEADER_LENGTH];
                byte[] buffer = new byte[MAX_PACKET_LENGTH];
                try {
                    socket.setSoTimeout(0);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                int len = 0;
                byte[] b1 = null;
                try {
                    socket.receive(packet);

                    b1 = new byte[packet.getLength()];
                    len = packet.getLength();
                    // A datagram shorter than a header cannot be a frame and is dropped.
                    if (len < HEADER_LENGTH) {
                        continue;
                    }
                    System.arraycopy(buffer, 0, b1, 0, len);
                    System.arraycopy(b1, 0, bufferA, 0, HEADER_LENGTH);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                ByteBuffer tB = ByteBuffer.wrap(bufferA);
                int bodyLength = getBodyLength(tB);
                // A datagram must carry exactly one frame; if the length field does not match the
                // bytes after the header, the datagram is dropped.
                if ((len - HEADER_LENGTH) != bodyLength) {
                    Log.v(TAG, "[RX] get wrong bodyLength: " + (bodyLength + HEADER_LENGTH));
                    continue;
                }
                int command = getCommand(tB);
                Log.v(TAG, "[RX] RXXX bodyLength: " + (bodyLength + HEADER_LENGTH));
                byte[] bodyBytes = new byte[bodyLength];
                System.arraycopy(b1, HEADER_LENGTH, bodyBytes, 0, bodyLength);

                try {
                    bodyBytes = aesDecrypt(bodyBytes);
                    // Only OK frames carry packets for the interface; other commands are just
                    // logged.
                    if (command == COMMAND.OK.getValue()) {
                        out.write(bodyBytes, 0, bodyBytes.length);
                    } else {
                        Log.v(TAG, "[RX] command: " + command);
                    }
                } catch (Exception e) {
                    /*
                     * failed to decrypt
                     */
                    tB.clear();
                    Log.e(TAG, "AES exception:  " + e.getMessage());
                }
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads framed replies from the TCP tunnel and acts on them until the stream ends, the stop
     * flag is set or a read fails.
     */
    class ReadServerResponse implements Runnable {
        Socket tunnel;
        ParcelFileDescriptor mInterface;

        public ReadServerResponse(Socket tunnel, ParcelFileDescriptor mInterface) {
            this.tunnel = tunnel;
            this.mInterface = mInterface;
        }

        @Override
        public void run() {
            FileOutputStream out = new FileOutputStream(mInterface.getFileDescriptor());
            InputStream in;
            // isConnected stays true after the peer closes, so the end of the stream is detected
            // below, when read returns -1.
            while(tunnel.isConnected()) {
                if (isNeedStop) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                byte[] b = new byte[HEADER_LENGTH];
                try {
                    in = tunnel.getInputStream();
                    int readLength = 0;
                    // A stream read may return fewer bytes than asked, so all 48 header bytes are
                    // read in a loop; -1 ends the thread.
                    while (readLength < HEADER_LENGTH) {
                        int currentLen = in.read(b, readLength, HEADER_LENGTH - readLength);
                        readLength += currentLen;
                        if (currentLen == -1) {
                            return;
                        }
                    }
                    ByteBuffer buf = ByteBuffer.wrap(b);
                    int bodyLength = getBodyLength(buf);
                    int command = getCommand(buf);
                    // A length outside 0..32767 is logged without reading any body, and the loop
                    // reads the next 48 bytes as a header.
                    if (bodyLength < 0 || bodyLength > MAX_PACKET_LENGTH) {
                        Log.e(TAG, "bodyLength exception:  " + bodyLength);
                        continue;
                    }
                    byte[] bodyBytes;
                    try {
                        bodyBytes = new byte[bodyLength];
                    } catch (Exception e) {
                        /*
                         * may be a bad length
                         */
                        Log.e(TAG, "bodyLength exception:  " + e.getMessage());
                        continue;
                    }
                    int bodyLengthReadSum = 0;
                    // Reads exactly bodyLength bytes, so the next header starts at the right place
                    // in the stream.
                    while (bodyLengthReadSum < bodyLength) {
                        int bodyLengthReadCurrent = in.read(bodyBytes, bodyLengthReadSum,
                                bodyLength - bodyLengthReadSum);
                        if (bodyLengthReadCurrent == -1) {
                            return;
                        }
                        bodyLengthReadSum += bodyLengthReadCurrent;
                    }

                    try {
                        bodyBytes = aesDecrypt(bodyBytes);

                        // PONG only answers a ping; OK bodies are raw IP packets for the
                        // interface.
                        if (command == COMMAND.PONG.getValue()) {
                            continue;
                        } else if (command == COMMAND.OK.getValue()) {
                            out.write(bodyBytes, 0, bodyBytes.length);
                        }else if(command == COMMAND.FOREXIT.getValue()) {
                            // Forced exit: the code is kept for the DISCONNECTED broadcast, the
                            // stop flag ends all loops, and stopSelf asks the system to stop the
                            // service.
                            forceExitCode = COMMAND.FOREXIT.getValue();
                            setStop();
                            stopSelf();
                        }
                        else if(command == COMMAND.FOREXIT_DEVICES_NUM_LIMIT.getValue()) {
                            forceExitCode = COMMAND.FOREXIT_DEVICES_NUM_LIMIT.getValue();
                            setStop();
                            stopSelf();
                        }
                        else {
                            Log.v(TAG, "[RX] command: " + command);
                        }
                    } catch (Exception e) {
                        /*
                         * failed to decrypt
                         */
                        buf.clear();
                        Log.e(TAG, "AES exception:  " + e.getMessage());
                        // The whole body has already been consumed, so skipping it keeps the
                        // stream aligned.
                        continue;
                    }
                } catch (IOException e) {
                    // An I/O error ends this reader.
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds protocol frames from the WebSocket messages in queueSockData, since one message can
     * hold part of a frame or more than one, and then acts on each frame by its command.
     */
    private class ThreadWsReadResponse implements Runnable {

        private ParcelFileDescriptor mInterface;

        /**
         * bufMtuWeb holds up to 2048 unparsed bytes and currentCopyLength counts those filled.
         * This counter is separate from the listener's field of the same name.
         */
        private byte[] bufHeader = new byte[HEADER_LENGTH];
        private byte[] bufMtuWeb = new byte[2048];
        private int currentCopyLength = 0;
        /**
         * Set when bytes of a following frame are left over after one frame is taken out, so the
         * next pass parses them without polling the queue.
         */
        private boolean remainderToParse = false;
        FileOutputStream outWebSocket;

        public ThreadWsReadResponse(ParcelFileDescriptor mInterface, ConcurrentLinkedQueue<byte[]> queueSockData) {
            this.mInterface = mInterface;
            this.outWebSocket = new FileOutputStream(mInterface.getFileDescriptor());
        }

        /**
         * volatile, so the flag set by the session thread is seen by this reader.
         */
        volatile boolean finished = false;

        public void stopThreadWsReadResponse() {
            finished = true;
        }

        @Override
        public void run() {
            while (!finished) {
                // On a stop request the queue is dropped and the interface output closed before
                // the thread ends.
                if (isNeedStop) {
                    try {
                        queueSockData.clear();
                        outWebSocket.flush();
                        outWebSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                //check self state disconnect by local
                if (wsClient.getState() != WebSocketState.OPEN) {
                    // Only the main socket is checked; when it is not open, the thread ends at
                    // once.
                    return;
                }



                if (queueSockData.isEmpty() && !remainderToParse) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // For leftover bytes an empty array is appended, which leaves the buffer as it
                    // is and runs the header parse again.
                    byte[] binary = remainderToParse ? new byte[0] : queueSockData.poll();
                    remainderToParse = false;
                    if (binary == null) {
                        continue;
                    }
                    // A frame that would overflow the buffer throws away everything gathered so
                    // far, and the next frame starts a fresh buffer.
                    if (binary.length > bufMtuWeb.length - currentCopyLength) {
                        Log.e(TAG, "[RX] frame too large: " + binary.length);
                        currentCopyLength = 0;
                        continue;
                    }
                    System.arraycopy(binary, 0, bufMtuWeb, currentCopyLength, binary.length);
                    currentCopyLength += binary.length;
                    if (currentCopyLength < HEADER_LENGTH) {
                        continue;
                    }
                    System.arraycopy(bufMtuWeb, 0, bufHeader, 0, HEADER_LENGTH);
                    ByteBuffer buf = ByteBuffer.wrap(bufHeader);
                    int bodyLength = getBodyLength(buf);
                    // A length that is negative, or too large to fit after the header (over 2000),
                    // resets the buffer.
                    if (bodyLength < 0 || bodyLength > bufMtuWeb.length - HEADER_LENGTH) {
                        Log.e(TAG, "[RX] get wrong bodyLength: " + bodyLength);
                        currentCopyLength = 0;
                        continue;
                    }
                    int expectedSize = HEADER_LENGTH + bodyLength;
                    // Not enough bytes yet, so it waits for the next message.
                    if (currentCopyLength < expectedSize) {
                        continue;
                    }
                    int command = getCommand(buf);
                    byte[] bodyBytes = new byte[bodyLength];
                    System.arraycopy(bufMtuWeb, HEADER_LENGTH, bodyBytes, 0, bodyLength);
                    // Example: with 300 bytes buffered and a 200-byte body, the expected size is
                    // 248. The 52 bytes after it move to the front, currentCopyLength becomes 52,
                    // and the next pass parses them.
                    if (currentCopyLength > expectedSize) {
                        int remainLength = currentCopyLength - expectedSize;
                        System.arraycopy(bufMtuWeb, expectedSize, bufMtuWeb, 0, remainLength);
                        currentCopyLength = remainLength;
                        remainderToParse = true;
                    } else {
                        currentCopyLength = 0;
                    }
                    try {
                        bodyBytes = aesDecrypt(bodyBytes);

                        if (command == COMMAND.PONG.getValue()) {
                            String response = new String(bodyBytes);
                        } else if(command ==COMMAND.JOIN_RES.getValue()){
                            Log.v(TAG, "[RX] command join");
                        }
                        else if (command == COMMAND.OK.getValue()) {
                            outWebSocket.write(bodyBytes, 0, bodyBytes.length);
                        }else if(command == COMMAND.FOREXIT.getValue()) {
                            // The server's forced-exit command stores the exit code and stops all
                            // loops; unlike the TCP reader, this path does not call stopSelf.
                            forceExitCode = COMMAND.FOREXIT.getValue();
                            setStop();
                        }else if(command == COMMAND.FOREXIT_DEVICES_NUM_LIMIT.getValue()) {
                            forceExitCode = COMMAND.FOREXIT_DEVICES_NUM_LIMIT.getValue();
                            setStop();
                        }
                        else {
                            Log.v(TAG, "[RX] command: " + command);
                        }
                    } catch (Exception e) {
                        // failed to decrypt or write
                        buf.clear();
                        Log.e(TAG, "AES exception:  " + e.getMessage());
                        // A failure to decrypt or to write to the interface ends this reader
                        // thread.
                        break;
                    }
                }
            }
        }


    }

    /**
     * Logs in over the main WebSocket, waits for the listener to finish the handshake, then builds
     * the TUN interface from the reply. The interface sends all IPv4 traffic into the tunnel and
     * adds /32 routes for a fixed address, the tunnel address and the server's IP. If the wait
     * ends by failure, stop or timeout, it returns without building an interface.
     */
    private void configureTunnelWebSocket(WebSocket tunnel) throws Exception {
        if (mInterface != null) {
            Log.i(TAG, "Delete the previous interface");
            try {mInterface.close();} catch (Exception e) {}
        }

        // Send the login command
        String sb = SerialNumber + "\t" +
                mLineId + "\t" +
                mAndroidId + "\t" +
                "Android\t" +
                Build.BRAND + "\t" +
                Build.VERSION.SDK_INT + "\t" +
                mVersion;
        // The login text is tab-separated: serial, line id, device id, the word Android, brand,
        // SDK level and app version. It is sent as an INI (0) frame carrying the provisional
        // token.
        ByteBuffer bufferP = ByteBuffer.wrap(sb.getBytes());
        bufferP = encodePacket(bufferP, COMMAND.INI.getValue());
        bufferP.flip();
        tunnel.sendBinary(bufferP.array());
        // Start time for both the timeout below and the listener's choice of socket count.
        handshakeStartTime = new Date();
        // Wait until the listener has handled the handshake response, for TIMEOUT at most
        while (true) {
            synchronized (mutexWebSock) {
                if (currentWebSocketStep == 1) {
                    break;
                } else if(currentWebSocketStep == 403 || isNeedStop
                        || new Date().getTime() - handshakeStartTime.getTime() > TIMEOUT){
                    // Any exit other than step 1 returns quietly, and the caller gets no new
                    // interface.
                    return;
                }
            }
            try {
                // Polls every 10 ms and releases the lock between checks, so the listener can set
                // the step.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // ipTunnelAdd still holds the full reply here; the address alone replaces it at the end.
        String[] info = ipTunnelAdd.split(",");
        if (info.length < 3) {
            throw new Exception("Handshake error, 05; Server version error");
        }
        String vpnAddress = info[0];
        String dns = info[1];
        String token = info[2];
        mSharedSecret = token.getBytes();
        sessionToken = token;
        isUdpHandShakeDone = false;
        // Passes the tunnel address on to SpeedTestService.
        SpeedTestService.remoteServerIp = vpnAddress;
        Builder builder = new Builder();
        setUpWhiteList(builder);
        builder.setMtu(800)
                .addAddress(vpnAddress, 24)
                .addRoute("0.0.0.0",0)
                .addDnsServer(dns);
        String[] route = getResources().getStringArray(R.array.bypass_private_route);
        for (int i = 0; i < route.length; i++) {
            try {
                String addr = route[i].split("/")[0];
                Integer prefix = Integer.parseInt(route[i].split("/")[1]);
            } catch (Exception e) {
                Log.e(TAG, "configureTunnel: " + e.getMessage());
            }
        }
        builder.addRoute("203.0.113.10", 32);
        // The resolved IP of the server that the main socket is connected to.
        String serverIP = ((InetSocketAddress) tunnel.getConnectedSocket().getRemoteSocketAddress()).getAddress().getHostAddress();
        builder.addRoute(vpnAddress, 32);
        builder.addRoute(serverIP, 32);
        try {mInterface.close();} catch (Exception e) {}
        // The main socket is protected again just before establish().
        Log.i(TAG, "protect interface:  " + protect(tunnel.getConnectedSocket()));
        // establish() returns the new descriptor, or null if the app is not prepared as the VPN;
        // setSession gives the name the system shows for the VPN.
        mInterface = builder.setSession(mServerAddress).establish();
        Log.i(TAG, "New interface:  " + vpnAddress);
        // From here on ipTunnelAdd holds just the address.
        ipTunnelAdd = vpnAddress;
    }

    /**
     * TCP counterpart of the handshake: it writes INI and reads the reply straight from the stream
     * on this thread, with no listener involved. Unlike the WebSocket path it adds no default
     * route; only the bypass_private_route entries and the tunnel address /32 go into the tunnel.
     */
    private void configureTunnel(Socket tunnel, DatagramSocket udpSocket, InetAddress address, int port) throws Exception {
        if (mInterface != null) {
            Log.i(TAG, "Delete the previous interface");
            try {mInterface.close();} catch (Exception e) {}
        }
        // Kept for UDP sends to the same port as TCP.
        udpPort = port;

        String sb = SerialNumber +
                "\t" +
                mLineId +
                "\t" +
                mAndroidId +
                "\t" +
                "Android\t" +
                Build.BRAND +
                "\t" +
                Build.VERSION.SDK_INT +
                "\t" +
                mVersion;
        ByteBuffer bufferP = ByteBuffer.wrap(sb.getBytes());
        bufferP = encodePacket(bufferP, COMMAND.INI.getValue());
        bufferP.flip();
        tunnel.getOutputStream().write(bufferP.array());

        String ipTunnelAdd;
        byte[] b = new byte[HEADER_LENGTH];
        try {
            InputStream inputStream = tunnel.getInputStream();
            int readLength = 0;
            // Reads the 48-byte header in full; -1 means the server closed before replying.
            while (readLength < HEADER_LENGTH) {
                int currentLen = inputStream.read(b, readLength, HEADER_LENGTH - readLength);
                readLength += currentLen;
                if (currentLen == -1) {
                    throw new Exception("Handshake error, 01");
                }
            }
            ByteBuffer buf = ByteBuffer.wrap(b);
            int bodyLength = getBodyLength(buf);
            int command = getCommand(buf);
            // The first reply must be VALIDATE, with a length in 0..32767.
            if (command != COMMAND.VALIDATE.getValue()) {
                throw new Exception("Handshake error, 02");
            }
            if (bodyLength < 0 || bodyLength > MAX_PACKET_LENGTH) {
                throw new Exception("Handshake error, 02");
            }
            byte[] bodyBytes = new byte[bodyLength];
            int bodyLengthReadSum = 0;
            while (bodyLengthReadSum < bodyLength) {
                int bodyLengthReadCurrent = inputStream.read(bodyBytes, bodyLengthReadSum,
                        bodyLength - bodyLengthReadSum);
                if (bodyLengthReadCurrent == -1) {
                    throw new Exception("Handshake error, 03: Socket closed");
                }
                bodyLengthReadSum += bodyLengthReadCurrent;
            }
            try {
                // A reply that fails to decrypt aborts the session with an exception instead of
                // going on with an unknown address.
                byte[] bodyBytesM = aesDecrypt(bodyBytes);
                ipTunnelAdd = new String(bodyBytesM);
            } catch (Exception e) {
                /*
                 * failed to decrypt
                 */
                buf.clear();
                Log.e(TAG, "AES exception:  " + e.getMessage());
                throw new Exception("Handshake error, 03: AES exception");
            }
        } catch (IOException e) {
            // Wraps any stream failure, so the session loop logs a single message.
            throw new Exception("Handshake error, 04:" + e.getMessage());
        }


        // Same address,dns,token reply as the WebSocket path; fewer than three fields fail the
        // session.
        String[] info = ipTunnelAdd.split(",");
        if (info.length < 3) {
            throw new Exception("Handshake error, 05; Server version error");
        }
        String vpnAddress = info[0];
        RealIp = vpnAddress;
        String dns = info[1];
        String token = info[2];
        mSharedSecret = token.getBytes();
        sessionToken = token;
        isUdpHandShakeDone = false;
        Builder builder = new Builder();
        setUpWhiteList(builder);
        builder.setMtu(800)
                .addAddress(vpnAddress, 24)
                .addDnsServer(dns);

        String[] route = getResources().getStringArray(R.array.bypass_private_route);
        for (int i = 0; i < route.length; i++) {
            try {
                String addr = route[i].split("/")[0];
                Integer prefix = Integer.parseInt(route[i].split("/")[1]);
                builder.addRoute(addr, prefix);
            } catch (Exception e) {
                Log.e(TAG, "configureTunnel: " + e.getMessage());
            }
        }
        builder.addRoute(vpnAddress, 32);
        try {mInterface.close();} catch (Exception e) {}
        // The UDP socket is protected before the interface exists; the TCP socket was protected in
        // run().
        Log.i(TAG, "protect interface:  " + protect(udpSocket));
        mInterface = builder.setSession(mServerAddress).establish();
        Log.i(TAG, "New interface:  " + vpnAddress);
    }

    /**
     * Numeric command codes carried in header bytes 4 to 7. FOREXIT and FOREXIT_DEVICES_NUM_LIMIT
     * also serve as the exit code in the DISCONNECTED broadcast.
     */
    enum COMMAND {
        INI(0),
        VALIDATE(1),
        PING(2),
        PONG(3),
        JOIN(4),
        JOIN_RES(5),
        SIGAL_MSG(100),
        BATCH(101),
        OK(200),
        FOREXIT(403),
        FOREXIT_DEVICES_NUM_LIMIT(40302);
        private int iCmd;
        /**
         * Filled once in the static block after all constants exist, so each code maps to its
         * constant.
         */
        private static Map<Integer, COMMAND> map = new HashMap<>();
        COMMAND(int i) {
            iCmd = i;
        }
        static {
            for (COMMAND command : COMMAND.values()) {
                map.put(command.iCmd, command);
            }
        }
        /**
         * Looks up a constant by number, returning null for an unknown code; it overloads the
         * generated valueOf(String).
         */
        public static COMMAND valueOf(int value) {
            return map.get(value);
        }
        public int getValue() {
            return iCmd;
        }
    }
    /**
     * 48 = 4 bytes magic + 4 command + 4 length + 36 token.
     */
    private static final int HEADER_LENGTH = 48;
    /**
     * Largest body the TCP readers accept, and the size of the TUN read buffers.
     */
    private static final int MAX_PACKET_LENGTH = 32767;


    /**
     * Big-endian decode of 2 or 4 bytes: {0x01, 0x02} gives 258. Null gives 0, and any other
     * length throws.
     */
    int convertBytesToInt(byte b[]) {
        if (b == null) {
            return 0;
        }
        int ret = 0;
        if (b.length == 2) {
            ret = ((0xff & b[0]) << 8) |
                    (0xff & b[1]);
        } else if (b.length == 4) {
            ret = ((0xff & b[0]) << 24) |
                    ((0xff & b[1]) << 16) |
                    ((0xff & b[2]) << 8) |
                    (0xff & b[3]);
        } else {
            throw new IllegalArgumentException("NOT supported byte length");
        }
        return ret;
    }

    long ipConvertBytesToLong(byte b[]){
        if (b == null) {
            return 0L;
        }
        long ret= ((0xffL & b[0]) << 24) +((0xffL & b[1]) << 16)+((0xffL & b[2]) << 8)+(0xffL & b[3]);
        return ret;
    }

    /**
     * These helpers read the TCP flags byte: bit 0 FIN, bit 1 SYN, bit 2 RST, bit 3 PSH, bit 4
     * ACK.
     */
    boolean getFINinfo(byte info) {
        if ((info & 1) == 1) {
            return true;
        } else {
            return false;
        }
    }

    boolean getSYNinfo(byte info) {
        return ((info >> 1) & 0x01) == 0x01;
    }

    boolean getRSTinfo(byte info) {
        return ((info >> 2) & 0x01) == 0x01;
    }

    boolean getPSHinfo(byte info) {
        return ((info >> 3) & 0x01) == 0x01;
    }

    boolean getACKinfo(byte info) {
        return ((info >> 4) & 0x01) == 0x01;
    }

    boolean getBitValue(byte info, int bit) {
        return ((info >> (bit - 7)) & 0x01) == 0x01;
    }

    /**
     * Upper four bits of the TCP data-offset byte, in 32-bit words: 0x50 gives 5, which is a
     * 20-byte header.
     */
    int getDataOffset(byte info) {
        return (info >> 4) & 0x0f;
    }

    /**
     * True for printable ASCII 32 to 126. Bytes are signed, so 0x80 and above are negative and
     * return false.
     */
    boolean isPrintable(byte b) {
        if (b < 32 || b > 126) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sent with the DISCONNECTED broadcast: 0 for a normal end, 403 or 40302 after a forced exit
     * from the server.
     */
    private int forceExitCode = 0;
    /**
     * Handles local broadcasts: stop_kill shuts the service down and get_status answers with
     * connState. Any other action does nothing here.
     */
    private BroadcastReceiver stopBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("stop_kill".equals(intent.getAction())){
                Log.i(TAG, "STOP KILL");
                // Unregistering and clearing lbm here means onDestroy skips its own unregister.
                lbm.unregisterReceiver(stopBr);
                lbm = null;
                stopSelf();
                if(timerWebSocketAlive != null){
                    timerWebSocketAlive.cancel();
                }
                connState = "DISCONNECTED";
                // The stop flag ends the session loop, the send loop and the readers at their next
                // check.
                setStop();
            }
            else if("get_status".equals(intent.getAction())) {
                Intent bounce = new Intent("com.jalrimex.android.yjg.VPNSTATUS");
                bounce.putExtra("data", connState);
                // The reply goes out as a normal system broadcast, not through the local manager.
                sendBroadcast(bounce);
            }
        }
    };

}
