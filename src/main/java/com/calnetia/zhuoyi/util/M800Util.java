/*
 * Drives the M800 SDK through signup, connection and addition-identity registration, then places
 * outgoing calls. The static m800RunningState records how far that chain got. doCall dials only
 * when it reads the addition-identity success value; otherwise it starts over with signup. signup
 * stores the context, callee and caller in static fields, so that onConnectedToM800 can continue
 * with signupAdditionIdentityAndMakeCall, whose success calls call() again. The connection
 * callbacks reach an instance registered through addConnectionListener. The "phone", "voip" and
 * "isFirstCall" values all come from the shared "calnetia" preferences.
 */
package com.calnetia.zhuoyi.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.calnetia.zhuoyi.AppController;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.phone.PhoneCallActivity;
import com.calnetia.zhuoyi.service.JPushService;
import com.calnetia.zhuoyi.view.ProgressHUD;

import java.text.SimpleDateFormat;
import java.util.Date;

public class M800Util implements IM800Management.M800ManagementConnectionListener {

	public final static String ACTION_M800_CONNECTION_CHANGED = "com.demo.m800.action.connection_changed";

	/**
	 * Each step of the chain writes one of these progress values. They are only compared for
	 * equality, and only the addition-identity success value lets doCall dial.
	 */
	private static final int M800_SIGNUPING_STATE = 0;
	private static final int M800_SIGNUP_FAILED_STATE = 1;
	private static final int M800_CONNECTING_STATE = 2;
	private static final int M800_CONNECT_FAILED_STATE = 3;
	private final static int M800_SIGNUPING_ADDITION_IDENTITY_STATE = 4;
	private static final int M800_SIGNUP_ADDITION_IDENTITY_SUCCESS_STATE = 5;
	private static final int M800_SIGNUP_ADDITION_IDENTITY_FAILED_STATE = 6;

	/**
	 * Starts at the signup value, so a call made before the chain completes is routed to signup.
	 */
	private static int m800RunningState = M800_SIGNUPING_STATE;

	/**
	 * Shown by signup. It is dismissed when signup fails, on disconnect, or when the make-call
	 * identity registration completes.
	 */
	private static ProgressHUD progressHUD;

	/**
	 * These are set only after a successful signup. A non-null callee tells onConnectedToM800 to
	 * place a call once the identity is registered. The callee is cleared after that hand-off,
	 * after dialing and on disconnect.
	 */
	private static String tempCallee;
	private static String tempCaller;
	private static Context tempContext;

	/**
	 * Runs the same signup and connect chain as signup, but with no progress dialog, no toast and
	 * no stored call. With tempCallee null, onConnectedToM800 then only registers the identity.
	 * Without a stored "phone", nothing happens.
	 */
	public static void register() {
		LogUtils.d("REGIEST");
		SharedPreferences sharedPref = AppController.getInstance()
				.getSharedPreferences("calnetia",
						Context.MODE_PRIVATE);
		String phone = sharedPref.getString("phone", null);
		if (phone != null) {
			// The stored number lacks the country code, so "13812345678" becomes "8613812345678".
			// That value is passed as both signup arguments.
			phone = "86" + phone;

			m800RunningState = M800_SIGNUPING_STATE;
			LogUtils.d(String.format("m800RunningState = %d", m800RunningState));

			M800SDK.getInstance()
					.getManagement()
					.signup(phone, phone, IM800Management.M800Language.M800LanguageEnglish,
							new IM800Management.M800ManagementCallback() {
								@Override
								public void complete(boolean success,
										M800Error error, Bundle bundle) {
									if (success) {
										m800RunningState = M800_CONNECTING_STATE;
										LogUtils.d(String.format(
												"m800RunningState = %d",
												m800RunningState));
										// The result of connecting arrives through
										// onConnectedToM800 or onDisconnectedFromM800, not through
										// this callback.
										M800SDK.getInstance().getManagement()
												.connect();
									} else {

										m800RunningState = M800_SIGNUP_FAILED_STATE;
										LogUtils.d(String.format(
												"m800RunningState = %d",
												m800RunningState));
										deactivateUser();
									}
								}
							});
		}
	}

