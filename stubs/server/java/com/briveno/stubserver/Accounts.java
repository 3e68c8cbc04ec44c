/*
 * Stand-in for the store's server, for local runs and tests (not the real service).
 * The account routes, a plain stand-in for the sign-in services: the old account (passport
 * client/login, regpost.php, checkreg.php, store/guest/*, store/account/*, modifyavatar,
 * user/buyedlist), the new one (oauth2/token, user/me, wap/account/*, wap/user/editpwd) and the
 * VIP centre (score, daily sign-in, share). SMS codes are not sent: the code is catalog "sms_code".
 * Callers hold the Store lock.
 */
package com.briveno.stubserver;

import static com.briveno.stubserver.Json.obj;
import static com.briveno.stubserver.Store.legacy;
import static com.briveno.stubserver.Store.legacyErr;
import static com.briveno.stubserver.Store.md5;
import static com.briveno.stubserver.Store.openErr;
import static com.briveno.stubserver.Store.openOk;
import static com.briveno.stubserver.Store.s;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

final class Accounts {

    private Accounts() {
    }

    static Map<String, Object> handle(Store st, Req q) {
        String r = q.route;
        switch (r) {
        case "client/login": return passportLogin(st, q);
        case "regpost.php": return register(st, q);
        case "checkreg.php": return checkRegister(st, q);
        case "store/guest/forgetsms": return forgetSms(st, q);
        case "store/guest/forgetsmscheck": return forgetCheck(st, q);
        case "store/guest/resetpassword": return resetPassword(st, q);
        case "store/account/index": return myCenter(st, q);
        case "store/account/modifypassword": return modifyPassword(st, q);
        case "android/settings/modifyavatar": return modifyAvatar(st, q);
        case "user/buyedlist": return buyList(st, q);
        case "oauth2/token": return token(st, q);
        case "user/me": return me(st, q);
        case "wap/account/sendsms": return sendSms(st, q);
        case "wap/account/checkmobilecode": return checkCode(st, q);
        case "wap/account/exampleappstore": return registerNew(st, q);
        case "wap/user/editpwd": return editPwd(st, q);
        case "vipcenter/getuserscore":
        case "vipcenter/signin":
        case "vipcenter/issignin":
        case "vipcenter/sharecallback": return vip(st, q);
        case "vipcenter/activitycount":
            return openOk(obj("num", String.valueOf(Store.list(st.cat, "activities").size())));
        default: return null;
        }
    }

    // ---------------------------------------------------------------- old account (passport)

    private static Map<String, Object> findOld(Store st, String account) {
        for (Map<String, Object> u : st.oldUsers.values()) {
            if (!account.isEmpty() && (account.equals(s(u, "mobile")) || account.equalsIgnoreCase(s(u, "email"))
                    || account.equals(s(u, "nickname")))) {
                return u;
            }
        }
        return null;
    }

    private static String icon(Map<String, Object> u) {
        return s(u, "avatar_path") + "50" + s(u, "avatar");
    }

    private static Map<String, Object> passportLogin(Store st, Req q) {
        Map<String, Object> u = findOld(st, q.p("account"));
        if (q.p("account").isEmpty()) {
            return obj("error", 2L, "msg", "请输入帐号");
        }
        if (u == null || !s(u, "password").equals(q.p("password"))) {
            return obj("error", 1L, "msg", "帐号或密码错误");
        }
        Map<String, Object> d = Store.map(st.cat, "device");
        return obj("error", 0L, "msg", "ok", "sid", st.newSession(s(u, "userid")), "uid", s(u, "userid"),
                "phoneid", s(d, "phoneid"), "phonename", s(d, "phonename"), "platformid", s(d, "platformid"),
                "data", obj("userid", s(u, "userid"), "status", 1L, "email", s(u, "email"), "mobile", s(u, "mobile"),
                        "mobilestatus", s(u, "mobilestatus"), "emailstatus", s(u, "email").isEmpty() ? "0" : "1",
                        "avatar", icon(u), "password", md5(s(u, "password")), "nickname", s(u, "nickname"),
                        "contactstatus", 1L));
    }

