/*
 * Stand-in for Google Play Billing's BillingFlowParams: the products a purchase flow is for.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams
{
	private final List<ProductDetailsParams> mProductDetailsParamsList;

	private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList)
	{
		mProductDetailsParamsList = productDetailsParamsList;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		private List<ProductDetailsParams> mProductDetailsParamsList = new ArrayList<ProductDetailsParams>();

		private Builder()
		{
		}

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
		{
			mProductDetailsParamsList = new ArrayList<ProductDetailsParams>(productDetailsParamsList);
			return this;
		}

		/**
		 * No check that the list is non-empty here, unlike the real builder, which throws when no
		 * product details are given.
		 */
		public BillingFlowParams build()
		{
			return new BillingFlowParams(mProductDetailsParamsList);
		}
	}

	public static final class ProductDetailsParams
	{
		private final ProductDetails mProductDetails;

		private ProductDetailsParams(ProductDetails productDetails)
		{
			mProductDetails = productDetails;
		}

		public static Builder newBuilder()
		{
			return new Builder();
		}

		public static final class Builder
		{
			private ProductDetails mProductDetails;

			private Builder()
			{
			}

			public Builder setProductDetails(ProductDetails productDetails)
			{
				mProductDetails = productDetails;
				return this;
			}

			public ProductDetailsParams build()
			{
				return new ProductDetailsParams(mProductDetails);
			}
		}
	}
}
