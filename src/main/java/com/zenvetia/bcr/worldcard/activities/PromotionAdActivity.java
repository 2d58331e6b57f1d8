/*
 * Shows a promotion screen for either the main app or the dock (phone kit) and, for an unpaid
 * phone kit, an activation-code dialog. onCreate reads launch flags from the intent, wires the
 * remind and skip buttons that write remind-later values to the default shared preferences, and
 * starts InitTask. InitTask's onPostExecute then picks one of three displays: a more-apps web
 * page, four local promo images, or an ad web page, with the web URLs built by getMoreAppUrl or
 * getAdUrl from device, version and time zone data. ActiveCodeFragment collects an account and a
 * four-part serial, registers them on a worker thread through PPLicenseChecker, and reports the
 * result code to a Handler on the main thread. onDestroy cancels the task and releases the bitmaps
 * and the WebView that onPostExecute may have set up.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.license.PPLicenseChecker;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.superstore.SuperStoreUtility;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.PromotionUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * PromotionAdActivity.<br>
 * Promotion advertisement for main and dock.
 */
public class PromotionAdActivity extends Activity {

    /**
     * Wait dialog for the web page, shared by both web-view branches; it is set to null once
     * dismissed, so a later callback finds null and skips a second dismiss.
     */
    private ProgressDialog mProgressBar = null;

    /**
     * Image slots for the local promo pages, filled only in the phone-kit image branch of
     * onPostExecute, each paired with the bitmap field of the same number.
     */
    private ImageView mInfo1 = null;
    private ImageView mInfo2 = null;
    private ImageView mInfo3 = null;
    private ImageView mInfo4 = null;
    /**
     * Decoded bitmaps behind mInfo1 to mInfo4, kept as fields so onDestroy can recycle them; each
     * stays null when the image branch is not taken or its decode fails.
     */
    private Bitmap mBmp1 = null;
    private Bitmap mBmp2 = null;
    private Bitmap mBmp3 = null;
    private Bitmap mBmp4 = null;

    /* Launch options */
    private boolean mIsMoreApp = false;
    /**
     * Set when the screen is opened on request: the remind button is hidden, skip becomes a close
     * button that only finishes, and no preference is written.
     */
    private boolean mIsManually = false;
    /**
     * Read only on the phone-kit path, where it selects the purchased button wording and lets skip
     * mark the kit as set up without showing the code dialog.
     */
    private boolean mIsPaied = false;

    /**
     * Selects the dock flavour: its own remind-later key, the activation flow on skip, the image
     * pages in onPostExecute and the dock product value in getAdUrl.
     */
    private boolean mIsPhoneKit = false;
    /**
     * Defaults to true when the extra is absent; only on the main-app path does false hide the
     * whole button row.
     */
    private boolean mIsShowButton = false;

    /**
     * Product values sent in getAdUrl's query; mIsPhoneKit decides which one is used.
     */
    private static final String MAIN_AD_NAME = "worldcardmobile";
    private static final String DOCK_AD_NAME = "phonekit";

    /**
     * Kept so onDestroy can cancel it; a cancelled AsyncTask does not run onPostExecute, so no web
     * view or bitmap setup happens after the activity is gone.
     */
    private InitTask mTask = null;

