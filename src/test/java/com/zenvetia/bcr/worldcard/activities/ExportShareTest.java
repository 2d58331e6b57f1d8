/*
 * Robolectric tests of the export, share and import screens. Each test starts with two cards from
 * ImportActivityTest's vCard, exports them through ExportActivity to local storage in one format,
 * then reads the file back as text, as zip entries or by importing it again. AsyncTask work runs
 * on the calling thread, so idling the looper after a click is enough for its result. exportAs and
 * importFromLocalStorage drive the screens by their views; the tests then check the database
 * through Card queries or with SQLite directly.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.zenvetia.bcr.worldcard.defs.CardFieldDefs;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ExportShareTest {
	/**
	 * The application the tests use for strings, the file provider and the database.
	 */
	private final Application app = AppHost.app();
	/**
	 * IDs of the cards each export sends in card_id_list; a test that adds a card appends its ID
	 * so that card is exported too.
	 */
	private ArrayList<String> mCardIDs = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run on the calling thread, so an export or import has finished once the
		// click's looper work ends.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppHost.prepare();
		// Marked purchased, so the lite check does not limit new cards or imports.
		AppHost.purchase();
		AppHost.launch();
		// Two cards in the database, as a vCard import leaves them
		VCard_IO.importVCard(app, null, ImportActivityTest.write("seed.vcf", ImportActivityTest.TWO_CARDS).getPath(), 100, false);
		// The vCard import filed the cards in group 100; exactly two must be there.
		for (CardModel card : Card.querySimpleCardList(app, 100, true)) {
			mCardIDs.add(card.mID);
		}
		assertEquals(2, mCardIDs.size());
	}

	@After
	public void tearDown() {
		// The database connection is static: the next test opens its own database
		DatabaseBase.closeDatabase();
	}

	@Test
	public void exportedWcxfImportsTheSameCardsBack() throws Exception {
		File wcxf = exportAs(R.id.frameLayout_ShareWCXF, FileManager.WCXF_PATH, ".wcxf")[0];
		for (String id : mCardIDs) {
			Card.deleteCompletedCard(id);
		}
		// Group 1 is empty after the deletes, so the cards found later can only come from the
		// file.
		assertEquals(0, Card.querySimpleCardList(app, 1, true).size());

		importFromLocalStorage(wcxf);

		LinkedList<CardModel> cards = Card.querySimpleCardList(app, 100, true);
		assertEquals(2, cards.size());
		CardModel ann = Card.queryCompletedCard(app, cards.get(0).mID);
		assertEquals("Ann Lee", ann.mDisplayName);
		// Field list 1 holds the phones and list 2 the e-mails, as these checks read them.
		assertEquals("+1 555 0100", ann.mNormalizedFields.get(1).get(0).mValue);
		assertEquals("ann@example.com", ann.mNormalizedFields.get(2).get(0).mValue);
	}

	/** A card with an "other" address and a company, brought back from a .wcxf with the others: no two fields share an ID. */
	@Test
	public void wcxfImportGivesEveryFieldItsOwnId() throws Exception {
		CardModel card = new CardModel();
		// A third card built in code: an organization in field list 3 and an "other" address in
		// list 4, filed in group 100.
		card.mID = CardModelManager.createUniqueID(10);
		CardFieldModel org = CardModelManager.createDefaultNormalizedField(3);
		org.mData[1] = "Acme";
		card.mNormalizedFields.get(3).add(org);
		CardFieldModel address = CardModelManager.createDefaultNormalizedField(4);
		address.mSubtype = CardFieldDefs.SUBTYPE.ADDRESS.OTHER;
		address.mData[0] = "5 Elm St";
		card.mNormalizedFields.get(4).add(address);
		GroupModel unfiled = new GroupModel();
		unfiled.mID = 100;
		card.mGroups.add(unfiled);
		assertTrue(Card.insertCompletedCard(app, card, false, true, false));
		mCardIDs.add(card.mID);
		File wcxf = exportAs(R.id.frameLayout_ShareWCXF, FileManager.WCXF_PATH, ".wcxf")[0];
		for (String id : mCardIDs) {
			Card.deleteCompletedCard(id);
		}

		importFromLocalStorage(wcxf);

		assertEquals(3, Card.querySimpleCardList(app, 100, true).size());
		// Counts the FieldIDs that appear on more than one row of WCCardField in the app's
		// database file; any such ID fails the test.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("worldcard.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor shared = db.rawQuery("SELECT FieldID FROM WCCardField GROUP BY FieldID HAVING COUNT(*) > 1", null)) {
			assertEquals(0, shared.getCount());
		}
	}

	/** Importing an exported .wcxf again keeps the local cards, also one edited since the export. */
	@Test
	public void wcxfImportOfTheSameCardsKeepsTheLocalEdit() throws Exception {
		File wcxf = exportAs(R.id.frameLayout_ShareWCXF, FileManager.WCXF_PATH, ".wcxf")[0];
		CardModel edited = Card.queryCompletedCard(app, mCardIDs.get(0));
		edited.mNormalizedFields.get(2).get(0).mValue = "new@example.com";
		// The edit comes after the export, so the file still holds the old e-mail.
		assertTrue(Card.updateCompletedCard(app, edited));

		importFromLocalStorage(wcxf);

		// Still two cards, so the import added no copies, and the edited e-mail survives it.
		assertEquals(2, Card.querySimpleCardList(app, 100, true).size());
		assertEquals("new@example.com", Card.queryCompletedCard(app, edited.mID).mNormalizedFields.get(2).get(0).mValue);
	}

	@Test
	public void exportsVCardsAndGmailCsvHoldingTheFields() throws Exception {
		// vCard export writes one file per card, named with a two-digit index and the display
		// name.
		assertEquals(2, exportAs(R.id.frameLayout_ShareVCF, FileManager.V_CARD_PATH, ".vcf").length);
		String ann = read(new File(FileManager.V_CARD_PATH, "01_Ann_Lee.vcf"), StandardCharsets.UTF_8);
		assertTrue(ann, ann.contains("N:Lee;Ann;") && ann.contains("+1 555 0100") && ann.contains("ann@example.com")
				&& ann.contains("1 Main St"));

		// The Gmail CSV is read as UTF-16; a header and one line for each of the two cards make
		// three lines.
		String csv = read(exportAs(R.id.frameLayout_ShareCSVGmail, FileManager.CSV_PATH, ".csv")[0], StandardCharsets.UTF_16);
		String[] lines = csv.trim().split("\r?\n");
		assertEquals(3, lines.length);
		assertTrue(csv, csv.contains("Ann") && csv.contains("ann@example.com") && csv.contains("bob@example.com")
				&& csv.contains("+1 555 0199") && csv.contains("9 Oak Ave"));
	}

	@Test
	public void gmailCsvQuotesACompanyWithACommaOnce() throws Exception {
		CardModel card = new CardModel();
		card.mID = CardModelManager.createUniqueID(10);
		CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
		name.mData[1] = "Cy";
		card.mNormalizedFields.get(0).add(name);
		CardFieldModel org = CardModelManager.createDefaultNormalizedField(3);
		org.mData[1] = "Acme, Inc";
		card.mNormalizedFields.get(3).add(org);
		GroupModel unfiled = new GroupModel();
		unfiled.mID = 100;
		card.mGroups.add(unfiled);
		assertTrue(Card.insertCompletedCard(app, card, false, true, false));
		mCardIDs.add(card.mID);

		String csv = read(exportAs(R.id.frameLayout_ShareCSVGmail, FileManager.CSV_PATH, ".csv")[0], StandardCharsets.UTF_16);
		// one pair of quotes keeps the comma inside the Organization column
		assertTrue(csv, csv.contains(",\"Acme, Inc\","));
	}

	@Test
	public void exportsAnXlsxSheetWithARowPerCard() throws Exception {
		File[] xlsx = exportAs(R.id.frameLayout_ShareExcel, FileManager.CSV_PATH, ".xlsx");
		assertEquals(1, xlsx.length);
		String sheet;
		String strings;
		// The .xlsx file is a zip; the sheet and its shared strings are read as two of its
		// entries.
		try (ZipFile zip = new ZipFile(xlsx[0])) {
			sheet = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), StandardCharsets.UTF_8);
			strings = new String(zip.getInputStream(zip.getEntry("xl/sharedStrings.xml")).readAllBytes(), StandardCharsets.UTF_8);
		}
		// A header row and one row per card
		assertEquals(3, sheet.split("<row ").length - 1);
		assertTrue(strings, strings.contains("Ann Lee") && strings.contains("ann@example.com") && strings.contains("Bob Kim")
				&& strings.contains("+1 555 0199"));
	}

	@Test
	public void shareHandsContentUrisToSend() throws Exception {
		Intent intent = new Intent(app, ShareActivity.class).putStringArrayListExtra("card_id_list", mCardIDs);
		Activity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		share.findViewById(R.id.frameLayout_ShareVCF).performClick();
		share.findViewById(R.id.frameLayout_ActionButton).performClick();
		ShadowLooper.idleMainLooper();

		// The share action starts a chooser that wraps an ACTION_SEND_MULTIPLE with one URI per
		// card, under the app's file provider authority.
		Intent chooser = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertEquals("content", uris.get(0).getScheme());
		assertEquals(app.getString(R.string.bcr_file_authorities), uris.get(0).getAuthority());
		// The provider serves the exported vCard under that URI
		try (Cursor file = app.getContentResolver().query(uris.get(0), null, null, null, null)) {
			assertTrue(file.moveToFirst());
			assertEquals("01_Ann_Lee.vcf", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertTrue(file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
		}
	}

	private static String read(File file, java.nio.charset.Charset charset) throws Exception {
		// The charset comes from the caller: UTF-8 for vCards, UTF-16 for the Gmail CSV.
		return new String(Files.readAllBytes(file.toPath()), charset);
	}

	/** ExportActivity as SelectingFragment starts it, local storage, the format row, the action. */
	/** The import screen's local storage: the file's row, then Import. */
	private static void importFromLocalStorage(File file) {
		// Opens the import screen's local storage list, clicks the row showing the file's name,
		// then Import, idling the looper after each step.
		Activity importScreen = Robolectric.buildActivity(ImportActivity.class).setup().get();
		importScreen.findViewById(R.id.linearLayout_LocalStorage).performClick();
		ShadowLooper.idleMainLooper();
		ImportActivityTest.clickRowWithText(importScreen.findViewById(R.id.recyclerView_FieldList), file.getName());
		ShadowLooper.idleMainLooper();
		importScreen.findViewById(R.id.frameLayout_ImportButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Drives ExportActivity with the test's card IDs: local storage, then the format row, then the
	 * action, and returns every file in folder whose name ends with extension.
	 */
	private File[] exportAs(int formatRow, String folder, String extension) {
		Intent intent = new Intent(app, ExportActivity.class).putStringArrayListExtra("card_id_list", mCardIDs);
		Activity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
		export.findViewById(R.id.linearLayout_LocalStorage).performClick();
		ShadowLooper.idleMainLooper();
		export.findViewById(formatRow).performClick();
		export.findViewById(R.id.frameLayout_ActionButton).performClick();
		ShadowLooper.idleMainLooper();
		// The latest toast must be the finished one and the screen must be closing before the
		// files are read.
		assertEquals(app.getString(R.string.Tip_ExportFinished), ShadowToast.getTextOfLatestToast());
		assertTrue(export.isFinishing());
		// The order of the files from listFiles is not defined, so a test that needs a particular
		// file reads it by name.
		File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(extension));
		return files;
	}
}
