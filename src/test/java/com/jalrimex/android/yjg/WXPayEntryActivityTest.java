/*
 * Drives the app's main activity under Robolectric through the JavaScript bridge object its page
 * holds, and checks each bridge call by what reaches the outside: the activity or service it
 * starts, the receivers it registers, the saved preferences, or the javascript: call that
 * page.await returns for the name it is given. A new Page is made before every test. The @After
 * method resets the static state that outlives it, so one test's ping run or QQ answer does not
 * carry into the next. Robolectric only records started activities and services, so several tests
 * build them from the recorded intent and call them by hand.
 */
package com.jalrimex.android.yjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.jalrimex.android.yjg.wxapi.WXEntryActivity;
import com.jalrimex.android.yjg.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    /**
     * Made fresh for each test; the tests use its webView, bridge and activity, and its await and
     * pump helpers.
     */
    private Page page;
    private Application app;

    @Before
    public void startApp() {
        page = new Page();
        // Robolectric's test application; shadowOf(app) reads the receivers registered and the
        // services started on it.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopPingTest() {
        // isRunning is a static field of SpeedTestService, so a run left on by one ping test would
        // otherwise still be set when the next test starts the service.
        Page.setStatic(SpeedTestService.class, "isRunning", false);
        // Tencent keeps its test answer in a static field; null puts login back to answering "not
        // signed in".
        Tencent.setAnswerForTest(null);
    }

    /** The README's start command runs this: it prints what the started app shows. */
    @Test
    public void startLoadsThePageWithTheBridgeAndReceivers() {
        // The URL the activity loaded into its WebView during setup, which must be the bundled
        // index page.
        String url = shadowOf(page.webView).getLastLoadedUrl();
        System.out.println("WXPayEntryActivity resumed: page " + url + ", bridge AndroidtoJs " + page.bridge);
        assertEquals("file:///android_asset/index.html", url);
        assertNotNull(page.bridge);
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        List<String> actions = new ArrayList<>();
        // Only action 0 of each receiver's filter is read, so each expected action must be the
        // first action of its filter.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            actions.add(wrapper.getIntentFilter().getAction(0));
        }
        // containsAll rather than equality leaves room for other receivers; the list itself is the
        // failure message.
        assertTrue(actions.toString(), actions.containsAll(Arrays.asList(
                "com.jalrimex.android.yjg.VPNSTATUS", WXPayEntryActivity.WX_LOGIN_ACTION)));
    }

    @Test
    public void helloPrintsALine() {
        // hello writes to standard output, so System.out is swapped for a buffer and put back in
        // finally, even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            page.bridge.hello("hi");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("hello"));
    }

    @Test
    public void appListShowsUserAppsMovesSwitchedRowsFiltersAndReturns9() throws Exception {
        // Two user apps and one system app; the checks below expect only the two user apps, with
        // neither the system app nor the app itself listed.
        Page.install("com.example.maps", "Maps", false);
        Page.install("com.example.chat", "Chat", false);
        Page.install("com.android.settings", "Settings", true);
        page.bridge.openVpnSettingsWindow();
        page.await("appListOpened");
        // The settings window is started for a result; the same recorded intent later builds the
        // list twice.
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(VpnPreferenceActivity.class.getName(), intent.getComponent().getClassName());

        VpnPreferenceActivity list = Robolectric.buildActivity(VpnPreferenceActivity.class, intent).setup().get();
        page.pump();
        PreferenceFragment fragment = (PreferenceFragment) list.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceCategory selected = (PreferenceCategory) fragment.findPreference("selected");
        PreferenceCategory unselected = (PreferenceCategory) fragment.findPreference("unselected");
        assertEquals(0, selected.getPreferenceCount());
        assertEquals(2, unselected.getPreferenceCount()); // not the system app, not this app
        assertTrue(fragment.findPreference(app.getPackageName()) == null);

        SwitchPreference maps = (SwitchPreference) fragment.findPreference("com.example.maps");
        // Calls the switch's change listener directly, as a tap would; it must return true to
        // accept the change, after which the row sits under "selected" and its package is saved in
        // SHARED_PREFERENCES.
        assertTrue(maps.getOnPreferenceChangeListener().onPreferenceChange(maps, true));
        assertEquals(1, selected.getPreferenceCount());
        assertEquals("Maps", selected.getPreference(0).getTitle());
        assertTrue(WXPayEntryActivity.SHARED_PREFERENCES.contains("com.example.maps"));

        EditText query = list.findViewById(R.id.editTextQuery);
        // Typing filters at once, without the button, and ignores case: "CH" keeps Chat and hides
        // Maps, leaving 0 selected rows and 1 unselected.
        query.setText("CH");
        assertEquals(0, selected.getPreferenceCount());
        assertEquals(1, unselected.getPreferenceCount());
        // An empty query shows both rows again.
        query.getText().clear();
        assertEquals(2, selected.getPreferenceCount() + unselected.getPreferenceCount());
        // "aP" matches Maps but not Chat, so after the button click the one row left is Maps,
        // under "selected".
        query.getText().append("aP");
        list.findViewById(R.id.btnQuery).performClick();
        assertEquals(1, selected.getPreferenceCount());
        assertEquals(0, unselected.getPreferenceCount());

        // remembered: a new list puts it under "selected" again
        VpnPreferenceActivity again = Robolectric.buildActivity(VpnPreferenceActivity.class, intent).setup().get();
        page.pump();
        PreferenceFragment fragmentAgain = (PreferenceFragment) again.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(((SwitchPreference) fragmentAgain.findPreference("com.example.maps")).isChecked());

        list.onBackPressed();
        assertEquals(9, shadowOf(list).getResultCode());
    }

    @Test
    public void pingTestReportsLineAndReferenceSpeedsUntilStopped() throws Exception {
        // setComponentNameAndServiceForBindService makes a bindService call for SpeedTestService
        // get this instance's binder. onStartCommand is then called with the recorded intent,
        // since Robolectric does not start the service itself.
        SpeedTestService service = Robolectric.buildService(SpeedTestService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SpeedTestService.class), service.onBind(null));
        page.bridge.startPingTest("127.0.0.1", "8000");
        Intent started = shadowOf(app).getNextStartedService();
        // The started intent carries the line under its "json" extra, which must hold the address.
        assertTrue(started.getStringExtra("json").contains("127.0.0.1"));
        service.onStartCommand(started, 0, 1);

        // setPingSpeed must carry one quoted whole number, as in javascript:setPingSpeed('12').
        assertTrue(page.await("setPingSpeed").matches("javascript:setPingSpeed\\('\\d+'\\)"));
        String refer = page.await("setReferSpeed");
        // The reference result must name both reference hosts and hold a "speed" key.
        assertTrue(refer, refer.contains("www.baidu.com") && refer.contains("www.taobao.com"));
        assertTrue(refer, refer.contains("\"speed\""));

        page.bridge.stopPingTest();
        // Stopping must make the service stop itself, not be stopped from outside.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // started again at once: the stopped run's workers end, leaving one worker a server
        page.bridge.startPingTest("127.0.0.1", "8000");
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Gives the stopped run's workers 1.5 seconds to end before the threads are counted.
        Thread.sleep(1500);
        int workers = 0;
        // Counts the threads running code of any nested or anonymous class of SpeedTestService
        // (class names with "$"); the break counts each thread once, however many such frames it
        // has.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(SpeedTestService.class.getName() + "$")) {
                    workers++;
                    break;
                }
            }
        }
        assertEquals(1 + 3, workers);
    }

    @Test
    public void pingTestWithoutThePageStillWaitsASecondATurn() throws Exception {
        SpeedTestService service = Robolectric.buildService(SpeedTestService.class).create().get();
        page.bridge.startPingTest("127.0.0.1", "8000");
        // Clearing the static webView leaves the service no page to report to while it runs.
        SpeedTestService.webView = null;
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Thread.sleep(1500);
        int errors = ShadowLog.getLogsForTag("SpeedTestService").size();
        // At one second a turn, 1.5 seconds gives each of the 1 + 3 workers at most two turns (at
        // 0 s and 1 s), so more than 8 log entries would mean a worker loops without waiting.
        assertTrue(errors + " errors", errors <= (1 + 3) * 2);
    }

    @Test
    public void serialNumberAndLinesComeBackToThePage() throws Exception {
        // start takes the line as JSON with id, ip, port and userNo; userNo is what
        // iniSerialNumber later returns to the page.
        page.bridge.start("{\"id\":\"7\",\"ip\":\"127.0.0.1\",\"port\":\"1\",\"userNo\":\"10001\"}");
        page.bridge.iniSerialNumber();
        assertEquals("javascript:iniSerialNumber('10001')", page.await("iniSerialNumber"));
        page.bridge.iniLines();
        // Before any saveLines the page gets an empty array; the space before ")" is part of the
        // expected call.
        assertEquals("javascript:iniLinesSel([] )", page.await("iniLinesSel"));
        // iniLines must hand back the same JSON text that saveLines was given.
        page.bridge.saveLines("[{\"id\":\"7\"}]");
        page.bridge.iniLines();
        assertEquals("javascript:iniLinesSel([{\"id\":\"7\"}] )", page.await("iniLinesSel"));
    }

    @Test
    public void aLineWithoutItsFieldsStartsNothing() throws Exception {
        // A line with only ip (no id, port or userNo) must start nothing for a result and leave
        // the serial number empty.
        page.bridge.start("{\"ip\":\"127.0.0.1\"}");
        assertEquals(null, shadowOf(page.activity).getNextStartedActivityForResult());
        page.bridge.iniSerialNumber();
        assertEquals("javascript:iniSerialNumber('')", page.await("iniSerialNumber"));
    }

    @Test
    public void payAppsPresentFollowWhatIsInstalled() throws Exception {
        // With no pay app installed, both "2" and "1" answer false.
        page.bridge.getPayAppAvailable("2");
        assertEquals("javascript:setPayAppAvailable('2', false)", page.await("setPayAppAvailable"));
        page.bridge.getPayAppAvailable("1");
        assertEquals("javascript:setPayAppAvailable('1', false)", page.await("setPayAppAvailable"));

        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "Pay";
        // Makes the package manager resolve this alipays: view intent, which is what turns "2" to
        // true.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
        page.bridge.getPayAppAvailable("2");
        assertEquals("javascript:setPayAppAvailable('2', true)", page.await("setPayAppAvailable"));
    }

    @Test
    public void backGoesBackInThePageOnlyWithTheFlag() {
        // Two history entries give the WebView a page to go back to, so only the flag decides what
        // back does.
        shadowOf(page.webView).pushEntryToHistory("file:///android_asset/index.html");
        shadowOf(page.webView).pushEntryToHistory("file:///android_asset/index.html#lines");
        // The flag is passed as the string "true" or "false".
        page.bridge.setGoBackFlag("true");
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.activity.isFinishing());

        // With the flag off, back must finish the activity even though page history remains.
        page.bridge.setGoBackFlag("false");
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void showBrowserShowsTheAddress() {
        page.bridge.showBrowser("https://example.com/help");
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // The browser's WebView is read as the first child of android.R.id.content, so the
        // activity must set it as its content view.
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/help", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void weChatSignInAnswerReachesThePageAsTheCode() throws Exception {
        page.bridge.wxLogin();
        // The WeChat sign-in answer arrives at WXEntryActivity, a separate activity, whose onResp
        // must pass the code on to the page.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-1";
        entry.onResp(resp);
        assertEquals("javascript:setWxCode('wx-code-1')", page.await("setWxCode"));
    }

    @Test
    public void weChatPaymentAnswerReachesThePage() throws Exception {
        page.bridge.pay("{\"partnerid\":\"p\",\"prepayid\":\"wx1\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}");
        PayResp resp = new PayResp();
        // ERR_USER_CANCEL reaches the page as -2.
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        // Payment answers go to the main activity's own onResp.
        page.activity.onResp(resp);
        assertEquals("javascript:setPayResult(-2)", page.await("setPayResult"));
    }

    @Test
    public void qqAnswerReachesThePage() throws Exception {
        page.bridge.qqLogin();
        // With no test answer, Tencent calls onError, which reaches the page as null plus the
        // message.
        assertEquals("javascript:setQqLogin(null, 'not signed in')", page.await("setQqLogin"));
        // The answer is a String, and the page receives it quoted.
        Tencent.setAnswerForTest("{\"openid\":\"q1\"}");
        page.bridge.qqLogin();
        assertEquals("javascript:setQqLogin('{\"openid\":\"q1\"}')", page.await("setQqLogin"));
    }

    @Test
    public void shareStartsAChooserWithTitleContentAndThumb() {
        // The title must become the subject, and both the content and the image URL must appear in
        // the shared text.
        page.bridge.share("YJG", "Try it", "https://example.com/t.png");
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("YJG", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Try it"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.com/t.png"));
    }

    @Test
    public void scannedTextReachesThePage() throws Exception {
        page.bridge.scan();
        ShadowActivity.IntentForResult request = shadowOf(page.activity).getNextStartedActivityForResult();
        // The scan request uses the ZXing scan action and is started for a result.
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        // receiveResult delivers RESULT_OK with a SCAN_RESULT extra to the activity's
        // onActivityResult; the scanned text must then reach the page.
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "ABC-123"));
        assertEquals("javascript:setScanResult('ABC-123')", page.await("setScanResult"));
    }
}
