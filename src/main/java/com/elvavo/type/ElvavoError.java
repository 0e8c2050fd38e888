/*
 * Defines a fixed catalogue of error kinds, each pairing an integer code with a readable
 * description. The codes fall into bands: 0–58 for general, login and management errors, 101–1003
 * for group chat, 2000–2005 for the SDK, 3000 for streams, 4001 and 4002 for unknown and timeout,
 * 5000 for no error, and 6000–6999 for phone verification. The constructor sets each code and
 * description once, and code() and getDescription() read them back. fromName and fromCode turn a
 * constant name or a numeric code back into a constant. Both fall back to UNKNOWN when nothing
 * matches, so a caller gets a non-null result for any non-null name or any code.
 */
package com.elvavo.type;

import javax.annotation.Nonnull;

/**
 * Every code in the catalogue is distinct, so fromCode maps each code back to exactly one
 * constant. If a new constant reused a code, fromCode would never return it whenever an
 * earlier-declared constant already held that code.
 */
public enum ElvavoError {

	/*
	 * General Error Types
	 */
	INVALID_NUMBER_FORMAT       (0, "The input number is not correctly formatted, ie does not contain country code, correct number of digits,"),
	/**
	 * Codes 0 through 58 run in declaration order with no gaps, and the next free value in this
	 * run is 59.
	 */
	INVALID_NUMBER_TYPE         (1, "The input number is not a mobile or a fixed/mobile type"),
	INVALID_CONFIRMATION_NUMBER (2, "The confirmation number entered by the user does not correspond with the one sent by SMS"),
	INVALID_TRANSACTION_ID      (3, "The transactionId is not associated with the telephone number"),
	INTERNAL_SERVER_ERROR       (4, "A system error occurred in the server during the signup process, ie no connection to DB,"),
	REQUEST_THROTTLED           (5, "Request was throttled due to abusive pattern or server state"),

	/*
	 * Login Related Error
	 */
	UNVALIDATED_NUMBER          (6, "The input number was not previously validated, ie the confirmation SMS was never sent to this number"),
	UNSIGNED_NUMBER_LOGIN       (7, "The input number is has not signed before the login"),
	USER_DEACTIVATED            (8, "The user is deactivated"),
	DEVICE_DEACTIVATED          (9, "The user is trying to login from an inactive device"),
	UNKNOWN_DEVICE              (10, "The user is trying to login from an unknown device that never signed up with"),

	/*
	 * Management Related Error
	 */
	UNKNOWN_CARRIER             (11, "Carrier is not known by the system"),
	UNKNOWN_APPLICATION_VENDOR  (12, "Vendor of the application is not known by the system"),
	UNAVAILABLE_SERVICE_RESOURCE(13, "The requested service resource is not available"),
	GENERIC_OPERATION_NOT_DEFINED(14, "Operation not defined"),
	UNKNOWN_USER_AT_CARRIER     (15, "Entry not found for the given user and carrier"),
	UNKNOWN_APPLICATION_VERSION (16, "The application version does not exisit"),
	UNKNOWN_APPLICATION_PLATFORM(17, "Unknown application platform"),
	UNKNOWN_NOTIFICATION_ID     (18, "Unknown notification id"),
	NO_DEVICE_ASSIGNED          (19, "No device assigned"),
	UNKNOWN_SOCIAL_NETWORK      (20, "Given SocialNetwork Type un-supported /we don't have an app of this social network"),
	UNAVAILABLE_CACHE_RESOURCE  (21, "Redis resource locate failure"),
	WEIBO_APPLICATION_DENIED    (22, "Application denied when requested to weibo"),
	FACEBOOK_APPLICATION_DENIED (23, "Application denied when requested to facebook"),
	TOKEN_RETRIEVE_FAILURE      (24, "Can't trade the access token"),
	SIGN_REQUEST_FAILURE        (25, "can't sign the authorization request"),
	USER_STATUS_RETRIEVE_FAILURE(26, "can not retrieve user information from server/redis"),
	UNKNOWN_USER                (27, "the reqeuested user is not an app user but ask for App_user action request"),
	UNKNOWN_SOCIAL_IDENTITY     (28, "can't retrieve the social identity of the given user name and carrier name"),
	PAGING_REQUEST_FAILURE      (29, "can't make paging due to the requested page number and page size"),
	AUTHORIZATION_DENIED        (30, "can't access to the protected resource due to the authorization permissions"),
	AUTHORIZATION_FAILED        (31, "can't access to the protected resource due to the authorization failure"),
	NOT_IMPLEMENTED             (32, "Not implemented"),
	IMS_SERVER_ERROR            (33, "Error while signing on IMS"),
	UNSIGNED_DEVICE             (34, "User loging from an unsigned device"),
	GRAPH_SERVER_ERROR          (35, "Error while signing on GRAPH"),
	UNASIGNED_LICENSE           (36, "Developer has no license to created users"),
	LICENSE_REACHED_MAX_USERS   (37, "License has reached the maximum number of users that can create"),
    VALIDATION_CODE_NOTIFICATION_ERROR(38,"SMS server not responding"),
    BALANCE_QUERY_ERROR			(39, "The diameter server does not reply with a successful message."),
	UNKNOWN_APPLICATION         (40, "The application could not be found"),
	BAD_REQUEST                 (41, "The request is not correct"),
    APPLICATION_SECRET_UNDEFINED (42, "The application does not have any application secret"),
	DEVICE_SECRET_UNDEFINED     (43, "The device does not have any device secret"),
	PRECONDITION_FAILED         (44, "Precondition failed"),
	WEIBO_REQUEST_FAILED        (45, "Weibo request failed"),
	DATA_MODE_FAILURE 	        (46, "Data mode failure"),
	INACTIVE_APPLICATION        (47, "The application for user/signup is inactive"),
	UNAUTHORIZED_USER           (48, "User does not belong to the list of users that can signup (white list)"),
    VALIDATION_NEEDED           (49, "Need verify your phone number"),
    SOCIAL_SERVICE_DISABLED     (50, "Social service is disabled"),
    FACEBOOK_SOCIAL_ID_NOT_MATCH(51, "Facebook ID is not matched"),
    INVALID_USERNAME_FORMAT     (52, "The username format is invalid for signup (during SDK signup process)."),
    IDENTITY_ALREADY_TAKEN      (53, "Identity is already taken."),
    IDENTITY_REJECT_BY_CARRIER  (54, "Identity is rejected by carrier."),
    SYSTEM_USER_ALREADY_EXISTED (55, "System User already existed when provisioning system user (when signup applications for developer)."),
    CARRIER_SUSPENDED           (56, "Reject the requests when carrier is suspend when sending MUMSRequest / MUMSSDKRequest."),
    REGISTRATION_FAILED           (57, "Registration failed"),
    ALREADY_REGISTER           (58, "The account has been registered"),
    

