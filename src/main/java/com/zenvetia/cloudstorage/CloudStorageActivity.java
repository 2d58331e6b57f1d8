/*
 * Hosts a short cloud login or logout and then closes itself. onCreate reads the action from the
 * launching intent, and onResume or onActivityResult runs the flow for the provider in
 * CloudStorageManager.mServiceProvider. Each outcome is recorded by finishAndReturn, which
 * finishes the activity. onDestroy then hands the recorded id, code, message and object to the
 * login listener kept on the service instance, and clears that shared login state. OneDrive flows
 * share the client holder and token kept by the OneDrive singleton.
 */
package com.zenvetia.cloudstorage;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.dropbox.client2.android.AndroidAuthSession;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.logger.LoggerLevel;

/** Activity for Login and other records for Cloud Service*/
public class CloudStorageActivity extends Activity{

	  /*
	   * Private member.
	   */
	  private int mAction;
	  /**
	   * True from onCreate until the first onResume of a Dropbox or Dropbox v2 login clears it, so
	   * those providers check for a finished auth only on a later resume.
	   */
	  private boolean mIsAfterOnCreate;
	    // Data returned.
	  private int mId;
	  // Cancelled (-2) until a result is recorded, so an activity closed before its login or
	  // logout ended is not reported as a success.
	  private int mReturnCode = -2;
	  /**
	   * Message and object handed to the login listener in onDestroy, together with mId and
	   * mReturnCode.
	   */
	  private String mMessage;
	  private Object mObject;
	  
	  /*
	   * Protected/privated member.
	   */
	  private static void log(String msg) {
		  // Concatenating with "" makes a null message log as the text null instead of passing
		  // null to Log.d.
		  Log.d(CloudStorageActivity.class.getName(), "" + msg);
	  }
	  
	  /*
	   * Functions.
	   */
	  private IClientConfig createConfig() {
	      // Builds the OneDrive client config with an MSA authenticator that requests read/write,
	      // app folder and offline access scopes.
	      final IClientConfig config = DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {
	          @Override
	          public String[] getScopes() {
	              return new String[]{"onedrive.readwrite", "onedrive.appfolder", "wl.offline_access"};
	          }

	          @Override
	          public String getClientId() {
	              return "YOUR_ONEDRIVE_CLIENT_ID";
	          }
	      });

