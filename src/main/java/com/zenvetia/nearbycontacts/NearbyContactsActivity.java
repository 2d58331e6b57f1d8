/*
 * Shows the user's contacts that lie near the device's current location, on a map with a
 * distance-sorted list beside it, geocoding stored contact addresses through MapManager and
 * writing each result back through Card.updateGPSOfCard. onCreate checks airplane mode, location
 * providers and connectivity, then initializes MapManager; its callback starts LoadContactsTask,
 * which sorts the cards into three lists by whether they carry a country code and a stored geo
 * result. The first load attaches a map fragment, and the location message that then reaches
 * mMapHandler starts QueryOnePointAndShowTask; later loads start that query task directly. The
 * query task works through the three lists on a background thread, posting markers to the handler
 * and sorted list snapshots to the UI thread. It stops early on lost network, an over-query-limit
 * reply, destruction or a queued restart. Task objects, location points and several flags are
 * shared fields read by the handler, the tasks and the toolbar buttons.
 */
package com.zenvetia.nearbycontacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.mapmanager.BaiduMapsFragment;
import com.zenvetia.mapmanager.GoogleMapsFragment;
import com.zenvetia.mapmanager.MapManager;
import com.zenvetia.mapmanager.MapUtil;
import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.mapmanager.model.MapInitListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Returns to its caller through setResult with BUNDLE_RETURN_CODE in the extras: 0 on a normal
 * end, a negative code when the device cannot locate or reach the network.
 */
public class NearbyContactsActivity extends AppCompatActivity
{
    private static final String TAG = "NearbyContactsActivity";

    /**
     * Intent extra read in onCreate to choose the map provider; handleBackKey also puts it back
     * into the result bundle.
     */
    public final static String BUNDLE_NEARBY_CONTACTS_SERVICE_PROVIDER = "bundle_nearby_contacts_service_provider";
    /**
     * Result extra that carries the finish code; finishWithReturnCode and handleBackKey both set
     * it.
     */
    public final static String BUNDLE_RETURN_CODE = "bundle_return_code";
    public final static String INTENT_MAP_UPDATE_ACTION = "com.zenvetia.intent_map_update_action";

    /**
     * Key under which a serialized ContactInfo travels inside an add_marker message from the query
     * task to mMapHandler.
     */
    private final static String BUNDLE_CONTACT_INFO = "bundle_contact_info";

    /**
     * Upper bound for a contact to count as nearby; it is compared with the raw value from
     * MapUtil.computeDistanceBetween, before any division by 1000.
     */
    private static final float MAX_DISTANCE_METER = 50000.0f;
    /**
     * Relocation threshold used in the handler, compared with the computeDistanceBetween result
     * after division by 1000; a raw 450000 becomes 450, which is at least 300 and triggers a
     * reload.
     */
    private static final double MIN_OF_DISTANCE_TO_RELOCATION = 300;
    /**
     * Milliseconds slept after each geocoding request in the query task, spacing out calls to the
     * geocoding service.
     */
    private static final int DELAY_TIME_PER_QUERY = 200;
    /**
     * Milliseconds slept before each retry when a geocoding request returns status -3.
     */
    private static final int DELAY_TIME_OVER_QUERY_LIMIT = 2000;
    /**
     * Retries after the first -3 reply, so one address gets at most six requests and about ten
     * seconds of waiting.
     */
    private static final int MAX_RETRY_TIMES = 5;