	public static void signup(final Context context,
			final String callee, final String caller) {

		SharedPreferences sharedPref = AppController.getInstance()
				.getSharedPreferences("calnetia",
						Context.MODE_PRIVATE);
		String phone = sharedPref.getString("phone", null);
		// With no stored phone, the method does nothing at all, and no progress dialog appears.
		if (phone != null) {
			phone = "86" + phone;

			m800RunningState = M800_SIGNUPING_STATE;
			LogUtils.d(String.format("m800RunningState = %d", m800RunningState));
			progressHUD = ProgressHUD.show(context, "正在连接服务商...", true, null);
			M800SDK.getInstance()
					.getManagement()
					.signup(phone, phone, IM800Management.M800Language.M800LanguageEnglish,
							new IM800Management.M800ManagementCallback() {
								@Override
								public void complete(boolean success,
										M800Error error, Bundle bundle) {
									if (success) {
										m800RunningState = M800_CONNECTING_STATE;
										LogUtils.d(String.format(
												"m800RunningState = %d",
												m800RunningState));
										// Stored only on success, so onConnectedToM800 can resume
										// this same call after connecting.
										tempContext = context;
										tempCallee = callee;
										tempCaller = caller;
										M800SDK.getInstance().getManagement()
												.connect();
									} else {
										progressHUD.dismiss();
										m800RunningState = M800_SIGNUP_FAILED_STATE;
										LogUtils.d(String.format(
												"m800RunningState = %d",
												m800RunningState));
										Toast.makeText(
												AppController.getInstance(),
												"连接服务器错误，请稍后再试", Toast.LENGTH_SHORT)
												.show();
										deactivateUser();
									}
								}
							});
		}
	}

	/**
	 * Uploads both push tokens first. It then picks the next step by whether signup left a pending
	 * callee.
	 */
	@Override
	public void onConnectedToM800() {

		/**
		 * 更新推送token
		 */
		GCMManager.getInstance().updatePushToken();
		JPushService.uploadJPushToken(AppController.getInstance()
				.getApplicationContext());

		if (tempCallee == null) {
			signupAdditionIdentity();
		} else {
			signupAdditionIdentityAndMakeCall(tempContext, tempCallee, tempCaller);
			// Safe to clear here because the pending values have already been passed as arguments
			// and are held by that method's callback.
			tempCallee = null;
		}

	}

	@Override
	public void onDisconnectedFromM800(M800Error error) {
		// Clearing tempCallee means a later reconnection registers the identity but does not dial
		// a stale call.
		m800RunningState = M800_CONNECT_FAILED_STATE;
		LogUtils.d(String.format("m800RunningState = %d", m800RunningState));
		if (progressHUD != null) {
			progressHUD.dismiss();
		}
		tempCallee = null;
		deactivateUser();
	}

	/**
	 * The display name prefers the SDK's own name and falls back to the resource default. Country,
	 * verification and enabled flags come from resources, and the two middle arguments are passed
	 * as null.
	 */
	public static void signupAdditionIdentity() {

		Resources resource = AppController.getInstance().getResources();
		String displayName = resource
				.getString(R.string.M800DefaultAdditionIdentityNumber);
		if (M800SDK.getInstance().getDisplayName() != null) {
			displayName = M800SDK.getInstance().getDisplayName();
		}
		String country = resource
				.getString(R.string.M800DefaultAdditionIdentityCountry);

		boolean needVerification = resource
				.getBoolean(R.bool.M800DefaultAdditionIdentityVerification);
		boolean enabled = resource
				.getBoolean(R.bool.M800DefaultAdditionIdentityEnabled);

		m800RunningState = M800_SIGNUPING_ADDITION_IDENTITY_STATE;
		LogUtils.d(String.format("m800RunningState = %d", m800RunningState));

		M800SDK.getInstance()
				.getManagement()
				.signupAdditionIdentity(
						displayName,
						country,
						null,
						null,
						needVerification,
						enabled,
						new IM800Management.M800ManagementCallback() {

							@Override
							public void complete(boolean success,
									M800Error error, Bundle bundle) {

								if (success) {

									m800RunningState = M800_SIGNUP_ADDITION_IDENTITY_SUCCESS_STATE;
									LogUtils.d(String.format(
											"m800RunningState = %d",
											m800RunningState));

								} else {
									m800RunningState = M800_SIGNUP_ADDITION_IDENTITY_FAILED_STATE;
									LogUtils.d(String.format(
											"m800RunningState = %d",
											m800RunningState));
									deactivateUser();
								}
							}
						});

	}
	
