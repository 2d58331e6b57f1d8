package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** J32: the reminder list from the right drawer's first entry. */
@RunWith(RobolectricTestRunner.class)
public class NotifyActivityTest {
	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@After
	public void tearDown() {
		DatabaseBase.closeDatabase();
	}

	@Test
	public void deleteAllClearsTheReminders() {
		MainActivity main = AppHost.launch().get();
		Notify.insertNotify(Notify.BACKUP_NOTIFY_ID, "", "", "2024-01-02T03:04:05.678Z", 0);
		Notify.insertNotify("N1", "", "1990-01-02", "2024-01-02T03:04:05.678Z", 1);
		NotifyActivity reminders = openFromDrawer(main);
		RecyclerView list = reminders.findViewById(R.id.recyclerView_CardList);
		assertEquals(4, list.getAdapter().getItemCount()); // two sections, two entries

		reminders.findViewById(R.id.frameLayout_DeleteButton).performClick();
		assertEquals(0, Notify.queryNotifyCount());
		assertTrue(reminders.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reminders).getResultCode());
	}

	private static NotifyActivity openFromDrawer(MainActivity main) {
		RecyclerView drawer = main.findViewById(R.id.recyclerView_RightDrawer);
		RightDrawerAdapter adapter = (RightDrawerAdapter) drawer.getAdapter();
		RightDrawerAdapter.ViewHolder holder = adapter.createViewHolder(drawer, RightDrawerAdapter.TYPE_ENTRY);
		adapter.bindViewHolder(holder, 1); // the first entry, under the first section
		holder.mContainer.performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(NotifyActivity.REQUEST_CODE_NOTIFY, started.requestCode);
		NotifyActivity activity = Robolectric.buildActivity(NotifyActivity.class, started.intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}
}
