/*
 * Drives the Google contacts sync section of the left drawer, using a shadow AccountManager that
 * holds one com.google account. Sync state is seeded before launch through MySetting and the Sync
 * tables; signedIn writes the account name to setting 100, and the tests read that setting back.
 * The tests then launch MainActivity and click the drawer's views. Work the app runs on other
 * threads is awaited with waitFor, which alternates short sleeps with main-looper idles.
 * connectWifi is public and waitFor is package-visible, so both can be reused elsewhere.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.api.services.model.PicasaInfo;
import com.google.api.services.model.SyncEntry;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The Google contacts sync section of the left drawer: login, logout and the sync button. */
@RunWith(RobolectricTestRunner.class)
public class LeftDrawerSyncTest {
	/**
	 * The account added to the device in setUp; the manual sync test signs in with a different
	 * name that is not on the device.
	 */
	private static final String ACCOUNT = "tester@example.com";

	@Before
	public void setUp() {
		// A device's Spinner reports a selection once, from its layout (Robolectric's default calls
		// the listener from every setSelection, which the auto-sync spinner's listener itself calls)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		DatabaseBase.closeDatabase(); // a new app process opens its own database
		AppHost.prepare();
		// Registers ACCOUNT with type com.google, the only type the account chooser allows.
		shadowOf(AccountManager.get(AppHost.app())).addAccount(new Account(ACCOUNT, "com.google"));
	}

	@After
	public void tearDown() {
		// Removes the property set in setUp, so later tests get Robolectric's default Spinner
		// behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		DatabaseBase.closeDatabase();
	}

	/** Runs the main looper until the condition holds; work the app hands to other threads ends there. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up without failing after 200 rounds of 50 ms (about 10 s), leaving the caller's
		// assertions to report it. The sleep lets the other thread progress, and the idle runs
		// anything it posted.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** A validated Wi-Fi network, which the sync requires before anything else. */
	public static void connectWifi() {
		ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The legacy NetworkInfo marks the active network as a connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		// cm.getActiveNetwork() attaches the internet and validated capabilities to the same
		// active network.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	private static void signedIn(String account) {
		// Opens only the data layer, so the account can be stored before any activity starts.
		AppHost.openData();
		MySetting.updateData(100, account);
	}

	private static TextView loginEntry(Activity activity) {
		// Its parent is the clickable row; the text reads Sync_Login or Sync_Logout depending on
		// the stored account.
		return (TextView) activity.findViewById(R.id.tips_leftdrawer_login);
	}

