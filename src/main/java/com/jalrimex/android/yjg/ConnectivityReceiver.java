/*
 * Turns connection-state broadcasts into page updates: the "data" extra, DISCONNECTED or
 * CONNECTED, sets SpeedTestService.isConnected and posts a breakConnection or displayConnected
 * call to the WebView, while any other value changes nothing. The int and address helpers repeat
 * the ones in AndroidtoJs.
 */
package com.jalrimex.android.yjg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.jalrimex.android.yjg.wxapi.WXPayEntryActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConnectivityReceiver extends BroadcastReceiver {

    private WebView mWebView;
    private WXPayEntryActivity mMasterView;
    public  int  statusStep = 0;



    public ConnectivityReceiver(WebView webView, WXPayEntryActivity masterView) {
        mWebView = webView;
        mMasterView = masterView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String logStr = "Action: " + intent.getAction() + "\n";
        // Both extras come from getExtras(), so a broadcast without extras or without "data"
        // throws before any state changes.
        String dataStr =  intent.getExtras().getString("data");
        int returnCode = 20000; //初始化
        // getInt yields 0 when "code" is absent.
        returnCode = intent.getExtras().getInt("code");
        logStr += "URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n";

        Log.d("**************", dataStr);

        if (dataStr.equals("DISCONNECTED")) {
            // Set before the page is told, and set even below API 19 where no JavaScript runs, so
            // SpeedTestService sees the state either way.
            SpeedTestService.isConnected = false;
            Log.i("AAAAAA", "DISCONNECTED");
            int androidSdkVersion = Build.VERSION.SDK_INT;
            if (androidSdkVersion >= Build.VERSION_CODES.KITKAT) {
                // Only the device-limit code passes breakConnection a reason, a message that the
                // login exceeds the maximum number of devices; any other code calls it with no
                // argument.
                if(returnCode == ToyVpnService.COMMAND.FOREXIT_DEVICES_NUM_LIMIT.getValue()){
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.evaluateJavascript("javascript:breakConnection('当前登录超过最大设备数限制')", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    System.out.println("Get js return: breakConnection " + value);
                                }
                            });
                        }
                    });
                }else {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.evaluateJavascript("javascript:breakConnection()", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    System.out.println("Get js return: breakConnection " + value);
                                }
                            });
                        }
                    });
                }
            }

        } else if (dataStr.equals("CONNECTED") ) {
            SpeedTestService.isConnected = true;
            // A missing token becomes the text "null" through String.valueOf, and escapeJsString
            // keeps quotes or backslashes in it from ending the literal.
            final String sessionToken = intent.getStringExtra("sessionToken");
            int androidSdkVersion = Build.VERSION.SDK_INT;
            if (androidSdkVersion >= Build.VERSION_CODES.KITKAT) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.evaluateJavascript("javascript:displayConnected(" + "'" +  AndroidtoJs.escapeJsString(String.valueOf(sessionToken)) + "'" + ")", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                System.out.println("displayConnected Get js return: " + value);
                            }
                        });
                    }
                });
            }
        }
    }
    /**
     * Same conversion as in AndroidtoJs: 0x0A000001 gives 10.0.0.1.
     */
    public String ipInt2Str(int intIp) {
        int[] b = new int[4];


        b[0] = (intIp >>> 24) & 0xff;
        b[1] = ((intIp & 0xffffff) >>> 16) & 0xff;
        b[2] = ((intIp & 0xffff) >>> 8) & 0xff;
        b[3] = intIp & 0xff;


        String ipStr = String.valueOf(b[0]) + "." + String.valueOf(b[1]) + "." + String.valueOf(b[2]) + "." + String.valueOf(b[3]) ;


        return ipStr;
    }

    /**
     * Packs the address bytes high-first, masking off sign extension; an unresolvable name returns
     * 0.
     */
    public int ipStr2int(String ipStr) {
        byte[] bytes = null;
        int ipInt = 0;
        try {
            bytes = InetAddress.getByName(ipStr).getAddress();
            ipInt = (bytes[3] & 0xFF) | ((bytes[2]<<8) & 0xFF00) | ((bytes[1]<<16)&0xFF0000) | ((bytes[0]<<24)&0xFF000000);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ipInt;
    }
}
