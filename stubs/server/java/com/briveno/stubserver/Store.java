/*
 * Stand-in for the store's server, for local runs and tests (not the real service).
 * The JSON routes: every answer is computed from catalog.json and the request, in the envelope
 * and with the field names that the client's HTTParser reads. Users, sessions, favourites,
 * feedback, sign-ins and scores live in memory. Request field names are those of the client's
 * ConstantValues key arrays ("uid", "sid", "pid", "cat1", "page", "pagesize", "sort", ...).
 */
package com.briveno.stubserver;

import static com.briveno.stubserver.Json.obj;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("unchecked")
final class Store {

    final Map<String, Object> cat;
    final List<Map<String, Object>> apps;

    // in-memory state
    private final Map<String, String> deviceUids = new HashMap<>();
    private final Map<String, String> deviceSessions = new HashMap<>();
    private final Map<String, String> downloadIds = new HashMap<>();
    private final Map<String, Long> downloadsDone = new HashMap<>();
    private final Map<String, Set<String>> favourites = new HashMap<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();
    private final Map<String, Integer> starts = new HashMap<>();
    /** Old (passport) accounts by userid, and their cloud sessions sid -> userid. */
    final Map<String, Map<String, Object>> oldUsers = new LinkedHashMap<>();
    private final Map<String, String> cloudSessions = new HashMap<>();
    final Set<String> forgetSent = new HashSet<>();
    final Set<String> forgetChecked = new HashSet<>();
    /** New (oauth) accounts by userid, tokens -> userid, mobiles sent / checked by SMS. */
    final Map<String, Map<String, Object>> newUsers = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Set<String> smsSent = new HashSet<>();
    final Set<String> smsChecked = new HashSet<>();
    final Map<String, Long> scores = new HashMap<>();
    final Map<String, List<String>> scoreLog = new HashMap<>();
    final Map<String, LocalDate> signins = new HashMap<>();
    private int counter = 1000;

    Store(Map<String, Object> catalog) {
        this.cat = catalog;
        this.apps = (List<Map<String, Object>>) catalog.get("apps");
        Map<String, Object> old = new LinkedHashMap<>(map(cat, "account"));
        old.put("mobilestatus", 1L);
        oldUsers.put(s(old, "userid"), old);
        Map<String, Object> nu = new LinkedHashMap<>(map(cat, "oauth_account"));
        newUsers.put(s(nu, "userid"), nu);
        scores.put(s(nu, "userid"), ((Number) nu.get("score")).longValue());
    }

    // ---------------------------------------------------------------- catalogue helpers

    static String s(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : v.toString();
    }

    static long n(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    static Map<String, Object> map(Map<String, Object> m, String k) {
        return (Map<String, Object>) m.get(k);
    }

    static <T> List<T> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? new ArrayList<>() : (List<T>) v;
    }

    /** The first map of a list whose key holds the value, or null. */
    static Map<String, Object> find(Object list, String key, String value) {
        for (Map<String, Object> m : (List<Map<String, Object>>) list) {
            if (s(m, key).equals(value)) {
                return m;
            }
        }
        return null;
    }

    Map<String, Object> app(String pid) {
        return find(apps, "appid", pid);
    }

    Map<String, Object> appByPackage(String pkg) {
        return find(apps, "package", pkg);
    }

    /** File name of an app's APK, served under /apk/. */
    static String apkName(Map<String, Object> a) {
        return s(a, "package") + "-" + s(a, "versionname") + ".apk";
    }

    synchronized long downloads(Map<String, Object> a) {
        Long extra = downloadsDone.get(s(a, "appid"));
        return n(a, "downloads") + (extra == null ? 0 : extra);
    }

    static boolean paid(Map<String, Object> a) {
        try {
            return Double.parseDouble(s(a, "price")) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The group (cate_tool, cate_game) that holds a sub-category, or null. */
    Map<String, Object> groupOfSub(String sub) {
        for (Map<String, Object> g : (List<Map<String, Object>>) cat.get("categories")) {
            if (find(g.get("subs"), "id", sub) != null) {
                return g;
            }
        }
        return null;
    }

    Map<String, Object> album(String id) {
        return find(cat.get("albums"), "id", id);
    }

    /** The standard list item (APP) that the list parsers read. */
    Map<String, Object> item(Map<String, Object> a) {
        return obj("appid", s(a, "appid"), "logo_url", s(a, "icon"), "appname", s(a, "name"),
                "packagename", s(a, "package"), "authorname", s(map(a, "author"), "name"),
                "price", s(a, "price"), "version", s(a, "versioncode"), "appver", s(a, "versionname"),
                "slogan", s(a, "slogan"), "filesize", n(a, "size"), "downloadcount", downloads(a));
    }

    List<Object> items(List<Map<String, Object>> l) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : l) {
            out.add(item(a));
        }
        return out;
    }

