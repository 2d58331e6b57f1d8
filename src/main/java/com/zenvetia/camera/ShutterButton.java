package com.zenvetia.camera;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Shutter button of the camera screen. Besides the click it reports every change of its pressed
 * state, so the camera can start focusing while the button is held (half press) and take the
 * picture on release.
 */
public class ShutterButton extends RotateImageView {
    /**
     * Receives the focus (pressed / released) and click events of the shutter button.
     */
    public interface OnShutterButtonListener {
        void onShutterButtonFocus(ShutterButton b, boolean pressed);

        void onShutterButtonClick(ShutterButton b);
    }

    private OnShutterButtonListener mListener;
    private boolean mOldPressed;

    public ShutterButton(Context context) {
        super(context);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final boolean pressed = isPressed();
        if (pressed == mOldPressed) {
            return;
        }
        mOldPressed = pressed;
        if (pressed) {
            callShutterButtonFocus(true);
        } else {
            // The release is posted so that the click of the same touch-up, which the View also
            // posts, reaches the listener before the focus-off event.
            post(new Runnable() {
                @Override
                public void run() {
                    callShutterButtonFocus(false);
                }
            });
        }
    }

    private void callShutterButtonFocus(boolean pressed) {
        if (mListener != null) {
            mListener.onShutterButtonFocus(this, pressed);
        }
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        if (mListener != null) {
            mListener.onShutterButtonClick(this);
        }
        return result;
    }
}
