package com.zenvetia.tipsmanager.enumlib;

/**
 * Shape of the undimmed region a tip window leaves around its target.
 */
public enum FocusRegionType {
	/**
	 * The circle covers the target's larger side; the round rectangle pads the bounds.
	 */
	CIRCLE,
	ROUND_RECT
}
