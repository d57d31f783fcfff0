package com.jalrimex.android.yjg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrimex.android.yjg.stubs.ShadowVpnServiceBuilder;
import com.jalrimex.android.yjg.wxapi.WXPayEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The started app as a test sees it: the activity, its page and the bridge it registered. */
class Page {
    final WXPayEntryActivity activity;
    final WebView webView;
    final AndroidtoJs bridge;
    private final List<String> scripts = new ArrayList<>();
    private String last;
    private int consumed;

    Page() {
        resetStatics();
        activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (AndroidtoJs) shadowOf(webView).getJavascriptInterface("AndroidtoJs");
    }

    /** Runs the main looper's tasks one by one, keeping each script evaluated on the page. */
    void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js != last) {
                last = js;
                scripts.add(js);
            }
        }
    }

    /** Waits for the next script that calls this page function and returns it. */
    String await(String function) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            pump();
            while (consumed < scripts.size()) {
                String js = scripts.get(consumed++);
                if (js.startsWith("javascript:" + function + "(")) {
                    return js;
                }
            }
            Thread.sleep(20);
        }
        fail("the page got no " + function + "; it got " + scripts);
        return null;
    }

    /** Installs an app in the package manager, as the device would have it. */
    static void install(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void resetStatics() {
        ShadowVpnServiceBuilder.reset();
        ShadowVpnService.setPrepareResult(new android.content.Intent("android.net.vpn.PREPARE"));
        setStatic(ToyVpnService.class, "lbm", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(VpnPreferenceFragment.class, "packageInfoList", null);
        setStatic(SpeedTestService.class, "isRunning", false);
        setStatic(SpeedTestService.class, "isConnected", false);
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