	      // Debug logging makes the SDK log its requests and auth steps to the device log.
	      config.getLogger().setLoggingLevel(LoggerLevel.Debug);
	      return config;
	  }

	  void signOut(ICallback<Void> callback) {
	      // With no live client there is nothing to log out, so the activity just closes; the
	      // listener then gets whatever result fields were set before, by default id 0, code -2
	      // (cancelled) and a null message.
	      if (OneDrive.getInstance().getClient() != null && OneDrive.getInstance().getClient().get() == null) {
	          finish();
	          return;
	      }
	      // The callback reports the logout outcome. The stored access token is blanked right
	      // after the call, without waiting for that callback.
	      OneDrive.getInstance().getClient().get().getAuthenticator().logout(callback);
          OneDrive.getInstance().setAccessTokenManually(this, "");
	  }

	  /**
	   * Throws UnsupportedOperationException when the holder has no client. LoginOneDriveTask
	   * treats that exception as its signal to start an interactive login rather than as an error.
	   */
	  synchronized IOneDriveClient getOneDriveClient(){
	      if (OneDrive.getInstance().getClient() != null && OneDrive.getInstance().getClient().get() == null) {
	          throw new UnsupportedOperationException("Unable to generate a new service object");
	      }
	      return OneDrive.getInstance().getClient().get();
	  }
	  
	  /**
	   * Acts only when a client is held: it empties the holder and blanks the stored token, so the
	   * next LoginOneDriveTask takes the login path.
	   */
	  synchronized void clearOneDriveClient(){
		  if(OneDrive.getInstance().getClient() != null && OneDrive.getInstance().getClient().get() != null){
			  OneDrive.getInstance().getClient().set(null);
	          OneDrive.getInstance().setAccessTokenManually(this, "");
		  }
	  }

	  /**
	   * Runs the SDK's interactive login for the activity. On success, the client is put in the
	   * holder and set as the device before serviceCreated is told, so a caller that reacts to
	   * success already finds the client stored. Failures are passed on unchanged.
	   */
	  synchronized void createOneDriveClient(final Activity activity, final ICallback<Void> serviceCreated) {
	      final DefaultCallback<IOneDriveClient> callback = new DefaultCallback<IOneDriveClient>(activity) {
	          @Override
	          public void success(final IOneDriveClient result) {
	        	  OneDrive.getInstance().getClient().set(result);
	        	  OneDrive.getInstance().setDevice(result);
	              serviceCreated.success(null);
	          }

	          @Override
	          public void failure(final ClientException error) {
	              serviceCreated.failure(error);
	          }
	      };
	      new OneDriveClient.Builder()
	          .fromConfig(createConfig()).loginAndBuildClient(activity, callback);
	  }
	    
	  /**
	   * Its mMessage and mReturnCode fields hide the activity's fields of the same names.
	   * onPostExecute passes these task values to finishAndReturn.
	   */
	  protected class LoginOneDriveTask extends AsyncTask<Void, Void, Void>{
		  private Activity mActivity;
		  private String mMessage;
		  private int mReturnCode;
		  private String mReturnMessage = "";
		  /**
		   * Written by the login callback and read by the polling loop in doInBackground; volatile
		   * makes the callback's write visible to the polling thread.
		   */
		  private volatile boolean mIsWaitingResponse = false;
		  
		  protected LoginOneDriveTask(Activity activity) {
			  super();
			  mActivity = activity;
		  }
		  
		  protected void onPreExecute() {
			  super.onPreExecute();
		  }
		  
	      @Override
	      protected Void doInBackground(Void... nulls) {
	          try {
	              // An existing client is reused and counts as success: code 0 with an empty
	              // message.
	              OneDrive.getInstance().setDevice(getOneDriveClient());
        			  mMessage = "";
        			  mReturnCode = 0;
	          } catch (final UnsupportedOperationException e) {
	        	  // No client yet: log in and wait for the callback.
	        	  mIsWaitingResponse = true;
	        	  // The flag is set before the login starts, so a callback that runs at once and
	        	  // clears it is not overwritten afterwards.
	        	  createOneDriveClient(mActivity, new DefaultCallback<Void>(mActivity) {
	                  @Override
	                  public void success(Void result) {
	                      mIsWaitingResponse = false;
	          			  mMessage = "";
	          			  mReturnCode = 0;
	                  }

	                  @Override
	                  public void failure(ClientException error) {
	                      mIsWaitingResponse = false;
	                      final String errString = error.getMessage();
	                      log(errString);
	          			  mMessage = errString;
	          			  mReturnCode = -1;
	                  }
	              });
		          // Polls every millisecond until success or failure clears the flag. There is no
		          // timeout, so the task finishes only after one of those callbacks runs.
		          while(mIsWaitingResponse){
		        	  SystemClock.sleep(1);
		          }
	          }
	          return null;
	      }

	      @Override
	      protected void onPostExecute(Void nulls) {
	    	  log(mReturnMessage);
	          // The id comes from the service's mIdForLogin. finishAndReturn finishes the
	          // activity, so the result reaches the listener in onDestroy.
	          finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, mReturnCode, mMessage, null);
	          super.onPostExecute(nulls);
	      }
	  }
	  
	  /*
	   * Override functions.
	   */
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		  log("onCreate()");
	    // The activity is being created
		  super.onCreate(savedInstanceState);
		  log("savedInstanceState = " + savedInstanceState);
		  // Set default action.
		  mAction = 0;  //Cloud.CloudStorageManager.PEN_POWER_NO_ACTION.
		  // Only a fresh launch reads the action. A recreated instance finishes with action 0, and
		  // its onDestroy reports the default cancelled code -2.
		  if(savedInstanceState == null) {
			  if(getIntent() != null){
				  mAction = getIntent().getIntExtra("com_zenvetia_cloudstorage_intent_action", 0);
				  // Login starts only when the service instance, its auth context and its listener
				  // all exist. Otherwise mAction stays 1 and onResume still runs the provider
				  // branch.
				  if(mAction == 1  //Cloud.CloudStorageManager.PEN_POWER_LOGIN.
					&& CloudStorageManager.getInstance() != null
					&& CloudStorageManager.getInstance().getServiceInstance() != null
					&& CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin != null
					&& CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin != null){
					  CloudStorageManager.getInstance().getServiceInstance().login(this
							  						,CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin
							  						,CloudStorageManager.getInstance().getServiceInstance().mIdForLogin
							  						,CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin);
				  }
			  }
		  }
		  else{
			  // Recovering the instance state
			  mAction = 0;  //Cloud.CloudStorageManager.PEN_POWER_NO_ACTION.
			  finish();
		  }
		  // Set on every path so the first onResume can tell it directly follows onCreate.
		  mIsAfterOnCreate = true;
	  }
	  
	  @Override
	  protected void onResume() {
		  log("onResume():" + mAction + ",mServiceProvider:" + CloudStorageManager.mServiceProvider);
		  super.onResume();
		  // Action 1 is login and 2 is logout; any other value does nothing here.
		  switch(mAction){
		    case 1: // Login.
	    		// Remove this intent to prevent redundant authentication.
	    		setIntent(null);
	    		switch(CloudStorageManager.mServiceProvider){
	    			case 1: // Dropbox.
	    				// The resume right after onCreate is skipped, and the auth result is
	    				// examined on the next resume.
	    				if(mIsAfterOnCreate == false){
	    					// Reset the api.
	    					Dropbox.getInstance().mApi = null;
	    					final AndroidAuthSession session = (AndroidAuthSession) Dropbox.getInstance().getApi(this).getSession();
	
	    					// If the session does not report a successful authentication, the
	    					// login is returned as cancelled (-2), not as a failure.
	    					if (session.authenticationSuccessful()) {
	    						try {
	    							// Mandatory call to complete the auth
	    							session.finishAuthentication();
	    							// Store it locally in our app for later use
	    							Dropbox.getInstance().storeAuth(session, this);
	    					    	finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, 0, "", null);
	    						} catch (IllegalStateException e) {
	    							String errString = "Couldn't authenticate with Dropbox: " + e.getLocalizedMessage();
	    							log(errString);
	    					    	finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -1, errString, null);
	    						}
	    					}
	    					else{
	    				    	finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -2, "", null);  //Cloud.CloudStorageManager.PEN_POWER_OPERATION_CANCELED
	    					}
	    				}
	    				// Cleared on each resume, so from the second resume on the session is
	    				// checked.
	    				mIsAfterOnCreate = false;
	    				break;
	    				
	    			case 6: // Dropbox v2.
	    				if(mIsAfterOnCreate == false){
	    					// Reset the api.
	    					DropboxV2.getInstance().mApi = null;
	    					// A false result from storeAuth is reported as cancelled (-2).
	    					if(DropboxV2.getInstance().storeAuth(this)){
	    						try{
	    							// Called only to see whether it throws: any exception becomes
	    							// code -1, with its message after the fixed prefix.
	    							DropboxV2.getInstance().getApi(this);
	    					    	finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, 0, "", null);
	    						} catch(Exception e){
	    							String errString = "Couldn't get API with Dropbox: " + e.getLocalizedMessage();
	    							log(errString);
	    					    	finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -1, errString, null);
	    						}
	    					}
	    					else{
	    				    	finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -2, "", null);  //Cloud.CloudStorageManager.PEN_POWER_OPERATION_CANCELED
	    					}
	    				}
	    				mIsAfterOnCreate = false;
	    				break;
	    				
	    			case 8: // OneDrive.
	    				// A OneDrive login can block while it waits for a callback, so it runs on
	    				// the thread pool rather than in onResume.
	    				// Reset so a later onResume does not start a second login.
	    				mAction = 0;
	    				AsyncTask<Void, Void, Void> loginOneDriveTask = new LoginOneDriveTask(this);
	    				// The thread pool executor lets this blocking task run without queuing
	    				// behind tasks on the default serial executor.
	    				loginOneDriveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    				break;
	    		}
		    	break;

			// Logout is handled only for OneDrive; for any other provider this branch does
			// nothing.
			case 2:	// Logout.
	    		switch(CloudStorageManager.mServiceProvider){
	    			case 8: // OneDrive.
	    	    		// Remove this intent to prevent redundant sign-out.
	    	    		setIntent(null);
	    	    		mAction = 0;
						// Both outcomes empty the client holder, so the next login builds a new
						// client. Only success also clears the device.
						signOut(new ICallback<Void>() {
							  @Override
							  public void success(Void result) {
								  OneDrive.getInstance().setDevice(null);
								  clearOneDriveClient();
						          finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, 0, "", null);
						      }

						      @Override
						      public void failure(ClientException error) {
						    	  final String errString = error.getMessage();
								  clearOneDriveClient();
						          finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -1, errString, null);
						      }
						  });
		    			break;
	    		}
		    	break;
		  }
	  }
	  
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data){
		  log("onActivityResult() [" + requestCode + "][" + resultCode + "]");
			super.onActivityResult(requestCode, resultCode, data);
			
			// Results are handled only during a login. A OneDrive login has already reset mAction
			// to 0, so its results are ignored here.
			if(mAction == 1){	//Cloud.CloudStorageManager.PEN_POWER_LOGIN.
				switch(CloudStorageManager.mServiceProvider){
					case 3:
						// Both Google providers use request code 9001; any other code is ignored.
						if(requestCode == 9001){  // Account picker request.
							// RESULT_OK with extras stores the picked account name and starts
							// GoogleDrive.LoginTask with this activity. A failed store gives -1, a
							// cancel gives -2, and any other result gives -1.
							if(resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null){
								// Get the account ID given by the account manager
								String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
						    	log("accountName = " + accountName);
								if(GoogleDrive.storeName(this, accountName)){
						    		GoogleDrive.LoginTask loginTask = new GoogleDrive.LoginTask(this, CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin, CloudStorageManager.getInstance().getServiceInstance().mIdForLogin);
						    		loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						    	}
								else{
									finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -1, "", null);
								}
							} else if (resultCode == RESULT_CANCELED) {
						    	finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -2, "", null);  //Cloud.CloudStorageManager.PEN_POWER_OPERATION_CANCELED
							} else {
						    	finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -1, "", null);
							}
						}
			            break;
						
					case 7:
						if(requestCode == 9001){  // Google sign-in request.
							if(data != null && data.getExtras() != null){
								// disConnectApi runs before the result is checked, so it happens
								// on every path where data has extras.
								GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
								GoogleDriveSignIn.disConnectApi();
								if(result != null){
									log("Result: [" + result.isSuccess() + "][" + result.getStatus().getStatusCode() + "]");
									if (result.isSuccess()) {
										//The signed in account is stored in the AuthResult.
										GoogleSignInAccount signInAccount = result.getSignInAccount();
										if(signInAccount != null){
											String accountName = signInAccount.getEmail();
											String token = signInAccount.getIdToken();
											log("Name: [" + signInAccount.getDisplayName() + "][" + accountName + "]");
											log("Token: [" + (token != null ? "present" : "null") + "]");
											// All four checks must pass. Because && stops at the
											// first false, the token is not stored when storing
											// the name fails.
											if(CloudUtils.checkValidString(accountName) == true
												&& CloudUtils.checkValidString(token) == true
												&& GoogleDriveSignIn.storeName(this, accountName) == true
												&& GoogleDriveSignIn.storeToken(this, token) == true){
									    		GoogleDriveSignIn.LoginTask loginTask = new GoogleDriveSignIn.LoginTask(this, CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin, CloudStorageManager.getInstance().getServiceInstance().mIdForLogin);
									    		loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											}
											else{
												finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -1, "Name or token is not valid.", null);
											}
										}
										else{
											finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -1, "GoogleSignInAccount is null.", null);
										}
									}
									else{
										// An unsuccessful sign-in is reported as cancelled (-2)
										// with a message, not as an error (-1).
										finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -2, "GoogleSignIn failed.", null);  //Cloud.CloudStorageManager.PEN_POWER_OPERATION_CANCELED
									}
								}
								else{
									finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -1, "GoogleSignInResult is null.", null);
								}
							} else {
						    	// Missing data or extras is reported as -1 with an empty message.
						    	finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -1, "", null);
							}
						}
			            break;
				}
			}
	  }
	  
	  @Override
	  protected void onDestroy() {
		  log("onDestroy()");
		  // The listener is called before the shared fields are cleared, because clearing sets the
		  // listener to null.
		  if(CloudStorageManager.getInstance() != null && CloudStorageManager.getInstance().getServiceInstance() != null 
			  && (CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin != null)){
		    	// Return the result to the login listener.
			  CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin.onReturn(mId, mReturnCode, mMessage, mObject);
		  }
		  // Resetting the context, id and listener keeps a later activity from reusing this
		  // login's state.
		  if(CloudStorageManager.getInstance() != null && (CloudStorageManager.getInstance().getServiceInstance() != null)){
			  CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin = null;
			  CloudStorageManager.getInstance().getServiceInstance().mIdForLogin = 0;
			  CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin = null;
		  }
		  super.onDestroy();
	  }
	  
	    /**
	     * Records the result and finishes; the listener receives it only in onDestroy. A second
	     * call before destruction overwrites the first, so the last recorded result is the one
	     * delivered.
	     */
	    protected void finishAndReturn(int id, int returnCode, String message, Object object){
	    	mId = id;
	    	mReturnCode = returnCode;
	    	mMessage = message;
	    	mObject = object;
		  finish();
	  }

}
