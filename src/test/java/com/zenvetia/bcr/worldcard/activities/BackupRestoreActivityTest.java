/*
 * Robolectric tests that drive the Backup/Restore screen, the import screen and the export screen
 * through their real views. Each test starts with one card seeded from a vCard, clicks buttons and
 * list rows, then checks toasts, the files in the backup or drive folders, the card database and
 * the activity result. The work runs on background tasks, so checks on their results go through
 * waitFor, which idles the main looper until a condition holds or ten seconds pass. Sign-in
 * screens are built by hand from the intents the screen under test recorded, which nextStarted
 * finds. The database opened in setUp is closed in tearDown, so the next test opens its own.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.AuthActivity;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.cloudstorage.CloudStorageActivity;
import com.zenvetia.cloudstorage.OneDrive;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Backup, restore, the backup files and the WCC hand-off, from the right drawer's
 * Backup/Restore entry; the cloud drives (the OneDrive stand-in, Dropbox v2 offline).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {
	/**
	 * The application context, set in setUp and used for strings, the connectivity service and the
	 * card queries.
	 */
	private Context mApp;

	@Before
	public void setUp() throws Exception {
		// A new app process: nothing kept from an earlier test's sign-in
		OneDrive.setDevice(null);
		AppHost.prepare();
		// Order matters here: online() reads the connectivity service through mApp, so mApp has to
		// be set first.
		mApp = AppHost.app();
		// Tests start online; only dropboxWithoutNetworkFailsCleanly switches to offline() partway
		// through.
		online();
		AppHost.openData();
		// The seed card is one vCard written to the temp folder and imported, so each test has a
		// card to back up, delete and restore.
		File vcf = new File(FileManager.TEMP_PATH, "seed.vcf");
		FileWriter writer = new FileWriter(vcf);
		writer.write("BEGIN:VCARD\nVERSION:3.0\nN:Chen;Alice;;;\nFN:Alice Chen\nORG:Acme\nEND:VCARD\n");
		writer.close();
		// The import's result is asserted, so a failed seed stops the test here and not in a later
		// card count.
		assertTrue(VCard_IO.importVCard(mApp, null, vcf.getPath(), 100, false));
	}

	@After
	public void tearDown() {
		// The database connection is static; closing it lets the next test open a fresh one.
		DatabaseBase.closeDatabase();
	}

	@Test
	public void localBackupThenRestoreBringsTheCardsBack() {
		BackupRestoreActivity activity = openFromDrawer();
		// A local zip backup; the finished toast is the sign that its background task ended.
		activity.findViewById(R.id.button_Backup).performClick();
		waitForToast(R.string.Tip_BackupFinished);
		File[] backups = new File(FileManager.BACKUP_PATH).listFiles();
		assertEquals(1, backups.length);
		// The name is android_, eight digits, an underscore, six digits, then .zip.
		assertTrue(backups[0].getName().matches("android_\\d{8}_\\d{6}\\.zip"));

		// Deleting the only card leaves the list empty, so a card seen afterwards can only come
		// from the backup.
		String id = cards().getFirst().mID;
		assertTrue(Card.deleteCompletedCard(id));
		assertEquals(0, cards().size());

		activity.findViewById(R.id.button_Restore).performClick();
		// The restore selector is ready once its edit button exists; the backup is then picked by
		// its file name.
		waitFor(() -> activity.findViewById(R.id.frameLayout_EditButton) != null);
		clickRow(topList(activity), backups[0].getName());
		waitForToast(R.string.Tip_RestoreFinished);
		// The restore brings back the card's own ID, not just its content.
		assertEquals(id, cards().getFirst().mID);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void oneDriveBackupListAndRestore() throws InterruptedException {
		BackupRestoreActivity activity = openFromDrawer();
		// Signing in selects OneDrive as the backup target, shown by its radio button and the
		// account name under it.
		signIn(activity, R.id.linearLayout_OneDrive);
		waitFor(() -> ((RadioButton) activity.findViewById(R.id.radioButton_OneDrive)).isChecked());
		assertEquals("OneDrive stand-in", ((TextView) activity.findViewById(R.id.textView_SecondaryText_OneDrive)).getText().toString());

		activity.findViewById(R.id.button_Backup).performClick();
		waitForToast(R.string.Tip_BackupFinished);
		// The drive's files live under the app's files folder, so the test can count the uploaded
		// backups there.
		File backupFolder = new File(mApp.getFilesDir(), "onedrive-standin/WorldCard/Backup");
		assertEquals(1, backupFolder.listFiles().length);
		// The zip is built in the temp folder as cloud_upload.zip and is gone once the upload is
		// done.
		assertFalse(new File(FileManager.TEMP_PATH, "cloud_upload.zip").exists());
		// a second backup, a second later (its file name has the time in seconds), into the folder that now exists
		Thread.sleep(1000);
		// Reset so the wait below sees the second finished toast, not the one the first backup
		// left.
		ShadowToast.reset();
		activity.findViewById(R.id.button_Backup).performClick();
		waitForToast(R.string.Tip_BackupFinished);
		File[] uploaded = backupFolder.listFiles();
		assertEquals(2, uploaded.length);

		String id = cards().getFirst().mID;
		Card.deleteCompletedCard(id);
		activity.findViewById(R.id.button_Restore).performClick();
		waitFor(() -> activity.findViewById(R.id.frameLayout_EditButton) != null);
		// Restores from the first file that listFiles returns for the drive folder.
		clickRow(topList(activity), uploaded[0].getName());
		waitForToast(R.string.Tip_RestoreFinished);
		assertEquals(id, cards().getFirst().mID);
		// After a restore from a drive, the last-restore line shows the storage name and the
		// account, joined by " / ".
		assertEquals(activity.getString(R.string.Stor_OneDrive) + " / OneDrive stand-in",
				((TextView) activity.findViewById(R.id.textView_LastRestoreStorage)).getText().toString());

		// Back out of the restore selector to the storage list before signing out.
		activity.onBackPressed();
		signIn(activity, R.id.textView_ActionButton_OneDrive); // sign-out runs through the same screen
		// Once signed out, the action button is hidden, the target falls back to local storage and
		// the client is cleared.
		assertEquals(View.GONE, activity.findViewById(R.id.textView_ActionButton_OneDrive).getVisibility());
		assertTrue(((RadioButton) activity.findViewById(R.id.radioButton_LocalStorage)).isChecked());
		assertNull(OneDrive.getClient().get());
	}

	/** A card exported to the drive as a vCard comes back by importing that file. */
	@Test
	public void oneDriveExportThenImport() {
		AppHost.purchase();
		String id = cards().getFirst().mID;
		ArrayList<String> ids = new ArrayList<>();
		ids.add(id);
		// ExportActivity receives the IDs of the cards to export in the card_id_list extra.
		ExportActivity exporter = Robolectric.buildActivity(ExportActivity.class, new Intent(mApp, ExportActivity.class).putStringArrayListExtra("card_id_list", ids)).setup().get();
		signIn(exporter, R.id.linearLayout_OneDrive);
		waitFor(() -> exporter.findViewById(R.id.frameLayout_ShareVCF) != null);
		// Picks vCard as the format, then starts the export.
		exporter.findViewById(R.id.frameLayout_ShareVCF).performClick();
		exporter.findViewById(R.id.frameLayout_ActionButton).performClick();
		waitForToast(R.string.Tip_ExportFinished);
		// Exports to the drive are written to its WorldCard/data_exchange folder.
		File[] exported = new File(mApp.getFilesDir(), "onedrive-standin/WorldCard/data_exchange").listFiles();
		assertEquals(1, exported.length);
		assertTrue(exported[0].getName().endsWith(".vcf"));

		Card.deleteCompletedCard(id);
		ImportActivity importer = Robolectric.buildActivity(ImportActivity.class).setup().get();
		importer.findViewById(R.id.linearLayout_OneDrive).performClick(); // signed in already
		// More than one fragment means the drive's file list was pushed over the storage selector.
		waitFor(() -> importer.getSupportFragmentManager().getFragments().size() > 1);
		clickRow(topList(importer), exported[0].getName());
		waitFor(() -> importer.findViewById(R.id.frameLayout_ImportButton) != null);
		importer.findViewById(R.id.frameLayout_ImportButton).performClick();
		// The import runs in the background; the wait ends when the card count is back to one.
		waitFor(() -> cards().size() == 1);
		assertEquals("Alice Chen", cards().getFirst().mDisplayName);
	}

	@Test
	public void dropboxWithoutNetworkFailsCleanly() {
		BackupRestoreActivity activity = openFromDrawer();
		// Sign-in: the Dropbox web page answers the app's redirect with a token; then the account
		// request goes to the network, which this machine does not reach.
		activity.findViewById(R.id.linearLayout_Dropbox).performClick();
		// Each sign-in screen is built from the intent the one before it started: the app's
		// CloudStorageActivity, then Dropbox's AuthActivity, which opens an https page.
		ActivityController<CloudStorageActivity> login = Robolectric.buildActivity(CloudStorageActivity.class, nextStarted(activity, CloudStorageActivity.class)).setup();
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, nextStarted(login.get(), AuthActivity.class)).setup();
		ShadowLooper.idleMainLooper();
		Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
		assertEquals("https", page.getScheme());
		// The redirect returns the page's k and state query parameters in a db- URI, as the web
		// page would.
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + page.getQueryParameter("k")
				+ "://1/connect?oauth_token=oauth2:&oauth_token_secret=T0KEN&uid=7&state=" + page.getQueryParameter("state"))));
		// The login screen checks the redirect's result on resume and is already finishing by
		// then.
		login.pause().resume();
		assertTrue(login.get().isFinishing());
		login.pause().stop().destroy();
		// The account request cannot reach the network, so the login fails and local storage stays
		// selected.
		waitForToast(R.string.Sync_sentence_LoginFailed);
		assertTrue(((RadioButton) activity.findViewById(R.id.radioButton_LocalStorage)).isChecked());

		// Offline, a cloud drive is not even tried.
		ShadowToast.reset();
		// With null capabilities on the active network, the Google Drive row shows the network
		// error toast and starts no sign-in screen.
		offline();
		activity.findViewById(R.id.linearLayout_GoogleDrive).performClick();
		waitForToast(R.string.Net_network_error_unavailable);
		assertNull(nextStarted(activity, CloudStorageActivity.class));
	}

	/** A sign-in screen the system closes before its login ran is a cancelled login, not a signed-in drive. */
	@Test
	public void signInClosedMidwayIsCancelled() {
		ImportActivity importer = Robolectric.buildActivity(ImportActivity.class).setup().get();
		importer.findViewById(R.id.linearLayout_OneDrive).performClick();
		// create() then destroy(): the sign-in screen never resumes, so its login never runs.
		Robolectric.buildActivity(CloudStorageActivity.class, nextStarted(importer, CloudStorageActivity.class)).create().destroy();
		assertNull(ShadowDialog.getLatestDialog()); // no drive-info task started its wait
	}

	@Test
	public void exchangeFormatBackupRestores() {
		AppHost.purchase(); // the cards of a .wcbk are imported, which the lite check limits
		BackupRestoreActivity activity = openFromDrawer();
		// The exchange-format row switches the backup from a zip to a .wcbk file.
		activity.findViewById(R.id.linearLayout_Exchange_Format).performClick();
		activity.findViewById(R.id.button_Backup).performClick();
		waitForToast(R.string.Tip_BackupFinished);
		File[] backups = new File(FileManager.BACKUP_PATH).listFiles();
		assertTrue(backups[0].getName().endsWith(".wcbk"));

		String id = cards().getFirst().mID;
		Card.deleteCompletedCard(id);
		activity.findViewById(R.id.button_Restore).performClick();
		waitFor(() -> activity.findViewById(R.id.frameLayout_EditButton) != null);
		clickRow(topList(activity), backups[0].getName());
		waitForToast(R.string.Tip_RestoreFinished);
		assertEquals(id, cards().getFirst().mID);
		// The restore screen shows the name of the file it restored from.
		assertEquals(backups[0].getName(), ((TextView) activity.findViewById(R.id.textView_LastRestoreFileName)).getText().toString());
	}

	/** An exchange-format backup whose file cannot be written is reported as failed, not finished. */
	@Test
	public void exchangeBackupThatCannotBeWrittenFails() {
		BackupRestoreActivity activity = openFromDrawer();
		activity.findViewById(R.id.linearLayout_Exchange_Format).performClick();
		// With the folder gone the .wcbk cannot be created, which is the failure path under test.
		assertTrue(new File(FileManager.BACKUP_PATH).delete()); // the empty backup folder was removed meanwhile
		activity.findViewById(R.id.button_Backup).performClick();
		waitForToast(R.string.Tip_BackupFailed);
		// The failed toast alone is not enough: a finished toast shown as well would mean the
		// failure was not reported as the result.
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.Tip_BackupFinished)));
	}

	@Test
	public void restoreWithNoBackupSaysSo() {
		BackupRestoreActivity activity = openFromDrawer();
		activity.findViewById(R.id.button_Restore).performClick();
		waitForToast(R.string.Tip_FileNotFound);
		// Only the storage selector's fragment remains, so no restore list was pushed.
		assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void editorDeletesABackupFile() throws IOException {
		File zip = new File(FileManager.BACKUP_PATH, "android_20240101_120000.zip");
		File wcbk = new File(FileManager.BACKUP_PATH, "android_20240102_120000.wcbk");
		// Two empty backup files, one of each kind, so the restore list has a section for each.
		assertTrue(zip.createNewFile() && wcbk.createNewFile());
		RecyclerView editor = openRestoreEditor();
		View row = row(editor, wcbk.getName());
		row.findViewById(R.id.frameLayout_RemoveButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.Tip_DeleteFileFinished);
		assertFalse(wcbk.exists());
		assertTrue(zip.exists());
		assertEquals(2, editor.getAdapter().getItemCount()); // the zip section and its file
	}

	/** Restore from the drawer, then its edit button: the list of backup files to delete. */
	private RecyclerView openRestoreEditor() {
		BackupRestoreActivity activity = openFromDrawer();
		activity.findViewById(R.id.button_Restore).performClick();
		waitFor(() -> activity.findViewById(R.id.frameLayout_EditButton) != null);
		activity.findViewById(R.id.frameLayout_EditButton).performClick();
		// Idles so the editor's list is in place before topList reads it.
		ShadowLooper.idleMainLooper();
		return topList(activity);
	}

	/** The editor's list changes on the main thread, with its refresh, not while the delete works. */
	@Test
	public void editorListChangesOnlyWhenTheDeleteReports() throws Exception {
		File zip = new File(FileManager.BACKUP_PATH, "android_20240101_120000.zip");
		assertTrue(zip.createNewFile());
		RecyclerView editor = openRestoreEditor();
		row(editor, zip.getName()).findViewById(R.id.frameLayout_RemoveButton).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs only the button's listener; the main looper is then left alone, so nothing the
		// delete posts can reach the list yet.
		shadowOf(Looper.getMainLooper()).runOneTask(); // the button's listener, which starts the delete
		// Polls at most 500 times at 10 ms, about five seconds, for the file to disappear.
		for (int i = 0; i < 500 && zip.exists(); i++) {
			Thread.sleep(10); // the main thread stays still meanwhile
		}
		Thread.sleep(300); // the rest of the delete task, off the main thread
		assertFalse(zip.exists());
		assertEquals(2, editor.getAdapter().getItemCount()); // unchanged until the main thread refreshes the list
		waitForToast(R.string.Tip_DeleteFileFinished);
		assertEquals(0, editor.getAdapter().getItemCount());
	}

	/**
	 * DeviceMediaScanner replaces MediaScannerConnection.scanFile for this test, so any scan the
	 * screen asks for calls back.
	 */
	@Test
	@Config(shadows = DeviceMediaScanner.class)
	public void wccImportReturnsTheWcbkPath() {
		// The WCC_IMPORT extra makes the screen write the cards to a .wcbk, return its path in
		// WCBK_PATH and finish by itself.
		Intent wcc = new Intent(mApp, BackupRestoreActivity.class).putExtra("WCC_IMPORT", true);
		ActivityController<BackupRestoreActivity> controller = Robolectric.buildActivity(BackupRestoreActivity.class, wcc).setup();
		waitFor(() -> controller.get().isFinishing());
		ShadowActivity shadow = shadowOf(controller.get());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		String path = shadow.getResultIntent().getStringExtra("WCBK_PATH");
		assertEquals(new File(mApp.getFilesDir(), "zenvetia.wcbk").getPath(), path);
		// The seed card is the only record in the file.
		assertEquals(1, WCXF_IO.getWCXFRecordNumber(path));
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.frameLayout_BackButton).getVisibility());
	}

	// --- helpers ---

	private BackupRestoreActivity openFromDrawer() {
		MainActivity main = AppHost.launch().get();
		main.findViewById(R.id.button_RightDrawer).performClick();
		ShadowLooper.idleMainLooper();
		// The drawer row that shows the Backup/Restore label starts the screen; the intent it
		// started is then built into a real activity.
		clickRow((RecyclerView) main.findViewById(R.id.recyclerView_RightDrawer), main.getString(R.string.Com_BackupRestore));
		BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class, nextStarted(main, BackupRestoreActivity.class)).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Clicks the row of list that shows text. */
	private static void clickRow(RecyclerView list, String text) {
		// Clicks the row's frameLayout_Container, then idles so the work the click posts to the
		// main thread runs.
		row(list, text).findViewById(R.id.frameLayout_Container).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The row of list that shows text, scrolled into view. */
	private static View row(RecyclerView list, String text) {
		// Idles first, so the adapter holds the items the last action posted.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// Scrolling alone binds nothing until a measure and layout pass, so each position is
			// laid out at a fixed 1080 by 1920 before its holder is looked up; a position with no
			// holder is skipped.
			list.scrollToPosition(i);
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1080, 1920);
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			if (holder != null && hasText(holder.itemView, text)) {
				return holder.itemView;
			}
		}
		// No row in the whole adapter showed the text.
		throw new AssertionError("no row " + text);
	}

	/** The list of the topmost fragment (the backup or import selector or editor). */
	private static RecyclerView topList(FragmentActivity activity) {
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		// The last fragment in the manager's list is taken as the one on top; its
		// recyclerView_FieldList is the list returned.
		return fragments.get(fragments.size() - 1).getView().findViewById(R.id.recyclerView_FieldList);
	}

	/**
	 * Depth-first search for a TextView whose whole text equals text; a partial match does not
	 * count.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (hasText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps a cloud drive row and answers its sign-in screen (the OneDrive stand-in signs in at once). */
	private static void signIn(Activity activity, int rowId) {
		activity.findViewById(rowId).performClick();
		// The login screen finishes itself once signed in; the wait stops as it starts finishing,
		// and its lifecycle is then ended here.
		ActivityController<CloudStorageActivity> login = Robolectric.buildActivity(CloudStorageActivity.class, nextStarted(activity, CloudStorageActivity.class)).setup();
		waitFor(() -> login.get().isFinishing());
		login.pause().stop().destroy();
	}

	/** The next activity started from activity of class target, or null. */
	private static Intent nextStarted(Activity activity, Class<?> target) {
		Intent intent;
		// Pops started intents until one targets the class; the others are dropped from the
		// shadow's queue, and null means none was left.
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while (intent != null && (intent.getComponent() == null || !target.getName().equals(intent.getComponent().getClassName())));
		return intent;
	}

	private LinkedList<CardModel> cards() {
		// The simple card list of group 1, whose first card the tests read, delete and count.
		return Card.querySimpleCardList(mApp, 1, false);
	}

	/** The device is online: the active network has validated internet. */
	private void online() {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		// Internet plus validated on the active network is what the app treats as online.
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	private void offline() {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null capabilities on the active network leave it with no internet.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
	}

	private void waitForToast(int text) {
		// Resolves the string once, then waits until any toast shown so far had that text;
		// ShadowToast.reset clears that record between two waits for the same text.
		String expected = mApp.getString(text);
		waitFor(() -> ShadowToast.showedToast(expected));
	}

	/** Runs the main looper while the background tasks work, until done (10 s at most). */
	private static void waitFor(BooleanSupplier done) {
		// A wall-clock deadline, because the background tasks run on real threads while this loop
		// polls.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
			}
			// Idling runs what those tasks posted to the main thread, such as toasts and list
			// refreshes.
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle after the condition holds, so work posted together with it has run too.
		ShadowLooper.idleMainLooper();
	}

	/** The device's media scanner: it reports each scanned file back with its media URI. */
	@Implements(MediaScannerConnection.class)
	public static class DeviceMediaScanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
			// Calls back once for each path, with content URIs numbered from 1 in path order; a
			// null callback skips the loop.
			for (int i = 0; callback != null && i < paths.length; i++) {
				callback.onScanCompleted(paths[i], Uri.parse("content://media/external/file/" + (i + 1)));
			}
		}
	}
}
