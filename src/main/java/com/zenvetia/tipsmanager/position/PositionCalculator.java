package com.zenvetia.tipsmanager.position;

import android.graphics.Point;

/**
 * Places a tip container relative to its target.
 */
public interface PositionCalculator {
	/** Top-left corner of the container, or null when there is no container. */
	Point getContainerPosition();
}
