/*
 * Bridges a WebView page to the native app: the page calls the @JavascriptInterface methods, most
 * of which hand straight on to the static masterView activity. Answers go back by posting
 * evaluateJavascript calls of named page functions onto the WebView's thread. The two async HTTP
 * methods each run a request on a new thread. Each attaches the cookie string kept in a private
 * file and an accept-source id built from the device id and SALT, rewrites that file from the
 * response's Set-Cookie headers, and reports to success or error functions whose names the caller
 * passes. masterView has to be set before any method that uses it is called.
 */
package com.jalrimex.android.yjg;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.jalrimex.android.yjg.autoupdate.DownloadService;
import com.jalrimex.android.yjg.wxapi.WXPayEntryActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidtoJs
{
    /**
     * The page this bridge answers; every callback to JS is posted to it so evaluateJavascript
     * runs on the WebView's own thread, because bridge methods are invoked on a separate thread.
     */
    private WebView mWebView;

    public AndroidtoJs(WebView webView)
    {
        mWebView=webView;
    }

    public static Cookie cookie;
    public static String httpSessionCookie;
    public static BrowserActivity browserActivity;
    /**
     * Shared by all instances and by the static HTTP helpers, which read its files directory;
     * nothing in this class assigns it, so it must be non-null before the page calls a method that
     * uses it, or that call throws NullPointerException.
     */
    public static WXPayEntryActivity masterView;
    /**
     * Appended to ANDROID_ID before hashing in getSid, so changing it changes the hash part of
     * every accept-source header.
     */
    public static final String SALT="YOUR_SALT_HERE";

    // 定义JS需要调用的方法
    // 被JS调用的方法必须加入@JavascriptInterface注解
    @JavascriptInterface
    public  void getPayAppAvailable(String payApp) {

        // payApp "1" asks masterView through isWeixinAvilible; any other value checks the URI
        // scheme in isAliPayInstalled, and a null payApp throws on equals. The answer goes to
        // setPayAppAvailable(type, bool), e.g. setPayAppAvailable('1', true).
        final String type = payApp;
        boolean isAvilible;
        if(payApp.equals("1"))
            isAvilible=isWeixinAvilible(masterView.getApplicationContext());
        else
            isAvilible = isAliPayInstalled(masterView.getApplicationContext());

        final boolean finalIsAvilible = isAvilible;
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript("javascript:setPayAppAvailable("+ "'"+ type+ "'"+ ", " + finalIsAvilible +")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        System.out.println("Get js return: " + value);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public  void hello(String msg) {
        System.out.println("JS调用了Android的hello方法");


    }
    @JavascriptInterface
    public void exit() {
        // Ends the whole process at once, not just the activity, so no further lifecycle callbacks
        // run.
        System.exit(0);

    }
    @JavascriptInterface
    public void showBrowser(String url) {
        masterView.showBrowser(url);
    }
    @JavascriptInterface
    public void wxLogin() {
        masterView.wxLogin();
    }
    @JavascriptInterface
    public void qqLogin() {
        masterView.qqLogin();
    }
    @JavascriptInterface
    public void share(String title, String content, String thumb) {
        masterView.share(title, content, thumb);
    }
    @JavascriptInterface
    public void pay(String jsonObg) {
        try {
            // Malformed JSON is printed and dropped: masterView.pay is not called and the page
            // gets no reply.
            masterView.pay(new JSONObject(jsonObg));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void getRealIp() {
        String ip = ToyVpnService.RealIp;

        int ipInt = ipStr2int(ip);
        ipInt -= 100;
        final String realIp = ipInt2Str(ipInt);
        int android_sdk_version = Build.VERSION.SDK_INT;
        // evaluateJavascript exists only from API 19, so on older versions the page never receives
        // setRealIp; the same guard in the other callbacks means silence there too.
        if (android_sdk_version >= Build.VERSION_CODES.KITKAT) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript("javascript:setRealIp("+ "'"+ realIp+ "'"+")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            System.out.println("Get js return: " + value);
                        }
                    });

                }
            });
        }
    }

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
     * Packs the four address bytes high-first into an int; each shifted byte is masked because
     * Java bytes are signed and would otherwise sign-extend over the higher octets. A name that
     * isn't a literal address goes through a DNS lookup, and a failed lookup returns 0.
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
    @JavascriptInterface
    public void scan() {
        masterView.loadScanKit();
    }

    @JavascriptInterface
    public void setSpeedMode(int speedMode) {
        // Stored under "SpeedMode" in the activity's shared preferences; commit writes
        // synchronously, so the value is saved by the time this call returns.
        SharedPreferences.Editor editor = WXPayEntryActivity.SHARED_PREFERENCES.edit();
        editor.putInt("SpeedMode", speedMode);
        editor.commit();
    }

    @JavascriptInterface
    public void openVpnSettingsWindow() {
        // The page is told appListOpened through a post that runs later on the WebView's thread,
        // while the settings activity is started right away with request code 0.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript("javascript:appListOpened()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        System.out.println("Get js return: " + value);
                    }
                });

            }
        });
        Intent intent = new Intent(masterView.getApplicationContext(), VpnPreferenceActivity.class);
        masterView.startActivityForResult(intent, 0);
    }

    @JavascriptInterface
    public void startPingTest(String host, String port) {
        masterView.startSpeedTestService(host, port);
    }

    @JavascriptInterface
    public void stopPingTest() {
        masterView.binder.stopService();
    }

    @JavascriptInterface
    public void updateApp(String url) {
        // The download URL reaches DownloadService only as the "url" extra.
        Intent intent = new Intent(masterView.getApplicationContext(), DownloadService.class);
        intent.putExtra("url", url);
        masterView.startService(intent);
    }

    private static String getSid() {
        // Gives "<ANDROID_ID>/<uppercase MD5 of ANDROID_ID followed by SALT>", sent as the
        // accept-source header on both HTTP paths.
        return WXPayEntryActivity.ANDROID_ID + "/" + md5(WXPayEntryActivity.ANDROID_ID + SALT);
    }

    public static CookieStore cookieStore;
    private static void saveCookieStore(HttpResponse response) throws IOException {
        // Only Set-Cookie headers count; a response without any leaves the stored string as it
        // was.
        Header[] responses = response.getHeaders("Set-Cookie");
        if (responses == null || responses.length == 0) {
            return;
        }
        // each cookie's name=value, without its attributes, as a Cookie header sends them
        String responseStr = "";
        for (Header header : responses) {
            // E.g. headers "a=1; Path=/" and "b=2; HttpOnly" give "a=1; b=2".
            responseStr += (responseStr.isEmpty() ? "" : "; ") + header.getValue().split(";")[0].trim();
        }
        // Each response that sets cookies replaces the whole stored string, so cookies it does not
        // repeat are dropped.
        File cookiesFile = new File(masterView.getApplicationContext().getFilesDir(), "cookies.data");
        // opening the file truncates it before the cookie is appended
        FileOutputStream fos = new FileOutputStream(cookiesFile);
        fos.close();
        FileWriter fileWriter = new FileWriter(cookiesFile, true);
        fileWriter.write(responseStr);
        fileWriter.close();
    }

    /**
     * Returns the stored cookie string, or null when the file can't be opened or read, as before
     * any response has set a cookie; lines are joined without separators, matching the single line
     * saveCookieStore writes.
     */
    private static String readCookieStore() throws IOException, ClassNotFoundException {
        File cookiesFile = new File(masterView.getApplicationContext().getFilesDir(), "cookies.data");
        try {
            StringBuilder sb = new StringBuilder();
            InputStream cookiesFileInputStream = new FileInputStream(cookiesFile);
            InputStreamReader inputStreamReader = new InputStreamReader(cookiesFileInputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            cookiesFileInputStream.close();
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    public static String escapeJsString(String text) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; e.g. a'b becomes a\'b and a line break becomes the two characters \n.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Blocking POST of a JSON body with 2000 ms connect and read timeouts; it runs on the calling
     * thread and throws on any failure, leaving status handling to the caller. Stored cookies are
     * read before sending, and the file is rewritten from the response before it is returned.
     */
    public static HttpResponse httpPost(String url, String data) throws Exception{
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);// 请求超时
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);// 读取超时
        HttpPost httpPost = new HttpPost(url);

// Send the stored cookies
        String cookiesStr = readCookieStore();
        if (cookiesStr != null) {
            httpPost.setHeader("Cookie", cookiesStr);
        }
        httpPost.setHeader("accept-source", getSid());
        httpPost.setHeader("accept", "*/*");
        httpPost.setHeader("Content-Type", "application/json");

        StringEntity stringEntity = new StringEntity(data, "utf-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        HttpResponse httpResponse = client.execute(httpPost);
        saveCookieStore(httpResponse);
        return httpResponse;
    }
    @JavascriptInterface
    public void httpPostAsync(final String url, final String data, final String success, final String error) {
        // Each call starts its own thread, so callbacks for several requests can reach the page in
        // any order.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse httpResponse = httpPost(url, data);
                    // Only status 200 reaches success; any other status calls the error function
                    // with 'error', and a connect or read timeout with 'timeout'.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // CRLF pairs are removed and the body escaped so it fits inside the
                        // single-quoted argument; e.g. success "onData" with body ok runs
                        // onData('ok').
                        final String res = EntityUtils.toString(httpResponse.getEntity(), "utf-8").replace("\r\n", "");
                        int android_sdk_version = Build.VERSION.SDK_INT;
                        if (android_sdk_version >= Build.VERSION_CODES.KITKAT) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.evaluateJavascript("javascript:" + success + "(" + "'" + escapeJsString(res) + "'" + ")", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                            System.out.println("Get js return: " + value);
                                        }
                                    });

                                }
                            });
                        }
                    } else {
                        errorHandle(error, "error");
                    }
                } catch (SocketTimeoutException | ConnectTimeoutException e) {
                    errorHandle(error, "timeout");
                } catch (Exception e) {
                    e.printStackTrace();
                    errorHandle(error, "error");
                }
            }
        });
        thread.start();
    }

    /**
     * Calls the page function named by error with reason as its one string argument, e.g.
     * onFail('timeout'); below API 19 nothing is called.
     */
    private void errorHandle(final String error, final String reason) {
        int android_sdk_version = Build.VERSION.SDK_INT;
        if (android_sdk_version >= Build.VERSION_CODES.KITKAT) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript("javascript:" + error + "(" + "'" + reason + "'" + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            System.out.println("Get js return: " + value);
                        }
                    });

                }
            });
        }
    }

    @JavascriptInterface
    public void httpGetAsync(final String url, final String success, final String error) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same timeouts, Cookie and accept-source headers as httpPost, but no body,
                    // Content-Type or accept header.
                    HttpClient httpclient = new DefaultHttpClient();
                    httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);// 请求超时
                    httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);// 读取超时

