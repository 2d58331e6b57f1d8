/*
 * Runs the phone-contacts import and export screens end to end against an in-memory contacts
 * provider that answers for the platform's contacts authority. Each test seeds FakeContacts or the
 * app's card database. It then clicks through the screens, and follow() picks up each screen the
 * previous one started for a result and builds it from that intent. Background AsyncTasks run
 * inline and the main looper is drained after each click, so each step's work is done before the
 * next assertion. Imports are checked in the app's card tables and exports in the provider's
 * SQLite tables.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.widget.ExpandableListView;

import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsTest {
	/**
	 * Registered in setUp under ContactsContract.AUTHORITY, so the app's content resolver reads
	 * and writes this instance; tests also call it directly to seed rows and to check them.
	 */
	private FakeContacts mContacts;

	@Before
	public void setUp() {
		// Makes paused-looper AsyncTasks run on the calling thread at once, so the import and
		// export tasks have finished by the time a click returns and the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppHost.prepare();
		AppHost.purchase();
		AppHost.launch();
		// Each test gets a new provider and so a new in-memory database, because onCreate builds
		// fresh tables.
		mContacts = Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		DatabaseBase.closeDatabase();
	}

	@Test
	public void importsThePhoneContactsIntoUnfiled() {
		// Carol gets one Nickname data row on top of the four data rows addContact writes for
		// every contact.
		long carolID = mContacts.addContact("Carol", "Diaz", "+1 555 0123", "carol@example.com", "5 Elm Rd");
		mContacts.addData(carolID, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Caz");
		mContacts.addContact("Dan", "Ng", "+1 555 0456", "dan@example.com", "7 Pine Ct");

		Activity category = importAllPhoneContacts();

		// The assertions take the first card to be Carol, so they rely on the list returning her
		// before Dan; the values they read at field groups 1, 2 and 9 are her phone, email and
		// nickname.
		LinkedList<CardModel> cards = Card.querySimpleCardList(category, 100, true);
		assertEquals(2, cards.size());
		CardModel carol = Card.queryCompletedCard(category, cards.get(0).mID);
		assertEquals("Carol Diaz", carol.mDisplayName);
		assertEquals("+1 555 0123", carol.mNormalizedFields.get(1).get(0).mValue);
		assertEquals("carol@example.com", carol.mNormalizedFields.get(2).get(0).mValue);
		assertEquals("Caz", carol.mNormalizedFields.get(9).get(0).mValue);
		assertTrue(category.isFinishing());
	}

	@Test
	public void importsAPhoneContactWhoseContactIdIsNotItsRawContactId() {
		long rawID = mContacts.addContact("Erin", "Fox", "+1 555 0789", "erin@example.com", "9 Oak Ln");
		// On a phone the joined contact seldom has its raw contact's id
		ContentValues joined = new ContentValues();
		// insert set contact_id equal to the raw id, so a raw id of 1 becomes contact id 51 here;
		// the data rows get the same value so both tables still agree on the join.
		joined.put("contact_id", rawID + 50);
		mContacts.update(ContactsContract.RawContacts.CONTENT_URI, joined, "_id = ?", new String[]{String.valueOf(rawID)});
		mContacts.update(ContactsContract.Data.CONTENT_URI, joined, "raw_contact_id = ?", new String[]{String.valueOf(rawID)});

		// The card is still expected to carry Erin's name and number even though her raw id and
		// her contact id now differ.
		Activity category = importAllPhoneContacts();

		LinkedList<CardModel> cards = Card.querySimpleCardList(category, 100, true);
		assertEquals(1, cards.size());
		CardModel erin = Card.queryCompletedCard(category, cards.get(0).mID);
		assertEquals("Erin Fox", erin.mDisplayName);
		assertEquals("+1 555 0789", erin.mNormalizedFields.get(1).get(0).mValue);
	}

	@Test
	public void backTappedAfterTheCategoryScreenSavedItsStateClosesIt() {
		Robolectric.buildActivity(ImportActivity.class).setup();
		ActivityController<ImportContactCategory> category = Robolectric.buildActivity(ImportContactCategory.class).setup();
		// Android 8 and lower save the state before the screen stops, and a tap may land between
		category.pause().saveInstanceState(new Bundle());
		category.get().findViewById(R.id.frameLayout_BackButton).performClick();
		assertTrue(category.get().isFinishing());
	}

	@Test
	public void exportsTheSelectedCardsIntoPhoneContacts() throws Exception {
		// Seeds two cards through the vCard importer, then collects every card id as the export
		// screen's selection.
		VCard_IO.importVCard(AppHost.app(), null, ImportActivityTest.write("seed.vcf", ImportActivityTest.TWO_CARDS).getPath(), 100, false);
		ArrayList<String> ids = new ArrayList<>();
		for (CardModel card : Card.querySimpleCardList(AppHost.app(), 100, true)) {
			ids.add(card.mID);
		}

		Intent intent = new Intent(AppHost.app(), ExportActivity.class).putStringArrayListExtra("card_id_list", ids);
		Activity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
		// Choosing phone contacts here opens the account dialog on the same screen, not a new
		// activity.
		export.findViewById(R.id.linearLayout_PhoneContacts).performClick();
		// The phone's own account, its first category
		ExpandableListView accounts = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.accountexpand);
		accounts.performItemClick(null, 1, 0);
		// Lets the export finish and post its closing toast before the checks.
		ShadowLooper.idleMainLooper();

		assertEquals(export.getString(R.string.Tip_ExportFinished), ShadowToast.getTextOfLatestToast());
		// Only StructuredName rows are counted, one per exported card; sorting by given name fixes
		// which of the two rows comes first.
		try (Cursor names = mContacts.query(ContactsContract.Data.CONTENT_URI, new String[]{StructuredName.GIVEN_NAME},
				"mimetype = ?", new String[]{StructuredName.CONTENT_ITEM_TYPE}, StructuredName.GIVEN_NAME)) {
			assertEquals(2, names.getCount());
			names.moveToFirst();
			assertEquals("Ann", names.getString(0));
		}
		// Sorted by number, the first phone row must be the smallest exported number, +1 555 0100.
		try (Cursor phones = mContacts.query(ContactsContract.Data.CONTENT_URI, new String[]{Phone.NUMBER},
				"mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE}, Phone.NUMBER)) {
			assertTrue(phones.moveToFirst());
			assertEquals("+1 555 0100", phones.getString(0));
		}
	}

	/** Imports every phone contact into Unfiled from the import screen; returns the category screen. */
	private static Activity importAllPhoneContacts() {
		// Each later screen is reached through follow(), which needs the previous screen to have
		// started it for a result; a plain startActivity would leave no intent to read.
		Activity importScreen = Robolectric.buildActivity(ImportActivity.class).setup().get();
		importScreen.findViewById(R.id.linearLayout_PhoneContacts).performClick();
		Activity accounts = follow(importScreen, ImportContactMain.class);
		// The phone's own contacts, "all contacts"
		ExpandableListView list = accounts.findViewById(R.id.accountexpand);
		list.performItemClick(null, 1, 0);
		Activity contactList = follow(accounts, ContactListActivity.class);
		// Select marks every listed contact before Import runs; draining the looper after each
		// click lets the selection and the start of the category screen happen before the next
		// step.
		contactList.findViewById(R.id.frameLayout_SelectButton).performClick();
		ShadowLooper.idleMainLooper();
		contactList.findViewById(R.id.frameLayout_ImportButton).performClick();
		ShadowLooper.idleMainLooper();
		Activity category = follow(contactList, ImportContactCategory.class);
		// This last Import writes the cards and should finish the category screen, which the
		// caller checks.
		category.findViewById(R.id.frameLayout_ImportButton).performClick();
		ShadowLooper.idleMainLooper();
		return category;
	}

	/**
	 * Idles the looper so a pending start is recorded, takes that intent, asserts it targets the
	 * expected screen, and builds and sets up that screen from it. getNextStartedActivityForResult
	 * returns null when nothing was started for a result, so a broken flow fails here with a null
	 * pointer.
	 */
	private static Activity follow(Activity from, Class<? extends Activity> expected) {
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), next.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(expected, next).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The phone's contacts provider: raw contacts, groups and data rows in SQLite. */
	public static class FakeContacts extends ContentProvider {
		/**
		 * One database per provider instance, made in onCreate; no change notifications are sent
		 * on insert, update or delete.
		 */
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory SQLite database that lives only as long as this
			// provider.
			mDb = SQLiteDatabase.create(null);
			// Columns mirror names the app reads from the contacts provider, such as sync1 to
			// sync4, version and dirty; any other column the app writes is added by insert.
			mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0, display_name TEXT, starred INTEGER DEFAULT 0,"
					+ " version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
			mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
					+ " title TEXT, deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1, system_id TEXT, sync1 TEXT, sync2 TEXT,"
					+ " sync3 TEXT, sync4 TEXT)");
			StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT");
			// Builds data1 through data15; the CommonDataKinds constants such as Phone.NUMBER and
			// StructuredName.GIVEN_NAME are names of these dataN columns, and only data15 is a
			// BLOB.
			for (int i = 1; i <= 15; i++) {
				data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
			}
			mDb.execSQL(data.append(")").toString());
			return true;
		}

		/**
		 * Writes one raw contact and four data rows for it: name, work phone, work email and work
		 * street. The returned id is the raw id, which insert also copies into contact_id.
		 */
		long addContact(String given, String family, String phone, String email, String street) {
			ContentValues raw = new ContentValues();
			raw.put("display_name", given + " " + family);
			long id = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, raw));
			addData(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family);
			addData(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone, Phone.TYPE, String.valueOf(Phone.TYPE_WORK));
			addData(id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email, Email.TYPE, String.valueOf(Email.TYPE_WORK));
			addData(id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, street, StructuredPostal.TYPE,
					String.valueOf(StructuredPostal.TYPE_WORK));
			return id;
		}

		/**
		 * columnsAndValues alternates column name and value; an odd count makes the last pair read
		 * past the array end and throw.
		 */
		private void addData(long rawId, String mimeType, String... columnsAndValues) {
			ContentValues values = new ContentValues();
			values.put("raw_contact_id", rawId);
			values.put("mimetype", mimeType);
			for (int i = 0; i < columnsAndValues.length; i += 2) {
				values.put(columnsAndValues[i], columnsAndValues[i + 1]);
			}
			insert(ContactsContract.Data.CONTENT_URI, values);
		}

		/**
		 * Maps a contacts URI to its table by its first path segment, e.g. RawContacts.CONTENT_URI
		 * to raw_contacts and Data.CONTENT_URI to data; any appended id is ignored, so only the
		 * selection picks rows.
		 */
		private static String table(Uri uri) {
			return uri.getPathSegments().get(0);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			String table = table(uri);
			// Columns the app writes that this table lacks are added on the way
			try (Cursor columns = mDb.query(table, null, null, null, null, null, null, "0")) {
				for (String key : values.keySet()) {
					if (columns.getColumnIndex(key) < 0) {
						// The added column has no declared type, so SQLite keeps each value in the
						// type it arrives with.
						mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
					}
				}
			}
			long id = mDb.insert(table, null, values);
			// A new raw contact is its own contact, so contact_id starts equal to _id, e.g. 3 for
			// the third insert into a fresh table.
			if (table.equals("raw_contacts")) {
				mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
			} else if (table.equals("data")) {
				// A data row copies contact_id from its raw contact, so the raw contact must be
				// inserted first; with no matching raw contact the value is null.
				mDb.execSQL("UPDATE data SET contact_id = (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id"
						+ " = data.raw_contact_id) WHERE _id = ?", new Object[]{id});
			}
			// The returned URI ends in the new row id, which addContact reads back with parseId.
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return mDb.update(table(uri), values, selection, selectionArgs);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return mDb.delete(table(uri), selection, selectionArgs);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
