/*
 * Shows camera focus feedback. Each show method sets this view's background drawable and, outside
 * QR-code and dock modes, places and reveals one of three marker views held statically by Camera.
 * Start, success and failure use mDrawOne, mDrawThree and mDrawTwo. All three read, and may
 * rewrite, the shared touch point in Camera.mStaticTouchFrame. Success and failure also post
 * R.id.focus_finish to Camera.mCameraHandler: success at once, failure after 200 ms. The two clear
 * methods hide all three markers.
 */
package com.zenvetia.camera;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.zenvetia.bcr.worldcard.lite.R;

/**
 * 顯示對捕捉到的圖像進行對焦時。必須:顯示的特色。 顯示對焦效果:成功。失敗。
 * 
 * 
 */
public class FocusRectangle extends View {
    /**
     * 常用屬性集構造方法
     *
     * @param context
     * @param attrs
     */
    public FocusRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each focus state is shown by replacing this view's background resource.
     */
    private void setDrawable(int background) {
        setBackgroundResource(background);
    }

    /**
     * 顯示圖像的特色時，觸發對焦
     */
    public void showStart() {
        // In QR-code mode only the background changes and no marker view is touched.
        if (Camera.mIsQRcode) {
            setDrawable(R.drawable.ic_focus_focused);
        } else {
            // Dock mode skips marker placement but still gets the focused background below.
            if (!Camera.mIsDock) {
                if (!Camera.mIsTouchFocus) {
                    // Without a touch point the marker goes at the preview centre, shifted left by
                    // camera_focus_rect_space, and its visibility is left as it was.
                    Camera.setFocusRect(Camera.mDrawOne, Camera.mSurfaceView.getWidth() / 2 - (int) getResources().getDimension(R.dimen.camera_focus_rect_space), Camera.mSurfaceView.getHeight() / 2);
                } else {
                    // A touch within 100 px of the right edge is pulled in and written back to the
                    // shared array, so later calls see the clamped x. For a 1080 px wide preview,
                    // a touch at x=1000 becomes 1080 minus camera_manually_focus_rect_space.
                    if (Camera.mStaticTouchFrame[0] > (Camera.mSurfaceView.getWidth() - 100)) {
                        Camera.mStaticTouchFrame[0] = Camera.mSurfaceView.getWidth() - (int) getResources().getDimension(R.dimen.camera_manually_focus_rect_space);
                    }
                    // Both coordinates are reduced by camera_manually_focus_rect_space_two before
                    // placement, and only the start marker is then left visible.
                    Camera.setFocusRect(Camera.mDrawOne, Camera.mStaticTouchFrame[0] - (int) getResources().getDimension(R.dimen.camera_manually_focus_rect_space_two), Camera.mStaticTouchFrame[1] - (int) getResources().getDimension(R.dimen.camera_manually_focus_rect_space_two));
                    Camera.mDrawThree.setVisibility(INVISIBLE);
                    Camera.mDrawTwo.setVisibility(INVISIBLE);
                    Camera.mDrawOne.setVisibility(VISIBLE);
                }
            }
            setDrawable(R.drawable.ic_focus_focused);
        }
    }

    /**
     * 成功對焦。
     */
    public void showSuccess() {
        if (Camera.mIsQRcode) {
            setDrawable(R.drawable.ic_focus_focused_white);
        } else {
            if (!Camera.mIsDock) {
                if (!Camera.mIsTouchFocus) {
                    Camera.setFocusRect(Camera.mDrawOne, Camera.mSurfaceView.getWidth() / 2 - (int) getResources().getDimension(R.dimen.camera_focus_rect_space), Camera.mSurfaceView.getHeight() / 2);
                } else {
                    if (Camera.mStaticTouchFrame[0] > (Camera.mSurfaceView.getWidth() - 100)) {
                        Camera.mStaticTouchFrame[0] = Camera.mSurfaceView.getWidth() - (int) getResources().getDimension(R.dimen.camera_manually_focus_rect_space);
                    }
                    // Success places the third marker and hides the other two, so exactly one
                    // touch marker shows after this call.
                    Camera.setFocusRect(Camera.mDrawThree, Camera.mStaticTouchFrame[0] - (int) getResources().getDimension(R.dimen.camera_manually_focus_rect_space_two), Camera.mStaticTouchFrame[1] - (int) getResources().getDimension(R.dimen.camera_manually_focus_rect_space_two));
                    Camera.mDrawOne.setVisibility(INVISIBLE);
                    Camera.mDrawTwo.setVisibility(INVISIBLE);
                    Camera.mDrawThree.setVisibility(VISIBLE);
                }
            }
            setDrawable(R.drawable.ic_focus_focused_white);
            // Posts R.id.focus_finish to Camera.mCameraHandler without delay. QR-code mode never
            // reaches this, so it sends nothing.
            Message msg = new Message();
            msg.what = R.id.focus_finish;
            Camera.mCameraHandler.sendMessage(msg);
        }
    }

    /**
     * 對焦失敗。顯示一個紅色的矩形
     */
    public void showFail() {
        if (Camera.mIsQRcode) {
            setDrawable(R.drawable.ic_focus_focused_white);
        } else {
            if (!Camera.mIsDock) {
                if (!Camera.mIsTouchFocus) {
                    Camera.setFocusRect(Camera.mDrawOne, Camera.mSurfaceView.getWidth() / 2
                            - (int) getResources().getDimension(R.dimen.camera_focus_rect_space),
                            Camera.mSurfaceView.getHeight() / 2);
                } else {
                    if (Camera.mStaticTouchFrame[0] > (Camera.mSurfaceView.getWidth() - 100)) {
                        Camera.mStaticTouchFrame[0] = Camera.mSurfaceView.getWidth() - (int) getResources().getDimension(R.dimen.camera_manually_focus_rect_space);
                    }
                    // Failure places the second marker, and the red background is set even in dock
                    // mode.
                    Camera.setFocusRect(Camera.mDrawTwo, Camera.mStaticTouchFrame[0] - (int) getResources().getDimension(R.dimen.camera_manually_focus_rect_space_two), Camera.mStaticTouchFrame[1] - (int) getResources().getDimension(R.dimen.camera_manually_focus_rect_space_two));
                    Camera.mDrawOne.setVisibility(INVISIBLE);
                    Camera.mDrawThree.setVisibility(INVISIBLE);
                    Camera.mDrawTwo.setVisibility(VISIBLE);
                }
            }
            setDrawable(R.drawable.ic_focus_focused_red);
            // The finish message is delayed by 200 ms, unlike success, so the red state stays on
            // screen for at least that long before the handler gets it.
            Message msg = new Message();
            msg.what = R.id.focus_finish;
            Camera.mCameraHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Hides all three markers but keeps the current background, unlike clear.
     */
    public void clearFocusPoint() {
        Camera.mDrawOne.setVisibility(INVISIBLE);
        Camera.mDrawTwo.setVisibility(INVISIBLE);
        Camera.mDrawThree.setVisibility(INVISIBLE);
    }

    /**
     * 清除背景並隱藏對焦點
     */
    public void clear() {
        // In QR-code mode the background drawable is kept; otherwise it becomes transparent.
        if (!Camera.mIsQRcode)
            setBackgroundColor(Color.TRANSPARENT);
        Camera.mDrawOne.setVisibility(INVISIBLE);
        Camera.mDrawTwo.setVisibility(INVISIBLE);
        Camera.mDrawThree.setVisibility(INVISIBLE);
    }

}
