/*
 * Runs a Google Play Billing check for one in-app product, LICENSE, and then records or checks a
 * local license before handing off to the app. onCreate reads the verify flag, and billingSetup
 * connects the BillingClient. In verify mode it then queries owned purchases; otherwise it queries
 * product details and may launch the purchase flow. Purchases from either path meet in
 * completePurchase, which acknowledges them when needed and writes a payment file through the
 * native SDK, while billing failures fall back to checkLocalLicense. Every finished path ends in
 * startAppLauncher, which finishes this activity and, in verify mode, starts the main or import
 * screen with a BCR_LICENSE extra.
 */
package com.zenvetia.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.File;
import java.util.List;

public class Payment extends Activity {
    /**
     * Product id queried and bought through Play Billing; its bytes are also passed to the native
     * payment-file generator.
     */
    public final static String LICENSE = "bcr_license";
    /**
     * Intent extra key; when the caller sets it true, the activity checks an existing purchase
     * instead of offering one and shows a wait dialog.
     */
    public final static String VERIFY_ENABLE = "VERIFY_ENABLE";
    private final static String TAG = "Payment";
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_NOT_NETWORK_ID = 3;
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgHqg"
                    + "X4dbqzqsmLrc65lYsutfDHptiHFFfcTCGUOd9hQf"
                    + "Rtv2OJguVCJ/duhl99k/C61BH7wG77nL6Djund4e"
                    + "MHoaRu1dfs0dY+FEanQbBsZABVqJNzYfH0eLaODU"
                    + "z5rkX9l2Rc257f9gZ0SE2htki14WLXh5NPxXi8/w"
                    + "pLUCL8e46K6PPv3/5oj0kk/HJY/SX5+Db43e6lqD"
                    + "qdYrzJdAFi356jci+94FWdK/hU3Pe4z3vIB29wdG"
                    + "FEcdOJ8hwbehlyrMeUbYPT96G0AQqLNnbaIYgXDS"
                    + "NN/jET4mwdeFqoTOHfzittrLGto4qTkwa/FQwIEL"
                    + "kQYsi64yAIYuidBKdwIDAQAB";

    /**
     * Read once in onCreate, then steers the later branches: which query runs after connecting,
     * and whether startAppLauncher starts another screen.
     */
    private boolean mVerifyEnable = false;
    /**
     * Only created in verify mode; doDialogDismiss nulls it after dismissing, so later dismiss
     * calls do nothing.
     */
    private ProgressDialog mProgressDialog;
    private BillingClient mBillingClient = null;
    /**
     * Filled by the product details query and read by makePurchase to build the billing flow.
     */
    private ProductDetails mProductDetails = null;

