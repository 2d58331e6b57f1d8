package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.cardviewer.CardViewerMainTest;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardEditorActivityTest {
	/** Editor view ids as CardEditorFragment computes them (list * 1000000 + entry * 10000 + slot * 100 + flag). */
	static final int FIRST_NAME = 100;
	static final int ADD_PHONE = 1000001;
	static final int PHONE = 1005201;

	@Before
	public void setUp() {
		prepareDevice();
	}

	@After
	public void tearDown() {
		DatabaseBase.closeDatabase();
	}

	/** A new process (starts on All) on a device with a contacts provider; background tasks run at once. */
	static void prepareDevice() {
		AppHost.prepare();
		MainActivity.mGroupID = GroupDefs.DEFAULT_ID.ALL;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Contacts.rawContacts.clear();
		Contacts.data.clear();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	@Test
	public void typedNameIsSavedAsNewCardInUnfiled() {
		AppHost.purchase();
		MainActivity main = AppHost.launch().get();
		CardEditorActivity editor = openNewCard(main);
		type(editor, FIRST_NAME, "Alice");
		click(editor, R.id.frameLayout_SaveButton);

		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("Alice", names(GroupDefs.DEFAULT_ID.UNFILED).get(0));
	}

	@Test
	public void unpaidNewCardIsRefusedWithLiteWarning() {
		MainActivity main = AppHost.launch().get();
		CardEditorActivity editor = openNewCard(main);
		type(editor, FIRST_NAME, "Alice");
		click(editor, R.id.frameLayout_SaveButton);

		assertEquals(editor.getString(R.string.Prot_lite_warning), dialogMessage());
		assertFalse(editor.isFinishing());
		assertTrue(names(GroupDefs.DEFAULT_ID.ALL).isEmpty());
	}

	@Test
	public void emptyCardIsNotSavedAndEditorWarns() {
		AppHost.purchase();
		MainActivity main = AppHost.launch().get();
		CardEditorActivity editor = openNewCard(main);
		click(editor, R.id.frameLayout_SaveButton);

		assertEquals(editor.getString(R.string.Tip_CanNotSaveWithoutContent), dialogMessage());
		assertFalse(editor.isFinishing());
		assertTrue(names(GroupDefs.DEFAULT_ID.ALL).isEmpty());
	}

	@Test
	public void savedCardIsWrittenToPhoneContacts() {
		AppHost.purchase();
		MainActivity main = AppHost.launch().get();
		addCard(main, "Alice", "0212345678");

		assertEquals(1, Contacts.rawContacts.size());
		assertTrue(Contacts.data.toString(), Contacts.data.toString().contains("Alice"));
		assertTrue(Contacts.data.toString(), Contacts.data.toString().contains("0212345678"));
	}

	@Test
	public void recognisedNameKeepsTheSpaceBetweenItsWords() {
		MainActivity main = AppHost.launch().get();
		// the recognition result of a card whose name field reads "van dyke" over "ann": the field
		// count, the field's rectangle, its type, its length and its text
		String lines = "van dyke\nann";
		ParserUtil.PARSER_PARAM front = new ParserUtil.PARSER_PARAM();
		front.mResult = ("\u0001" + "\u0000\u0000\u0064\u0064" + "\u13bb" + (char) lines.length() + lines).toCharArray();
		Intent intent = new Intent(main, CardEditorActivity.class)
				.putExtra(CardEditorActivity.INTENT_ID_NEW_MODE, CardEditorActivity.CARD_EDIT_MODE.NEW_CONTACT)
				.putExtra(CardEditorActivity.INTENT_ID_PARSER_PARAM_FRONT, front);
		Robolectric.buildActivity(CardEditorActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();

		CardFieldModel name = CardEditorActivity.mCard.mNormalizedFields.get(0).get(0);
		assertEquals("Van dyke", name.mData[3]);
		assertEquals("Ann", name.mData[1]);
	}

	@Test
	public void reRecognizeEditorRestoredInANewProcessShowsTheStoredCard() {
		AppHost.purchase();
		MainActivity main = AppHost.launch().get();
		addCard(main, "Alice", null);
		String id = Card.querySimpleCardList(AppHost.app(), GroupDefs.DEFAULT_ID.ALL, true).get(0).mID;
		Intent intent = new Intent(main, CardEditorActivity.class)
				.putExtra(CardEditorActivity.INTENT_ID_CARD_ID, id)
				.putExtra(CardEditorActivity.INTENT_ID_NEW_MODE, CardEditorActivity.CARD_EDIT_MODE.RE_RECOGNIZE_CONTACT);
		CardEditorActivity.mCard = Card.queryCompletedCard(main, id);
		CardEditorActivity editor = restoredInANewProcess(intent);
		assertEquals("Alice", ((TextView) editor.findViewById(FIRST_NAME)).getText().toString());
	}

	@Test
	public void vCardEditorRestoredInANewProcessCloses() {
		MainActivity main = AppHost.launch().get();
		Intent intent = new Intent(main, CardEditorActivity.class)
				.putExtra(CardEditorActivity.INTENT_ID_NEW_MODE, CardEditorActivity.CARD_EDIT_MODE.VCARD_CONTACT);
		CardEditorActivity.mCard = new CardModel();
		assertTrue(restoredInANewProcess(intent).isFinishing());
	}

	/** The editor on the intent, its state saved, then restored after the process was killed in the background. */
	private static CardEditorActivity restoredInANewProcess(Intent intent) {
		Bundle state = new Bundle();
		Robolectric.buildActivity(CardEditorActivity.class, intent).setup().saveInstanceState(state);
		// the static card goes with the killed process
		CardEditorActivity.mCard = null;
		CardEditorActivity editor = Robolectric.buildActivity(CardEditorActivity.class, intent).setup(state).get();
		ShadowLooper.idleMainLooper();
		return editor;
	}

	@Test
	public void cancelledDeleteKeepsTheImageOfANewCard() throws Exception {
		MainActivity main = AppHost.launch().get();
		CardEditorActivity editor = openNewCard(main);
		type(editor, FIRST_NAME, "Alice");
		// the photo the camera took of the new card
		File front = new File(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true));
		CardViewerMainTest.writeJpeg(front, 80, 50);

		editor.findViewById(R.id.frameLayout_OtherButton).performClick();
		GridView items = shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.gridView_Items);
		items.performItemClick(items.getChildAt(3), 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(editor.isFinishing());
		assertTrue(front.exists());
	}

	// ---- helpers shared with CardViewerActivityTest ----

	/** The main "+" starts the editor for a new card. */
	static CardEditorActivity openNewCard(MainActivity main) {
		main.findViewById(R.id.floatingActionButton_Add).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		CardEditorActivity editor = Robolectric.buildActivity(CardEditorActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return editor;
	}

	/** Adds a card by hand through the editor, with a phone number when one is given. */
	static void addCard(MainActivity main, String firstName, String phone) {
		CardEditorActivity editor = openNewCard(main);
		type(editor, FIRST_NAME, firstName);
		if (phone != null) {
			click(editor, ADD_PHONE);
			type(editor, PHONE, phone);
		}
		click(editor, R.id.frameLayout_SaveButton);
		assertTrue(editor.isFinishing());
	}

	static void type(Activity activity, int id, String text) {
		ShadowLooper.idleMainLooper();
		TextView view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.setText(text);
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		assertTrue(view.performClick());
		ShadowLooper.idleMainLooper();
	}

	static List<String> names(int groupID) {
		List<String> names = new ArrayList<>();
		for (CardModel card : Card.querySimpleCardList(AppHost.app(), groupID, true)) {
			names.add(card.mFirstName);
		}
		return names;
	}

	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		TextView message = dialog.findViewById(android.R.id.message);
		return message.getText().toString();
	}

	/** Finds a shown view holding the text, under root. */
	static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The phone's contacts store: keeps the raw contacts and data rows written to it. */
	public static class Contacts extends ContentProvider {
		static final List<ContentValues> rawContacts = new ArrayList<>();
		static final List<ContentValues> data = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return new MatrixCursor(projection != null ? projection : new String[] { "_id" });
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			List<ContentValues> rows = uri.getPath().startsWith("/raw_contacts") ? rawContacts : data;
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
