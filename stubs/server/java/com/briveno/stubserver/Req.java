/*
 * Stand-in for the store's server, for local runs and tests (not the real service).
 * One request: its route key, its parameters (query and form merged) and its raw body.
 */
package com.briveno.stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Req {

    /** Path with doubled slashes folded, e.g. "/apk/x.apk". */
    final String path;
    /**
     * The r= parameter, lower case, without outer slashes ("appdetails/index"); without one, the
     * path without its first "/" ("client/login"), or of a .php file its name ("regpost.php").
     */
    final String route;
    final Map<String, String> params = new LinkedHashMap<>();
    final byte[] body;
    final String range;

    Req(String rawPath, String rawQuery, byte[] body, String contentType, String range) {
        this.body = body;
        this.range = range;
        path = decode(rawPath == null ? "/" : rawPath.replaceAll("/{2,}", "/"));
        parse(rawQuery);
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
            parse(new String(body, StandardCharsets.UTF_8));
        }
        String r = p("r").isEmpty() ? path : p("r").replaceAll("/{2,}", "/");
        r = r.replaceAll("^/+|/+$", "").toLowerCase();
        route = p("r").isEmpty() && r.endsWith(".php") ? r.substring(r.lastIndexOf('/') + 1) : r;
    }

    /** Form or query text "a=1&b=2"; a later value does not replace an earlier one. */
    private void parse(String text) {
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                params.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    /** URL-decodes, keeping the raw text when it is not valid percent-encoding. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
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
        Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n([^\\r\\n]*)")
                .matcher(new String(body, StandardCharsets.ISO_8859_1));
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim() : "";
    }
}
