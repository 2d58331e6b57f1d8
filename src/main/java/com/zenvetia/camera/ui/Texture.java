package com.zenvetia.camera.ui;

/**
 * Something that can be drawn on a GLRootView, at its own size or stretched to w x h.
 */
interface Texture {
    /**
     * x and y are view pixels from the top left of root.
     */
    void draw(GLRootView root, int x, int y);

    void draw(GLRootView root, int x, int y, int w, int h);
}
