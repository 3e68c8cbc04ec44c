/*
 * Stand-in for the store's server, for local runs and tests (not the real service).
 * The web pages, as plain HTML: the home page html/index_new (one link per AppStoreJS bridge
 * call, its JSON argument in the link and in data-params), the VIP centre pages, the shop's
 * payment page (always unpaid) and the notice page.
 */
package com.briveno.stubserver;

import static com.briveno.stubserver.Json.obj;
import static com.briveno.stubserver.Store.s;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class Pages {

    private Pages() {
    }

    static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n<h1>"
                + esc(title) + "</h1>\n" + body + "</body></html>\n";
    }

    /** Answers a page route, or null. */
    static String handle(Store st, Req q) {
        String r = q.route;
        synchronized (st) {
            if (r.equals("html/index_new")) {
                return home(st);
            }
            if (r.startsWith("vipcenter/")) {
                return vip(st, q);
            }
            if (r.startsWith("payment/")) {
                return shop(st, q);
            }
            if (r.startsWith("notice/")) {
                return notice(st);
            }
        }
        return null;
    }

    private static Map<String, Object> info(String type, String title, int sort, Map<String, Object> params) {
        return obj("title", title, "sort", (long) sort, "type", type, "params", params);
    }

    private static String bridge(String title, Map<String, Object> arg) {
        String json = Json.write(arg);
        String js = "javascript:AppStoreJS.goView('" + json.replace("\\", "\\\\").replace("'", "\\'") + "')";
        return "<li><a class=\"bridge\" data-call=\"goView\" data-type=\"" + esc(s(Store.map(arg, "current_info"), "type"))
                + "\" data-params=\"" + esc(json) + "\" href=\"" + esc(js) + "\">" + esc(title) + "</a></li>\n";
    }

    /** The home page: one link per entry of catalog "home". */
    private static String home(Store st) {
        StringBuilder b = new StringBuilder("<ul>\n");
        for (Map<String, Object> h : (List<Map<String, Object>>) st.cat.get("home")) {
            String type = s(h, "type");
            String title = s(h, "title");
            Map<String, Object> cur;
            Map<String, Object> arg = obj("from", "home", "current_info", null, "current_sort", 0L, "list", new ArrayList<>());
            if (type.equals("login")) {
                b.append("<li><a class=\"bridge\" data-call=\"login\" href=\"javascript:AppStoreJS.login()\">")
                        .append(esc(title)).append("</a></li>\n");
                continue;
            } else if (type.equals("app_list")) {
                cur = info(type, title, 0, obj("load", s(h, "load")));
            } else if (type.equals("app_slip")) {
                List<Object> slips = new ArrayList<>();
                for (Map<String, Object> sl : (List<Map<String, Object>>) h.get("slips")) {
                    slips.add(info(type, s(sl, "title"), (int) Store.n(sl, "sort"), obj("load", s(sl, "load"))));
                }
                cur = (Map<String, Object>) slips.get(0);
                arg.put("list", slips);
            } else if (type.equals("rank")) {
                cur = info(type, title, 0, obj("rank_type", h.get("rank_type")));
            } else if (type.equals("cate_list")) {
                cur = info(type, title, 0, obj("cate_type", h.get("cate_type")));
            } else {
                Map<String, Object> a = st.app(s(h, "appid"));
                cur = info(type, title, 0, obj("appid", s(h, "appid"), "packageName", s(a, "package")));
            }
            arg.put("current_info", cur);
            b.append(bridge(title, arg));
        }
        return page("应用商店", b.append("</ul>\n").toString());
    }

    private static String vip(Store st, Req q) {
        String what = q.route.substring("vipcenter/".length());
        StringBuilder b = new StringBuilder();
        Map<String, Object> rules = Store.map(st.cat, "scores");
        if (what.equals("actinfo") || what.equals("actmore")) {
            b.append("<ul>\n");
            for (Map<String, Object> a : (List<Map<String, Object>>) st.cat.get("activities")) {
                b.append("<li><b>").append(esc(s(a, "title"))).append("</b> ").append(esc(s(a, "content"))).append("</li>\n");
            }
            return page("活动", b.append("</ul>\n").toString());
        }
        if (what.equals("scorelist")) {
            String id = q.p("userid");
            b.append("<p>当前积分：").append(st.scores.getOrDefault(id, 0L)).append("</p>\n<ul>\n");
            for (String line : st.scoreLog.getOrDefault(id, new ArrayList<>())) {
                b.append("<li>").append(esc(line)).append("</li>\n");
            }
            return page("积分明细", b.append("</ul>\n").toString());
        }
        if (what.equals("exchangerule")) {
            return page("兑换规则", "<p>每日签到得 " + Store.n(rules, "signin") + " 积分，分享应用得 "
                    + Store.n(rules, "share") + " 积分。积分可在兑换页面兑换礼品。</p>\n");
        }
        if (what.startsWith("exchange")) {
            return page("积分兑换", "<p>暂无可兑换的礼品。</p>\n");
        }
        return null;
    }

    /** The shop's payment page: this stand-in takes no payment, the app stays unpaid. */
    private static String shop(Store st, Req q) {
        Map<String, Object> a = st.app(q.p("appid"));
        String name = a == null ? "未知应用" : s(a, "name");
        String price = a == null ? "0.00" : s(a, "price");
        return page("支付", "<p class=\"app\">" + esc(name) + "</p>\n<p class=\"price\">￥" + esc(price)
                + "</p>\n<p class=\"state\">未支付：此处不提供支付服务。</p>\n"
                + "<p><a href=\"javascript:jsExtend.goBack()\">返回</a> <a href=\"javascript:jsExtend.quit()\">关闭</a></p>\n");
    }

    private static String notice(Store st) {
        Map<String, Object> nt = Store.map(st.cat, "notice");
        return page(s(nt, "title"), "<p>" + esc(s(nt, "content")) + "</p>\n<p>" + esc(s(nt, "puttime")) + "</p>\n");
    }
}
