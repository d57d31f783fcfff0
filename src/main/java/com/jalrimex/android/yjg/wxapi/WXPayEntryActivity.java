package com.jalrimex.android.yjg.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrimex.android.yjg.AndroidtoJs;
import com.jalrimex.android.yjg.BrowserActivity;
import com.jalrimex.android.yjg.ConnectivityReceiver;
import com.jalrimex.android.yjg.R;
import com.jalrimex.android.yjg.SpeedTestService;
import com.jalrimex.android.yjg.ToyVpnService;
import com.jalrimex.android.yjg.WXReceiver;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's main screen: the page in a WebView with the AndroidtoJs bridge. WeChat answers a
 * payment to this activity (its name is WeChat's convention for that).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String WX_LOGIN_ACTION = "com.jalrimex.android.yjg.WX_LOGIN";
    private static final int REQUEST_SCAN = 1;

    // package names of the apps chosen for speed mode, written by VpnPreferenceFragment
    public static SharedPreferences SHARED_PREFERENCES;
    public static String ANDROID_ID;
    public SpeedTestService.SpeedTestBinder binder;

    private WebView webView;
    private SharedPreferences userPreferences;
    private IWXAPI wxApi;
    private ConnectivityReceiver connectivityReceiver;
    private WXReceiver wxReceiver;
    private boolean goBackFlag;
    private String lineId, serverIp, serverPort, connType, connDomain, bandwidth;

    private final ServiceConnection speedTestConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (SpeedTestService.SpeedTestBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SHARED_PREFERENCES = getSharedPreferences("vpn_apps", MODE_PRIVATE);
        userPreferences = getSharedPreferences("user", MODE_PRIVATE);
        ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true);
        wxApi.registerApp(getString(R.string.wx_app_id));

        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new AndroidtoJs(webView), "AndroidtoJs");
        AndroidtoJs.masterView = this;
        SpeedTestService.webView = webView;

        connectivityReceiver = new ConnectivityReceiver(webView, this);
        register(connectivityReceiver, "com.jalrimex.android.yjg.VPNSTATUS");
        wxReceiver = new WXReceiver(webView, this);
        register(wxReceiver, WX_LOGIN_ACTION);

        webView.loadUrl("file:///android_asset/index.html");
        wxApi.handleIntent(getIntent(), this);
    }

    private void register(BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, new IntentFilter(action), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(wxReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (goBackFlag && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // Evaluates a call of the page's JavaScript on the UI thread
    private void callPage(final String script) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:" + script, null);
            }
        });
    }

    private static String quote(String text) {
        return text == null ? "null" : "'" + AndroidtoJs.escapeJsString(text) + "'";
    }

    public void saveSerialNumber(String serialNumber) {
        userPreferences.edit().putString("serialNumber", serialNumber).commit();
    }

    public String getSerialNumber() {
        return userPreferences.getString("serialNumber", "");
    }

    public void saveServerLines(String lines) {
        userPreferences.edit().putString("lines", lines).commit();
    }

    // injected into the page as a JavaScript literal
    public String getLines() {
        return userPreferences.getString("lines", "[]");
    }

    public void setStartLine(String line) {
        userPreferences.edit().putString("startLine", line).commit();
    }

    public void setServerAdd(String id, String ip, String port, String type, String domain, String bandwidth) {
        lineId = id;
        serverIp = ip;
        serverPort = port;
        connType = type;
        connDomain = domain;
        this.bandwidth = bandwidth;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK) {
            callPage("setScanResult(" + quote(data.getStringExtra("SCAN_RESULT")) + ")");
        } else if (requestCode == 0 && resultCode == RESULT_OK) {
            String prefix = getPackageName();
            Intent intent = new Intent(this, ToyVpnService.class)
                    .putExtra(prefix + ".UUID", ANDROID_ID)
                    .putExtra(prefix + ".VERSION_NAME", versionName())
                    .putExtra(prefix + ".LINE_ID", lineId)
                    .putExtra(prefix + ".ADDRESS", serverIp)
                    .putExtra(prefix + ".PORT", serverPort)
                    .putExtra(prefix + ".SN", getSerialNumber())
                    .putExtra(prefix + ".BANDWIDTH", Integer.parseInt(bandwidth))
                    .putExtra(".connDomain", connDomain)
                    .putExtra(".connType", connType);
            startService(intent);
        } else if (requestCode == 0 && resultCode == RESULT_CANCELED) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("stop_kill"));
        }
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public void getStatus() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("get_status"));
    }

    public void startSpeedTestService(String host, String port) {
        JSONObject line = new JSONObject();
        try {
            line.put("type", connType == null ? "s" : connType);
            line.put("ip", host);
            line.put("domain", host);
            line.put("port", port);
        } catch (JSONException e) {
            return;
        }
        Intent intent = new Intent(this, SpeedTestService.class).putExtra("json", line.toString());
        startService(intent);
        bindService(intent, speedTestConnection, BIND_AUTO_CREATE);
    }

    public void showBrowser(String url) {
        startActivity(new Intent(this, BrowserActivity.class).putExtra("url", url));
    }

    public void openUpdateUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void setGoBackFlag(boolean flag) {
        goBackFlag = flag;
    }

    public boolean isWxInstalled() {
        return wxApi.isWXAppInstalled();
    }

    public void wxLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wx_login";
        wxApi.sendReq(req);
    }

    public void setWxCode(String code) {
        callPage("setWxCode(" + quote(code) + ")");
    }

    public void qqLogin() {
        Tencent.createInstance(getString(R.string.qq_app_id), this).login(this, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                callPage("setQqLogin(" + quote(String.valueOf(response)) + ")");
            }

            @Override
            public void onError(String message) {
                callPage("setQqLogin(null, " + quote(message) + ")");
            }
        });
    }

    public void share(String title, String content, String thumb) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, content + "\n" + thumb);
        startActivity(Intent.createChooser(intent, title));
    }

    public void pay(JSONObject order) {
        PayReq req = new PayReq();
        req.appId = order.optString("appid", getString(R.string.wx_app_id));
        req.partnerId = order.optString("partnerid");
        req.prepayId = order.optString("prepayid");
        req.nonceStr = order.optString("noncestr");
        req.timeStamp = order.optString("timestamp");
        req.packageValue = order.optString("package", "Sign=WXPay");
        req.sign = order.optString("sign");
        wxApi.sendReq(req);
    }

    public void loadScanKit() {
        startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    // WeChat's answer to a payment: errCode 0 is paid
    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            callPage("setPayResult(" + resp.errCode + ")");
        }
    }
}