    public static final class CountryCodeStatus
    {
        public static final int UNKNOWN = 0;
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, so location
     * results from the map fragment, info-window taps, marker requests posted by the background
     * query and adapter item taps are all handled on that thread.
     */
    protected Handler mMapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg != null)
            {
                // The map fragment reports a location; what follows depends on whether a first
                // location is already known and whether a load or query task is still active.
                if (msg.what == R.id.map_get_current_location_finish)
                {
                    Log.i(TAG, "map_get_current_location_finish");
                    MapGeoPoint newPoint = null;

                    // Service provider: 1 = Google, 2 = Baidu
                    switch (mServiceProvider)
                    {
                        case 0:
                            break;
                        case 1:
                            newPoint = mGoogleMapsFragment.getCurrentLocation();
                            break;
                        case 2:
                            newPoint = mBaiduMapsFragment.getCurrentLocation();
                            break;
                    }

                    if (mCurrentPoint == null)
                    {
                        Log.i(TAG, "mCurrentPoint = null");
                    }
                    else
                    {
                        Log.i(TAG, "mCurrentPoint = (" + mCurrentPoint.mLatitude + ", " + mCurrentPoint.mLongitude + ")");
                    }

                    if (newPoint == null)
                    {
                        Log.i(TAG, "newPoint = null");
                    }
                    else
                    {
                        Log.i(TAG, "newPoint = (" + newPoint.mLatitude + ", " + newPoint.mLongitude + ")");
                    }

                    // First fix: with no location at all the screen cannot work, so the failure
                    // dialog ends the activity with code -4.
                    if (mCurrentPoint == null)
                    {
                        if (newPoint == null)
                        {
                            doDialogDismiss();
                            showLocationFailedDialog();
                        }
                        else
                        {
                            // The first fix is stored so later fixes are measured against it and
                            // LoadContactsTask.onPostExecute can tell a reload from the first
                            // load.
                            mCurrentPoint = newPoint;

                            // A task that is null or FINISHED is replaced by a new PENDING one,
                            // because an AsyncTask instance can run only once; a RUNNING task is
                            // left alone.
                            if (mLoadContactsTask == null || mLoadContactsTask.getStatus() == AsyncTask.Status.FINISHED)
                            {
                                mLoadContactsTask = new LoadContactsTask();
                            }

                            if (mQueryOnePointAndShowTask == null || mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.FINISHED)
                            {
                                mQueryOnePointAndShowTask = new QueryOnePointAndShowTask();
                            }

                            // Both tasks PENDING means neither is running. Contacts were loaded
                            // before the fragment existed, so only the query runs here; the new
                            // LoadContactsTask stays unexecuted and is reused by the relocation
                            // branch below.
                            if (mLoadContactsTask.getStatus() == AsyncTask.Status.PENDING && mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.PENDING)
                            {
                                mQueryOnePointAndShowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            else
                            {
                                // A task is still busy, so the dialog is closed without starting
                                // another query.
                                doDialogDismiss();
                            }
                        }
                    }
                    else
                    {
                        if (newPoint != null)
                        {
                            mNextPoint = newPoint;

                            // The raw distance is divided by 1000 before the threshold check; a
                            // raw 120000 gives 120, below 300, so without a button request the
                            // reload is skipped.
                            double distance = MapUtil.computeDistanceBetween(mCurrentPoint.mLatitude, mCurrentPoint.mLongitude, mNextPoint.mLatitude, mNextPoint.mLongitude) / 1000;

                            // Reload when the user pressed the location button (the lock is set)
                            // or the device moved far enough, unless a restart is already queued.
                            if (!mToRestartTask && (mIsLockUpdateLocationButton || distance >= MIN_OF_DISTANCE_TO_RELOCATION))
                            {
                                if (mLoadContactsTask == null || mLoadContactsTask.getStatus() == AsyncTask.Status.FINISHED)
                                {
                                    mLoadContactsTask = new LoadContactsTask();
                                }

                                if (mQueryOnePointAndShowTask == null || mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.FINISHED)
                                {
                                    mQueryOnePointAndShowTask = new QueryOnePointAndShowTask();
                                }

                                // Only when nothing is running does the new point become current
                                // and LoadContactsTask run; its onPostExecute sees mCurrentPoint
                                // set and starts QueryOnePointAndShowTask.
                                if (mLoadContactsTask.getStatus() == AsyncTask.Status.PENDING && mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.PENDING)
                                {
                                    mCurrentPoint = mNextPoint;
                                    mLoadContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                else
                                {
                                    // A task is running, so a restart is queued: the query loops
                                    // see mToRestartTask and stop, and the query's onPostExecute
                                    // clears the flag and starts a new LoadContactsTask.
                                    doDialogDismiss();
                                    mToRestartTask = true;
                                }
                            }
                            else
                            {
                                doDialogDismiss();
                            }
                        }
                        else
                        {
                            // No new point: the lock is released only when neither task is
                            // RUNNING, because a running query releases it itself in
                            // onPostExecute.
                            doDialogDismiss();
                            if ((mLoadContactsTask == null || mLoadContactsTask.getStatus() != AsyncTask.Status.RUNNING)
                                    && (mQueryOnePointAndShowTask == null || mQueryOnePointAndShowTask.getStatus() != AsyncTask.Status.RUNNING))
                            {
                                mIsLockUpdateLocationButton = false;
                            }
                        }
                    }
                }
                else if (msg.what == R.id.click_info_window)
                {
                    Bundle bundle = msg.getData();

                    if (bundle != null)
                    {
                        // The id is read only when the fragment for the active provider exists;
                        // with provider 0 it stays null and nothing is selected.
                        String selectedMarkerID = null;

                        switch (mServiceProvider)
                        {
                            case 0:
                                break;
                            case 1:
                                if (mGoogleMapsFragment != null)
                                {
                                    selectedMarkerID = bundle.getString("bundle_selected_marker_id");
                                }
                                break;
                            case 2:
                                if (mBaiduMapsFragment != null)
                                {
                                    selectedMarkerID = bundle.getString("bundle_selected_marker_id");
                                }
                                break;
                        }

                        // Reset to -1 so that an id missing from the list, or an invalid one,
                        // leaves the list unscrolled; mSelectedCardID then keeps its old value.
                        mPositionToScroll = -1;

                        if (mContactListValid != null && StringUtil.isValid(selectedMarkerID))
                        {
                            for (int i = 0; i < mContactListValid.size(); i++)
                            {
                                if (mContactListValid.get(i).mID.equals(selectedMarkerID))
                                {
                                    mPositionToScroll = i;
                                    mSelectedCardID = selectedMarkerID;
                                    break;
                                }
                            }
                        }

                        if (mPositionToScroll >= 0)
                        {
                            // The adapter is refreshed after mSelectedCardID changes so its rows
                            // are rebound against the new selection.
                            mListViewContacts.smoothScrollToPosition(mPositionToScroll);

                            mMapContactAdapter.notifyDataSetChanged();
                        }
                    }
                }
                else if (msg.what == R.id.add_marker)
                {
                    Bundle bundle = msg.getData();
                    if (bundle != null)
                    {
                        // The query task serializes each nearby ContactInfo into the message, so
                        // the marker is added here on the handler's thread rather than on the
                        // background thread.
                        ContactInfo contactInfo = (ContactInfo)bundle.getSerializable(BUNDLE_CONTACT_INFO);
                        addMarker(contactInfo);
                    }
                }
                else if (msg.what == R.id.click_adapter_item_action)
                {
                    CardViewerActivity.mCustomSimpleCardList.clear();
                    // msg.arg1 is the row index in mContactListValid; the card is loaded fresh
                    // from the database and placed as the only entry of CardViewerActivity's
                    // static list before the viewer is started.
                    CardModel cardModel = Card.querySimpleCard(NearbyContactsActivity.this, mContactListValid.get(msg.arg1).mID);
                    CardViewerActivity.mCustomSimpleCardList.add(cardModel);
                    Intent intent = new Intent(NearbyContactsActivity.this, CardViewerActivity.class);
                    intent.putExtra("query_list_type", 3);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("click_position", 0);
                    startActivityForResult(intent, 9001);
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Provider chosen in onCreate and saved across recreation; 0 matches no provider case in any
     * switch, so no fragment, location or marker work happens for it.
     */
    private int mServiceProvider;
    private ProgressDialog mProgressDialog;
    private TextView mTextViewProgressNumber;
    /**
     * Every card returned by Card.querySimpleCardList; its size becomes the progress maximum in
     * the query task.
     */
    private LinkedList<CardModel> mCardListOriginal;
    /**
     * Cards whose mReserved2 is empty; the query task refreshes their address fields from the
     * database before geocoding them.
     */
    private LinkedList<CardModel> mCardListNoCountryCode;
    /**
     * Contacts with a country code and a stored result of status 2 (coordinates) or 1 (no
     * address); they need no geocoding request.
     */
    private ArrayList<ContactInfo> mContactListHasGeoResult = new ArrayList<>();
    /**
     * Contacts with a country code and an address but no usable stored coordinates; each needs a
     * geocoding request.
     */
    private ArrayList<ContactInfo> mContactListHasCountryCode = new ArrayList<>();
    /**
     * Nearby contacts shown in the list, sorted by distance; replaced on the UI thread by each new
     * snapshot and indexed by row in the handler and the item-click listener.
     */
    private ArrayList<ContactInfo> mContactListValid = new ArrayList<>();
    private GoogleMapsFragment mGoogleMapsFragment;
    private BaiduMapsFragment mBaiduMapsFragment;
    private ContactInfoAdapter mMapContactAdapter;
    private LinearLayout mLayoutContainer;
    private FrameLayout mLayoutMap;
    private RecyclerView mListViewContacts;
    private int mPositionToScroll;
    /**
     * True while a location request or a load and query cycle is in progress; it blocks the
     * location button and, in the handler, forces a reload regardless of distance.
     */
    private boolean mIsLockUpdateLocationButton;
    /**
     * Set when a new location arrives while a task runs; it stops the query loops and makes the
     * query's onPostExecute start a new load.
     */
    private boolean mToRestartTask;
    /**
     * Set when connectivity is lost after a geocoding request; it stops the query loops and leads
     * to a dialog that ends the activity.
     */
    private boolean mIsNetworkUnreachable;
    /**
     * Set when a request still returns -3 after every retry; it stops geocoding and leads to the
     * over-limit dialog.
     */
    private boolean mIsOverQueryLimit;
    /**
     * Card id of the selected row or marker, set both by info-window taps and by list clicks.
     */
    public String mSelectedCardID;
    /**
     * Contacts processed so far; with mProgressMax it is turned into the percentage in the
     * toolbar.
     */
    private int mProgressCount;
    private int mProgressMax;
    /**
     * Set on the back key and in onDestroy; the query loops check it before each request and stop.
     */
    private boolean mIsActivityDestroy;
    /**
     * Location the current results are based on, null until the fragment reports its first fix;
     * mNextPoint holds the latest fix before it is accepted.
     */
    private MapGeoPoint mCurrentPoint;
    private MapGeoPoint mNextPoint;
    /**
     * Kept in fields so the handler can check their status; each instance runs at most once and is
     * replaced after it finishes.
     */
    private LoadContactsTask mLoadContactsTask;
    private QueryOnePointAndShowTask mQueryOnePointAndShowTask;

    /**
     * Sets up views and toolbar buttons, checks that airplane mode is off and that a location
     * provider plus a data connection are available, then initializes MapManager; otherwise it
     * finishes at once with a negative return code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate savedInstanceState = " + savedInstanceState);

        setContentView(R.layout.activity_nearbycontacts);

        // The file directories and the card database are prepared before any task reads cards or
        // image paths.
        FileManager.initDir(getApplicationContext());

        Card.openDatabase(getApplicationContext());

        // 宣告ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        if(toolbar != null) {
            // 初始LeftBarButton
            FrameLayout leftBarButton = (FrameLayout) toolbar.findViewById(R.id.frameLayout_BackButton);
            leftBarButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleBackKey();
                        }
                    }
            );

            // The second title view shows the progress percentage; it is filled before any task
            // runs, so it starts empty because mProgressMax is 0.
            mTextViewProgressNumber = (TextView) toolbar.findViewById(R.id.textView_Title_2);
            updateProgressNumberTextView();
            // The same variable is reused for the location button.
            leftBarButton = (FrameLayout) toolbar.findViewById(R.id.frameLayout_MyLocationButton);
            leftBarButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ignored while locked, so only one location request or load cycle
                            // runs at a time; a request the fragment refuses leaves the lock off
                            // and shows no dialog.
                            if (!mIsLockUpdateLocationButton) {
                                switch (mServiceProvider) {
                                    case 0:
                                        break;

                                    case 1:
                                        if (mGoogleMapsFragment != null && mGoogleMapsFragment.requestLocationUpdates()) {
                                            mIsLockUpdateLocationButton = true;
                                            // A new progress dialog is created only if none is
                                            // showing; the handler's location branch later
                                            // dismisses it.
                                            if (!(mProgressDialog != null && mProgressDialog.isShowing())) {
                                                mProgressDialog = new ProgressDialog(NearbyContactsActivity.this);
                                                mProgressDialog.setCancelable(false);
                                                mProgressDialog.setMessage(NearbyContactsActivity.this.getString(R.string.Tip_LocatingPosition));
                                                if (!NearbyContactsActivity.this.isFinishing())
                                                    mProgressDialog.show();
                                            }
                                        }
                                        break;

                                    case 2:
                                        if (mBaiduMapsFragment != null && mBaiduMapsFragment.requestLocationUpdates()) {
                                            mIsLockUpdateLocationButton = true;
                                            if (!(mProgressDialog != null && mProgressDialog.isShowing())) {
                                                mProgressDialog = new ProgressDialog(NearbyContactsActivity.this);
                                                mProgressDialog.setCancelable(false);
                                                mProgressDialog.setMessage(NearbyContactsActivity.this.getString(R.string.Tip_LocatingPosition));
                                                if (!NearbyContactsActivity.this.isFinishing())
                                                    mProgressDialog.show();
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
            );
        }

        // The adapter must exist before setLayoutContainer, which attaches it to the RecyclerView.
        mMapContactAdapter = new ContactInfoAdapter(this);
        setLayoutContainer(this.getResources().getConfiguration().orientation);

        boolean isAirPlaneMode = MapUtil.isAirplaneModeOn(this);
        boolean isGPSEnabled = MapUtil.isGPSLocationEnabled(this);
        boolean isNetworkEnabled = MapUtil.isNetworkLocationEnabled(this);
        boolean isNetworkConnected = MapUtil.isWifiOrMobileConnected(this);

        // Needs airplane mode off, a data connection, and either GPS or network location enabled.
        if ((!isAirPlaneMode && isGPSEnabled && isNetworkConnected) || (!isAirPlaneMode && isNetworkEnabled && isNetworkConnected))
        {
            // A fresh start reads the provider from the intent extras, defaulting to 0; a
            // recreated activity takes the value saved in onSaveInstanceState.
            if (savedInstanceState == null)
            {
                mServiceProvider = 0;
                Intent intent = getIntent();

                if (intent != null)
                {
                    Bundle bundle = intent.getExtras();
                    if(bundle != null)
                    {
                        mServiceProvider = bundle.getInt(BUNDLE_NEARBY_CONTACTS_SERVICE_PROVIDER, mServiceProvider);
                    }
                }
            }
            else
            {
                mServiceProvider = savedInstanceState.getInt("mServiceProvider");
            }

            // All cycle state is reset; the lock starts set so the location button stays inactive
            // until the first query finishes.
            mIsActivityDestroy = false;
            mProgressCount = 0;
            mProgressMax = 0;
            mCurrentPoint = null;
            mNextPoint = null;
            mSelectedCardID = null;
            mToRestartTask = false;
            mLoadContactsTask = null;
            mQueryOnePointAndShowTask = null;
            mIsLockUpdateLocationButton = true;

            if (!(mProgressDialog != null && mProgressDialog.isShowing()))
            {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getString(R.string.Tip_LocatingPosition));
                if (!isFinishing())
                    mProgressDialog.show();
            }

            MapManager.setServiceProvider(mServiceProvider);
            MapManager.getInstance().initialize(getApplication(), new MapInitListener()
            {
                @Override
                public void onReturn(int returnCode, String message)
                {
                    Log.i(TAG, "Init return: [" + mServiceProvider + "][" + returnCode + "]");
                    // Only return code 0 starts loading; any other code starts no task.
                    if (returnCode == 0)
                    {
                        if (mLoadContactsTask == null || mLoadContactsTask.getStatus() == AsyncTask.Status.FINISHED)
                        {
                            mLoadContactsTask = new LoadContactsTask();
                        }

                        // The PENDING check keeps an already running load from being executed
                        // twice.
                        if (mLoadContactsTask.getStatus() == AsyncTask.Status.PENDING)
                        {
                            mLoadContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            });
        }
        else if (isAirPlaneMode)
        {
            finishWithReturnCode(-1);
        }
        else if (isNetworkEnabled)
        {
            finishWithReturnCode(-2);
        }
        else if (!isGPSEnabled)
        {
            finishWithReturnCode(-3);
        }
        else
        {
            finishWithReturnCode(-2);
        }
    }

    /**
     * Rearranges the map and list for the new orientation using the existing views, without
     * rebuilding the screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        int orientation = newConfig.orientation;
        setLayoutContainer(orientation);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy()
    {
        // The flag is set first so background query loops stop at their next check before
        // MapManager is uninitialized.
        mIsActivityDestroy = true;

        MapManager.getInstance().uninitialize(getApplication());

        super.onDestroy();
    }

    /**
     * Saves only the provider; onCreate reads it back under the same key, and everything else is
     * rebuilt by a new load.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("mServiceProvider", mServiceProvider);

        super.onSaveInstanceState(outState);
    }

    /**
     * Back sets the destroy flag before finishing so a running query stops requesting further
     * addresses.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            mIsActivityDestroy = true;
            handleBackKey();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns RESULT_CANCELED with code 0 and the current provider, then finishes; both the back
     * key and the toolbar back button use it.
     */
    void handleBackKey()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_NEARBY_CONTACTS_SERVICE_PROVIDER, mServiceProvider);
        bundle.putInt(BUNDLE_RETURN_CODE, 0);
        intent.putExtras(bundle);

        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Finds the container, map frame and RecyclerView and wires the adapter and its click
     * listener, then re-adds the map and list in an order that suits the orientation.
     */
    private void setLayoutContainer(int orientation)
    {
        // Lookup and wiring happen only while a view reference is missing, so later rotations
        // reuse the same views and listener.
        if (mLayoutContainer == null || mLayoutMap == null || mListViewContacts == null)
        {
            mLayoutContainer = (LinearLayout) findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container);
            mLayoutMap = (FrameLayout) findViewById(R.id.frameLayout_Map);
            mListViewContacts = (RecyclerView) findViewById(R.id.listView_ContactsInfo);
            mListViewContacts.setLayoutManager(new LinearLayoutManager(this));
            mMapContactAdapter.setOnItemClickListener(new ContactInfoAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(
                        final View itemView,
                        final int id,
                        final int position,
                        final int tag) {
                    // position indexes mContactListValid, which matches the adapter's data because
                    // every new list is passed to putData.
                    String selectedCardID = mContactListValid.get(position).mID;

                    // The adapter is refreshed only when the selection actually changes.
                    if (!selectedCardID.equals(mSelectedCardID)) {
                        mMapContactAdapter.notifyDataSetChanged();
                    }

                    mSelectedCardID = selectedCardID;

                    // The map then shows the contact's info window and centers on its stored
                    // coordinates.
                    switch (mServiceProvider) {
                        case 0:
                            break;

                        case 1:
                            mGoogleMapsFragment.showInfoWindow(mSelectedCardID);
                            mGoogleMapsFragment.moveCameraPosition(new MapGeoPoint(mContactListValid.get(position).mLatitude, mContactListValid.get(position).mLongitude));
                            break;

                        case 2:
                            mBaiduMapsFragment.showInfoWindow(mSelectedCardID);
                            mBaiduMapsFragment.moveCameraPosition(new MapGeoPoint(mContactListValid.get(position).mLatitude, mContactListValid.get(position).mLongitude));
                            break;
                    }
                }

                @Override
                public boolean onItemLongClick(
                        final View itemView,
                        final int id,
                        final int position,
                        final int tag) {
                    // Long clicks are not consumed.
                    return false;
                }
            });
            mListViewContacts.setAdapter(mMapContactAdapter);
        }

        if (mLayoutContainer != null && mLayoutMap != null && mListViewContacts != null)
        {
            // All children are removed first so each call rebuilds the order: landscape puts the
            // list left of the map, portrait puts the map above the list.
            mLayoutContainer.removeAllViews();

            switch (orientation)
            {
                case Configuration.ORIENTATION_UNDEFINED:
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    mLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);
                    mLayoutContainer.addView(mListViewContacts);
                    mLayoutContainer.addView(mLayoutMap);
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    mLayoutContainer.setOrientation(LinearLayout.VERTICAL);
                    mLayoutContainer.addView(mLayoutMap);
                    mLayoutContainer.addView(mListViewContacts);
                    break;

                case Configuration.ORIENTATION_SQUARE:
                    break;
            }
        }
    }

