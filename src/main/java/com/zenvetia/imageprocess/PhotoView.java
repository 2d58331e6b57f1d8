/*
 * Shows one image loaded from a file path, fitted to the view and turned in 90-degree steps, and
 * shares the resulting layout with other classes through static fields. The bitmap is loaded
 * lazily by onDraw or getImageLocation, and loaded again after releaseBitmap. Each of onDraw,
 * getImageLocation and mapPoint rebuilds the zoom and offset matrices the same way, then
 * centerImage appends a centring translation, and getImageViewMatrix combines them into the shared
 * display matrix. onDraw also publishes the picture size, scale and CornerView offsets plus a
 * magnifier copy of the image, and reports a failed load through ImageProcessMain's handler.
 */
package com.zenvetia.imageprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class PhotoView extends View {
	/**
	 * Used both as the load argument to PPUtility.loadBitmap and as the magnifier size multiplier;
	 * at 1 the magnifier has the same pixel size as its source.
	 */
	static public final int SCALE = 1;
    /**
     * Pixel size of the loaded bitmap, written only by onDraw when a load succeeds; being static,
     * every instance shares them.
     */
    static public int mPicWidth, mPicHeight;
    /**
     * Fit scale from the last onDraw; it always equals rate there, because rate is already the
     * smaller of rate1 and rate2.
     */
    static public float mScale;
    /**
     * Replaced on draws according to ImageProcessMain.mIsTurnImage; for values other than 0, 1 or
     * 2 it keeps its previous bitmap.
     */
    static public Bitmap mMagnifierBitmap;
    /**
     * Never changed in this class, so it stays identity and the display matrix is effectively zoom
     * followed by offset.
     */
    private Matrix mBaseMatrix = new Matrix();
    /**
     * Rotation about the view centre plus the translation appended by centerImage; reset and
     * rebuilt before each use.
     */
    private Matrix mOffsetMatrix = new Matrix();
    /**
     * Result of getImageViewMatrix, overwritten on every call.
     */
    private Matrix mDisplayMatrix = new Matrix();
    private Matrix mZoomMatrix = new Matrix();
    private Bitmap mBitmap = null;
    /**
     * Degrees; rightRotate and leftRotate keep it at 0, 90, 180 or 270, and the layout code treats
     * every angle other than 0 and 180 as a quarter turn.
     */
    private float mAngle = 0;
    private String mPath = new String ("");
    
    private Matrix mMagnifierBaseMatrix = new Matrix();
    private Matrix mMagnifierOffsetMatrix = new Matrix();
    private Matrix mMagnifierDisplayMatrix = new Matrix();
    private Matrix mMagnifierZoomMatrix = new Matrix();
    
    /**
     * Only stores the path; the file is not read until the first draw or getImageLocation call.
     */
    public PhotoView(Context context, String path){
    	super(context);
    	this.setBackgroundColor(getResources().getColor(R.color.image_cut_line_background));    	
    	mPath = path;
    }
    
    @Override
    protected void onDraw(Canvas canvas){
    	super.onDraw(canvas);    
    	Log.d("ImageProcessLog", "onDraw");
    	// Lazy load; while loading keeps failing, the handler is sent a message on every draw and
    	// the null check below stops drawing.
    	if(mBitmap == null){
    		Bitmap  b = PPUtility.loadBitmap(mPath, SCALE);
         	if(b != null){
        		mBitmap = b;
        		mPicWidth = mBitmap.getWidth();
        		mPicHeight = mBitmap.getHeight(); 
        	}
        	else{
        		Message msg = new Message();
        		msg.what = R.id.no_file_path;	//Cannot load the file
        		ImageProcessMain.mCutProcessActivityHandler.sendMessage(msg);
        	}
    	}
    	
    	float rate, rate1, rate2;
        int width, height;
        float offset_x, offset_y;
        
    	// Nothing can be laid out before the view has a size; a zero width or height would give a
    	// zero fit scale.
    	if( getWidth() <= 0 || getHeight() <= 0 ){
    		return;
    	}
    	
    	if(mBitmap == null || mBitmap.isRecycled()){
    		return;
    	}
    	
    	// Integer division, so with an odd view size the pivot lies half a pixel left of or above
    	// the true centre.
    	float cx = getWidth()/2;
        float cy = getHeight()/2;
        
        if(mAngle == 0 || mAngle == 180){
	        rate1 = (float)getWidth() / (float)mBitmap.getWidth();
	        rate2 = (float)getHeight() / (float)mBitmap.getHeight();
	        // Take the smaller ratio so the whole image fits. For a 1080x1920 view and a 2000x1000
	        // bitmap, rate1 = 0.54 and rate2 = 1.92, so rate = 0.54 and the image is drawn
	        // 1080x540.
	        rate = (rate1 > rate2) ?rate2 : rate1;	        
	        mScale = Math.min(rate, rate2);
	        
	        width = (int)((float)mBitmap.getWidth() * mScale);
	        height = (int)((float)mBitmap.getHeight() * mScale);
	        // Top-left of the fitted image with one pixel added, using integer division; the
	        // example gives (0/2+1, 1380/2+1) = (1, 691).
	        offset_x = (float)((getWidth() - width)/2 + 1);
	        offset_y = (float)((getHeight() - height)/2 + 1);
	        
	        
	        // Scaling about the view centre instead of the origin leaves the image off-centre;
	        // centerImage corrects that afterwards.
	        mZoomMatrix.reset();
	        mZoomMatrix.postScale(rate, rate, getWidth()/2, getHeight()/2);
	        mOffsetMatrix.reset();
	        // Translate to the origin, rotate, translate back: the image turns about the view
	        // centre.
	        mOffsetMatrix.postTranslate(-getWidth()/2, -getHeight()/2);
	        mOffsetMatrix.postRotate(mAngle);
	        mOffsetMatrix.postTranslate(cx, cy);
	        
	        // Must come after both matrices are rebuilt, because it measures the image through the
	        // combined matrix and appends its correction to mOffsetMatrix.
	        centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
	        canvas.drawBitmap(mBitmap, this.getImageViewMatrix(), null);
	        
	        // Published on CornerView's static fields; the turned-image branches below may
	        // overwrite them.
	        CornerView.mOffsetX = (int)offset_x;
	    	CornerView.mOffsetY = (int)offset_y;
        }
        else{
	        // rotated by 90 or 270 degrees: width and height swap roles
	        rate1 = (float)getWidth() / (float)mBitmap.getHeight();
	        rate2 = (float)getHeight() / (float)mBitmap.getWidth();
	        // The ratios compare the view width with the bitmap height and the view height with
	        // the bitmap width.
	        rate = (rate1 > rate2) ?rate2 : rate1;
	        mScale = Math.min(rate, rate2);
	        
	    	width = (int)((float)mBitmap.getWidth() * mScale);
	        height = (int)((float)mBitmap.getHeight() * mScale);
	        offset_x = (float)((getWidth() - width)/2 + 1);
	        offset_y = (float)((getHeight() - height)/2 + 1);
	        
	        mZoomMatrix.reset();
	        mZoomMatrix.postScale(rate, rate, getWidth()/2, getHeight()/2);
	        mOffsetMatrix.reset();
	        mOffsetMatrix.postTranslate(-getWidth()/2, -getHeight()/2);
	        mOffsetMatrix.postRotate(mAngle);
	        mOffsetMatrix.postTranslate(cx, cy);
	        
	        centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
	        canvas.drawBitmap(mBitmap, this.getImageViewMatrix(), null);
	        
	        CornerView.mOffsetX = (int)offset_x;
	        CornerView.mOffsetY = (int)offset_y;
        }

        if(mBitmap != null){
        	// Build the magnifier bitmap from the currently displayed (possibly turned) image
        	if(ImageProcessMain.mIsTurnImage == 1){
                Bitmap trunleftBitmap = null;
                // Renders the bitmap through the display matrix, giving a new bitmap of the image
                // as scaled and turned on screen.
                trunleftBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), this.getImageViewMatrix(), true);
                Log.d("ImageProcessLog", "PhotoView onDraw trunleftBitmap b: " + trunleftBitmap.getByteCount());
                if(trunleftBitmap != null){
                	mMagnifierBitmap = Bitmap.createScaledBitmap(trunleftBitmap, trunleftBitmap.getWidth() * SCALE, trunleftBitmap.getHeight() * SCALE, true);
                	Log.d("ImageProcessLog", "PhotoView onDraw mMagnifierBitmap b: " + mMagnifierBitmap.getByteCount());
                	// The turned bitmap is already at display scale, so these ratios come out near
                	// 1 and the CornerView offsets are recomputed from the turned image's own
                	// size.
                	rate1 = (float)getWidth() / (float)trunleftBitmap.getWidth();
                	rate2 = (float)getHeight() / (float)trunleftBitmap.getHeight();
                    rate = (rate1 > rate2) ?rate2 : rate1;
                    mScale = Math.min(rate, rate2);

                    width = (int)((float)trunleftBitmap.getWidth() * mScale);
    				height = (int)((float)trunleftBitmap.getHeight() * mScale);
    				offset_x = (float)((getWidth() - width)/2 + 1);
    		        offset_y = (float)((getHeight() - height)/2 + 1);
    		        CornerView.mOffsetX = (int)offset_x;
    		        CornerView.mOffsetY = (int)offset_y;

                    // Only the temporary turned bitmap is freed, and only when createScaledBitmap
                    // made a separate copy for mMagnifierBitmap.
                    if(mMagnifierBitmap != trunleftBitmap){
                    	trunleftBitmap.recycle();
                    }
                }
                else{
                	Message msg = new Message();
					msg.what = R.id.no_file_path;	//Cannot load the file
        			ImageProcessMain.mCutProcessActivityHandler.sendMessage(msg);
                }
            }else if(ImageProcessMain.mIsTurnImage == 2){
				Bitmap trunrightBitmap = null;
				trunrightBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), this.getImageViewMatrix(), true);
                Log.d("ImageProcessLog", "PhotoView onDraw trunrightBitmap c: " + trunrightBitmap.getByteCount());
                if(trunrightBitmap != null){
                	mMagnifierBitmap = Bitmap.createScaledBitmap(trunrightBitmap, trunrightBitmap.getWidth() * SCALE, trunrightBitmap.getHeight() * SCALE, true);
                	Log.d("ImageProcessLog", "PhotoView onDraw mMagnifierBitmap c: " + mMagnifierBitmap.getByteCount());
                	rate1 = (float)getWidth() / (float)trunrightBitmap.getWidth();
                	rate2 = (float)getHeight() / (float)trunrightBitmap.getHeight();
                    rate = (rate1 > rate2) ?rate2 : rate1;	
                    mScale = Math.min(rate, rate2);
                    
                    width = (int)((float)trunrightBitmap.getWidth() * mScale);
					height = (int)((float)trunrightBitmap.getHeight() * mScale);
					offset_x = (float)((getWidth() - width)/2 + 1);
			        offset_y = (float)((getHeight() - height)/2 + 1);
			        CornerView.mOffsetX = (int)offset_x;
			        CornerView.mOffsetY = (int)offset_y;
			        
			        if(mMagnifierBitmap != trunrightBitmap){
			        	trunrightBitmap.recycle();
			        }
                }
                else{
                	Message msg = new Message();
					msg.what = R.id.no_file_path;	//Cannot load the file
					ImageProcessMain.mCutProcessActivityHandler.sendMessage(msg);
                }
            }
            else if(ImageProcessMain.mIsTurnImage == 0){
            	// Unturned case: the magnifier copy comes from the full-resolution loaded bitmap,
            	// not the display-scaled one.
            	mMagnifierBitmap = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth() * SCALE, mBitmap.getHeight() * SCALE, true);
            	Log.d("ImageProcessLog", "PhotoView onDraw mMagnifierBitmap d: " + mMagnifierBitmap.getByteCount());
            }
        } 
    }
    
	/**
	 * Frees the loaded bitmap and clears the reference, so the next onDraw or getImageLocation
	 * reloads it from the path; mMagnifierBitmap is not touched.
	 */
	public void releaseBitmap(){
		if(mBitmap != null && mBitmap.isRecycled() == false){
			mBitmap.recycle();
			mBitmap = null;
		}
	}
    
    /**
     * Maps a drawWidth x drawHeight rectangle through the current display matrix, then, on each
     * enabled axis, centres it where it is smaller than the view or pulls a gapped edge back to
     * the border. In the onDraw example the mapped rect is (248.4, 441.6)-(1328.4, 981.6): width
     * 1080 is not below the view width and left > 0, so dx = -248.4; height 540 gives dy =
     * (1920-540)/2 - 441.6 = 248.4, placing the image at (0, 690).
     */
    protected void centerImage(boolean horizontal, boolean vertical, float drawWidth, float drawHeight) {
    	float dx = 0, dy = 0;
		RectF rect = new RectF(0, 0, drawWidth, drawHeight);
		Matrix m = this.getImageViewMatrix();
		m.mapRect(rect);
	
		// If we're larger than the view window in either dimension, then the
		// image must be panned to keep it filling the view. If not, then we
		// need to center the image within the view.
	
		if (rect.right == this.getWidth() || rect.left == 0) {
			this.getParent().requestDisallowInterceptTouchEvent(false);
		}
	
		float width = rect.width();
		float height = rect.height();
	
		if (horizontal) {
			int viewWidth = this.getWidth();
	
			if (width < viewWidth) {
				dx = (viewWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < viewWidth) {
				dx = viewWidth - rect.right;
			}
		}
		if (vertical) {
			int viewHeight = this.getHeight();
	
			if (height < viewHeight) {
				dy = (viewHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < viewHeight) {
				dy = this.getHeight() - rect.bottom;
			}
	
		}
		mOffsetMatrix.postTranslate(dx, dy);
	}
    
    /**
     * Returns the image's bounds in view coordinates after the same fit, rotation and centring as
     * onDraw, or null when the file cannot be loaded or the bitmap is recycled. Unlike onDraw it
     * sets none of the static fields.
     */
    public RectF getImageLocation(){
    	if( mBitmap == null ){
    		Bitmap  b = PPUtility.loadBitmap(mPath, SCALE);
         	if(b != null){
        		mBitmap = b;
        	}
        	else{
        		return null;
        	}
    	}
    	
    	if(mBitmap.isRecycled()){
    		return null;
    	}
    	    	
    	float rate, rate1, rate2;

    	float cx = getWidth()/2;
        float cy = getHeight()/2;
        
        if(mAngle == 0 || mAngle == 180){
	        rate1 = (float)getWidth() / (float)mBitmap.getWidth();
	        rate2 = (float)getHeight() / (float)mBitmap.getHeight();
	        rate = (rate1 > rate2) ?rate2 : rate1;
	        
	        mZoomMatrix.reset();
	        mZoomMatrix.postScale(rate, rate, getWidth()/2, getHeight()/2);
	        mOffsetMatrix.reset();
	        mOffsetMatrix.postTranslate(-getWidth()/2, -getHeight()/2);
	        mOffsetMatrix.postRotate(mAngle);
	        mOffsetMatrix.postTranslate(cx, cy);
	        centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
        }
        else{
	        rate1 = (float)getWidth() / (float)mBitmap.getHeight();
	        rate2 = (float)getHeight() / (float)mBitmap.getWidth();
	        rate = (rate1 > rate2) ?rate2 : rate1;
	        
	        mZoomMatrix.reset();
	        mZoomMatrix.postScale(rate, rate, getWidth()/2, getHeight()/2);
	        mOffsetMatrix.reset();
	        mOffsetMatrix.postTranslate(-getWidth()/2, -getHeight()/2);
	        mOffsetMatrix.postRotate(mAngle);
	        mOffsetMatrix.postTranslate(cx, cy);
	        centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
        }
        
        RectF result = new RectF();
    	
    	Matrix m = this.getImageViewMatrix();
		float values[] = { 0, 0 };
		// getImageViewMatrix returns mDisplayMatrix itself, so both assignments refer to the
		// freshly combined matrix.
		m = mDisplayMatrix;
		m.mapPoints(values);
		
		// Opposite corner of the bitmap, mapped the same way.
		float right[] = { 0, 0 };

		right[0] = mBitmap.getWidth();
		right[1] = mBitmap.getHeight();
		m.mapPoints(right);
		
		float left, top;
		left = values[0];
		top = values[1];
		float tmp;
		// After a turn the mapped corners can be reversed on either axis (at 180 degrees (0,0)
		// maps to the bottom-right), so sort them to get left <= right and top <= bottom.
		if(left > right[0]){
			tmp = left;
			left = right[0];
			right[0] = tmp;
		}
		if(top > right[1]){
			tmp = top;
			top = right[1];
			right[1] = tmp;
		}
		
        
        result.set(left, top, right[0], right[1]);
		return result;
    }

    /**
     * Combines base, zoom and offset in that order into mDisplayMatrix and returns that field, so
     * a caller holding it sees it change on the next call.
     */
    public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mZoomMatrix);
		mDisplayMatrix.postConcat(mOffsetMatrix);
		return mDisplayMatrix;
	}

	/**
	 * Adds 90 and wraps 360 back to 0; invalidate makes onDraw rebuild the layout and the
	 * magnifier bitmap.
	 */
	public void rightRotate(){
		mAngle = mAngle + 90;
		if(mAngle >= 360){
			mAngle = 0;
		}
		
		invalidate();
	
	}
	
	/**
	 * Subtracts 90 and wraps -90 to 270, keeping the angle within 0..270.
	 */
	public void leftRotate(){
		mAngle = mAngle - 90;
		if(mAngle < 0){
			mAngle = 270;
		}
		
		invalidate();
	}
	
	/**
	 * Converts bitmap pixel coordinates in tmp, stored as x,y pairs, to view coordinates in place,
	 * using the same layout as onDraw. mBitmap must already be loaded, since it is read directly;
	 * a recycled bitmap leaves tmp unchanged.
	 */
	public void mapPoint(float[] tmp){		
  		if(mBitmap.isRecycled()){
  			return;
  		}
    	
    	float rate, rate1, rate2;

    	float cx = getWidth()/2;
        float cy = getHeight()/2;
        
        if(mAngle == 0 || mAngle == 180){
	        rate1 = (float)getWidth() / (float)mBitmap.getWidth();
	        rate2 = (float)getHeight() / (float)mBitmap.getHeight();
	        rate = (rate1 > rate2) ?rate2 : rate1;
	        
	        mZoomMatrix.reset();
	        mZoomMatrix.postScale(rate, rate, getWidth()/2, getHeight()/2);
	        mOffsetMatrix.reset();
	        mOffsetMatrix.postTranslate(-getWidth()/2, -getHeight()/2);
	        mOffsetMatrix.postRotate(mAngle);
	        mOffsetMatrix.postTranslate(cx, cy);
	        centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
        }
        else{
	        rate1 = (float)getWidth() / (float)mBitmap.getHeight();
	        rate2 = (float)getHeight() / (float)mBitmap.getWidth();
	        rate = (rate1 > rate2) ?rate2 : rate1;
	        
	        mZoomMatrix.reset();
	        mZoomMatrix.postScale(rate, rate, getWidth()/2, getHeight()/2);
	        mOffsetMatrix.reset();
	        mOffsetMatrix.postTranslate(-getWidth()/2, -getHeight()/2);
	        mOffsetMatrix.postRotate(mAngle);
	        mOffsetMatrix.postTranslate(cx, cy);
	        centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
        }

    	// Refreshes mDisplayMatrix from the matrices just rebuilt; the return value is unused
    	// because the field is read directly.
    	getImageViewMatrix();
    	mDisplayMatrix.mapPoints(tmp);
		    	
		return;
		
	}
    
}
