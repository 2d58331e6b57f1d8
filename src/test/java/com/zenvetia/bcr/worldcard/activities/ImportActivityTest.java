/*
 * Robolectric tests for opening a vCard file from outside the app. openIn follows the real chain:
 * a VIEW intent resolves to MainActivity, which starts Payment to check the licence, which starts
 * ImportActivity. Each test presses import and checks the database through Card queries. With the
 * full version both cards land in the chosen category; without it the lite warning shows and
 * nothing is stored; an empty or malformed file stores nothing and shows the failure toast. The
 * helpers are static and package-visible.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.iap.Payment;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
	/**
	 * Two vCard 3.0 entries with CRLF line ends, each with one name, phone, email and address; the
	 * first entry's values are checked after import.
	 */
	static final String TWO_CARDS = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Ann;;;\r\nFN:Ann Lee\r\n"
			+ "TEL;TYPE=WORK:+1 555 0100\r\nEMAIL;TYPE=WORK:ann@example.com\r\n"
			+ "ADR;TYPE=WORK:;;1 Main St;Springfield;IL;62701;USA\r\nEND:VCARD\r\n"
			+ "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Kim;Bob;;;\r\nFN:Bob Kim\r\n"
			+ "TEL;TYPE=CELL:+1 555 0199\r\nEMAIL;TYPE=HOME:bob@example.com\r\n"
			+ "ADR;TYPE=HOME:;;9 Oak Ave;Portland;OR;97201;USA\r\nEND:VCARD\r\n";

	@Before
	public void setUp() {
		// AsyncTasks run in the calling thread; their onPostExecute waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Only prepare, not purchase: tests that need the full version buy it themselves.
		AppHost.prepare();
	}

	@After
	public void tearDown() {
		// The database connection is static: the next test opens its own database
		DatabaseBase.closeDatabase();
	}

	@Test
	public void openedVcfImportsBothCardsIntoTheChosenCategory() throws Exception {
		AppHost.purchase();
		AppHost.launch();
		// The category is added before the import screen opens, so it is in the list the screen
		// shows.
		GroupModel clients = addCategory("Clients");
		Activity importScreen = openIn(write("two.vcf", TWO_CARDS));

		clickRowWithText(importScreen.findViewById(R.id.recyclerView_CategoryList), "Clients");
		importScreen.findViewById(R.id.frameLayout_ImportButton).performClick();
		ShadowLooper.idleMainLooper();

		// Field lists are indexed by kind, as the checks show: 1 phone, 2 email, 4 address with
		// the street in mData[0]; these hold only if get(0) is Ann.
		LinkedList<CardModel> cards = Card.querySimpleCardList(importScreen, clients.mID, true);
		assertEquals(2, cards.size());
		CardModel ann = Card.queryCompletedCard(importScreen, cards.get(0).mID);
		assertEquals("Ann Lee", ann.mDisplayName);
		assertEquals("+1 555 0100", ann.mNormalizedFields.get(1).get(0).mValue);
		assertEquals("ann@example.com", ann.mNormalizedFields.get(2).get(0).mValue);
		assertEquals("1 Main St", ann.mNormalizedFields.get(4).get(0).mData[0]);
		assertTrue(importScreen.isFinishing());
	}

	@Test
	public void unpaidImportIsRefusedWithTheLiteWarning() throws Exception {
		// No purchase here, so Payment's check leaves the app unpaid.
		Activity importScreen = openIn(write("two.vcf", TWO_CARDS));
		importScreen.findViewById(R.id.frameLayout_ImportButton).performClick();
		ShadowLooper.idleMainLooper();

		// No card was stored, and the lite warning is the latest dialog.
		assertEquals(0, Card.querySimpleCardList(importScreen, 1, true).size());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(importScreen.getString(R.string.Prot_lite_warning), shadowOf(warning).getMessage());
	}

	@Test
	public void emptyOrBrokenVcfImportsNothingAndSaysSo() throws Exception {
		AppHost.purchase();
		// Case 0 is an empty file; case 1 has an FN line without its colon.
		String[] bad = {"", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN Ann Lee\r\nEND:VCARD\r\n"};
		for (int i = 0; i < bad.length; i++) {
			// Reset each round so the toast checked is this case's, not the previous one's.
			ShadowToast.reset();
			Activity importScreen = openIn(write("bad" + i + ".vcf", bad[i]));
			importScreen.findViewById(R.id.frameLayout_ImportButton).performClick();
			ShadowLooper.idleMainLooper();

			assertEquals(0, Card.querySimpleCardList(importScreen, 1, true).size());
			assertEquals(importScreen.getString(R.string.Tip_ImportFailed), ShadowToast.getTextOfLatestToast());
		}
	}

	/** MainActivity gets the VIEW intent, Payment verifies the licence and starts ImportActivity. */
	static Activity openIn(File file) {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/x-vcard");
		// The manifest's VIEW filter sends the file to the launcher activity
		ResolveInfo target = AppHost.app().getPackageManager().resolveActivity(view, 0);
		assertEquals(MainActivity.class.getName(), target.activityInfo.name);
		// Making the intent explicit lets buildActivity start MainActivity while keeping the
		// file's data and type.
		view.setClassName(AppHost.app(), target.activityInfo.name);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		// MainActivity does not import itself: the first activity it starts must be Payment,
		// which, once built and idled, starts ImportActivity.
		Intent verify = shadowOf(main).getNextStartedActivity();
		assertEquals(Payment.class.getName(), verify.getComponent().getClassName());
		Payment payment = Robolectric.buildActivity(Payment.class, verify).setup().get();
		ShadowLooper.idleMainLooper();
		Intent importIntent = shadowOf(payment).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), importIntent.getComponent().getClassName());
		Activity importScreen = Robolectric.buildActivity(ImportActivity.class, importIntent).setup().get();
		ShadowLooper.idleMainLooper();
		return importScreen;
	}

	static GroupModel addCategory(String name) {
		GroupModel group = new GroupModel();
		// One above the current maximum gives an id no existing group uses; insertGroup must
		// report success.
		group.mID = Group.getMaxGroupID() + 1;
		group.mName = name;
		group.mNameExt = name;
		assertTrue(Group.insertGroup(group));
		return group;
	}

	static void clickRowWithText(RecyclerView list, String text) {
		// The list is measured unconstrained and laid out 480 by 2000 by hand, so only rows bound
		// within that height are searched.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (containsText(row, text)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static boolean containsText(View view, String text) {
		// contentEquals compares any CharSequence, so styled text still matches plain text.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		// Searches depth-first through every child, so a match nested anywhere in the row counts.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (containsText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static File write(String name, String text) throws Exception {
		// The file goes in the app's cache dir; FileOutputStream truncates any earlier file with
		// that name.
		File file = new File(AppHost.app().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Written as UTF-8; an empty string leaves an empty file.
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}
}
