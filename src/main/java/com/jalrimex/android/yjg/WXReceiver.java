/*
 * Receives a broadcast after a WeChat login and passes the "data" extra of its intent to the
 * payment activity through setWxCode as the login code.
 */
package com.jalrimex.android.yjg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.jalrimex.android.yjg.wxapi.WXPayEntryActivity;

public class WXReceiver extends BroadcastReceiver {
    private WebView mWebView;
    private WXPayEntryActivity mMasterView;

    public WXReceiver(WebView webView, WXPayEntryActivity masterView) {
        mWebView = webView;
        mMasterView = masterView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("XXXXXXXXXXXXXX","wx Login");
        Bundle bundle = intent.getExtras();
        // The code is read from the "data" extra; if that key is absent, getString returns null,
        // which is passed on unchanged.
        String code = bundle.getString("data");
        mMasterView.setWxCode(code);
    }


}
