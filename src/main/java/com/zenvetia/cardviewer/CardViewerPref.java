package com.zenvetia.cardviewer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a caller hands to CardViewerMain in the "CARDVIEWER" extra: the cards to page through.
 */
public class CardViewerPref implements Serializable {

	private static final long serialVersionUID = 1L;

	/** One entry per page; the list is kept by reference. */
	public ArrayList<CardCount> mPath;

	public CardViewerPref(ArrayList<CardCount> path) {
		mPath = path;
	}
}
