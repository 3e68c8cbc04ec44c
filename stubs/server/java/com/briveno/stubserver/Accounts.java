/*
 * Stand-in for the store's server, for local runs and tests (not the real service).
 * The account routes, a plain stand-in for the sign-in services: the old account (passport
 * client/login, regpost.php, checkreg.php, store/guest/*, store/account/*, modifyavatar,
 * user/buyedlist), the new one (oauth2/token, user/me, wap/account/*, wap/user/editpwd) and the
 * VIP centre (score, daily sign-in, share). No SMS is sent: the code is catalog "sms_code".
 * Callers hold the Store's lock.
 */
package com.briveno.stubserver;

import static com.briveno.stubserver.Store.legacy;
import static com.briveno.stubserver.Store.openErr;
import static com.briveno.stubserver.Store.openOk;

import java.time.LocalDate;
import java.util.ArrayList;

final class Accounts {

    private static final String MOBILE = "1\\d{10}";

    private Accounts() {
    }

    static J handle(Store st, Req q) {
        switch (q.route) {
        case "client/login": return passportLogin(st, q);
        case "regpost.php": return register(st, q);
        case "checkreg.php": {
            J u = st.oldUsers.get(q.p("userid"));
            if (u == null || !session(st, q.p("sid"), q.p("userid"))) {
                return legacy(q, "e10", "注册信息不存在");
            }
            // the stand-in takes the registration SMS as received
            u.put("mobilestatus", 1L);
            return legacy(q, null, null).with("userid", Long.parseLong(u.s("userid")), "status", 1L,
                    "mobilestatus", 1L, "mobilesignstatus", 1L, "nickname", u.s("nickname"));
        }
        case "store/guest/forgetsms":
            if (findOld(st, q.p("mobile")) == null) {
                return J.of("error", 1L, "msg", "该手机号未注册");
            }
            st.forgetSent.add(q.p("mobile"));
            return J.of("error", 0L, "msg", "验证码已发送");
        case "store/guest/forgetsmscheck":
            if (!st.forgetSent.contains(q.p("mobile")) || !q.p("code").equals(st.cat.s("sms_code"))) {
                return J.of("error", 1L, "msg", "验证码错误");
            }
            st.forgetChecked.add(q.p("mobile"));
            return J.of("error", 0L, "msg", "ok");
        case "store/guest/resetpassword": {
            J u = findOld(st, q.p("mobile"));
            if (u == null || !st.forgetChecked.contains(q.p("mobile"))) {
                return J.of("error", 1L, "msg", "请先验证手机号");
            }
            if (q.p("pwd").length() < 6 || !q.p("pwd").equals(q.p("repwd"))) {
                return J.of("error", 2L, "msg", "两次输入的密码不一致或少于 6 位");
            }
            u.put("password", q.p("pwd"));
            st.forgetChecked.remove(q.p("mobile"));
            return J.of("error", 0L, "msg", "ok");
        }
        case "store/account/index":
        case "store/account/modifypassword": {
            J u = session(st, q.p("sid"), q.p("userid")) ? st.oldUsers.get(q.p("userid")) : null;
            if (u == null) {
                return J.of("error", "1", "msg", "请重新登录");
            }
            if (q.route.endsWith("index")) {
                return J.of("error", "0", "data", J.of("userid", u.s("userid"), "email", u.s("email"),
                        "mobile", u.s("mobile"), "avatar_path", u.s("avatar_path"), "avatar", u.s("avatar"),
                        "nickname", u.s("nickname"), "balance", u.s("balance")));
            }
            if (!u.s("password").equals(q.p("oldpwd"))) {
                return J.of("error", "2", "msg", "原密码错误");
            }
            if (q.p("newpwd").length() < 6) {
                return J.of("error", "3", "msg", "新密码至少 6 位");
            }
            u.put("password", q.p("newpwd"));
            return J.of("error", "0", "msg", "ok");
        }
        case "android/settings/modifyavatar": {
            // multipart: the picture itself is not kept
            J u = session(st, q.part("sid"), q.part("userid")) ? st.oldUsers.get(q.part("userid")) : null;
            return u == null ? J.of("error", 1L, "msg", "请重新登录") : J.of("error", 0L, "data", J.of("path", icon(u)));
        }
        case "user/buyedlist":
            // payment always answers unpaid, so nothing has been bought
            return st.oldUsers.get(q.p("userid")) == null ? Store.err("e10", "用户不存在") : Store.ok(new ArrayList<>());
        case "oauth2/token": {
            J u = findNew(st, q.p("username"));
            if (u == null || !u.s("password").equals(q.p("password"))) {
                return openErr(1001, "用户名或密码错误");
            }
            String id = u.s("userid");
            String token = st.newId("t");
            // The token is stored with no expiry time, and nothing here ever removes an entry from
            // tokens, so user/me keeps accepting it after the 7200 seconds announced by
            // expires_in. Under OAuth 2.0, expires_in gives the token's lifetime in seconds, after
            // which it is no longer accepted. The refresh_token is not stored, and no route here
            // takes it.
            st.tokens.put(token, id);
            return openOk(J.of("access_token", token, "expires_in", 7200L, "token_type", "bearer", "scope", "basic",
                    "user_id", id, "refresh_token", st.newId("r")));
        }
        case "user/me": {
            String id = st.tokens.get(q.p("access_token"));
            return id == null ? openErr(401, "登录已失效，请重新登录")
                    : openOk(J.of("userid", id, "nickname", st.newUsers.get(id).s("nickname")));
        }
        case "wap/account/sendsms":
            if (!q.p("mobile").matches(MOBILE)) {
                return openErr(1, "手机号码格式不正确");
            }
            if (findNew(st, q.p("mobile")) != null) {
                return openErr(2, "该手机号已注册");
            }
            st.smsSent.add(q.p("mobile"));
            return openOk(J.of("account", q.p("mobile")));
        case "wap/account/checkmobilecode":
            if (!st.smsSent.contains(q.p("mobile")) || !q.p("code").equals(st.cat.s("sms_code"))) {
                return openErr(3, "验证码错误");
            }
            st.smsChecked.add(q.p("mobile"));
            return openOk(J.of("account", q.p("mobile")));
        case "wap/account/exampleappstore": return registerNew(st, q);
        case "wap/user/editpwd": {
            J u = st.newUsers.get(q.p("userid"));
            if (u == null || !u.s("password").equals(q.p("oldpwd"))) {
                return openErr(9, "原密码错误");
            }
            if (q.p("newpwd").length() < 6) {
                return openErr(7, "密码至少 6 位");
            }
            u.put("password", q.p("newpwd"));
            return openOk(J.of("userid", u.s("userid")));
        }
        case "vipcenter/activitycount":
            return openOk(J.of("num", String.valueOf(st.cat.l("activities").size())));
        case "vipcenter/getuserscore":
        case "vipcenter/signin":
        case "vipcenter/issignin":
        case "vipcenter/sharecallback": return vip(st, q);
        default: return null;
        }
    }

