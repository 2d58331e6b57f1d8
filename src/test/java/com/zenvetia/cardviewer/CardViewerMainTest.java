/*
 * Checks the card image viewer, reached the way a user does from a card page opened on one card,
 * and supplies helpers that the file-picker and image-process tests reuse. setUp stores a card
 * with an 80 x 50 front JPEG and keeps that image's file. Each test opens the viewer with
 * openViewer and acts through its buttons, popup or dialogs. It then waits with settle, because
 * the viewer's work runs on real background threads. Results are checked on the image file, the
 * card table and the viewer's result.
 */
package com.zenvetia.cardviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.testing.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The card image viewer as the card page opens it, on a card with a front image only. */
@RunWith(RobolectricTestRunner.class)
public class CardViewerMainTest {
	private String cardID;
	private File front;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		AppHost.launch();
		cardID = insertCardWithFront(80, 50);
		front = new File(ImageManager.getCardImagePath(cardID, true));
	}

	/** A card without text fields whose front image is a width x height JPEG; returns its id. */
	public static String insertCardWithFront(int width, int height) throws Exception {
		// The image path is derived from the card id, so the id is made first; the stored card has
		// only an id and one group.
		CardModel card = new CardModel();
		card.mID = CardModelManager.createUniqueID(10);
		GroupModel group = new GroupModel();
		group.mID = 100;
		card.mGroups.add(group);
		assertTrue(Card.insertCompletedCard(AppHost.app(), card, false, false, false));
		writeJpeg(new File(ImageManager.getCardImagePath(card.mID, true)), width, height);
		return card.mID;
	}

	public static void writeJpeg(File file, int width, int height) throws Exception {
		// The card image folder may not exist yet, so its parents are made first; the JPEG is all
		// black because a new BufferedImage starts zeroed.
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	/** Runs the main looper until done holds (background tasks run on real threads). */
	public static void settle(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times with 20 ms sleeps, about four seconds, draining the main looper
		// each round so results posted by the worker threads are delivered.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One last drain, then the assertion turns a timeout into a test failure instead of
		// letting the test carry on.
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	/** Opens the card from the list's viewer and taps its card image, as the user does. */
	public static CardViewerMain openViewer(String cardID) throws InterruptedException {
		// The card page reads its cards from this static list, which outlives a single test, so it
		// is cleared to keep earlier tests' cards out of position 0.
		CardViewerActivity.mCustomSimpleCardList.clear();
		CardViewerActivity.mCustomSimpleCardList.add(Card.querySimpleCard(AppHost.app(), cardID));
		Intent intent = new Intent(AppHost.app(), CardViewerActivity.class);
		intent.putExtra(CardViewerActivity.INTENT_ID_QUERY_LIST_TYPE, CardViewerActivity.QUERY_LIST_TYPE.NORMAL);
		intent.putExtra(CardViewerActivity.INTENT_ID_CLICK_POSITION, 0);
		CardViewerActivity cardPage = Robolectric.buildActivity(CardViewerActivity.class, intent).setup().get();
		// the page is made once the card list has loaded in the background
		settle(() -> cardPage.findViewById(R.id.frameLayout_ToolBar) != null);
		// Tapping the card image starts the viewer for a result; that intent then builds the
		// viewer directly.
		cardPage.findViewById(R.id.frameLayout_ToolBar).performClick();
		Intent viewerIntent = shadowOf(cardPage).getNextStartedActivityForResult().intent;
		CardViewerMain viewer = Robolectric.buildActivity(CardViewerMain.class, viewerIntent).setup().get();
		ShadowLooper.idleMainLooper();
		return viewer;
	}

	private static int[] size(File file) throws Exception {
		BufferedImage image = ImageIO.read(file);
		return new int[] { image.getWidth(), image.getHeight() };
	}

	@Test
	public void rotatingTheImageRewritesItTurned() throws Exception {
		CardViewerMain viewer = openViewer(cardID);
		viewer.findViewById(R.id.linearLayout_turn_right).performClick();
		// The broadcast with a card_modified extra marks the rewrite as done; 80 x 50 turned a
		// quarter turn gives 50 x 80.
		settle(() -> shadowOf(AppHost.app()).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("card_modified")));
		assertEquals("[50, 80]", Arrays.toString(size(front)));
	}

	@Test
	public void deletingTheLastImageDeletesTheCard() throws Exception {
		CardViewerMain viewer = openViewer(cardID);
		viewer.findViewById(R.id.linearLayout_more).performClick();
		// Delete sits in the popup that More opens, and the dialog's positive button confirms it.
		shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The image is deleted in the background, so the test waits on the file itself.
		settle(() -> !front.exists());

		// Back: the card has neither text nor image left, so the viewer offers to delete it.
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(Card.queryCardExist(cardID, 1));
		assertTrue(viewer.isFinishing());
		// The result code and JUDGE_CODE_ID are what the card page receives when the viewer
		// returns.
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals(3, shadowOf(viewer).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));
	}

	@Test
	public void imageScreenClosedWithoutResultKeepsTheCardImage() throws Exception {
		CardViewerMain viewer = openViewer(cardID);
		viewer.findViewById(R.id.linearLayout_more).performClick();
		shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_image_process).performClick();
		// Image process is started for a result; the test answers that request itself below
		// without running the image screen.
		Intent process = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(ImageProcessMain.class.getName(), process.getComponent().getClassName());

		// the image screen goes away without handing back any data
		shadowOf(viewer).receiveResult(process, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		// After a cancelled result with null data, both the card row and its front image must
		// still exist.
		assertTrue(Card.queryCardExist(cardID, 1));
		assertTrue(front.exists());
	}
}
