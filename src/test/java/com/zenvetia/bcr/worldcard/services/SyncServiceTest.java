package com.zenvetia.bcr.worldcard.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerSyncTest;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The sync service refuses to start without a signed-in Google account. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
	@Before
	public void setUp() {
		DatabaseBase.closeDatabase(); // a new app process opens its own database
		AppHost.prepare();
	}

	@After
	public void tearDown() {
		DatabaseBase.closeDatabase();
	}

	@Test
	public void aSyncWithNoAccountStartsNothingAndTellsTheScreen() {
		LeftDrawerSyncTest.connectWifi(); // so only the missing account stops it
		AppHost.launch();
		// Cleared so the assertion reads the message from this sync, not one left over from
		// launch.
		MainActivity.mLastSyncMessage = null;
		assertEquals("", MySetting.queryData(100));

		MainActivity.mSyncService.doSync(true); // what the drawer's sync button calls
		// Delivers the posted message to MainActivity.
		ShadowLooper.idleMainLooper();

		// The service never entered the syncing state.
		assertFalse(SyncService.isSyncing());
		assertEquals(-3, MainActivity.mLastSyncMessage.what); // as reported to the sync header
		assertEquals("", MySetting.queryData(104)); // no sync time recorded
	}
}