    private static Map<String, Object> register(Store st, Req q) {
        String mobile = q.p("mobile");
        String nick = q.p("nickname");
        if (!mobile.matches("1\\d{10}")) {
            return legacyErr(q, "e11", "手机号码格式不正确");
        }
        if (findOld(st, mobile) != null) {
            return legacyErr(q, "e14", "该手机号已注册");
        }
        if (nick.isEmpty() || nick.length() > 20) {
            return legacyErr(q, "e16", "昵称格式不正确");
        }
        if (findOld(st, nick) != null) {
            return legacyErr(q, "e18", "该昵称已被使用");
        }
        if (q.p("password").length() < 6) {
            return legacyErr(q, "e13", "密码至少 6 位");
        }
        String id = st.nextUserId(st.oldUsers);
        Map<String, Object> u = obj("userid", id, "mobile", mobile, "email", "", "nickname", nick,
                "password", q.p("password"), "avatar_path", "avatar/", "avatar", "/" + id + ".png",
                "balance", "0.00", "mobilestatus", 0L);
        st.oldUsers.put(id, u);
        Map<String, Object> m = legacy(q, true);
        m.putAll(obj("userid", Long.parseLong(id), "status", 1L, "mobilestatus", 0L,
                "sp_number", s(st.cat, "sp_number"), "sp_content", "REG " + id,
                "sp_hint", "请发送短信完成手机验证", "sp_timeout", "60", "sid", st.newSession(id)));
        return m;
    }

    /** After the registration SMS: the stand-in takes the SMS as received. */
    private static Map<String, Object> checkRegister(Store st, Req q) {
        Map<String, Object> u = st.oldUsers.get(q.p("userid"));
        if (u == null || !st.cloudSession(q.p("sid"), q.p("userid"))) {
            return legacyErr(q, "e10", "注册信息不存在");
        }
        u.put("mobilestatus", 1L);
        Map<String, Object> m = legacy(q, true);
        m.putAll(obj("userid", Long.parseLong(s(u, "userid")), "status", 1L, "mobilestatus", 1L,
                "mobilesignstatus", 1L, "nickname", s(u, "nickname")));
        return m;
    }

    private static Map<String, Object> forgetSms(Store st, Req q) {
        if (findOld(st, q.p("mobile")) == null || !q.p("mobile").matches("1\\d{10}")) {
            return obj("error", 1L, "msg", "该手机号未注册");
        }
        st.forgetSent.add(q.p("mobile"));
        return obj("error", 0L, "msg", "验证码已发送");
    }

    private static Map<String, Object> forgetCheck(Store st, Req q) {
        if (!st.forgetSent.contains(q.p("mobile")) || !q.p("code").equals(s(st.cat, "sms_code"))) {
            return obj("error", 1L, "msg", "验证码错误");
        }
        st.forgetChecked.add(q.p("mobile"));
        return obj("error", 0L, "msg", "ok");
    }

    private static Map<String, Object> resetPassword(Store st, Req q) {
        Map<String, Object> u = findOld(st, q.p("mobile"));
        if (u == null || !st.forgetChecked.contains(q.p("mobile"))) {
            return obj("error", 1L, "msg", "请先验证手机号");
        }
        if (q.p("pwd").length() < 6 || !q.p("pwd").equals(q.p("repwd"))) {
            return obj("error", 2L, "msg", "两次输入的密码不一致或少于 6 位");
        }
        u.put("password", q.p("pwd"));
        st.forgetChecked.remove(q.p("mobile"));
        st.forgetSent.remove(q.p("mobile"));
        return obj("error", 0L, "msg", "ok");
    }

    private static Map<String, Object> sessionUser(Store st, Req q) {
        return st.cloudSession(q.p("sid"), q.p("userid")) ? st.oldUsers.get(q.p("userid")) : null;
    }

    private static Map<String, Object> myCenter(Store st, Req q) {
        Map<String, Object> u = sessionUser(st, q);
        if (u == null) {
            return obj("error", "1", "msg", "请重新登录");
        }
        return obj("error", "0", "data", obj("userid", s(u, "userid"), "email", s(u, "email"),
                "mobile", s(u, "mobile"), "avatar_path", s(u, "avatar_path"), "avatar", s(u, "avatar"),
                "nickname", s(u, "nickname"), "balance", s(u, "balance")));
    }

    private static Map<String, Object> modifyPassword(Store st, Req q) {
        Map<String, Object> u = sessionUser(st, q);
        if (u == null) {
            return obj("error", "1", "msg", "请重新登录");
        }
        if (!s(u, "password").equals(q.p("oldpwd"))) {
            return obj("error", "2", "msg", "原密码错误");
        }
        if (q.p("newpwd").length() < 6) {
            return obj("error", "3", "msg", "新密码至少 6 位");
        }
        u.put("password", q.p("newpwd"));
        return obj("error", "0", "msg", "ok");
    }

    private static Map<String, Object> modifyAvatar(Store st, Req q) {
        String userid = q.part("userid");
        if (!st.cloudSession(q.part("sid"), userid) || st.oldUsers.get(userid) == null) {
            return obj("error", 1L, "msg", "请重新登录");
        }
        return obj("error", 0L, "data", obj("path", icon(st.oldUsers.get(userid))));
    }