    /**
     * Apps of a category value: a load name (catalog "loads"), a group (cate_tool), a sub-category
     * (tool_system), an album, or "group|sub"; "", "search" and "all" select everything. An
     * unknown name selects nothing. sortOut[0] receives the load's own order.
     */
    List<Map<String, Object>> select(String value, String[] sortOut) {
        List<Map<String, Object>> out = new ArrayList<>(apps);
        for (String part : value.split("\\|")) {
            out = filter(out, part.trim(), sortOut);
        }
        return out;
    }

    private List<Map<String, Object>> filter(List<Map<String, Object>> in, String part, String[] sortOut) {
        if (part.isEmpty() || part.equals("search") || part.equals("all")) {
            return in;
        }
        Map<String, Object> load = map(map(cat, "loads"), part);
        if (load != null) {
            sortOut[0] = s(load, "sort");
            return filter(in, s(load, "cate"), sortOut);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> al = album(part);
        if (al != null) {
            for (String pid : (List<String>) al.get("apps")) {
                Map<String, Object> a = app(pid);
                if (a != null && in.contains(a)) {
                    out.add(a);
                }
            }
            return out;
        }
        for (Map<String, Object> a : in) {
            String sub = s(a, "category");
            Map<String, Object> g = groupOfSub(sub);
            if (sub.equals(part) || (g != null && s(g, "id").equals(part))) {
                out.add(a);
            }
        }
        return out;
    }

    /** Orders a list: download, new, rate, name; "default" / "" keeps catalogue order. */
    List<Map<String, Object>> sort(List<Map<String, Object>> l, String sort) {
        List<Map<String, Object>> out = new ArrayList<>(l);
        final Collator zh = Collator.getInstance(Locale.CHINA);
        if (sort.equals("download")) {
            out.sort(Comparator.comparingLong((Map<String, Object> a) -> downloads(a)).reversed());
        } else if (sort.equals("new")) {
            out.sort(Comparator.comparing((Map<String, Object> a) -> s(a, "updated")).reversed());
        } else if (sort.equals("rate")) {
            out.sort(Comparator.comparingDouble((Map<String, Object> a) -> ((Number) a.get("rating")).doubleValue()).reversed());
        } else if (sort.equals("name")) {
            out.sort((x, y) -> zh.compare(s(x, "name"), s(y, "name")));
        }
        return out;
    }

    /** Paging: page from 1, page size (default 20); paging "no" answers everything at once. */
    static Map<String, Object> page(List<Object> all, Req q) {
        int size = q.num("pagesize", 20);
        int page = Math.max(1, q.num("page", 1));
        if (size <= 0 || q.p("paging").equalsIgnoreCase("no")) {
            size = Math.max(1, all.size());
            page = 1;
        }
        int total = all.size();
        int pages = (total + size - 1) / size;
        int from = Math.min(total, (page - 1) * size);
        List<Object> slice = new ArrayList<>(all.subList(from, Math.min(total, from + size)));
        return obj("page", (long) page, "pagetotal", (long) pages, "pagesize", (long) size,
                "total", (long) total, "list", slice);
    }

    // ---------------------------------------------------------------- envelopes

    static Map<String, Object> ok(Object data) {
        return obj("error", 0L, "data", data);
    }

    static Map<String, Object> err(String errno, String msg) {
        return obj("error", 1L, "errno", errno, "errmsg", msg, "msg", msg);
    }

    static Map<String, Object> openOk(Object data) {
        return obj("error_code", 0L, "data", data);
    }

    static Map<String, Object> openErr(long code, String msg) {
        return obj("error_code", code, "error_msg", msg);
    }

    static Map<String, Object> legacy(Req q, boolean success) {
        long proto = q.num("proto", 0);
        return obj("proto", proto, "reqsuccess", success);
    }

    static Map<String, Object> legacyErr(Req q, String errno, String msg) {
        Map<String, Object> m = legacy(q, false);
        m.put("errno", errno);
        m.put("errmsg", msg);
        return m;
    }

    static String md5(String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId(String prefix) {
        return prefix + (++counter) + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    // ---------------------------------------------------------------- routes

    /** Answers a JSON route, or null when the route is not one of these. */
    synchronized Map<String, Object> handle(Req q) {
        switch (q.route) {
        // device session and start-up
        case "auth/login": return authLogin(q);
        case "version/index": return versionIndex();
        case "app/getnotice": return notice();
        case "jk_addapk.php": return addApk(q);
        // lists and categories
        case "app/list": return appList(q);
        case "app/category": return category(q);
        case "ad/picks": return picks(q);
        // search
        case "app/searchtip": return searchTip(q);
        case "app/search": return search(q);
        // detail, favourites
        case "appdetails/index": return detail(q);
        case "market": return market(q);
        case "appdetails/addfavor": return addFavour(q);
        case "appdetails/delfavor": return delFavour(q);
        // downloads and updates
        case "download/index": return downloadIndex(q);
        case "download/callback": return downloadCallback(q);
        case "app/update": return update(q);
        case "feedback/add": return feedback(q);
        default: return Accounts.handle(this, q);
        }
    }

    private Map<String, Object> authLogin(Req q) {
        String imei = q.p("imei").isEmpty() ? "0" : q.p("imei");
        String uid = deviceUids.get(imei);
        if (uid == null) {
            uid = String.valueOf(10000 + deviceUids.size() + 1);
            deviceUids.put(imei, uid);
        }
        String sid = newId("s");
        deviceSessions.put(sid, uid);
        Map<String, Object> d = map(cat, "device");
        return ok(obj("uid", uid, "status", true, "sid", sid, "picks", n(d, "picks"), "eula", n(d, "eula"),
                "picksoft_time", s(d, "picksoft_time"), "picksoft_interval", n(d, "picksoft_interval")));
    }

    private Map<String, Object> versionIndex() {
        Map<String, Object> c = map(cat, "client");
        return ok(obj("filename", s(c, "filename"), "appver", s(c, "versionname"),
                "versioncode", n(c, "versioncode"), "size", n(c, "size"), "explain", s(c, "explain")));
    }

    private Map<String, Object> notice() {
        Map<String, Object> nt = map(cat, "notice");
        Map<String, Object> d = map(cat, "device");
        List<Object> data = new ArrayList<>();
        data.add(obj("content", s(nt, "content"), "puttime", s(nt, "puttime"), "title", s(nt, "title"),
                "url", s(nt, "url"), "newurl", s(nt, "newurl")));
        return obj("error", 0L, "phoneid", s(d, "phoneid"), "phonename", s(d, "phonename"), "data", data);
    }

    private Map<String, Object> addApk(Req q) {
        String imei = q.p("imei");
        Integer count = starts.get(imei);
        count = count == null ? 1 : count + 1;
        starts.put(imei, count);
        return obj("ok", "1", "startnum", String.valueOf(count), "nexttime", "86400");
    }

    private Map<String, Object> appList(Req q) {
        String[] sort = { "default" };
        List<Map<String, Object>> sel = select(q.p("cat1"), sort);
        String order = q.p("sort").isEmpty() || q.p("sort").equals("default") ? sort[0] : q.p("sort");
        sel = sort(sel, order);
        Map<String, Object> data = page(items(sel), q);
        List<Object> ads = new ArrayList<>();
        if (n(data, "page") == 1) {
            for (Map<String, Object> a : sel) {
                if (a.containsKey("banner") && ads.size() < 3) {
                    ads.add(obj("softid", s(a, "appid"), "img", s(a, "banner"), "name", s(a, "name")));
                }
            }
        }
        data.put("ad", ads);
        return ok(data);
    }

    private Map<String, Object> category(Req q) {
        String load = q.p("load");
        List<Object> out = new ArrayList<>();
        String[] none = { "" };
        if (load.equals("cate_album") || load.startsWith("cate_album")) {
            for (Map<String, Object> al : (List<Map<String, Object>>) cat.get("albums")) {
                out.add(obj("catename", s(al, "name"), "banner", "banner/" + s(al, "id") + ".png",
                        "cateinternal", s(al, "id"), "total", String.valueOf(select(s(al, "id"), none).size()),
                        "catedesc", s(al, "desc")));
            }
            return ok(out);
        }
        Map<String, Object> g = find(cat.get("categories"), "id", load);
        if (g == null) {
            return err("e06", "没有这个分类");
        }
        for (Map<String, Object> c : (List<Map<String, Object>>) g.get("subs")) {
            out.add(obj("catename", s(c, "name"), "banner", "banner/" + s(c, "id") + ".png",
                    "cateinternal", s(c, "id"), "total", String.valueOf(select(s(c, "id"), none).size()),
                    "catedesc", s(c, "desc")));
        }
        return ok(out);
    }

    private Map<String, Object> picks(Req q) {
        List<Map<String, Object>> sel = new ArrayList<>();
        for (String pid : (List<String>) cat.get("picks")) {
            Map<String, Object> a = app(pid);
            if (a != null) {
                sel.add(a);
            }
        }
        return ok(page(items(sel), q));
    }

    private Map<String, Object> searchTip(Req q) {
        List<Object> out = new ArrayList<>();
        int count = q.num("count", 10);
        for (String w : (List<String>) cat.get("hotwords")) {
            if (out.size() < count) {
                out.add(obj("appname", w));
            }
        }
        return ok(obj("list", out));
    }

    private Map<String, Object> search(Req q) {
        String kw = q.p("keyword").toLowerCase(Locale.ROOT);
        if (kw.isEmpty()) {
            return err("e08", "请输入搜索关键词");
        }
        String[] sort = { "default" };
        List<Map<String, Object>> sel = new ArrayList<>();
        for (Map<String, Object> a : select(q.p("cat1"), sort)) {
            String text = (s(a, "name") + "\n" + s(a, "package") + "\n" + s(a, "slogan") + "\n"
                    + s(a, "description") + "\n" + s(map(a, "author"), "name")).toLowerCase(Locale.ROOT);
            if (text.contains(kw)) {
                sel.add(a);
            }
        }
        String order = q.p("sort").isEmpty() || q.p("sort").equals("default") ? sort[0] : q.p("sort");
        return ok(page(items(sort(sel, order)), q));
    }

    private Map<String, Object> detail(Req q) {
        Map<String, Object> a = app(q.p("pid"));
        if (a == null) {
            return err("e05", "应用不存在");
        }
        Map<String, Object> au = map(a, "author");
        List<String> shots = list(a, "screenshots");
        return ok(obj("appid", s(a, "appid"), "downloads", downloads(a), "logo_url", s(a, "icon"),
                "author", obj("author_id", s(au, "id"), "author_name", s(au, "name"), "author_url", s(au, "url"),
                        "author_email", s(au, "email"), "author_phone", s(au, "phone")),
                "filesize", n(a, "size"), "packagename", s(a, "package"), "appver", s(a, "versionname"),
                "version", s(a, "versioncode"), "filename", apkName(a), "appname", s(a, "name"),
                "appshortdesc", s(a, "description"), "slogan", s(a, "slogan"), "price", s(a, "price"),
                "appeula", s(cat, "eula"), "screenshot1", shots.size() > 0 ? shots.get(0) : "",
                "screenshot2", shots.size() > 1 ? shots.get(1) : "", "screenshot3", shots.size() > 2 ? shots.get(2) : ""));
    }

    private Map<String, Object> market(Req q) {
        Map<String, Object> a = appByPackage(q.p("packagename"));
        return a == null ? err("e05", "应用不存在") : ok(obj("appid", s(a, "appid")));
    }

    private Map<String, Object> addFavour(Req q) {
        if (app(q.p("pid")) == null) {
            return err("e05", "应用不存在");
        }
        Set<String> favs = favourites.computeIfAbsent(q.p("uid"), k -> new HashSet<>());
        boolean added = favs.add(q.p("pid"));
        return ok(obj("msg", added ? "收藏成功" : "已经收藏过了", "result", added ? "1" : "0"));
    }

    private Map<String, Object> delFavour(Req q) {
        if (app(q.p("pid")) == null) {
            return err("e05", "应用不存在");
        }
        Set<String> favs = favourites.get(q.p("uid"));
        boolean removed = favs != null && favs.remove(q.p("pid"));
        return ok(obj("errmsg", removed ? "已取消收藏" : "没有收藏这个应用", "result", removed ? "1" : "0"));
    }

    /** Download address. pid "1" is the client itself (self-update). Paid apps stay unpaid. */
    private Map<String, Object> downloadIndex(Req q) {
        String pid = q.p("pid");
        String name;
        String pkg;
        long size;
        String version;
        boolean mustPay;
        if (pid.equals("1")) {
            Map<String, Object> c = map(cat, "client");
            name = s(c, "filename");
            pkg = "com.briveno.mobile.appstore";
            size = n(c, "size");
            version = s(c, "versioncode");
            mustPay = false;
        } else {
            Map<String, Object> a = app(pid);
            if (a == null) {
                return err("e05", "应用不存在");
            }
            name = apkName(a);
            pkg = s(a, "package");
            size = n(a, "size");
            version = s(a, "versioncode");
            mustPay = paid(a);
        }
        Map<String, Object> d = obj("appid", pid, "eulastat", "1", "packagename", pkg,
                "appsize", String.valueOf(size), "filename", name);
        if (mustPay) {
            d.put("payed", "false");
            d.put("popupurl", "?r=payment/index");
            d.put("location", "");
        } else {
            String id = newId("d");
            downloadIds.put(id, pid);
            d.put("payed", "true");
            d.put("version", version);
            d.put("location", "apk/" + name);
            d.put("downloadid", id);
        }
        return ok(d);
    }

    private Map<String, Object> downloadCallback(Req q) {
        String pid = downloadIds.get(q.p("downloadid"));
        if (pid == null || !pid.equals(q.p("pid"))) {
            return err("e07", "下载记录不存在");
        }
        if (q.p("status").equals("downloaded") && downloadIds.remove(q.p("downloadid")) != null) {
            downloadsDone.merge(pid, 1L, Long::sum);
        }
        return obj("error", 0L);
    }

    /** Installed packages "pkg,versionName,versionCode|..." against the catalogue versions. */
    private Map<String, Object> update(Req q) {
        List<Object> out = new ArrayList<>();
        for (String one : q.p("softinfo").split("\\|")) {
            String[] f = one.split(",");
            if (f.length < 3) {
                continue;
            }
            Map<String, Object> a = appByPackage(f[0].trim());
            long installed;
            try {
                installed = Long.parseLong(f[2].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (a != null && n(a, "versioncode") > installed) {
                out.add(obj("appid", s(a, "appid"), "logo_url", s(a, "icon"), "appname", s(a, "name"),
                        "filename", apkName(a), "packagename", s(a, "package"), "appsize", s(a, "size"),
                        "version", s(a, "versioncode"), "appver", s(a, "versionname"),
                        "appstat", paid(a) ? "unpayed" : "payed"));
            }
        }
        return ok(page(out, q).get("list"));
    }

    private Map<String, Object> feedback(Req q) {
        if (q.p("content").isEmpty()) {
            return err("e09", "反馈内容不能为空");
        }
        feedback.add(obj("uid", q.p("uid"), "ua", q.p("ua"), "content", q.p("content")));
        return ok(obj("result", true, "msg", "感谢您的反馈"));
    }

    // ---------------------------------------------------------------- shared with Accounts

    String newSession(String userid) {
        String sid = newId("c");
        cloudSessions.put(sid, userid);
        return sid;
    }

    boolean cloudSession(String sid, String userid) {
        return !userid.isEmpty() && userid.equals(cloudSessions.get(sid));
    }

    String newToken(String userid) {
        String t = newId("t");
        tokens.put(t, userid);
        return t;
    }

    String nextUserId(Map<String, Map<String, Object>> users) {
        long max = 0;
        for (String id : users.keySet()) {
            max = Math.max(max, Long.parseLong(id));
        }
        return String.valueOf(max + 1);
    }

    void addScore(String userid, long add, String why) {
        scores.merge(userid, add, Long::sum);
        scoreLog.computeIfAbsent(userid, k -> new ArrayList<>()).add(LocalDate.now() + " " + why + " +" + add);
    }
}
