/*
 * Stand-in for Google Play Billing's Purchase. Only BillingClient.recordTestPurchase (for tests)
 * creates one.
 */
package com.android.billingclient.api;

public class Purchase
{
	public interface PurchaseState
	{
		int PURCHASED = 1;
	}

	private final String mProductId;
	private final String mPurchaseToken;
	private volatile boolean mAcknowledged = false;

	Purchase(String productId, String purchaseToken)
	{
		mProductId = productId;
		mPurchaseToken = purchaseToken;
	}

	/**
	 * Always PURCHASED in this stub, unlike the real Purchase, whose state comes from its data and
	 * can be pending.
	 */
	public int getPurchaseState()
	{
		return PurchaseState.PURCHASED;
	}

	public boolean isAcknowledged()
	{
		return mAcknowledged;
	}

	public String getPurchaseToken()
	{
		return mPurchaseToken;
	}

	void setAcknowledged()
	{
		mAcknowledged = true;
	}

	@Override
	public String toString()
	{
		return "Purchase. productId: " + mProductId + ", token: " + mPurchaseToken + ", acknowledged: " + mAcknowledged;
	}
}
