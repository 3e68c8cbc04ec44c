/*
 * Stand-in for the store's server, for local runs and tests (not the real service).
 * Listens on 127.0.0.1:80 (stubs/hosts maps the store's host names here) and answers through the
 * JDK's com.sun.net.httpserver; it routes on the path plus the r= parameter (case-insensitive,
 * doubled slashes folded) and ignores the host. Its data is stubs/server/catalog.json, read from
 * the working directory (the repository root) or -Dstubserver.catalog. It also serves one
 * placeholder PNG for every image and the APK bytes, with Range / 206.
 *
 * Start once per JVM with StoreServer.start(); run alone with
 *   javac -d /tmp/srv $(find stubs/server -name '*.java') && java -cp /tmp/srv com.briveno.stubserver.StoreServer
 */
package com.briveno.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StoreServer {

    public static final int PORT = 80;

    private static boolean sStarted;
    private static Store sStore;
    private static byte[] sPng;

    private StoreServer() {
    }

    /** Starts the server once per JVM, on daemon threads; later calls do nothing. */
    public static synchronized void start() {
        if (sStarted) {
            return;
        }
        try {
            String path = System.getProperty("stubserver.catalog", "stubs/server/catalog.json");
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            sStore = new Store((J) Json.parse(text));
            sPng = placeholderPng();
            // The front on port 80 folds a leading "//" of the request target, which the JDK's
            // request parser refuses ("//?r=app/list"), then hands the bytes to the HttpServer on
            // an ephemeral loopback port.
            final ServerSocket front = new ServerSocket();
            try {
                front.bind(new InetSocketAddress("127.0.0.1", PORT), 50);
            } catch (BindException e) {
                front.close();
                throw e;
            }
            final ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "store-server");
                t.setDaemon(true);
                return t;
            });
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
            server.setExecutor(pool);
            server.createContext("/", StoreServer::serve);
            // The dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(server::start, "store-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            final int backend = server.getAddress().getPort();
            pool.execute(() -> {
                while (true) {
                    try {
                        final Socket client = front.accept();
                        pool.execute(() -> relay(client, backend, pool));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            sStarted = true;
        } catch (BindException e) {
            System.err.println("StoreServer: port " + PORT + " is taken; using the server already on it (" + e + ")");
            sStarted = true;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("StoreServer could not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("StoreServer: listening on 127.0.0.1:" + PORT);
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }

    /** Passes one connection to the HttpServer, its first request line with the target folded. */
    private static void relay(Socket client, int backend, ExecutorService pool) {
        try (Socket c = client; Socket b = new Socket(InetAddress.getLoopbackAddress(), backend)) {
            final InputStream in = c.getInputStream();
            final OutputStream up = b.getOutputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) != -1 && line.size() < 65536) {
                line.write(ch);
                if (ch == '\n') {
                    break;
                }
            }
            String[] f = line.toString("ISO-8859-1").split(" ", 3);
            if (f.length == 3 && f[1].startsWith("//")) {
                f[1] = f[1].replaceFirst("^/+", "/");
            }
            up.write(String.join(" ", f).getBytes(StandardCharsets.ISO_8859_1));
            up.flush();
            pool.execute(() -> {
                try {
                    in.transferTo(up);
                    b.shutdownOutput();
                } catch (IOException e) {
                    // the other side closed
                }
            });
            b.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException e) {
            // the client or the server closed the connection
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Req q = new Req(ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                    body, ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("Range"));
            J json = sStore.handle(q);
            if (json != null) {
                send(ex, 200, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String html = Pages.handle(sStore, q);
            if (html != null) {
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String lower = q.path.toLowerCase();
            if (lower.startsWith("/apk/")) {
                apk(ex, q, q.path.substring(5));
            } else if (lower.matches(".*\\.(png|jpg|jpeg|gif)")) {
                send(ex, 200, "image/png", sPng);
            } else {
                send(ex, 404, "application/json; charset=utf-8",
                        Json.write(J.of("error", 404L, "errno", "e404", "errmsg", "no such route: " + q.route))
                                .getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** APK bytes: the catalogue size of the app (or of the client), deterministic, with Range. */
    private static void apk(HttpExchange ex, Req q, String name) throws IOException {
        long size = -1;
        synchronized (sStore) {
            for (J a : sStore.apps) {
                if (name.equals(Store.apkName(a))) {
                    size = a.n("size");
                }
            }
            if (name.equals(Store.apkName(sStore.client))) {
                size = sStore.client.n("size");
            }
        }
        if (size < 0) {
            send(ex, 404, "text/plain; charset=utf-8", ("no such file: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        long from = 0;
        long to = size - 1;
        int status = 200;
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(q.range == null ? "" : q.range.trim());
        if (m.matches()) {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Connection", "close");
        long length = to - from + 1;
        ex.sendResponseHeaders(status, length);
        // "PK", then a fixed pattern of the file name
        int seed = name.hashCode();
        byte[] buf = new byte[8192];
        try (OutputStream out = ex.getResponseBody()) {
            for (long pos = from; pos <= to; ) {
                int n = (int) Math.min(buf.length, to - pos + 1);
                for (int k = 0; k < n; k++) {
                    long p = pos + k;
                    buf[k] = p == 0 ? (byte) 'P' : p == 1 ? (byte) 'K' : (byte) (p * 31 + seed + (p >>> 8));
                }
                out.write(buf, 0, n);
                pos += n;
            }
        }
    }

    /** One small placeholder PNG (48 x 48, light blue, RGB) for every image. */
    private static byte[] placeholderPng() throws IOException {
        int w = 48;
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            for (int k = 0; k < w * (1 + 3 * w); k++) {
                int x = k % (1 + 3 * w);
                d.write(x == 0 ? 0 : x % 3 == 1 ? 0xcc : x % 3 == 2 ? 0xdd : 0xee); // filter byte, then R G B
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
