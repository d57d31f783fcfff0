/*
 * Counts bytes sent and received, turns each interval into a record of byte volumes and average
 * rates in bits, and uploads it as JSON together with any records left in a private file by
 * earlier failed uploads. start() stores the identifiers, resets the interval clock and schedules
 * a report every five minutes. It also starts, once per instance, a background thread that uploads
 * the records stop() queues. up(), down() and calculateBandwidth() lock on the instance, so
 * counting never interleaves with reading and resetting the counters. start() must run before any
 * record is built, because it sets beginTime.
 */
package com.jalrimex.android.yjg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTrafficCounter {


    /**
     * Start of the current interval. start() sets it and calculateBandwidth resets it, and it
     * stays null until start() runs.
     */
    private Date beginTime;
    /**
     * Bytes added by up() since the last calculateBandwidth call.
     */
    private long intervalUpStreamTraffic;
    private long intervalDownStreamTraffic;
    /**
     * Last nonzero average in bytes per second, kept across intervals, so an interval with no
     * traffic reports the previous average instead of zero.
     */
    private long avgUpStreamBandwidth;
    private long avgDownStreamBandwidth;
    private String userNo;

    private String lineId;

    private String uuid;

    private Thread stopCounterThread;

    /**
     * Unbounded queue that holds the final records from stop() until the background thread uploads
     * them.
     */
    private LinkedBlockingQueue<NetworkTrafficRecord> stopRecordQueue = new LinkedBlockingQueue<>();

    private Timer timer = null;
    private TimerTask task = null;

    public synchronized void up(int delta) {
        intervalUpStreamTraffic += delta;
    }

    public synchronized void down(int delta) {
        intervalDownStreamTraffic += delta;
    }

    public synchronized NetworkTrafficRecord calculateBandwidth() {
        // Intervals under one second count as one second. Example: 7,500 ms gives 7 seconds, and
        // 300 bytes up gives 42 bytes/s, so the record holds upstream 2400 and avg_upstream 336.
        long intervalTimeMills = (new Date()).getTime() - beginTime.getTime();
        if (intervalTimeMills == 0) {
            intervalTimeMills = 1L;
        }
        long intervalSeconds = intervalTimeMills / 1000L;
        if (intervalSeconds == 0) {
            intervalSeconds = 1L;
        }

        // The counters are reset under the same lock that up() and down() use, so no delta falls
        // between reading and zeroing.
        beginTime = new Date();
        long upStreamVolume = intervalUpStreamTraffic;
        intervalUpStreamTraffic = 0L;
        long downStreamVolume = intervalDownStreamTraffic;
        intervalDownStreamTraffic = 0L;

        if (upStreamVolume != 0) {
            avgUpStreamBandwidth = upStreamVolume / intervalSeconds;
        }
        if (downStreamVolume != 0) {
            avgDownStreamBandwidth = downStreamVolume / intervalSeconds;
        }

        // Byte counts are reported in bits
        NetworkTrafficRecord networkTrafficRecord = new NetworkTrafficRecord();
        networkTrafficRecord.setUser_no(networkTrafficRecord.getUser_no());
        networkTrafficRecord.setRecord_id(UUID.randomUUID().toString());
        networkTrafficRecord.setUpstream(upStreamVolume * 8);
        networkTrafficRecord.setDownstream(downStreamVolume * 8);
        networkTrafficRecord.setAvg_upstream(avgUpStreamBandwidth * 8);
        networkTrafficRecord.setAvg_downstream(avgDownStreamBandwidth * 8);
        // Formatted in the device's default time zone.
        networkTrafficRecord.setTimestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        return networkTrafficRecord;
    }



    /**
     * A second call cancels the earlier timer, so only one periodic task runs, but the upload
     * thread is created only once and keeps running.
     */
    public void start(String uuid, String lineId, String userNo) {
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        this.uuid = uuid;
        this.lineId = lineId;
        this.userNo = userNo;
        beginTime = new Date();

        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                sendRecord(createRecord());
            }
        };
        // First report five minutes (300,000 ms) after start, then every five minutes.
        timer.schedule(task, 1000 * 60 * 5, 1000 * 60 * 5);

        // Sends records queued by stop() after a short delay
        if(stopCounterThread == null) {
            stopCounterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // take() blocks until stop() queues a record, and each record waits two
                    // seconds before upload.
                    while (true) {
                        NetworkTrafficRecord stopRecord = null;
                        try {
                            stopRecord = stopRecordQueue.take();
                            Thread.sleep(2 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendRecord(stopRecord);

                    }
                }
            });
            stopCounterThread.start();
        }
    }

    /**
     * Calling this also resets the interval counters, through calculateBandwidth.
     */
    public NetworkTrafficRecord createRecord() {
        NetworkTrafficRecord networkTrafficRecord = calculateBandwidth();
        networkTrafficRecord.setUuid(uuid);
        networkTrafficRecord.setDevice("android");
        networkTrafficRecord.setLine_id(lineId);
        networkTrafficRecord.setUser_no(userNo);

        return networkTrafficRecord;
    }

    /**
     * Runs on the caller's thread (the timer thread or the stop thread) and performs the blocking
     * HTTP post there.
     */
    public void sendRecord(NetworkTrafficRecord networkTrafficRecord) {
        JSONArray jsonArray = new JSONArray();
        try {
            // Null means the file is missing or empty, so a new array is started below.
            jsonArray = readRecords();
            JSONObject jsonObject = record2JSONObject(networkTrafficRecord);
            if (jsonArray == null) {
                jsonArray = new JSONArray();
            }
            jsonArray.put(jsonObject);

            String trafficUrl = "https://203.0.113.10/app/uploadTraffic";
            HttpResponse res = AndroidtoJs.httpPost(trafficUrl, jsonArray.toString());
            // The upload counts as accepted only when the status is 200 and the body equals "ok"
            // once CRLF pairs are removed. Any other reply writes the whole array back, and the
            // next send retries it.
            if(res.getStatusLine().getStatusCode() == 200){
                String ret = EntityUtils.toString(res.getEntity(), "utf-8").replace("\r\n", "");
                if(ret.equals("ok")) {
                    clearRecords();
                } else {
                    saveRecords(jsonArray);
                }
            } else {
                saveRecords(jsonArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Whatever array is in hand when the failure happens replaces the file's contents.
            saveRecords(jsonArray);
        }
    }

    /**
     * The final interval is captured at once, but its upload is left to the background thread.
     * Cancelling the timer stops further periodic reports.
     */
    public void stop() {
        NetworkTrafficRecord record = createRecord();
        try {
            stopRecordQueue.put(record);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Overwrites the file with the array text instead of appending. Errors are only printed.
     */
    private static void saveRecords(JSONArray jsonArray) {
        try {
            File file2Save = new File(AndroidtoJs.masterView.getApplicationContext().getFilesDir(), "network.traffic.data");

            FileOutputStream fileOutputStream = new FileOutputStream(file2Save);
            fileOutputStream.close();
            FileWriter fr = new FileWriter(file2Save, false);
            fr.write(jsonArray.toString());
            fr.close(); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Empties the file instead of deleting it, so readRecords then finds empty content and returns
     * null.
     */
    private static void clearRecords() throws IOException {

        File file2Save = new File(AndroidtoJs.masterView.getApplicationContext().getFilesDir(), "network.traffic.data");

        FileOutputStream fileOutputStream = new FileOutputStream(file2Save);
        fileOutputStream.close();
        FileWriter fr = new FileWriter(file2Save, false);
        fr.write("");
        fr.close();
    }


    /**
     * Lines are joined without separators, which does not change how the JSON parses. A missing
     * file returns null, while malformed contents throw JSONException back to sendRecord.
     */
    private static JSONArray readRecords() throws IOException, ClassNotFoundException, JSONException {
        File file2Read = new File(AndroidtoJs.masterView.getApplicationContext().getFilesDir(), "network.traffic.data");
        try {
            StringBuilder sb = new StringBuilder();
            String s;
            InputStream in = new FileInputStream(file2Read);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while ((s = reader.readLine()) != null) {
                sb.append(s);
            }
            in.close();
            String content = sb.toString();
            if(!content.isEmpty()) {
                return new JSONArray(content);
            } else {
                return null;
            }

        } catch (IOException e) {

        }
        return null;
    }


    /**
     * Each key matches the record's field name in the upload body, and each record is also logged
     * under the tag "Traffic".
     */
    private JSONObject record2JSONObject(NetworkTrafficRecord trafficRecord) throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uuid", trafficRecord.getUuid());
        jsonObject.put("device", trafficRecord.getDevice());
        jsonObject.put("line_id", trafficRecord.getLine_id());
        jsonObject.put("record_id", trafficRecord.getRecord_id());
        jsonObject.put("user_no", trafficRecord.getUser_no());
        jsonObject.put("upstream", trafficRecord.getUpstream());
        jsonObject.put("downstream", trafficRecord.getDownstream());
        jsonObject.put("avg_upstream", trafficRecord.getAvg_upstream());
        jsonObject.put("avg_downstream", trafficRecord.getAvg_downstream());
        jsonObject.put("timestamp", trafficRecord.getTimestamp());
        Log.i("Traffic", jsonObject.toString());

        return jsonObject;
    }


}