// Prepare a request object
                    HttpGet httpget = new HttpGet(url);
// Send the stored cookies
                    String cookiesStr = readCookieStore();
                    if (cookiesStr != null) {
                        httpget.setHeader("Cookie", cookiesStr);
                    }
                    httpget.setHeader("accept-source", getSid());

                    HttpResponse httpResponse = httpclient.execute(httpget);
                    // Cookies are saved before the status check, so a non-200 response still
                    // updates the stored string.
                    saveCookieStore(httpResponse);

                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        final String res = EntityUtils.toString(httpResponse.getEntity(), "utf-8").replace("\r\n", "");
                        int android_sdk_version = Build.VERSION.SDK_INT;
                        if (android_sdk_version >= Build.VERSION_CODES.KITKAT) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.evaluateJavascript("javascript:" + success + "(" + "'" + escapeJsString(res) + "'" + ")", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                            System.out.println("Get js return: " + value);
                                        }
                                    });

                                }
                            });
                        }
                    } else {
                        errorHandle(error, "error");
                    }
                } catch (SocketTimeoutException | ConnectTimeoutException e) {
                    errorHandle(error, "timeout");
                } catch (Exception e) {
                    e.printStackTrace();
                    errorHandle(error, "error");
                }
            }
        });
        thread.start();
    }

    @JavascriptInterface
    public  void start(final String connectionInfo) {
        String ip = null;
        String port = null;
        String userNo = null;
        String id = null;
        String bandwidth = null;
        String type="s";
        String domain = null;

        Log.i("AAAAAA", "start");
        try {
            // id, ip, userNo and port are required: if any is missing or the text isn't JSON, the
            // method returns without touching the VPN. Optional keys default to type "s", domain
            // equal to ip and bandwidth "0"; type and domain are trimmed and lowercased.
            JSONObject jsonObject = new JSONObject(connectionInfo);
            id = jsonObject.getString("id");
            ip = jsonObject.getString("ip");
            userNo = jsonObject.getString("userNo");
            port = jsonObject.getString("port");
            if(connectionInfo.toLowerCase().contains("\"type\"")) {
                type = jsonObject.getString("type").trim().toLowerCase();
            }
            if(connectionInfo.toLowerCase().contains("\"domain\"")) {
                domain = jsonObject.getString("domain").trim().toLowerCase();
            } else domain = ip;

            if(connectionInfo.toLowerCase().contains("\"bandwidth\"")) {
                bandwidth = jsonObject.getString("bandwidth").trim();
            }else bandwidth = "0";
        } catch (JSONException e) {
            return;
        }
        masterView.saveSerialNumber(userNo);
        masterView.setServerAdd(id, ip, port, type, domain, bandwidth);
        // VpnService.prepare returns an intent while the user still has to grant VPN permission;
        // then the consent screen opens with request code 0, otherwise onActivityResult is called
        // directly with RESULT_OK as if consent had just been given.
        Intent it = VpnService.prepare(masterView);
        if (it != null) {
            masterView.startActivityForResult(it, 0);
        } else {
            masterView.onActivityResult(0, Activity.RESULT_OK, null);
        }

        // Runs after the prepare branch, so when permission is already held it follows the direct
        // onActivityResult call.
        masterView.setStartLine(connectionInfo);
    }
    @JavascriptInterface
    public  void stop() {
        // Same prepare check as start; with permission held, RESULT_CANCELED on request code 0
        // goes to onActivityResult, while a missing permission opens the consent screen instead.
        Intent it = VpnService.prepare(masterView);
        if (it != null) {
            masterView.startActivityForResult(it, 0);
        } else {
            masterView.onActivityResult(0, Activity.RESULT_CANCELED, null);
        }
    }

    @JavascriptInterface
    public void iniSerialNumber() {
        int android_sdk_version = Build.VERSION.SDK_INT;
        if (android_sdk_version >= Build.VERSION_CODES.KITKAT) {
            mWebView.post(new Runnable() {
                // This field initializer runs when the Runnable is created, so the serial number
                // is read on the bridge thread before the post, not on the WebView's thread.
                String sn = masterView.getSerialNumber();
                @Override
                public void run() {
                    mWebView.evaluateJavascript("javascript:iniSerialNumber("+ "'"+ sn+ "'"+")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            System.out.println("Get js return: " + value);
                        }
                    });

                }
            });
        }
    }
    @JavascriptInterface
    public void setGoBackFlag(String flag) {
        // Only the exact string "true" sets the flag; any other value clears it, and null throws.
        if (flag.equals("true")) {
            masterView.setGoBackFlag(true);
        } else {
            masterView.setGoBackFlag(false);
        }
    }

    @JavascriptInterface
    public void saveLines(String data) {
        try {
            // Failures from masterView are printed and swallowed, so the page is not told.
            masterView.saveServerLines(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getStatus() {
        try {
            masterView.getStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openUpdateUrl(String data) {
        try {
            // The URL comes from the "update_url" key; bad JSON or a missing key is printed and
            // nothing opens.
            String url = new JSONObject(data).getString("update_url");
            masterView.openUpdateUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void iniLines() {
        int android_sdk_version = Build.VERSION.SDK_INT;
        if (android_sdk_version >= Build.VERSION_CODES.KITKAT) {
            mWebView.post(new Runnable() {
                // Read when the Runnable is created, and inserted without quotes, so the page
                // receives it as a JavaScript expression rather than a string.
                String lines = masterView.getLines();
                @Override
                public void run() {
                    mWebView.evaluateJavascript("javascript:iniLinesSel(" + lines + " )", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            System.out.println("iniLinesSel ： Get js return: " + value);
                        }
                    });

                }
            });
        }
    }


    public static String md5(String plainText) {
        // Null or empty input returns "" instead of a hash.
        if (TextUtils.isEmpty(plainText)) return "";

        String md5Str = "";
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text hashes as that
            // charset's bytes.
            byte[] bytes = digest.digest(plainText.getBytes());
            for (byte b : bytes) {
                // Masking with 0xFF stops negative bytes printing as ffffff80 and the like; with
                // the padding below each byte gives two digits, 32 characters in all before
                // upper-casing.
                String temp = Integer.toHexString(b & 0xFF);
                if (temp.length() == 1) {
                    //1得到一位的进行补0操作
                    temp = "0" + temp;
                }
                md5Str += temp;
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        return md5Str.toUpperCase();
    }
    public static boolean isAliPayInstalled(Context context) {
        // True when any installed activity resolves a view intent for this URI scheme.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }
    public static boolean isWeixinAvilible(Context context)  {
        // context is not used; the answer comes from masterView.
        return masterView.isWxInstalled();
    }
}
