/*
 * Stand-in for the store's server, for local runs and tests (not the real service).
 * A tiny JSON reader and writer on the JDK alone: objects become J (a LinkedHashMap), arrays
 * ArrayList, numbers Long or Double, and true/false/null their Java values.
 */
package com.briveno.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        if (p.skip() < p.s.length()) {
            throw new IllegalArgumentException("JSON: trailing text at " + p.i);
        }
        return v;
    }

    /** Skips white space; returns the position. */
    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private boolean take(char c) {
        if (skip() < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) {
            throw new IllegalArgumentException("JSON: expected '" + c + "' at " + i);
        }
    }

    private Object value() {
        if (take('{')) {
            J m = new J();
            if (!take('}')) {
                do {
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (take(','));
                expect('}');
            }
            return m;
        }
        if (take('[')) {
            List<Object> l = new ArrayList<>();
            if (!take(']')) {
                do {
                    l.add(value());
                } while (take(','));
                expect(']');
            }
            return l;
        }
        if (s.startsWith("\"", skip())) {
            return string();
        }
        for (Object lit : new Object[] { true, false, null }) {
            if (s.startsWith(String.valueOf(lit), i)) {
                i += String.valueOf(lit).length();
                return lit;
            }
        }
        int start = i;
        // Any run of sign, digit, dot and exponent characters is read as a number, so text that
        // standard JSON forbids is accepted here: "01" becomes the Long 1 and "+1" becomes the
        // Double 1.0. A reader that follows the JSON standard rejects both.
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        String n = s.substring(start, i);
        if (n.isEmpty()) {
            throw new IllegalArgumentException("JSON: unexpected character at " + i);
        }
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            if (c == '\\') {
                c = s.charAt(i++);
                int k = "nrtbf".indexOf(c);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                } else if (k >= 0) {
                    c = "\n\r\t\b\f".charAt(k);
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            String sep = "{";
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                b.append(sep);
                write(b, e.getKey());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (v instanceof List) {
            String sep = "[";
            for (Object o : (List<Object>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }
}
