package com.jalrimex.android.yjg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.jalrimex.android.yjg.autoupdate.DownloadService;
import com.jalrimex.android.yjg.stubs.Backend;
import com.jalrimex.android.yjg.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AndroidtoJsTest {
    private Page page;
    private Application app;
    private File folder;
    private Backend backend;

    @Before
    public void startAppAndBackend() throws Exception {
        page = new Page();
        app = RuntimeEnvironment.getApplication();
        folder = Files.createTempDirectory("backend").toFile();
        backend = new Backend(folder);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void thePageHasAButtonForEachBridgeCall() throws Exception {
        String html = new String(Files.readAllBytes(new File("src/main/assets/index.html").toPath()), StandardCharsets.UTF_8);
        for (Method method : AndroidtoJs.class.getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                assertTrue(method.getName(), html.contains("AndroidtoJs." + method.getName() + "("));
            }
        }
    }

    @Test
    public void httpCallsGiveTheBodyAndCarryCookieAndSource() throws Exception {
        Files.write(new File(folder, "notice.txt").toPath(), "it's\r\nnew\n".getBytes(StandardCharsets.UTF_8));
        page.bridge.httpGetAsync(backend.url() + "/notice.txt", "httpSuccess", "httpError");
        assertEquals("javascript:httpSuccess('it\\'snew\\n')", page.await("httpSuccess"));

        page.bridge.httpPostAsync(backend.url() + "/app/clearConnectGuid", "{\"guid\":\"g-1\"}", "httpSuccess", "httpError");
        assertEquals("javascript:httpSuccess('{\"code\":0,\"released\":\"g-1\"}')", page.await("httpSuccess"));

        String sid = WXPayEntryActivity.ANDROID_ID + "/" + AndroidtoJs.md5(WXPayEntryActivity.ANDROID_ID + AndroidtoJs.SALT);
        assertEquals("GET /notice.txt cookie=null source=" + sid, backend.requests.get(0));
        assertTrue(backend.requests.get(1), backend.requests.get(1).matches("POST /app/clearConnectGuid cookie=SESSION=[-0-9a-f]{36}; lang=zh source=.*"));
        assertTrue(backend.requests.get(1).endsWith(" source=" + sid));
    }

    @Test
    public void aServerThatNeverAnswersGivesTimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            page.bridge.httpGetAsync("http://127.0.0.1:" + silent.getLocalPort() + "/", "httpSuccess", "httpError");
            try (Socket accepted = silent.accept()) {
                assertEquals("javascript:httpError('timeout')", page.await("httpError"));
            }
        }
    }

    @Test
    public void aFailedCallGivesError() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        page.bridge.httpGetAsync(backend.url() + "/missing.txt", "httpSuccess", "httpError");
        assertEquals("javascript:httpError('error')", page.await("httpError"));
        page.bridge.httpGetAsync("http://127.0.0.1:" + closed + "/", "httpSuccess", "httpError");
        assertEquals("javascript:httpError('error')", page.await("httpError"));
        page.bridge.httpPostAsync(backend.url() + "/missing", "{}", "httpSuccess", "httpError");
        assertEquals("javascript:httpError('error')", page.await("httpError"));
        page.bridge.httpPostAsync("http://127.0.0.1:" + closed + "/", "{}", "httpSuccess", "httpError");
        assertEquals("javascript:httpError('error')", page.await("httpError"));
    }

    @Test
    public void updateDownloadsTheFileAndOffersItForInstall() throws Exception {
        byte[] apk = "PK-update".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, "app.apk").toPath(), apk);
        page.bridge.updateApp(backend.url() + "/app.apk");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);

        Intent install = null;
        for (long end = System.currentTimeMillis() + 10000; install == null && System.currentTimeMillis() < end; ) {
            page.pump();
            install = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "update.apk").toPath()));

        page.bridge.openUpdateUrl("{\"update_url\":\"https://example.com/download\"}");
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("https://example.com/download", view.getDataString());
    }
}
