/*
 * Stand-in for the store's server, for local runs and tests (not the real service).
 * The catalogue routes: every answer is computed from catalog.json and the request, in the
 * envelope and with the field names that the client's HTTParser reads. Device sessions,
 * favourites, downloads and feedback live in memory. Request field names are those of the
 * client's ConstantValues key arrays ("uid", "sid", "pid", "cat1", "page", "pagesize", "sort"...).
 */
package com.briveno.stubserver;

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

/**
 * Answers the store's JSON routes from catalog.json and keeps every session, account, favourite,
 * download, score and feedback record only in memory, so all of it starts again from the catalogue
 * each time the process starts. handle is synchronized on the instance, and Pages locks the same
 * object, so a page never reads state that a route is halfway through changing; a route that
 * handle does not know goes on to Accounts.handle.
 */
final class Store {

    final J cat;
    final List<J> apps;
    /** The client itself as an app (catalog "client"): pid "1", for the self-update download. */
    final J client;

    // in memory
    private final Map<String, String> deviceUids = new HashMap<>();
    private final Map<String, String> deviceSessions = new HashMap<>();
    private final Map<String, String> downloadIds = new HashMap<>();
    private final Map<String, Long> downloadsDone = new HashMap<>();
    private final Map<String, Set<String>> favourites = new HashMap<>();
    private final Map<String, Integer> starts = new HashMap<>();
    final List<J> feedback = new ArrayList<>();
    /** Old (passport) accounts by userid; cloud sessions sid -> userid; password-reset mobiles. */
    final Map<String, J> oldUsers = new LinkedHashMap<>();
    final Map<String, String> cloudSessions = new HashMap<>();
    final Set<String> forgetSent = new HashSet<>();
    final Set<String> forgetChecked = new HashSet<>();
    /** New (oauth) accounts by userid; tokens -> userid; mobiles sent / checked by SMS. */
    final Map<String, J> newUsers = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Set<String> smsSent = new HashSet<>();
    final Set<String> smsChecked = new HashSet<>();
    final Map<String, Long> scores = new HashMap<>();
    final Map<String, List<String>> scoreLog = new HashMap<>();
    final Map<String, LocalDate> signins = new HashMap<>();
    private int counter = 1000;

    /**
     * Starts with exactly one passport account and one oauth account, both fixed in the catalogue,
     * and gives the oauth account the catalogue's starting score; any other account exists only
     * once a request has created it.
     */
    Store(J catalog) {
        cat = catalog;
        apps = cat.l("apps");
        client = cat.o("client");
        J old = cat.o("account");
        oldUsers.put(old.s("userid"), old);
        J nu = cat.o("oauth_account");
        newUsers.put(nu.s("userid"), nu);
        scores.put(nu.s("userid"), nu.n("score"));
    }

    // ---------------------------------------------------------------- catalogue helpers

    J app(String pid) {
        return pid.equals("1") ? client : J.find(apps, "appid", pid);
    }

    /** File name of an app's APK, served under /apk/. */
    static String apkName(J a) {
        return a.containsKey("filename") ? a.s("filename") : a.s("package") + "-" + a.s("versionname") + ".apk";
    }

    synchronized long downloads(J a) {
        return a.n("downloads") + downloadsDone.getOrDefault(a.s("appid"), 0L);
    }