    /** Purchases: payment always answers unpaid, so nothing has been bought. */
    private static Map<String, Object> buyList(Store st, Req q) {
        if (st.oldUsers.get(q.p("userid")) == null) {
            return Store.err("e10", "用户不存在");
        }
        return Store.ok(new ArrayList<>());
    }

    // ---------------------------------------------------------------- new account (oauth)

    private static Map<String, Object> findNew(Store st, String name) {
        for (Map<String, Object> u : st.newUsers.values()) {
            if (!name.isEmpty() && (name.equals(s(u, "mobile")) || name.equals(s(u, "nickname")))) {
                return u;
            }
        }
        return null;
    }

    private static Map<String, Object> token(Store st, Req q) {
        Map<String, Object> u = findNew(st, q.p("username"));
        if (u == null || !s(u, "password").equals(q.p("password"))) {
            return openErr(1001, "用户名或密码错误");
        }
        String id = s(u, "userid");
        return openOk(obj("access_token", st.newToken(id), "expires_in", 7200L, "token_type", "bearer",
                "scope", "basic", "user_id", id, "refresh_token", st.newToken(id)));
    }

    private static Map<String, Object> me(Store st, Req q) {
        String id = st.tokens.get(q.p("access_token"));
        if (id == null) {
            return openErr(401, "登录已失效，请重新登录");
        }
        return openOk(obj("userid", id, "nickname", s(st.newUsers.get(id), "nickname")));
    }

    private static Map<String, Object> sendSms(Store st, Req q) {
        String mobile = q.p("mobile");
        if (!mobile.matches("1\\d{10}")) {
            return openErr(1, "手机号码格式不正确");
        }
        if (findNew(st, mobile) != null) {
            return openErr(2, "该手机号已注册");
        }
        st.smsSent.add(mobile);
        return openOk(obj("account", mobile));
    }

    private static Map<String, Object> checkCode(Store st, Req q) {
        if (!st.smsSent.contains(q.p("mobile")) || !q.p("code").equals(s(st.cat, "sms_code"))) {
            return openErr(3, "验证码错误");
        }
        st.smsChecked.add(q.p("mobile"));
        return openOk(obj("account", q.p("mobile")));
    }

    private static Map<String, Object> registerNew(Store st, Req q) {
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
        String id = st.nextUserId(st.newUsers);
        Map<String, Object> u = new LinkedHashMap<>(obj("userid", id, "nickname", nick,
                "mobile", mobile, "password", q.p("pwd"), "score", 0L));
        st.newUsers.put(id, u);
        st.scores.put(id, 0L);
        st.smsChecked.remove(mobile);
        st.smsSent.remove(mobile);
        return openOk(obj("userid", id));
    }

    private static Map<String, Object> editPwd(Store st, Req q) {
        Map<String, Object> u = st.newUsers.get(q.p("userid"));
        if (u == null) {
            return openErr(8, "用户不存在");
        }
        if (!s(u, "password").equals(q.p("oldpwd"))) {
            return openErr(9, "原密码错误");
        }
        if (q.p("newpwd").length() < 6) {
            return openErr(7, "密码至少 6 位");
        }
        u.put("password", q.p("newpwd"));
        return openOk(obj("userid", s(u, "userid")));
    }

    // ---------------------------------------------------------------- VIP centre

    /** userid plus sign = md5("crossmoappstore" + userid), as the client signs them. */
    private static Map<String, Object> vip(Store st, Req q) {
        String id = q.p("userid");
        if (st.newUsers.get(id) == null || !md5("crossmoappstore" + id).equalsIgnoreCase(q.p("sign"))) {
            return openErr(10, "请先登录");
        }
        Map<String, Object> rules = Store.map(st.cat, "scores");
        boolean today = LocalDate.now().equals(st.signins.get(id));
        switch (q.route) {
        case "vipcenter/getuserscore":
            return openOk(obj("score", String.valueOf(st.scores.getOrDefault(id, 0L))));
        case "vipcenter/issignin":
            return openOk(obj("sign_flag", today ? "1" : "0"));
        case "vipcenter/signin":
            if (today) {
                return openErr(11, "今天已经签到过了");
            }
            st.signins.put(id, LocalDate.now());
            st.addScore(id, Store.n(rules, "signin"), "签到");
            return openOk(obj("succ", "1", "task_score", String.valueOf(Store.n(rules, "signin")),
                    "total_score", String.valueOf(st.scores.get(id))));
        default:
            st.addScore(id, Store.n(rules, "share"), "分享 " + q.p("type"));
            return openOk(obj("score", String.valueOf(st.scores.get(id))));
        }
    }
}