	/*
	 * Elvavo GroupChat Error
	 */
	GROUPCHAT_STATE_NOT_CURRENT(101, "Group state not current"),
	GROUPCHAT_NOT_PERMITTED_MODIFY_GROUP(102, "Not permitted to modify the group"),
    /**
     * Group chat codes are not contiguous: 101, 102 and 105 sit here and 1000 to 1003 follow,
     * leaving 103, 104 and 1004 onward unassigned.
     */
    GROUPCHAT_NOT_PERMITTED_CHANGE_ADMIN(105, "Not permitted to change member permissions"),
	GROUPCHAT_SUBJECT_EMPTY(1000, "The group subject should not be empty"),
	GROUPCHAT_SUBJECT_LONG(1001, "The subject is too long."),
	GROUPCHAT_ITEM_NOT_FOUND(1002, "The group 'the-group' does not exist"),
	GROUPCHAT_NO_MEMBER(1003, "No any members in chat room"),
	
	/*
	 * Elvavo SDK specific Error 
	 */
	NOT_CONNECTED_SERVER(2000, "Server is disconnected."),
	NETWORK_NOT_AVAILABLE(2001, "Network is not available."),
	PACKET_ID_NOT_EQUAL(2002, "packet listener get a wrong packet"),
	INVALID_PACKET(2003, "Packet is not valid xml"),
	ILLEGAL_STATE(2004, "illegal state"),
    USER_ONLINE   (2005, "User is online"),
	
	/*
	 * Stream Related Error
	 */
	STREAM_NO_AUTHORIZED(3000, ""),
	
	/*
	 * Timeout
	 */
	SDK_TIMEOUT(4002, "SDK Operation timeout"),
	
	/* Unknown Error */
	UNKNOWN(4001, "Unknown error"),

	/* No Error */
	NO_ERROR(5000, "No error"),