    static boolean paid(J a) {
        try {
            return Double.parseDouble(a.s("price")) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The standard list item (APP) that the list parsers read. */
    J item(J a) {
        return J.of("appid", a.s("appid"), "logo_url", a.s("icon"), "appname", a.s("name"),
                "packagename", a.s("package"), "authorname", a.o("author").s("name"), "price", a.s("price"),
                "version", a.s("versioncode"), "appver", a.s("versionname"), "slogan", a.s("slogan"),
                "filesize", a.n("size"), "downloadcount", downloads(a));
    }

    /**
     * Apps of a category value: a load (catalog "loads"), a group (cate_tool), a sub-category
     * (tool_system), an album, or "group|sub"; "", "search" and "all" select everything, an
     * unknown name nothing. sort[0] receives the load's own order.
     */
    List<J> select(String value, String[] sort) {
        List<J> out = new ArrayList<>(apps);
        for (String part : value.split("\\|")) {
            out = filter(out, part.trim(), sort);
        }
        return out;
    }

    private List<J> filter(List<J> in, String part, String[] sort) {
        if (part.isEmpty() || part.equals("search") || part.equals("all")) {
            return in;
        }
        J load = cat.o("loads").o(part);
        if (!load.isEmpty()) {
            sort[0] = load.s("sort");
            return filter(in, load.s("cate"), sort);
        }
        List<J> out = new ArrayList<>();
        J album = J.find(cat.l("albums"), "id", part);
        if (album != null) {
            for (String pid : album.<String>l("apps")) {
                if (in.contains(app(pid))) {
                    out.add(app(pid));
                }
            }
            return out;
        }
        J group = J.find(cat.l("categories"), "id", part);
        for (J a : in) {
            if (a.s("category").equals(part) || (group != null && J.find(group.l("subs"), "id", a.s("category")) != null)) {
                out.add(a);
            }
        }
        return out;
    }

    /** Orders by the request's sort (or the load's when it is "default"): download, new, rate, name. */
    List<J> sort(List<J> in, Req q, String loadSort) {
        String sort = q.p("sort").isEmpty() || q.p("sort").equals("default") ? loadSort : q.p("sort");
        List<J> out = new ArrayList<>(in);
        Collator zh = Collator.getInstance(Locale.CHINA);
        if (sort.equals("download")) {
            out.sort(Comparator.comparingLong((J a) -> downloads(a)).reversed());
        } else if (sort.equals("new")) {
            out.sort(Comparator.comparing((J a) -> a.s("updated")).reversed());
        } else if (sort.equals("rate")) {
            out.sort(Comparator.comparingDouble((J a) -> ((Number) a.get("rating")).doubleValue()).reversed());
        } else if (sort.equals("name")) {
            out.sort((x, y) -> zh.compare(x.s("name"), y.s("name")));
        }
        return out;
    }

    List<J> items(List<J> apps) {
        List<J> out = new ArrayList<>();
        for (J a : apps) {
            out.add(item(a));
        }
        return out;
    }

    /** One page of a list: page from 1, page size 20 by default, paging "no" gives all. */
    static J page(List<J> all, Req q) {
        int size = q.num("pagesize", 20);
        int page = Math.max(1, q.num("page", 1));
        if (size <= 0 || q.p("paging").equalsIgnoreCase("no")) {
            size = Math.max(1, all.size());
            page = 1;
        }
        int total = all.size();
        int from = Math.min(total, (page - 1) * size);
        return J.of("page", (long) page, "pagetotal", (long) (total + size - 1) / size, "pagesize", (long) size,
                "total", (long) total, "list", new ArrayList<>(all.subList(from, Math.min(total, from + size))));
    }

    // ---------------------------------------------------------------- envelopes

    static J ok(Object data) {
        return J.of("error", 0L, "data", data);
    }

    static J err(String errno, String msg) {
        return J.of("error", 1L, "errno", errno, "errmsg", msg, "msg", msg);
    }

    static J openOk(Object data) {
        return J.of("error_code", 0L, "data", data);
    }

    static J openErr(long code, String msg) {
        return J.of("error_code", code, "error_msg", msg);
    }

    /** The old "proto" envelope; a failure carries errno / errmsg. */
    static J legacy(Req q, String errno, String msg) {
        J m = J.of("proto", (long) q.num("proto", 0), "reqsuccess", errno == null);
        return errno == null ? m : m.with("errno", errno, "errmsg", msg);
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

    String newId(String prefix) {
        return prefix + (++counter) + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    // ---------------------------------------------------------------- routes

    /** Answers a JSON route, or null when the route is none of them. */
    synchronized J handle(Req q) {
        String[] loadSort = { "default" };
        J a = app(q.p("pid"));
        switch (q.route) {
        case "auth/login": {
            String imei = q.p("imei");
            String uid = deviceUids.computeIfAbsent(imei, k -> String.valueOf(10001 + deviceUids.size()));
            String sid = newId("s");
            deviceSessions.put(sid, uid);
            J d = cat.o("device");
            return ok(J.of("uid", uid, "status", true, "sid", sid, "picks", d.n("picks"), "eula", d.n("eula"),
                    "picksoft_time", d.s("picksoft_time"), "picksoft_interval", d.n("picksoft_interval")));
        }
        case "version/index":
            return ok(J.of("filename", client.s("filename"), "appver", client.s("versionname"),
                    "versioncode", client.n("versioncode"), "size", client.n("size"), "explain", client.s("explain")));
        case "app/getnotice": {
            J nt = cat.o("notice");
            List<Object> data = new ArrayList<>();
            data.add(J.of("content", nt.s("content"), "puttime", nt.s("puttime"), "title", nt.s("title"),
                    "url", nt.s("url"), "newurl", nt.s("newurl")));
            return J.of("error", 0L, "phoneid", cat.o("device").s("phoneid"), "phonename", cat.o("device").s("phonename"),
                    "data", data);
        }
        case "jk_addapk.php":
            return J.of("ok", "1", "startnum", String.valueOf(starts.merge(q.p("imei"), 1, Integer::sum)), "nexttime", "86400");
        case "app/list": {
            List<J> sel = sort(select(q.p("cat1"), loadSort), q, loadSort[0]);
            J data = page(items(sel), q);
            List<Object> ads = new ArrayList<>();
            for (J x : sel) {
                if (data.n("page") == 1 && x.containsKey("banner") && ads.size() < 3) {
                    ads.add(J.of("softid", x.s("appid"), "img", x.s("banner"), "name", x.s("name")));
                }
            }
            return ok(data.with("ad", ads));
        }
        case "app/category":
            return category(q.p("load"));
        case "ad/picks": {
            List<J> sel = new ArrayList<>();
            for (String pid : cat.<String>l("picks")) {
                sel.add(app(pid));
            }
            return ok(page(items(sel), q));
        }
        case "app/searchtip": {
            List<Object> out = new ArrayList<>();
            for (String w : cat.<String>l("hotwords")) {
                if (out.size() < q.num("count", 10)) {
                    out.add(J.of("appname", w));
                }
            }
            return ok(J.of("list", out));
        }
        case "app/search":
            return search(q);
        case "appdetails/index":
            return a == null || a == client ? err("e05", "应用不存在") : detail(a);
        case "market": {
            J m = J.find(apps, "package", q.p("packagename"));
            return m == null ? err("e05", "应用不存在") : ok(J.of("appid", m.s("appid")));
        }
        case "appdetails/addfavor":
        case "appdetails/delfavor": {
            if (a == null || a == client) {
                return err("e05", "应用不存在");
            }
            Set<String> favs = favourites.computeIfAbsent(q.p("uid"), k -> new HashSet<>());
            if (q.route.endsWith("addfavor")) {
                boolean added = favs.add(a.s("appid"));
                return ok(J.of("msg", added ? "收藏成功" : "已经收藏过了", "result", added ? "1" : "0"));
            }
            boolean removed = favs.remove(a.s("appid"));
            return ok(J.of("errmsg", removed ? "已取消收藏" : "没有收藏这个应用", "result", removed ? "1" : "0"));
        }
        case "download/index":
            return a == null ? err("e05", "应用不存在") : download(a);
        case "download/callback": {
            String pid = downloadIds.get(q.p("downloadid"));
            if (pid == null || !pid.equals(q.p("pid"))) {
                return err("e07", "下载记录不存在");
            }
            if (q.p("status").equals("downloaded")) {
                downloadIds.remove(q.p("downloadid"));
                // The count goes up only on a callback whose status is "downloaded"; that callback
                // also removes the downloadid, so sending the same callback twice gives e07 and is
                // not counted a second time.
                downloadsDone.merge(pid, 1L, Long::sum);
            }
            return J.of("error", 0L);
        }
        case "app/update":
            return update(q);
        case "payment/alipayorder": {
            // the secure-pay order for a paid app; the shop still answers unpaid afterwards
            J pa = app(q.p("appid"));
            if (pa == null || !paid(pa) || q.p("userid").isEmpty()) {
                return err("e05", "订单无法生成");
            }
            return ok(J.of("ordernumber", newId("o"), "appdesc", pa.s("description"), "appname", pa.s("name")));
        }
        case "feedback/add":
            if (q.p("content").isEmpty()) {
                return err("e09", "反馈内容不能为空");
            }
            feedback.add(J.of("uid", q.p("uid"), "ua", q.p("ua"), "content", q.p("content")));
            return ok(J.of("result", true, "msg", "感谢您的反馈"));
        default:
            return Accounts.handle(this, q);
        }
    }

    /** Sub-categories of a group (cate_tool, cate_game), or the albums (cate_album). */
    private J category(String load) {
        List<J> subs;
        if (load.startsWith("cate_album")) {
            subs = cat.l("albums");
        } else {
            J g = J.find(cat.l("categories"), "id", load);
            if (g == null) {
                return err("e06", "没有这个分类");
            }
            subs = g.l("subs");
        }
        List<Object> out = new ArrayList<>();
        for (J c : subs) {
            out.add(J.of("catename", c.s("name"), "banner", "banner/" + c.s("id") + ".png", "cateinternal", c.s("id"),
                    "total", String.valueOf(select(c.s("id"), new String[1]).size()), "catedesc", c.s("desc")));
        }
        return ok(out);
    }

    private J search(Req q) {
        String kw = q.p("keyword").toLowerCase(Locale.ROOT);
        if (kw.isEmpty()) {
            return err("e08", "请输入搜索关键词");
        }
        String[] loadSort = { "default" };
        List<J> sel = new ArrayList<>();
        for (J a : select(q.p("cat1"), loadSort)) {
            String text = String.join("\n", a.s("name"), a.s("package"), a.s("slogan"), a.s("description"),
                    a.o("author").s("name"));
            if (text.toLowerCase(Locale.ROOT).contains(kw)) {
                sel.add(a);
            }
        }
        return ok(page(items(sort(sel, q, loadSort[0])), q));
    }

    private J detail(J a) {
        J au = a.o("author");
        List<String> shots = new ArrayList<>(a.l("screenshots"));
        while (shots.size() < 3) {
            shots.add("");
        }
        return ok(J.of("appid", a.s("appid"), "downloads", downloads(a), "logo_url", a.s("icon"),
                "author", J.of("author_id", au.s("id"), "author_name", au.s("name"), "author_url", au.s("url"),
                        "author_email", au.s("email"), "author_phone", au.s("phone")),
                "filesize", a.n("size"), "packagename", a.s("package"), "appver", a.s("versionname"),
                "version", a.s("versioncode"), "filename", apkName(a), "appname", a.s("name"),
                "appshortdesc", a.s("description"), "slogan", a.s("slogan"), "price", a.s("price"),
                "appeula", cat.s("eula"), "screenshot1", shots.get(0), "screenshot2", shots.get(1),
                "screenshot3", shots.get(2)));
    }

    /** The download address; a paid app stays unpaid (payment always answers unpaid). */
    private J download(J a) {
        J d = J.of("appid", a.s("appid"), "eulastat", "1", "packagename", a.s("package"),
                "appsize", a.s("size"), "filename", apkName(a));
        // A paid app never gets a download address or downloadid here, because no payment can ever
        // be recorded, so its download count can rise only through the catalogue's own figure.
        if (paid(a)) {
            return ok(d.with("payed", "false", "popupurl", "?r=payment/index", "location", ""));
        }
        String id = newId("d");
        downloadIds.put(id, a.s("appid"));
        return ok(d.with("payed", "true", "version", a.s("versioncode"), "location", "apk/" + apkName(a),
                "downloadid", id));
    }

    /** Installed packages "pkg,versionName,versionCode|..." against the catalogue versions. */
    private J update(Req q) {
        List<J> out = new ArrayList<>();
        for (String one : q.p("softinfo").split("\\|")) {
            String[] f = one.split(",");
            J a = f.length < 3 ? null : J.find(apps, "package", f[0].trim());
            if (a != null && f[2].trim().matches("\\d+") && a.n("versioncode") > Long.parseLong(f[2].trim())) {
                out.add(J.of("appid", a.s("appid"), "logo_url", a.s("icon"), "appname", a.s("name"),
                        "filename", apkName(a), "packagename", a.s("package"), "appsize", a.s("size"),
                        "version", a.s("versioncode"), "appver", a.s("versionname"),
                        "appstat", paid(a) ? "unpayed" : "payed"));
            }
        }
        return ok(page(out, q).get("list"));
    }

    void addScore(String userid, long add, String why) {
        scores.merge(userid, add, Long::sum);
        scoreLog.computeIfAbsent(userid, k -> new ArrayList<>()).add(LocalDate.now() + " " + why + " +" + add);
    }
}
