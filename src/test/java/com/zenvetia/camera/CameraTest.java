/*
 * Drives the legacy camera screen under Robolectric, opened from the main screen's scan button and
 * given a fake preview surface. A shadow of the hardware camera delivers a small JPEG after the
 * shutter, so a picture really reaches disk. The tests follow the started intents into the image
 * preview and the card editor, or check the batch table and the unverified list after a dock shot.
 * They also check that an unpaid app and an empty QR frame start nothing. Static camera flags and
 * the camera holder are reset before each test, because they outlive a test.
 */
package com.zenvetia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * The legacy camera as the main screen's scan button opens it, on Robolectric's camera device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.PictureCamera.class)
public class CameraTest {
	/**
	 * Robolectric's camera, which also delivers a picture for the four-callback takePicture the
	 * app calls: a real JPEG, after the shutter, as the device does.
	 */
	@Implements(android.hardware.Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * The camera object this shadow belongs to, passed to the JPEG callback as the device that
		 * took the picture.
		 */
		@RealObject
		private android.hardware.Camera device;

		@Implementation
		protected void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback raw,
				android.hardware.Camera.PictureCallback postview, final android.hardware.Camera.PictureCallback jpeg) {
			// The shutter callback runs at once, but the JPEG is posted to the main looper. A test
			// must therefore idle the looper after pressing the shutter before the picture
			// arrives.
			shutter.onShutter();
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(jpeg(), device));
		}
	}

	@Before
	public void setUp() {
		// Registers camera 0 with a 90-degree sensor orientation in Robolectric's camera list.
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// Releases any device the holder kept from an earlier test, so the screen can open camera
		// 0 again.
		CameraHolder.instance().release();
		// The app as installed: signed (the recognizer is given the signature)
		shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName()).signatures =
				new Signature[] { new Signature("3082") };
		// Async tasks run on the calling thread instead of an executor, so their work is done when
		// the call that starts them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Both flags are static, so without a reset they would keep the mode a previous test
		// chose.
		Camera.mIsDock = false;
		Camera.mIsQRcode = false;
		AppHost.prepare();
	}

	@After
	public void tearDown() {
		DatabaseBase.closeDatabase();
	}

	@Test
	public void pictureGoesThroughPreviewToEditor() {
		AppHost.purchase();
		Camera camera = openCamera();
		camera.findViewById(R.id.shutter_button).performClick();
		// Lets the posted JPEG callback run, which saves the front image and starts the preview.
		ShadowLooper.idleMainLooper();

		Intent preview = shadowOf(camera).getNextStartedActivity();
		assertEquals(ImagePreview.class.getName(), preview.getComponent().getClassName());
		String cardID = preview.getStringExtra("CARD_ID");
		// The file name is the card ID from the intent plus Front.jpg. A non-empty file shows that
		// the JPEG bytes were written.
		assertTrue(new File(FileManager.IMAGES_PATH + cardID + "Front.jpg").length() > 0);

		ImagePreview imagePreview = Robolectric.buildActivity(ImagePreview.class, preview).setup().get();
		ShadowLooper.idleMainLooper();
		// Confirming the preview starts the editor in new-contact mode, with the same card ID and
		// the front image's parser parameters.
		imagePreview.findViewById(R.id.framelayout_done).performClick();
		ShadowLooper.idleMainLooper();
		Intent editor = shadowOf(imagePreview).getNextStartedActivity();
		assertEquals(CardEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(cardID, editor.getStringExtra("card_id"));
		assertEquals(CardEditorActivity.CARD_EDIT_MODE.NEW_CONTACT, editor.getIntExtra("new_mode", -1));
		assertNotNull(editor.getSerializableExtra("parser_param_front"));
	}

	@Test
	public void unpaidPictureIsRefused() {
		Camera camera = openCamera();
		camera.findViewById(R.id.shutter_button).performClick();
		ShadowLooper.idleMainLooper();

		// Without a purchase, nothing is started, no JPEG appears in the images folder, and the
		// lite-version warning is shown.
		assertNull(shadowOf(camera).getNextStartedActivity());
		assertEquals(0, new File(FileManager.IMAGES_PATH).list((dir, name) -> name.endsWith(".jpg")).length);
		assertEquals(camera.getString(R.string.Prot_lite_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void dockShotIsRecognisedIntoUnverified() {
		AppHost.purchase();
		AppPreferenceManager.setPhonekitModeValue(AppHost.app(), false);
		Camera camera = openCamera();
		((ViewPager) camera.findViewById(R.id.viewpager)).setCurrentItem(0);
		// Page 0 of the mode pager raises a dialog, which its neutral button dismisses so the shot
		// can be taken.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		camera.findViewById(R.id.shutter_button).performClick();
		ShadowLooper.idleMainLooper();
		// The shot waits in the batch table as one card until done is pressed.
		assertEquals(1, Batch.queryBatchCardCount(camera).size());

		camera.findViewById(R.id.btn_camera_done).performClick();
		ShadowLooper.idleMainLooper();
		// Done empties the batch, closes the camera and moves the card, with its front image on
		// disk, into the main screen's unverified list.
		assertTrue(camera.isFinishing());
		assertEquals(0, Batch.queryBatchCardCount(camera).size());
		assertEquals(1, MainActivity.mUnverifiedCardList.size());
		assertTrue(new File(FileManager.IMAGES_PATH + MainActivity.mUnverifiedCardList.get(0).mID + "Front.jpg").exists());
	}

	@Test
	public void emptyQRCodeStaysInCamera() {
		AppHost.purchase();
		Camera camera = openCamera();
		((ViewPager) camera.findViewById(R.id.viewpager)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		// Turning to page 2 of the pager switches the static QR flag on.
		assertTrue(Camera.mIsQRcode);

		// Gets camera 0 through the holder and takes its shadow. The shadow's
		// invokePreviewCallback hands a frame to whatever preview callback is set on that device.
		ShadowCamera device = Shadow.extract(openDevice());
		// 1920 × 1080 × 3 / 2 = 3,110,400 bytes, the size of one YUV 4:2:0 frame at 1920 by 1080.
		// All zeros hold no QR code, so the screen stays open and starts nothing.
		device.invokePreviewCallback(new byte[1920 * 1080 * 3 / 2]);
		ShadowLooper.idleMainLooper();
		assertFalse(camera.isFinishing());
		assertNull(shadowOf(camera).getNextStartedActivity());
	}

	private static android.hardware.Camera openDevice() {
		try {
			// Turns the holder's checked exception into a test failure so callers need no try
			// block.
			return CameraHolder.instance().open(0);
		} catch (CameraHardwareException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the camera from the main screen's scan button and gives its preview a surface. */
	private static Camera openCamera() {
		MainActivity main = AppHost.launch().get();
		main.findViewById(R.id.floatingActionButton_Scan).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Drains the remaining starts recorded on the main screen, so none is left over after the
		// camera intent is taken.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the starts before the scan button are not looked at
		}
		Camera camera = Robolectric.buildActivity(Camera.class, intent).setup().get();
		// Hands the screen a holder whose surface is backed by a new SurfaceTexture, sized 1080 by
		// 1920, so it can start its preview.
		camera.surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return new Surface(new SurfaceTexture(0));
			}
		}, 0, 1080, 1920);
		// Runs the main looper through two seconds of posted and delayed work, so anything the
		// screen schedules within that time has run before the test presses a button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return camera;
	}

	private static byte[] jpeg() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Encodes a black 320 by 200 RGB image as JPEG, so the screen receives bytes any JPEG
			// decoder accepts.
			ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
