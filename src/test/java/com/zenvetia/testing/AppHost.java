package com.zenvetia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.services.BatchRecognizeService;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.iap.Payment;
import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * What the device gives the app before its code runs: WorkManager (the startup provider of a real
 * build), the two bound services, then the start of the app from the launcher intent.
 */
public final class AppHost {
	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void prepare() {
		Application app = app();
		// a new process: the category All, and the preferences read afresh from this test's files
		MainActivity.mGroupID = 1;
		try {
			// The field is found by name. If AppPreferenceManager renames it, every test fails
			// here with IllegalStateException.
			Field cached = AppPreferenceManager.class.getDeclaredField("mPreferences");
			cached.setAccessible(true);
			// A static field, so the object argument is null. Clearing the cache makes the next
			// use load the preferences again.
			cached.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Enqueued work runs at once on the calling thread. Without this, asking WorkManager for
		// its instance would throw.
		WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		bind(app, SyncService.class);
		bind(app, BatchRecognizeService.class);
	}

	private static void bind(Application app, Class<? extends Service> serviceClass) {
		Intent intent = new Intent(app, serviceClass);
		Service service = Robolectric.buildService(serviceClass, intent).create().get();
		// Robolectric starts no service on bindService. This makes a binding to the intent connect
		// to the binder of a service created here.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
	}

	/**
	 * The full version bought by the test: the device's Google account, a purchase recorded in the
	 * billing stand-in by this test, then the app's own verification in Payment (acknowledge,
	 * payment file, activation mode).
	 */
	public static void purchase() {
		Application app = app();
		shadowOf(AccountManager.get(app)).addAccount(new Account("tester@example.com", "com.google"));
		BillingClient.recordTestPurchase(Payment.LICENSE);
		Intent verify = new Intent(app, Payment.class);
		verify.putExtra(Payment.VERIFY_ENABLE, true);
		// setup runs create, start and resume. The idle then lets the billing callbacks, posted to
		// the main looper, run.
		Robolectric.buildActivity(Payment.class, verify).setup();
		ShadowLooper.idleMainLooper();
	}

	/** The data folders, database, default groups and settings, opened as the app's start does. */
	public static void openData() {
		Application app = app();
		FileManager.createDirs(app);
		DatabaseBase.openDatabase(app);
		Group.initGroupToDatabase(app);
		Group.updateGroupToDatabase(app);
		MySetting.init();
	}

	/** Starts the app as the launcher does and lets the main looper run. */
	public static ActivityController<MainActivity> launch() {
		Application app = app();
		// This is null if the manifest names no launcher activity, and the next step then throws.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// the activity the manifest names for the launcher intent
		Class<? extends Activity> launcher;
		try {
			launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		@SuppressWarnings("unchecked")
		ActivityController<MainActivity> controller = (ActivityController<MainActivity>) (ActivityController<?>) Robolectric.buildActivity(launcher, launch).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}
}
