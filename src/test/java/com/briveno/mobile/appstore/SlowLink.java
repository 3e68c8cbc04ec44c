/*
 * Runs a loopback HTTP proxy whose port is published through http.proxyHost and http.proxyPort.
 * start must be called before any traffic and stop afterwards to clear those properties. An accept
 * thread hands each connection to its own daemon thread, and handle serves exactly one request per
 * connection. It reads the head, rewrites an absolute request target to origin form, and forces
 * Connection: close. It then answers with an error, drops the socket, or relays to
 * StoreServer.PORT. Tests switch mApk and mFailOnce from their own thread while handler threads
 * read them, hence volatile; mApkRequests is synchronized for the same reason.
 */
package com.briveno.mobile.appstore;

import com.briveno.stubserver.StoreServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's network for the download tests: an HTTP proxy in front of the store server (set
 * through http.proxyHost/http.proxyPort, which HttpURLConnection reads) that passes every request
 * on to 127.0.0.1:80, carries APK bytes (paths under /apk/) at a phone-like rate so that a download
 * lasts long enough to be watched and paused, and can fail APK transfers as a broken network or a
 * failing download server would, or fail one chosen request. Other requests pass unchanged.
 */
final class SlowLink {

    /**
     * Failure modes for APK transfers: SLOW relays at RATE, SERVER_ERROR answers with a 500, and
     * CUT resets the connection.
     */
    enum Apk {
        SLOW, SERVER_ERROR, CUT
    }

    /** Bytes per second for APK bodies. */
    static final int RATE = 400 * 1024;
    /**
     * A zero Content-Length plus close lets the client read a complete, empty error reply.
     */
    private static final String SERVER_ERROR_REPLY =
            "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";

    volatile Apk mApk = Apk.SLOW;
    /** The next request whose target holds this gets a server error. */
    volatile String mFailOnce;
    /** "GET /apk/name Range" of every APK request, in order. */
    final List<String> mApkRequests = Collections.synchronizedList(new ArrayList<String>());
    private ServerSocket mServer;

    void start() throws IOException {
        // Port 0 picks a free port, the backlog is 50, and binding to loopback keeps the proxy
        // local.
        mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread vAccept = new Thread(() -> {
            // stop closes the socket, which makes accept throw; the loop test then sees it closed
            // and the thread ends.
            while (!mServer.isClosed()) {
                try {
                    final Socket vClient = mServer.accept();
                    Thread vOne = new Thread(() -> handle(vClient), "slow-link");
                    vOne.setDaemon(true);
                    vOne.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "slow-link-accept");
        vAccept.setDaemon(true);
        vAccept.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is published only once it is known, so any connection opened after start goes
        // through this proxy.
        System.setProperty("http.proxyPort", String.valueOf(mServer.getLocalPort()));
    }

    void stop() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.close();
    }

    private void handle(Socket pClient) {
        try (Socket c = pClient) {
            InputStream vIn = c.getInputStream();
            String vHead = readHead(vIn);
            String[] vLines = vHead.split("\r\n");
            String[] vFirst = vLines[0].split(" ");
            URI vUri = URI.create(vFirst[1]);
            String vTarget = vUri.getRawPath() + (vUri.getRawQuery() == null ? "" : "?" + vUri.getRawQuery());
            StringBuilder vOut = new StringBuilder(vFirst[0] + " " + vTarget + " HTTP/1.1\r\n");
            // With no Content-Length the body length stays 0 and no body is forwarded.
            int vLength = 0;
            String vRange = "";
            for (int i = 1; i < vLines.length; i++) {
                // A header line without a colon makes substring throw, and the outer catch then
                // closes the connection.
                String vName = vLines[i].substring(0, vLines[i].indexOf(':')).trim();
                String vValue = vLines[i].substring(vLines[i].indexOf(':') + 1).trim();
                if (vName.equalsIgnoreCase("Connection") || vName.equalsIgnoreCase("Proxy-Connection")) {
                    continue;
                }
                if (vName.equalsIgnoreCase("Content-Length")) {
                    vLength = Integer.parseInt(vValue);
                }
                if (vName.equalsIgnoreCase("Range")) {
                    vRange = vValue;
                }
                vOut.append(vLines[i]).append("\r\n");
            }
            // Forcing close makes the upstream end its reply by closing, which is what lets the
            // relay loop stop at -1.
            vOut.append("Connection: close\r\n\r\n");
            // Repeated slashes are collapsed and case folded, so "//APK/x.apk" also counts as an
            // APK path.
            boolean vIsApk = vTarget.replaceAll("/+", "/").toLowerCase().startsWith("/apk/");
            OutputStream vBack = c.getOutputStream();
            // Reading the field once keeps the check and the clearing consistent even if a test
            // changes it meanwhile.
            String vFail = mFailOnce;
            if (vFail != null && vTarget.contains(vFail)) {
                mFailOnce = null;
                // The request body is consumed before answering, so the client is not left writing
                // into a closed socket.
                vIn.readNBytes(vLength);
                vBack.write(SERVER_ERROR_REPLY.getBytes("ISO-8859-1"));
                return;
            }
            if (vIsApk) {
                // APK requests are logged before any failure mode applies, so failed attempts and
                // their Range headers also appear.
                mApkRequests.add(vFirst[0] + " " + vTarget.replaceAll("/+", "/") + " " + vRange);
                if (mApk == Apk.SERVER_ERROR) {
                    vBack.write(SERVER_ERROR_REPLY.getBytes("ISO-8859-1"));
                    return;
                }
                if (mApk == Apk.CUT) {
                    // the line drops before any answer arrives
                    c.setSoLinger(true, 0);
                    return;
                }
            }
            try (Socket vUp = new Socket(InetAddress.getLoopbackAddress(), StoreServer.PORT)) {
                OutputStream vUpOut = vUp.getOutputStream();
                vUpOut.write(vOut.toString().getBytes("ISO-8859-1"));
                byte[] vBody = new byte[vLength];
                int vRead = 0;
                while (vRead < vLength) {
                    int n = vIn.read(vBody, vRead, vLength - vRead);
                    if (n < 0) {
                        break;
                    }
                    vRead += n;
                }
                vUpOut.write(vBody, 0, vRead);
                vUpOut.flush();
                InputStream vUpIn = vUp.getInputStream();
                byte[] vBuf = new byte[8192];
                int n;
                while ((n = vUpIn.read(vBuf)) != -1) {
                    vBack.write(vBuf, 0, n);
                    vBack.flush();
                    if (vIsApk) {
                        // The delay is scaled per chunk: a full 8192-byte read at 409600 bytes per
                        // second sleeps 20 ms.
                        Thread.sleep(n * 1000L / RATE);
                    }
                }
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readHead(InputStream pIn) throws IOException {
        ByteArrayOutputStream vHead = new ByteArrayOutputStream();
        int vCh;
        // The head is read one byte at a time, so no body bytes are consumed before the body loop
        // reads them.
        while ((vCh = pIn.read()) != -1) {
            vHead.write(vCh);
            byte[] b = vHead.toByteArray();
            int l = b.length;
            if (l >= 4 && b[l - 4] == '\r' && b[l - 3] == '\n' && b[l - 2] == '\r' && b[l - 1] == '\n') {
                break;
            }
        }
        // ISO-8859-1 maps each byte to one char, so the head text keeps the exact bytes received.
        return vHead.toString("ISO-8859-1");
    }
}
