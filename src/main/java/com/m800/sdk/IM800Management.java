package com.m800.sdk;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * Account sign-up, XMPP connection, push token and listener management.
 */
public interface IM800Management{
	/**
	 * Max length of Source Network ID
	 */
	public final int M800SDK_MaxSourceNetworkIdLength = 20;

	/**
	 * Sign up user with xmpp username, password, language locale, list handler.
	 * Note: no restoration/replication data support in this version
	 *
	 * @param xmppUsername
	 * @param xmppPassword
	 * @param language
	 *            (default language is <code>M800LanguageEnglish</code> when set
	 *            to nil or "")
	 * @param handler                List <xmppUsername, signUpStatus, validationCode, error> for
	 *                               each item in original "xmppUserNames"
	 *                               <p>
	 *                               to the validationCode key in
	 *                               onCompletion(List<xmppUsername,
	 *                               signUpStatus, validationCode, error>,
	 *                               Error) to the key as xmppUserName in the
	 *                               same order.
	 *                               </p>
	 */
	public void signup(final String xmppUsername, String xmppPassword, final M800Language language, final M800ManagementCallback handler);

	/**
	 * Sign up user with xmpp username, password, verification code, country code, language locale, list handler.
	 * Note: no restoration/replication data support in this version
	 * @param xmppUsername
	 * @param xmppPassword
	 * @param verificationCode
	 * @param countryCode
	 * @param language
	 *            (default language is <code>M800LanguageEnglish</code> when set
	 *            to nil or "")
	 * @param handler                List <xmppUsername, signUpStatus, validationCode, error> for
	 *                               each item in original "xmppUserNames"
	 *
	 */
	public void signup(String xmppUsername, String xmppPassword, String verificationCode, String countryCode, M800Language language, M800ManagementCallback handler);

	/**
	 * Signup with XMPP username, password and source network id
	 *
	 * @param xmppUsername  the XMPP username
	 * @param xmppPassword  the XMPP password
	 * @param sourceNetworkId target/source network id, the maximum length is {@value IM800Management#M800SDK_MaxSourceNetworkIdLength}
	 * @param language      the default language will be {@link M800Language#M800LanguageEnglish} while you set to nil
	 * @param handler       the once signup is done, the callback will be triggered
	 */
	public void signup(final String xmppUsername, final String xmppPassword, final String sourceNetworkId, final M800Language language, final M800ManagementCallback handler);

	/**
	 * Set a callback to listen the System Update Event, which may be triggered by server. The input listener can be set
	 * NULL which means remove the listener.
	 *
	 * @param listener
	 *            a callback interface implementation
	 */
	public void setSystemVersionUpdateListener(final SystemUpdateListener listener);

	/**
	 * Ignore System Update Event, could be triggered by server
	 *
	 * @param major
	 *            the major version number
	 * @param minor
	 *            the minor version number
	 * @param patch
	 *            the patch number
	 */
	public void ignoreSystemVersionUpdate(final int major, final int minor, final int patch);

    /**
     * Add an event listener to listen the M800 XMPP Connection status.
     *
     * @param listener
     *            a callback interface implementation
     */
    public void addConnectionListener(M800ManagementConnectionListener listener);

    /**
     * Remove the static/registered event listener.
     *
     * @param listener
     *            the registered callback function
     */
    public void removeConnectionListener(M800ManagementConnectionListener listener);

	/**
	 * Get last upload push token manually, return null if not upload yet.
	 *
	 * @param pushType
	 * @return
	 */
	public String getUploadedPushToken(PushType pushType);

    /**
     * This method is used to update (upload) the push token, which is sent asynchronous, no return needed. The push
     * token is stored in local storage (SharePreferences), if push token was not set to server after sign-out.
     * <p/>
     * Note: you can call this method regardless the user is signed-in or not, the following steps will be performed:
     * step 1, store the token in local storage
     * step 2, if the user is signed in, update the token to server,
     * step 3, if the user is signed-out, clear the token to server
     * <p/>
     * Since the step 2 is asynchronous, you cannot expect the SDK updated the token to server successful or not when the
     * method is finished. The only thing you can do here is write a debug log. If the action is failed, you actually can do nothing.
     * The best thing you can expect is that all condition needed are satisfied next time.
     *
     * @param token
     *            the push token
     * @param handler
     *            nullable the callback used to indicate the push token is updated
     */
    public void updatePushToken(@NonNull String token, @NonNull PushType pushType, M800ManagementCallback handler);
    
	/**
	 * Establish a connection with MUMS with existing XMPPUsername and XMPPPassword through
	 * {@code signup(xmppUsername:, xmppPassword:, language:, handler:)} or
	 * {@code signup(xmppUsername:, xmppPassword:, verificationCode:, countryCode:, language:, handler:)}.
	 *
	 * This API is able to keep the user online on M800.
	 *
	 * API will form a new XMPP connection with MUMS.
	 */
	public void goOnline(final String pushToken);

	/**
	 * Overload of goOnline that takes no push token.
	 */
	public void goOnline();
	
	/**
	 * Disconnect XMPP Channel.
	 *
	 */
	public void goOffline();

	/**
	 * Connect XMPP channel.
	 *
	 * returns <code>YES</code> if a connection was successfully established, <code>NO</code> otherwise.
	 */
	public boolean connect();

