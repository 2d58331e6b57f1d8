/*
 * Robolectric tests that drive the app's search, selection, unverified, recent, duplicate,
 * category, favourite-order and cover flow screens the way a user would. Each test seeds cards
 * straight into the database with card, build and insert, then launches MainActivity through
 * AppHost. It clicks views and passes intents between screens with start and returnResult, idling
 * the main looper after each step so posted work runs. setUp makes async tasks run inline and
 * resets the static MainActivity.mGroupID, and tearDown closes the shared database. Assertions
 * read either the names drawn in a list or rows queried back through Card and Group.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowAdapter;
import com.zenvetia.bcr.worldcard.interfaces.groupeditor.GroupEditorFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Search, advanced search, selection, unverified, recent, duplicates, categories, favourites order, cover flow. */
@RunWith(RobolectricTestRunner.class)
public class FindAndOrganiseTest {
	/**
	 * Runs before every test, so each test starts with a purchased app, inline async work and the
	 * group filter set to all cards.
	 */
	@Before
	public void setUp() {
		AppHost.prepare();
		// With this executor, any AsyncTask started by a click has finished by the time the click
		// helper returns; one test swaps it out for a while.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppHost.purchase();
		MainActivity.mGroupID = GroupDefs.DEFAULT_ID.ALL;
		// the folders and database the app opens at its start, for the cards seeded before it
		AppHost.openData();
	}

	@After
	public void tearDown() {
		// Closes the database after every test, pairing with the openData call in setUp.
		DatabaseBase.closeDatabase();
	}

