/*
 * Android service that gives the system sync framework the binder of a ContactSyncAdapter created
 * in onCreate. Its static helpers add or remove this app's sync account through AccountManager.
 * The account is named after the current user id and uses the type returned by
 * ElvavoAccountAuthenticator.getAccountType.
 */
package com.elvavo.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.base.Strings;
import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabase;

import javax.annotation.Nonnull;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class SyncService extends Service{
	private static final String TAG = SyncService.class.getSimpleName();
	private ContactSyncAdapter syncAdapter = null;
	private final Object lock = new Object();
	
	
	public SyncService() {
		super();
	}
	
	@Override
	public void onCreate() {
		ElvavoLog.debug(TAG, "onCreate");
		// The lock and null check make sure only one adapter is ever created for this service
		// instance.
		synchronized (lock) {
			if (syncAdapter == null) {
				syncAdapter = new ContactSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		ElvavoLog.debug(TAG, "onBind "+action);
		// The adapter is built in onCreate, which the system runs before binding.
		return syncAdapter.getSyncAdapterBinder();
	}

	public static boolean createContactSyncAccount(@Nonnull Context context){
		String userId = ElvavoDatabase.User.getCurrentUserId();
		// Without a stored user id, no account is created and false is returned.
		if(Strings.isNullOrEmpty(userId)){
			ElvavoLog.warn("createContactSyncAccount : User is not signed up yet.");
			return false;
		}

		return createContactSyncAccount(context,userId);
	}

	public synchronized static boolean createContactSyncAccount(@Nonnull Context context , @Nonnull String userId){
		ElvavoLog.debug("createContactSyncAccount : " + userId);
		String accountType = ElvavoAccountAuthenticator.getAccountType(context);
		Account account = new Account(userId, accountType);
		AccountManager am = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
		Boolean createAccount = false;

		try{
			// Added with no password and no extras. false comes back both when the account already
			// exists and when an exception is caught, so callers cannot tell these apart.
			createAccount = am.addAccountExplicitly(account, null , null);
			if(createAccount){
				ElvavoLog.debug("Created ContactSyncAccount");
				return true;
			}else
				ElvavoLog.debug("ContactSyncAccount already existed.");
		}catch(Exception e){
			ElvavoLog.error("Error on creating ContactSyncAccount!!!", e);
		}

		return false;
	}

	public synchronized static void deleteAllSyncAccount(@Nonnull Context context){
		ElvavoLog.debug("deleteAllSyncAccount");
		AccountManager am = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = am.getAccountsByType(ElvavoAccountAuthenticator.getAccountType(context));

		if(accounts == null){
			ElvavoLog.error("deleteAllSyncAccount failed to get account manager!!!");
		}else{
			for(Account account : accounts){
				// Removal is started without a callback, so its outcome is not checked here.
				am.removeAccount(account, null, null);
			}
		}
	}
}