	/**
	 * Disconnect XMPP channel.
	 */
	public void disconnect();
	
	public boolean isConnected();


    /**
     * Please not to use this API. This API will be removed or be replaced in the future.
     *
     * @param handler callback result to client.
     */
    @Deprecated
	public void deactivateUser(M800ManagementCallback handler);

	/**
	 * Please not to use this API. This API will be removed or be replaced in the future.
	 * Validate number to call MUMS /number/validate. After that, add new phone number as a new t1 identity
	 * successful when /number/add success or existing number, and start xmpp connection.
	 * 1. When ipAddress not in phone list and 2fa is MT or MO return response only without do anything.
	 * 2. When ipAddress in the phone list, confirm flag = true.
	 * 3. When user have add previously and confer, confirm flag = true otherwise false.
	 * 4. Support MT, MO, IVR, SMS, Email, Manual.
	 * @param userId phone number or email address
	 * @param type verification type MT, MO, IVR, SMS, Email or Manual
	 * @param phone1 push token to specific service
	 * @param handler callback result to client.
	 */
	@Deprecated
	public void validateNumber(String userId, String type, String phone1, String push1, M800ManagementCallback handler);


	/**
	 * Please not to use this API. This API will be removed or be replaced in the future.
	 * Signup additional identity. Support MT, MO, IVR, SMS, Email
	 * Invalid sdk case: 1. When ipAddress not in the phone list and use MT or MO, SDK will callback error only
	 * 					 2. When ipAddress in phone list and curl failed, SDK will callback error only
	 *
	 * @param id string email or phone number to add as t1 identity.
	 * @param push1 string push token to specific service.
	 * @param tags string with "<key>=<value>;<key>=<value>;<key>=<value>;" to append more info in identity. e.g. "type=mobile;priority=1;"
	 * @param need2FA if isn't nil, try to use specific type to do 2factor authentication. Otherwise, show success directly.
	 * @param isReplacing	if current have t1 identity, first one will be t1, and old will be t2.
	 * @param handler callback result to client.
	 */
	@Deprecated
	public void signupAdditionIdentity(String id, String phone1, String push1, String tags, boolean need2FA, boolean isReplacing, M800ManagementCallback handler);


	/**
	 * Please not to use this API. This API will be removed or be replaced in the future.
	 * Remove t2 identity which is not current user. Support MT, MO, IVR, SMS, Email
	 * @param userId the identity which is t2 to be removed from identities.
	 * @param method if not nil, do 2 factor auth by current selected method. Otherwise, success is true directly.
	 * @param handler callback result to client.
	 */
	@Deprecated
	public void removeAdditionIdentity(String userId, String method, M800ManagementCallback handler);

	/**
	 * Completion callback shared by the asynchronous management calls. It reports success, an
	 * error and an attribute bundle together.
	 */
	public interface M800ManagementCallback {
		public void complete(boolean success, M800Error error, Bundle attributes);
	}

	public void clearAllUserData();

	public boolean needKickUserForError(M800Error error);

  /**
   * Connection states returned by getConnectionState.
   */
  public enum M800ManagementConnectionState {
        M800ManagementConnectionDisconnected,
        M800ManagementConnectionConnecting,
        M800ManagementConnectionConnected
    }

    public interface M800ManagementConnectionListener {
        void onConnectedToM800();

        void onDisconnectedFromM800(M800Error error);
    }

    public M800ManagementConnectionState getConnectionState();

    public void addNotificationListener(M800NotificationListener handler);

    public void removeNotificationListener(M800NotificationListener handler);

  public interface M800NotificationListener {
        public void onMessage(Context context, Bundle data);
    }

    /**
     * Push service that a token belongs to. getUploadedPushToken and updatePushToken take one of
     * these.
     */
    enum PushType {
        GCM,
        JPUSH
    }

    public interface SystemUpdateListener {
        void onSystemUpdateReceived(IM800SystemUpdateNotification notification);
    }

	/**
	 * Each constant carries a short language code. Simplified Chinese uses "zh_cn", while plain
	 * "zh" means Traditional Chinese.
	 */
	public enum M800Language {

		M800LanguageEnglish ("en"),
        M800LanguageEspanol ("es"),
		M800LanguageFrench ("fr"),
        M800LanguageJapanese ("ja"),
        M800LanguageKorean ("ko"),
        M800LanguageSimplifiedChinese ("zh_cn"),
        M800LanguageTraditionalChinese ("zh"),
        M800LanguageIndonesian ("id"),
		M800LanguageThai ("th"),
		M800LanguageArabic ("ar"),
		M800LanguageVietnamese ("vi"),
		;

		private String code;

		M800Language(String code) {
			this.code = code;
		}

		public String getCode() {
			return this.code;
		}

		/**
		 * Matches codes ignoring case, so "ZH_CN" gives Simplified Chinese. Null, empty or unknown
		 * codes such as "en_US" give null.
		 */
		public static M800Language fromCode(String code) {
			if (!TextUtils.isEmpty(code)) {
				for (M800Language language : M800Language.values()) {
					if (code.equalsIgnoreCase(language.getCode())) {
						return language;
					}
				}
			}

			return null;
		}
	}
}
