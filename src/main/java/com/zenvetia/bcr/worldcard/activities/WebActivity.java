/*
 * Loads a help or privacy web page into a WebView that is added to a layout container while the
 * activity runs. onCreate reads the page kind from the launching intent and picks a URL from the
 * app version, the system language code and that kind. It then sets up clients that keep links
 * inside the view and starts the load behind a progress dialog. The page-finished, progress and
 * error callbacks share mProgressBar, and each dismisses it only while it is showing. onDestroy
 * clears the container first and then destroys the view.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.VersionManager;

/**
 * WebActivity
 */
public class WebActivity extends Activity {

	public static final String USE_TYPE = "USE_TYPE";

	public static final int HELP_TYPE = 1;
	public static final int PRIVACY_TYPE = 2;

	private FrameLayout mWebContainer = null;
	private WebView mHelpWebView = null;
	private ProgressDialog mProgressBar;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// HELP_TYPE is the default both when there is no intent and when the intent has no
		// USE_TYPE extra.
		int nType = HELP_TYPE;
		Intent currentIntent = getIntent();
		if (currentIntent != null) {
			nType = currentIntent.getIntExtra(USE_TYPE, HELP_TYPE);
		}
		setContentView(R.layout.help);
		if (mWebContainer == null) {
			mWebContainer = (FrameLayout) findViewById(R.id.web_container);
		}
		if (mHelpWebView == null) {
			// The view is built on the application context, so it holds no reference to this
			// activity, and it is attached by hand into the container from the layout.
			mHelpWebView = new WebView(getApplicationContext());
		}
		mWebContainer.addView(mHelpWebView);
		String helpURL;

		// Version 1 chooses among three pages by language code: 0, 2, or anything else. Version 2
		// branches on language 15 versus other codes, then on page kind and a VersionManager flag.
		// Version 3 and all other versions get the default page. For example, version 1 with code
		// 2 loads the CHS page, and code 5 falls through to the ENG page.
		int appVersion = VersionManager.getAppVersion(this);
		int nLang;
		if (appVersion == 1) {
			nLang = VersionManager.getSystemLang(this);
			helpURL = "https://docs-host.example/public/Download/manual//WCM/WCM_ENG_v530a.htm";
			if (nLang == 0) {
				helpURL = "https://docs-host.example/public/Download/manual//WCM/WCM_CHT_v530a.htm";
			} else if (nLang == 2) {
				helpURL = "https://docs-host.example/public/Download/manual//WCM/WCM_CHS_v530a.htm";
			} else {
				helpURL = "https://docs-host.example/public/Download/manual//WCM/WCM_ENG_v530a.htm";
			}
		} else if (appVersion == 2) {
			nLang = VersionManager.getSystemLang(this);
			helpURL = "http://docs-host.example/public/Download/manual/WCM/WCM_JPN_EN_v520a.htm";
			if (nLang == 15) {
				if (nType == PRIVACY_TYPE) {
					if (VersionManager.isKddiVersion(this)) {
						helpURL = "https://docs-host.example/public/Download/manual//WCM/WCM_JPN_v530a.htm";
					} else {
						helpURL = "https://docs-host.example/public/Download/manual//WCM/WCM_JPN_v530a.htm";
					}
				} else {
					if (VersionManager.isKddiVersion(this)) {
						helpURL = "https://docs-host.example/public/Download/manual//WCM/WCM_KOR_v530a.htm";
					} else {
						helpURL = "https://docs-host.example/public/Download/manual//WCM/WCM_KOR_v530a.htm";
					}
				}
			} else {
				if (nType == 2) {
					if (VersionManager.isKddiVersion(this)) {
						helpURL = "http://docs-host.example/public/Download/manual/WCM/WCM_JPN_EN_KDDI_v520a.htm";
					} else {
						helpURL = "http://docs-host.example/public/Download/manual/WCM/WCM_JPN_EN_v520a.htm";
					}
				} else {
					if (VersionManager.isKddiVersion(this)) {
						helpURL = "http://docs-host.example/public/Download/manual/WCM/WCM_JPN_EN_KDDI_v520a.htm";
					} else {
						helpURL = "http://docs-host.example/public/Download/manual/WCM/WCM_JPN_EN_v520a.htm";
					}
				}
			}
		} else if (appVersion == 3) {
			nLang = VersionManager.getSystemLang(this);
			helpURL = "https://docs-host.example/public/Download/manual//WCM/WCM_ENG_v530a.htm";
		} else {
			helpURL = "https://docs-host.example/public/Download/manual//WCM/WCM_ENG_v530a.htm";
		}
		AlertDialog dialog = null;

		// The dialog is cancelable, so the user can close it before loading ends; the callbacks
		// below check isShowing before dismissing.
		mProgressBar = ProgressDialog.show(this, "", getResources().getString(R.string.Tip_network_loading_data));
		mProgressBar.setCancelable(true);

		// A single empty alert is built here and captured as final, so every load error reuses it
		// and only replaces its message and OK button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		dialog = builder.create();
		final AlertDialog getWarningDialog = dialog;

		mHelpWebView.getSettings().setJavaScriptEnabled(true);

		// setDisplayZoomControls exists only from API level 11, so older releases skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mHelpWebView.getSettings().setDisplayZoomControls(true);
		}

		mHelpWebView.setWebViewClient(new WebViewClient(){
			// Loading the URL here and returning true keeps every clicked link inside this
			// WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (null != mProgressBar && mProgressBar.isShowing()) {
					mProgressBar.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (null != mProgressBar && mProgressBar.isShowing()) {
					mProgressBar.dismiss();
				}

				getWarningDialog.setMessage(description);
				getWarningDialog.setButton(DialogInterface.BUTTON_POSITIVE, WebActivity.this.getResources().getString(R.string.Com_Button_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				getWarningDialog.show();
			}
		});

		mHelpWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Full progress also closes the spinner, so whichever of this callback or
				// onPageFinished runs first dismisses it.
				if (newProgress == 100) {
					if (null != mProgressBar && mProgressBar.isShowing()) {
						mProgressBar.dismiss();
					}
				}
			}
		});

		if (mHelpWebView != null) {
			mHelpWebView.loadUrl(helpURL);
		}
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back finishes the activity, and the key event is still passed to the superclass.
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The view is detached before it is destroyed, and the field is nulled so the check below
		// skips a view that is already destroyed.
		if (mWebContainer != null) {
			mWebContainer.removeAllViews();

		}
		if (mHelpWebView != null) {
			mHelpWebView.removeAllViews();
			mHelpWebView.destroy();
			mHelpWebView = null;
		}
	}

}
