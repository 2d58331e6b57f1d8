/*
 * Covers the image screen as the card editor starts it to crop the profile photo and as the card
 * viewer starts it to optimise the front image. Each test stores a card with a front JPEG and
 * reaches ImageProcessMain from the intent its caller starts for a result. It then waits until the
 * cut frame holds its two children, the picture and the corner frame, before clicking. Checks look
 * at the result intent, the files written and, for the crop, the editor's state once it gets the
 * result.
 */
package com.zenvetia.imageprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.cardviewer.CardViewerMain;
import com.zenvetia.cardviewer.CardViewerMainTest;
import com.zenvetia.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import javax.imageio.ImageIO;

/** Cropping the profile photo out of the card image, as the card editor starts it. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessMainTest {

	@Test
	public void cropReturnsTheCroppedImageToTheEditor() throws Exception {
		AppHost.prepare();
		AppHost.launch();
		String cardID = CardViewerMainTest.insertCardWithFront(80, 50);
		// The profile image path is derived from the card id, and the file must not exist before
		// the crop.
		File profile = new File(ImageManager.getProfileImagePath(cardID));
		assertFalse(profile.exists());

		CardEditorActivity editor = editorCroppingTheProfilePhoto(cardID);
		ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(1000, crop.requestCode);

		ImageProcessMain process = Robolectric.buildActivity(ImageProcessMain.class, crop.intent).setup().get();
		// The picture and the corner frame are in place once the working copy is loaded.
		CardViewerMainTest.settle(() -> ((ViewGroup) process.findViewById(R.id.FrameLayout_cut_process)).getChildCount() == 2);
		// Finishing the cut writes the profile image and closes the screen after background work,
		// hence the wait on isFinishing.
		process.findViewById(R.id.linearlayout_cut_finish).performClick();
		CardViewerMainTest.settle(() -> process.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(process).getResultCode());
		Intent result = shadowOf(process).getResultIntent();
		assertEquals(0, result.getIntExtra("JUDGE_CODE_ID", -1));
		// The crop of the enhancement stand-in keeps the whole picture.
		assertTrue(profile.length() > 0);

		// The flag stays false until the result arrives, so it is the editor's result handling
		// that marks the image edited.
		assertFalse(editor.mIsImageEdited);
		shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, result);
		assertTrue(editor.mIsImageEdited);
	}

	@Test
	public void aVolumeKeyLeavesTheWorkingCopyInPlace() throws Exception {
		AppHost.prepare();
		AppHost.launch();
		String cardID = CardViewerMainTest.insertCardWithFront(80, 50);

		CardEditorActivity editor = editorCroppingTheProfilePhoto(cardID);
		Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;

		ImageProcessMain process = Robolectric.buildActivity(ImageProcessMain.class, crop).setup().get();
		CardViewerMainTest.settle(() -> ((ViewGroup) process.findViewById(R.id.FrameLayout_cut_process)).getChildCount() == 2);
		// The working copy sits next to the source image, named by the first path in the
		// ImageProcessPref extra.
		String source = ((ImageProcessPref) crop.getSerializableExtra("ImageProcessPref")).mPath.get(0);
		File workingCopy = new File(new File(source).getParentFile(), "copy_tmp_for_image_process.jpg");
		assertTrue(workingCopy.exists());

		// Only back leaves the screen; a volume key must not drop the copy the crop still uses.
		process.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(process.isFinishing());
		assertTrue(workingCopy.exists());
	}

	@Test
	public void optimisingALargeCardImageKeepsItsSize() throws Exception {
		AppHost.prepare();
		AppHost.launch();
		// above three megapixels, so the screen works on a copy of half the size
		String cardID = CardViewerMainTest.insertCardWithFront(2000, 1600);
		CardViewerMain viewer = CardViewerMainTest.openViewer(cardID);
		viewer.findViewById(com.zenvetia.bcr.worldcard.lite.R.id.linearLayout_more).performClick();
		shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(com.zenvetia.bcr.worldcard.lite.R.id.btn_image_process).performClick();
		Intent optimise = shadowOf(viewer).getNextStartedActivityForResult().intent;

		ImageProcessMain process = Robolectric.buildActivity(ImageProcessMain.class, optimise).setup().get();
		CardViewerMainTest.settle(() -> ((ViewGroup) process.findViewById(R.id.FrameLayout_cut_process)).getChildCount() == 2);
		// Light shows a dialog while it works, so the wait ends when the latest dialog is no
		// longer showing.
		process.findViewById(R.id.linearLayout_light).performClick();
		CardViewerMainTest.settle(() -> !ShadowDialog.getLatestDialog().isShowing());
		process.findViewById(R.id.linearlayout_cut_finish).performClick();
		CardViewerMainTest.settle(() -> process.isFinishing());
		assertEquals(0, shadowOf(process).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));
		// 2000 x 1600 is 3.2 megapixels; the saved front must come back at its full 2000-pixel
		// width, not at the working copy's smaller size.
		assertEquals(2000, ImageIO.read(new File(ImageManager.getCardImagePath(cardID, true))).getWidth());
	}

	/** The card editor on the card, after the profile photo's menu chose to crop it from the card image. */
	private static CardEditorActivity editorCroppingTheProfilePhoto(String cardID) {
		// GENERAL mode opens the editor on the existing card; idling lets its posted work run
		// before the profile area is tapped.
		Intent edit = new Intent(AppHost.app(), CardEditorActivity.class);
		edit.putExtra(CardEditorActivity.INTENT_ID_CARD_ID, cardID);
		edit.putExtra(CardEditorActivity.INTENT_ID_NEW_MODE, CardEditorActivity.CARD_EDIT_MODE.GENERAL);
		CardEditorActivity editor = Robolectric.buildActivity(CardEditorActivity.class, edit).setup().get();
		ShadowLooper.idleMainLooper();
		editor.findViewById(com.zenvetia.bcr.worldcard.lite.R.id.frameLayout_ProfileArea).performClick();
		AlertDialog photoMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The crop request this starts is not read here; callers take it from the editor's started
		// intents.
		shadowOf(photoMenu.getListView()).performItemClick(1);
		return editor;
	}
}
