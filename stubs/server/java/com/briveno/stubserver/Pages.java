/*
 * Stand-in for the store's server, for local runs and tests (not the real service).
 * The web pages, as plain HTML: the home page html/index_new (one link per AppStoreJS bridge
 * call, its JSON argument in the link and in data-params), the VIP centre pages, the shop's
 * payment page (always unpaid) and the notice page.
 */
package com.briveno.stubserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds each web page as plain HTML from the shared Store, holding a lock on that Store object so
 * that the pages read the catalogue, scores and score log while no other request changes them;
 * handle chooses a page by route and returns null for any other route. The payment page takes no
 * payment, so a paid app stays unpaid however often it is opened.
 */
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

    private static J info(String type, String title, int sort, J params) {
        return J.of("title", title, "sort", (long) sort, "type", type, "params", params);
    }

    private static String bridge(String title, J arg) {
        String json = Json.write(arg);
        String js = "javascript:AppStoreJS.goView('" + json.replace("\\", "\\\\").replace("'", "\\'") + "')";
        return "<li><a class=\"bridge\" data-call=\"goView\" data-type=\"" + esc(arg.o("current_info").s("type"))
                + "\" data-params=\"" + esc(json) + "\" href=\"" + esc(js) + "\">" + esc(title) + "</a></li>\n";
    }

    /** The home page: one link per entry of catalog "home". */
    private static String home(Store st) {
        StringBuilder b = new StringBuilder("<ul>\n");
        for (J h : st.cat.<J>l("home")) {
            String type = h.s("type");
            String title = h.s("title");
            J cur;
            J arg = J.of("from", "home", "current_info", null, "current_sort", 0L, "list", new ArrayList<>());
            if (type.equals("login")) {
                b.append("<li><a class=\"bridge\" data-call=\"login\" href=\"javascript:AppStoreJS.login()\">")
                        .append(esc(title)).append("</a></li>\n");
                continue;
            } else if (type.equals("app_list")) {
                cur = info(type, title, 0, J.of("load", h.s("load")));
            } else if (type.equals("app_slip")) {
                List<Object> slips = new ArrayList<>();
                for (J sl : h.<J>l("slips")) {
                    slips.add(info(type, sl.s("title"), (int) sl.n("sort"), J.of("load", sl.s("load"))));
                }
                cur = (J) slips.get(0);
                arg.put("list", slips);
                // the tab opened first, counted from 1 (HomeSubFragment shows page current_sort - 1)
                arg.put("current_sort", 1L);
            } else if (type.equals("rank")) {
                cur = info(type, title, 0, J.of("rank_type", h.get("rank_type")));
            } else if (type.equals("cate_list")) {
                cur = info(type, title, 0, J.of("cate_type", h.get("cate_type")));
            } else {
                J a = st.app(h.s("appid"));
                cur = info(type, title, 0, J.of("appid", h.s("appid"), "packageName", a == null ? "" : a.s("package")));
            }
            arg.put("current_info", cur);
            b.append(bridge(title, arg));
        }
        return page("应用商店", b.append("</ul>\n").toString());
    }

    private static String vip(Store st, Req q) {
        String what = q.route.substring("vipcenter/".length());
        StringBuilder b = new StringBuilder();
        J rules = st.cat.o("scores");
        if (what.equals("actinfo") || what.equals("actmore")) {
            b.append("<ul>\n");
            for (J a : st.cat.<J>l("activities")) {
                b.append("<li><b>").append(esc(a.s("title"))).append("</b> ").append(esc(a.s("content"))).append("</li>\n");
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
            return page("兑换规则", "<p>每日签到得 " + rules.n("signin") + " 积分，分享应用得 "
                    + rules.n("share") + " 积分。积分可在兑换页面兑换礼品。</p>\n");
        }
        if (what.startsWith("exchange")) {
            return page("积分兑换", "<p>暂无可兑换的礼品。</p>\n");
        }
        return null;
    }

    /** The shop's payment page: this stand-in takes no payment, the app stays unpaid. */
    private static String shop(Store st, Req q) {
        J a = st.app(q.p("appid"));
        String name = a == null ? "未知应用" : a.s("name");
        String price = a == null ? "0.00" : a.s("price");
        return page("支付", "<p class=\"app\">" + esc(name) + "</p>\n<p class=\"price\">￥" + esc(price)
                + "</p>\n<p class=\"state\">未支付：此处不提供支付服务。</p>\n"
                + "<p><a href=\"javascript:jsExtend.goBack()\">返回</a> <a href=\"javascript:jsExtend.quit()\">关闭</a></p>\n");
    }

    private static String notice(Store st) {
        J nt = st.cat.o("notice");
        return page(nt.s("title"), "<p>" + esc(nt.s("content")) + "</p>\n<p>" + esc(nt.s("puttime")) + "</p>\n");
    }
}
