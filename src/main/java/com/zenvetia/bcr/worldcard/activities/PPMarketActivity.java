/*
 * Runs a four-page order wizard inside a ViewAnimator. Page one collects the product count,
 * customer name and phone, an optional business number and title, and a note. Page two shows a
 * store-lookup web page and takes a store number. Page three shows the order summary and sends the
 * order, and page four shows the completion message. mViewIndex must move in step with the
 * animator, because initUI picks each page's setup method from it. Form values go into one shared
 * PPMarketOrder.Builder; page three freezes it into mMarketOrder, which OrderTask encodes and
 * sends off the UI thread.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.superstore.PPMarketOrder;
import com.zenvetia.bcr.worldcard.superstore.SuperStoreUtility;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

public class PPMarketActivity extends Activity {

	/**
	 * Tag passed to Log.d by log().
	 */
	private static String TAG = "PPMarketActivity";

	/**
	 * While false, log() writes nothing.
	 */
	private static boolean DEBUG = false;

	/**
	 * Index of the page on screen, 0 to 3. It must equal the animator's displayed child: it is
	 * incremented after each showNext and decremented once per showPrevious.
	 */
	private int mViewIndex = 0;
	private ViewAnimator viewAnimator;
	private View mStep1View;
	private View mStep2View;
	private View mStep3View;
	private View mStep4View;
	/**
	 * Entries for the product-count dialog, "1" to "3", built once in initStep1Views; the dialog
	 * parses the chosen entry back to an int.
	 */
	private CharSequence[] mItems;

	/**
	 * Set when the explanation popup opens; its close button dismisses it and clears the field.
	 */
	private PopupWindow mExplanationPw;
	private Button mProductCountBtn;
	private Button mBusinessNumberBtn;
	private EditText mNoteEditText;
	private TextView mProductTotalPriceTextView;
	private EditText mCustomerName;
	private EditText mCustomerPhone;
	private EditText mBusinessNumberEditText;
	private EditText mBusinessNameEditText;
	private LinearLayout mBusinessNumberLayout;
	private LinearLayout mBusinessNameLayout;
	private EditText mFamilyStoreNumberEditText;
	private WebView mFamilyStoreWebView;
	private ProgressDialog mLoadingPd;
	private Button mNoteBtn;
	private Button mStep1NextBtn;
	private CheckBox mTreatyCheckBox;

	/**
	 * ppMarket order
	 */
	private PPMarketOrder mMarketOrder;

	/**
	 * ppMarket order builder
	 */
	private PPMarketOrder.Builder mOrderBuilder;

	/**
	 * product count choice
	 */
	public static final int PP_Market_Product_Count = 1;

	/**
	 * customer name empty.
	 */
	public static final int PP_Market_Customer_Name_Empty = 2;

	/**
	 * customer phone number error.
	 */
	public static final int PP_Market_Customer_Phone_Format_Error = 3;

	/**
	 * Business number error.
	 */
	public static final int PP_Market_Business_Number_Format_Error = 4;

	/**
	 * Business title error.
	 */
	public static final int PP_Market_Business_Title_Empty = 5;

	/**
	 * family store number empty.
	 */
	public static final int PP_Market_Family_Store_Number_Empty = 6;

	/**
	 * your need business number?
	 */
	public static final int PP_Market_Is_Need_Business = 7;

	/**
	 * send order fail
	 */
	public static final int PP_Market_Send_Order_fail = 8;

	/**
	 * Set in OrderTask.onPreExecute and cleared in onPostExecute, so repeated taps on page three's
	 * next button start no second send while one is running.
	 */
	private boolean mIsOrderSending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The four layouts are inflated without a parent and added in order, so each child index
		// matches the mViewIndex value that initUI maps to it.
		viewAnimator = new ViewAnimator(this);

		mStep1View = View.inflate(this, R.layout.pp_market_step1_layout, null);

		mStep2View = View.inflate(this, R.layout.pp_market_step2_layout, null);

		mStep3View = View.inflate(this, R.layout.pp_market_step3_layout, null);

		mStep4View = View.inflate(this, R.layout.pp_market_step4_layout, null);

		// Unit price label built by formatting PPMarketOrder.PRICE into a string resource.
		TextView productUnitPriceTextView = (TextView) mStep1View
				.findViewById(R.id.pp_market_product_unit_price);

		if (productUnitPriceTextView != null) {
			productUnitPriceTextView.setText(String.format(getResources()
					.getString(R.string.Ad_pp_market_product_unit_price),
					PPMarketOrder.PRICE));
		}

		// set product total price
		TextView productTotalPriceTextView = (TextView) mStep1View
				.findViewById(R.id.ppmarket_product_total_price_textview);

		// Shown before any count is picked; the count dialog later replaces this text with count
		// times unit price.
		if (productTotalPriceTextView != null) {
			productTotalPriceTextView.setText(String.format(getResources()
					.getString(R.string.Ad_pp_market_unit_price),
					PPMarketOrder.PRICE));
		}

		viewAnimator.addView(mStep1View);

		viewAnimator.addView(mStep2View);

		viewAnimator.addView(mStep3View);

		viewAnimator.addView(mStep4View);

		// These animations play on every showNext and showPrevious below.
		viewAnimator.setInAnimation(this, android.R.anim.slide_in_left);

		viewAnimator.setOutAnimation(this, android.R.anim.slide_out_right);

		setContentView(viewAnimator);

		// Reset before the first initUI so page one is set up.
		mViewIndex = 0;

		initUI();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-runs setup for the current page. For page one this copies the builder back into the
		// fields; for page two it reloads the web page. On first start, onCreate and onResume both
		// run it.
		initUI();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mViewIndex = 0;

	}

	/**
	 * initialize UI
	 */
	private void initUI() {
		// Maps the page index to its setup method; an index outside 0 to 3 sets up nothing.
		switch (mViewIndex) {

		case 0:
			initStep1Views();

			break;

		case 1:
			initStep2Views();

			break;

		case 2:
			initStep3Views();

			break;

		case 3:
			initStep4Views();

			break;
		}
	}

	/**
	 * initialize step 1 views
	 */
	private void initStep1Views() {

		// Created once and kept across page changes, so going back with modify shows what was
		// entered earlier.
		if (mOrderBuilder == null) {

			mOrderBuilder = new PPMarketOrder.Builder();
		}

		if (mItems == null) {

			mItems = new CharSequence[3];

			for (int i = 0; i < mItems.length; i++) {

				mItems[i] = String.valueOf(i + 1);
			}
		}

		// The title banner gets the full display width and one sixth of it as height; a width of
		// 720 gives 720 by 120. The same sizing repeats on every page.
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		ImageView imageView = (ImageView) mStep1View
				.findViewById(R.id.pp_market_title_bg);

		imageView.setLayoutParams(new LinearLayout.LayoutParams(width,
				width / 6));

		Button cancelBtn = (Button) mStep1View
				.findViewById(R.id.ppmarket_step1_cancel);

		mStep1NextBtn = (Button) mStep1View
				.findViewById(R.id.ppmarket_step1_next);

		// Both buttons share mBtnListener, which tells them apart by view id.
		cancelBtn.setOnClickListener(mBtnListener);
		mStep1NextBtn.setOnClickListener(mBtnListener);

		mProductCountBtn = (Button) mStep1View
				.findViewById(R.id.ppmarket_product_count_button);

		// The button text holds the count; saveOrder parses this text back. It only ever gets
		// digits, from the builder or from a dialog choice.
		mProductCountBtn.setText(String.valueOf(mOrderBuilder
				.getProductCount()));

		mProductCountBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				showDialog(PP_Market_Product_Count);

			}
		});

		mProductTotalPriceTextView = (TextView) mStep1View
				.findViewById(R.id.ppmarket_product_total_price_textview);

		mCustomerName = (EditText) mStep1View
				.findViewById(R.id.ppmarket_customer_name_editText);

		// Only non-empty saved values are copied back, so untouched fields keep their layout
		// defaults.
		if (mOrderBuilder.getCustomerName() != null
				&& mOrderBuilder.getCustomerName().length() > 0) {

			mCustomerName.setText(mOrderBuilder.getCustomerName());

		}

		mCustomerPhone = (EditText) mStep1View
				.findViewById(R.id.ppmarket_customer_phone_editText);

		if (mOrderBuilder.getCustomerPhone() != null
				&& mOrderBuilder.getCustomerPhone().length() > 0) {

			mCustomerPhone.setText(mOrderBuilder.getCustomerPhone());

		}

		mBusinessNumberEditText = (EditText) mStep1View
				.findViewById(R.id.ppmarket_business_number_editText);

		mBusinessNameEditText = (EditText) mStep1View
				.findViewById(R.id.ppmarket_business_name_editText);

		mBusinessNumberLayout = (LinearLayout) mStep1View
				.findViewById(R.id.ppmarket_business_number_layout);

		if (mOrderBuilder.getBusinessNumber() != null
				&& mOrderBuilder.getBusinessNumber().length() > 0) {

			mBusinessNumberEditText.setText(mOrderBuilder.getBusinessNumber());

		}

		mBusinessNameLayout = (LinearLayout) mStep1View
				.findViewById(R.id.ppmarket_business_name_layout);

		if (mOrderBuilder.getBusinessTitle() != null
				&& mOrderBuilder.getBusinessTitle().length() > 0) {

			mBusinessNameEditText.setText(mOrderBuilder.getBusinessTitle());

		}

		mBusinessNumberBtn = (Button) mStep1View
				.findViewById(R.id.ppmarket_business_number_button);

		mBusinessNumberBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				showDialog(PP_Market_Is_Need_Business);

			}
		});

		// Must run after both layouts and mBusinessNumberBtn are looked up, since it changes all
		// three.
		updateBusinessNumberLayout();

		// show add note button default
		mNoteBtn = (Button) mStep1View
				.findViewById(R.id.ppmarket_insert_note_button);

		// The listener uses mNoteEditText, which is assigned below before any click can arrive.
		mNoteBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				mNoteBtn.setVisibility(View.GONE);

				mNoteEditText.setVisibility(View.VISIBLE);

			}
		});

		mNoteEditText = (EditText) mStep1View
				.findViewById(R.id.ppmarket_note_editText);

		// A saved note opens the note field directly; otherwise only the add-note button shows.
		if (mOrderBuilder.getNote() != null
				&& mOrderBuilder.getNote().length() > 0) {

			mNoteBtn.setVisibility(View.GONE);

			mNoteEditText.setVisibility(View.VISIBLE);

			mNoteEditText.setText(mOrderBuilder.getNote());

		} else {

			mNoteBtn.setVisibility(View.VISIBLE);

			mNoteEditText.setVisibility(View.GONE);
		}

		Button explanationBtn = (Button) mStep1View
				.findViewById(R.id.ppmarket_explanation_button);

		explanationBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				String explanationContent = getString(R.string.Ad_pp_market_explanation_content);

				LayoutInflater layoutInflater = (LayoutInflater) PPMarketActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View popWindowView = layoutInflater.inflate(
						R.layout.pp_market_expanation_layout, null);

				TextView explanationContentTextView = (TextView) popWindowView
						.findViewById(R.id.pp_market_explanation_content_textview);

				explanationContentTextView.setText(explanationContent);

				Button closeBtn = (Button) popWindowView
						.findViewById(R.id.pp_market_explanation_button);

				closeBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {

						if (mExplanationPw.isShowing()) {

							mExplanationPw.dismiss();

						}

						mExplanationPw = null;

					}
				});

				// Sized from the page's laid-out size at click time, less 50 px in each direction,
				// and placed at 25, 50 from the top left. A 720 by 1200 page gives a 670 by 1150
				// popup.
				mExplanationPw = new PopupWindow(popWindowView,
						mStep1View.getWidth() - 50, mStep1View.getHeight() - 50);

				mExplanationPw.showAtLocation(mStep1View, Gravity.LEFT
						| Gravity.TOP, 25, 50);

			}
		});

		// Found through the activity's content view, which holds page one as a child of the
		// ViewAnimator.
		mTreatyCheckBox = (CheckBox) findViewById(R.id.ppmarket_treaty_checkbox);
		// The agreement checkbox gates page one's next button, switching both its enabled state
		// and its text color.
		mTreatyCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mStep1NextBtn.setEnabled(isChecked);

						if (!isChecked) {
							mStep1NextBtn.setTextColor(getResources()
									.getColor(
											R.color.pp_market_button_text_disable_color));
						} else {
							mStep1NextBtn.setTextColor(getResources().getColor(
									R.color.pp_market_button_text_color));
						}
					}
				});
		// Each page-one setup starts the next button's enabled state from the checkbox's current
		// state.
		mStep1NextBtn.setEnabled(mTreatyCheckBox.isChecked());
	}

	private void initStep2Views() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		ImageView imageView = (ImageView) mStep2View
				.findViewById(R.id.pp_market_title_bg);

		imageView.setLayoutParams(new LinearLayout.LayoutParams(width,
				width / 6));

		Button cancelBtn = (Button) mStep2View
				.findViewById(R.id.ppmarket_step2_cancel);

		Button nextBtn = (Button) mStep2View
				.findViewById(R.id.ppmarket_step2_next);

		cancelBtn.setOnClickListener(mBtnListener);
		nextBtn.setOnClickListener(mBtnListener);

		TextView familyStoreNumberTitle = (TextView) mStep2View
				.findViewById(R.id.ppmarket_family_store_number_title);

		// The resource's two format arguments get an opening and a closing bold colored font tag;
		// Html.fromHtml then renders the marked part.
		String readString = getString(R.string.Ad_pp_market_family_store_title);

		String familyStoreTitleString = String.format(readString,
				"<b><font color='#7E0000'>", "</font></b>");

		log("familyStoreTitleString = " + familyStoreTitleString);

		familyStoreNumberTitle.setText(Html.fromHtml(familyStoreTitleString));

		mFamilyStoreNumberEditText = (EditText) mStep2View
				.findViewById(R.id.ppmarket_family_store_number_editText);

		mFamilyStoreWebView = (WebView) mStep2View
				.findViewById(R.id.ppmarket_family_store_number_webView);

		// One progress dialog is created and reused for every page load.
		if (mLoadingPd == null) {

			mLoadingPd = new ProgressDialog(this);
		}

		mLoadingPd.setMessage(getString(R.string.Ad_pp_common_loading));

		mLoadingPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		WebSettings webSettings = mFamilyStoreWebView.getSettings();

		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		// JavaScript is enabled for the lookup page.
		webSettings.setJavaScriptEnabled(true);

		// Shows the spinner when a page starts loading and hides it when loading finishes.
		mFamilyStoreWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				if (!mLoadingPd.isShowing()) {

					mLoadingPd.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

				if (mLoadingPd.isShowing()) {

					mLoadingPd.dismiss();
				}
			}
		});

		// The lookup page is loaded again on every page-two setup, including each resume while on
		// page two.
		mFamilyStoreWebView
				.loadUrl("http://www.family.com.tw/mobile/wtb/shop_search.aspx ");
	}

	private void initStep3Views() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		ImageView imageView = (ImageView) mStep3View
				.findViewById(R.id.pp_market_title_bg);

		imageView.setLayoutParams(new LinearLayout.LayoutParams(width,
				width / 6));

		Button modifyBtn = (Button) mStep3View
				.findViewById(R.id.ppmarket_step3_modify);

		Button nextBtn = (Button) mStep3View
				.findViewById(R.id.ppmarket_step3_next);

		modifyBtn.setOnClickListener(mBtnListener);
		nextBtn.setOnClickListener(mBtnListener);

		TextView productNameTextView = (TextView) mStep3View
				.findViewById(R.id.ppmarket_order_product_name);

		TextView productCountTextView = (TextView) mStep3View
				.findViewById(R.id.ppmarket_order_product_count);

		TextView productTotalPriceTextView = (TextView) mStep3View
				.findViewById(R.id.ppmarket_order_total_price);

		TextView customerNameTextView = (TextView) mStep3View
				.findViewById(R.id.ppmarket_order_customer_name);

		TextView customerPhoneTextView = (TextView) mStep3View
				.findViewById(R.id.ppmarket_order_customer_phone);

		TextView businessNumberTextView = (TextView) mStep3View
				.findViewById(R.id.ppmarket_order_business_number);

		TextView businessTitleTextView = (TextView) mStep3View
				.findViewById(R.id.ppmarket_order_business_title);

		TextView familyStoreNumberTextView = (TextView) mStep3View
				.findViewById(R.id.ppmarket_order_family_store_number);

		TextView noteTextView = (TextView) mStep3View
				.findViewById(R.id.ppmarket_order_note);

		// The order built here is the one the summary displays and that page three's next button
		// sends; going back to edit changes only the builder until this runs again.
		mMarketOrder = mOrderBuilder.create();

		productNameTextView.setText(mMarketOrder.getProductName());

		productCountTextView.setText(String.valueOf(mMarketOrder
				.getProductCount()));

		productTotalPriceTextView.setText(String.valueOf(mMarketOrder
				.getProductTotalPrice()));

		customerNameTextView.setText(mMarketOrder.getCustomerName());

		customerPhoneTextView.setText(mMarketOrder.getCustomerPhone());

		familyStoreNumberTextView.setText(mMarketOrder.getFamilyStoreNumber());

		businessNumberTextView.setText(mMarketOrder.getBusinessNumber());

		businessTitleTextView.setText(mMarketOrder.getBusinessTitle());

		noteTextView.setText(mMarketOrder.getNote());

		// Empty optional rows are hidden. These length calls need create() to return non-null
		// strings for business number, business title and note.
		if (mMarketOrder.getBusinessNumber().length() == 0) {
			mStep3View.findViewById(R.id.ppmarket_order_business_number_layout)
					.setVisibility(View.GONE);

		} else {
			mStep3View.findViewById(R.id.ppmarket_order_business_number_layout)
					.setVisibility(View.VISIBLE);
		}

		if (mMarketOrder.getBusinessTitle().length() == 0) {
			mStep3View.findViewById(R.id.ppmarket_order_business_title_layout)
					.setVisibility(View.GONE);

		} else {
			mStep3View.findViewById(R.id.ppmarket_order_business_title_layout)
					.setVisibility(View.VISIBLE);
		}

		if (mMarketOrder.getNote().length() == 0) {
			mStep3View.findViewById(R.id.ppmarket_order_note_layout)
					.setVisibility(View.GONE);
		} else {
			mStep3View.findViewById(R.id.ppmarket_order_note_layout)
					.setVisibility(View.VISIBLE);
		}
	}

	private void initStep4Views() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		ImageView imageView = (ImageView) mStep4View
				.findViewById(R.id.pp_market_title_bg);

		imageView.setLayoutParams(new LinearLayout.LayoutParams(width,
				width / 6));

		// Reads mMarketOrder, so it depends on page three having built the order before page four
		// is set up.
		String finishMessage = String.format(
				getString(R.string.Ad_pp_finish_message_1),
				mMarketOrder.getProductCount(),
				mMarketOrder.getProductTotalPrice());

		TextView finishMessageView = (TextView) mStep4View
				.findViewById(R.id.pp_finish_message_textview);

		finishMessageView.setText(finishMessage);

		Button finishBtn = (Button) mStep4View
				.findViewById(R.id.ppmarket_step4_finish);

		finishBtn.setOnClickListener(mBtnListener);
	}

	/**
	 * The builder's business flag drives the visibility of both business rows and the label of the
	 * toggle button.
	 */
	private void updateBusinessNumberLayout() {
		if (mOrderBuilder.getIsNeedBusinessNumber()) {

			mBusinessNumberLayout.setVisibility(View.VISIBLE);

			mBusinessNameLayout.setVisibility(View.VISIBLE);

			mBusinessNumberBtn
					.setText(R.string.Ad_pp_market_business_number);
		} else {

			mBusinessNumberLayout.setVisibility(View.GONE);

			mBusinessNameLayout.setVisibility(View.GONE);

			mBusinessNumberBtn
					.setText(R.string.Ad_pp_market_no_business_number);
		}
	}

	/**
	 * Copies every page-one field into the builder before validation. The business fields are
	 * copied even when hidden; the flag only decides whether they are checked.
	 */
	private void saveOrder() {
		mOrderBuilder.setProductName(getString(R.string.Ad_store_product_name));
		// Parses the count button's label, which holds digits only.
		mOrderBuilder.setProductCount(Integer.valueOf(mProductCountBtn
				.getText().toString()));
		mOrderBuilder.setCustomerName(mCustomerName.getText().toString());
		mOrderBuilder.setCustomerPhone(mCustomerPhone.getText().toString());
		mOrderBuilder.setBusinessNumber(mBusinessNumberEditText.getText()
				.toString());
		mOrderBuilder.setBusinessName(mBusinessNameEditText.getText()
				.toString());
		mOrderBuilder.setNote(mNoteEditText.getText().toString());
		// Attaches a device and app description built by getADParameter.
		mOrderBuilder.setInfo(getADParameter());
	}

	/**
	 * get AD parameter
	 * 
	 * @return ad parameter
	 */
	private String getADParameter() {
		String androidVersion = Build.VERSION.RELEASE;
		String product = null;
		PackageInfo packageInfo = null;
		String version = "";
		try {
			packageInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		version = packageInfo.versionName + "."
				+ DateTimeUtil.getBuildVersion(this);

		product = this.getPackageName();
		StringBuilder adInfo = new StringBuilder();
		adInfo.append("HWV=").append(Build.MODEL).append("\\\\n");
		adInfo.append("OSType=").append("Android").append("\\\\n");
		adInfo.append("OSV=").append(androidVersion).append("\\\\n");
		adInfo.append("SWV=").append(version).append("\\\\n");
		adInfo.append("Product=").append(product);
		return adInfo.toString();
	}

	/**
	 * Stores the page-two store number in the builder; validation runs after this in the listener.
	 */
	private void saveFamilyStoreNumber() {
		mOrderBuilder.setFamilyStoreNumber(mFamilyStoreNumberEditText.getText()
				.toString());
	}

	/**
	 * click button listener
	 */
	private OnClickListener mBtnListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			int id = view.getId();

			// Modify steps back to page one with one showPrevious per level; from index 2 that is
			// two calls. Then initUI rebuilds page one from the builder.
			if (id == R.id.ppmarket_step3_modify) {

				while (mViewIndex > 0) {
					viewAnimator.showPrevious();

					mViewIndex--;

				}

				initUI();

			} else if (id == R.id.ppmarket_step1_cancel
					|| id == R.id.ppmarket_step2_cancel
					|| id == R.id.ppmarket_step4_finish) {

				// Cancel on pages one and two, and finish on page four, all close the activity.
				finish();

			} else if (id == R.id.ppmarket_step1_next) {
				// save data
				saveOrder();

				// customer name empty
				if (mOrderBuilder.getCustomerName() == null
						|| mOrderBuilder.getCustomerName().length() == 0) {

					showDialog(PP_Market_Customer_Name_Empty);

				} else if (mOrderBuilder.getCustomerPhone() == null
						|| mOrderBuilder.getCustomerPhone().length() < 10) {

					showDialog(PP_Market_Customer_Phone_Format_Error);

				} else if (mOrderBuilder.getIsNeedBusinessNumber()
						&& (mOrderBuilder.getBusinessNumber() == null || mOrderBuilder
								.getBusinessNumber().length() < 8)) {

					showDialog(PP_Market_Business_Number_Format_Error);

				} else {

					// All checks passed: show the next page, advance the index to match, and set
					// that page up.
					viewAnimator.showNext();

					mViewIndex++;

					initUI();

				}

			} else if (id == R.id.ppmarket_step2_next) {
				// save data
				saveFamilyStoreNumber();

				// An empty store number keeps the user on page two with a warning.
				if (mOrderBuilder.getFamilyStoreNumber() == null
						|| mOrderBuilder.getFamilyStoreNumber().length() == 0) {

					showDialog(PP_Market_Family_Store_Number_Empty);

				} else {

					viewAnimator.showNext();

					mViewIndex++;

					initUI();

				}

			} else if (id == R.id.ppmarket_step3_next) {

				// Ignores taps while a send is running.
				if (mIsOrderSending) {
					return;
				}

				// Sends the order built when page three was set up.
				OrderTask orderTask = new OrderTask(mMarketOrder);

				orderTask.execute();

			}
		}
	};

	/**
	 * create dialogs by id
	 */

	@Override
	protected Dialog onCreateDialog(int id) {

		// Activity keeps a created dialog per id and reuses it on later showDialog calls, so each
		// case below runs once per id.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		Dialog alertDialog = null;

		switch (id) {

		case PP_Market_Product_Count:
			builder.setItems(mItems, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Turns the chosen entry back into a number. Index 1 is "2", and with a unit
					// price of 300 the total text becomes 600 followed by a fixed suffix
					// character.
					int choice = Integer.valueOf(mItems[which].toString());

					mProductCountBtn.setText(String.valueOf(choice));

					mOrderBuilder.setProductCount(choice);

					mProductTotalPriceTextView.setText(mOrderBuilder
							.getProductCount()
							* mOrderBuilder.getProductUnitPrice()
							+ "元");
				}
			});

			alertDialog = builder.create();

			break;

		case PP_Market_Customer_Name_Empty:
			builder.setTitle(R.string.Ad_pp_common_warning)
					.setMessage(R.string.Ad_pp_market_customer_name_warning)
					.setPositiveButton(R.string.Ad_pp_common_ok, null);

			alertDialog = builder.create();
			break;

		case PP_Market_Customer_Phone_Format_Error:
			builder.setTitle(R.string.Ad_pp_common_warning)
					.setMessage(R.string.Ad_pp_market_customer_phone_warning)
					.setPositiveButton(R.string.Ad_pp_common_ok, null);

			alertDialog = builder.create();
			break;

		case PP_Market_Business_Number_Format_Error:
			builder.setTitle(R.string.Ad_pp_common_warning)
					.setMessage(R.string.Ad_pp_market_business_number_warning)
					.setPositiveButton(R.string.Ad_pp_common_ok, null);

			alertDialog = builder.create();
			break;

		case PP_Market_Business_Title_Empty:
			builder.setTitle(R.string.Ad_pp_common_warning)
					.setMessage(R.string.Ad_pp_market_business_name_warning)
					.setPositiveButton(R.string.Ad_pp_common_ok, null);

			alertDialog = builder.create();
			break;

		case PP_Market_Family_Store_Number_Empty:
			builder.setTitle(R.string.Ad_pp_common_warning)
					.setMessage(
							R.string.Ad_pp_market_family_store_number_warning)
					.setPositiveButton(R.string.Ad_pp_common_ok, null);

			alertDialog = builder.create();
			break;

		case PP_Market_Is_Need_Business:
			builder.setItems(new CharSequence[] {
					getString(R.string.Ad_pp_market_business_number),
					getString(R.string.Ad_pp_market_no_business_number) },
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Index 0 is the business-number entry, so only that choice sets the
							// flag; the layout updates at once.
							mOrderBuilder.setIsNeedBusinessNumber(which == 0);

							updateBusinessNumberLayout();

						}
					});

			alertDialog = builder.create();
			break;

		case PP_Market_Send_Order_fail:
			builder.setTitle(R.string.Ad_pp_common_warning)
					.setMessage(R.string.Ad_pp_order_send_fail)
					.setPositiveButton(R.string.Ad_pp_common_ok, null);

			alertDialog = builder.create();
			break;
		default:
			// Ids not handled here go to the default Activity handling.
			alertDialog = super.onCreateDialog(id);
		}

		return alertDialog;
	}

	/**
	 * Sends one order. onPreExecute runs on the UI thread, sets the busy flag and shows a spinner.
	 * doInBackground encodes and sends the order. onPostExecute hides the spinner, advances to
	 * page four on success or shows the failure dialog, then clears the flag.
	 */
	private class OrderTask extends AsyncTask<Void, Void, Boolean> {

		private PPMarketOrder mOrder;

		private ProgressDialog mPd;

		public OrderTask(PPMarketOrder order) {

			this.mOrder = order;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mIsOrderSending = true;

			mPd = new ProgressDialog(PPMarketActivity.this);

			mPd.setTitle(R.string.Ad_pp_common_confirm_order);

			mPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			mPd.setMessage(getString(R.string.Ad_pp_common_waiting));

			if (!mPd.isShowing()) {

				mPd.show();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (mPd.isShowing()) {

				mPd.dismiss();
			}

			// Only a true result moves on to page four; otherwise the user stays on the summary
			// and may press next again.
			if (result) {

				viewAnimator.showNext();

				mViewIndex++;

				initUI();
			} else {

				showDialog(PP_Market_Send_Order_fail);
			}

			mIsOrderSending = false;

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// The order is encoded to bytes, then sent with the Command_Send_Data command; that
			// call's boolean becomes the task result.
			byte[] data = SuperStoreUtility.getEncodeData(mOrder);

			boolean result = SuperStoreUtility.executeCommand(
					SuperStoreUtility.Command_Send_Data, data);

			log("result = " + result);

			return result;
		}

	};

	/**
	 * Debug logging that writes only while DEBUG is true.
	 */
	private void log(String message) {

		if (DEBUG) {

			Log.d(TAG, message);
		}
	}
}
