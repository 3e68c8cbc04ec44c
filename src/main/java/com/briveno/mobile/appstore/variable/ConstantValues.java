package com.briveno.mobile.appstore.variable;

/**
 * Constants shared by the client: the request keys of every protocol (the wire names of the
 * form fields that the HTTParser builders fill), protocol numbers, sort orders, channel values
 * and a few values set at run time.
 *
 * Each *_KEY array holds one name per Bundle slot, indexed as the builders in HTTParser use
 * them; a slot that no builder fills still gets the name its neighbours imply, so the arrays are
 * as long as the highest index in use plus one. Within one Bundle every meaning has its own name,
 * and a meaning keeps the same name across protocols ("uid", "sid", "pid", "page", ...). The
 * store's stand-in server in stubs/server reads the same names.
 */
public class ConstantValues {

    private ConstantValues() {
    }

    /** Sort orders of the list requests: [2] the list's own order, [4] by downloads (rankings). */
    public static final String[] SORT_TYPE = { "new", "rate", "default", "name", "download" };

    /** Ad slots; [0] is the splash / home slot (HomeAdsenseSection). */
    public static final String[] SPACE = { "home" };

    /** Channel values, sent under the CHANNEL names with every request. */
    public static final String[] CHANNELCONTENT = { "briveno", "0" };

    /** Names of the two channel fields. */
    public static final String[] CHANNEL = { "channel", "subchannel" };

    /** Preferences file of entity.Users. */
    public static final String CACHEXMLNAME = "appstore_users";

    /** Country code of the locale, set at start (AppStoreApplication). */
    public static String LANGUAGE = "CN";

    /** Shortest time the splash stays on screen, in milliseconds. */
    public static final long SHOW_SPLASH_TIME = 3000;

    /** User-Agent of the requests, filled by GeneralUtil.getUserAgent. */
    public static String usrAgent = null;