    private static boolean session(Store st, String sid, String userid) {
        return !userid.isEmpty() && userid.equals(st.cloudSessions.get(sid));
    }

    private static String newSession(Store st, String userid) {
        String sid = st.newId("c");
        st.cloudSessions.put(sid, userid);
        return sid;
    }

    private static J findOld(Store st, String account) {
        for (J u : st.oldUsers.values()) {
            if (!account.isEmpty() && (account.equals(u.s("mobile")) || account.equalsIgnoreCase(u.s("email"))
                    || account.equals(u.s("nickname")))) {
                return u;
            }
        }
        return null;
    }

    private static J findNew(Store st, String name) {
        for (J u : st.newUsers.values()) {
            if (!name.isEmpty() && (name.equals(u.s("mobile")) || name.equals(u.s("nickname")))) {
                return u;
            }
        }
        return null;
    }

    /** The avatar path as the client builds it: avatar_path + "50" + avatar. */
    private static String icon(J u) {
        return u.s("avatar_path") + "50" + u.s("avatar");
    }

    private static J passportLogin(Store st, Req q) {
        if (q.p("account").isEmpty()) {
            return J.of("error", 2L, "msg", "请输入帐号");
        }
        J u = findOld(st, q.p("account"));
        if (u == null || !u.s("password").equals(q.p("password"))) {
            return J.of("error", 1L, "msg", "帐号或密码错误");
        }
        J d = st.cat.o("device");
        return J.of("error", 0L, "msg", "ok", "sid", newSession(st, u.s("userid")), "uid", u.s("userid"),
                "phoneid", d.s("phoneid"), "phonename", d.s("phonename"), "platformid", d.s("platformid"),
                "data", J.of("userid", u.s("userid"), "status", 1L, "email", u.s("email"), "mobile", u.s("mobile"),
                        "mobilestatus", u.s("mobilestatus"), "emailstatus", u.s("email").isEmpty() ? "0" : "1",
                        "avatar", icon(u), "password", Store.md5(u.s("password")), "nickname", u.s("nickname"),
                        "contactstatus", 1L));
    }

