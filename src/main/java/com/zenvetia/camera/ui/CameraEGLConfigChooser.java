/*
 * Chooses an EGL config for a GLSurfaceView with 8 bits each for red, green, blue and alpha,
 * preferring the smallest non-zero stencil buffer. The public chooseConfig first asks only for the
 * number of matches, then fetches that many configs and passes them to the private overload. That
 * overload records the stencil depth of the chosen config for getStencilBits, which returns 0
 * until a choice has been made.
 */
package com.zenvetia.camera.ui;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class CameraEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final int COLOR_BITS = 8;

    private final int[] mConfigSpec;

    private int mStencilBits;

    // Request 8 bits for each of red, green, blue and alpha.
    public CameraEGLConfigChooser() {
        // Four attribute/value pairs plus the EGL_NONE terminator make 9 entries.
        mConfigSpec = new int[4 * 2 + 1];
        mConfigSpec[0] = EGL10.EGL_RED_SIZE;
        mConfigSpec[1] = COLOR_BITS;
        mConfigSpec[2] = EGL10.EGL_GREEN_SIZE;
        mConfigSpec[3] = COLOR_BITS;
        mConfigSpec[4] = EGL10.EGL_BLUE_SIZE;
        mConfigSpec[5] = COLOR_BITS;
        mConfigSpec[6] = EGL10.EGL_ALPHA_SIZE;
        mConfigSpec[7] = COLOR_BITS;
        mConfigSpec[8] = EGL10.EGL_NONE;
    }

    public int getStencilBits() {
        return mStencilBits;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfig = new int[1];
        // Passing a null array with size 0 fills in only the match count.
        if (!egl.eglChooseConfig(display, mConfigSpec, null, 0, numConfig)) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        int numConfigs = numConfig[0];

        if (numConfigs <= 0) {
            throw new RuntimeException("No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, mConfigSpec, configs, numConfigs,
                numConfig)) {
            throw new RuntimeException();
        }

        return chooseConfig(egl, display, configs);
    }

    // Picks the config with the smallest non-zero stencil size.
    private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
            EGLConfig[] configs) {
        int[] value = new int[1];
        // For example, with stencil sizes 0, 8 and 4, the 0 is skipped, 8 is taken, then 4
        // replaces it, so the config with 4 is returned.
        int minStencil = Integer.MAX_VALUE;
        EGLConfig ret = null;
        for (EGLConfig config : configs) {
            if (!egl.eglGetConfigAttrib(display, config,
                    EGL10.EGL_STENCIL_SIZE, value)) {
                throw new RuntimeException("eglGetConfigAttrib error: "
                        + egl.eglGetError());
            }
            if (value[0] == 0)
                continue;
            if (value[0] < minStencil) {
                minStencil = value[0];
                ret = config;
            }
        }
        // No config with a stencil buffer; fall back to the first one
        if (ret == null)
            ret = configs[0];

        // Reads the stencil size again for the chosen config, so a fallback config reports its own
        // value, possibly 0.
        egl.eglGetConfigAttrib(display, ret, EGL10.EGL_STENCIL_SIZE, value);
        mStencilBits = value[0];
        return ret;
    }
}
