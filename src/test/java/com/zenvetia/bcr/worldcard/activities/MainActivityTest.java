package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerAdapter;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.cardviewer.CardViewerMainTest;
import com.zenvetia.emailsignaturecomponent.ESDefine;
import com.zenvetia.emailsignaturecomponent.EmailSignatureMain;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final int CLIENTS = 8;
	private MainActivity activity;

	@Before
	public void setUp() {
		AppHost.prepare();
		// seeded through the app's own calls before it starts
		AppHost.openData();
		GroupModel clients = new GroupModel();
		clients.mID = CLIENTS;
		clients.mName = clients.mNameExt = "Clients";
		Group.insertGroup(clients);
		insert("Carl", "Zed", 100, 2);
		insert("Anna", "Bell", CLIENTS, 2);
		insert("Bert", "Cole", CLIENTS);
		activity = AppHost.launch().get();
	}

	@After
	public void tearDown() {
		DatabaseBase.closeDatabase();
	}

	private static void insert(String first, String last, int... groupIDs) {
		CardModel card = new CardModel();
		card.mID = CardModelManager.createUniqueID(10);
		CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
		name.mData[1] = first;
		name.mData[3] = last;
		card.mNormalizedFields.get(0).add(name);
		for (int id : groupIDs) {
			GroupModel group = new GroupModel();
			group.mID = id;
			card.mGroups.add(group);
		}
		Card.insertCompletedCard(AppHost.app(), card, false, false, false);
	}

	private static RecyclerView list(View root, int id) {
		RecyclerView list = (RecyclerView) root.findViewById(id);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private ArrayList<String> shownCards() {
		RecyclerView cards = list(activity.mMainFragmentPagerAdapter.mCardHolderFragment.getView(), R.id.recyclerView_CardList);
		ArrayList<String> rows = new ArrayList<String>();
		CardHolderAdapter adapter = (CardHolderAdapter) cards.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			CardHolderAdapter.Item item = adapter.getItem(i);
			if (item instanceof CardHolderAdapter.SectionItem) {
				rows.add(((CardHolderAdapter.SectionItem) item).mText);
			} else if (item instanceof CardHolderAdapter.EntryItem) {
				rows.add(((CardHolderAdapter.EntryItem) item).mPrimaryText);
			}
		}
		return rows;
	}

	@Test
	public void launcherStartListsAllCardsInIndexSections() {
		assertEquals("[A, Anna Bell, B, Bert Cole, C, Carl Zed]", shownCards().toString());
	}

	@Test
	public void recreatedScreenStillReachesItsCardList() {
		// a rotation: the pager takes its fragments back from the saved state, not from getItem
		MainActivity recreated = AppHost.launch().recreate().get();
		ViewPager pager = (ViewPager) recreated.findViewById(R.id.viewPager_Main);
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 800);
		ShadowLooper.idleMainLooper();
		assertNotNull(recreated.mMainFragmentPagerAdapter.mCardHolderFragment);
		assertSame(recreated, recreated.mMainFragmentPagerAdapter.mCardHolderFragment.getActivity());
	}

	@Test
	public void pickingACategoryInTheLeftDrawerShowsOnlyItsCards() {
		RecyclerView drawer = list(activity.mLeftFrame, R.id.recyclerView_FieldList);
		LeftDrawerAdapter adapter = (LeftDrawerAdapter) drawer.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (adapter.getItemViewType(i) == LeftDrawerAdapter.TYPE_ENTRY && adapter.getGroupID(i) == CLIENTS) {
				((LeftDrawerAdapter.ViewHolder) drawer.findViewHolderForAdapterPosition(i)).mContainer.performClick();
			}
		}
		ShadowLooper.idleMainLooper();
		assertEquals(CLIENTS, MainActivity.mGroupID);
		assertEquals("[A, Anna Bell, B, Bert Cole]", shownCards().toString());
	}

	@Test
	public void favouritesTabShowsFavouritesInTheirStoredOrder() {
		LinkedList<CardModel> order = Card.queryFavoritesInOrder(activity);
		LinkedList<CardModel> reversed = new LinkedList<CardModel>();
		reversed.add(order.get(1));
		reversed.add(order.get(0));
		Card.updateFavoritesOrder(reversed);
		activity.reloadCardHolders(false, true, false, false);
		activity.findViewById(R.id.textView_TabFavorites).performClick();
		ShadowLooper.idleMainLooper();
		RecyclerView favourites = list(activity.mMainFragmentPagerAdapter.mFavoritesFragment.getView(), R.id.recyclerView_CardList);
		FavoritesAdapter adapter = (FavoritesAdapter) favourites.getAdapter();
		assertEquals(reversed.get(0).mID, ((FavoritesAdapter.EntryItem) adapter.getItem(0)).mCardID);
		assertEquals(reversed.get(1).mID, ((FavoritesAdapter.EntryItem) adapter.getItem(1)).mCardID);
	}

	@Test
	public void longPressOnAFavouritesActionButtonOnlyOpensTheActionSheet() {
		activity.findViewById(R.id.textView_TabFavorites).performClick();
		ShadowLooper.idleMainLooper();
		RecyclerView favourites = list(activity.mMainFragmentPagerAdapter.mFavoritesFragment.getView(), R.id.recyclerView_CardList);
		View button = ((FavoritesAdapter.ViewHolder) favourites.findViewHolderForAdapterPosition(0)).mImageViewActionButton;
		int toasts = ShadowToast.shownToastCount();
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		// The press opened the sheet for choosing the action; letting go must not run the
		// action as well (a call, which for a card without a phone shows a toast)
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void aTapThroughTheWindowOnTheFavouritesTabShowsThatTab() {
		View tab = activity.findViewById(R.id.textView_TabFavorites);
		int[] at = new int[2];
		tab.getLocationInWindow(at);
		float x = at[0] + tab.getWidth() / 2f;
		float y = at[1] + tab.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager_Main)).getCurrentItem());
	}

	@Test
	public void settingsEntryOfTheRightDrawerStartsSettings() {
		RecyclerView drawer = list(activity.getWindow().getDecorView(), R.id.recyclerView_RightDrawer);
		int settings = drawer.getAdapter().getItemCount() - 1;
		drawer.findViewHolderForAdapterPosition(settings).itemView.findViewById(R.id.frameLayout_Container).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		while (started != null && !started.getComponent().getClassName().equals(SettingActivity.class.getName())) {
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void importButtonStartsTheImportScreen() {
		activity.findViewById(R.id.button_Import).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		while (started != null && !started.getComponent().getClassName().equals(ImportActivity.class.getName())) {
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void emailSignatureFromTheCardListOpensTheEditorWithItsText() throws InterruptedException {
		activity.mMainFragmentPagerAdapter.mCardHolderFragment.getView().findViewById(R.id.floatingActionButton_Signature).performClick();
		Intent signature = shadowOf(activity).getNextStartedActivity();
		while (!signature.getComponent().getClassName().equals(EmailSignatureMain.class.getName())) {
			signature = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(activity.getApplicationInfo().dataDir + "/", signature.getStringExtra(ESDefine.Pref.DATABASEPATH));
		// the signature screen itself: its parser stand-in recognises nothing, so it answers FAIL with the text
		EmailSignatureMain screen = Robolectric.buildActivity(EmailSignatureMain.class, signature).setup().get();
		((EditText) screen.findViewById(R.id.esignature_context)).setText("Ann Lee\nAcme");
		screen.findViewById(R.id.linearlayout_recognize).performClick();
		CardViewerMainTest.settle(() -> screen.isFinishing());
		shadowOf(activity).receiveResult(signature, android.app.Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(CardEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("Ann Lee\nAcme", editor.getStringExtra(CardEditorActivity.INTENT_ID_E_SIGNATURE_STRING));
		assertNull(editor.getSerializableExtra(CardEditorActivity.INTENT_ID_PARSER_PARAM_FRONT));

		// a recognised signature reaches the editor as its parse result
		char[] parsed = "Ann Lee".toCharArray();
		Intent success = new Intent().putExtra(ESDefine.Pref.JUDGECODEID, ESDefine.ReturnCode.SUCCESS)
				.putExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING, "Ann Lee\nAcme").putExtra(ESDefine.Pref.IDENTRESULT, parsed);
		shadowOf(activity).receiveResult(signature, android.app.Activity.RESULT_OK, success);
		editor = shadowOf(activity).getNextStartedActivity();
		ParserUtil.PARSER_PARAM front = (ParserUtil.PARSER_PARAM) editor.getSerializableExtra(CardEditorActivity.INTENT_ID_PARSER_PARAM_FRONT);
		assertEquals(2, front.mCardType);
		assertArrayEquals(parsed, front.mResult);
		assertFalse(editor.hasExtra(CardEditorActivity.INTENT_ID_E_SIGNATURE_STRING));
	}

	@Test
	public void recognisedSignatureNameBecomesTheNewCardsName() {
		activity.mMainFragmentPagerAdapter.mCardHolderFragment.getView().findViewById(R.id.floatingActionButton_Signature).performClick();
		Intent signature = shadowOf(activity).getNextStartedActivity();
		while (!signature.getComponent().getClassName().equals(EmailSignatureMain.class.getName())) {
			signature = shadowOf(activity).getNextStartedActivity();
		}
		// the signature parser's result: one name field given as ';' parts, part 1 the first name
		// and part 3 the last name
		String parts = "x;Ann;y;Lee";
		char[] parsed = ("\u0001" + "\u13c7" + (char) parts.length() + parts).toCharArray();
		Intent success = new Intent().putExtra(ESDefine.Pref.JUDGECODEID, ESDefine.ReturnCode.SUCCESS)
				.putExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING, "Ann Lee").putExtra(ESDefine.Pref.IDENTRESULT, parsed);
		shadowOf(activity).receiveResult(signature, android.app.Activity.RESULT_OK, success);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		Robolectric.buildActivity(CardEditorActivity.class, editor).setup();
		ShadowLooper.idleMainLooper();

		CardFieldModel name = CardEditorActivity.mCard.mNormalizedFields.get(0).get(0);
		assertEquals("Ann", name.mData[1]);
		assertEquals("Lee", name.mData[3]);
	}
}