    /** regpost.php: the errno values are the ones RegistActivity tells apart. */
    private static J register(Store st, Req q) {
        String mobile = q.p("mobile");
        String nick = q.p("nickname");
        if (!mobile.matches(MOBILE)) {
            return legacy(q, "e11", "手机号码格式不正确");
        }
        if (findOld(st, mobile) != null) {
            return legacy(q, "e14", "该手机号已注册");
        }
        if (nick.isEmpty() || nick.length() > 20) {
            return legacy(q, "e16", "昵称格式不正确");
        }
        if (findOld(st, nick) != null) {
            return legacy(q, "e18", "该昵称已被使用");
        }
        if (q.p("password").length() < 6) {
            return legacy(q, "e13", "密码至少 6 位");
        }
        String id = String.valueOf(1001 + st.oldUsers.size());
        st.oldUsers.put(id, J.of("userid", id, "mobile", mobile, "email", "", "nickname", nick,
                "password", q.p("password"), "avatar_path", st.cat.o("account").s("avatar_path"), "avatar", "/" + id + ".png",
                "balance", "0.00", "mobilestatus", 0L));
        return legacy(q, null, null).with("userid", Long.parseLong(id), "status", 1L, "mobilestatus", 0L,
                "sp_number", st.cat.s("sp_number"), "sp_content", "REG " + id, "sp_hint", "请发送短信完成手机验证",
                "sp_timeout", "60", "sid", newSession(st, id));
    }

    private static J registerNew(Store st, Req q) {
        String mobile = q.p("mobile");
        String nick = q.p("nickname");
        if (findNew(st, mobile) != null) {
            return openErr(2, "该手机号已注册");
        }
        if (!st.smsChecked.contains(mobile)) {
            return openErr(6, "请先验证手机号");
        }
        if (nick.isEmpty() || nick.length() > 20) {
            return openErr(4, "昵称格式不正确");
        }
        if (findNew(st, nick) != null) {
            return openErr(5, "该昵称已被使用");
        }
        if (q.p("pwd").length() < 6) {
            return openErr(7, "密码至少 6 位");
        }
        String id = String.valueOf(2001 + st.newUsers.size());
        st.newUsers.put(id, J.of("userid", id, "nickname", nick, "mobile", mobile, "password", q.p("pwd")));
        st.scores.put(id, 0L);
        st.smsChecked.remove(mobile);
        return openOk(J.of("userid", id));
    }

    /** userid plus sign = md5("crossmoappstore" + userid), as the client signs them. */
    private static J vip(Store st, Req q) {
        String id = q.p("userid");
        if (st.newUsers.get(id) == null || !Store.md5("crossmoappstore" + id).equalsIgnoreCase(q.p("sign"))) {
            return openErr(10, "请先登录");
        }
        J rules = st.cat.o("scores");
        boolean today = LocalDate.now().equals(st.signins.get(id));
        switch (q.route) {
        case "vipcenter/getuserscore":
            return openOk(J.of("score", String.valueOf(st.scores.getOrDefault(id, 0L))));
        case "vipcenter/issignin":
            return openOk(J.of("sign_flag", today ? "1" : "0"));
        case "vipcenter/signin":
            if (today) {
                return openErr(11, "今天已经签到过了");
            }
            st.signins.put(id, LocalDate.now());
            st.addScore(id, rules.n("signin"), "签到");
            return openOk(J.of("succ", "1", "task_score", rules.s("signin"), "total_score", String.valueOf(st.scores.get(id))));
        default:
            st.addScore(id, rules.n("share"), "分享 " + q.p("type"));
            return openOk(J.of("score", String.valueOf(st.scores.get(id))));
        }
    }
}