    /**
     * Receives the outcome of launchBillingFlow and any other purchase update the client reports
     * while connected.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.i(TAG, "onPurchasesUpdated billingResult=" + billingResult);
            // A null list with an OK code is treated like an error and falls to the last branch.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                    purchases != null) {
                // Each reported purchase goes through completePurchase, so several purchases could
                // each reach startAppLauncher.
                for (Purchase purchase : purchases) {
                    completePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i(TAG, "onPurchasesUpdated: Purchase Canceled");
                startAppLauncher(false);
            } else {
                Log.i(TAG, "onPurchasesUpdated: Error");
                startAppLauncher(false);
            }
        }
    };

    /**
     * Callback for acknowledgePurchase. On OK it runs the same license-writing steps as the
     * already-acknowledged branch of completePurchase. A non-OK response only dismisses the dialog
     * and leaves the activity open.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        public void onAcknowledgePurchaseResponse(BillingResult result) {
            Log.i(TAG, "onAcknowledgePurchaseResponse=" + result);
            doDialogDismiss();
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                String aAccount = AccountUtil.getBuyAccount(Payment.this);
                // An account without '@' is blanked, so it fails the length test below and the
                // purchase ends unlicensed.
                if (!aAccount.contains("@")) aAccount = "";
                Log.d(TAG, "mGotInventoryListener Account=" + aAccount);
                if (aAccount != null && aAccount.length() > 0) {
                    // Hands four default-charset byte arrays to the native SDK: the app data
                    // directory with a trailing separator, the package name, the product id and
                    // the account.
                    JNISDK_LITE.GeneratePaymentFile((Payment.this.getApplicationInfo().dataDir + File.separator).getBytes(), Payment.this.getPackageName().getBytes(), LICENSE.getBytes(), aAccount.getBytes());
                    // Activation mode 4 and the current Unix time are stored after the payment
                    // file is written and before the launcher hand-off.
                    AppPreferenceManager.getInstance().setActivationMode(Payment.this, 4);
                    AppPreferenceManager.getInstance().setLicenseCheckTime(Payment.this, DateTimeUtil.getCurrentUnixTime());
                    startAppLauncher(true);
                } else {
                    startAppLauncher(false);
                }
            }
        }
    };

    /**
     * Entry point; reads the verify flag from the extras and keeps false when there are no extras.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mVerifyEnable = bundle.getBoolean(VERIFY_ENABLE, false);
        }

        // Only purchase mode checks the network up front; verify mode goes straight to billing and
        // relies on the local-license fallback if the connection fails. Example: with no network
        // and no extra, the no-network dialog is shown and billing is never set up.
        if (!mVerifyEnable && (NetworkUtil.isConnected(this) == false)) {
            showDialog(DIALOG_NOT_NETWORK_ID);
        } else {
            if (mVerifyEnable) {
                // The dialog is not cancelable, so it stays until a billing callback calls
                // doDialogDismiss or the activity is destroyed.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getResources().getString(R.string.Prot_license_validating_message_wait));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
            billingSetup();
        }
    }

    /**
     * Purchases in any state other than PURCHASED, such as pending, get no further handling here.
     * An unacknowledged purchase is acknowledged first and finished in
     * acknowledgePurchaseResponseListener; an acknowledged one is finished at once below.
     */
    private void completePurchase(Purchase purchase) {
        Log.i(TAG, "completePurchase purchase=" + purchase);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Reached only from billing callbacks that run after billingSetup connected
                // mBillingClient.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            } else {
                doDialogDismiss();
                String aAccount = AccountUtil.getBuyAccount(Payment.this);
                if (!aAccount.contains("@")) aAccount = "";
                Log.d(TAG, "mGotInventoryListener Account=" + aAccount);
                if (aAccount != null && aAccount.length() > 0) {
                    JNISDK_LITE.GeneratePaymentFile((Payment.this.getApplicationInfo().dataDir + File.separator).getBytes(), Payment.this.getPackageName().getBytes(), LICENSE.getBytes(), aAccount.getBytes());
                    AppPreferenceManager.getInstance().setActivationMode(Payment.this, 4);
                    AppPreferenceManager.getInstance().setLicenseCheckTime(Payment.this, DateTimeUtil.getCurrentUnixTime());
                    startAppLauncher(true);
                } else {
                    startAppLauncher(false);
                }
            }
        }
    }

    /**
     * Builds the client with the purchase listener and pending-purchase support, then connects.
     * The listener must be set here because launchBillingFlow reports its outcome through it.
     */
    private void billingSetup() {
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a successful connection the mode picks the query. Any other response code
                // skips Play and checks the license already stored on the device.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.i(TAG, "OnBillingSetupFinish connected");
                    if (mVerifyEnable) {
                        queryPurchases();
                    } else {
                        queryProduct();
                    }
                } else {
                    Log.i(TAG, "OnBillingSetupFinish failed");
                    doDialogDismiss();
                    checkLocalLicense();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "OnBillingSetupFinish connection lost");
                doDialogDismiss();
            }
        });
    }

    /**
     * Asks Play for owned in-app purchases; only the first entry of the returned list is used.
     */
    private void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        mBillingClient.queryPurchasesAsync(params,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // The billing result code is not checked here. An empty list falls back to
                        // the stored payment file, so a license written earlier can still pass.
                        if (!purchases.isEmpty()) {
                            Purchase purchase = purchases.get(0);
                            Log.i(TAG, "queryPurchases purchase: " + purchase.toString());
                            completePurchase(purchase);
                        } else {
                            doDialogDismiss();
                            checkLocalLicense();
                        }
                    }
                });
    }

    /**
     * Requests details for the single LICENSE product. The response decides between trusting an
     * owned item, returning unlicensed, or starting a purchase.
     */
    private void queryProduct() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(LICENSE)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (!productDetailsList.isEmpty()) {
                            // Only the first details entry is kept, since the query names a single
                            // product.
                            mProductDetails = productDetailsList.get(0);
                            Log.i(TAG, "onProductDetailsResponse: " + mProductDetails);
                            Log.i(TAG, "onProductDetailsResponse getResponseCode: " + billingResult.getResponseCode());
                            // When Play reports the item already owned, the stored payment file is
                            // verified instead of buying again. VerifyPaymentFile returning 0
                            // counts as licensed; any other value counts as not licensed.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                doDialogDismiss();
                                // The language value from VersionManager is passed to the native
                                // verification unchanged.
                                int aLanguage = VersionManager.getLiteLanguage(Payment.this);
                                String aAccount = AccountUtil.getBuyAccount(Payment.this);
                                if (!aAccount.contains("@")) aAccount = "";
                                Log.d(TAG, "mGotInventoryListener Account=" + aAccount);
                                if (aAccount != null && aAccount.length() > 0) {
                                    int result = JNISDK_LITE.VerifyPaymentFile((Payment.this.getApplicationInfo().dataDir + File.separator).getBytes(), aAccount.getBytes(), aLanguage);
                                    Log.d(TAG, "mGotInventoryListener VerifyPaymentFile=" + result);
                                    if (result == 0)
                                        startAppLauncher(true);
                                    else
                                        startAppLauncher(false);
                                } else {
                                    startAppLauncher(false);
                                }
                            } else {
                                // In verify mode the result is set to RESULT_CANCELED with
                                // BCR_LICENSE false; in purchase mode the Play purchase sheet is
                                // opened.
                                if (mVerifyEnable) {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("BCR_LICENSE", false);
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtras(bundle);

                                    Payment.this.setResult(RESULT_CANCELED, resultIntent);
                                    startAppLauncher(false);
                                } else {
                                    makePurchase();
                                }
                            }
                        } else {
                            // Same split as above when Play returns no details for the product.
                            Log.i(TAG, "onProductDetailsResponse: No products");
                            if (mVerifyEnable) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("BCR_LICENSE", false);
                                Intent resultIntent = new Intent();
                                resultIntent.putExtras(bundle);

                                Payment.this.setResult(RESULT_CANCELED, resultIntent);
                                startAppLauncher(false);
                            } else {
                                makePurchase();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Starts the Play purchase UI for mProductDetails. The outcome arrives later in
     * mPurchasesUpdatedListener, not as a return value.
     */
    public void makePurchase() {
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(mProductDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        mBillingClient.launchBillingFlow(this, billingFlowParams);

    }

    /**
     * Can be called from several callbacks in any order. Any exception from dismissing is
     * swallowed, and the field is always cleared in finally, so a second call does nothing.
     */
    private void doDialogDismiss() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {

        } finally {
            mProgressDialog = null;
        }
    }

    /**
     * Fallback when Play gives no usable answer: verifies the stored payment file against the
     * buyer account. Example: an account containing '@' with VerifyPaymentFile returning 0 leads
     * to startAppLauncher(true). An account without '@' skips the check and ends unlicensed.
     */
    private void checkLocalLicense() {
        int aLanguage = VersionManager.getLiteLanguage(this);
        String aAccount = AccountUtil.getBuyAccount(Payment.this);
        if (!aAccount.contains("@")) aAccount = "";
        Log.d(TAG, "Account=" + aAccount);
        if (aAccount != null && aAccount.length() > 0) {
            int result = JNISDK_LITE.VerifyPaymentFile((Payment.this.getApplicationInfo().dataDir + File.separator).getBytes(), aAccount.getBytes(), aLanguage);
            Log.d(TAG, "VerifyPaymentFile=" + result);
            if (result == 0)
                startAppLauncher(true);
            else
                startAppLauncher(false);
        } else {
            startAppLauncher(false);
        }
    }

    /**
     * Finishes on any returned result, whatever the request or result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        finish();
    }


    /**
     * Releases the billing connection and any dialog still showing when the activity goes away;
     * the dismiss steps mirror doDialogDismiss.
     */
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }

        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {

        } finally {
            mProgressDialog = null;
        }
    }

    /**
     * Single exit point for the flows above. finish() is called first and only schedules closing,
     * so the launch and result calls below still run. In purchase mode only RESULT_OK is set,
     * whatever aIsLicensed is.
     */
    private void startAppLauncher(boolean aIsLicensed) {
        finish();
        Log.d("ZenveTia", "startAppLauncher aIsLicensed=" + aIsLicensed);
        if (mVerifyEnable) {
            Intent launchIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d("ZenveTia", "startAppLauncher getImportValue=" + AppPreferenceManager.getInstance().getImportValue(this));
            // An import request saved in preferences is honoured only when this activity was
            // opened with ACTION_VIEW on a .wcxf or .vcf path; otherwise the flag is cleared.
            // Example: the path "/Download/Card.VCF" lowercases to "/download/card.vcf", so the
            // launch goes to ImportActivity with the same data.
            if (AppPreferenceManager.getInstance().getImportValue(this) == true) {
                if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                    Uri data = getIntent().getData();
                    if (data != null && data.getPath() != null) {
                        String filePath = data.getPath().toLowerCase();
                        Log.d("ZenveTia", "startAppLauncher filePath=" + filePath);
                        if (filePath != null && (filePath.endsWith(".wcxf") || filePath.endsWith(".vcf"))) {
                            launchIntent = new Intent(this, ImportActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            launchIntent.setAction(Intent.ACTION_VIEW);
                            launchIntent.setData(data);
                        } else {
                            AppPreferenceManager.getInstance().setImportValue(this, false);
                        }
                    } else {
                        AppPreferenceManager.getInstance().setImportValue(this, false);
                    }
                } else {
                    AppPreferenceManager.getInstance().setImportValue(this, false);
                }
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("BCR_LICENSE", aIsLicensed);
            launchIntent.putExtras(bundle);
            // setFlags replaces the flags added when the intent was built, so the started intent
            // carries only FLAG_ACTIVITY_REORDER_TO_FRONT.
            startActivity(launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

            // The launch intent doubles as the result data and carries the BCR_LICENSE extra.
            if (aIsLicensed == false) {
                setResult(Activity.RESULT_CANCELED, launchIntent);
            } else {
                setResult(Activity.RESULT_OK, launchIntent);
            }
        } else {
            setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Builds the dialogs requested through showDialog; an unknown id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The exit button and the back key both end through startAppLauncher(false), which
            // returns unlicensed.
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.Com_AppName_WorldCardMobile)
                        .setCancelable(false)
                        .setMessage(R.string.Net_network_error_unavailable)
                        .setNegativeButton(R.string.Prot_dialog_button_exit_label, new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface d, int arg1) {
                                d.dismiss();
                                startAppLauncher(false);
                            }

                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // onKey returns false, so the key event still goes on to the
                                // dialog's default handling after this.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    startAppLauncher(false);
                                }
                                return false;
                            }
                        })
                        .create();
                return dialog;
            // Same exit handling as the cannot-connect dialog, with the not-supported message.
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.Com_AppName_WorldCardMobile)
                        .setCancelable(false)
                        .setMessage(R.string.Prot_license_validating_message_not_support)
                        .setNegativeButton(R.string.Prot_dialog_button_exit_label, new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface d, int arg1) {
                                d.dismiss();
                                startAppLauncher(false);
                            }

                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    startAppLauncher(false);
                                }
                                return false;
                            }
                        })
                        .create();
                return dialog;
            // Shown from onCreate when purchase mode has no network. Exiting only finishes, with
            // no launcher hand-off and no result set.
            case DIALOG_NOT_NETWORK_ID:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.Com_AppName_WorldCardMobile)
                        .setMessage(R.string.Net_network_error_unavailable)
                        .setNegativeButton(R.string.Prot_dialog_button_exit_label, new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface d, int arg1) {
                                d.dismiss();
                                finish();
                            }

                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    finish();
                                }
                                return false;
                            }
                        })
                        .setCancelable(false)
                        .create();
                return dialog;
            default:
                break;
        }

        return null;
    }
}
