/*
 * Holds analytics event names and their display titles as name/title string pairs. Each name is
 * built from the "Event" prefix, eventVersion, a module and an action.
 */
package com.lanmenix.utility;

// 统计埋点的事件名称及标题
public abstract class StatEvents {
    /**
     * The names below are concatenated once, during class initialisation, so changing eventVersion
     * later does not alter them. All fields are non-final and can be reassigned.
     */
    public static String eventVersion = "1";

    public static String homeClickEventName = "Event" + eventVersion + "_Home_home_Click";
    public static String homeClickEventTitle = "启动App进入首页点击事件";

    public static String messageClickEventName = "Event" + eventVersion + "_Home_message_Click";
    public static String messageClickEventTitle = "消息模块点击事件";
    public static String newsClickEventName = "Event" + eventVersion + "_Home_news_Click";
    public static String newsClickEventTitle = "新闻模块点击事件";
    public static String myClickEventName = "Event" + eventVersion + "_Home_my_Click";
    public static String myClickEventTitle = "我的模块点击事件";
    public static String searchClickEventName = "Event" + eventVersion + "_Home_search_Click";
    public static String searchClickEventTitle = "首页搜索点击事件";
    public static String scanClickEventName = "Event" + eventVersion + "_Home_scan_Click";
    public static String scanClickEventTitle = "首页扫一扫点击事件";

    /**
     * The login name pairs with loginSuccessEventTitle; there is no loginClickEventTitle.
     */
    public static String loginClickEventName = "Event" + eventVersion + "_Home_login_Click";
    public static String loginSuccessEventTitle = "登录成功事件";

    public static String infoClickEventName = "Event" + eventVersion + "_MY_info_Click";
    public static String infoClickEventTitle="我的个人信息点击事件";
}
