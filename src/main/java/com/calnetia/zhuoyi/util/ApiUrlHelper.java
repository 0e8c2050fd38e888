/*
 * Holds every server endpoint URL the app calls as a static string built from a base host plus a
 * fixed path name. The mutable fields start from the default host when the class loads.
 * updateAPIUrlHelper later replaces HOST and rebuilds each derived URL from it, so every endpoint
 * moves to the new host together. Adding an endpoint means declaring it here and repeating the
 * same assignment in updateAPIUrlHelper; otherwise it keeps pointing at the old host after a
 * switch. A caller that copied a URL into its own variable before the switch keeps the old value,
 * because only these fields are reassigned. RHOST and RINIT are final and never change, which
 * keeps the default host and its init URL available after a switch. CARRIER_LOOKUP does not depend
 * on HOST, and updateAPIUrlHelper leaves it untouched.
 */
package com.calnetia.zhuoyi.util;

public class ApiUrlHelper {
    public static final String RHOST = "https://app.service.example/api/";
    /**
     * Holds the same text as RHOST followed by "getInitInfo", written out in full rather than
     * derived.
     */
    public static final String RINIT = "https://app.service.example/api/getInitInfo";

    /**
     * The path names are appended to this string directly, so it must end with "/". A host ending
     * in "/api" would give ".../apilogin" for LOGIN instead of ".../api/login".
     */
    public static String HOST = "https://app.service.example/api/";
    /**
     * Static fields are initialised in text order, so each derived URL has to be declared after
     * HOST to see its value.
     */
    public static String INIT = HOST + "getInitInfo";
    public static String GET_CODE = HOST + "getCode";
    public static String REGISTER = HOST + "register";
    public static String LOGIN = HOST + "login";
    public static String GET_ACCOUNT_INFO = HOST + "getAccountInfo";
    public static String GET_INFO = HOST + "getInfo";
    public static String UPDATE_INFO = HOST + "updateInfo";
    public static String UPDATE_CERT_INFO = HOST + "updateCertInfo";
    public static String UPDATE_AVATAR = HOST + "updateAvatar";
    public static String GET_CERT_INFO = HOST + "getCertInfo";
    public static String LOGOUT = HOST + "logout";
    public static String RESET_PASSWORD = HOST + "resetPassword";
    public static String UPDATE_PASSWORD = HOST + "updatePassword";
    public static String ACCOUNT_RECHARGE = HOST + "recharge";
    public static String TRANSFER = HOST + "transfer";
    public static String GET_BILL_RECORD = HOST + "getBillRecord";
    public static String GET_ACCOUNT_RECHARGE_RECORD = HOST + "getChargeRecord";
    public static String GET_TRANSFER_RECORD = HOST + "getTransferRecord";
    public static String GET_AREA_LIST = HOST + "getAreaList";
    public static String GET_VOICE_AREA_LIST = HOST + "getVoiceAreaList";
    public static String GET_PRODUCT_LIST = HOST + "getProductList";
    public static String BUY = HOST + "buy";
    public static String GET_INVOICE_INFO = HOST + "getInvoiceInfo";
    public static String APPLY_INVOICE = HOST + "applyInvoice";
    public static String FEEDBACK = HOST + "feedback";
    public static String GET_BUY_RECORD = HOST + "getBuyRecord";
    public static String POST_CALL = HOST + "postCall";
    public static String M800_CALL_OUT_VALID = HOST + "m800CallOutValid";
    public static String GET_PACKAGE_LIST = HOST + "getPackageList";
    public static String BUY_DH = HOST + "buyDH";
    public static String BUY_CARD = HOST + "buyCard";
    /**
     * The phone-number carrier lookup of the top-up and call-forwarding screens (number appended);
     * a setting ("carrier_lookup"), set by AppController.
     */
    public static String CARRIER_LOOKUP = "http://apis.baidu.com/apistore/mobilephoneservice/mobilephone?tel=";

    /**
     * HOST is assigned first because every line after it reads the new value. A null argument
     * would produce URLs that start with "null", since string concatenation turns null into that
     * text.
     */
    public static void updateAPIUrlHelper(String host) {
        HOST = host;
        INIT = HOST + "getInitInfo";
        GET_CODE = HOST + "getCode";
        REGISTER = HOST + "register";
        LOGIN = HOST + "login";
        GET_ACCOUNT_INFO = HOST + "getAccountInfo";
        GET_INFO = HOST + "getInfo";
        UPDATE_INFO = HOST + "updateInfo";
        UPDATE_CERT_INFO = HOST + "updateCertInfo";
        UPDATE_AVATAR = HOST + "updateAvatar";
        GET_CERT_INFO = HOST + "getCertInfo";
        LOGOUT = HOST + "logout";
        RESET_PASSWORD = HOST + "resetPassword";
        UPDATE_PASSWORD = HOST + "updatePassword";
        ACCOUNT_RECHARGE = HOST + "recharge";
        TRANSFER = HOST + "transfer";
        GET_BILL_RECORD = HOST + "getBillRecord";
        GET_ACCOUNT_RECHARGE_RECORD = HOST + "getChargeRecord";
        GET_TRANSFER_RECORD = HOST + "getTransferRecord";
        GET_AREA_LIST = HOST + "getAreaList";
        GET_VOICE_AREA_LIST = HOST + "getVoiceAreaList";
        GET_PRODUCT_LIST = HOST + "getProductList";
        BUY = HOST + "buy";
        GET_INVOICE_INFO = HOST + "getInvoiceInfo";
        APPLY_INVOICE = HOST + "applyInvoice";
        FEEDBACK = HOST + "feedback";
        GET_BUY_RECORD = HOST + "getBuyRecord";
        POST_CALL = HOST + "postCall";
        M800_CALL_OUT_VALID = HOST + "m800CallOutValid";
        GET_PACKAGE_LIST = HOST + "getPackageList";
        BUY_DH = HOST + "buyDH";
        BUY_CARD = HOST + "buyCard";
    }
}
