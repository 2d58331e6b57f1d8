package com.zenvetia.tipsmanager.targets;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Something a tip points at. Coordinates are window coordinates (as from getLocationInWindow).
 */
public interface Target {
	/** Center of the target. */
	Point getPoint();
	/** Bounds of the target. */
	Rect getRect();
	/**
	 * Pixel sizes; a circular focus region uses the larger of the two.
	 */
	int getWidth();
	int getHeight();
	/** Looks the target up again, e.g. after the layout or the list has changed. */
	void refreshTarget();
}
