/*
 * Shows a dialog listing the device's account names plus a final add-account entry, and runs an
 * OAuthTask login for the chosen account. The task reports back through mHandler. A result with
 * what 9102 and arg1 0 reorders the default groups, clears the target-account preferences if they
 * name the same account, and turns login sync on. It then stores the name in MySetting and
 * forwards it to the parent's handler given by setHandler. The progress dialog and the task are
 * static, so all instances share them, and a new login first cancels any task still running.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;

import com.google.api.services.picasa.OAuthTask;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;

import java.util.ArrayList;

/**
 * Account select fragment for syncing
 */
public class AccountFragment extends DialogFragment {
	/**
	 * what code sent to the parent handler when the Back key closes the dialog.
	 */
	public final static int ACCOUNT_LOGIN_CANCEL = 100;
	public final static int ACCOUNT_LOGIN_ERROR = 101;

	private static ProgressDialog mAuthenticateDialog;
	private static OAuthTask mAuthTask;
	
	/**
	 * Set handler for communicating information with the parent activity
	 * @param handler Handler supplied by the parent activity
	 */
	public void setHandler(Handler handler) {
		// The Back-key path calls this handler without a null check, so it must be set before the
		// dialog can receive keys.
		mAuthHandler = handler;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Showing after the host has saved its state throws IllegalStateException; it is printed
		// and the dialog simply does not appear.
		try {
			super.show(manager, tag);
		} catch (IllegalStateException e) {
			// Prevent java.lang.IllegalStateException: Can not perform this
			// action after onSaveInstanceState
			e.printStackTrace();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept so the result handler can still reach preferences after this dialog has been
		// dismissed.
		mActivity = getActivity();
		String[] accounts = AccountUtil.getAccountNames(getActivity());
		String[] accountsTmp = null;
		if (null != accounts && accounts.length > 0) {
			// One slot more than the account count; the last slot always holds the
			// Sync_New_Account label. Example: two accounts give a three-item list, with indexes 0
			// and 1 for accounts and 2 for adding one. With null or no accounts the list holds
			// only that label.
			accountsTmp = new String[accounts.length + 1];
			int index = 0;
			for (String account : accounts) {
				accountsTmp[index++] = account;
			}

		} else {
			accountsTmp = new String[1];
		}
		accountsTmp[accountsTmp.length - 1] = getActivity().getResources().getString(R.string.Sync_New_Account);		
		
		final String[] accountsToDisplay = accountsTmp;
		
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.Sync_Login)
			.setItems(accountsToDisplay, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					// The last index is the add-account entry; it opens the system screen limited
					// to the "com.google" type and starts no login.
					if (which == accountsToDisplay.length - 1) {
						// Add new account
						String[] account_type = new String[] { "com.google" };
						Intent intentAddAV = new Intent(Settings.ACTION_ADD_ACCOUNT);
						intentAddAV.putExtra(Settings.EXTRA_ACCOUNT_TYPES, account_type);
						startActivity(intentAddAV);

					} else {
						// Key 100 holds the current account name; the success path overwrites it
						// with the new one.
						String oriAccountName = MySetting.queryData(100);
						String accountName = accountsToDisplay[which];
						doAuthTask(getActivity(), oriAccountName, accountName, true, 9101);
					}				
					dialog.dismiss();		
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {				
	                switch (keyCode) {
		                // Back closes the dialog and tells the parent the login was cancelled;
		                // Menu and Search are consumed so they do nothing, and other keys get
		                // default handling.
		                case KeyEvent.KEYCODE_BACK:							
							dialog.dismiss();
							
							// Send message to parent activity
							Message message = new Message();
							message.what = ACCOUNT_LOGIN_CANCEL;
							mAuthHandler.sendMessage(message);
							
		                	return true;
	                    
	                    case KeyEvent.KEYCODE_MENU:
	                    case KeyEvent.KEYCODE_SEARCH:
	                    	return true;
	                    
	                    default:
	                        break;
	                }					
	                return false;
				}
			})
			.create();
	}
	
	/**
	 * Start authentication task
	 * @param activity Parent activity of this fragment
	 * @param oriAccountName Original account name
	 * @param accountName Wanted to log-in account name
	 * @param showProcessDialog To show process dialog if necessary
	 * @param msg Message code passed to the authentication task
	 */
	private void doAuthTask(Activity activity, 
			String oriAccountName, String accountName, boolean showProcessDialog, int msg) {

		// Only one login runs at a time: a pending task is cancelled, with interruption, before
		// the new one starts.
		if (mAuthTask != null && mAuthTask.isCancelled() == false) {
			mAuthTask.cancel(true);
		}
		
		if (showProcessDialog) {
			// The dialog is not cancelable, so it stays up until mHandler dismisses it on the
			// first message back.
			mAuthenticateDialog = showProgressDialog(activity);
			if (mAuthenticateDialog != null) {
				mAuthenticateDialog.show();
			}
		}
		
    	// Results come back on mHandler; msg is the request code handed to the task.
    	mAuthTask = new OAuthTask(SyncService.getActivity(), MainActivity.mSyncService.mSyncServices, 
    			mHandler, oriAccountName, accountName, msg);			

			mAuthTask.execute();
	}

	/**
	 * Show process dialog
	 * @param activity Parent activity of this fragment
	 * @return Return progress dialog that contains information of "Please wait..."
	 */
	private static ProgressDialog showProgressDialog(final Activity activity) {
		// Builds the dialog but does not show it; the caller calls show.
		ProgressDialog ad = new ProgressDialog(activity);
		ad.setMessage(activity.getResources().getString(R.string.Sync_auth_wait));
		ad.setIndeterminate(true);
		ad.setCancelable(false);
		return ad;
	}
	
	private Handler mAuthHandler;

	/**
	 * Activity the dialog was created in, kept for results that arrive after the dialog is gone
	 */
	private Activity mActivity;
	
	/**
	 * Created with no looper argument, so it handles messages on the thread that constructs the
	 * fragment. Every message first dismisses the progress dialog, whatever its codes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			if (mAuthenticateDialog != null) {
				mAuthenticateDialog.dismiss();
			}

			switch (msg.what) {
				case 9102:
					switch (msg.arg1) {
						case 0:
							// Sort groups to match default index
							ArrayList<GroupModel> oldSortGroup = Group.resortDefaultGroups();
							// A non-null result of resortDefaultGroups is written back through
							// updateGroupsOrder; null skips the write.
							if (oldSortGroup != null) {
								Group.updateGroupsOrder(oldSortGroup);
							}

							// Set sync option of targeted account
							String accountName = msg.getData().getString("account_key");
							// If the newly logged-in account is already the sync target, compared
							// ignoring case, the target is reset to the local category.
							if (AppPreferenceManager.getInstance().getTargetAccountName(mActivity).equalsIgnoreCase(accountName)) {
								AppPreferenceManager.getInstance().setTargetAccountName(mActivity, "");
								AppPreferenceManager.getInstance().setTargetAccountCategory(mActivity, "");
								AppPreferenceManager.getInstance().setTargetAccountCategoryID(mActivity, GroupDefs.LOCAL_CATEGORY_INDEX);
							}
							
							// Set login sync option to true
							boolean isLoginSyncChecked = true;
							AppPreferenceManager.getInstance().setLoginSyncValue(mActivity, isLoginSyncChecked);

							// Stores the new account under key 100 and empties keys 101 and 104.
							MySetting.updateData(100, accountName);
							MySetting.updateData(101, "");
							MySetting.updateData(104, "");
								if (mAuthHandler != null) {
									// Forwarded with what left at 0 and the account name under
									// "account_key".
									Message message = Message.obtain();
									Bundle bundle = new Bundle();
									bundle.putString("account_key", accountName);
									message.setData(bundle);
									mAuthHandler.sendMessage(message);
								}

							break;
							
						// -2 is passed on to the parent unchanged; -3 retries the login for the
						// account in the message, with a fresh progress dialog. Any other arg1
						// only dismisses the dialog.
						case -2:
							if (mAuthHandler != null) {
								Message message = Message.obtain();
								message.what = -2;
								mAuthHandler.sendMessage(message);
							}
							break;
						case -3:
							String oriAccountName2 = MySetting.queryData(100);
							String accountName2 = msg.getData().getString("account_key");
							doAuthTask(mActivity, oriAccountName2, accountName2, true, 9101);
						break;
					}
					break;				
			}			
		}
	};

}
