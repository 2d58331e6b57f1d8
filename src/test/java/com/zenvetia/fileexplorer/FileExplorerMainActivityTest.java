/*
 * Exercises the file picker, opened either directly with a hand-built FEPref or by the card
 * viewer's Replace and Load buttons. openPicker writes two JPEGs into the public DCIM folder and
 * waits for the list adapter. Tests then click rows, the check-all and sort buttons, or a picture
 * preview, and names and sortBy read and change the listed order. The last test follows the whole
 * path: the picker's FEResult goes back to the viewer, which copies the picked file over the
 * card's front image. Ids without a package prefix come from this package's R; the viewer's ids
 * use the app's lite R.
 */
package com.zenvetia.fileexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.cardviewer.CardViewerMain;
import com.zenvetia.cardviewer.CardViewerMainTest;
import com.zenvetia.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/** The file picker as the card image viewer opens it to replace a card image. */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerMainActivityTest {

	/**
	 * Returns the adapter's items as a bracketed list such as [a_card.jpg, b_card.jpg], built from
	 * each item's toString.
	 */
	private static String names(ListView list) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(list.getAdapter().getItem(i).toString());
		}
		return names.toString();
	}

	private static void sortBy(FileExplorerMainActivity explorer, int item) {
		// The sort icon opens a dialog whose item index picks the order; idling lets the list
		// refill before it is read.
		explorer.findViewById(R.id.imageView_Sort).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The picker on two pictures of the pictures folder, with the preferences that the card editor
	 * passes, but the given choose mode (0: several files) and limit (0: none).
	 */
	private static FileExplorerMainActivity openPicker(int chooseMode, int maxCount) throws Exception {
		// Both files go in DCIM, the folder the preferences below name; each call rewrites the
		// same two files.
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		CardViewerMainTest.writeJpeg(new File(dcim, "a_card.jpg"), 120, 90);
		CardViewerMainTest.writeJpeg(new File(dcim, "b_card.jpg"), 60, 100);
		// Besides mode and limit, the arguments give the folder, the accepted extensions .jpg and
		// .png, and the drawables; the check-all test expects the two select-all icons exactly as
		// passed here.
		FEPref pref = new FEPref(chooseMode, 0, maxCount, dcim.getPath(), ".jpg", ".png", R.layout.mobile_file_explorer_main_layout,
				0, 0, R.drawable.cardviewer_sort_selector, 0, 0, 0, R.drawable.file_explorer_select_all,
				R.drawable.file_explorer_un_select_all, R.drawable.zoom_view_selector, R.drawable.zoom_view_open_selector,
				false, 2000, false, true);
		Intent intent = new Intent(AppHost.app(), FileExplorerMainActivity.class);
		intent.putExtra("FILE_EXPLORER_PREF", pref);
		FileExplorerMainActivity explorer = Robolectric.buildActivity(FileExplorerMainActivity.class, intent).setup().get();
		// The adapter is set after loading finishes in the background, so settle waits for it.
		CardViewerMainTest.settle(() -> ((ListView) explorer.findViewById(R.id.listView_show)).getAdapter() != null);
		return explorer;
	}

	@Test
	public void checkAllShowsTheCallersCheckedIcon() throws Exception {
		FileExplorerMainActivity explorer = openPicker(0, 0);
		ImageView checkAll = (ImageView) explorer.findViewById(R.id.imageView_button_clickAll);
		// getCreatedFromResId tells which resource built the drawable, so one click must switch
		// the icon from un-select-all to select-all.
		assertEquals(R.drawable.file_explorer_un_select_all, shadowOf(checkAll.getDrawable()).getCreatedFromResId());
		checkAll.performClick();
		assertEquals(R.drawable.file_explorer_select_all, shadowOf(checkAll.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aVolumeKeyLeavesThePickerOpen() throws Exception {
		FileExplorerMainActivity explorer = openPicker(1, 999);
		// The key goes through dispatchKeyEvent, the activity's full key path, not only onKeyDown.
		explorer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(explorer.isFinishing());
	}

	@Test
	public void sortIsHiddenWhileAFileIsChecked() throws Exception {
		// A checked row is kept by its position, which a sort would move to another file.
		FileExplorerMainActivity explorer = openPicker(0, 0);
		// Checking row 0 in several-files mode is enough to hide the sort icon.
		shadowOf((ListView) explorer.findViewById(R.id.listView_show)).performItemClick(0);
		assertEquals(View.INVISIBLE, explorer.findViewById(R.id.imageView_Sort).getVisibility());
	}

	@Test
	public void thePictureStaysDrawnWhenBackIsPressed() throws Exception {
		FileExplorerMainActivity explorer = openPicker(1, 999);
		ListView list = (ListView) explorer.findViewById(R.id.listView_show);
		// Tapping a row's icon, not the row, opens the preview screen with a plain startActivity,
		// hence getNextStartedActivity below.
		list.getChildAt(0).findViewById(R.id.imageview_file_icon).performClick();
		ShadowLooper.idleMainLooper();
		FEShowPicture picture = Robolectric.buildActivity(FEShowPicture.class, shadowOf(explorer).getNextStartedActivity()).setup().get();
		View preview = picture.findViewById(R.id.image_preview_layout);
		Supplier<String> drawn = () -> {
			// Draws the preview into a bitmap; Robolectric's shadow bitmap records what was drawn
			// as text, and the test looks in that text for the file name.
			Bitmap screen = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
			preview.draw(new Canvas(screen));
			return shadowOf(screen).getDescription();
		};
		// Either picture passes, since both names end in _card.jpg; the wait lets the picture
		// appear before back is pressed.
		CardViewerMainTest.settle(() -> drawn.get().contains("_card.jpg"));
		picture.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After back, the preview must still show the picture rather than be cleared.
		assertTrue(drawn.get().contains("_card.jpg"));
	}

	@Test
	public void picksAPictureOfTheFolderSortedByNameAndDate() throws Exception {
		AppHost.prepare();
		AppHost.launch();
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File older = new File(dcim, "b_card.jpg");
		// The newer file sits in the Camera subfolder and is still expected in the list, so
		// pictures below DCIM are listed too.
		File newer = new File(new File(dcim, "Camera"), "a_card.jpg");
		CardViewerMainTest.writeJpeg(older, 120, 90);
		CardViewerMainTest.writeJpeg(newer, 60, 100);
		// Only the older file gets the earlier modification time; notes.txt is neither .jpg nor
		// .png and must not be listed.
		older.setLastModified(1000000000000L);
		newer.setLastModified(1600000000000L);
		new FileWriter(new File(dcim, "notes.txt")).close();
		String cardID = CardViewerMainTest.insertCardWithFront(80, 50);

		// Replace > Load in the viewer opens the picker on the pictures folder.
		CardViewerMain viewer = CardViewerMainTest.openViewer(cardID);
		// Replace opens a popup whose Load button starts the picker for a result with the viewer's
		// own preferences.
		viewer.findViewById(com.zenvetia.bcr.worldcard.lite.R.id.linearLayout_replease).performClick();
		shadowOf(AppHost.app()).getLatestPopupWindow().getContentView()
				.findViewById(com.zenvetia.bcr.worldcard.lite.R.id.btn_load).performClick();
		ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
		FileExplorerMainActivity explorer = Robolectric.buildActivity(FileExplorerMainActivity.class, request.intent).setup().get();
		ListView list = (ListView) explorer.findViewById(R.id.listView_show);
		CardViewerMainTest.settle(() -> list.getAdapter() != null);

		// Newest first, then by name, then by date (oldest first); other files are not listed.
		assertEquals("[a_card.jpg, b_card.jpg]", names(list));
		sortBy(explorer, 1);
		// Each sortBy rebuilds the list, so names is read again after every change.
		assertEquals("[b_card.jpg, a_card.jpg]", names(list));
		sortBy(explorer, 0);
		assertEquals("[a_card.jpg, b_card.jpg]", names(list));

		// After the last sort, row 1 is b_card.jpg, so one tap returns at once with RESULT_OK and
		// an mAllPath holding just that path.
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		Intent result = shadowOf(explorer).getResultIntent();
		assertArrayEquals(new String[] { older.getPath() }, ((FEResult) result.getSerializableExtra("FERESULT")).mAllPath);

		// The viewer copies the picked picture over the card's front image.
		File front = new File(ImageManager.getCardImagePath(cardID, true));
		// Handing the picker's own result to the viewer starts the copy; equal lengths mark it
		// done, and a width of 120 shows the 120 x 90 file replaced the 80 x 50 front.
		shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_OK, result);
		CardViewerMainTest.settle(() -> front.length() == older.length());
		assertEquals(120, ImageIO.read(front).getWidth());
	}
}
