/*
 * Stand-in for Google Play Billing's AcknowledgePurchaseParams: the token of the purchase to
 * acknowledge.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams
{
	private final String mPurchaseToken;

	private AcknowledgePurchaseParams(String purchaseToken)
	{
		mPurchaseToken = purchaseToken;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	String getPurchaseToken()
	{
		return mPurchaseToken;
	}

	public static final class Builder
	{
		private String mPurchaseToken;

		private Builder()
		{
		}

		public Builder setPurchaseToken(String purchaseToken)
		{
			mPurchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build()
		{
			if (mPurchaseToken == null)
			{
				throw new IllegalArgumentException("Purchase token must be set");
			}
			return new AcknowledgePurchaseParams(mPurchaseToken);
		}
	}
}
