/*
 * Builds absolute request URLs by appending an endpoint path to one of two base URLs. A shared
 * static flag picks the base, and setFlag toggles it, so every later getAbsoluteUrl call sees the
 * current choice.
 */
package com.zalrenia.mitu.http;

public class RestAPI {

    private static final String BASE_URL = "https://primary.example/";
    private static final String BASE_URL_ALTERNATE = "https://alternate.example/AlbumClient/";

    // Selects between the primary and the alternate base URL.
    private static boolean usePrimaryBaseUrl = true;

    public static final String AUTH_PHONE = "AuthPhone";
    public static final String REGISTER = "Regsiter";

    public static final String IMAGE_SERVLET = "ImageServlet.do";
    public static final String UPLOAD_USER_ADDRESS_LIST = "AddressListServlet.do";
    public static final String USER_INFO_SERVLET = "UserInfoServlet.do";

    public static final String QRSODE = "Qrcode.do";
    public static final String QRSCAN = "QRScan.do";

    public static final String IMAGE_UPLOAD_TOKEN = "GetUpToken";
    public static final String VIDEO_UPLOAD_TOKEN = "GetVideoToken";

    public static final String ALBUM_SERVLET = "AlbumServlet.do";

    public static final String MOB = "SmsAuthForBom";

    public static String getAbsoluteUrl(String relativeUrl) {
        return usePrimaryBaseUrl ? BASE_URL + relativeUrl : BASE_URL_ALTERNATE + relativeUrl;
    }

    /**
     * Flips rather than sets, so two calls return to the primary base.
     */
    public static void setFlag() {
        usePrimaryBaseUrl = !usePrimaryBaseUrl;
    }

}