	/**
	 * Performs the same registration as signupAdditionIdentity. On success it re-enters call(),
	 * which now reaches doCall in the success state and dials.
	 */
	public static void signupAdditionIdentityAndMakeCall(final Context context, final String callee, final String caller) {

		Resources resource = AppController.getInstance().getResources();
		String displayName = resource
				.getString(R.string.M800DefaultAdditionIdentityNumber);
		if (M800SDK.getInstance().getDisplayName() != null) {
			displayName = M800SDK.getInstance().getDisplayName();
		}
		String country = resource
				.getString(R.string.M800DefaultAdditionIdentityCountry);

		boolean needVerification = resource
				.getBoolean(R.bool.M800DefaultAdditionIdentityVerification);
		boolean enabled = resource
				.getBoolean(R.bool.M800DefaultAdditionIdentityEnabled);

		m800RunningState = M800_SIGNUPING_ADDITION_IDENTITY_STATE;
		LogUtils.d(String.format("m800RunningState = %d", m800RunningState));

		M800SDK.getInstance()
				.getManagement()
				.signupAdditionIdentity(
						displayName,
						country,
						null,
						null,
						needVerification,
						enabled,
						new IM800Management.M800ManagementCallback() {

							@Override
							public void complete(boolean success,
									M800Error error, Bundle bundle) {
								// Dismisses the dialog that signup showed, on both outcomes.
								progressHUD.dismiss();
								if (success) {

									m800RunningState = M800_SIGNUP_ADDITION_IDENTITY_SUCCESS_STATE;
									LogUtils.d(String.format(
											"m800RunningState = %d",
											m800RunningState));
									// call() runs the empty-number, first-call and location checks
									// again before dialing.
									M800Util.call(context, callee, caller);

								} else {
									m800RunningState = M800_SIGNUP_ADDITION_IDENTITY_FAILED_STATE;
									LogUtils.d(String.format(
											"m800RunningState = %d",
											m800RunningState));
									Toast.makeText(AppController.getInstance(),
											"连接服务器错误，请稍后再试", Toast.LENGTH_SHORT).show();
									deactivateUser();
								}
							}
						});

	}

	/**
	 * Keeps only digits and '+'. Example: "138-1234-5678" becomes "13812345678", 11
	 * digits without "86", so the result is "+8613812345678". "8613812345678" becomes
	 * "+8613812345678". Other inputs, such as "+85251234567" that already has its country
	 * code, are returned stripped but otherwise unchanged.
	 */
	private static String formatterNumber(String phone) {

		assert phone != null;
		phone = phone.replaceAll("[^0-9+]", "");
		// A 9-digit number such as "123456789" falls outside the 10 to 12 window and gets no
		// prefix.
		if (!phone.startsWith("86") && !phone.startsWith("+")
				&& phone.length() >= 10 && phone.length() <= 12) {
			phone = "+" + "86" + phone;
		} else {
			if (phone.startsWith("86")) {

				phone = "+" + phone;
			}
		}
		return phone;
	}

