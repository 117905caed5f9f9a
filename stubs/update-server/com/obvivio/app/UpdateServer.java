/*
 * Stand-in for the update server behind UpdateChecker.UPDATE_JSON_URL, which cannot be had here.
 * Inside the test JVM it answers that host's https URLs with the status and body that a test hands
 * it (serve), through URL's stream-handler factory; other https hosts get no connection, as on a
 * machine without their network. awaitClient waits for the thread that asked to finish.
 */
package com.obvivio.app;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class UpdateServer {
    private static final String HOST = URI.create(UpdateChecker.UPDATE_JSON_URL).getHost();
    private static final LinkedBlockingQueue<Thread> clients = new LinkedBlockingQueue<>();
    private static boolean installed;
    private static volatile int status;
    private static volatile String body;

    private UpdateServer() {
    }

    /** From now on the update server answers with this status and body. */
    public static synchronized void serve(int status, String body) {
        if (!installed) {
            URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new Handler() : null);
            installed = true;
        }
        UpdateServer.status = status;
        UpdateServer.body = body;
        clients.clear();
    }

    /** Waits for the next client thread that opened a connection to end. */
    public static void awaitClient() throws InterruptedException {
        Thread client = clients.poll(10, TimeUnit.SECONDS);
        if (client == null)
            throw new AssertionError("nobody asked the update server");
        client.join(10_000);
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOST.equals(url.getHost()))
                throw new IOException("no network to " + url.getHost());
            clients.add(Thread.currentThread());
            return new HttpURLConnection(url) {
                @Override public void connect() { connected = true; }
                @Override public void disconnect() { }
                @Override public boolean usingProxy() { return false; }
                @Override public int getResponseCode() { return status; }

                @Override
                public InputStream getInputStream() throws IOException {
                    if (status >= 400)
                        throw new FileNotFoundException(url.toString());
                    return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
                }
            };
        }
    }
}
