/*
 * Stand-in for Google Play Billing's ProductDetails. The billing stand-in offers no product, so
 * none is ever created.
 */
package com.android.billingclient.api;

public final class ProductDetails
{
	private ProductDetails()
	{
	}
}
