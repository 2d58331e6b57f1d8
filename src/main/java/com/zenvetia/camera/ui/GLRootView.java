package com.zenvetia.camera.ui;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * GL surface the camera UI textures draw on. Coordinates are in view pixels with the origin at
 * the top left; the drawing calls must be made on the GL thread while a frame is drawn.
 */
public class GLRootView extends GLSurfaceView {
    public GLRootView(Context context) {
        super(context);
    }

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the rectangle (x, y, w, h) with an ARGB color.
     */
    public void drawColor(int x, int y, int w, int h, int color) {
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // GL scissor coordinates start at the bottom left, so y is flipped. With a view height of
        // 1000, y 100 and h 50, the box starts at 850.
        GLES20.glScissor(x, getHeight() - y - h, w, h);
        GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f,
                Color.blue(color) / 255f, Color.alpha(color) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Switched off again so later clears cover the whole surface.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }
}
