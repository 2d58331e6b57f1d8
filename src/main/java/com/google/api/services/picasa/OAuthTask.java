/*
 * Runs Google OAuth sign-in off the main thread: it gets an access token for the chosen account,
 * passes it to the contacts service, the cloud storage manager and a new PicasaClient, and reports
 * the outcome to a Handler. The constructor builds a GoogleAccountCredential over the scope list;
 * doInBackground decides which cached tokens to clear, then gets a fresh one through
 * fetchTokenFromServer, which calls fetchToken and builds the client once. Results go into static
 * SyncServices fields, and onPostExecute sends FETCH_OAUTH_FINISH with the token, the account and
 * a STATUS code that fetchToken and doInBackground set along the way.
 */
package com.google.api.services.picasa;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.services.contact.ContactsSync;
import com.google.gdata.wireformats.AltFormat;
import com.google.gdata.wireformats.AltRegistry;
import com.google.gdata.wireformats.input.AtomDualParser;
import com.google.gdata.wireformats.input.AtomServiceDualParser;
import com.google.gdata.wireformats.output.AtomDualGenerator;
import com.google.gdata.wireformats.output.AtomServiceDualGenerator;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.service.SyncServices;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class OAuthTask extends AsyncTask<Integer, Void, PicasaClient> {
    private static final String TAG = "SyncAuth";
    private static final String APPLICATION_NAME = "google-service";

    public static final String PICASA_SCOPE = "https://photos.googleapis.com/data/";
    public static final String CONTACT_SCOPE = "https://www.google.com/m8/feeds/";

    /**
     * Keys for strings in the result Bundle (token and account) and in the consent Intent extras
     * (account and old account).
     */
    public static final String ACCOUNT_NAME = "account_key";
    public static final String TOKEN_NAME = "token_key";
    public static final String OLD_ACCOUNT_NAME = "old_account_key";

    /**
     * Scope list filled in the constructor before the credential is built from it; fetchToken
     * reuses it if the credential has to be rebuilt.
     */
    private ArrayList<String> mScope = new ArrayList<String>();

    public static final int OAUTH_REQUEST_CODE = 9101;
    /**
     * Value of Message.what when the task reports back to the handler.
     */
    public static final int FETCH_OAUTH_FINISH = 9102;

    protected String mToken;
    protected String mEmail;
    protected String mOldEmail;
    protected int mRequestCode;
    /**
     * Result of the task; stays null until fetchTokenFromServer first gets a non-null token.
     */
    protected PicasaClient mPicasaClient = null;
    protected GoogleAccountCredential mCredential = null;

    private Handler mHandler;
    private Activity mActivity = null;
    private HttpTransport mHttpTransport;
    /**
     * Outcome sent in the handler message's arg1; fetchToken resets it on every call and may set
     * NO_PERMISSION, doInBackground may set NOT_PLUS, and onPostExecute turns a missing client
     * into FAILED.
     */
    private int mExceptionStatus = STATUS.SUCCESS;
    /**
     * Counts how many of two conditions hold in doInBackground, no stored sync-start time and no
     * previous account; reaching 2 selects the full reset path.
     */
    private int mResetCount = 0;

    /**
     * Only checked for null; the values it gates are written to static SyncServices fields.
     */
    private SyncServices mSyncServices;

    /**
     * Status codes carried in arg1: SUCCESS is zero and every failure kind is negative.
     */
    public static final class STATUS {
        public static final int FAILED = -1;
        public static final int NOT_PLUS = -2;
        public static final int RETRY = -3;
        public static final int NO_PERMISSION = -4;

        public static final int SUCCESS = 0;
    }

    /**
     * Records the accounts and request code, builds the credential for email over the three
     * scopes, and creates the HTTP transport later used for the PicasaClient. oldEmail may be null
     * or empty when there is no previous account to clear.
     */
    public OAuthTask(Activity activity, SyncServices syncServices, Handler handler,
                     String oldEmail, String email, int requestCode) {
        mPicasaClient = null;
        mSyncServices = syncServices;
        mActivity = activity;
        mEmail = email;
        mOldEmail = oldEmail;
        mRequestCode = requestCode;

        mScope.add(PICASA_SCOPE);
        mScope.add(CONTACT_SCOPE);
        mScope.add("https://www.googleapis.com/auth/drive");

        LogUtil.writeToLogFile(mActivity, "OAuthTask Context=" + mActivity + "\n");

        mCredential = GoogleAccountCredential.usingOAuth2(mActivity, mScope);
        mCredential.setSelectedAccountName(mEmail);

        mHttpTransport = AndroidHttp.newCompatibleTransport();
        mHandler = handler;

        Log.i(TAG, "OAuthTask usingOAuth2");

        CloudStorageManager.setServiceProvider(3);
    }

    @Override
    protected PicasaClient doInBackground(Integer... params) {

        String getStartSyncTime;
        try {
            // Reset on each run so the two checks below count from zero.
            mResetCount = 0;

            getStartSyncTime = MySetting.queryData(104);
            LogUtil.writeToLogFile(mActivity, "doInBackground getStartSyncTime=" + getStartSyncTime + "\n");
            if (getStartSyncTime != null && getStartSyncTime.length() > 0) {

                long getLastSyncTime = DateTimeUtil.convertDateToLong(getStartSyncTime);
                long getNowTime = DateTimeUtil.getPhoneUTCTime();
                LogUtil.writeToLogFile(mActivity, "doInBackground (getNowTime-getLastSyncTime)=" + (getNowTime - getLastSyncTime) + "\n");
                // An age above the threshold clears mEmail's cached token, so the later getToken
                // call returns a new token instead of the cached one.
                if ((getNowTime - getLastSyncTime) > 172800000L) {  // more 48 hours
                    String getOldToken = fetchToken(mActivity, mEmail);
                    Log.i(TAG, "doInBackground DAY_TIME_SECOND=" + (getOldToken != null));
                    GoogleAuthUtil.clearToken(mActivity, getOldToken);
                }
            } else {
                mResetCount++;
            }

            Log.i(TAG, "doInBackground mOldEmail=" + mOldEmail);
            LogUtil.writeToLogFile(mActivity, "doInBackground mOldEmail=" + mOldEmail + "\n");
            // A previous account has its cached token cleared; no previous account counts toward
            // the full reset.
            if (mOldEmail != null && mOldEmail.length() > 0) {
                String getOldToken = fetchToken(mActivity, mOldEmail);
                Log.i(TAG, "doInBackground getOldToken=" + (getOldToken != null));
                LogUtil.writeToLogFile(mActivity, "doInBackground getOldToken=" + (getOldToken != null) + "\n");
                GoogleAuthUtil.clearToken(mActivity, getOldToken);
            } else {
                mResetCount++;
            }

            Log.i(TAG, "doInBackground mResetCount=" + mResetCount);
            // Both conditions held, for example a first sync with no stored time and no old
            // account: the current token is fetched only to be cleared, then a fresh one is
            // requested. If that first fetch gives null or empty, mToken stays unset and no client
            // is built, so onPostExecute reports FAILED, or NO_PERMISSION if consent was
            // requested.
            if (mResetCount == 2) {
                String getOldToken = fetchToken(mActivity, mEmail);
                Log.i(TAG, "doInBackground getOldToken2=" + (getOldToken != null));
                LogUtil.writeToLogFile(mActivity, "doInBackground getOldToken2=" + (getOldToken != null) + "\n");
                if (getOldToken != null && getOldToken.length() > 0) {
                    GoogleAuthUtil.clearToken(mActivity, getOldToken);
                    mToken = fetchTokenFromServer(mActivity, mEmail);
                }
            } else {
                Log.i(TAG, "doInBackground mToken1=" + (mToken != null));
                LogUtil.writeToLogFile(mActivity, "doInBackground mToken=" + (mToken != null) + "\n");

                LogUtil.writeToLogFile(mActivity, "doInBackground mActivity=" + mActivity + "\n");
                // Any token this task already holds is invalidated before a new one is fetched.
                if (mToken != null && mToken.length() > 0) {
                    GoogleAuthUtil.invalidateToken(mActivity, mToken);
                }

                Log.i(TAG, "doInBackground mEmail=" + mEmail);
                LogUtil.writeToLogFile(mActivity, "doInBackground mEmail=" + mEmail + "\n");
                mToken = fetchTokenFromServer(mActivity, mEmail);
                Log.i(TAG, "doInBackground mToken=" + (mToken != null));
            }

            // The cloud storage session is logged out, with its result ignored by the empty
            // listener, and then handed the token for mEmail; the success flag is only logged.
            CloudStorageManager.setServiceProvider(3);
            CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                @Override
                public void onReturn(int i, int i1, String s, Object o) {

                }

                @Override
                public void onProgress(int i, long l, long l1) {

                }
            });
            boolean successToken = CloudStorageManager.getInstance().setAccessTokenManually(mActivity, mEmail, mToken);
            Log.i(TAG, "setAccessTokenManually isSuccess=" + successToken);


            LogUtil.writeToLogFile(mActivity, "doInBackground new mToken=" + (mToken != null) + "\n");
            // Only a non-empty token wires up the services; otherwise the SyncServices fields keep
            // their earlier values.
            if (mToken != null && mToken.length() > 0) {
                // A new ContactsSync replaces any earlier one in the shared static field, and
                // mTokenDateTime records when this token was obtained.
                SyncServices.mContactsSync = new ContactsSync();
                if (mSyncServices != null && SyncServices.mContactsSync != null) {
                    SyncServices.mTokenDateTime = DateTimeUtil.getPhoneUTCTime();

                    Log.i(TAG, "doInBackground mTokenDateTime=" + SyncServices.mTokenDateTime + "\n");
                    LogUtil.writeToLogFile(mActivity, "doInBackground mTokenDateTime=" + SyncServices.mTokenDateTime + "\n");
                    // setAuthToken returns the contacts service that the parser and generator
                    // registry is then attached to.
                    SyncServices.mContactsService = SyncServices.mContactsSync.setAuthToken(mToken, 30000);
                    // The registry maps ATOM, ATOM_SERVICE and APPLICATION_XML to dual parsers and
                    // generators and is locked before the service receives it.
                    AltRegistry registry = new AltRegistry();
                    registry.register(AltFormat.ATOM,
                            new AtomDualParser(), new AtomDualGenerator());
                    registry.register(AltFormat.ATOM_SERVICE,
                            new AtomServiceDualParser(), new AtomServiceDualGenerator());
                    registry.register(AltFormat.APPLICATION_XML,
                            new AtomDualParser(),
                            new AtomDualGenerator(AltFormat.APPLICATION_XML));
                    registry.lock();
                    SyncServices.mContactsService.setAltRegistry(registry);
                }

                if (mSyncServices != null) {
                    // Publishes the client built by fetchTokenFromServer; onPostExecute publishes
                    // it again on the main thread.
                    SyncServices.mPicasaClient = mPicasaClient;

                    if (!isPlusAccount(SyncServices.mPicasaService)) {
                        mExceptionStatus = STATUS.NOT_PLUS;
                    }
                }
            }

        } catch (IOException e) {
            Log.i(TAG, "doInBackground IOException=" + e.getMessage());
        } catch (JSONException e) {
            Log.i(TAG, "doInBackground JSONException=" + e.getMessage());
        } catch (GooglePlayServicesAvailabilityException availabilityException) {
            Log.i(TAG, "doInBackground GooglePlayServicesAvailabilityException=" + availabilityException.getMessage());
            availabilityException.printStackTrace();
        } catch (GoogleAuthException authEx) {
            Log.i(TAG, "doInBackground GoogleAuthException=" + authEx.getMessage());
            authEx.printStackTrace();
        }
        return mPicasaClient;
    }

    @Override
    protected void onPostExecute(PicasaClient client) {
        if (mSyncServices != null) {
            SyncServices.mPicasaClient = mPicasaClient;
        }

        Bundle b = new Bundle();
        b.putString(OAuthTask.TOKEN_NAME, mToken);
        b.putString(OAuthTask.ACCOUNT_NAME, mEmail);

        Message msg = Message.obtain();
        msg.what = FETCH_OAUTH_FINISH;
        msg.setData(b);
        msg.obj = mPicasaClient;

        Log.i(TAG, "onPostExecute mEmail=" + mEmail + ",mPicasaClient=" + mPicasaClient + "mExceptionStatus=" + mExceptionStatus);
        Log.i(TAG, "onPostExecute mToken=" + (mToken != null));

        if (mExceptionStatus == STATUS.NO_PERMISSION) {
            // keep the no-permission status for the handler
        } else if (mPicasaClient == null) {
            mExceptionStatus = STATUS.FAILED;
        }

        msg.arg1 = mExceptionStatus;

        // Without a handler the result is dropped.
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Gets a token for email through GoogleAuthUtil.getToken using the credential's scope string;
     * every exception is caught and yields null. A UserRecoverableAuthException sets NO_PERMISSION
     * and starts the consent screen with mRequestCode, tagging it with mEmail and mOldEmail rather
     * than the email argument.
     */
    protected String fetchToken(Activity activity, String email) throws IOException {
        // Reset on each call, so the status reflects only the latest fetch; a later successful
        // call clears an earlier NO_PERMISSION.
        mExceptionStatus = STATUS.SUCCESS;
        String accessToken = null;
        try {

            LogUtil.writeToLogFile(mActivity, "fetchToken mActivity=" + mActivity + "\n");
            if (mCredential == null) {
                mCredential = GoogleAccountCredential.usingOAuth2(mActivity, mScope);
            }

            if (mCredential != null) {
                // Switching the account name here leaves the credential on the last fetched
                // account, which fetchTokenFromServer relies on when it builds the client.
                mCredential.setSelectedAccountName(email);
                Log.i(TAG, "fetchToken mCredential.getScope()=" + mCredential.getScope());
                // The account type "com.google" selects a Google account on the device.
                Account mAccount = new Account(email, "com.google");
                accessToken = GoogleAuthUtil.getToken(mActivity, mAccount, mCredential.getScope());
                return accessToken;
            }
        } catch (GooglePlayServicesAvailabilityException playEx) {
            Log.i(TAG, "fetchToken GooglePlayServicesAvailabilityException=" + playEx.getMessage());
        } catch (UserRecoverableAuthException e) {
            Log.i(TAG, "fetchToken UserRecoverableAuthException=" + e.getMessage());
            mExceptionStatus = STATUS.NO_PERMISSION;

            if (mActivity != null && e.getIntent() != null) {
                Intent i = e.getIntent();
                i.putExtra(ACCOUNT_NAME, mEmail);
                i.putExtra(OLD_ACCOUNT_NAME, mOldEmail);
                mActivity.startActivityForResult(i, mRequestCode);
            }

        } catch (GoogleAuthException authEx) {
            Log.i(TAG, "fetchToken GoogleAuthException=" + authEx.getMessage());
        } catch (IOException ioEx) {
            Log.i(TAG, "fetchToken IOException=" + ioEx.getMessage());
        } catch (IllegalArgumentException illegalEx) {
            Log.i(TAG, "fetchToken IllegalArgumentException=" + illegalEx.getMessage());
        } catch (Exception ex) {
            Log.i(TAG, "fetchToken Exception=" + ex.getMessage());
        }
        return null;
    }

    /**
     * Fetches a token and, on success, builds the PicasaClient from a request factory over
     * mCredential, which fetchToken has just pointed at email. The client is built at most once
     * per task; later calls return only the token.
     */
    private String fetchTokenFromServer(Activity activity, String email)
            throws IOException, JSONException {

        String accessToken = fetchToken(activity, email);

        if (accessToken != null && mPicasaClient == null) {
            HttpRequestFactory requestFactory = mHttpTransport.createRequestFactory(mCredential);
            mPicasaClient = new PicasaClient(requestFactory);
            mPicasaClient.setApplicationName(APPLICATION_NAME);
        }
        return accessToken;
    }


    // Every account is accepted as a Plus account.
    private boolean isPlusAccount(PicasaService picasaService) {
        return true;
    }
}