    /* UI */
    private WebView mWebView;
    /**
     * The two containers are toggled against each other in onPostExecute; onDestroy removes the
     * WebView from the web view layout before destroying it.
     */
    private LinearLayout mImageLayout;
    private LinearLayout mWebViewLayout;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertisement_layout);

        // Each missing extra defaults to false except isShowButton, which defaults to true. With
        // no intent at all, all five fields keep false, so the main-app web ad is shown with its
        // button row hidden.
        Intent intent = getIntent();
        if (intent != null) {
            mIsManually = intent.getBooleanExtra("manually_key", false);
            mIsMoreApp = intent.getBooleanExtra("more_app_key", false);
            mIsPhoneKit = intent.getBooleanExtra("phonekit_extra_key", false);
            mIsPaied = intent.getBooleanExtra("paied_extra_key", false);
            mIsShowButton = getIntent().getBooleanExtra("isShowButton", true);
        }

        Button remindButton = (Button) findViewById(R.id.ad_remind_button);
        remindButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone kit stores 0 under its link key and the main app stores 5 under its
                // own key; the skip paths store -1 under the same keys, so the two buttons leave
                // different values behind.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PromotionAdActivity.this);
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (mIsPhoneKit) {
                    editor.putInt("link_remind_me_later_key", 0);
                } else {
                    editor.putInt("remind_me_later_key", 5);
                }
                (new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // commit() writes synchronously, so it runs on a worker thread; finish()
                        // below runs at once without waiting for the write.
                        editor.commit();
                    }
                })).start();

                finish();
            }
        });

        Button skipButton = (Button) findViewById(R.id.ad_skip_button);
        skipButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        // Opened on request: skip is labelled close and only finishes, leaving
                        // preferences untouched.
                        if (mIsManually) {
                            finish();
                        }
                        // Phone kit
                        else if (mIsPhoneKit) {
                            // Purchased phone kit: marks the kit ad value as true and the guide
                            // value as 1, then stores -1 under the link remind key with a
                            // synchronous commit before finishing.
                            if (mIsPaied) {
                                AppPreferenceManager.getInstance().setPhoneKitADValue(PromotionAdActivity.this, true);
                                AppPreferenceManager.getInstance().setGuideValue(PromotionAdActivity.this, 1);

                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PromotionAdActivity.this);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt("link_remind_me_later_key", -1);
                                editor.commit();

                                finish();
                            } else {
                                // Not purchased: the activity stays open and the activation dialog
                                // is shown; a successful activation there writes the same three
                                // values as the purchased branch, but does not finish this
                                // activity.
                                FragmentManager fm = getFragmentManager();
                                DialogFragment newFragment = new ActiveCodeFragment();
                                String tag = "active_code";
                                newFragment.show(fm, tag);
                            }
                        }
                        // Main app
                        else {
                            // Main app: stores -1 under remind_me_later_key and commits before
                            // finishing.
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PromotionAdActivity.this);
                            final SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("remind_me_later_key", -1);
                            editor.commit();
                            finish();
                        }
                    }
                }
        );

        // Labels follow the same three-way split as the skip handler: opened on request, phone kit
        // (purchased or not), or main app.
        if (mIsManually) {
            remindButton.setVisibility(View.GONE);
            skipButton.setText(R.string.Ad_button_close);
        } else if (mIsPhoneKit) {
            if (mIsPaied) {
                remindButton.setText(R.string.Ad_active_code_no_purchase);
                skipButton.setText(R.string.Ad_active_code_purchased);
            } else {
                remindButton.setText(R.string.Ad_active_code_remind_me_later);
                skipButton.setText(R.string.Ad_active_code_input);
            }
        } else {
            if (!mIsShowButton) {
                LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.ad_button_linerlayout);
                buttonLayout.setVisibility(View.GONE);
            }
        }

        /* UI component */
        mWebView = (WebView) findViewById(R.id.ad_webView);
        mImageLayout = (LinearLayout) findViewById(R.id.ad_viatalk_info_layout);
        mWebViewLayout = (LinearLayout) findViewById(R.id.ad_viatalk_webview_layout);
        mInfo1 = (ImageView) findViewById(R.id.ad_viatalk_info_image1);
        mInfo2 = (ImageView) findViewById(R.id.ad_viatalk_info_image2);
        mInfo3 = (ImageView) findViewById(R.id.ad_viatalk_info_image3);
        mInfo4 = (ImageView) findViewById(R.id.ad_viatalk_info_image4);

        /* Initialize data information */
        mTask = new InitTask();
        // The store check runs off the main thread; all content setup waits for its boolean result
        // in onPostExecute.
        mTask.execute();
    }

    /**
     * For image scaling
     */
    private int getMinPow(int number) {
        // Returns floor(log2(number)) + 1 for number >= 1, because the loop exits only once
        // 2^(count-1) exceeds number. Traces: 1 gives 1, 2 and 3 give 2, 4 to 7 give 3, 8 gives 4.
        // A number below 1 gives -1, so getScaledBitmap calls it only with a positive quotient.
        int count = 0;
        int diff = 1;
        diff = (int) Math.pow(2, count);
        while (number >= diff) {
            diff = (int) Math.pow(2, count);
            count++;
        }
        return (count - 1);
    }

    /**
     * Get scaled bitmap
     *
     * @param id
     * @return Bitmap
     */
    private Bitmap getScaledBitmap(int id) {
        // The first pass, with inJustDecodeBounds set, only reads the resource's size into
        // outWidth and outHeight without allocating pixels. RGB_565 is kept for the real decode
        // and uses two bytes per pixel instead of four for ARGB_8888.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeResource(getResources(), id, options);

        // To save the memory here we are reducing image size
        int width = getWindowManager().getDefaultDisplay().getWidth();

        int scale = 1;
        // Integer division of image width by screen width; an image narrower than the screen gives
        // 0 and keeps scale at 1.
        int widthScale = options.outWidth / width;
        if (widthScale > 0)
            scale = getMinPow(widthScale);

        options.inJustDecodeBounds = false;
        // The second pass really decodes, keeping one pixel in every scale pixels along each axis,
        // so width and height both shrink by that factor.
        options.inSampleSize = scale;
        Bitmap result = BitmapFactory.decodeResource(getResources(), id,
                options);

        // The sampled width can still exceed the screen, so it is shrunk to exactly the screen
        // width, keeping the aspect ratio. With a 1080-pixel screen, a 3240-wide image gives
        // widthScale 3 and scale 2, is about 1620 wide after decoding, gets factor 0.667 and ends
        // 1080 wide. A 1500-wide image gives scale 1 and skips this step.
        if ((result != null) && (scale != 1)) {
            float factor = (float) width / (float) result.getWidth();
            if (factor < 1) {
                result = Bitmap.createScaledBitmap(result, width,
                        (int) (result.getHeight() * factor), false);
            }
        }
        return result;
    }

    /**
     * isTaiwanRegional
     */
    private boolean isTaiwanRegional() {
        final String TZ_TAIWAN_CODE = "TW";
        String regionalID = TimeZone.getDefault().getID();// id,eg.Asia/Taipei
        // Converts the default time zone ID through PromotionUtil and is true only when the code
        // equals "TW"; the device locale plays no part.
        String devRegional = PromotionUtil.convertIDToCode(regionalID);
        return devRegional.equals(TZ_TAIWAN_CODE);
    }

    /**
     * onKeyDown
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and finishes only when there is nothing to go back
        // to; the event is consumed either way, so the default back handling never runs for it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the worker thread if doInBackground is still running the
        // store check.
        if (mTask != null)
            mTask.cancel(true);

        // free image memory
        if (mBmp1 != null) {
            // recycle frees the pixel memory at once, and nulling the field keeps anything from
            // touching the recycled bitmap again.
            mBmp1.recycle();
            mBmp1 = null;
        }
        if (mBmp2 != null) {
            mBmp2.recycle();
            mBmp2 = null;
        }
        if (mBmp3 != null) {
            mBmp3.recycle();
            mBmp3 = null;
        }
        if (mBmp4 != null) {
            mBmp4.recycle();
            mBmp4 = null;
        }
        // release the web view
        if (mWebView != null) {
            // Teardown order: unbind drawables, detach the WebView from its layout, clear its
            // cache, children and history, and destroy it last, since a destroyed WebView must not
            // receive the earlier calls.
            SuperStoreUtility.unbindDrawables(mWebView);
            mWebViewLayout.removeView(mWebView);
            mWebViewLayout.removeAllViews();
            mWebView.clearCache(true);
            mWebView.removeAllViews();
            mWebView.clearHistory();
            mWebView.destroy();

        }
    }

    /**
     * Runs the store check command in the background, then chooses on the main thread which
     * content to show; the boolean result matters only for the phone-kit image branch.
     */
    private class InitTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Check, null);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // More-apps mode ignores the check result and loads the page from getMoreAppUrl with
            // JavaScript, overview mode and a wide viewport enabled.
            if (mIsMoreApp) {
                mWebView.setVisibility(View.VISIBLE);
                mImageLayout.setVisibility(View.GONE);
                WebSettings settings = mWebView.getSettings();
                if (settings != null) {
                    settings.setLoadWithOverviewMode(true);
                    settings.setUseWideViewPort(true);
                    settings.setJavaScriptEnabled(true);
                }

                // Cancelable, so the user can close the wait dialog by hand while the page loads.
                mProgressBar = ProgressDialog.show(PromotionAdActivity.this, null, getResources().getString(R.string.Tip_app_read_data_wait));
                mProgressBar.setCancelable(true);

                // Created once per load and reused by the error callback to show the WebView's
                // error description with an OK button that only closes the dialog.
                final AlertDialog getWarmDialog = new AlertDialog.Builder(PromotionAdActivity.this).create();
                mWebView.getSettings().setJavaScriptEnabled(true);
                // setDisplayZoomControls exists only from API 11 (Honeycomb), hence the version
                // guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    mWebView.getSettings().setDisplayZoomControls(true);

                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                                                            String url) {
                        // Loads the link in this same WebView and returns true to mark the
                        // navigation as handled.
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try {
                            // Any exception from dismiss is swallowed, and finally always nulls
                            // the field, so the other closing callbacks find nothing left to
                            // close.
                            if (null != mProgressBar && mProgressBar.isShowing()) {
                                mProgressBar.dismiss();
                            }
                        } catch (Exception e) {
                        } finally {
                            mProgressBar = null;
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        try {
                            if (null != mProgressBar && mProgressBar.isShowing()) {
                                mProgressBar.dismiss();
                            }
                        } catch (Exception e) {
                        } finally {
                            mProgressBar = null;
                        }
                        getWarmDialog.setMessage(description);
                        getWarmDialog.setButton(getResources().getString(R.string.Com_Button_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        getWarmDialog.show();
                    }
                });

                mWebView.setWebChromeClient(new WebChromeClient() {
                    public void onProgressChanged(WebView view, int progress) {
                        // Progress 100 marks the page as fully loaded, giving another route that
                        // closes the wait dialog.
                        if (progress == 100) {
                            try {
                                if (null != mProgressBar && mProgressBar.isShowing()) {
                                    mProgressBar.dismiss();
                                }
                            } catch (Exception e) {
                            } finally {
                                mProgressBar = null;
                            }
                        }
                    }
                });

                // A default WebViewClient keeps navigation inside this WebView instead of handing
                // links to an external browser.
                mWebView.setWebViewClient(new WebViewClient());
                mWebView.loadUrl(getMoreAppUrl(PromotionAdActivity.this));
            } else {
                // Image pages only for the phone kit in Taiwan with app version 1
                int version = VersionManager.getAppVersion(PromotionAdActivity.this);
                // Any failing condition, including a false store-check result, falls through to
                // the ad web page in the else branch.
                if (mIsPhoneKit && result && isTaiwanRegional()
                        && (version == 1)) {
                    mWebView.setVisibility(View.GONE);
                    mImageLayout.setVisibility(View.VISIBLE);

                    // Each bitmap is decoded on the main thread and scaled to screen width by
                    // getScaledBitmap; a null result leaves its ImageView empty.
                    mBmp1 = getScaledBitmap(R.drawable.viatalk_info_01);
                    mBmp2 = getScaledBitmap(R.drawable.viatalk_info_02);
                    mBmp3 = getScaledBitmap(R.drawable.viatalk_info_03);
                    mBmp4 = getScaledBitmap(R.drawable.viatalk_info_04);

                    if (null != mBmp1) {
                        mInfo1.setImageBitmap(mBmp1);
                    }

                    if (null != mBmp2) {
                        mInfo2.setImageBitmap(mBmp2);
                    }

                    if (null != mBmp3) {
                        mInfo3.setImageBitmap(mBmp3);
                    }

                    if (null != mBmp4) {
                        mInfo4.setImageBitmap(mBmp4);
                    }

                    // Only the second and fourth images are clickable, and both open
                    // PPMarketActivity.
                    mInfo2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startPPMarket();
                        }
                    });

                    mInfo4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Re-checks the time zone at click time, so a zone change after the
                            // page opened stops this image's link while the second image still
                            // opens the market.
                            if (isTaiwanRegional()) {
                                startPPMarket();
                            }
                        }
                    });
                } else {
                    // Same web-view setup as the more-apps branch; only the loaded URL differs.
                    mWebView.setVisibility(View.VISIBLE);
                    mImageLayout.setVisibility(View.GONE);

                    WebSettings settings = mWebView.getSettings();
                    if (null != settings) {
                        settings.setLoadWithOverviewMode(true);
                        settings.setUseWideViewPort(true);
                        settings.setJavaScriptEnabled(true);
                    }

                    mProgressBar = ProgressDialog.show(PromotionAdActivity.this, null, getResources().getString(R.string.Tip_app_read_data_wait));
                    mProgressBar.setCancelable(true);

                    final AlertDialog getWarmDialog = new AlertDialog.Builder(PromotionAdActivity.this).create();
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        mWebView.getSettings().setDisplayZoomControls(true);

                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view,
                                                                String url) {
                            view.loadUrl(url);
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            try {
                                if (null != mProgressBar && mProgressBar.isShowing()) {
                                    mProgressBar.dismiss();
                                }
                            } catch (Exception e) {
                            } finally {
                                mProgressBar = null;
                            }
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            try {
                                if (null != mProgressBar && mProgressBar.isShowing()) {
                                    mProgressBar.dismiss();
                                }
                            } catch (Exception e) {
                            } finally {
                                mProgressBar = null;
                            }
                            getWarmDialog.setMessage(description);
                            getWarmDialog.setButton(getResources().getString(R.string.Com_Button_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            getWarmDialog.show();
                        }
                    });

                    mWebView.setWebChromeClient(new WebChromeClient() {
                        public void onProgressChanged(WebView view, int progress) {
                            if (progress == 100) {
                                try {
                                    if (null != mProgressBar && mProgressBar.isShowing()) {
                                        mProgressBar.dismiss();
                                    }
                                } catch (Exception e) {
                                } finally {
                                    mProgressBar = null;
                                }
                            }
                        }
                    });

                    mWebView.setWebViewClient(new WebViewClient());
                    // The ad URL carries the dock or main product value, the build time and the
                    // locale country instead of the more-apps parameters.
                    mWebView.loadUrl(getAdUrl(PromotionAdActivity.this));
                }
            }
        }
    }

    /**
     * Active code
     */
    public static class ActiveCodeFragment extends DialogFragment {

        /**
         * Google account names for the spinner, cleared and refilled in onCreateDialog.
         */
        private ArrayList<String> mRegAccountNameList = new ArrayList<String>();
        /**
         * Four serial fields of four characters each, joined into mProductSN when all are full.
         */
        private EditText mProduct_sn1 = null;
        private EditText mProduct_sn2 = null;
        private EditText mProduct_sn3 = null;
        private EditText mProduct_sn4 = null;
        /**
         * Typed account field, present only in the layout used when the device has no Google
         * account.
         */
        private EditText mEmailAccount = null;

        /**
         * Error row under the fields, made visible by handleDialog's checks and by the Handler for
         * result codes.
         */
        private TextView mErrorMessage = null;
        private LinearLayout mErrorMessageLayout = null;

        /**
         * Account sent for registration: the first Google account, then the spinner choice, or the
         * typed text when no Google account exists.
         */
        private String mSelectAccount = null;
        /**
         * Sixteen-character serial built from the four fields just before the registration thread
         * starts.
         */
        private String mProductSN = "";
        /**
         * Activating progress dialog, closed by the registration thread when it finishes.
         */
        private ProgressDialog mProgressDialog = null;

        @Override
        public void show(FragmentManager manager, String tag) {
            // super.show commits a fragment transaction, which throws IllegalStateException once
            // the activity has saved its state; the trace is printed and no dialog appears instead
            // of a crash.
            try {

                super.show(manager, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            // safety check
            AlertDialog d = (AlertDialog) getDialog();
            // getButton returns buttons only after the dialog is shown, so this wiring lives in
            // onStart. Replacing the positive button's own click listener keeps the dialog open on
            // Send, so errors can be shown and the user can retry.
            if (d != null) {
                Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    // Created here on the main thread, so handleMessage runs there even though the
                    // registration thread posts to it; msg.what carries doServerChecker's result
                    // code.
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {

                            // The error row is made visible for every code, success included,
                            // where the dialog is dismissed anyway.
                            mErrorMessageLayout.setVisibility(View.VISIBLE);

                            switch (msg.what) {
                                // activation succeeded
                                case 1:
                                case 3:
                                    // Success dismisses the dialog and stores the same kit values
                                    // as the purchased skip path; the activity itself stays open
                                    // behind it.
                                    d.dismiss();

                                    AppPreferenceManager.getInstance().setPhoneKitADValue(getActivity(), true);
                                    AppPreferenceManager.getInstance().setGuideValue(getActivity(), 1);

                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putInt("link_remind_me_later_key", -1);
                                    editor.commit();
                                    break;
                                // Each listed negative code selects its own error text; a code not
                                // listed here leaves the previous text as it was.
                                case -25:
                                    mErrorMessage
                                            .setText(R.string.Menu_active_code_error_device_not_found);
                                    break;
                                case -11:
                                    mErrorMessage
                                            .setText(R.string.Menu_active_code_error_sn_not_found);
                                    break;
                                case -3:
                                    mErrorMessage
                                            .setText(R.string.Menu_active_code_error_licence_code);
                                    break;
                                case -2:
                                    mErrorMessage
                                            .setText(R.string.Menu_active_code_error_account);
                                    break;
                                case -21:
                                    mErrorMessage
                                            .setText(R.string.Menu_active_code_error_sn);
                                    break;
                                case -30:
                                    mErrorMessage
                                            .setText(R.string.Menu_active_code_error_platform);
                                    break;
                                case -4:
                                    mErrorMessage
                                            .setText(R.string.Menu_active_code_error_quota);
                                    break;
                                case -24:
                                    mErrorMessage
                                            .setText(R.string.Menu_active_code_error_server);
                                    break;
                                case -1:
                                    mErrorMessage
                                            .setText(R.string.Menu_active_code_error_unknow);
                                    break;
                            }
                        }
                    };
                    positiveButton
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleDialog(handler);
                                }
                            });
                }
            }
        }

        /**
         * Validates network, account and serial on the main thread, then runs registration on a
         * new thread. It always returns false, and its caller ignores the value.
         */
        private boolean handleDialog(final Handler aHandler) {
            boolean isDialogClosed = false;

            // No network: only a toast is shown, and the error row is left untouched.
            if (!NetworkUtil.isAvailable(getActivity())) {
                Toast.makeText(
                        getActivity(),
                        getResources().getString(
                                R.string.Net_network_error_unavailable),
                        Toast.LENGTH_LONG).show();
                return isDialogClosed;
            }

            boolean passAccountCheck = true;

            // Without a Google account the typed text becomes the account and an empty value stops
            // here with the account error; with a Google account the spinner choice is used as it
            // is.
            if (!AccountUtil.isExistGoogleAccount(getActivity())) {
                if (mEmailAccount != null) {
                    mSelectAccount = mEmailAccount.getText().toString();
                }

                if (mSelectAccount == null || mSelectAccount.length() == 0) {
                    mErrorMessageLayout.setVisibility(View.VISIBLE);
                    mErrorMessage
                            .setText(R.string.Menu_active_code_error_account);
                    passAccountCheck = false;
                }
            }

            if (passAccountCheck) {
                // The serial fields are null only if the inflated layout lacks them, and then
                // nothing happens at all.
                if (mProduct_sn1 == null || mProduct_sn2 == null
                        || mProduct_sn3 == null || mProduct_sn4 == null)
                    return isDialogClosed;

                String sn1 = mProduct_sn1.getText().toString();
                String sn2 = mProduct_sn2.getText().toString();
                String sn3 = mProduct_sn3.getText().toString();
                String sn4 = mProduct_sn4.getText().toString();

                // Only four full fields count as a serial: "ABCD", "EFGH", "IJKL", "MNOP" become
                // "ABCDEFGHIJKLMNOP". Four empty fields give the no-serial error; any other mix
                // gives the serial error.
                if (sn1.length() == 4 && sn2.length() == 4 && sn3.length() == 4
                        && sn4.length() == 4) {
                    mProductSN = sn1 + sn2 + sn3 + sn4;
                    // The progress dialog is indeterminate; the worker thread closes it in its
                    // finally block.
                    mProgressDialog = ProgressDialog.show(getActivity(), null,
                            getString(R.string.Tip_setting_active_code_message_activating), true);

                    new Thread() {
                        public void run() {
                            // License files go into the app's private data directory, passed as a
                            // folder path with a trailing slash.
                            String licenseFolder = getActivity().getApplicationInfo().dataDir + "/";

                            String deviceId;
                            // Device ID is the uppercased Wi-Fi MAC address when no Google account
                            // exists (empty if none is found), otherwise the uppercased account
                            // name; the same value is later stored as the activation account.
                            if (!AccountUtil.isExistGoogleAccount(getActivity())) {
                                deviceId = PPLicenseChecker.getWifiMacAddress(getActivity());
                                if (deviceId != null) {
                                    deviceId = deviceId.toUpperCase();
                                } else {
                                    deviceId = "";
                                }
                            } else {
                                deviceId = mSelectAccount.toUpperCase();
                            }

                            String account = mSelectAccount;
                            String serial_number = mProductSN;

                            // All three values must be non-empty; a missing MAC leaves deviceId
                            // empty, skips the server call and shows the serial error below.
                            if (account.length() > 0 && serial_number.length() > 0 && deviceId.length() > 0) {
                                // getUrlData builds the register request from the serial, device
                                // ID, a fixed 2 and the account.
                                String server_url = PPLicenseChecker.getUrlData
                                        ("register", serial_number, deviceId, 2, account);

                                PPLicenseChecker PPRChecker = new PPLicenseChecker();
                                // Blocking network call, which is why this runs off the main
                                // thread; its int result drives both the stored activation data
                                // and the Handler message.
                                int result = PPRChecker.doServerChecker(getActivity(), "http://sw-license.example/Register/PPRManage.dll?v=100&dt=YOUR_DT_TOKEN", server_url, deviceId, licenseFolder);

                                // Both 1 and 3 mean a successful activation.
                                if (result == 1
                                        || result == 3) {
                                    // On success the date, serial, device ID and activation mode 1
                                    // are saved; getMoreAppUrl later reports the tier as active
                                    // when this mode is 1 and the license check passes.
                                    String date = DateTimeUtil.getActivationDateInfo();

                                    AppPreferenceManager.getInstance().setActivationDate(getActivity(), date);
                                    AppPreferenceManager.getInstance().setActivationCode(getActivity(), serial_number);
                                    AppPreferenceManager.getInstance().setActivationAccount(getActivity(), deviceId);
                                    AppPreferenceManager.getInstance().setActivationMode(getActivity(), 1);
                                }

                                // send the responses via handler.
                                {
                                    // Every server result, success or not, is posted so the main
                                    // thread can update the dialog.
                                    Message m = new Message();
                                    m.what = result;
                                    aHandler.sendMessage(m);
                                }
                            } else {
                                // The failure branch sets the error text straight from this worker
                                // thread; the device ID check comes first, so an empty device ID
                                // shows its error before an empty account.
                                if (deviceId == null || deviceId.length() == 0) {
                                    mErrorMessageLayout
                                            .setVisibility(View.VISIBLE);
                                    mErrorMessage
                                            .setText(R.string.Menu_active_code_error_sn);
                                } else if (account == null
                                        || account.length() == 0) {
                                    mErrorMessageLayout
                                            .setVisibility(View.VISIBLE);
                                    mErrorMessage
                                            .setText(R.string.Menu_active_code_error_account);
                                }
                            }
                            // close progress dialog.
                            try {
                                // Runs on every path through the thread; a swallowed exception
                                // still nulls the field in finally.
                                if (null != mProgressDialog) {
                                    mProgressDialog.dismiss();
                                }
                            } catch (Exception e) {
                            } finally {
                                mProgressDialog = null;
                            }
                        }
                    }.start();
                } else if (sn1.length() == 0 && sn2.length() == 0
                        && sn3.length() == 0 && sn4.length() == 0) {
                    mErrorMessageLayout.setVisibility(View.VISIBLE);
                    mErrorMessage
                            .setText(R.string.Menu_active_code_error_no_sn);
                } else {
                    mErrorMessageLayout.setVisibility(View.VISIBLE);
                    mErrorMessage
                            .setText(R.string.Menu_active_code_error_sn);
                }
            }
            return isDialogClosed;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Starts from the Google-account layout; each do/while(false) acts as a breakable
            // block, where break skips the rest of that block's setup.
            LinearLayout layout = (LinearLayout) getActivity()
                    .getLayoutInflater().inflate(R.layout.register, null);

            do {
                // Google account existed?
                if (!AccountUtil.isExistGoogleAccount(getActivity())) {
                    layout = (LinearLayout) getActivity().getLayoutInflater()
                            .inflate(R.layout.register_cn, null);
                    mEmailAccount = (EditText) layout.findViewById(R.id.product_account);
                    break;
                }

                // inflate
                mRegAccountNameList.clear();
                AccountUtil.getGoogleAccounts(getActivity(), mRegAccountNameList);

                // A missing spinner or an empty account list ends the block with mSelectAccount
                // left unset.
                Spinner s = (Spinner) layout.findViewById(R.id.account_spinner);
                if (s != null) {
                    s.setFocusable(false);
                } else
                    break;

                if (s == null || mRegAccountNameList.size() <= 0)
                    break;

                // The first account is preselected so Send works without touching the spinner; the
                // listener then records each later choice.
                mSelectAccount = mRegAccountNameList.get(0);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getActivity(),
                        android.R.layout.simple_spinner_item,
                        mRegAccountNameList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                s.setAdapter(adapter);
                s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mSelectAccount = parent.getSelectedItem().toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } while (false);

            do {
                TextView hintTextView = null;
                if (layout != null) {
                    hintTextView = (TextView) layout
                            .findViewById(R.id.get_activation_code);
                } else
                    break;

                // set hint url
                if (hintTextView != null) {
                    // The hint shows the activation-code URL as a link, and the click listener
                    // opens that same URL through an ACTION_VIEW intent.
                    String s = AccountUtil.getActiveCodeUrl(getActivity());
                    s = "<a href=\"" + s + "\">"
                            + getActivity().getResources().getString(R.string.Menu_active_code_hint) + "</a>";
                    hintTextView.setText(Html.fromHtml(s));
                    hintTextView.setClickable(true);
                    hintTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String activeCodeUrl = AccountUtil.getActiveCodeUrl(getActivity());
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(activeCodeUrl));
                            startActivity(intent);
                        }
                    });
                }
            } while (false);

            // Error views are looked up in whichever layout was chosen, so both layouts need these
            // IDs for handleDialog and the Handler to work.
            mErrorMessageLayout = (LinearLayout) layout
                    .findViewById(R.id.active_code_error_layout);
            mErrorMessage = (TextView) layout
                    .findViewById(R.id.active_code_error_message);

            mProduct_sn1 = (EditText) layout.findViewById(R.id.product_sn1);
            if (mProduct_sn1 != null) {
                // Focus starts on the first field. A fourth character moves focus to the next
                // field and emptying a field moves it back, so the four fields behave like one
                // serial input.
                mProduct_sn1.requestFocus();
                mProduct_sn1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        if (s.toString().length() == 4) {
                            mProduct_sn2.requestFocus();
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            mProduct_sn2 = (EditText) layout.findViewById(R.id.product_sn2);
            if (mProduct_sn2 != null) {
                mProduct_sn2.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        if (s.toString().length() == 4) {
                            mProduct_sn3.requestFocus();
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().length() == 0) {
                            mProduct_sn1.requestFocus();
                        }
                    }
                });
            }

            mProduct_sn3 = (EditText) layout.findViewById(R.id.product_sn3);
            if (mProduct_sn3 != null) {
                mProduct_sn3.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        if (s.toString().length() == 4) {
                            mProduct_sn4.requestFocus();
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().length() == 0) {
                            mProduct_sn2.requestFocus();
                        }
                    }
                });
            }

            // The last field only moves focus backwards, since no field follows it.
            mProduct_sn4 = (EditText) layout.findViewById(R.id.product_sn4);
            if (mProduct_sn4 != null) {
                mProduct_sn4.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().length() == 0) {
                            mProduct_sn3.requestFocus();
                        }
                    }
                });
            }

            // The positive button gets a null listener here and its real handler in onStart.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_active_code_title).setView(layout)
                    .setPositiveButton(R.string.Menu_active_code_button_send,
                            null)
                    .setNegativeButton(R.string.Menu_active_code_button_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                }
                            }).setOnKeyListener(new Dialog.OnKeyListener() {
                        // Back dismisses the dialog; Menu and Search are consumed and do nothing;
                        // every other key passes through.
                        public boolean onKey(DialogInterface dialog,
                                             int keyCode, KeyEvent event) {
                            boolean isConsumedEvent = false;
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                    dialog.dismiss();
                                    isConsumedEvent = true;
                                    break;
                                case KeyEvent.KEYCODE_MENU:
                                case KeyEvent.KEYCODE_SEARCH:
                                    isConsumedEvent = true;
                                    break;
                            }
                            return isConsumedEvent;
                        }
                    }).create();
        }
    }

    /**
     * Builds the more-apps query from the device model, OS release, a fixed product code, this
     * package's versionName, a language tag, the time zone region code and a paid tier.
     */
    private String getMoreAppUrl(Context context) {

        String hwv = "Android," + Build.MODEL;
        String osv = Build.VERSION.RELEASE;
        String product = "WCM";
        PackageInfo manager;
        String swv = null;

        try {
            manager = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            manager = null;
        }
        swv = manager.versionName;

        String langVer;
        // The language tag follows the app version: 0 gives eng, 1 cht, 2 jap, 3 ksc, and any
        // other value all.
        int version = VersionManager.getAppVersion(context);
        if (version == 1) {
            langVer = "cht";
        } else if (version == 2) {
            langVer = "jap";
        } else if (version == 3) {
            langVer = "ksc";
        } else if (version == 0) {
            langVer = "eng";
        } else {
            langVer = "all";
        }
        String regional = PromotionUtil.convertIDToCode(TimeZone.getDefault()
                .getID());
        String paid = "lite";

        // Tier is lite without a passing license check; with one, it is active when the activation
        // mode is 1, as a successful code activation sets it, and paid otherwise.
        if (ProtectionUtil.checkLicense(context)) {
            if (AppPreferenceManager.getInstance().getActivationMode(context) == 1) {
                paid = "active";
            } else {
                paid = "paid";
            }
        }
        // Parameters are appended in a fixed order, each value as it is; app version 2 on an
        // unlicensed install yields lang-ver=jap and paid=lite.
        String result = "http://mobile.example/indexmore.asp?";
        result += "HWV=" + hwv + "&";
        result += "OSV=" + osv + "&";
        result += "Product=" + product + "&";
        result += "SWV=" + swv + "&";
        result += "lang-ver=" + langVer + "&";
        result += "Regional=" + regional + "&";
        result += "paid=" + paid;
        return result;
    }

    /**
     * Builds the ad query; the local strings hold parameter names, so Product carries the product
     * value and SWV carries the build time from SuperStoreUtility.
     */
    private String getAdUrl(Context context) {
        String OSType = "Android";
        String OSV = Build.VERSION.RELEASE;
        String productVer = "Product";
        String swv = "SWV";
        String Regional = "Regional";

        String regional = PromotionUtil.convertIDToCode(TimeZone.getDefault().getID());
        // language
        String country = Locale.getDefault().getCountry();
        // application version
        String swvString = SuperStoreUtility.getBuildTime(context);

        String product = null;
        // Dock launches send DOCK_AD_NAME, every other launch MAIN_AD_NAME.
        if (mIsPhoneKit) {
            product = DOCK_AD_NAME;
        } else {
            product = MAIN_AD_NAME;
        }

        String result = "http://mobile.example/index.asp?";
        result += "OSType" + "=" + OSType + "&";
        result += "OSV" + "=" + OSV + "&";
        result += swv + "=" + swvString + "&";
        result += productVer + "=" + product + "&";
        // lang-ver here is the locale's country code, such as "TW" for a zh-TW locale, unlike the
        // version-based tag in getMoreAppUrl.
        result += "lang-ver" + "=" + country + "&";
        result += Regional + "=" + regional;

        return result;
    }

    /**
     * Opens PPMarketActivity with an explicit intent; used by the promo image clicks.
     */
    private void startPPMarket() {
        final Intent intent = new Intent();
        intent.setClass(PromotionAdActivity.this, PPMarketActivity.class);
        startActivity(intent);
    }
}