    /**
     * Closes the progress dialog only if it is showing and the activity is not finishing; any
     * exception thrown while dismissing is swallowed.
     */
    private void doDialogDismiss()
    {
        try
        {
            if ((mProgressDialog != null && mProgressDialog.isShowing()) && !isFinishing())
                mProgressDialog.dismiss();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Builds a ContactInfo from a card and decodes its stored geo result: provider 2 reads
     * mReserved1, any other provider reads mDisplayGPS; the country code comes from mReserved2.
     */
    private ContactInfo getContactInfo(@NonNull final CardModel cardModel)
    {
        String gpsQueryResult = (mServiceProvider == 2) ? cardModel.mReserved1 : cardModel.mDisplayGPS;
        // Geo point status: 0 = unknown, 1 = no address, 2 = success, otherwise the stored status number
        int statusCode;
        String addressString;
        Double latitude;
        Double longitude;

        // Without a display address the status is 1 and no coordinates are set, whatever is
        // stored.
        if (!StringUtil.isValid(cardModel.mDisplayAddress))
        {
            statusCode = 1;
            latitude = null;
            longitude = null;
        }
        else
        {
            // A stored "25.03, 121.56" splits into two parts and parses to latitude 25.03,
            // longitude 121.56 with status 2; "1,2,3" has three parts and gives status 0, as does
            // an unparsable number.
            if (StringUtil.isValid(gpsQueryResult) && gpsQueryResult.contains(","))
            {
                statusCode = 2;
                String[] split = gpsQueryResult.split(",");
                if (split.length == 2)
                {
                    try
                    {
                        latitude = Double.valueOf(split[0].trim());
                        longitude = Double.valueOf(split[1].trim());
                    }
                    catch (NumberFormatException ex)
                    {
                        statusCode = 0;
                        latitude = null;
                        longitude = null;
                        ex.printStackTrace();
                    }
                }
                else
                {
                    statusCode = 0;
                    latitude = null;
                    longitude = null;
                }
            }
            else
            {
                latitude = null;
                longitude = null;

                // Without a comma the text is a stored status number as the query task writes it:
                // "1" gives 1, "-5" gives -5; null, empty or non-numeric text gives 0. A stored
                // "2" yields status 2 with null coordinates.
                try
                {
                    statusCode = Integer.valueOf(gpsQueryResult);
                }
                catch (NumberFormatException ex)
                {
                    statusCode = 0;
                    ex.printStackTrace();
                }
            }
        }

        // Get image path
        String imagePath = ImageManager.getProfileImagePath(cardModel.mID);
        // The profile image is preferred, then the card image; if neither file exists the path is
        // null.
        if (!FileUtil.isFileExists(imagePath))
        {
            imagePath = ImageManager.getCardImagePath(cardModel.mID, true);
            if (!FileUtil.isFileExists(imagePath))
            {
                imagePath = null;
            }
        }

        addressString = StringUtil.filterNull(cardModel.mDisplayAddress);
        String countryCode = StringUtil.filterNull(cardModel.mReserved2);

        return new ContactInfo(cardModel.mID, mServiceProvider, latitude, longitude, statusCode, addressString, countryCode, cardModel.mDisplayName, cardModel.mDisplayCompany, cardModel.mDisplayJobTitle, imagePath);
    }

    /**
     * The update is posted to the UI thread, so background tasks can call this directly.
     */
    private void updateProgressNumberTextView()
    {
        if (mTextViewProgressNumber != null)
        {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (mProgressMax != 0)
                    {
                        // The cast before dividing avoids integer division: 37 of 120 gives
                        // 30.833…, shown as " (30.83%)". At 100% or more, or with a maximum of 0,
                        // the label is cleared.
                        double result = (double)mProgressCount / mProgressMax * 100;
                        if (result < 100.0)
                        {
                            String resultString = String.format("%.2f", result);
                            mTextViewProgressNumber.setText(" (" + resultString + "%)");
                        }
                        else
                        {
                            mTextViewProgressNumber.setText("");
                        }
                    }
                    else
                    {
                        mTextViewProgressNumber.setText("");
                    }
                }
            });
        }
    }

    /**
     * Adds a map marker for a contact whose coordinates lie within MAX_DISTANCE_METER of
     * mCurrentPoint, which must already be set. Returns the fragment's result, or false for
     * missing coordinates, a contact too far away, or provider 0. The handler calls it for each
     * add_marker message.
     */
    public synchronized boolean addMarker(ContactInfo contactInfo)
    {
        boolean result = false;

        if (contactInfo.mLatitude != null && contactInfo.mLongitude != null)
        {
            MapGeoPoint point = new MapGeoPoint(contactInfo.mLatitude, contactInfo.mLongitude);

            double distance = MapUtil.computeDistanceBetween(mCurrentPoint.mLatitude, mCurrentPoint.mLongitude, contactInfo.mLatitude, contactInfo.mLongitude);

            switch (mServiceProvider)
            {
                case 0:
                    break;

                case 1:
                    if (distance <= MAX_DISTANCE_METER)
                    {
                        result = mGoogleMapsFragment.addMarker(contactInfo.mID, point, contactInfo.mPrimaryText, contactInfo.mSecondaryText, contactInfo.mImagePath);
                    }
                    break;

                case 2:
                    if (distance <= MAX_DISTANCE_METER)
                    {
                        result = mBaiduMapsFragment.addMarker(contactInfo.mID, point, contactInfo.mPrimaryText, contactInfo.mSecondaryText, contactInfo.mImagePath);
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Sets the activity result for a known code and finishes: 0 gives RESULT_OK, -1 to -4 give
     * RESULT_CANCELED, each with the code in BUNDLE_RETURN_CODE; any other code finishes without
     * setting a result.
     */
    private void finishWithReturnCode(int rc)
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        switch (rc)
        {
            case 0:
                bundle.putInt(BUNDLE_RETURN_CODE, rc);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                break;

            // -1 airplane mode on, -2 network unavailable, -3 GPS unavailable, -4 location failed
            case -1:
            case -2:
            case -3:
            case -4:
                bundle.putInt(BUNDLE_RETURN_CODE, rc);
                intent.putExtras(bundle);
                setResult(RESULT_CANCELED, intent);
                break;

            default:
                break;
        }

        finish();
    }

    /**
     * Non-cancelable; OK finishes with code 0. Nothing is shown while the activity is finishing.
     */
    private void showNetworkIsUnreachableDialog()
    {
        if (!this.isFinishing())
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setMessage(R.string.Tip_NearbyContacts_NetworkIsUnreachable);
            alert.setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    finishWithReturnCode(0);
                }
            });
            alert.show();
        }
    }

    /**
     * Shown when the query found nothing and no request hit the limit; OK finishes with code 0.
     */
    private void showNoNearbyContactsDialog()
    {
        if (!this.isFinishing())
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setMessage(R.string.Tip_NoNearbyContacts);
            dialog.setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    finishWithReturnCode(0);
                }
            });
            dialog.show();
        }
    }

    /**
     * Has no button action, so OK only closes the dialog and the map with any contacts already
     * found stays on screen.
     */
    private void showOverQueryLimitDialog()
    {
        if (!this.isFinishing())
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setMessage(R.string.Tip_GeoPointOverQueryLimit);
            dialog.setPositiveButton(R.string.Com_Button_OK, null);
            dialog.show();
        }
    }

    /**
     * Shown when the first location fix is null; OK finishes with code -4.
     */
    private void showLocationFailedDialog()
    {
        if (!this.isFinishing())
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setMessage(R.string.Tip_LocationFailed);
            dialog.setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    finishWithReturnCode(-4);
                }
            });
            dialog.show();
        }
    }

    /**
     * Orders contacts by mDistance ascending, so the nearest contact comes first in every list
     * snapshot.
     */
    public class DistanceComparator implements Comparator<ContactInfo>
    {
        public DistanceComparator()
        {

        }

        @Override
        public int compare(ContactInfo c1, ContactInfo c2)
        {
            if (c1.mDistance > c2.mDistance)
            {
                return 1;
            }
            else if (c1.mDistance < c2.mDistance)
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Reads all cards and splits them into the three work lists on a background thread, then
     * attaches the map fragment on the first load or starts the query task on later loads.
     */
    class LoadContactsTask extends AsyncTask<Object, Object, Void>
    {
        @Override
        protected void onPreExecute()
        {
            Log.i(TAG, "LoadContactsTask");

            // A dialog that is already showing is reused instead of stacking a second one.
            if (!(mProgressDialog != null && mProgressDialog.isShowing()))
            {
                mProgressDialog = new ProgressDialog(NearbyContactsActivity.this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(NearbyContactsActivity.this.getString(R.string.Tip_LocatingPosition));
                if (!NearbyContactsActivity.this.isFinishing())
                    mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            //取出聯絡人資料
            mCardListOriginal = Card.querySimpleCardList(NearbyContactsActivity.this, 1, false);

            // New lists are created on each run, so results of an earlier load are dropped.
            mContactListHasGeoResult = new ArrayList<>();
            mContactListHasCountryCode = new ArrayList<>();
            mCardListNoCountryCode = new LinkedList<>();

            if (mCardListOriginal != null && mCardListOriginal.size() > 0)
            {
                for (CardModel cardModel : mCardListOriginal)
                {
                    // A card with a country code is decoded now; status 1 or 2 needs no geocoding,
                    // anything else (0, or a stored failure number) goes to the geocoding list.
                    // Cards without a country code stay as CardModel because their address fields
                    // are refreshed later.
                    if (StringUtil.isValid(cardModel.mReserved2))
                    {
                        ContactInfo contactInfo = getContactInfo(cardModel);
                        if (contactInfo.mGeoPointStatus == 2 || contactInfo.mGeoPointStatus == 1)
                        {
                            // 有GPS資料 或 沒有地址資料
                            mContactListHasGeoResult.add(contactInfo);
                        }
                        else
                        {
                            // 沒有GPS資料，且有地址資料
                            mContactListHasCountryCode.add(contactInfo);
                        }
                    }
                    else
                    {
                        // 沒有國碼資料
                        mCardListNoCountryCode.add(cardModel);
                    }
                }
            }

            if (mCardListOriginal != null)
            {
                Log.i(TAG, "List size: [" + mCardListOriginal.size() + "][" + mContactListHasGeoResult.size() + "][" + mContactListHasCountryCode.size() + "][" + mCardListNoCountryCode.size() + "]");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // With no location yet, the fragment is created, given mMapHandler and placed in the
            // map frame; the handler's location branch then starts the first query once a location
            // message arrives.
            if (mCurrentPoint == null)
            {
                switch (mServiceProvider)
                {
                    case 0:
                        break;

                    case 1:
                        mGoogleMapsFragment = new GoogleMapsFragment();
                        mGoogleMapsFragment.setHandler(mMapHandler);
                        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_Map, mGoogleMapsFragment).commit();
                        break;

                    case 2:
                        mBaiduMapsFragment = new BaiduMapsFragment();
                        mBaiduMapsFragment.setHandler(mMapHandler);
                        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_Map, mBaiduMapsFragment).commit();
                        break;
                }
            }
            else
            {
                // mCurrentPoint is already set, so this is a reload after relocation and the query
                // starts at once.
                mQueryOnePointAndShowTask = new QueryOnePointAndShowTask();
                mQueryOnePointAndShowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Finds nearby contacts in three phases on a background thread: stored coordinates first, then
     * geocoding of contacts with a country code, then contacts without one. Each two-pass phase
     * handles the device's country before other countries, and every find updates the map and list
     * at once.
     */
    class QueryOnePointAndShowTask extends AsyncTask<Void, Integer, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Log.i(TAG, "QueryOnePointAndShowTask");

            // A fresh list is given to the adapter on the UI thread before the background work
            // starts finding contacts.
            mContactListValid = new ArrayList<>();
            mMapContactAdapter.putData(mContactListValid, mMapHandler);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            int queryServiceCount = 0;
            final ArrayList<ContactInfo> contactListFound = new ArrayList<>();
            MapGeoPoint currentPoint = null;
            String countryCode = null;

            // The location comes straight from the active fragment, not from mCurrentPoint;
            // provider 0 leaves it null and the task returns false.
            switch (mServiceProvider)
            {
                case 0:
                    break;

                case 1:
                    currentPoint = mGoogleMapsFragment.getCurrentLocation();
                    break;

                case 2:
                    currentPoint = mBaiduMapsFragment.getCurrentLocation();
                    break;
            }

            if (currentPoint == null)
            {
                Log.i(TAG, "currentPoint = null");
            }
            else
            {
                Log.i(TAG, "currentPoint = (" + currentPoint.mLatitude + ", " + currentPoint.mLongitude + ")");
            }

            if (currentPoint != null)
            {
                if (currentPoint.mLatitude != null && currentPoint.mLongitude != null)
                {
                    // The country code of the current location decides which contacts each first
                    // pass handles.
                    countryCode = StringUtil.filterNull(MapManager.getInstance().getCountryCode(NearbyContactsActivity.this, currentPoint.mLatitude, currentPoint.mLongitude));
                }
                else
                {
                    countryCode = "";
                }

                Log.i(TAG, "countryCode = " + countryCode);

                // The locating dialog is closed once work starts; progress is shown in the toolbar
                // from here on.
                doDialogDismiss();

                // The maximum is the full card count, which equals the sum of the three lists, so
                // the percentage reaches 100 only if every phase completes.
                mProgressMax = mCardListOriginal.size();
                mProgressCount = 0;
                updateProgressNumberTextView();

                // First pass: contacts in the current country, second pass: all others
                for (int i = 0; i < 2; i++)
                {
                    for (ContactInfo contactInfo : mContactListHasGeoResult)
                    {
                        // With a non-null countryCode each contact falls into exactly one pass and
                        // is counted once; a contact coded "xx" with current code "XX" is handled
                        // in pass 0 only, since the match ignores case.
                        if ((i == 0) && (countryCode != null && !countryCode.equalsIgnoreCase(contactInfo.mCountryCode)))
                        {
                            continue;
                        }

                        if (i == 1 && (countryCode != null && countryCode.equalsIgnoreCase(contactInfo.mCountryCode)))
                        {
                            continue;
                        }

                        int statusCode = contactInfo.mGeoPointStatus;

                        switch (statusCode)
                        {
                            // The status is written back as the text "1", the form getContactInfo
                            // parses on the next load.
                            case 1:
                            {
                                //將沒有地址的標記
                                Card.updateGPSOfCard(contactInfo.mID, mServiceProvider, String.valueOf(statusCode));
                            }
                            break;

                            case 2:
                            {
                                //若已經有計算到地點, 就一定把GPS位置擺進Contact
                                if (contactInfo.mLatitude != null && contactInfo.mLongitude != null)
                                {
                                    double distance = MapUtil.computeDistanceBetween(currentPoint.mLatitude, currentPoint.mLongitude, contactInfo.mLatitude, contactInfo.mLongitude);
                                    // Contacts beyond the limit are counted but not shown.
                                    // mDistance keeps the raw value divided by 1000, so 2350
                                    // becomes 2.35.
                                    if (distance <= MAX_DISTANCE_METER)
                                    {
                                        contactInfo.mDistance = distance / 1000;
                                        contactListFound.add(contactInfo);

                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable(BUNDLE_CONTACT_INFO, contactInfo);
                                        Message message = new Message();
                                        message.what = R.id.add_marker;
                                        message.setData(bundle);
                                        // The marker request goes to the handler so the marker is
                                        // added on the handler's thread, not on this one.
                                        mMapHandler.sendMessage(message);

                                        // The list is re-sorted after every find and a copy is
                                        // published, so the UI thread never holds the list this
                                        // thread keeps adding to.
                                        Collections.sort(contactListFound, new DistanceComparator());
                                        final ArrayList<ContactInfo> sortedList = new ArrayList<>(contactListFound);
                                        NearbyContactsActivity.this.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                mContactListValid = sortedList;
                                                mMapContactAdapter.putData(mContactListValid, mMapHandler);
                                            }
                                        });
                                    }
                                }
                            }
                            break;
                        }

                        try
                        {
                            // A 1 ms pause per stored contact; this phase makes no service
                            // request.
                            Thread.sleep(1);
                        }
                        catch (InterruptedException ex)
                        {
                            ex.printStackTrace();
                        }

                        mProgressCount++;
                        updateProgressNumberTextView();
                    }
                }

                Log.i(TAG, "mContactListHasGeoResult.size() = " + mContactListHasGeoResult.size() + " [" + mProgressCount + "]");

                // The stop flags are reset only when a location was found; the early-return path
                // keeps values from an earlier run.
                mIsOverQueryLimit = false;
                mIsNetworkUnreachable = false;

                for (int i = 0; i < 2; i++)
                {
                    for (ContactInfo contactInfo : mContactListHasCountryCode)
                    {
                        // Checked before each request; once any stop condition holds, break leaves
                        // the inner loop, and in the next pass the first contact breaks again, so
                        // the phase ends.
                        if (!mIsNetworkUnreachable && !mIsOverQueryLimit && !mIsActivityDestroy && !mToRestartTask)
                        {
                            if ((i == 0) && (countryCode != null && !countryCode.equalsIgnoreCase(contactInfo.mCountryCode)))
                            {
                                continue;
                            }

                            if (i == 1 && (countryCode != null && countryCode.equalsIgnoreCase(contactInfo.mCountryCode)))
                            {
                                continue;
                            }

                            // Each reply's status and coordinates overwrite the ContactInfo,
                            // including on failure.
                            MapGeoPoint requestGeoPoint = MapManager.getInstance().getGeoPoint(contactInfo.mAddressString);
                            queryServiceCount++;
                            contactInfo.mGeoPointStatus = requestGeoPoint.mStatus;
                            contactInfo.mLatitude = requestGeoPoint.mLatitude;
                            contactInfo.mLongitude = requestGeoPoint.mLongitude;

                            // -3: over query limit, retry after a delay
                            if (contactInfo.mGeoPointStatus == -3)
                            {
                                for (int j = 0; j < MAX_RETRY_TIMES; j++)
                                {
                                    try
                                    {
                                        Thread.sleep(DELAY_TIME_OVER_QUERY_LIMIT);
                                    }
                                    catch (InterruptedException ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                    requestGeoPoint = MapManager.getInstance().getGeoPoint(contactInfo.mAddressString);
                                    queryServiceCount++;
                                    contactInfo.mGeoPointStatus = requestGeoPoint.mStatus;
                                    contactInfo.mLatitude = requestGeoPoint.mLatitude;
                                    contactInfo.mLongitude = requestGeoPoint.mLongitude;

                                    if (contactInfo.mGeoPointStatus != -3)
                                    {
                                        break;
                                    }
                                }
                            }

                            int statusCode = contactInfo.mGeoPointStatus;

                            // Any final status other than -3 is stored through
                            // Card.updateGPSOfCard so the next load can skip this request; a final
                            // -3 is not stored and sets the over-limit flag, so the contact lands
                            // in the geocoding list again next time.
                            if (statusCode != -3)
                            {
                                switch (statusCode)
                                {
                                    case 1:
                                        //將沒有地址的標記
                                        Card.updateGPSOfCard(contactInfo.mID, mServiceProvider, String.valueOf(statusCode));
                                        break;

                                    case 2:
                                        //若已經有計算到地點, 就一定把GPS位置擺進Contact
                                        if (contactInfo.mLatitude != null && contactInfo.mLongitude != null)
                                        {
                                            // Coordinates are saved as "lat,lon", the two-part
                                            // form getContactInfo parses back to status 2, even
                                            // when the contact is out of range.
                                            Card.updateGPSOfCard(contactInfo.mID, mServiceProvider, contactInfo.mLatitude + "," + contactInfo.mLongitude);

                                            double distance = MapUtil.computeDistanceBetween(currentPoint.mLatitude, currentPoint.mLongitude, contactInfo.mLatitude, contactInfo.mLongitude);
                                            if (distance <= MAX_DISTANCE_METER)
                                            {
                                                contactInfo.mDistance = distance / 1000;
                                                contactListFound.add(contactInfo);

                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable(BUNDLE_CONTACT_INFO, contactInfo);
                                                Message message = new Message();
                                                message.what = R.id.add_marker;
                                                message.setData(bundle);
                                                mMapHandler.sendMessage(message);

                                                Collections.sort(contactListFound, new DistanceComparator());
                                                final ArrayList<ContactInfo> sortedList = new ArrayList<>(contactListFound);
                                                NearbyContactsActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mContactListValid = sortedList;
                                                        mMapContactAdapter.putData(mContactListValid, mMapHandler);
                                                    }
                                                });
                                            }
                                        }
                                        else
                                        {
                                            // Status 2 without coordinates is stored as 1, the
                                            // same as no address.
                                            Card.updateGPSOfCard(contactInfo.mID, mServiceProvider, String.valueOf(1));
                                        }
                                        break;

                                    default:
                                        //有地址，但因為其他原因找不到，就放最後顯示（數字）。
                                        Card.updateGPSOfCard(contactInfo.mID, mServiceProvider, String.valueOf(statusCode));
                                }
                            }
                            else
                            {
                                mIsOverQueryLimit = true;
                            }

                            try
                            {
                                // 200 ms between requests, taken after every processed contact
                                // including failures.
                                Thread.sleep(DELAY_TIME_PER_QUERY);
                            }
                            catch (InterruptedException ex)
                            {
                                ex.printStackTrace();
                            }

                            mProgressCount++;
                            updateProgressNumberTextView();

                            // Update whether network status
                            if (!MapUtil.isWifiOrMobileConnected(NearbyContactsActivity.this))
                            {
                                // Connectivity is tested after each request; losing it stops both
                                // geocoding phases and leads to the network dialog.
                                mIsNetworkUnreachable = true;
                            }
                        }
                        else
                        {
                            // The request count is logged only when the stop came from the query
                            // limit.
                            if (mIsOverQueryLimit)
                            {
                                Log.i(TAG, "Over query limit: [New][" + mServiceProvider + "][" + mContactListHasCountryCode.size() + "][" + queryServiceCount + "]");
                            }

                            break;
                        }
                    }
                }

                Log.i(TAG, "mContactListHasCountryCode.size() = " + mContactListHasCountryCode.size() + " [" + mProgressCount + "]");

                //將哪些沒有國碼的輸入國碼資料
                ContactInfo contactInfo;
                // Cards without a country code are processed in list order with no country passes;
                // each is geocoded under the same retry, storage and stop rules as the phase
                // before.
                for (int i = 0; i < mCardListNoCountryCode.size(); i++)
                {
                    if (!mIsNetworkUnreachable && !mIsOverQueryLimit && !mIsActivityDestroy && !mToRestartTask)
                    {
                        CardModel cardModel = mCardListNoCountryCode.get(i);

                        // The card is re-read through Card.updateDisplayAddressByAddressField and
                        // its display address, GPS and reserved fields are copied into the local
                        // model before getContactInfo decodes it; the decoded status is then
                        // replaced by the request's.
                        CardModel cardModelTemp = Card.updateDisplayAddressByAddressField(cardModel.mID);
                        cardModel.mDisplayAddress = cardModelTemp.mDisplayAddress;
                        cardModel.mDisplayGPS = cardModelTemp.mDisplayGPS;
                        cardModel.mReserved1 = cardModelTemp.mReserved1;
                        cardModel.mReserved2 = cardModelTemp.mReserved2;

                        contactInfo = getContactInfo(cardModel);
                        MapGeoPoint requestGeoPoint = MapManager.getInstance().getGeoPoint(contactInfo.mAddressString);
                        queryServiceCount++;
                        contactInfo.mGeoPointStatus = requestGeoPoint.mStatus;
                        contactInfo.mLatitude = requestGeoPoint.mLatitude;
                        contactInfo.mLongitude = requestGeoPoint.mLongitude;

                        if (contactInfo.mGeoPointStatus == -3)
                        {
                            for (int j = 0; j < MAX_RETRY_TIMES; j++)
                            {
                                try
                                {
                                    Thread.sleep(DELAY_TIME_OVER_QUERY_LIMIT);
                                }
                                catch (InterruptedException ex)
                                {
                                    ex.printStackTrace();
                                }

                                requestGeoPoint = MapManager.getInstance().getGeoPoint(contactInfo.mAddressString);
                                queryServiceCount++;
                                contactInfo.mGeoPointStatus = requestGeoPoint.mStatus;
                                contactInfo.mLatitude = requestGeoPoint.mLatitude;
                                contactInfo.mLongitude = requestGeoPoint.mLongitude;

                                if (contactInfo.mGeoPointStatus != -3)
                                {
                                    break;
                                }
                            }
                        }

                        int statusCode = contactInfo.mGeoPointStatus;

                        if (statusCode != -3)
                        {
                            switch (statusCode)
                            {
                                case 1:
                                    //將沒有地址的標記
                                    Card.updateGPSOfCard(contactInfo.mID, mServiceProvider, String.valueOf(statusCode));
                                    break;

                                case 2:
                                    //若已經有計算到地點, 就一定把GPS位置擺進Contact
                                    if (contactInfo.mLatitude != null && contactInfo.mLongitude != null)
                                    {
                                        Card.updateGPSOfCard(contactInfo.mID, mServiceProvider, contactInfo.mLatitude + "," + contactInfo.mLongitude);

                                        double distance = MapUtil.computeDistanceBetween(currentPoint.mLatitude, currentPoint.mLongitude, contactInfo.mLatitude, contactInfo.mLongitude);
                                        if (distance <= MAX_DISTANCE_METER)
                                        {
                                            contactInfo.mDistance = distance / 1000;
                                            contactListFound.add(contactInfo);

                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable(BUNDLE_CONTACT_INFO, contactInfo);
                                            Message message = new Message();
                                            message.what = R.id.add_marker;
                                            message.setData(bundle);
                                            mMapHandler.sendMessage(message);

                                            Collections.sort(contactListFound, new DistanceComparator());
                                            final ArrayList<ContactInfo> sortedList = new ArrayList<>(contactListFound);
                                            NearbyContactsActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mContactListValid = sortedList;
                                                    mMapContactAdapter.putData(mContactListValid, mMapHandler);
                                                }
                                            });
                                        }
                                    }
                                    else
                                    {
                                        Card.updateGPSOfCard(contactInfo.mID, mServiceProvider, String.valueOf(1));
                                    }
                                    break;

                                default:
                                    //有地址，但因為其他原因找不到，就放最後顯示（數字）。
                                    Card.updateGPSOfCard(contactInfo.mID, mServiceProvider, String.valueOf(statusCode));
                            }
                        }
                        else
                        {
                            mIsOverQueryLimit = true;
                        }

                        try
                        {
                            Thread.sleep(DELAY_TIME_PER_QUERY);
                        }
                        catch (InterruptedException ex)
                        {
                            ex.printStackTrace();
                        }

                        mProgressCount++;
                        updateProgressNumberTextView();

                        // Update whether network status
                        if (!MapUtil.isWifiOrMobileConnected(NearbyContactsActivity.this))
                        {
                            mIsNetworkUnreachable = true;
                        }
                    }
                    else
                    {
                        if (mIsOverQueryLimit)
                        {
                            Log.i(TAG, "Over query limit: [Old][" + mServiceProvider + "][" + mCardListNoCountryCode.size() + "][" + queryServiceCount + "]");
                        }

                        break;
                    }
                }
                Log.i(TAG, "mCardListNoCountryCode.size() = " + mCardListNoCountryCode.size() + " [" + mProgressCount + "]");

                Log.i(TAG, "queryServiceCount = " + queryServiceCount);

                Log.i(TAG, "mNearbyContactListValid.size() = " + mContactListValid.size());

                // true only signals that a location was found; onPostExecute decides what to show
                // from the flags and the list.
                return true;
            }
            else
            {
                // No location: the dialog is closed and nothing is queried; onPostExecute still
                // runs and acts on the flags with the empty list set in onPreExecute.
                doDialogDismiss();

                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The label is refreshed one last time; if every phase completed, the count equals the
            // maximum and the label clears.
            updateProgressNumberTextView();

            Log.i(TAG, "onPostExecute: [" + mIsNetworkUnreachable + "][" + mIsOverQueryLimit + "][" + mIsActivityDestroy + "][" + mToRestartTask + "]");
            // Lost network takes precedence over every other outcome and leaves the lock set,
            // since its dialog ends the activity.
            if (mIsNetworkUnreachable)
            {
                showNetworkIsUnreachableDialog();
            }
            else
            {
                // A queued restart starts a fresh LoadContactsTask, which reloads the cards and,
                // with mCurrentPoint set, starts a new query.
                if (mToRestartTask)
                {
                    mToRestartTask = false;

                    mLoadContactsTask = new LoadContactsTask();
                    mLoadContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    // With results, only an over-limit stop is reported and otherwise no dialog
                    // appears; without results, either the over-limit dialog or the no-contacts
                    // dialog appears.
                    if (mContactListValid != null && mContactListValid.size() > 0)
                    {
                        if (mIsOverQueryLimit)
                        {
                            // Filling the count to the maximum clears the percentage label, since
                            // the stopped phases never reach it.
                            mProgressCount = mProgressMax;
                            updateProgressNumberTextView();

                            showOverQueryLimitDialog();
                        }
                    }
                    else
                    {
                        if (mIsOverQueryLimit)
                        {
                            mProgressCount = mProgressMax;
                            updateProgressNumberTextView();

                            showOverQueryLimitDialog();
                        }
                        else
                        {
                            showNoNearbyContactsDialog();
                        }
                    }
                }

                // The location button unlocks after every outcome except lost network.
                mIsLockUpdateLocationButton = false;
            }

            super.onPostExecute(result);
        }
    }
}