	/* Phone Verification SDK errors, codes >= 6000 */
	PHONE_VERIFICATION_NOT_INITIALIZED(6000, "Please initialized the SDK at least once before starting verification request."),
	/**
	 * Phone verification codes step by 10 from 6000 to 6220, leaving the values between them
	 * unassigned, with 6999 kept apart for a null error object.
	 */
	PHONE_VERIFICATION_NO_NETWORK(6010, "No network(WIFI/DATA connection) connection"),
	PHONE_VERIFICATION_NO_MOBILE_NETWORK(6020, "Please make sure you have the mobile network connection ready to make/receive call."),
	PHONE_VERIFICATION_NO_SIM_CARD(6030, "No SIM Card is plugged which means no phone number can be verified with this device."),
	PHONE_VERIFICATION_DUAL_SIM_CARD_IS_NOT_AVAILABLE_FOR_MO(6040, "If the device is plugged with >1 SIM cards, MO verification flow is not available"),
	PHONE_VERIFICATION_VERIFICATION_IN_PROGRESS(6050, "Another verification request is in progress, and therefore this new request will not be accepted"),
	PHONE_VERIFICATION_PHONE_NUMBER_LENGTH_INVALID(6060, "Please make sure the phone number is valid."),
	PHONE_VERIFICATION_PERMISSION_MISSING_INTERNET(6070, "PermissionMissing:android.permission.INTERNET"),
	PHONE_VERIFICATION_PERMISSION_MISSING_ACCESS_NETWORK_STATE(6080, "PermissionMissing:android.permission.ACCESS_NETWORK_STATE"),
	PHONE_VERIFICATION_PERMISSION_MISSING_CALL_PHONE(6090, "PermissionMissing:android.permission.CALL_PHONE"),
	PHONE_VERIFICATION_PERMISSION_MISSING_READ_PHONE_STATE(6100, "PermissionMissing:android.permission.READ_PHONE_STATE"),
	PHONE_VERIFICATION_PERMISSION_MISSING_RECEIVE_SMS(6110, "PermissionMissing:android.permission.RECEIVE_SMS"),
	PHONE_VERIFICATION_VERIFICATION_ABORTED_MANUALLY(6120, "Verification is aborted manually"),
	PHONE_VERIFICATION_CONNECTION_ERROR(6130, "Service is currently unavailable"),
	PHONE_VERIFICATION_CANNOT_GET_ACCESS_NUMBER(6140, "Cannot get access number."),
	PHONE_VERIFICATION_FAILED_TO_MAKE_MO_OUT_GOING_CALL(6150, "Cannot make outgoing call for MO verification. Please check 1. any Context provided? 2. any native application to make a GSM call?"),
	PHONE_VERIFICATION_CANNOT_GET_AUTH_TOKEN(6160, "Cannot get Authorization to proceed"),
	PHONE_VERIFICATION_FAIL_TO_SEND_CODE_TO_DEVICE(6170, "Fail to send Code to the device"),
	PHONE_VERIFICATION_NO_VERIFICATION_IS_PROCESSING(6180, "No IVR/SMS verification request is under processing, you should not call this method."),
	PHONE_VERIFICATION_VERIFICATION_TIMEOUT(6190, "The entire verification takes too long."),
	PHONE_VERIFICATION_MO_CALL_TIMEOUT(6200, "The MO call cannot be ended within the reasonable time, will end the call now."),
	PHONE_VERIFICATION_MT_CALL_TIMEOUT(6210, "It takes too long to wait for the incoming MT call. Please check if the entered number is correct."),
	PHONE_VERIFICATION_INVALID_COUNTRY_CODE_CALL_CODE(6220, "Please make sure the country code and call code are valid."),

	/* This is more a "Special Error"*/
	PHONE_VERIFICATION_NULL_ERROR(6999, "Phone Verification SDK return null error. (I mean the error object is null!)");

	/**
	 * Every constant's constructor overwrites this null initializer before the constant can be
	 * used.
	 */
	private String description = null;
	/**
	 * Numeric code returned by code() and compared in fromCode.
	 */
	private int code;

	/**
	 * The first argument is stored as the code, so INVALID_NUMBER_TYPE(1, ...) yields code() == 1.
	 */
	ElvavoError(int count, String description) {
		this.code = count;
		this.description = description;
	}

	/**
	 * Returns the text given at construction as is, with no formatting or localization applied.
	 */
	public String getDescription() {
		return description;
	}

	public int code() {
		return code;
	}

	/**
	 * Matching is case-insensitive on the caller's side, because the input is upper-cased before
	 * lookup, so "unknown_device" and "Unknown_Device" both resolve to UNKNOWN_DEVICE.
	 */
	public static @Nonnull ElvavoError fromName(String name) {
		ElvavoError error;
		try {
			// A null name throws NullPointerException from toUpperCase, and the catch below does
			// not handle it.
			error = ElvavoError.valueOf(name.toUpperCase());
		} catch (IllegalArgumentException ex) {
			// A name that matches no constant, such as "no-such", lands here. Because the fallback
			// is UNKNOWN itself, an UNKNOWN result does not tell the caller whether "UNKNOWN" was
			// passed or nothing matched.
			error = ElvavoError.UNKNOWN;
		}
		return error;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose code equals the
	 * argument, so fromCode(6010) gives PHONE_VERIFICATION_NO_NETWORK. Each call copies the
	 * constant array and searches it linearly.
	 */
	public static @Nonnull ElvavoError fromCode(int code) {
		for (ElvavoError error : ElvavoError.values()) {
			if (error.code() == code) {
				return error;
			}
		}
		// Any code outside the catalogue, such as 59 or -1, returns UNKNOWN (code 4001) instead of
		// null.
		return ElvavoError.UNKNOWN;
	}
}
