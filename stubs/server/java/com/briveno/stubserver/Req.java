/*
 * Stand-in for the store's server, for local runs and tests (not the real service).
 * One request: its route key, its parameters (query and form merged) and its raw body.
 */
package com.briveno.stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {

    final String method;
    /** Path with doubled slashes folded, e.g. "/apk/x.apk". */
    final String path;
    /** Route: the r= parameter, lower case, without outer slashes; else the path without "/" (a .php file: its name). */
    final String route;
    final Map<String, String> params = new LinkedHashMap<>();
    final byte[] body;
    final String contentType;
    final String range;

    Req(String method, String rawPath, String rawQuery, byte[] body, String contentType, String range) {
        this.method = method;
        this.body = body;
        this.contentType = contentType == null ? "" : contentType;
        this.range = range;
        String p = rawPath == null ? "/" : rawPath.replaceAll("/{2,}", "/");
        this.path = decode(p);
        parse(rawQuery);
        if (!this.contentType.toLowerCase().startsWith("multipart/")) {
            parse(new String(body, StandardCharsets.UTF_8));
        }
        String r = params.get("r");
        if (r != null && !r.trim().isEmpty()) {
            this.route = strip(r.trim().replaceAll("/{2,}", "/")).toLowerCase();
        } else {
            String route = strip(path).toLowerCase();
            // "clientportal/cloud-client/regpost.php" and the like route by the file name alone
            this.route = route.endsWith(".php") ? route.substring(route.lastIndexOf('/') + 1) : route;
        }
    }

    private static String strip(String s) {
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** Form or query text "a=1&b=2"; later values do not replace earlier ones. */
    private void parse(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!params.containsKey(k)) {
                params.put(k, v);
            }
        }
    }

    /** URL-decodes, keeping the raw text when it is not valid (oauth2/token sends raw values). */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** The parameter, trimmed; "" when absent. */
    String p(String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    int num(String name, int def) {
        try {
            return Integer.parseInt(p(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A text part of a multipart body (modifyavatar), or "". */
    String part(String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("name=\"" + java.util.regex.Pattern.quote(name) + "\"[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n([^\\r\\n]*)")
                .matcher(text);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim() : "";
    }
}