	@Test
	public void quickSearchFindsOneCardAndNoHitShowsNothing() {
		card("Alice", "Acme", null);
		card("Bob", "Bolt", null);
		card("Carol", "Core", null);
		SearchContactsActivity search = openSearch(AppHost.launch().get());

		// Of the three seeded names only Alice begins with "Ali", so the list holds exactly one
		// row.
		type(search, "Ali");
		assertEquals(Arrays.asList("Alice"), rows(search, R.id.recyclerView_CardList));

		type(search, "Zed");
		assertEquals(0, rows(search, R.id.recyclerView_CardList).size());
		// With no hits the select button opens nothing and shows a toast instead, which is read
		// back as the latest toast text.
		click(search, R.id.frameLayout_SelectButton);
		assertEquals(search.getString(R.string.Tip_NoCard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quickSearchMatchesTheOtherKanaAndChineseScript() {
		card("たなか", null, null);
		card("陳", null, null);
		card("Bob", null, null);
		SearchContactsActivity search = openSearch(AppHost.launch().get());

		// The card is stored in hiragana and searched in katakana, and the next card is stored in
		// the traditional form and searched in the simplified one.
		type(search, "タナカ");
		assertEquals(Arrays.asList("たなか"), rows(search, R.id.recyclerView_CardList));
		type(search, "陈");
		assertEquals(Arrays.asList("陳"), rows(search, R.id.recyclerView_CardList));
	}

	@Test
	public void advancedSearchByCompanyAndCreationDate() {
		// Only Alice meets both conditions: Anna is at Acme but was created in 2023, and Bob falls
		// inside the dates but works at Bolt.
		card("Alice", "Acme", "2020-01-10T09:00:00Z");
		card("Anna", "Acme", "2023-05-10T09:00:00Z");
		card("Bob", "Bolt", "2020-01-12T09:00:00Z");
		SearchContactsActivity search = openSearch(AppHost.launch().get());
		AdvancedSearchContactsActivity advanced = advancedByCompany(search, "Acme");

		AdvancedSearchDateActivity date = start(advanced, R.id.textView_date_Condition_Container, AdvancedSearchDateActivity.class);
		// DatePicker months are zero-based, so 0 is January and the range runs from 1 to 31
		// January 2020.
		pickDate(date, R.id.frameLayout_date_start_Container, 2020, 0, 1);
		pickDate(date, R.id.frameLayout_date_end_Container, 2020, 0, 31);
		click(date, R.id.frameLayout_DoneButton);
		// The date result must reach the advanced screen before its own done button builds the
		// search.
		returnResult(advanced, date);

		click(advanced, R.id.frameLayout_DoneButton);
		// Returning the advanced result to the search screen runs the search, and inline async
		// work makes it finish here.
		returnResult(search, advanced);
		assertEquals(Arrays.asList("Alice"), rows(search, R.id.recyclerView_CardList));
	}

	@Test
	public void keywordTypedDuringAnAdvancedSearchIsSearchedAfterIt() {
		card("Alice", "Acme", null);
		card("Bob", "Bolt", null);
		SearchContactsActivity search = openSearch(AppHost.launch().get());
		AdvancedSearchContactsActivity advanced = advancedByCompany(search, "Acme");
		click(advanced, R.id.frameLayout_DoneButton);

		// the advanced search starts, and "Bob" is typed before its work is done
		List<Runnable> running = new ArrayList<>();
		// Collecting the runnables instead of running them holds the advanced search unfinished
		// while the keyword is typed.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		returnResult(search, advanced);
		((EditText) search.findViewById(R.id.search_context)).setText("Bob");
		// The inline executor is restored before the held work runs, so any task it starts also
		// runs at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		running.get(0).run();
		// Idling two seconds lets the delayed keyword search run after the advanced search has
		// ended; only Bob may then be shown, not the Acme result.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

		assertEquals(Arrays.asList("Bob"), rows(search, R.id.recyclerView_CardList));
	}

	/** The advanced search screen with one condition: the company is the given text. */
	private static AdvancedSearchContactsActivity advancedByCompany(SearchContactsActivity search, String company) {
		// Opens the advanced screen from the search screen's advanced button.
		AdvancedSearchContactsActivity advanced = start(search, R.id.frameLayout_AdvancedButton, AdvancedSearchContactsActivity.class);
		// company is the second field of the add-condition list
		click(advanced, R.id.frameLayout_contact_Container);
		// Index 1 picks the second item of the dialog's list.
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		// The list is laid out so its row views exist before the value field is looked up in it.
		layout(advanced.findViewById(R.id.listView_contact_ItemList));
		((EditText) advanced.findViewById(R.id.editText_Value)).setText(company);
		return advanced;
	}

	@Test
	public void selectingTwoCardsAndDeletingThem() {
		CardModel alice = card("Alice", "Acme", null);
		CardModel alan = card("Alan", "Able", null);
		CardModel bob = card("Bob", "Bolt", null);
		SearchContactsActivity search = openSearch(AppHost.launch().get());
		// "Al" matches Alice and Alan but not Bob, so the selection screen lists two cards.
		type(search, "Al");
		SelectingActivity selecting = start(search, R.id.frameLayout_SelectButton, SelectingActivity.class);

		// Laying out the list creates its row views, which a list never attached to a window would
		// otherwise lack.
		RecyclerView list = layout(selecting.findViewById(R.id.recyclerView_CardList));
		// the rows' containers take their positions as ids
		((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
		((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
		click(selecting, R.id.frameLayout_OtherButton);
		// The Other button shows a popup that is attached to no activity, so it is read from the
		// application's shadow.
		PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.textView_Delete).performClick();
		// Accepts the confirmation dialog that deletion shows.
		confirm();

		assertFalse(Card.queryCardExist(alice.mID, GroupDefs.DEFAULT_ID.ALL));
		assertFalse(Card.queryCardExist(alan.mID, GroupDefs.DEFAULT_ID.ALL));
		assertTrue(Card.queryCardExist(bob.mID, GroupDefs.DEFAULT_ID.ALL));
		// After deleting, the selection screen finishes itself.
		assertTrue(selecting.isFinishing());
	}

	@Test
	public void cardSavedFromUnverifiedLeavesThatList() {
		// build counts Unverified as not filed, so these cards also get Unfiled.
		card("Una", null, null, GroupDefs.DEFAULT_ID.UNVERIFIED);
		card("Uri", null, null, GroupDefs.DEFAULT_ID.UNVERIFIED);
		card("Vic", null, null);
		// the user keeps saved cards out of the phone's contacts
		AppPreferenceManager.setExportToContact(AppHost.app(), false);
		// Drawer entry 1 opens the unverified list, which holds the two Unverified cards but not
		// Vic.
		UnverifiedContactsActivity unverified = openDrawerEntry(AppHost.launch().get(), 1, UnverifiedContactsActivity.class);
		assertEquals(Arrays.asList("Una", "Uri"), rows(unverified, R.id.recyclerView_CardList));

		RecyclerView list = layout(unverified.findViewById(R.id.recyclerView_CardList));
		// Opens the editor from the first row, which is Una.
		CardEditorActivity editor = start(unverified, list.getChildAt(0).findViewById(R.id.frameLayout_Container), CardEditorActivity.class);
		click(editor, R.id.frameLayout_SaveButton);
		// The editor's result makes the unverified list reload; with export to contacts off, the
		// save asks nothing.
		returnResult(unverified, editor);

		assertEquals(Arrays.asList("Uri"), rows(unverified, R.id.recyclerView_CardList));
	}

	@Test
	public void recentContactsAreOrderedByLastAction() {
		CardModel alice = card("Alice", null, null);
		card("Bob", null, null);
		CardModel carol = card("Carol", null, null);
		// The sleep between the two updates makes the stored times differ. Bob has no last action
		// and is not listed, and Carol's later action puts her first.
		Card.updateLastAction(alice.mID, 1);
		sleep(1100);
		Card.updateLastAction(carol.mID, 2);
		RecentContactsActivity recent = openDrawerEntry(AppHost.launch().get(), 4, RecentContactsActivity.class);

		assertEquals(Arrays.asList("Carol", "Alice"), rows(recent, R.id.recyclerView_CardList));
	}

	@Test
	public void sameNamedCardsAreFoundAndMergedIntoOne() {
		card("Dana", "Acme", "2020-01-10T09:00:00Z");
		card("Dana", "Bolt", "2021-01-10T09:00:00Z");
		card("Eve", "Core", null);
		// Drawer entry 3 opens the duplicates screen, which pairs the two cards named Dana and
		// leaves Eve out.
		DuplicatedContactsActivity duplicates = openDrawerEntry(AppHost.launch().get(), 3, DuplicatedContactsActivity.class);
		assertEquals(Arrays.asList("Dana", "Dana"), rows(duplicates, R.id.recyclerView_CardList));

		// The done button merges each group of duplicates once the dialog is confirmed.
		click(duplicates, R.id.frameLayout_doneButton);
		confirm();

		List<String> names = new ArrayList<>();
		List<String> companies = new ArrayList<>();
		for (CardModel card : Card.querySimpleCardList(AppHost.app(), GroupDefs.DEFAULT_ID.ALL, true)) {
			names.add(card.mFirstName);
			// Field list 3 holds organisations, with the company text in mData[1], as build stores
			// it. The merged Dana must carry both Acme and Bolt, and Eve keeps Core.
			for (CardFieldModel org : Card.queryCompletedCard(AppHost.app(), card.mID).mNormalizedFields.get(3)) {
				companies.add(org.mData[1]);
			}
		}
		// Sorted because the order of the merged fields is not fixed.
		Collections.sort(companies);
		assertEquals(Arrays.asList("Dana", "Eve"), names);
		assertEquals(Arrays.asList("Acme", "Bolt", "Core"), companies);
		assertTrue(duplicates.isFinishing());
	}

	@Test
	public void mergedCardKeepsTheFavouriteOfTheOtherCard() {
		// the user's second category, after the built-in groups up to Unfiled (100)
		GroupModel clients = new GroupModel();
		clients.mID = 102;
		clients.mName = "Clients";
		clients.mNameExt = "Clients";
		assertTrue(Group.insertGroup(clients));
		// This card gets Favourites plus Unfiled from build, while the later card gets only
		// Clients.
		card("Dana", "Acme", "2020-01-10T09:00:00Z", GroupDefs.DEFAULT_ID.FAVORITES);
		// Sleeps past a whole second so the second card's stored edit time is later.
		sleep(1100);
		// the last edited card is the one the other is merged into
		CardModel kept = card("Dana", "Bolt", "2021-01-10T09:00:00Z", clients.mID);
		DuplicatedContactsActivity duplicates = openDrawerEntry(AppHost.launch().get(), 3, DuplicatedContactsActivity.class);
		click(duplicates, R.id.frameLayout_doneButton);
		confirm();

		List<Integer> groups = new ArrayList<>();
		for (GroupModel group : Card.queryGroupsOfCard(kept.mID)) {
			groups.add(group.mID);
		}
		// The failure message lists the groups found, and the merged card must hold both
		// Favourites and Clients.
		assertTrue(groups.toString(), groups.contains(GroupDefs.DEFAULT_ID.FAVORITES) && groups.contains(clients.mID));
	}

	@Test
	public void duplicateCardsAreFoundAndAllButTheLastEditedDeleted() {
		// Built but not yet inserted, so a field can be added before it is stored.
		CardModel older = build("Dana", "Acme", null);
		// a web address is no part of the comparison
		CardFieldModel web = CardModelManager.createDefaultNormalizedField(5);
		web.mValue = "dana.example.com";
		older.mNormalizedFields.get(5).add(web);
		insert(older);
		// Sleeps past a second so the card below is the last edited one.
		sleep(1100);
		CardModel newer = card("Dana", "Acme", null);
		// Drawer entry 2 also opens the duplicates screen, which is switched below to its Delete
		// tab.
		DuplicatedContactsActivity duplicates = openDrawerEntry(AppHost.launch().get(), 2, DuplicatedContactsActivity.class);
		// the Delete tab
		ViewGroup tabs = (ViewGroup) ((ViewGroup) duplicates.findViewById(R.id.slidingTab_Main)).getChildAt(0);
		// The second child of the tab strip is the Delete tab.
		assertTrue(tabs.getChildAt(1).performClick());
		// Idles one second so the timed work of the page change runs.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		// the frame drawn when the page's scroll has ended
		duplicates.findViewById(R.id.viewPager_Main).computeScroll();

		click(duplicates, R.id.frameLayout_doneButton);
		confirm();

		assertFalse(Card.queryCardExist(older.mID, GroupDefs.DEFAULT_ID.ALL));
		// kept as it was, nothing merged into it
		assertEquals(0, Card.queryCompletedCard(AppHost.app(), newer.mID).mNormalizedFields.get(5).size());
	}

	@Test
	public void renamingACategoryAndDeletingOneMovesItsCardsToUnfiled() {
		MainActivity main = AppHost.launch().get();
		GroupEditorActivity editor = start(main, R.id.tips_leftdrawer_categoryeditor_button, GroupEditorActivity.class);
		// The add button opens a naming dialog, which enterInDialog fills in and confirms.
		click(editor, R.id.frameLayout_AddButton);
		enterInDialog("Clients");
		// The new category is the last item of the editor's static editable list.
		GroupModel clients = GroupEditorFragment.mEditableGroupList.get(GroupEditorFragment.mEditableGroupList.size() - 1);
		// The card is filed in the new category only, so Unfiled is not added to it.
		CardModel alice = card("Alice", null, null, clients.mID);

		ListView list = layout(editor.findViewById(R.id.listView_ItemList));
		// The new category's row is the last child of the laid-out list.
		View row = list.getChildAt(list.getCount() - 1);
		row.findViewById(R.id.textView_GroupName).performClick();
		enterInDialog("Partners");
		assertEquals("Partners", Group.queryGroup(clients.mID).mNameExt);

		// Lays the list out again so its rows show the state after the rename.
		layout(list);
		list.getChildAt(list.getCount() - 1).findViewById(R.id.click_remove).performClick();
		confirm();
		assertNull(Group.queryGroup(clients.mID));
		ArrayList<GroupModel> groups = Card.queryGroupsOfCard(alice.mID);
		// Deleting the category leaves the card in exactly one group, which is Unfiled.
		assertEquals(1, groups.size());
		assertEquals(GroupDefs.DEFAULT_ID.UNFILED, groups.get(0).mID);
	}

	@Test
	public void draggingAFavouriteChangesTheStoredOrder() {
		// Favourites are stored in insertion order, which the first check confirms.
		card("Anna", null, null, GroupDefs.DEFAULT_ID.FAVORITES);
		card("Bert", null, null, GroupDefs.DEFAULT_ID.FAVORITES);
		card("Cleo", null, null, GroupDefs.DEFAULT_ID.FAVORITES);
		MainActivity main = AppHost.launch().get();
		View favourites = main.mMainFragmentPagerAdapter.mFavoritesFragment.getView();
		FavoritesEditorActivity editor = start(main, favourites.findViewById(R.id.floatingActionButton_Sort), FavoritesEditorActivity.class);
		assertEquals(Arrays.asList("Anna", "Bert", "Cleo"), favouriteOrder());

		ListView list = layout(editor.findViewById(R.id.listView_ItemList));
		View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
		View target = list.getChildAt(2);
		// The press lands on the centre of the first row's drag handle. Its position is the row's
		// offset in the list plus the handle's offset in the row.
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0).getLeft() + handle.getLeft() + handle.getWidth() / 2, list.getChildAt(0).getTop() + handle.getTop() + handle.getHeight() / 2);
		// Moves to the centre of the third row, so Anna goes from position 0 to position 2 and the
		// order becomes Bert, Cleo, Anna.
		touch(list, MotionEvent.ACTION_MOVE, list.getWidth() / 2, target.getTop() + target.getHeight() / 2);
		touch(list, MotionEvent.ACTION_UP, list.getWidth() / 2, target.getTop() + target.getHeight() / 2);
		// Runs the work posted by the drop, after which the new order is read back from the
		// database.
		ShadowLooper.idleMainLooper();

		assertEquals(Arrays.asList("Bert", "Cleo", "Anna"), favouriteOrder());
	}

	@Test
	public void landscapeShowsCoverFlowAndTappingACoverOpensThatCard() {
		card("Anna", null, null);
		card("Bert", null, null);
		card("Cleo", null, null);
		// Landscape is set before launch, so MainActivity starts the cover flow screen instead of
		// staying on its own.
		RuntimeEnvironment.setQualifiers("+land");
		MainActivity main = AppHost.launch().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CoverFlowActivity.class.getName(), intent.getComponent().getClassName());
		// The controller is kept so the orientation change can be sent to the same activity later.
		ActivityController<CoverFlowActivity> controller = Robolectric.buildActivity(CoverFlowActivity.class, intent).setup();
		CoverFlowActivity coverFlow = controller.get();
		ShadowLooper.idleMainLooper();

		ViewGroup covers = layout(coverFlow.findViewById(R.id.coverFlow));
		View cover = covers.getChildAt(1);
		// Subtracting the scroll offset turns the cover's layout position into the point where it
		// is shown. The tap hits the centre of cover 1, the second card.
		int x = cover.getLeft() - covers.getScrollX() + cover.getWidth() / 2;
		int y = cover.getTop() + cover.getHeight() / 2;
		touch(covers, MotionEvent.ACTION_DOWN, x, y);
		touch(covers, MotionEvent.ACTION_UP, x, y);

		Intent viewer = shadowOf(coverFlow).getNextStartedActivityForResult().intent;
		assertEquals(CardViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// A value of -1 would mean the extra is missing.
		int position = viewer.getIntExtra(CardViewerActivity.INTENT_ID_CLICK_POSITION, -1);
		// The card id behind adapter item 1, which is the cover that was tapped.
		String tapped = ((CoverFlowAdapter.EntryItem) ((CoverFlowAdapter) ((android.widget.AdapterView<?>) covers).getAdapter()).getItemCard(1)).mCardID;
		assertEquals("Bert", Card.querySimpleCard(AppHost.app(), tapped).mFirstName);
		// The viewer's position must index the same card in its static list.
		assertEquals(tapped, CardViewerActivity.mCustomSimpleCardList.get(position).mID);

		// turned back to portrait
		RuntimeEnvironment.setQualifiers("+port");
		// Back in portrait, the configuration change makes the cover flow screen finish itself.
		controller.configurationChange();
		assertTrue(coverFlow.isFinishing());
	}

	// ---- helpers ----

	/** A card typed into the app: first name, company, creation time, groups (Unfiled if none but tags). */
	private static CardModel card(String first, String company, String created, int... groups) {
		// Returns the stored model so tests can use its mID.
		return insert(build(first, company, created, groups));
	}

	private static CardModel build(String first, String company, String created, int... groups) {
		CardModel card = new CardModel();
		// Each card gets a new id from createUniqueID, so equal names never clash.
		card.mID = CardModelManager.createUniqueID(10);
		// A null time leaves the creation time unset; tests that filter by date pass ISO-8601 UTC
		// strings.
		card.mCreatedTime = created;
		CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
		// Field list 0 holds the name, with the first name in mData[1], which the lists later show
		// as mFirstName.
		name.mData[1] = first;
		card.mNormalizedFields.get(0).add(name);
		if (company != null) {
			CardFieldModel org = CardModelManager.createDefaultNormalizedField(3);
			org.mData[1] = company;
			card.mNormalizedFields.get(3).add(org);
		}
		// A card with no groups, or only Unverified and Favourites, also gets Unfiled. For example
		// FAVORITES gives [Favourites, Unfiled], while 102 gives [102] alone.
		boolean filed = false;
		for (int id : groups) {
			GroupModel group = new GroupModel();
			group.mID = id;
			card.mGroups.add(group);
			filed |= id != GroupDefs.DEFAULT_ID.UNVERIFIED && id != GroupDefs.DEFAULT_ID.FAVORITES;
		}
		if (!filed) {
			GroupModel unfiled = new GroupModel();
			unfiled.mID = GroupDefs.DEFAULT_ID.UNFILED;
			card.mGroups.add(unfiled);
		}
		return card;
	}

	private static CardModel insert(CardModel card) {
		// Fails the test at once if the card cannot be stored.
		assertTrue(Card.insertCompletedCard(AppHost.app(), card, false, true, false));
		return card;
	}

	private static SearchContactsActivity openSearch(MainActivity main) {
		// The search button sits on the card holder fragment's view, not on the activity's own
		// layout.
		return start(main, main.mMainFragmentPagerAdapter.mCardHolderFragment.getView().findViewById(R.id.floatingActionButton_Search), SearchContactsActivity.class);
	}

	/** Types into the search field and lets the delayed search run. */
	private static void type(SearchContactsActivity search, String text) {
		((EditText) search.findViewById(R.id.search_context)).setText(text);
		// Idles two seconds so the search, run a while after typing, runs now.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
	}

	private static <T extends Activity> T start(Activity from, int viewID, Class<T> type) {
		return start(from, from.findViewById(viewID), type);
	}

	/** Clicks the view and starts the screen it asks for. */
	private static <T extends Activity> T start(Activity from, View view, Class<T> type) {
		// performClick returns false when the view has no click listener, which fails the test.
		assertTrue(view.performClick());
		ShadowLooper.idleMainLooper();
		// Robolectric only records the intent, so the helper builds the next screen from it. Only
		// screens started for a result are found this way.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The right drawer entry in RightDrawerAdapter's order. */
	private static <T extends Activity> T openDrawerEntry(MainActivity main, int entry, Class<T> type) {
		// Laid out so that view holders exist for findViewHolderForAdapterPosition.
		RecyclerView drawer = layout(main.findViewById(R.id.recyclerView_RightDrawer));
		RightDrawerAdapter adapter = (RightDrawerAdapter) drawer.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Rows of other view types are skipped; positionToTypePosition gives a row's index
			// among entries only, which is how entry is counted.
			if (adapter.getItemViewType(i) == RightDrawerAdapter.TYPE_ENTRY && adapter.positionToTypePosition(i) == entry) {
				return start(main, ((RightDrawerAdapter.ViewHolder) drawer.findViewHolderForAdapterPosition(i)).mContainer, type);
			}
		}
		// No entry row had that index.
		throw new AssertionError("no entry " + entry);
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void returnResult(Activity caller, Activity finished) {
		// The finished screen must have called finish; its own intent is what the caller's shadow
		// uses to match the result.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		ShadowLooper.idleMainLooper();
	}

	/** The positive button of the dialog shown last. */
	private static void confirm() {
		// android.R.id.button1 is the positive button of a platform dialog.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick());
		ShadowLooper.idleMainLooper();
	}

	private static void enterInDialog(String text) {
		((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class)).setText(text);
		confirm();
	}

	private static void pickDate(Activity activity, int field, int year, int month, int day) {
		click(activity, field);
		((DatePicker) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class)).updateDate(year, month, day);
		confirm();
	}

	/** Lets a second pass on the clock, the step of the stored times. */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Depth-first search that returns the first view of the type in preorder, or null if there is
	 * none.
	 */
	private static View find(View root, Class<?> type) {
		if (type.isInstance(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V layout(View view) {
		// An exact size of 480 by 1600 lets lists build their children without a window. Only rows
		// that fit inside those 1600 pixels exist afterwards.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 1600);
		return (V) view;
	}

	/** First names shown in a card list, top to bottom. */
	private static List<String> rows(Activity activity, int listID) {
		// Idles first so pending adapter updates are drawn before the rows are read.
		ShadowLooper.idleMainLooper();
		RecyclerView list = layout(activity.findViewById(listID));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.textView_PrimaryTextLeft);
			TextView section = list.getChildAt(i).findViewById(R.id.textView_Text);
			// Rows whose textView_Text is visible are skipped, so only card names are returned and
			// in screen order.
			if (name != null && (section == null || section.getVisibility() != View.VISIBLE)) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	private static List<String> favouriteOrder() {
		List<String> names = new ArrayList<>();
		// The stored favourite order, read from the database rather than from the screen.
		for (CardModel card : Card.queryFavoritesInOrder(AppHost.app())) {
			names.add(card.mFirstName);
		}
		return names;
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta keys held.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is given back to the pool after dispatch, as MotionEvent.obtain expects.
		event.recycle();
	}
}
