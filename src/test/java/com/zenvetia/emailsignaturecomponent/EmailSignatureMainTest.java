/*
 * Tests the e-mail signature screen, started directly with its ESDefine extras while a signature
 * sits on the clipboard. With an empty dictionary path, it closes during setup with RESULT_OK and
 * the no-path code. With the app's data folder as the path, it shows the clipboard text and
 * recognises the edited text. It then returns that text together with the outcome code.
 */
package com.zenvetia.emailsignaturecomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.zenvetia.cardviewer.CardViewerMainTest;
import com.zenvetia.testing.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The e-mail signature screen. No screen of the tree starts it, so it is started with the
 * extras its own ESDefine names.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSignatureMainTest {
	/**
	 * Four lines of name, title, company and e-mail, put on the clipboard before each test.
	 */
	private static final String SIGNATURE = "John Smith\nSales Manager\nExample Ltd\njohn@example.com";

	@Before
	public void setUp() {
		AppHost.prepare();
		ClipboardManager clipboard = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("signature", SIGNATURE));
	}

	@Test
	public void withoutADictionaryPathItReturnsNoDatabasePath() {
		Intent intent = new Intent(AppHost.app(), EmailSignatureMain.class);
		// An empty DATABASEPATH makes the screen finish during setup.
		intent.putExtra(ESDefine.Pref.DATABASEPATH, "");
		EmailSignatureMain screen = Robolectric.buildActivity(EmailSignatureMain.class, intent).setup().get();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(ESDefine.ReturnCode.NO_DATABASE_PATH, shadowOf(screen).getResultIntent().getIntExtra(ESDefine.Pref.JUDGECODEID, -1));
	}

	@Test
	public void recognizingTheClipboardTextReturnsItWithTheOutcome() throws Exception {
		Intent intent = new Intent(AppHost.app(), EmailSignatureMain.class);
		// The app's data folder with a trailing slash, given as the dictionary path.
		intent.putExtra(ESDefine.Pref.DATABASEPATH, AppHost.app().getApplicationInfo().dataDir + "/");
		EmailSignatureMain screen = Robolectric.buildActivity(EmailSignatureMain.class, intent).setup().get();
		EditText text = (EditText) screen.findViewById(R.id.esignature_context);
		// The text box starts filled from the clipboard.
		assertEquals(SIGNATURE, text.getText().toString());
		text.setText(SIGNATURE + "\n+1 555 0100");

		screen.findViewById(R.id.linearlayout_recognize).performClick();
		// Waits, through CardViewerMainTest's settle, until the screen is finishing after the
		// recognise button is pressed.
		CardViewerMainTest.settle(() -> screen.isFinishing());
		// The recognition stand-in finds no field, which the screen reports as FAIL with the text.
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(ESDefine.ReturnCode.FAIL, result.getIntExtra(ESDefine.Pref.JUDGECODEID, -1));
		// The returned string is the edited text with the added phone line, not the clipboard
		// text.
		assertEquals(SIGNATURE + "\n+1 555 0100", result.getStringExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING));
	}
}
