/*
 * Tests the settings screen reached from the right drawer, together with what each setting drives:
 * card name order, date reminders run through WorkManager, the app password, the save-to-contacts
 * checkbox, the activation code and the help page. Each test launches MainActivity, opens
 * SettingActivity through openSettings, and taps rows with clickPreference. It then answers the
 * dialog that appears and idles the main looper so posted work and broadcasts run. setUp marks the
 * active network as online, and tearDown restores the preferences these tests change on the
 * singleton AppPreferenceManager. In the activation test, every HTTP request goes through a proxy
 * selector that points at a local server, and that server answers 403.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.NotifyActivity;
import com.zenvetia.bcr.worldcard.activities.SettingActivity;
import com.zenvetia.bcr.worldcard.activities.WebActivity;
import com.zenvetia.bcr.worldcard.defs.CardFieldDefs;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.notify.NotifyWorker;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.models.notify.NotifyModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The settings screen from the right drawer, and what the settings steer. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
	/**
	 * The application object, used for preferences, system services and the WorkManager test
	 * driver.
	 */
	private Application app;

	@Before
	public void setUp() {
		// Fetched first because online() below needs it for the connectivity service.
		app = AppHost.app();
		AppHost.prepare();
		online();
	}

	@After
	public void tearDown() {
		// the preference manager is a process-wide singleton: leave the defaults for other tests
		AppPreferenceManager.setPasswordContent(app, "");
		AppPreferenceManager.getInstance().setWesternNameOrder(app, 0);
		AppPreferenceManager.setDateNotifyMode(app, 0);
		AppPreferenceManager.setExportToContact(app, true);
		DatabaseBase.closeDatabase();
	}

	@Test
	public void nameOrderChosenInSettingsReordersTheCardList() {
		MainActivity main = AppHost.launch().get();
		// Both cards are filed in group 100; in default order they would list as "Alice Zed", "Bob
		// Young".
		insertCard("Alice", "Zed", null);
		insertCard("Bob", "Young", null);
		SettingFragment settings = openSettings(main);
		clickPreference(settings, "operating_index_name_key");
		// Choosing item 1 gives last-name-first display names, so "Young Bob" now sorts before
		// "Zed Alice".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		// the setting_update broadcast makes the launcher reload its list in the new order
		assertEquals("[Young Bob, Zed Alice]", names(MainActivity.mGroupCardList));
	}

	@Test
	public void dateReminderChosenInSettingsMakesTheWorkerPostABirthdayReminder() throws Exception {
		MainActivity main = AppHost.launch().get();
		// 86400000 ms is one day, so the birthday "1990-" + MM-dd falls tomorrow in the default
		// zone whatever day the test runs.
		String tomorrow = DateTimeUtil.getFutureDate("MM-dd", TimeZone.getDefault(), 86400000L);
		CardModel card = insertCard("Carol", "Day", "1990-" + tomorrow);
		SettingFragment settings = openSettings(main);
		clickPreference(settings, "operating_date_notify_key");
		// Item 1 turns date reminders on; the unique work "worker_notify" fetched below exists
		// only after this.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();

		WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("worker_notify").get().get(0);
		// The test driver marks the period delay as met, so the worker runs now instead of after
		// its period.
		WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.getId());
		ShadowLooper.idleMainLooper();

		// The worker stored one reminder of type 1 pointing at Carol's card.
		ArrayList<NotifyModel> reminders = Notify.queryNotify(app);
		assertEquals(1, reminders.size());
		assertEquals(1, reminders.get(0).mNotifyType);
		assertEquals(card.mID, reminders.get(0).mNotifyCardID);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The notification's PendingIntent targets MainActivity.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// the tap opens the app, which shows the reminder list
		MainActivity tapped = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
		Intent list = shadowOf(tapped).getNextStartedActivityForResult().intent;
		assertEquals(NotifyActivity.class.getName(), list.getComponent().getClassName());
	}

	@Test
	public void wrongAppPasswordIsRefusedAndTheRightOneLetsTheAppIn() {
		SettingFragment settings = openSettings(AppHost.launch().get());
		clickPreference(settings, "app_password_key");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password_step_one_value)).setText("4711");
		((EditText) dialog.findViewById(R.id.password_step_two_value)).setText("4711");
		// The same value in both fields sets the password to 4711.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// launchTyping starts a fresh MainActivity, which asks for the password: a wrong entry
		// finishes it, and the right one leaves it running.
		assertTrue(launchTyping("1234").isFinishing());
		assertFalse(launchTyping("4711").isFinishing());
	}

	@Test
	public void unpaidSaveToContactsShowsTheLiteWarning() {
		SettingFragment settings = openSettings(AppHost.launch().get());
		clickPreference(settings, "export_contact_check_key");
		// After two taps the box is still checked, and the latest toast is the lite warning.
		clickPreference(settings, "export_contact_check_key");
		assertTrue(((CheckBoxPreference) settings.findPreference("export_contact_check_key")).isChecked());
		assertEquals(app.getString(R.string.Prot_lite_warning_detail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activationCodeIsRefusedBecauseTheLicenceServerRefuses() throws Exception {
		SettingFragment settings = openSettings(AppHost.launch().get());
		clickPreference(settings, "main_setting_accode_key");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.product_account)).setText("tester@example.com");
		// The same four-character group goes into each of the four serial fields.
		for (int id : new int[]{R.id.product_sn1, R.id.product_sn2, R.id.product_sn3, R.id.product_sn4}) {
			((EditText) dialog.findViewById(id)).setText("AB12");
		}
		TextView error = dialog.findViewById(R.id.active_code_error_message);
		// Collects every URI the app's connections ask the proxy selector about; other threads add
		// to it, hence CopyOnWriteArrayList.
		List<URI> asked = new CopyOnWriteArrayList<URI>();
		ProxySelector system = ProxySelector.getDefault();
		// No request may leave the machine: every URL goes to a local socket that refuses it.
		try (final ServerSocket refusing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// For each connection, the thread reads headers up to the blank line, skips a body of
			// the stated length and replies 403 with an empty body. The loop ends when closing the
			// server socket at the end of the try makes accept throw.
			new Thread(() -> {
				try {
					while (true) {
						try (Socket client = refusing.accept()) {
							BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
							int length = 0;
							for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
								if (line.toLowerCase().startsWith("content-length:")) {
									// "content-length:" is 15 characters, so substring(15) is the
									// header's value.
									length = Integer.parseInt(line.substring(15).trim());
								}
							}
							// Reading past the body lets the client finish sending before the
							// reply arrives.
							request.skip(length);
							client.getOutputStream().write("HTTP/1.0 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
						}
					}
				} catch (IOException closed) {
				}
			}).start();
			// Replaces the process-wide selector: every URI is routed through an HTTP proxy at the
			// local socket, so no request reaches the real host.
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					asked.add(uri);
					return Collections.singletonList(new Proxy(Proxy.Type.HTTP, refusing.getLocalSocketAddress()));
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});
			// Submitting starts the licence request on another thread; the error text it sets
			// signals the end.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> error.getText().length() > 0);
		} finally {
			// Restored even if waitFor times out, so later tests use the system selector again.
			ProxySelector.setDefault(system);
		}
		// The first URI asked about names the licence host.
		assertEquals("license.vendor.example", asked.get(0).getHost());
		assertEquals(app.getString(R.string.Menu_active_code_error_unknow), error.getText().toString());
		// The licence stays unchecked, and the activation row stays enabled for another try.
		assertFalse(ProtectionUtil.checkLicense(app));
		assertTrue(settings.findPreference("main_setting_accode_key").isEnabled());
	}

	@Test
	public void helpOpensTheOnlineManual() {
		SettingFragment settings = openSettings(AppHost.launch().get());
		// Drains the activities started during launch, so the next one read comes from the help
		// click.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// what the start screens opened before
		}
		clickPreference(settings, "app_help_key");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
		WebActivity help = Robolectric.buildActivity(WebActivity.class, started).setup().get();
		// The WebView is added at runtime as the first child of web_container.
		WebView page = (WebView) ((ViewGroup) help.findViewById(R.id.web_container)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/WCM_ENG_v530a.htm"));
	}

	// --- helpers ---

	private CardModel insertCard(String first, String last, String birthday) {
		CardModel card = new CardModel();
		card.mID = CardModelManager.createUniqueID(10);
		CardFieldModel name = CardModelManager.createDefaultNormalizedField(CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.NAME);
		// mData indexes 1 and 3 hold the first and last name.
		name.mData[1] = first;
		name.mData[3] = last;
		card.mNormalizedFields.get(CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.NAME).add(name);
		if (birthday != null) {
			CardFieldModel date = CardModelManager.createDefaultNormalizedField(CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.DATE);
			date.mSubtype = CardFieldDefs.SUBTYPE.DATE.BIRTHDAY;
			date.mValue = birthday;
			card.mNormalizedFields.get(CardFieldDefs.NORMALIZED_FIELDS_ORDINAL.DATE).add(date);
		}
		GroupModel group = new GroupModel();
		// Group 100, the same group CardTest files cards under.
		group.mID = 100;
		card.mGroups.add(group);
		// A false return from the insert fails the test at once.
		assertTrue(Card.insertCompletedCard(app, card, false, false, false));
		return card;
	}

	private static String names(LinkedList<CardModel> cards) {
		ArrayList<String> names = new ArrayList<String>();
		for (CardModel card : cards) {
			names.add(card.mDisplayName);
		}
		// A list's toString gives "[a, b]", the form the assertion compares.
		return names.toString();
	}

	/** Starts the app as the launcher does and types a password into its password dialog. */
	private static MainActivity launchTyping(String password) {
		MainActivity main = AppHost.launch().get();
		// The password dialog shown at launch is the latest alert dialog, and its custom view is
		// the EditText.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Runs the main looper while a background thread works, until done (10 s at most). */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A 10 s deadline; unlike LeftDrawerSyncTest.waitFor, a timeout fails the test here.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** Opens Settings from the right drawer as MainActivity starts it. */
	static SettingFragment openSettings(MainActivity main) {
		RecyclerView drawer = main.findViewById(R.id.recyclerView_RightDrawer);
		RightDrawerAdapter adapter = (RightDrawerAdapter) drawer.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Finds the entry rows whose type position is 9, the one that starts SettingActivity,
			// and clicks each with a standalone bound holder.
			if (adapter.getItemViewType(i) == RightDrawerAdapter.TYPE_ENTRY && adapter.positionToTypePosition(i) == 9) {
				RightDrawerAdapter.ViewHolder holder = adapter.createViewHolder(drawer, RightDrawerAdapter.TYPE_ENTRY);
				adapter.bindViewHolder(holder, i);
				holder.mContainer.performClick();
			}
		}
		// The click started SettingActivity for a result; the activity is built from that same
		// intent.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
		ShadowLooper.idleMainLooper();
		// SettingActivity holds the fragment in the platform FragmentManager, not the support one.
		return (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.frameLayout_SettingFragment);
	}

	/** Taps the preference's row in the settings list. */
	static void clickPreference(SettingFragment settings, String key) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by identity against the Preference object; performItemClick goes
			// through the list's own click handling.
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// The key has no row in the list.
		throw new AssertionError("no row " + key);
	}

	/** The device is online: the active network has validated internet. */
	private void online() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		// Sets only the capabilities, with no NetworkInfo as connectWifi sets.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}
}
