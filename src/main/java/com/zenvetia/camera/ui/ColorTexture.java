/*
 * Fills a given rectangle with one solid color. The draw overload without a size draws nothing.
 */
package com.zenvetia.camera.ui;

class ColorTexture implements Texture {
    private int mColor;

    public ColorTexture(int color) {
        mColor = color;
    }

    @Override
    public void draw(GLRootView root, int x, int y, int w, int h) {
        root.drawColor(x, y, w, h, mColor);
    }

    @Override
    public void draw(GLRootView root, int x, int y) {
    }
}
