/*
 * Starts the app under Robolectric and records what its main screen shows. AppHost.prepare sets up
 * WorkManager and the bound services, then AppHost.launch starts the launcher activity. The
 * activity's decor view is drawn into a bitmap saved as main.png, and dump walks it recursively
 * into main-views.txt, both under target/start in the working directory.
 */
package com.zenvetia.testing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): starts the app from its launcher
 * intent under Robolectric, with the native stand-ins of stubs/, and saves a picture of the main
 * screen and a dump of its view tree under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws IOException {
		AppHost.prepare();
		Activity activity = AppHost.launch().get();
		View root = activity.getWindow().getDecorView();
		File dir = new File(System.getProperty("user.dir"), "target/start");
		dir.mkdirs();
		// The bitmap takes the decor view's laid-out size. With the configured qualifiers the
		// screen is 822 by 1782 pixels (411 and 891 dp at xhdpi's factor of 2), and a zero width
		// or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, "main.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File views = new File(dir, "main-views.txt");
		try (PrintWriter out = new PrintWriter(views, "UTF-8")) {
			dump(root, "", out);
		}
		System.out.println("Main screen: " + png.getAbsolutePath());
		System.out.println("View tree:   " + views.getAbsolutePath());
	}

	private static void dump(View view, String indent, PrintWriter out) {
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
		// Each view gives one line: its class name, #id when it has one, quoted text for a
		// TextView, and (hidden) when it is not VISIBLE. Each level down adds two spaces of
		// indent.
		out.println(indent + view.getClass().getSimpleName() + id + text + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
			}
		}
	}
}
