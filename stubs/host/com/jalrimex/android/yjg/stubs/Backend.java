package com.jalrimex.android.yjg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the app's backend, over HTTP on loopback (the JDK's HttpServer). POST
 * /app/clearConnectGuid releases the session token in its "guid"; GET serves the files of the
 * folder it is given. A call without the backend's cookies gets new ones; each call's Cookie and
 * accept-source headers are kept in {@link #requests}.
 */
public class Backend {
    public final List<String> released = Collections.synchronizedList(new ArrayList<String>());
    /** "METHOD path cookie=... source=..." for each call. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public Backend(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + " cookie=" + cookie + " source=" + exchange.getRequestHeaders().getFirst("accept-source"));
                // Any Cookie header, whatever its value, counts as signed in here because the
                // cookies are never checked. A call without one gets a fresh SESSION every time.
                if (cookie == null) {
                    exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + UUID.randomUUID() + "; Path=/");
                    exchange.getResponseHeaders().add("Set-Cookie", "lang=zh; Path=/; HttpOnly");
                }
                byte[] body;
                int status = 200;
                if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/app/clearConnectGuid")) {
                    try {
                        // The guid is only recorded. Any string is released, even one that no
                        // login handed out, and a repeated guid is added again.
                        String guid = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("guid");
                        released.add(guid);
                        body = new JSONObject().put("code", 0).put("released", guid).toString().getBytes(StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        status = 400;
                        body = "bad request".getBytes(StandardCharsets.UTF_8);
                    }
                } else {
                    File file = new File(folder, exchange.getRequestURI().getPath());
                    if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                        body = Files.readAllBytes(file.toPath());
                    } else {
                        status = 404;
                        body = "not found".getBytes(StandardCharsets.UTF_8);
                    }
                }
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