    /** Protocol numbers; PROTONUM[i] is the number that the matching builder sends. */
    public static final String[] PROTONUM = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
            "11", "12", "13", "14", "15", "16", "19", "18", "22", "23", "24", "25", "26", "27",
            "28", "29", "30", "31", "32", "33", "34", "35" };

    // 1 设备登录 (auth/login): [0] proto, [1] imsi, [2] imei, [3] ver, [4] pn, [5] screen,
    // [6] language, [7] appversion, [8] client (version code), [9] versioncode, [10] model,
    // [11] terminal, [12] sdk
    public static final String[] PROTO1_KEY = { "proto", "imsi", "imei", "ver", "pn", "screen",
            "language", "appversion", "client", "versioncode", "model", "terminal", "sdk" };

    // 2 自升级 / 公告: [3] sid
    public static final String[] PROTO2_KEY = { "proto", "uid", "imei", "sid" };

    // 3 列表: [2] cat1 ("cat1" or "cat1|cat2")
    public static final String[] PROTO3_KEY = { "proto", "uid", "cat1", "paging", "pagesize",
            "page", "sort", "sid", "pn", "screen" };

    // 5 应用详情
    public static final String[] PROTO5_KEY = { "proto", "uid", "pid", "sid" };

    // 6 评论列表
    public static final String[] PROTO6_KEY = { "proto", "uid", "pid", "pagesize", "paging",
            "page", "sort", "sid" };

    // 7 作者信息
    public static final String[] PROTO7_KEY = { "proto", "uid", "pid", "sid" };

    // 8 评分
    public static final String[] PROTO8_KEY = { "proto", "uid", "pid", "rate", "sid" };

    // 9 下载地址: [4] range, [12] userid (云账号)
    public static final String[] PROTO9_KEY = { "proto", "uid", "pid", "imei", "range", "sid",
            "pn", "screen", "forcevalidate", "spcode", "spcontent", "sendtime", "userid" };

    // 10 分类: [2] load (cate_tool / cate_game / cate_album)
    public static final String[] PROTO10_KEY = { "proto", "uid", "load", "sid", "pn", "screen",
            "client", "language" };

    // 11 下载统计
    public static final String[] PROTO11_KEY = { "proto", "uid", "pid", "imei", "downloadid",
            "sid", "pn", "screen", "status" };

    // 12 我的评论
    public static final String[] PROTO12_KEY = { "proto", "uid", "pid", "imei", "sid", "pn",
            "screen" };

    // 13 发表评论
    public static final String[] PROTO13_KEY = { "proto", "uid", "pid", "imei", "sid", "pn",
            "screen", "content" };

    // 14 分类列表
    public static final String[] PROTO14_KEY = { "proto", "uid", "cat1", "imei", "sid", "pn",
            "screen" };

    // 15 权限
    public static final String[] PROTO15_KEY = { "proto", "pid", "uid", "imei", "sid", "pn",
            "screen" };

    // 16 使用协议
    public static final String[] PROTO16_KEY = { "proto", "uid", "ver", "sid", "pn", "screen" };

    // 17 搜索: [6] keyword, [12] cat1
    public static final String[] PROTO17_KEY = { "proto", "uid", "paging", "pagesize", "page",
            "sort", "keyword", "sid", "pn", "screen", "language", "imei", "cat1" };

    // 18 短信下载
    public static final String[] PROTO18_KEY = { "proto", "uid", "pid", "imei", "range", "sid",
            "pn", "screen", "forcevalidate", "spcode", "spcontent", "sendtime", "language" };

    // 19 按包名查应用
    public static final String[] PROTO19_KEY = { "proto", "packagename" };

    // 22 排行
    public static final String[] PROTO22_KEY = { "proto", "uid", "cat1", "paging", "pagesize",
            "page", "sort", "sid", "pn", "screen" };

    // 23 热门搜索
    public static final String[] PROTO23_KEY = { "proto", "uid", "paging", "pagesize", "page",
            "sort", "sid", "pn", "screen" };

    // 24 搜索提示
    public static final String[] PROTO24_KEY = { "proto", "count" };

    // 25 升级检查: [5] softinfo ("pkg,versionName,versionCode|...")
    public static final String[] PROTO25_KEY = { "proto", "uid", "paging", "pagesize", "page",
            "softinfo", "sid", "pn", "screen", "imei", "language", "client" };

    // 26 精选
    public static final String[] PROTO26_KEY = { "proto", "uid", "cat1", "paging", "pagesize",
            "page", "sort", "sid", "pn", "screen" };

    // 27
    public static final String[] PROTO27_KEY = { "proto", "uid", "cat1", "imei", "sid", "pn",
            "screen" };

    // 28
    public static final String[] PROTO28_KEY = { "proto", "uid", "label", "appname", "sid", "pn",
            "screen" };

    // 29 截图
    public static final String[] PROTO29_KEY = { "proto", "uid", "appid", "sid", "pn", "screen",
            "count" };

    // 30 清除记录
    public static final String[] PROTO30_KEY = { "proto", "uid", "target", "sid", "pn", "screen" };

    // 31 支付宝订单
    public static final String[] PROTO31_KEY = { "proto", "appid" };

    // 32 广告位
    public static final String[] PROT32_KEY = { "proto", "uid", "sid", "levelid", "screen",
            "client" };

    // 33
    public static final String[] PROT33_KEY = { "proto", "uid", "sid", "platnum", "screen",
            "client" };

    // 34
    public static final String[] PROT34_KEY = { "proto", "uid", "sid", "screen", "client",
            "officialid" };

    // 35 银联支付
    public static final String[] PROT35_KEY = { "proto", "uid", "sid", "appid" };

    // 36 旧账号登录 / 注册 (passport, regpost.php): [3] mobile, [4] password, [7] nickname,
    // [12] account, [13] time, [14] type, [16] sid, [18..21] 云账号信息
    public static final String[] PROT36_KEY = { "proto", "imsi", "imei", "mobile", "password",
            "email", "pn", "nickname", "client", "clientver", "clientappversion", "ver",
            "account", "time", "type", "id", "sid", "sdk", "yun_uid", "yun_phoneid",
            "yun_phonename", "yun_platformid" };

    // 37 注册检查 (checkreg.php): [12] sid, [13] userid
    public static final String[] PROTO37_KEY = { "proto", "imsi", "imei", "mobile", "password",
            "email", "pn", "nickname", "client", "clientver", "clientappversion", "ver", "sid",
            "userid" };

    // 38 已购列表
    public static final String[] PROTO38_KEY = { "userid", "sid" };

    // 39 个人中心
    public static final String[] PROTO39_KEY = { "sid", "userid" };

    // 40 修改密码
    public static final String[] PROTO40_KEY = { "sid", "userid", "oldpwd", "newpwd" };

    // 41 启动统计 (jk_addapk.php)
    public static final String[] PROTO41_KEY = { "imei", "channel", "startnum", "imsi", "ua" };

    // 资讯
    public static final String[] INFORMATION_KEY = { "sid", "page", "client", "userid" };

    // 达人信息: [1] page, [2] pagesize, [3] 达人 userid
    public static final String[] MASTERINFO_KEY = { "sid", "page", "pagesize", "userid" };

    // 反馈
    public static final String[] FEEDBACK_KEY = { "sid", "uid", "ua", "content" };

    // 同作者应用
    public static final String[] DETAIL_MORE_KEY = { "sid", "uid", "ua", "pid", "page",
            "pagesize" };

    // 收藏
    public static final String[] DETAIL_LOVE_KEY = { "sid", "uid", "ua", "pid" };

    // 相关应用
    public static final String[] RATEAIL_KEY = { "sid", "uid", "ua", "pid", "page", "pagesize" };

    // 最新 / 下载排行: [1] load, [2] page, [3] pagesize
    public static final String[] NEW_APP_KEY = { "proto", "load", "page", "pagesize" };

    /** Pay way of the last paid download ("SMS" for the SMS pay path). */
    public static String paywayValue = "";

    /** SMS pay state, sent back with the SMS download request. */
    public static String forcevalidate = "";
    public static String spcode = "";
    public static String spcontent = "";
    public static String sendtime = "";

    /** Cloud settings of the account (HTTParser.getCloudSetInfo). */
    public static final String CLOUND_SET_PAGE = "http://cloud.market.example/?r=android/settings/index";
}
