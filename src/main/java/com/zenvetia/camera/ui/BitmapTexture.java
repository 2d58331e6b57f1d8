package com.zenvetia.camera.ui;

import android.graphics.Bitmap;

/**
 * A texture whose content comes from a bitmap supplied by the subclass. The subclass creates the
 * bitmap in getBitmap() and gets it back in freeBitmap() once it has been used.
 */
abstract class BitmapTexture {
    protected int mWidth;
    protected int mHeight;

    /**
     * getWidth and getHeight return 0 until the subclass calls this.
     */
    protected void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    protected abstract Bitmap getBitmap();

    protected abstract void freeBitmap(Bitmap bitmap);
}
