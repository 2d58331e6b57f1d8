/*
 * Checks that when camera 0 reports full Camera2 hardware support and the Camera2 setting is on,
 * the scan button starts CameraV2Activity for a result, and that this screen is not finishing
 * after setup.
 */
package com.zenvetia.camerav2api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraV2ActivityTest {
	@Test
	public void scanOpensCamera2ScreenWhereSupported() {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		// Camera 0 is registered with the FULL hardware level before the app is prepared and
		// launched.
		shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
				CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		shadowOf((CameraManager) AppHost.app().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
		AppHost.prepare();
		AppHost.purchase();
		// Turns the Camera2 preference on, in addition to the purchase.
		AppPreferenceManager.getInstance().setEnableCamera2(AppHost.app(), true);

		MainActivity main = AppHost.launch().get();
		main.findViewById(R.id.floatingActionButton_Scan).performClick();
		// The camera screen is started for a result, so its intent is read from the for-result
		// list.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CameraV2Activity.class.getName(), intent.getComponent().getClassName());
		// The screen built from that intent is still open after create, start and resume.
		assertFalse(Robolectric.buildActivity(CameraV2Activity.class, intent).setup().get().isFinishing());
	}
}
