/*
 * Checks the reminder screen under Robolectric. Each test launches MainActivity through AppHost
 * and seeds reminders with Notify.insertNotify. NotifyActivity is then opened in one of two ways:
 * openFromDrawer clicks the right drawer's first entry and builds the activity from the intent
 * that click started, or the activity is built directly from an intent. The layout helper forces a
 * measure and layout pass, so the RecyclerView holds bound view holders that can be fetched by
 * adapter position. setUp prepares the app host before each test, and tearDown closes the static
 * database afterwards.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.notify.NotifyAdapter;
import com.zenvetia.bcr.worldcard.interfaces.notify.NotifyFragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The reminder list from the right drawer's first entry. */
@RunWith(RobolectricTestRunner.class)
public class NotifyActivityTest {
	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@After
	public void tearDown() {
		// The database is static, shared state; closing it here ends this test's use of it before
		// the next setUp.
		DatabaseBase.closeDatabase();
	}

	@Test
	public void deleteAllClearsTheReminders() {
		MainActivity main = AppHost.launch().get();
		// The backup reminder and a type 1 birthday reminder land in different sections of the
		// list.
		Notify.insertNotify(Notify.BACKUP_NOTIFY_ID, "", "", "2024-01-02T03:04:05.678Z", 0);
		Notify.insertNotify("N1", "", "1990-01-02", "2024-01-02T03:04:05.678Z", 1);
		NotifyActivity reminders = openFromDrawer(main);
		RecyclerView list = reminders.findViewById(R.id.recyclerView_CardList);
		// Section header rows are adapter items too: 2 headers + 2 reminders = 4.
		assertEquals(4, list.getAdapter().getItemCount()); // two sections, two entries

		// Delete all empties the reminder table, then finishes the activity with RESULT_OK for
		// MainActivity, which started it for a result.
		reminders.findViewById(R.id.frameLayout_DeleteButton).performClick();
		assertEquals(0, Notify.queryNotifyCount());
		assertTrue(reminders.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reminders).getResultCode());
	}

	@Test
	public void removingTheBackupReminderLeavesTheBirthdayRowsWhole() {
		MainActivity main = AppHost.launch().get();
		Notify.insertNotify(Notify.BACKUP_NOTIFY_ID, "", "", "2024-01-02T03:04:05.678Z", 0);
		Notify.insertNotify("N1", "", "1990-01-02", "2024-01-02T03:04:05.678Z", 1);
		NotifyActivity reminders = openFromDrawer(main);
		// Without a layout pass the RecyclerView has no bound rows, and
		// findViewHolderForAdapterPosition returns null.
		RecyclerView list = layout(reminders.findViewById(R.id.recyclerView_CardList));
		// the remove button of the backup entry; the list is rebuilt and its rows bound again
		((NotifyAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1)).mImageViewActionButton.performClick();
		// Running the main looper lets the posted rebuild happen; the second layout then binds the
		// rows to the new data.
		ShadowLooper.idleMainLooper();
		layout(list);
		// The backup header and its entry are gone: 4 - 2 = 2.
		assertEquals(2, list.getAdapter().getItemCount()); // the birthday section and entry
		NotifyAdapter.ViewHolder section = (NotifyAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
		NotifyAdapter.ViewHolder entry = (NotifyAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
		// Rows reused from the earlier layout must be bound afresh as header and entry, so each
		// shows its own view: mTextViewClose for the section, mFrameLayoutProfile for the entry.
		assertEquals(View.VISIBLE, section.mTextViewClose.getVisibility());
		assertEquals(View.VISIBLE, entry.mFrameLayoutProfile.getVisibility());
	}

	private static RecyclerView layout(RecyclerView list) {
		// An exact 480 x 4000 px spec is tall enough to lay out every row of these short lists at
		// once.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	@Test
	public void turningTheScreenKeepsOneReminderList() {
		MainActivity main = AppHost.launch().get();
		Notify.insertNotify("N1", "", "1990-01-02", "2024-01-02T03:04:05.678Z", 1);
		// Built directly from an intent, because only the recreation below is under test.
		ActivityController<NotifyActivity> controller = Robolectric.buildActivity(NotifyActivity.class, new Intent(main, NotifyActivity.class)).setup();
		// recreate runs the destroy and create cycle of a configuration change, where restored
		// fragments and a new onCreate meet.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		int lists = 0;
		for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
			if (fragment instanceof NotifyFragment) {
				lists++;
			}
		}
		// Exactly one NotifyFragment may exist after recreation.
		assertEquals(1, lists);
	}

	private static NotifyActivity openFromDrawer(MainActivity main) {
		RecyclerView drawer = main.findViewById(R.id.recyclerView_RightDrawer);
		RightDrawerAdapter adapter = (RightDrawerAdapter) drawer.getAdapter();
		// A standalone holder is created and bound outside the RecyclerView, so its click needs no
		// layout pass. Position 1 is the first entry, just after the section header at position 0.
		RightDrawerAdapter.ViewHolder holder = adapter.createViewHolder(drawer, RightDrawerAdapter.TYPE_ENTRY);
		adapter.bindViewHolder(holder, 1); // the first entry, under the first section
		holder.mContainer.performClick();
		// Holds the intent and request code that MainActivity passed to startActivityForResult.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(NotifyActivity.REQUEST_CODE_NOTIFY, started.requestCode);
		NotifyActivity activity = Robolectric.buildActivity(NotifyActivity.class, started.intent).setup().get();
		// Runs work posted to the main looper during startup before the caller reads the list.
		ShadowLooper.idleMainLooper();
		return activity;
	}
}