	/**
	 * Rejects a null or empty number with a toast before anything else. A "voip" value of 1 dials
	 * straight through. Any other value, including the default 0 when the key is unset, shows the
	 * notice once and then requires checkCallValidity.
	 */
	public static void call(final Context context, final String callee, final String caller) {

		if (callee == null || callee.isEmpty()) {
			Toast.makeText(context, "被叫号码为空", Toast.LENGTH_SHORT).show();
			return;
		}

		if (caller == null || caller.isEmpty()) {
			Toast.makeText(context, "主叫号码为空", Toast.LENGTH_SHORT).show();
			return;
		}

		final SharedPreferences sharedPref = context
				.getSharedPreferences("calnetia",
						Context.MODE_PRIVATE);
		int callLocation = sharedPref.getInt("voip", 0);

		if (callLocation == 1) {

			doCall(context, callee, caller);

		} else {

			boolean isFirstCall = sharedPref.getBoolean(
					"isFirstCall", true);

			if (isFirstCall) {

				new AlertDialog.Builder(context)
						.setTitle("拨号提示")
						.setMessage(
								"你好，由于易漫游致力为您提供最优质的境外通信服务，故无法在大陆境内使用易漫游电话呼叫功能，敬请谅解！")
						.setPositiveButton("我知道了",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The flag is saved only when the button is pressed. If
										// the dialog is closed another way, nothing dials and the
										// notice shows again on the next call.
										SharedPreferences.Editor editor = sharedPref
												.edit();
										editor.putBoolean(
												"isFirstCall",
												false);
										editor.apply();
										if (checkCallValidity(context)) {

											doCall(context, callee, caller);

										}
									}
								}).show();
			} else {
				if (checkCallValidity(context)) {

					doCall(context, callee, caller);

				}
			}
		}

	}

	/**
	 * Dials only in the addition-identity success state. Any other state starts signup, which
	 * returns here through call() after connecting and registering.
	 */
	private static void doCall(Context context, String callee, String caller) {

		if (m800RunningState == M800_SIGNUP_ADDITION_IDENTITY_SUCCESS_STATE) {

			String displayName = M800SDK.getInstance().getDisplayName();
			M800Client realtimeClient = M800SDK.getInstance()
					.getRealtimeClient();

			// If either value is missing, the user sees a generic server error toast and no call
			// is attempted.
			if (displayName == null || realtimeClient == null) {

				Toast.makeText(AppController.getInstance(), "连接服务器错误，请稍后再试",
						Toast.LENGTH_SHORT).show();
			} else {

				M800ClientConfiguration configuration = realtimeClient
						.getCurrentConfiguration();
				if (configuration != null) {
					configuration
							.setAudioProcessingFeatures("EC=1:AGC=1:SPKFIR=1:OPUS_DTX=1:NS=4:OPUS_FRAMESIZE=20:OPUS_BITRATE=10000:OPUS_BITRATE_MIN=7000:OPUS_BITRATE_MAX=25000:OPUS_COMPLEXITY=4:CALL_REPORT_BEGIN_TALKING_UPON_RTP=0");
				}

				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyyMMddHHmmssS");
				Date curDate = new Date(System.currentTimeMillis());
				String sessionTime = formatter.format(curDate);
				String sessionID = "yi-" + caller + "-" + sessionTime;
				String carrrier = M800SDK.getInstance().getCarrier();

				String encodedDisplayName = "";
				if (!TextUtils.isEmpty(displayName)) {

					encodedDisplayName = encodeBase64(displayName);
				}

				// Formatting happens only here, after the checks in call() have already run on the
				// raw value.
				callee = formatterNumber(callee);

				M800OutgoingCall call = realtimeClient
						.createCall(callee, encodedDisplayName, "", null, "");

				if (call == null) {

					Toast.makeText(AppController.getInstance(), "连接服务器错误，请稍后再试",
							Toast.LENGTH_SHORT).show();
				} else {

					call.dial();

					// Ensures no pending callee remains for a later onConnectedToM800 to act on.
					tempCallee = null;
					
					Intent intent = new Intent(context,
							PhoneCallActivity.class);
					// PhoneCallActivity receives only the call id, under the "callID" key.
					intent.putExtra("callID", call.callID());
					context.startActivity(intent);

				}
			}
		} else {

			 signup(context, callee, caller);

		}
	}

	/**
	 * getBytes uses the platform default charset, which is UTF-8 on Android. NO_WRAP keeps line
	 * breaks out of the encoded value.
	 */
	private static String encodeBase64(String plain) {

		return Base64.encodeToString(plain.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Blocks the call when the location manager reports "CN" in any letter case. A null country
	 * code counts as outside and moves on to the network check.
	 */
	private static boolean checkCallValidity(Context context) {

		CalneTiaLocationManager locationManager = CalneTiaLocationManager
				.getInstance();
		boolean next = false;
		if (locationManager.countryCode != null
				&& locationManager.countryCode.equalsIgnoreCase("CN")) {

			Toast.makeText(
					context,
					"错误提示：请勿在大陆境内使用电话功能拨打电话，谢谢。",
					Toast.LENGTH_SHORT).show();
		} else {
			if (NetworkStateUtils.isNetworkConnected(context)) {
				next = true;
			} else {
				Toast.makeText(context, R.string.unable_to_connect_network,
						Toast.LENGTH_SHORT).show();
			}
		}
		return next;
	}

	/**
	 * Registers this instance, so onConnectedToM800 and onDisconnectedFromM800 are delivered to
	 * it.
	 */
	private void addListener() {

		M800SDK.getInstance().getManagement().addConnectionListener(this);
	}

	public static void deactivateUser() {
	}
}
