/*
 * Runs a repeating latency test in the background and pushes each result into a page shown in a
 * shared WebView. The first handled intent supplies JSON for one server, and a raw resource
 * supplies a JSON array of further servers. runInternalSpeedTest starts one worker for the single
 * server and one per array entry. Each worker pings its host about once a second and calls a
 * JavaScript function in the page on the UI thread. Workers stop when isRunning is cleared through
 * the binder's stopService, or when a later start replaces them; webView must be set before a test
 * starts.
 */
package com.jalrimex.android.yjg;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestService extends IntentService {

    private static final String TAG = "SpeedTestService";
    public static WebView webView;
    private static List<Thread> externalServerTestThreadList = Collections.synchronizedList(new ArrayList<Thread>());
    /**
     * When true, the ping target is derived from remoteServerIp instead of the address in the
     * JSON.
     */
    public static boolean isConnected;
    public static String remoteServerIp;
    /**
     * Volatile so that workers see a stop made on another thread at their next loop check.
     */
    private static volatile boolean isRunning;
    /**
     * Identity of the current single-server worker; reassigning it makes an earlier worker leave
     * its loop.
     */
    private static volatile Thread internalServerTestThread;
    private static String internalServerJson;
    private static String thirdServerJson;
    private SpeedTestBinder binder;


    private static JSONObject internalServerTestResult = null;
    private static JSONArray externalServerTestResult = null;
    /**
     * Guards the entries of externalServerTestResult between worker writes of "speed" and the
     * array's serialisation on the UI thread.
     */
    private static Object lock = new Object();

    public SpeedTestService() {
        super("SpeedTestService");
        binder = new SpeedTestBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arriving while a test runs are ignored; only stop() clears the flag so that a
        // later intent can start again.
        if (!isRunning) {
            isRunning = true;
            internalServerJson = intent.getStringExtra("json");

            // Returns once the workers are started, so this handler finishes at once while the
            // threads keep running.
            runInternalSpeedTest();
        }
    }

    public void stop() {
        isRunning = false;
        stopSelf();
    }

    /**
     * Parses internalServerJson on each call: type "ws" selects the "ip" value and any other type
     * the "domain" value. A failed derivation from remoteServerIp is logged, and the JSON value is
     * kept.
     */
    private String getServerAddress() throws JSONException {
        JSONObject jsonObject = new JSONObject(internalServerJson);
        boolean isWS = jsonObject.get("type").equals("ws");
        String key = isWS ? "ip" : "domain";
        String value = jsonObject.getString(key);
        if (isConnected) {
            try {
                value = getRealIp(remoteServerIp);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return value;
    }

    private String getRealIp(String ip) {
        String realIpPrefix = ip.substring(0, ip.lastIndexOf(".") + 1);
        String realIpSuffix = ip.substring(ip.lastIndexOf(".") + 1, ip.length());
        int realIpSuffixInt = Integer.parseInt(realIpSuffix) - 100;
        return realIpPrefix + realIpSuffixInt;
    }


    /**
     * Pings the internal server and the external servers in background threads
     * and reports the results to the page in the webView.
     */
    public void runInternalSpeedTest() {
        thirdServerJson = getThirdServerJson();
        try {
            internalServerTestResult = new JSONObject(internalServerJson);
            externalServerTestResult = new JSONArray(thirdServerJson);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }


        internalServerTestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception, including an interrupt during the sleep, is logged and the turn
                // still takes a second; the loop goes on while isRunning holds and no later start
                // has replaced this worker.
                while (isRunning && internalServerTestThread == Thread.currentThread()) {
                    try {
                        String ip = getServerAddress();
                        final String speed = ping(ip);
                        internalServerTestResult.put("speed", speed);
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The speed is placed inside single quotes in the script; an
                                // unreachable host sends an empty string.
                                webView.evaluateJavascript("javascript:setPingSpeed('" + speed + "')", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                            }
                        });
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        pause();
                    }
                }
            }
        });
        internalServerTestThread.start();
        // Clearing the list ends the entry workers of any earlier start, since each worker checks
        // its own membership before every turn.
        externalServerTestThreadList.clear();
        for (int i = 0; i < externalServerTestResult.length(); i++) {
            try {
                final JSONObject jsonObject = externalServerTestResult.getJSONObject(i);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (isRunning && externalServerTestThreadList.contains(Thread.currentThread())) {
                            try {
                                String domain = jsonObject.getString("src");
                                final String speed = ping(domain);

                                // Each jsonObject is an element of externalServerTestResult, so
                                // this write is locked against the UI thread serialising the whole
                                // array.
                                synchronized (lock) {
                                    jsonObject.put("speed", speed);
                                }

                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (lock) {
                                            // Sends the whole array, so the page receives the
                                            // latest speed of every entry, not only this worker's.
                                            webView.evaluateJavascript("javascript:setReferSpeed('" + externalServerTestResult.toString() + "')", new ValueCallback<String>() {
                                                @Override
                                                public void onReceiveValue(String s) {
                                                    System.out.println("Get js return: " + s);
                                                }
                                            });
                                        }
                                    }
                                });
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                                pause();
                            }
                        }
                    }
                });
                externalServerTestThreadList.add(thread);
                thread.start();
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    // The one-second wait of a worker's turn that failed before its own sleep.
    private static void pause() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Times a reachability check of up to 3000 ms, name lookup included, and returns the elapsed
     * milliseconds as text, e.g. "42". An unreachable host or an I/O failure gives an empty
     * string.
     */
    public String ping(String domain) {
        try {
            Date startTime = new Date();
            boolean status = InetAddress.getByName(domain).isReachable(3000);
            Date endTime = new Date();
            long diff = endTime.getTime() - startTime.getTime();
            if (status) {
                return Long.toString(diff);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Reads the resource once and keeps it in a static field, so later starts reuse the same text.
     */
    private String getThirdServerJson() {
        if (thirdServerJson == null) {
            thirdServerJson = JSONResourceReader.readJsonContent(getResources(), R.raw.line);
        }
        return thirdServerJson;
    }

    /**
     * Handed to bound clients by onBind. stopService clears isRunning, so every worker ends after
     * its current turn, and it stops the service.
     */
    public class SpeedTestBinder extends Binder {
        public SpeedTestService service;

        public SpeedTestBinder(SpeedTestService service) {
            this.service = service;
        }

        public void stopService() {
            service.stop();
        }
    }
}
