/*
 * Boots the app and hosts its main screen. onCreate prepares storage, the database, default groups
 * and settings, and sets the cloud key; it may send the user through purchase verification; then
 * it builds the two-tab pager and both drawers, binds the sync and batch recognition services and
 * registers the update receiver. Card data flows from the database into the static lists through
 * reloadCardHolders, and the fragments and the favourites adapter redraw from those lists. Some
 * sync messages, each update broadcast, each category pick and each activity result lead into that
 * method. The static fields are process-wide state that other screens and services read, and
 * onDestroy undoes the receiver and both bindings made in onCreate.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenvetia.bcr.worldcard.aidl.IRecognize;
import com.zenvetia.bcr.worldcard.defs.AppDefs;
import com.zenvetia.bcr.worldcard.defs.CloudStorageDefs;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.MainViewPager;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.notify.NotifyWorker;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.services.BatchRecognizeService;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.emailsignaturecomponent.ESDefine;
import com.zenvetia.iap.Payment;
import com.zenvetia.mapmanager.MapDefs;
import com.zenvetia.nearbycontacts.NearbyContactsActivity;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The launcher: opens the data folders and the database, binds the sync and batch recognition
 * services, and shows the card holder and favourites tabs with the category (left) and tools
 * (right) drawers. Its static fields are the lists and flags the other screens share.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";

    // Shared state read and written by the screens and services
    public static int mGroupID = GroupDefs.DEFAULT_ID.ALL;
    /**
     * The category's cards. Each reloadCardHolders call with reloadGroup true puts a new list in
     * this field instead of changing the old one, so any code still holding the old reference
     * keeps the old contents.
     */
    public static LinkedList<CardModel> mGroupCardList = new LinkedList<CardModel>();
    /**
     * Cards of the FAVORITES group. On each reload the favourites adapter receives the result of
     * sortItems on this list.
     */
    public static LinkedList<CardModel> mFavoritesList = new LinkedList<CardModel>();
    /**
     * Cards of the UNVERIFIED group, queried again whenever reloadCardHolders gets
     * reloadUnverified true.
     */
    public static LinkedList<CardModel> mUnverifiedCardList = new LinkedList<CardModel>();
    /**
     * onCreate creates a new adapter around mFavoritesList. Because the field is static, the
     * reference stays after this screen is gone, and reloadCardHolders refreshes it.
     */
    public static FavoritesAdapter mFavoritesAdapter = null;
    /**
     * Created by the first reloadCategoriesAdapter call and refilled in place by later calls.
     */
    public static LeftDrawerAdapter mLeftDrawerAdapter = null;
    /**
     * Set when the sync service binds and set back to null on disconnect. It is null until the
     * binding completes, so readers must check it.
     */
    public static SyncService mSyncService = null;
    /**
     * This and mBatchSignal carry no data and serve as lock objects; because they are final, every
     * thread synchronizes on the same instance.
     */
    public static final Object mSignal = new Object();
    public static final Object mBatchSignal = new Object();
    public static boolean mIsStopSync = false;
    public static boolean mIsBackRestore = false;
    /**
     * Result of the licence check in onCreate; the feedback mail body is also built from it.
     */
    public static boolean mIsLitePurchased = false;
    /**
     * Set in onCreate from whether the layout has the card viewer frame; false together with
     * landscape starts the cover flow.
     */
    public static boolean mIsCardViewerLayoutExist = false;
    /**
     * Cleared at the end of every reloadCardHolders call, whatever flags were passed.
     */
    public static boolean mIsReloading = false;
    public static String mSelectedGroupCardID = null;
    public static String mSelectedFavoriteCardID = null;
    public static Message mLastSyncMessage = null;

    /**
     * Request code that onActivityResult tests for the e-mail signature result.
     */
    public static final int REQUEST_CODE_E_SIGNATURE = 2005;

    public DrawerLayout mDrawer = null;
    /**
     * The left drawer's frame, opened by the button and closed after a category pick in
     * reloadCategoriesAdapter.
     */
    public View mLeftFrame = null;
    public MainFragmentPagerAdapter mMainFragmentPagerAdapter = null;
    public boolean mIsShowingTips = false;

    private View mRightFrame = null;
    private MainViewPager mViewPager = null;
    /**
     * Tab labels in pager order, with index 0 for cards and index 1 for favourites; selectTab and
     * the click listeners rely on this matching the pager positions.
     */
    private TextView[] mTabs = null;
    private LeftDrawerFragment mLeftDrawerFragment = null;
    private IRecognize mRecognize = null;

    // Sync status from SyncService (what: 3 started, 2 finished, 4 finished with type, negatives errors)
    public Handler mSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "mSyncHandler what=" + msg.what);
            // A what of 2 or 4 reloads every list and the categories. Any other what, including a
            // negative error, skips the reload and goes on to the refresh check below.
            if (msg.what == 2 || msg.what == 4) {
                reloadCardHolders(true, true, true, true);
            }
            // Every message except 3 ends the card holder's refresh state, so errors stop the
            // indicator as well as completions. Example: a message with what 3 changes nothing.
            if (msg.what != 3 && mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null) {
                mMainFragmentPagerAdapter.mCardHolderFragment.setRefreshUI(false);
            }
        }
    };

    private final ServiceConnection mSyncConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to SyncService.MyIBinder, and getService on it returns the
            // service object that is kept in the static field.
            mSyncService = (SyncService) ((SyncService.MyIBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSyncService = null;
        }
    };

    private final ServiceConnection mRecognizeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns a usable IRecognize whether the binder is local or a remote
            // proxy.
            mRecognize = IRecognize.Stub.asInterface(service);
            // Recognition starts as soon as the binding exists; a broadcast that arrives earlier
            // finds mRecognize null and does nothing.
            startBatchRecognize();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRecognize = null;
        }
    };

    // Receives "com.zenvetia.update" from the editors, viewers, services and import/export screens
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each flag is read on its own, so one broadcast can start recognition and also
            // request reloads.
            if (intent.getBooleanExtra(AppDefs.INTENT_BATCH_RECOGNIZE, false)) {
                startBatchRecognize();
            }
            // The categories are rebuilt only when one of these flags or a group change is
            // present, but the three card lists are reloaded on every broadcast.
            boolean categories = intent.getBooleanExtra(AppDefs.INTENT_UPDATE_CATEGORY, false)
                    || intent.getBooleanExtra(AppDefs.INTENT_UPDATE_CARD_CATEGORY, false)
                    || intent.getBooleanExtra(AppDefs.INTENT_IMPORT_DATA, false)
                    || intent.getBooleanExtra(AppDefs.INTENT_UPDATE_SETTING, false);
            if (intent.hasExtra(AppDefs.INTENT_UPDATE_GROUP)) {
                // The current mGroupID is passed as the default, so an extra that is present but
                // not an int keeps the category that is shown.
                mGroupID = intent.getIntExtra(AppDefs.INTENT_UPDATE_GROUP, mGroupID);
                categories = true;
            }
            // Example: with mGroupID 12, if queryGroup(12) returns null, the ID goes back to ALL
            // before the reload, so the list query never runs for a missing group.
            if (mGroupID != GroupDefs.DEFAULT_ID.ALL && Group.queryGroup(mGroupID) == null) {
                // The shown category was deleted
                mGroupID = GroupDefs.DEFAULT_ID.ALL;
            }
            reloadCardHolders(true, true, true, categories);
            // A new adapter is set in place of the old one, so the right drawer's entries are
            // built again from scratch.
            if (intent.getBooleanExtra(AppDefs.INTENT_UPDATE_NOTIFY, false) && mRightFrame != null) {
                ((RecyclerView) mRightFrame).setAdapter(createRightDrawerAdapter());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Data folders, database, default groups and settings, recognition language data
        FileManager.createDirs(this);
        // The database is opened first, so the Group and MySetting calls that follow run after it.
        DatabaseBase.openDatabase(this);
        Group.initGroupToDatabase(this);
        Group.updateGroupToDatabase(this);
        MySetting.init();
        // This build's Dropbox app key, which the Dropbox sign-in reads
        int cloudProvider = CloudStorageManager.getServiceProvider();
        // The provider changes only while the key is set. The value read above is then restored,
        // so the provider chosen before is left as it was.
        CloudStorageManager.setServiceProvider(CloudStorageManager.ServiceProvider.DROPBOX_V2);
        CloudStorageManager.getInstance().setKey(this, CloudStorageDefs.getDropboxKey(this));
        CloudStorageManager.setServiceProvider(cloudProvider);
        // The language database is copied only when checkIsDatabaseExist reports it missing, so
        // later launches skip the copy.
        if (!VersionManager.checkIsDatabaseExist(this)) {
            VersionManager.copyLanguageDB(this);
        }

        // A .wcxf/.vcf opened from another app is imported after the licence verification
        Intent intent = getIntent();
        // The path is lowercased before the suffix test, so a path ending in .VCF also counts. A
        // URI with no path fails the null check before toLowerCase can run.
        boolean openIn = Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && intent.getData().getPath() != null
                && (intent.getData().getPath().toLowerCase().endsWith(".wcxf") || intent.getData().getPath().toLowerCase().endsWith(".vcf"));
        if (openIn) {
            // The import preference is set before verification starts, so the flag is already in
            // place when the file is handled.
            AppPreferenceManager.getInstance().setImportValue(this, true);
        }
        mIsLitePurchased = ProtectionUtil.checkLicense(this);
        // Skipped when BCR_LICENSE is present, which ends the cycle of verification starting this
        // screen again. Example: a purchased copy opened normally starts no verification, but an
        // open-in request without the extra always does, even when purchased.
        if (!intent.hasExtra(ProtectionUtil.BCR_LICENSE) && (openIn || (VersionManager.isLiteVersion(this) && !mIsLitePurchased))) {
            // Payment verifies the purchase and starts this screen again with BCR_LICENSE
            Intent verify = new Intent(this, Payment.class);
            verify.putExtra(Payment.VERIFY_ENABLE, true);
            if (openIn) {
                verify.setAction(Intent.ACTION_VIEW);
                verify.setData(intent.getData());
            }
            // onCreate carries on after this call, so the main screen is still built beneath the
            // verification screen.
            startActivity(verify);
        }

        setContentView(R.layout.activity_main);
        mDrawer = (DrawerLayout) findViewById(R.id.drawerLayout_Main);
        mLeftFrame = findViewById(R.id.frameLayout_LeftDrawer);
        mRightFrame = findViewById(R.id.recyclerView_RightDrawer);
        // The flag is static so other screens can read it; it also decides the landscape cover
        // flow below.
        mIsCardViewerLayoutExist = findViewById(R.id.frameLayout_CardViewerFragment) != null;

        // mMainFragmentPagerAdapter is still null here, so this call fills the static lists
        // without refreshing any fragment.
        reloadCardHolders(true, true, true, false);
        reloadCategoriesAdapter(this);
        // A new adapter replaces any adapter that an earlier instance of this screen left in the
        // static field.
        mFavoritesAdapter = new FavoritesAdapter(this, mFavoritesList);

        mMainFragmentPagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager = (MainViewPager) findViewById(R.id.viewPager_Main);
        mViewPager.setAdapter(mMainFragmentPagerAdapter);
        mTabs = new TextView[]{(TextView) findViewById(R.id.textView_TabCards), (TextView) findViewById(R.id.textView_TabFavorites)};
        for (int i = 0; i < mTabs.length; i++) {
            // Copied into a final local so that each click listener keeps its own index.
            final int position = i;
            mTabs[i].setCompoundDrawablesWithIntrinsicBounds(0, mMainFragmentPagerAdapter.getTabIconID(i), 0, 0);
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
        }
        // Both swipes and tab clicks reach selectTab through this listener, because setCurrentItem
        // fires onPageSelected when the page changes.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Tab 0 is highlighted here because no page-change event fires for the first page.
        selectTab(0);

        findViewById(R.id.button_LeftDrawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.openDrawer(mLeftFrame);
            }
        });
        // Import of local .wcxf/.vcf files and phone contacts
        findViewById(R.id.button_Import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, ImportActivity.class), ImportActivity.REQUEST_CODE_IMPORT);
            }
        });
        findViewById(R.id.button_RightDrawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.openDrawer(mRightFrame);
            }
        });

        // Kept in a field so that onActivityResult can pass the 9101 result to this fragment.
        mLeftDrawerFragment = new LeftDrawerFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_LeftDrawer, mLeftDrawerFragment).commit();
        ((RecyclerView) mRightFrame).setLayoutManager(new LinearLayoutManager(this));
        ((RecyclerView) mRightFrame).setAdapter(createRightDrawerAdapter());

        // Services: sync (its static registrations are only made here) and batch recognition
        SyncService.setActivity(this);
        // The activity, the handler and the group ID are set before binding, so they are in place
        // before the service connects.
        SyncService.setHandler(mSyncHandler);
        SyncService.setCurrentGroupID(mGroupID);
        // BIND_AUTO_CREATE creates each service if it is not running; onDestroy releases both
        // bindings.
        bindService(new Intent(this, SyncService.class), mSyncConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, BatchRecognizeService.class), mRecognizeConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(AppDefs.INTENT_UPDATE_ACTION);
        // API 33 added the export-flag argument; earlier releases only have the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mUpdateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mUpdateReceiver, filter);
        }

        // Reminders (backup, birthday, anniversary, no contact) run once a day
        NetworkUtil.scheduleWork(AppDefs.TAG_WORKER_NOTIFY);

        // Turned to landscape on a phone layout: the category's cards as a cover flow, which
        // closes itself when turned back to portrait
        if (!mIsCardViewerLayoutExist && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Started on top of this screen, which stays alive beneath it.
            startActivity(new Intent(this, CoverFlowActivity.class));
        }

        String password = AppPreferenceManager.getPasswordContent(this);
        // A null or empty stored password skips the dialog. When a password is set, the reminder
        // list waits until it is entered correctly.
        if (password != null && password.length() > 0) {
            showPasswordDialog(password);
        } else {
            openNotifyIfAsked(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running instance arrives here rather than in onCreate.
        openNotifyIfAsked(intent);
    }

    // A tap on the reminder notification (NotifyWorker, NotifyService) opens the reminder list
    private void openNotifyIfAsked(Intent intent) {
        // A missing extra reads as false, so ordinary launches open nothing.
        if (intent.getBooleanExtra(NotifyWorker.NOTIFY_INTENT, false)) {
            startActivityForResult(new Intent(this, NotifyActivity.class), NotifyActivity.REQUEST_CODE_NOTIFY);
        }
    }

    @Override
    protected void onDestroy() {
        // These three calls undo the registration and the two bindings that onCreate always makes,
        // so each is undone once.
        unregisterReceiver(mUpdateReceiver);
        unbindService(mSyncConnection);
        unbindService(mRecognizeConnection);
        super.onDestroy();
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabs.length; i++) {
            // Only one tab is selected and the others are dimmed to half opacity. Example:
            // position 1 gives tab 0 alpha 0.5 and tab 1 alpha 1.
            mTabs[i].setSelected(i == position);
            mTabs[i].setAlpha(i == position ? 1f : 0.5f);
        }
    }

    private void showPasswordDialog(final String password) {
        final EditText input = new EditText(this);
        // Together the flags give a single-line text field that masks its characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The dialog cannot be cancelled, so it ends only through a button; both a wrong entry and
        // Cancel close the screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.Menu_app_setting_password_title)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Plain string comparison with the stored password. A correct entry goes
                        // on to the reminder check that onCreate put off.
                        if (!password.equals(input.getText().toString())) {
                            Toast.makeText(MainActivity.this, R.string.Menu_setting_password_error, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            openNotifyIfAsked(getIntent());
                        }
                    }
                })
                .setNegativeButton(R.string.Menu_password_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private RightDrawerAdapter createRightDrawerAdapter() {
        RightDrawerAdapter adapter = new RightDrawerAdapter(this);
        adapter.setOnItemClickListener(new RightDrawerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewType, int itemPosition, int typePosition) {
                // Only entry rows react; other view types are ignored.
                if (viewType == RightDrawerAdapter.TYPE_ENTRY) {
                    startRightDrawerEntry(typePosition);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewType, int itemPosition, int typePosition) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        });
        return adapter;
    }

    // Entries in RightDrawerAdapter's order; Promotion and Feedback are left out on KDDI builds
    private void startRightDrawerEntry(int typePosition) {
        // Example: when that version check holds, shown position 7 becomes 9 and falls to the
        // default case, which opens settings; positions 0 to 6 keep their meaning.
        if (VersionManager.isKddiVersion(this) && typePosition >= 7) {
            typePosition += 2;
        }
        // The drawer closes before the chosen screen starts, for every entry.
        mDrawer.closeDrawer(mRightFrame);
        switch (typePosition) {
            case 0:
                startActivityForResult(new Intent(this, NotifyActivity.class), NotifyActivity.REQUEST_CODE_NOTIFY);
                break;
            case 1:
                startActivityForResult(new Intent(this, UnverifiedContactsActivity.class), UnverifiedContactsActivity.REQUEST_CODE_UNVERIFIED_CONTACTS);
                break;
            case 2:
            case 3: {
                Intent intent = new Intent(this, DuplicatedContactsActivity.class);
                // Entries 2 and 3 open the same screen and differ only in the mode extra.
                intent.putExtra(DuplicatedContactsActivity.DUPLICATED_CONTACT_MODE, typePosition == 2
                        ? DuplicatedContactsActivity.MODE_DUPLICATED_CONTACT : DuplicatedContactsActivity.MODE_DUPLICATED_NAME_CONTACT);
                startActivityForResult(intent, DuplicatedContactsActivity.REQUEST_CODE_DUPLICATED_CONTACTS);
                break;
            }
            case 4:
                // The screen shows the list its caller fills
                RecentContactsActivity.mRecentContactsList = Card.queryRecentContacts(this);
                startActivityForResult(new Intent(this, RecentContactsActivity.class), RecentContactsActivity.REQUEST_CODE_RECENT_CONTACTS);
                break;
            case 5: {
                // Google maps needs the Play services app; without it the Baidu map is used
                Intent intent = new Intent(this, NearbyContactsActivity.class);
                // isGooglePlayServicesAvailable returns SUCCESS only when Play services is present
                // and usable; any other code selects BAIDU_MAPS.
                intent.putExtra(NearbyContactsActivity.BUNDLE_NEARBY_CONTACTS_SERVICE_PROVIDER,
                        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
                                ? MapDefs.ServiceProvider.GOOGLE_MAPS : MapDefs.ServiceProvider.BAIDU_MAPS);
                // Started with the card viewer's request code; like every result, its result leads
                // to the full reload in onActivityResult.
                startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
                break;
            }
            case 6:
                // Like every other result, this one leads to a full reload in onActivityResult.
                startActivityForResult(new Intent(this, BackupRestoreActivity.class), 9011);
                break;
            case 7:
                startActivity(new Intent(this, PromotionAdActivity.class));
                break;
            case 8: {
                // ACTION_SENDTO with a mailto URI limits the choice to apps that handle mail.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.Com_app_feedback_email_address)));
                // The build version is added to the subject. getFeedbackInfo builds the body from
                // the prompt string and the purchase flag.
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Com_app_feedback_email_subject) + " " + DateTimeUtil.getBuildVersion(this));
                intent.putExtra(Intent.EXTRA_TEXT, LogUtil.getFeedbackInfo(this, getString(R.string.Tip_app_feedback_email_prompt), mIsLitePurchased));
                startActivity(Intent.createChooser(intent, getString(R.string.Com_Feedback)));
                break;
            }
            default:
                // After the shift, any position past 8 opens settings.
                startActivityForResult(new Intent(this, SettingActivity.class), SettingActivity.REQUEST_CODE_SETTING);
                break;
        }
    }

    private void startBatchRecognize() {
        // Does nothing while the service is unbound; the connection callback calls this method
        // again once binding completes.
        if (mRecognize != null) {
            try {
                mRecognize.startRecognize();
            } catch (RemoteException e) {
                Log.e(TAG, "startRecognize", e);
            }
        }
    }

    /**
     * Rebuilds the category list of the left drawer; a category picked there becomes mGroupID.
     */
    public static void reloadCategoriesAdapter(final Activity activity) {
        // All categories of the login state; the adapter leaves out the Favorites and Unverified tags
        ArrayList<GroupModel> groups = Group.queryGroups(AppPreferenceManager.getInstance().getLoginSyncValue(activity));
        // The static adapter is created only once. Later calls refill it in place and notify it,
        // so views already bound to it update.
        if (mLeftDrawerAdapter == null) {
            mLeftDrawerAdapter = new LeftDrawerAdapter(activity, groups);
        } else {
            mLeftDrawerAdapter.putItems(activity, groups);
            mLeftDrawerAdapter.notifyDataSetChanged();
        }
        // The listener is replaced on every call, so it holds the latest activity; clicks are
        // ignored when that activity is not a MainActivity.
        mLeftDrawerAdapter.setOnItemClickListener(new LeftDrawerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewType, int position, int typePosition) {
                if (viewType != LeftDrawerAdapter.TYPE_ENTRY || !(activity instanceof MainActivity)) {
                    return;
                }
                MainActivity main = (MainActivity) activity;
                // The picked category becomes the shared group and is sent to SyncService; then
                // the cards tab is shown and only the group list reloads, leaving favourites,
                // unverified cards and categories as they were.
                mGroupID = mLeftDrawerAdapter.getGroupID(position);
                SyncService.setCurrentGroupID(mGroupID);
                main.mDrawer.closeDrawer(main.mLeftFrame);
                main.mViewPager.setCurrentItem(0);
                main.reloadCardHolders(true, false, false, false);
            }

            @Override
            public boolean onItemLongClick(View view, int viewType, int position, int typePosition) {
                return false;
            }
        });
    }

    /**
     * Reloads the card lists from the database and refreshes the tabs (and the categories when
     * asked); clears mIsReloading when done.
     */
    public void reloadCardHolders(boolean reloadGroup, boolean reloadFavorites, boolean reloadUnverified, boolean reloadCategories) {
        // Each requested list gets a new query result. The fragment and adapter refreshes run only
        // when those objects exist, so the call also works before the pager is built.
        if (reloadUnverified) {
            mUnverifiedCardList = Card.querySimpleCardList(this, GroupDefs.DEFAULT_ID.UNVERIFIED, false);
        }
        // The group list follows mGroupID, so set mGroupID before calling with reloadGroup true.
        if (reloadGroup) {
            mGroupCardList = Card.querySimpleCardList(this, mGroupID, true);
            if (mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null) {
                mMainFragmentPagerAdapter.mCardHolderFragment.reloadList();
            }
        }
        if (reloadFavorites) {
            mFavoritesList = Card.querySimpleCardList(this, GroupDefs.DEFAULT_ID.FAVORITES, true);
            if (mFavoritesAdapter != null) {
                // The adapter receives the result of sortItems, not the raw query list.
                mFavoritesAdapter.setItems(mFavoritesAdapter.sortItems(mFavoritesList));
            }
            if (mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mFavoritesFragment != null) {
                mMainFragmentPagerAdapter.mFavoritesFragment.setCardListUI();
            }
        }
        if (reloadCategories) {
            reloadCategoriesAdapter(this);
        }
        // Reset even when every flag is false, so a call with all flags false only clears
        // mIsReloading.
        mIsReloading = false;
    }

    public void lockOrientation() {
        // LOCKED keeps the current orientation until unlockOrientation hands control back to the
        // system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are matched by request code only, and resultCode is never checked, so cancelled
        // screens also reach the reload at the end.
        super.onActivityResult(requestCode, resultCode, data);
        // The Google authorisation recovery (OAuthTask) is started on this activity for the drawer
        if (requestCode == 9101 && mLeftDrawerFragment != null) {
            // Passed on by hand because the result is delivered to this activity, not to the
            // fragment.
            mLeftDrawerFragment.onActivityResult(requestCode, resultCode, data);
        }
        // A recognised (or unrecognised) e-mail signature becomes a new card in the editor
        if (requestCode == REQUEST_CODE_E_SIGNATURE && data != null
                && data.hasExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING)) {
            Intent editor = new Intent(this, CardEditorActivity.class);
            editor.putExtra(CardEditorActivity.INTENT_ID_NEW_MODE, CardEditorActivity.CARD_EDIT_MODE.NEW_CONTACT);
            // A recognised signature is parsed into the editor's fields, as the camera's QR text is
            if (data.getIntExtra(ESDefine.Pref.JUDGECODEID, ESDefine.ReturnCode.NONE) == ESDefine.ReturnCode.SUCCESS) {
                ParserUtil.PARSER_PARAM parserParamFront = new ParserUtil.PARSER_PARAM();
                // The UI language and the two phone-format preferences go with the recognised
                // characters into the parser parameters.
                parserParamFront.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                parserParamFront.mCardType = 2;
                parserParamFront.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(this);
                parserParamFront.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(this);
                // The recognised text arrives as a char array under IDENTRESULT.
                parserParamFront.mResult = data.getCharArrayExtra(ESDefine.Pref.IDENTRESULT);
                editor.putExtra(CardEditorActivity.INTENT_ID_PARSER_PARAM_FRONT, parserParamFront);
            } else {
                // Without a SUCCESS code, the editor gets the raw signature text instead.
                editor.putExtra(CardEditorActivity.INTENT_ID_E_SIGNATURE_STRING, data.getStringExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING));
            }
            // The editor's own result comes back through this method and leads to another full
            // reload.
            startActivityForResult(editor, CardEditorActivity.REQUEST_CODE_EDITOR);
        }
        // Every result, including the ones handled above, reloads all card lists and the
        // categories.
        reloadCardHolders(true, true, true, true);
    }
}
