/*
 * Account authenticator whose account type is the package name. Adding an account opens the
 * sign-up screen when no user id is stored, token requests echo the account name and type, and
 * removal is allowed only for accounts of that type.
 */
package com.elvavo.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabase;

public class ElvavoAccountAuthenticator extends AbstractAccountAuthenticator {

	private final static String LOG_TAG = ElvavoAccountAuthenticator.class.getSimpleName();

	private final Context context;

	public ElvavoAccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
					throws NetworkErrorException {

		ElvavoLog.debug(LOG_TAG, "addAccount");

		// The sign-up intent is returned only when no user id is stored; with a user present, null
		// is returned.
		if (ElvavoDatabase.UserSettings.getCurrentUserId() == null) {
			Bundle reply = new Bundle();

			// The intent is limited to this package and carries the authenticator response, so the
			// sign-up screen can report its result back to AccountManager.
			Intent intent = new Intent("com.elvavo.elvavo.ACTION.SIGN_UP");
			intent.setPackage(this.context.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
					response);
			reply.putParcelable(AccountManager.KEY_INTENT, intent);

			return reply;
		}

		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		// not supported
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		// not supported
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions)
					throws NetworkErrorException {

		// Returns the account name and the package-name type, but no KEY_AUTHTOKEN entry.
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, this.context.getPackageName());

		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		//not supported
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {

		// Reports false for every account and every feature list.
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);

		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions)
					throws NetworkErrorException {
		// not supported
		return null;
	}

	/**
	 * The package name serves as the type, matching the type set in getAuthToken and the removal
	 * check below.
	 */
	public static String getAccountType(Context context) {
		return context.getPackageName();
	}

	/**
	 *
	 * Allows removal only of accounts of this app's account type.
	 *
	 * @param response
	 *            to return the result to.
	 * @param account
	 *            whose removal allowed status is requested.
	 * @return Returns a Bundle that contains the boolean result.
	 *
	 */
	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
		Bundle result = new Bundle();

		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
				account != null &&
						getAccountType(this.context).equals(account.type));
		return result;
	}

}
