/*
 * Builds the left navigation drawer: a sync section with a manual sync button, a login/logout
 * entry and an auto-sync spinner, and a category section whose button opens the group editor,
 * above a list whose adapter comes from MainActivity. Signing in goes through either the system
 * account chooser or AccountFragment; the chosen name reaches doAuthTask, whose OAuthTask reports
 * to mHandler, which stores the account and forwards it to mAuthHandler to switch the views to the
 * signed-in state. The sync views live in static fields set in onCreateView, so refreshUI and the
 * nested LogoutFragment can update them without an instance. MySetting key 100 holds the signed-in
 * account name, and a null or empty value means signed out.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.services.picasa.OAuthTask;
import com.zenvetia.bcr.worldcard.activities.GroupEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.interfaces.setting.AccountFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;

public class LeftDrawerFragment extends Fragment {

    /**
     * The category button starts GroupEditorActivity through the host activity with this code, so
     * the result is delivered to the activity's onActivityResult, not to this fragment's.
     */
    public static final int REQUEST_CODE_GROUP_EDITOR = 9004;

    /**
     * Static and public: assigned in onCreateView and read by refreshUI, the tips window and the
     * logout dialog's handler; it stays null until the drawer view has been created.
     */
    public static ImageView mSyncImageView = null;
    public static TextView mTextLoginLogoutLeft = null;

    /**
     * Captured in onAttach. Listeners and handlers cast it to MainActivity in several places, so
     * the host must be a MainActivity.
     */
    private Activity mActivity = null;
    /**
     * Absorbs the first onItemSelected call, which the spinner makes after its adapter and
     * selection are set in onCreateView. Without it, setup would write the stored method back and
     * could start an auto sync.
     */
    private boolean mIsFirst = true;

    private RecyclerView mRecyclerViewItemList = null;
    private ArrayAdapter<String> mListAdapter = null;
    private Spinner mSpinnerAutoSyncSettingRight = null;
    private static FrameLayout mSyncFrameLayout = null;
    private static FrameLayout mEntryLoginLogout = null;
    private static FrameLayout mEntryAutoSyncSetting = null;
    private static TextView mTextLoginLogoutRight = null;
    private static TextView mTextLoginSummary = null;
    private static LinearLayout mLoginSummary = null;
    public static FrameLayout mButtonGroupSectionSettings = null;

    /**
     * Static, so it is shared by every instance of this fragment. doAuthTask cancels it if it is
     * still running before it starts a new one, which keeps at most one auth task live.
     */
    private static OAuthTask mAuthTask = null;
    /**
     * Shown by doAuthTask while OAuthTask runs. mHandler dismisses it and sets it back to null
     * when any message arrives.
     */
    private static ProgressDialog mAuthenticateDialog = null;
    /**
     * Receives the OAuthTask result, since doAuthTask passes it as the task's callback. The
     * no-argument Handler constructor binds it to the looper of the thread that builds the
     * fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Dismissal errors are swallowed, and the field is cleared in finally. The next
            // doAuthTask therefore always starts with no dialog held.
            try {
                if (mAuthenticateDialog != null && mAuthenticateDialog.isShowing()) {
                    mAuthenticateDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mAuthenticateDialog = null;
            }

            // Only message 9102 is acted on. arg1 0 stores the account and -2 shows the warning
            // dialog; any other arg1 only closes the progress dialog.
            if (msg.what == 9102) {
                if (msg.arg1 == 0) {
                    // On arg1 0 the key from the bundle becomes setting 100, settings 101 and 104
                    // are cleared, and the login flag is set. The key is then re-sent to
                    // mAuthHandler in a fresh Message whose what is 0, so the views switch to the
                    // signed-in state.
                    String account_key = msg.getData().getString("account_key");
                    AppPreferenceManager.getInstance().setLoginSyncValue(mActivity, true);
                    MySetting.updateData(100, account_key);
                    MySetting.updateData(101, "");
                    MySetting.updateData(104, "");
                    MainActivity.reloadCategoriesAdapter(mActivity);
                    Bundle bundle = new Bundle();
                    bundle.putString("account_key", account_key);
                    Message m = Message.obtain();
                    m.setData(bundle);
                    mAuthHandler.sendMessage(m);
                } else if (msg.arg1 == -2) {
                    // The tag "google_plus" is what selects the message text in
                    // WarningFragment.onCreateDialog.
                    WarningFragment warning = new WarningFragment();
                    warning.show(mActivity.getFragmentManager(), "google_plus");
                }
            }
        }
    };

    /**
     * Also handed to AccountFragment on older platforms, so it receives choices from there as well
     * as results forwarded from mHandler. what -2 shows the warning; any other what reads
     * account_key and changes views only when the key is non-empty.
     */
    private Handler mAuthHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -2) {
                WarningFragment warning = new WarningFragment();
                warning.show(mActivity.getFragmentManager(), "google_plus");
            } else {
                String account_key = msg.getData().getString("account_key");
                if (account_key != null && account_key.length() > 0) {

                    if (mSyncFrameLayout != null) {
                        mSyncFrameLayout.setVisibility(View.VISIBLE);
                    }
                    if (mSyncImageView != null) {
                        mSyncImageView.setVisibility(View.VISIBLE);
                    }

                    // These fields are used without null checks, so this handler must only run
                    // after onCreateView has assigned them.
                    mEntryAutoSyncSetting.setVisibility(View.VISIBLE);
                    mTextLoginLogoutLeft.setText(R.string.Sync_Logout);
                    mTextLoginLogoutRight.setVisibility(View.GONE);
                    mLoginSummary.setVisibility(View.VISIBLE);
                    mTextLoginSummary.setVisibility(View.VISIBLE);
                    mTextLoginSummary.setText(account_key);
                    // The categories are reloaded after the views change, the same as mHandler
                    // does after storing the account.
                    MainActivity.reloadCategoriesAdapter(mActivity);
                }
            }
        }
    };

    /**
     * Stores the host for the handlers and listeners below, all of which run after attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    // It is only shown the first time the user logs in to sync.
    private void showLeftDrawerSyncTips() {

        if (AppPreferenceManager.getInstance().getIsFirstLoginGmail(mActivity)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (LeftDrawerFragment.this.isAdded()) {
                        TipsManager manager = new TipsManager(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == R.id.click_tips) {
                                    AppPreferenceManager.getInstance()
                                            .setIsFirstLoginGmail(mActivity, false);
                                }
                                super.handleMessage(msg);
                            }
                        });

                        // title, text and targets are index-aligned. The loop adds one window per
                        // entry, which here is a single window.
                        String[] title = { getString(R.string.Sync_click_sync) };
                        String[] text = {
                                getString(R.string.Sync_click_sync)
                        };
                        // The target is looked up by id within the activity, so mSyncImageView
                        // must already exist when this runs.
                        int[] targets = {
                                mSyncImageView.getId()
                        };

                        for (int i = 0; i < title.length; i++) {
                            TipsWindow window = new TipsWindow(mActivity);
                            window.setTitle(title[i]);
                            window.setDescription(text[i]);
                            window.setMainTarget(new ViewTarget(targets[i], mActivity));
                            window.setMainTargetVisible(true);
                            window.setButtonDismiss(true);
                            window.setDrawType(FocusRegionType.CIRCLE);
                            // Windows are queued on the manager in array order before play is
                            // called.
                            manager.add(window);
                        }
                        manager.play();
                    }
                }
            }, 0);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_cardholder_leftdrawer, container, false);
        RecyclerView r;
        LinearLayout b = (LinearLayout) v.findViewById(R.id.linearLayout_SyncSection);

        // Sync
        FrameLayout syncSection = (FrameLayout) inflater.inflate(
                R.layout.item_cardholder_drawer_section_start,
                new FrameLayout(mActivity), false);
        // The throwaway FrameLayout parent above only supplies layout params for inflation. The
        // rows are added to the sync LinearLayout at the end of this method.
        TextView syncSectionText = (TextView) syncSection
                .findViewById(R.id.textView_Text);
        syncSectionText.setText(R.string.Sync_GoogleContactsSync);

        // Signed-in state is decided once here from setting 100, and each branch below uses the
        // same non-empty test.
        String syncAccount = MySetting.queryData(100);

        // Entry Login/Logout
        mEntryLoginLogout = (FrameLayout) inflater.inflate(
                R.layout.sync_cardholder_drawer_entry,
                new FrameLayout(mActivity), false);

        mTextLoginLogoutLeft = (TextView) mEntryLoginLogout
                .findViewById(R.id.textView_LeftText);
        // After this id change, findViewById(R.id.textView_LeftText) on this entry no longer finds
        // the view; it is reachable only as R.id.tips_leftdrawer_login.
        mTextLoginLogoutLeft.setId(R.id.tips_leftdrawer_login);

        mTextLoginLogoutRight = (TextView) mEntryLoginLogout
                .findViewById(R.id.textView_RightText);
        mLoginSummary = (LinearLayout) mEntryLoginLogout
                .findViewById(R.id.frameLayout_summary);

        mTextLoginSummary = (TextView) mEntryLoginLogout
                .findViewById(R.id.textView_summary);

        if (syncAccount != null && syncAccount.length() > 0) {
            mTextLoginLogoutLeft.setText(R.string.Sync_Logout);
            mTextLoginLogoutRight.setVisibility(View.GONE);
            mLoginSummary.setVisibility(View.VISIBLE);
            mTextLoginSummary.setVisibility(View.VISIBLE);
            mTextLoginSummary.setText(syncAccount);
        } else {
            // MySetting.init runs only on the signed-out path.
            MySetting.init();
            mTextLoginLogoutLeft.setText(R.string.Sync_Login);
            mTextLoginLogoutRight.setVisibility(View.GONE);
            mTextLoginLogoutRight.setText("");
            mLoginSummary.setVisibility(View.GONE);
            mTextLoginSummary.setVisibility(View.GONE);
        }

        // Manual Sync
        mSyncFrameLayout = (FrameLayout) syncSection
                .findViewById(R.id.frameLayout_SettingsButton);
        // When signed out the button is INVISIBLE rather than GONE, so it keeps its space in the
        // section header.
        if (mSyncFrameLayout != null) {
            if (syncAccount != null && syncAccount.length() > 0) {
                mSyncFrameLayout.setVisibility(View.VISIBLE);
            } else {
                mSyncFrameLayout.setVisibility(View.INVISIBLE);
            }
        }
        // Sync image view
        mSyncImageView = (ImageView) syncSection.findViewById(R.id.imageView_SettingsButton);
        if (mSyncImageView != null) {
            mSyncImageView.setBackgroundResource(R.drawable.selector_toolbar_button_sync);
            if (syncAccount != null && syncAccount.length() > 0) {
                mSyncImageView.setVisibility(View.VISIBLE);
            } else {
                mSyncImageView.setVisibility(View.INVISIBLE);
            }
            // A full sync starts only when the service exists and is idle, and the card holder
            // fragment is asked to refresh first. The drawer closes on every click, even when no
            // sync starts.
            mSyncImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (MainActivity.mSyncService != null && !MainActivity.mSyncService.isSyncing()) {
                        if (((MainActivity) mActivity).mMainFragmentPagerAdapter != null
                                && ((MainActivity) mActivity).mMainFragmentPagerAdapter.mCardHolderFragment != null) {
                            ((MainActivity) mActivity).mMainFragmentPagerAdapter.mCardHolderFragment.setRefreshUI(true);
                        }
                        MainActivity.mSyncService.setSkipDelete(false);
                        MainActivity.mSyncService.doSync(true);
                    }

                    ((MainActivity) mActivity).mDrawer.closeDrawer(((MainActivity) mActivity).mLeftFrame);
                }
            });
        }

        // Setting 100 is read again on each click instead of using the value from onCreateView,
        // because login and logout change it later.
        mEntryLoginLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String syncAccount = MySetting.queryData(100);
                if (syncAccount != null && syncAccount.length() > 0) {
                    // When the service is idle the logout confirmation opens at once. Otherwise a
                    // non-cancelable spinner shows while a worker thread first stops the running
                    // sync.
                    if (MainActivity.mSyncService != null && !MainActivity.mSyncService.isSyncing()) {
                        LogoutFragment logout = new LogoutFragment();
                        logout.show(mActivity.getFragmentManager(), "logout_fragment");
                    } else {

                        final ProgressDialog mDialog = new ProgressDialog(mActivity);
                        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mDialog.setMessage(getResources().getString(R.string.Tips_sync_can_not_operation));
                        mDialog.setCancelable(false);
                        mDialog.show();

                        new Thread(new Runnable() {

                            public void run() {
                                // The worker asks the running sync to stop with setDestroy(true),
                                // then waits on MainActivity.mSignal. It checks isSyncing again
                                // inside the lock, so it does not wait once syncing has already
                                // ended.
                                if (MainActivity.mSyncService != null && MainActivity.mSyncService.isSyncing()) {
                                    MainActivity.mSyncService.setDestroy(true);
                                    synchronized (MainActivity.mSignal) {
                                        try {
                                            if (MainActivity.mSyncService != null
                                                    && MainActivity.mSyncService.isSyncing()) {
                                                MainActivity.mSignal.wait();
                                            }
                                        } catch (InterruptedException e) {
                                            // An interrupt is only logged, and the thread goes on
                                            // to close the spinner and open the logout dialog.
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                    try {
                                        if (mDialog != null && mDialog.isShowing()) {
                                            mDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                    }
                                    // Message 5 goes to the host's mSyncHandler after the wait;
                                    // its meaning is defined by MainActivity's handler.
                                    if (((MainActivity) mActivity).mSyncHandler != null) {
                                        ((MainActivity) mActivity).mSyncHandler.obtainMessage(5)
                                                .sendToTarget();
                                    }

                                    LogoutFragment logout = new LogoutFragment();
                                    logout.show(mActivity.getFragmentManager(), "logout_fragment");
                                // The destroy flag is set again here. LogoutFragment's buttons and
                                // key listener set it back to false.
                                if (MainActivity.mSyncService != null) {
                                    MainActivity.mSyncService.setDestroy(true);
                                }
                            }
                        }).start();

                    }
                } else {
                    // Above API 27 the system chooser is limited to "com.google" accounts and
                    // always prompts, and its result returns to this fragment with code 9005.
                    // Older releases use AccountFragment, which reports through mAuthHandler.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                        Intent accountsSelectorDialogIntent = AccountManager.newChooseAccountIntent(null,
                                null, new String[] { "com.google" }, true, null, null,
                                null, null);
                        // The fragment's own startActivityForResult is used, so the chosen account
                        // arrives in this fragment's onActivityResult.
                        startActivityForResult(accountsSelectorDialogIntent, 9005);
                    } else {
                        AccountFragment account = new AccountFragment();
                        account.setHandler(mAuthHandler);
                        account.show(mActivity.getFragmentManager(), "account_fragment");
                    }
                }
            }
        });

        // Auto sync setting
        mEntryAutoSyncSetting = (FrameLayout) inflater.inflate(
                R.layout.item_cardholder_drawer_entry_spinner,
                new FrameLayout(mActivity), false);

        TextView autoSyncSettingLeft = (TextView) mEntryAutoSyncSetting
                .findViewById(R.id.textView_LeftText);
        autoSyncSettingLeft.setText(R.string.Sync_AutoSyncSetting);

        // Spinner positions index SYNC_METHOD_ARRAY and are stored directly as the sync method
        // preference.
        String[] MethodStr = mActivity.getResources().getStringArray(R.array.SYNC_METHOD_ARRAY);
        mListAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_layout, MethodStr);
        mListAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        mSpinnerAutoSyncSettingRight = (Spinner) mEntryAutoSyncSetting
                .findViewById(R.id.spinner_RightSpinner);
        mSpinnerAutoSyncSettingRight.setAdapter(mListAdapter);
        // The listener is attached before setSelection, so the first callback that follows is the
        // one mIsFirst absorbs.
        mSpinnerAutoSyncSettingRight.setOnItemSelectedListener(mSpinnerListener);
        mSpinnerAutoSyncSettingRight.setSelection(AppPreferenceManager.getInstance()
                .getSyncMethod(mActivity));
        // Auto-sync settings appear only while an account is stored; refreshUI and the auth
        // handlers toggle this later.
        if (syncAccount != null && syncAccount.length() > 0) {
            mEntryAutoSyncSetting.setVisibility(View.VISIBLE);
        } else {
            mEntryAutoSyncSetting.setVisibility(View.GONE);
        }

        // Category
        FrameLayout groupSection = (FrameLayout) inflater.inflate(
                R.layout.item_cardholder_drawer_section_start,
                new FrameLayout(mActivity), false);
        TextView groupSectionText = (TextView) groupSection
                .findViewById(R.id.textView_Text);
        groupSectionText.setText(R.string.Com_Category);

        mButtonGroupSectionSettings = (FrameLayout) groupSection
                .findViewById(R.id.frameLayout_SettingsButton);
        // As with the login text, the header button is reachable afterwards only by
        // R.id.tips_leftdrawer_categoryeditor_button.
        mButtonGroupSectionSettings.setId(R.id.tips_leftdrawer_categoryeditor_button);
        mButtonGroupSectionSettings.setVisibility(View.VISIBLE);
        mButtonGroupSectionSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the host activity, so the result goes to the activity under
                // REQUEST_CODE_GROUP_EDITOR.
                mActivity.startActivityForResult(new Intent(LeftDrawerFragment.this.mActivity,
                        GroupEditorActivity.class), REQUEST_CODE_GROUP_EDITOR);
            }
        });

        // The add order sets the visual order: sync header, login entry, auto-sync entry, then
        // category header.
        b.addView(syncSection);
        b.addView(mEntryLoginLogout);
        b.addView(mEntryAutoSyncSetting);
        b.addView(groupSection);

        // Only the layout manager is set here. The adapter is attached in onActivityCreated.
        r = (RecyclerView) v.findViewById(R.id.recyclerView_FieldList);
        r.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerViewItemList = r;
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Start from the top of the list
        mRecyclerViewItemList.scrollToPosition(0);
        // Uses the adapter that MainActivity holds statically, rather than one owned by this
        // fragment.
        mRecyclerViewItemList.setAdapter(MainActivity.mLeftDrawerAdapter);
    }

    /**
     * Handles two request codes. For code 9005 with RESULT_OK, a non-empty chosen name starts auth
     * with the stored account as old and the chosen one as new, under state 9101. Any non-OK
     * result returns early. For 9101, RESULT_CANCELED signs out locally, while RESULT_OK takes the
     * intent's account_key or falls back to setting 100. Example: OK with an empty account_key and
     * a stored name reruns auth with that stored name; if both are empty, the login flag is set
     * false and auth is not run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Account chosen in the system account picker.
        if (requestCode == 9005
                && resultCode == Activity.RESULT_OK) {
            // A 9005 result with RESULT_OK also passes through the checks below, but because its
            // code is not 9101 nothing further happens.
            String accountKey = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountKey != null && accountKey.length() > 0) {
                final String old_account_key = MySetting.queryData(100);
                final String new_account_key = accountKey;
                doAuthTask(mActivity, old_account_key, new_account_key, true, 9101);
            }
        }

        if (resultCode != Activity.RESULT_OK) {

            if (resultCode == Activity.RESULT_CANCELED
                    && requestCode == 9101) {
                // Stops the service, clears the stored account and login flag, and tells the card
                // holder not to refresh its UI.
                MainActivity.mSyncService.setRunning(false);
                MySetting.updateData(100, "");
                AppPreferenceManager.getInstance().setLoginSyncValue(mActivity, false);
                if (((MainActivity) getActivity()).mMainFragmentPagerAdapter != null
                        && ((MainActivity) getActivity()).mMainFragmentPagerAdapter.mCardHolderFragment != null) {
                    ((MainActivity) getActivity()).mMainFragmentPagerAdapter.mCardHolderFragment.setRefreshUI(false);
                }
            }

            return;
        }

        if (requestCode == 9101) {
            // The old account comes from the result intent, not from setting 100, on this path.
            final String old_account_key = intent.getStringExtra("old_account_key");
            String new_account_key = intent.getStringExtra("account_key");
            if (new_account_key != null && new_account_key.length() > 0) {
                // A non-empty key from the intent overwrites setting 100 before auth reruns with
                // it.
                MySetting.updateData(100, new_account_key);
            } else {
                new_account_key = MySetting.queryData(100);
            }

            Log.i("ZenveTia", "onActivityResult getSyncAccount=" + new_account_key);
            if (new_account_key != null && new_account_key.length() > 0) {
                AppPreferenceManager.getInstance().setLoginSyncValue(mActivity, true);
                doAuthTask(mActivity, old_account_key, new_account_key, true, 9101);
            } else {
                AppPreferenceManager.getInstance().setLoginSyncValue(mActivity, false);
            }
            // The card holder's refresh flag is turned off after every OK 9101 result, whether or
            // not auth was restarted.
            if (((MainActivity) getActivity()).mMainFragmentPagerAdapter != null
                    && ((MainActivity) getActivity()).mMainFragmentPagerAdapter.mCardHolderFragment != null) {
                ((MainActivity) getActivity()).mMainFragmentPagerAdapter.mCardHolderFragment.setRefreshUI(false);
            }
        }
    }

    /**
     * Cancels any running task, optionally shows the wait dialog, and then runs an OAuthTask built
     * from the sync service's activity and services with mHandler as its callback.
     * MainActivity.mSyncService must be non-null when this is called.
     */
    private void doAuthTask(final Activity activity, String old_account, String new_account,
            boolean progress, int state) {
        if (mAuthTask != null && !mAuthTask.isCancelled()) {
            mAuthTask.cancel(true);
        }

        if (progress) {
            // Stored in the static field so mHandler can dismiss it when the task reports.
            mAuthenticateDialog = showProgressDialog(activity);
            if (mAuthenticateDialog != null) {
                mAuthenticateDialog.show();
            }
        }

        mAuthTask = new OAuthTask(MainActivity.mSyncService.getActivity(),
                MainActivity.mSyncService.mSyncServices, mHandler, old_account,
                new_account, state);
        mAuthTask.execute();
    }

    /**
     * Builds the dialog but does not show it; the caller does that. It is indeterminate and
     * non-cancelable, so it closes only when mHandler dismisses it.
     */
    private static ProgressDialog showProgressDialog(Activity activity) {
        ProgressDialog progress;

        progress = new ProgressDialog(activity);
        progress.setMessage(activity.getResources().getString(R.string.Sync_auth_wait));
        progress.setIndeterminate(true);
        progress.setCancelable(false);

        return progress;
    }

    /**
     * Static, so other screens can call it. It reads setting 100 again and puts every sync view
     * into the signed-in or signed-out state, null-checking each one so views that are not yet
     * created are skipped. The signed-out branch matches onCreateView's and also clears the
     * summary text.
     */
    public static void refreshUI() {
        String syncAccount = MySetting.queryData(100);
        if (syncAccount != null && syncAccount.length() > 0) {
            if (mSyncFrameLayout != null) {
                mSyncFrameLayout.setVisibility(View.VISIBLE);
            }
            if (mSyncImageView != null) {
                mSyncImageView.setVisibility(View.VISIBLE);
            }

            if (mEntryAutoSyncSetting != null) {
                mEntryAutoSyncSetting.setVisibility(View.VISIBLE);
            }
            if (mTextLoginLogoutLeft != null) {
                mTextLoginLogoutLeft.setText(R.string.Sync_Logout);
            }
            if (mTextLoginLogoutRight != null) {
                mTextLoginLogoutRight.setVisibility(View.GONE);
            }
            if(mLoginSummary != null){
                mLoginSummary.setVisibility(View.VISIBLE);
            }
            if(mTextLoginSummary != null){
                mTextLoginSummary.setVisibility(View.VISIBLE);
                mTextLoginSummary.setText(syncAccount);
            }
        } else {
            if (mSyncFrameLayout != null) {
                mSyncFrameLayout.setVisibility(View.INVISIBLE);
            }
            if (mSyncImageView != null) {
                mSyncImageView.setVisibility(View.INVISIBLE);
            }
            if (mEntryAutoSyncSetting != null) {
                mEntryAutoSyncSetting.setVisibility(View.GONE);
            }
            if (mTextLoginLogoutLeft != null) {
                mTextLoginLogoutLeft.setText(R.string.Sync_Login);
            }
            if (mTextLoginLogoutRight != null) {
                mTextLoginLogoutRight.setVisibility(View.GONE);
            }
            if(mLoginSummary != null){
                mLoginSummary.setVisibility(View.GONE);
            }
            if(mTextLoginSummary != null){
                mTextLoginSummary.setVisibility(View.GONE);
                mTextLoginSummary.setText("");
            }

        }
    }

    /**
     * Ignores the first call through mIsFirst. Each later choice is saved, and the spinner is then
     * reset from the stored preference, so it shows what was actually saved.
     */
    private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

            if (!mIsFirst) {
                AppPreferenceManager.getInstance().setSyncMethod(mActivity, position);

                mSpinnerAutoSyncSettingRight.setSelection(AppPreferenceManager.getInstance()
                        .getSyncMethod(mActivity));

                // Position 0 only stores the choice. Any other position also starts an auto sync
                // at once if the service exists and is idle. Example: choosing position 2 stores
                // 2, then calls setSkipDelete(false) and doAutoSync(false).
                if (position != 0) {
                    if (MainActivity.mSyncService != null && !MainActivity.mSyncService.isSyncing()) {
                        MainActivity.mSyncService.setSkipDelete(false);
                        MainActivity.mSyncService.doAutoSync(false);
                    }
                }
            } else {
                mIsFirst = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Warning dialog for an account that can't be used for sync.
     */
    public static class WarningFragment extends DialogFragment {

        /**
         * DialogFragment.show throws IllegalStateException when the fragment manager has already
         * saved its state. The exception is logged and the dialog simply does not appear.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction

            int type = 0;

            // getTag returns the tag passed to show, and "google_plus" is matched ignoring case to
            // pick the message. Any other tag leaves type at 0.
            if (getTag().equalsIgnoreCase("google_plus")) {
                type = R.string.Sync_account_plus_error_message;
            }

            final int intType = type;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(intType)
                    .setPositiveButton(R.string.Com_Button_OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Search and menu keys are consumed so they do nothing, and back
                            // dismisses the dialog. Other keys return false and get default
                            // handling.
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_SEARCH:
                                case KeyEvent.KEYCODE_MENU:
                                    return true;
                                case KeyEvent.KEYCODE_BACK:
                                    dialog.dismiss();
                                    return true;
                            }
                            return false;
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Dialog to confirm logging out of the sync account.
     */
    public static class LogoutFragment extends DialogFragment {

        @Override
        public void show(FragmentManager manager, String tag) {
            // Same guard as WarningFragment.show: a show after state is saved is logged and
            // skipped.
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            String mAccount = MySetting.queryData(100);
            // The stored account name is appended on its own line after the logout message and is
            // read when the dialog is created.
            String mail = getActivity().getResources().getString(R.string.Sync_Logout_message)
                    + "\n" + mAccount;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(mail)
                    .setPositiveButton(R.string.Sync_Logout,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Logout runs only while the sync service is idle. Otherwise
                                    // the positive button only resets the destroy flag and closes
                                    // the dialog.
                                    if (MainActivity.mSyncService != null
                                            && !MainActivity.mSyncService.isSyncing()) {
                                        if (((MainActivity) getActivity()).mMainFragmentPagerAdapter != null
                                                && ((MainActivity) getActivity()).mMainFragmentPagerAdapter.mCardHolderFragment != null) {
                                            ((MainActivity) getActivity()).mMainFragmentPagerAdapter.mCardHolderFragment.setRefreshUI(false);
                                        }

                                        final Activity activity = getActivity();
                                        final ProgressDialog progress = new ProgressDialog(getActivity());

                                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progress.setMessage(getResources().getString(R.string.Tip_network_loading_data));
                                        progress.setCancelable(false);
                                        progress.show();

                                        // Do Logout
                                        CloudStorageManager.setServiceProvider(3);
                                        // The provider is set before getInstance is used. The
                                        // listener's callbacks are empty, so the local reset below
                                        // goes ahead without waiting for the cloud logout to
                                        // report.
                                        CloudStorageManager.getInstance().logout(getActivity(), 0, new CloudListener() {

                                            @Override
                                            public void onProgress(int taskId, long progress, long total) {
                                            }

                                            @Override
                                            public void onReturn(int taskId, int error_code, String request_token, Object obj) {
                                            }
                                        });

                                        // Built inside the click listener on the UI thread, so the
                                        // worker's message updates views on that thread after the
                                        // table rebuild. It clears settings 100, 101 and 104, sets
                                        // the Google Drive preference, and shows the signed-out
                                        // state.
                                        final Handler mHandler = new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                try {
                                                    if (progress != null && progress.isShowing()) {
                                                        progress.dismiss();
                                                    }
                                                } catch (Exception e) {
                                                }
                                                if (msg.what == 0) {
                                                    if (mSyncFrameLayout != null) {
                                                        mSyncFrameLayout.setVisibility(View.INVISIBLE);
                                                    }
                                                    if (mSyncImageView != null) {
                                                        mSyncImageView.setVisibility(View.INVISIBLE);
                                                    }
                                                    AppPreferenceManager.getInstance().setIsGoogleDrive(activity, true);
                                                    MySetting.updateData(100, "");
                                                    MySetting.updateData(101, "");
                                                    MySetting.updateData(104, "");
                                                    mEntryAutoSyncSetting
                                                            .setVisibility(View.GONE);
                                                    mTextLoginLogoutLeft.setText(R.string.Sync_Login);
                                                    mTextLoginLogoutRight.setVisibility(View.GONE);
                                                    mLoginSummary.setVisibility(View.GONE);
                                                    mTextLoginSummary.setVisibility(View.GONE);
                                                    mTextLoginSummary.setText("");
                                                }
                                            }
                                        };

                                        // rebuildSyncTable runs off the UI thread, and message 0
                                        // is sent only after it returns.
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Clean the local storage.
                                                Sync.rebuildSyncTable(activity);
                                                mHandler.sendEmptyMessage(0);
                                            }
                                        });

                                        t.start();
                                    }
                                    // Reached in both the idle and busy cases. It reverses the
                                    // setDestroy(true) made by the login entry's busy path.
                                    SyncService.setDestroy(false);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.Com_Button_Cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    SyncService.setDestroy(false);
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Runs for every key event, including ones that are then consumed, so
                            // even a search or menu press resets the destroy flag.
                            SyncService.setDestroy(false);
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_SEARCH:
                                case KeyEvent.KEYCODE_MENU:
                                    return true;
                                case KeyEvent.KEYCODE_BACK:
                                    dialog.dismiss();
                                    return true;
                            }
                            return false;
                        }
                    });

            // Create the AlertDialog object and return it
            AlertDialog dialog = builder.create();
            // A touch outside does not cancel the dialog, so only the two buttons and the back key
            // close it.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }
    }
}
