/*
 * Key names for SharedPreferences entries, kept as shared constants so that every reader and
 * writer uses the same string. The constants hold key names only, never the stored values. The
 * header builder reads TOKEN and PHONE from the "calnetia" preference file. It reads the phone
 * entry with a literal copy of the PHONE string, so changing that constant also means changing the
 * literal there.
 */
package com.calnetia.zhuoyi.util;

public class CalneTiaSharedPreferences {
    /**
     * Its stored value is sent as the "token" request header when present.
     */
    public static final String TOKEN = "token";
    public static final String GCM_PUSH_TOKEN = "gcmPushToken";
    public static final String IS_FIRST_USE = "isFirstUse";
    public static final String IS_FIRST_BUY = "isFirstBuy";
    public static final String IS_FIRST_CALL = "isFirstCall";
    public static final String VIDEO_URL = "video_url";
    /**
     * The stored phone is hashed with MD5 and sent as the "uid" header.
     */
    public static final String PHONE = "phone";
	/**
	 * The constant name is spelled as it stands; the key it holds is "sim_ver".
	 */
	public static final String SIM_VERISON = "sim_ver";
    public static final String VOIP = "voip";
    public static final String IS_LOGIN = "isLogin";
    public static final String IS_MESSAGE_UNREAD = "isMessageUnread";
    public static final String CALL_FORWARDING_CMCC_ENABLE_CODE = "callForwardingCMCCEnableCode";
    public static final String CALL_FORWARDING_CMCC_DISABLE_CODE = "callForwardingCMCCDisableCode";
    public static final String CALL_FORWARDING_TELECOM_ENABLE_CODE = "callForwardingTelecomEnableCode";
    public static final String CALL_FORWARDING_TELECOM_DISABLE_CODE = "callForwardingTelecomDisableCode";
    public static final String CALL_FORWARDING_UNICOM_ENABLE_CODE = "callForwardingUnicomEnableCode";
    public static final String CALL_FORWARDING_UNICOM_DISABLE_CODE = "callForwardingUnicomDisableCode";
    public static final String GOOGLE_PLAY_SERVICES_URL = "gmsUrl";
    public static final String GOOGLE_PLAY_STORE_URL = "vendingUrl";
    public static final String GOOGLE_SERVICES_FRAMEWORK_URL = "gsfUrl";
    /**
     * Unlike the other keys, the stored key string here is upper case, matching the constant name.
     */
    public static final String FIRST_TO_CHOOSE_SIM_TYPE= "FIRST_TO_CHOOSE_SIM_TYPE";
    public static final String BALANCE = "balance";
    public static final String AVATAR_URL = "avatarUrl";

}
