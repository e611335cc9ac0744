/*
 * URL constants for the backend. Most are absolute and are built by appending a path to SERVER,
 * which is read from the elvaren.server system property when the class loads and falls back to a
 * default host. Templates such as USER and MEDIA embed the PARAM tokens as literal placeholders in
 * their query strings.
 */
package com.elvaren.app;

public class ShareUrlConstants {

    /**
     * Read once when the class is initialised, so changing the property afterwards changes no URL
     * here.
     */
    public static final String SERVER = System.getProperty("elvaren.server", "https://api.sharehost.example");
    public static final String TAG = SERVER + "/tag?tag=";
    /**
     * A relative path with no host, unlike most constants here. VIDEO_REPOST below is the same.
     */
    public static final String DEFAULTS = "/defaults";
    /**
     * Uses PARAM_1 to PARAM_3 before they are declared. This works because they are compile-time
     * constants, so their text is inlined rather than read as null.
     */
    public static final String USER = SERVER + "/user?username="+
            ShareUrlConstants.PARAM_1 + "&userId="+
            ShareUrlConstants.PARAM_2 + "&cursor="+
            ShareUrlConstants.PARAM_3;
    public static final String PARAM_1 = "<param1>";
    public static final String PARAM_2 = "<param2>";
    public static final String PARAM_3 = "<param3>";
    public static final String PARAM_4 = "<param4>";
    public static final String PARAM_5 = "<param5>";
    public static final String PARAM_6 = "<param6>";
    public static final String PARAM_7 = "<param7>";
    public static final String POPULAR = SERVER + "/popular";
    public static final String VIDEO_REPOST = "/repost";


    /**
     * Placeholder order is PARAM_1 for link, PARAM_2 for appVersion, PARAM_3 for isPro, PARAM_4
     * for hashedUrl, PARAM_5 for installId, PARAM_6 for c and PARAM_7 for ad.
     */
    public static final String MEDIA =
            SERVER + "/media?app=plus" +
            "&link="+PARAM_1+
            "&appVersion=" + PARAM_2 +
            "&isPro=" + PARAM_3 +
            "&hashedUrl=" + PARAM_4 +
            "&installId=" + PARAM_5 +
            "&c=" + PARAM_6 +
            "&ad=" + PARAM_7;

    public static final String STAT_ACTIVE_PREFS = SERVER + "/activePrefs";
    public static final String STAT_VIDEO_FAILED = SERVER + "/videoFailed";
    public static final String STAT_PURCHASE_FOUND = SERVER + "/purchaseFound";
    public static final String STAT_PURCHASE_NOT_FOUND = SERVER + "/purchaseNotFound";

    public static final String STAT_INSTALL = SERVER + "/register";

    /**
     * The promotion campaign server, a setting as SERVER is.
     */
    public static final String CAMPAIGN = System.getProperty("elvaren.campaign", "https://campaign-api.example") + "/v1/campaign";

    public static final String PRIVACY_POLICY = "https://sharehost.example/policy.html";
    public static final String CSAE_POLICY = "https://sharehost.example/csae-policy.html";
}
