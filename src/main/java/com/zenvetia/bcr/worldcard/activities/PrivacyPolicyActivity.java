/*
 * Shows the privacy policy page in a WebView and picks the page variant from the country code of
 * the current locale. Tapping the close button finishes the activity. Orientation follows the
 * sensor and is requested again on each configuration change, and the WebView is destroyed along
 * with the activity.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.zenvetia.bcr.worldcard.lite.R;

public class PrivacyPolicyActivity extends Activity {

	private static final String TAG = "PrivacyPolicyActivity";

	WebView mWebView = null;
	ImageButton mCloseBtn = null;
	/**
	 * Set in onCreate to the page that was loaded.
	 */
	String mUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.privacy);

		mWebView = (WebView) findViewById(R.id.ime_help_view);
		mCloseBtn = (ImageButton) findViewById(R.id.help_close_button);

		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String baseUrl = "http://docs.example/manual/Privacy_Policy";
		mUrl = baseUrl;

		String country = getResources().getConfiguration().locale.getCountry();
		// compareToIgnoreCase returning 0 means a case-insensitive match, so a country of "tw" or
		// "HK" selects the CHT page. Any country not listed here falls back to the ENG page.
		if (country.compareToIgnoreCase("CN") == 0) {
			mUrl = baseUrl + "/Privacy_CHS.htm";
		} else if (country.compareToIgnoreCase("TW") == 0
				|| country.compareToIgnoreCase("HK") == 0) {
			mUrl = baseUrl + "/Privacy_CHT.htm";
		} else if (country.compareToIgnoreCase("JA") == 0
				|| country.compareToIgnoreCase("JP") == 0
				|| country.compareToIgnoreCase("JAP") == 0) {
			mUrl = baseUrl + "/Privacy_JP.htm";
		} else if (country.compareToIgnoreCase("KO") == 0
				|| country.compareToIgnoreCase("KR") == 0
				|| country.compareToIgnoreCase("KOR") == 0) {
			mUrl = baseUrl + "/Privacy_KR.htm";
		} else {
			mUrl = baseUrl + "/Privacy_ENG.htm";
		}

		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onPause() {
		super.onPause();
		mCloseBtn.invalidate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing the field after destroy drops the reference to the destroyed view, so nothing
		// can use it afterwards.
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
	}
}
