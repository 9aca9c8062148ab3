package cam.cl.mobile.parksense;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.sherlock.SActivity;

import java.io.IOException;

/**
 * This activity fetches the user's Google account from the device and its authentication token,
 * and stores both in the local preferences.
 */
public class UserAccountActivity extends SActivity{
	private SavedPreferences prefs;
	private String accountnameToSave;
	
	public static final int CHOOSE_ACCOUNT_ACTION = 0;
	public static final int REQUEST_USERPERMISSION_ACTION = 1;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.useraccount_layout);

		prefs = new SavedPreferences(this);

       	// Get the user's Google Account (accountname)
    	AccountManager accountmanager = AccountManager.get(this);

    	// Ignore accounts other than Google accounts
    	Account[] accounts = accountmanager.getAccountsByType("com.google");
    	
    	String saved_accountname = prefs.getUserAccount();
    	String auth_token = prefs.getAuthToken();
   	
    	if (saved_accountname != null && auth_token != null){
    		// If we already have the Google account name and the authentication token, then there is
    		// no need to ask the user for it. However, just in case, check that the account still exists
    		int i;
    		for (i = 0; i < accounts.length; i++){
    			if (saved_accountname.equals(accounts[i].name)){
    				// Invalidate the auth_token in the AccountManager
    				accountmanager.invalidateAuthToken("com.google", auth_token);
    				accountnameToSave = saved_accountname;
    				accountmanager.getAuthToken(accounts[i], "ah", false, new GetAuthTokenCallback(), null);
    				break;
    			}
    		}
    		if (i == accounts.length)
    			// The saved account is no longer on the device, ask for the Google account name
    			getAccount(accountmanager, accounts);
    		    	}
    	else
    		// Ask the user for the account name
    		getAccount(accountmanager, accounts);
	}
	
	private void getAccount(AccountManager accountmanager, Account[] accounts){
		switch(accounts.length){
    	case 0:
        	AlertDialog.Builder noaccountdialog = new AlertDialog.Builder(this);
    		noaccountdialog.setMessage("Please configure a Google account on your device.")
				.setTitle("Account")
				.setCancelable(false)
				.setPositiveButton("Okay", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The user has no account on the device, return without an auth token
						UserAccountActivity.this.setResult(RESULT_OK, new Intent());
						finish();
					}
				})
				.show();
			break;
    	case 1:
    		accountnameToSave = accounts[0].name;
    		// There is just one Google account on the device, no need for a dialog
    		accountmanager.getAuthToken(accounts[0], "ah", false, new GetAuthTokenCallback(), null);
    		break;
    	default:
    		// There is more than one Google account, ask the user to choose one
    		CharSequence names[] = new CharSequence[accounts.length];
    		for (int i = 0; i < accounts.length; i++){
    			names[i] = accounts[i].name;
    		}
    		
    		// Pass the names into the intent as Extras
    		Bundle data = new Bundle();
    		data.putCharSequenceArray("accountnames", names);

    		// Start the AccountChooserActivity to get the user's Google Account name
       		Intent dialogintent = new Intent(this, AccountChooserActivity.class);
    		dialogintent.putExtras(data);
    		
    		startActivityForResult(dialogintent, CHOOSE_ACCOUNT_ACTION);
    		break;
    	}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == CHOOSE_ACCOUNT_ACTION){
			// Return from AccountChooserActivity
			if (resultCode == RESULT_OK){
				String accountname = data.getExtras().getString("accountname");
				if (accountname != null){
					accountnameToSave = accountname;
			    	AccountManager accountmanager = AccountManager.get(this);       	
					Account[] accounts = accountmanager.getAccountsByType("com.google");
					for (int i = 0; i < accounts.length; i++){
						if (accountname.equals(accounts[i].name)){
							accountmanager.getAuthToken(accounts[i], "ah", false, new GetAuthTokenCallback(), null);
							break;
						}
					}
				}
			}
			if (resultCode == RESULT_CANCELED){
				setResult(RESULT_CANCELED);
				finish();			
			}
		}
		if (requestCode == REQUEST_USERPERMISSION_ACTION){
			// Return from the user permission screen, request the auth_token again
			if (resultCode == RESULT_OK){
				Account account = (Account)data.getExtras().get("account");
		    	AccountManager accountmanager = AccountManager.get(this);       	
				accountmanager.getAuthToken(account, "ah", false, new GetAuthTokenCallback(), null);
			}
			else{
        		setResult(RESULT_CANCELED);
        		finish();
			}
		}
	}
	private class GetAuthTokenCallback implements AccountManagerCallback{

		@Override
		public void run(AccountManagerFuture result) {
			Bundle bundle;
			try {
				bundle = (Bundle)result.getResult();
            	Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
        		if (intent != null) {
        			// We have to wait for the user to allow access
        			startActivityForResult(intent, REQUEST_USERPERMISSION_ACTION);
        		}
        		else{
        			String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        			// Store these in SharedPreferences
        			prefs.saveUserAccount(accountnameToSave);
        			prefs.saveAuthToken(auth_token);
					Intent returnintent = new Intent();
					returnintent.putExtra("auth_token", auth_token);
					setResult(RESULT_OK, returnintent);

        			finish();
        		}
        		return;
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The token request failed or was cancelled: the caller gets no token
			setResult(RESULT_CANCELED);
			finish();

		}
		
	};
}