	@Test
	public void loginOpensTheGoogleAccountChooserAndAnUnauthorisedAccountStaysLoggedOut() throws Exception {
		MainActivity activity = AppHost.launch().get();
		final TextView login = loginEntry(activity);
		assertEquals(activity.getString(R.string.Sync_Login), login.getText().toString());

		((View) login.getParent()).performClick();
		// Clicking the row starts the system account chooser for a result.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
		assertArrayEquals(new String[] { "com.google" }, chooser.getStringArrayExtra("allowableAccountTypes"));

		// The chosen account goes to OAuthTask; no token comes from Google here, so nothing is stored
		Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT);
		// Delivers the chooser's answer to MainActivity's onActivityResult, which shows a progress
		// dialog while OAuthTask runs.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, chosen);
		final Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog closing marks the end of the background token attempt.
		waitFor(() -> !progress.isShowing());
		assertFalse(progress.isShowing());
		// Setting 100 stays empty and the entry still offers login.
		assertEquals("", MySetting.queryData(100));
		assertEquals(activity.getString(R.string.Sync_Login), login.getText().toString());
	}

	@Test
	public void logoutClearsTheAccountAndRebuildsTheSyncTables() throws Exception {
		signedIn(ACCOUNT);
		// Setting 104 gets a date-time value; logout must empty it as well.
		MySetting.updateData(104, "2024-01-02 03:04:05");
		// Two linked contacts: "uploaded" with status 0 and action 0, and "deleted" with status 1
		// and action 3. After logout only the first remains.
		Sync.insertSyncContact(entry("uploaded", "https://www.google.com/m8/feeds/contacts/x/full/1", 0, 0));
		Sync.insertSyncContact(entry("deleted", "https://www.google.com/m8/feeds/contacts/x/full/2", 1, 3));
		PicasaInfo image = new PicasaInfo();
		image.mCardID = "uploaded";
		image.mPhotoID = "drive-file";
		Sync.insertSyncPicasa(image);
		// Links local group 5 to a Google group, so linkedGroups counts 1 before logout.
		Sync.updateGroupSyncByLocal("5", "https://www.google.com/m8/feeds/groups/x/base/6", "etag", "2024-01-02T03:04:05Z");
		assertEquals(1, linkedGroups());

		MainActivity activity = AppHost.launch().get();
		final TextView login = loginEntry(activity);
		assertEquals(activity.getString(R.string.Sync_Logout), login.getText().toString());
		((View) login.getParent()).performClick();
		// Idling shows the confirmation dialog before its positive button is pressed.
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Logout finishes off the main thread, so the test polls until the account setting is
		// empty.
		waitFor(() -> MySetting.queryData(100).isEmpty());

		assertEquals("", MySetting.queryData(100));
		assertEquals("", MySetting.queryData(104));
		assertEquals(activity.getString(R.string.Sync_Login), login.getText().toString());
		// The pending delete is dropped, the uploaded card waits to be added again, images are forgotten
		ArrayList<SyncEntry> contacts = Sync.querySyncContacts();
		// The remaining contact keeps its local ID, loses its Google ID, and moves to status 1 and
		// action 2.
		assertEquals(1, contacts.size());
		assertEquals("uploaded", contacts.get(0).mLocalID);
		assertEquals("", contacts.get(0).mGoogleID);
		assertEquals(1, contacts.get(0).mStatus);
		assertEquals(2, contacts.get(0).mAction);
		assertNull(Sync.querySyncPicasa("uploaded", 1));
		// Groups lose their Google links: the default ones are matched again by name
		assertEquals(0, linkedGroups());
		// All four group rows remain; only their links are cleared.
		assertEquals(4, Sync.querySyncGroup().size());
	}

	private static int linkedGroups() {
		// A group counts as linked only when mGoogleID is non-null and non-empty.
		int linked = 0;
		for (SyncEntry group : Sync.querySyncGroup()) {
			if (group.mGoogleID != null && group.mGoogleID.length() > 0) {
				linked++;
			}
		}
		return linked;
	}

	@Test
	public void manualSyncSignsOutAnAccountThatIsGoneFromTheDevice() {
		connectWifi();
		signedIn("removed@example.com");
		AppHost.launch();
		// Cleared so the assertion below sees only a message posted during this test.
		MainActivity.mLastSyncMessage = null;
		// mSyncImageView is a static field on LeftDrawerFragment, filled when the drawer is built
		// at launch.
		assertEquals(View.VISIBLE, LeftDrawerFragment.mSyncImageView.getVisibility());

		LeftDrawerFragment.mSyncImageView.performClick();
		// One idle pass runs the click's main-thread work; after it the test expects no sync to be
		// running.
		ShadowLooper.idleMainLooper();

		assertFalse(SyncService.isSyncing());
		// The header receives code -5, and the missing account is signed out, leaving setting 100
		// empty.
		assertEquals(-5, MainActivity.mLastSyncMessage.what); // as reported to the sync header
		assertEquals("", MySetting.queryData(100));
	}

	private static SyncEntry entry(String cardID, String googleID, int status, int action) {
		// Only the IDs, status and action vary; etag and modified time are fixed.
		SyncEntry entry = new SyncEntry();
		entry.mLocalID = cardID;
		entry.mGoogleID = googleID;
		entry.mETag = "etag";
		entry.mModifiedTime = "2024-01-02T03:04:05Z";
		entry.mStatus = status;
		entry.mAction = action;
		return entry;
	}
}
