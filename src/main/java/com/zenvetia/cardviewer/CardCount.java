package com.zenvetia.cardviewer;

import java.io.Serializable;

/**
 * The image paths of one business card as the card viewer pages through them: the generated
 * virtual card, the front (positive) and the back (negative) image. mWhichShow picks the side a
 * page shows: 0 the virtual card, 1 the front, 2 the back.
 */
public class CardCount implements Serializable {

	private static final long serialVersionUID = 1L;

	public String mVirtualCard;
	public String mPositiveCard;
	public String mNegativeCard;
	public int mWhichShow;

	public CardCount(String virtualCard, String positiveCard, String negativeCard, int whichShow) {
		mVirtualCard = virtualCard;
		mPositiveCard = positiveCard;
		mNegativeCard = negativeCard;
		mWhichShow = whichShow;
	}
}
