/*
 * Base for textures painted in code. Each getBitmap call allocates a new ARGB_8888 bitmap of the
 * set size, wraps it in mCanvas and lets the subclass's onDraw paint it.
 */
package com.zenvetia.camera.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

abstract class CanvasTexture extends BitmapTexture {
	protected Canvas mCanvas;

	public CanvasTexture(int width, int height) {
		setSize(width, height);
	}

	@Override
	protected Bitmap getBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(bitmap);
		onDraw(mCanvas, bitmap);
		return bitmap;
	}

	@Override
	protected void freeBitmap(Bitmap bitmap) {
		// A null bitmap is ignored.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	protected abstract void onDraw(Canvas canvas, Bitmap backing);
}
