/*
 * Robolectric tests that drive the card viewer from the real main list. setUp prepares the device,
 * buys the full version, launches MainActivity, adds two cards and taps the second one, so every
 * test starts on a viewer showing Bob. Each test then acts on the shown pager page or on the
 * viewer's "more" sheet. It builds any activity the viewer starts from the recorded intent, then
 * checks the outcome through Card's database queries. The helpers share the main and viewer
 * fields, and settle() runs after each step that queues work so the looper delivers it before the
 * assertions.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.CardEditorActivityTest.addCard;
import static com.zenvetia.bcr.worldcard.activities.CardEditorActivityTest.click;
import static com.zenvetia.bcr.worldcard.activities.CardEditorActivityTest.names;
import static com.zenvetia.bcr.worldcard.activities.CardEditorActivityTest.type;
import static com.zenvetia.bcr.worldcard.activities.CardEditorActivityTest.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CardViewerActivityTest {
	/** The viewer's id of the first phone row (list 1, entry 0). */
	private static final int PHONE_ROW = 1000001;

	/**
	 * Kept open behind the viewer so that list refreshes after an edit can be checked on it.
	 */
	private MainActivity main;
	/**
	 * Assigned only in openFromList; every test uses the viewer opened on Bob.
	 */
	private CardViewerActivity viewer;

	@Before
	public void setUp() {
		CardEditorActivityTest.prepareDevice();
		AppHost.purchase();
		main = AppHost.launch().get();
		// Alice is the only card with a phone number, which the dial test relies on; Bob has none.
		addCard(main, "Alice", "0212345678");
		addCard(main, "Bob", null);
		// Bob comes after Alice, so the viewer opens on page 1 and page 0 holds Alice.
		openFromList("Bob");
	}

	@After
	public void tearDown() {
		// The database connection is static, so each test closes it to keep the next one from
		// reusing it.
		DatabaseBase.closeDatabase();
	}

	@Test
	public void listTapShowsThatCardAndSwipingShowsTheOthers() {
		assertEquals("Bob", text(page(), R.id.textView_Name));
		// Setting the item stands in for a swipe; settle lets the pager create and bind Alice's
		// page before its name is read.
		pager().setCurrentItem(0);
		settle();
		assertEquals("Alice", text(page(), R.id.textView_Name));
	}

	@Test
	public void editedFieldIsShownInTheList() {
		// Sheet item 0 starts the editor for a result; the test must build the editor from that
		// intent itself.
		sheetItem(0);
		Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
		CardEditorActivity editor = Robolectric.buildActivity(CardEditorActivity.class, intent).setup().get();
		type(editor, CardEditorActivityTest.FIRST_NAME, "Robert");
		click(editor, R.id.frameLayout_SaveButton);

		// Saving finishes the editor; settling then lets main's list refresh, so the new name
		// shows and the old one is gone from the All group.
		assertTrue(editor.isFinishing());
		settle();
		assertNotNull(withText(main.findViewById(R.id.recyclerView_CardList), "Robert"));
		assertFalse(names(GroupDefs.DEFAULT_ID.ALL).contains("Bob"));
	}

	@Test
	public void tickedCategoryIsSavedOnDone() {
		String unfiled = viewer.getString(R.string.Com_DefaultCategory_UnFiled);
		// For a card with no category, the category row shows the Unfiled text; tapping it starts
		// the picker for a result.
		clickText(page(), unfiled);
		Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
		CategoryPickerActivity picker = Robolectric.buildActivity(CategoryPickerActivity.class, intent).setup().get();
		click(picker, R.id.frameLayout_AddButton);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(add).getView()).setText("Clients");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// a new category comes ticked; Unfiled and any other category exclude each other
		View list = picker.findViewById(R.id.recyclerView_CardList);
		// Trace: Clients starts ticked; tapping Unfiled ticks it and clears Clients; tapping
		// Clients ticks it and clears Unfiled, leaving only Clients.
		clickText(list, unfiled);
		clickText(list, "Clients");
		click(picker, R.id.frameLayout_DoneButton);

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		List<String> groups = new ArrayList<>();
		// bob() rereads the card from the database, so the groups come from what was saved, not
		// from the picker's state.
		for (GroupModel group : Card.queryGroupsOfCard(bob().mID)) {
			groups.add(group.mNameExt);
		}
		assertEquals(Arrays.asList("Clients"), groups);
	}

	@Test
	public void writtenNoteIsSaved() {
		page().findViewById(R.id.frameLayout_NoteButton).performClick();
		Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
		type(note, R.id.editText_Note, "met at the fair");
		click(note, R.id.frameLayout_SaveButton);

		assertTrue(note.isFinishing());
		// The note is read back by Bob's id, so it must have been written to the database, not
		// just shown.
		assertEquals("met at the fair", Card.queryCardNote(bob().mID));
	}

	@Test
	public void starMakesTheCardAFavourite() {
		page().findViewById(R.id.frameLayout_FavoritesButton).performClick();
		// Idling runs whatever the click queued before the favourites group is read.
		ShadowLooper.idleMainLooper();

		assertEquals("Bob", names(GroupDefs.DEFAULT_ID.FAVORITES).get(0));
	}

	@Test
	public void tappingPhoneFieldStartsDialAndIsRecorded() {
		// The phone has a dialer; a direct call is refused (no CALL_PHONE permission)
		ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
		// Registering a dialer for ACTION_DIAL with tel data and turning on checkActivities makes
		// an unresolvable intent fail, so only a dial intent can pass here.
		shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(dialer);
		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		dial.addCategory(Intent.CATEGORY_DEFAULT);
		dial.addDataScheme("tel");
		shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(dialer, dial);
		shadowOf(AppHost.app()).checkActivities(true);
		// Alice is on page 0, and PHONE_ROW exists only on a card with a phone.
		pager().setCurrentItem(0);
		settle();
		page().findViewById(PHONE_ROW).performClick();

		Intent started = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		assertEquals("tel:0212345678", started.getDataString());
		// The tap is also logged as a recent contact: the newest entry must be Alice, with the
		// action value the viewer stores for this tap.
		CardModel recent = Card.queryRecentContacts(AppHost.app()).getFirst();
		assertEquals("Alice", recent.mFirstName);
		assertEquals(1, recent.mLastAction);
	}

	@Test
	public void deletedCardIsGoneAndUpdateIsBroadcast() {
		// The id is read first because bob() throws once the card is deleted.
		String id = bob().mID;
		sheetItem(5);
		// Sheet item 5 only asks for confirmation; the dialog's positive button does the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(Card.queryCardExist(id, 1));
		assertTrue(viewer.isFinishing());
		// All broadcasts are scanned, since others may be sent; at least one update must carry
		// exactly Bob's id under card_deleted.
		boolean sent = false;
		for (Intent broadcast : shadowOf(AppHost.app()).getBroadcastIntents()) {
			if ("com.zenvetia.update".equals(broadcast.getAction()) && broadcast.hasExtra("card_deleted")) {
				assertArrayEquals(new String[] { id }, broadcast.getStringArrayExtra("card_deleted"));
				sent = true;
			}
		}
		assertTrue(sent);
	}

	@Test
	public void saveToContactsWritesARawContact() {
		// Counting before the action makes the check a difference of one rather than a fixed
		// total.
		int before = CardEditorActivityTest.Contacts.rawContacts.size();
		sheetItem(2);
		ExpandableListView accounts = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.accountexpand);
		// Clicking position 1 of the dialog's account list picks the target account; idling lets
		// the write run.
		accounts.performItemClick(null, 1, 0);
		ShadowLooper.idleMainLooper();

		assertEquals(before + 1, CardEditorActivityTest.Contacts.rawContacts.size());
		assertTrue(CardEditorActivityTest.Contacts.data.toString().contains("Bob"));
	}

	@Test
	public void reRecognisingOpensTheEditorOnTheCard() throws IOException {
		// the installed app is signed, and the card has a front image
		shadowOf(viewer.getPackageManager()).getInternalMutablePackageInfo(viewer.getPackageName()).signatures =
				new Signature[] { new Signature("3082") };
		try (FileOutputStream out = new FileOutputStream(ImageManager.getCardImagePath(bob().mID, true))) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		sheetItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Intent editor = shadowOf(viewer).getNextStartedActivityForResult().intent;
		// The mode travels in the intent, but the card itself is read from the static
		// CardEditorActivity.mCard.
		assertEquals(CardEditorActivity.CARD_EDIT_MODE.RE_RECOGNIZE_CONTACT, editor.getIntExtra(CardEditorActivity.INTENT_ID_NEW_MODE, -1));
		assertEquals(bob().mID, CardEditorActivity.mCard.mID);
	}

	@Test
	public void socialSearchOpensFacebookForTheName() {
		sheetItem(4);
		// Item 0 of the social search list opens a search URL whose query is the card's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		Intent search = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		assertEquals("https://m.facebook.com/search/top/?q=Bob", search.getDataString());
	}

	// ---- helpers ----

	/** Taps the card's row in the main list and follows the app to the viewer. */
	private void openFromList(String name) {
		clickText(main.findViewById(R.id.recyclerView_CardList), name);
		// The list starts the viewer for a result; building it from that intent gives it the card
		// id the list sent.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		viewer = Robolectric.buildActivity(CardViewerActivity.class, intent).setup().get();
		settle();
	}

	private static void settle() {
		// Idling in 100 ms steps also runs delayed tasks, and repeating it runs work that earlier
		// tasks queued.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	private static CardModel bob() {
		// Card ids are generated at insert, so Bob is found by first name among all cards; no
		// match is a test failure.
		for (CardModel card : Card.querySimpleCardList(AppHost.app(), GroupDefs.DEFAULT_ID.ALL, true)) {
			if ("Bob".equals(card.mFirstName)) {
				return card;
			}
		}
		throw new AssertionError("no Bob");
	}

	private ViewPager pager() {
		return viewer.findViewById(R.id.viewPager_CardViewer);
	}

	/** The view of the card shown in the pager. */
	private View page() {
		CardViewerPagerFragment pagerFragment = (CardViewerPagerFragment) viewer.getSupportFragmentManager()
				.findFragmentById(R.id.frameLayout_CardViewerFragment);
		// instantiateItem returns the fragment the adapter already holds for the current item, so
		// this reads the shown page.
		Fragment shown = (Fragment) pagerFragment.mCardViewerPagerAdapter.instantiateItem(pager(), pager().getCurrentItem());
		return shown.getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Clicks the row that shows the text (scrolling a list to it). */
	private static void clickText(View root, String text) {
		settle();
		View view = withText(root, text);
		// Only a RecyclerView is scrolled: each position in turn is bound until the text appears;
		// any other root is searched once.
		for (int i = 0; view == null && root instanceof RecyclerView && i < ((RecyclerView) root).getAdapter().getItemCount(); i++) {
			((RecyclerView) root).scrollToPosition(i);
			settle();
			view = withText(root, text);
		}
		assertNotNull("no " + text, view);
		// The match is usually a TextView inside the row, so parents are climbed up to the first
		// view that handles clicks.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the viewer's "more" sheet and picks an item. */
	private void sheetItem(int position) {
		page().findViewById(R.id.frameLayout_OtherButton).performClick();
		PopupWindow sheet = shadowOf(AppHost.app()).getLatestPopupWindow();
		assertTrue(sheet.isShowing());
		GridView items = sheet.getContentView().findViewById(R.id.gridView_Items);
		// The position is passed as both position and id, so sheet items are addressed by their
		// index in the grid.
		items.performItemClick(items.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
	}
}
