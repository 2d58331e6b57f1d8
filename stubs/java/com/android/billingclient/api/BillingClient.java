/*
 * Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (billing 5.x-7.x
 * API), used by com.zenvetia.iap.Payment. There is no billing service here: the client connects,
 * finds no product and no purchase, and a purchase flow buys nothing, so the app stays unpaid.
 * Only a test's own call to recordTestPurchase makes a purchase exist.
 * Listeners are called on the main looper when there is one (as the real library does), else at
 * once on the calling thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
	public interface BillingResponseCode
	{
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_UNAVAILABLE = 4;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public interface ProductType
	{
		String INAPP = "inapp";
	}

	/** Purchases recorded by tests, shared by every client in the process. */
	private static final List<Purchase> sTestPurchases = new ArrayList<Purchase>();

	private final PurchasesUpdatedListener mListener;
	private boolean mConnected = false;

	private BillingClient(PurchasesUpdatedListener listener)
	{
		mListener = listener;
	}

	/**
	 * For tests only: records a purchase of productId as a store would after payment. From then
	 * on queryPurchasesAsync returns it as PURCHASED and not acknowledged until
	 * acknowledgePurchase is called with its token. Nothing else creates a purchase.
	 */
	public static void recordTestPurchase(String productId)
	{
		synchronized (sTestPurchases)
		{
			sTestPurchases.add(new Purchase(productId, "test-token-" + productId + "-" + sTestPurchases.size()));
		}
	}

	/**
	 * The context is ignored here, unlike the real client, which uses it to bind to the Play Store
	 * billing service.
	 */
	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	public static final class Builder
	{
		private PurchasesUpdatedListener mListener;

		private Builder()
		{
		}

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			mListener = listener;
			return this;
		}

		public Builder enablePendingPurchases()
		{
			return this;
		}

		public BillingClient build()
		{
			if (mListener == null)
			{
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			}
			return new BillingClient(mListener);
		}
	}

	/**
	 * Reports OK at once in this stub. The real client's setup can fail, for example when the
	 * billing service is unavailable.
	 */
	public void startConnection(final BillingClientStateListener listener)
	{
		mConnected = true;
		post(new Runnable()
		{
			public void run()
			{
				listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
			}
		});
	}

	public void endConnection()
	{
		mConnected = false;
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener)
	{
		final BillingResult result = connectedResult();
		final List<Purchase> purchases = new ArrayList<Purchase>();
		if (result.getResponseCode() == BillingResponseCode.OK && ProductType.INAPP.equals(params.getProductType()))
		{
			synchronized (sTestPurchases)
			{
				purchases.addAll(sTestPurchases);
			}
		}
		post(new Runnable()
		{
			public void run()
			{
				listener.onQueryPurchasesResponse(result, purchases);
			}
		});
	}

	/** No product is offered here, so the list is always empty. */
	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener)
	{
		final BillingResult result = connectedResult();
		post(new Runnable()
		{
			public void run()
			{
				listener.onProductDetailsResponse(result, new ArrayList<ProductDetails>());
			}
		});
	}

	/**
	 * Buys nothing. The outcome goes to the PurchasesUpdatedListener with no purchases, as an
	 * unavailable item (or an already owned one when a test recorded a purchase).
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		BillingResult result = connectedResult();
		if (result.getResponseCode() == BillingResponseCode.OK)
		{
			boolean owned;
			synchronized (sTestPurchases)
			{
				owned = !sTestPurchases.isEmpty();
			}
			result = owned ? new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned")
					: new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "No billing service: item not available");
		}
		final BillingResult flowResult = result;
		post(new Runnable()
		{
			public void run()
			{
				mListener.onPurchasesUpdated(flowResult, null);
			}
		});
		return flowResult;
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
	{
		BillingResult result = connectedResult();
		if (result.getResponseCode() == BillingResponseCode.OK)
		{
			Purchase found = null;
			synchronized (sTestPurchases)
			{
				for (Purchase purchase : sTestPurchases)
				{
					if (purchase.getPurchaseToken().equals(params.getPurchaseToken()))
					{
						found = purchase;
					}
				}
			}
			if (found != null)
			{
				found.setAcknowledged();
			}
			else
			{
				result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
			}
		}
		final BillingResult ackResult = result;
		post(new Runnable()
		{
			public void run()
			{
				listener.onAcknowledgePurchaseResponse(ackResult);
			}
		});
	}

	private BillingResult connectedResult()
	{
		return mConnected ? new BillingResult(BillingResponseCode.OK, "")
				: new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected");
	}

	private static void post(Runnable runnable)
	{
		Looper mainLooper = Looper.getMainLooper();
		if (mainLooper != null)
		{
			new Handler(mainLooper).post(runnable);
		}
		else
		{
			runnable.run();
		}
	}
}
