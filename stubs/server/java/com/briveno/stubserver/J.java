/*
 * Stand-in for the store's server, for local runs and tests (not the real service).
 * A JSON object with typed getters; Json.parse builds these and Json.write writes them.
 */
package com.briveno.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings("unchecked")
final class J extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** An object from key / value pairs: J.of("a", 1L, "b", "x"). */
    static J of(Object... kv) {
        return new J().with(kv);
    }

    J with(Object... kv) {
        for (int k = 0; k + 1 < kv.length; k += 2) {
            put((String) kv[k], kv[k + 1]);
        }
        return this;
    }

    /** The value as text; "" when absent. */
    String s(String k) {
        Object v = get(k);
        return v == null ? "" : v.toString();
    }

    long n(String k) {
        Object v = get(k);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    /** The object under k; an empty one when absent. */
    J o(String k) {
        Object v = get(k);
        return v instanceof J ? (J) v : new J();
    }

    /** The list under k; an empty one when absent. */
    <T> List<T> l(String k) {
        Object v = get(k);
        return v instanceof List ? (List<T>) v : new ArrayList<>();
    }

    /** The first object of a list whose key holds the value, or null. */
    static J find(List<J> list, String key, String value) {
        for (J m : list) {
            if (m.s(key).equals(value)) {
                return m;
            }
        }
        return null;
    }
}
