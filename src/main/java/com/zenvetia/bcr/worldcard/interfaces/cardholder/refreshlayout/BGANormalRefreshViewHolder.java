/*
 * Supplies a pull-to-refresh header and shows sync progress through a Handler. The header view is
 * inflated lazily by getRefreshHeaderView. Handler messages update the status text and store a
 * copy of each incoming message in MainActivity.mLastSyncMessage. onEndRefreshing hides the status
 * layout and clears that stored message. Messages 1 and 3 read mSyncStatusButton, so
 * getRefreshHeaderView must have run before either arrives.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder.refreshlayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;

/**
 * <p><b>功能描述：</b>普通下拉刷新头部</p>
 */
public class BGANormalRefreshViewHolder extends BGARefreshViewHolder {
    private ImageView mHeaderArrowIv;
    private TextView mHeaderStatusTv;
    private TextView mSyncTimeTv;
    private Button mSyncStatusButton;
    private FrameLayout mSyncStatusLayout;
    private FrameLayout mSyncButtonLayout;
    private ImageView mHeaderChrysanthemumIv;
    private RotateAnimation mUpAnim;
    private RotateAnimation mDownAnim;
    private AnimationDrawable mHeaderChrysanthemumAd;

    /**
     * Stays empty until the constructor loads it from string resources.
     */
    private String mPullDownRefreshText = "";
    private String mReleaseRefreshText = "";
    private String mRefreshingText = "";
    /**
     * The last status text chosen by the handler. Message 3 sets it even while the text view is
     * left untouched.
     */
    private String mCurrentText = "";
    private String mLastSyncTimeText = "";
    /**
     * Reset to 0 on pull-down and on message 2.
     */
    private int mSyncErrorType = 0;

    /**
     * 实例化
     *
     * @param context 上下文
     */
    public BGANormalRefreshViewHolder(Context context) {
        super(context);
        // The no-argument Handler binds to the constructing thread's Looper, so this object must
        // be created on a thread that has one, such as the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d("ZenveTia", String.format("BGANormalRefreshViewHolder mHandler: [%s] [%d] [%d] [%s]",
                        msg.what, msg.arg1, msg.arg2, msg.obj));

                // Keep a copy of the latest sync message
                Message tmpMsg = new Message();
                // The fields are copied into a fresh Message because the framework recycles msg
                // after handleMessage returns. Keeping msg itself would leave MainActivity holding
                // a reset or reused object.
                tmpMsg.what = msg.what;
                tmpMsg.obj = msg.obj;
                tmpMsg.arg1 = msg.arg1;
                tmpMsg.arg2 = msg.arg2;
                MainActivity.mLastSyncMessage = tmpMsg;
                // Message 100 ends refreshing. onEndRefreshing nulls
                // MainActivity.mLastSyncMessage, which discards the copy just stored.
                if (msg.what == 100) {
                    onEndRefreshing();
                } else if (msg.what == 9102) {
                    Log.i("ZenveTia", "FETCH_OAUTH_FINISH");
                } else if (msg.what == 3) {
                    mCurrentText = mRefreshingText;
                    // While the sync status button is visible, the text view is left unchanged so
                    // that it does not overwrite the button state.
                    if (mSyncStatusButton.getVisibility() == View.GONE) {
                        mHeaderStatusTv.setText(mCurrentText);
                    }
                } else if (msg.what == 1) {
                    if (mSyncStatusButton.getVisibility() == View.GONE) {
                        // msg.obj must be a String category, or the cast throws. The formatted
                        // progress text gets a literal " %" appended.
                        String category = (String) msg.obj;
                        String statusString = String.format(mContext.getResources()
                                .getString(R.string.Sync_refresh_message_sync_progress), category);
                        statusString += " %";
                        mHeaderStatusTv.setText(statusString);
                        mCurrentText = statusString;
                    }
                } else if (msg.what == 2) {
                    mSyncErrorType = 0;
                    // Message 2 hands the end of refreshing to the refresh layout rather than
                    // calling onEndRefreshing directly.
                    mRefreshLayout.endRefreshing();
                }
            }
        };
        mRefreshingText = context.getResources().getString(R.string.Sync_refresh_message_syncing);
        mPullDownRefreshText = context.getResources().getString(R.string.Sync_refresh_message_pulling);
        mReleaseRefreshText = context.getResources().getString(R.string.Sync_refresh_message_release);

        mLastSyncTimeText = context.getResources().getString(R.string.Sync_refresh_message_last_sync_time);
        initAnimation();
    }

    private void initAnimation() {
        // The arrow rotates about its centre from 0 to -180 degrees in 150 ms. setFillAfter keeps
        // the final angle. mDownAnim sets no duration, so it uses Animation's default.
        mUpAnim = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mUpAnim.setDuration(150);
        mUpAnim.setFillAfter(true);

        mDownAnim = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mDownAnim.setFillAfter(true);
    }

    @Override
    public View getRefreshHeaderView() {
        // The header is inflated once and then reused on later calls.
        if (mRefreshHeaderView == null) {
            mRefreshHeaderView = View.inflate(mContext, R.layout.view_refresh_header_normal, null);
            mHeaderStatusTv = (TextView) mRefreshHeaderView.findViewById(R.id.textView_RefreshHeaderStatus);
            mSyncStatusButton = (Button) mRefreshHeaderView.findViewById(R.id.button_RefreshSyncStatus);

            // The background starts transparent. A colour resource and then a drawable resource
            // may replace it, where -1 means unset. If both are set, the drawable wins because it
            // is applied last.
            mRefreshHeaderView.setBackgroundColor(Color.TRANSPARENT);


            if (mRefreshViewBackgroundColorRes != -1) {
                mRefreshHeaderView.setBackgroundResource(mRefreshViewBackgroundColorRes);
            }
            if (mRefreshViewBackgroundDrawableRes != -1) {
                mRefreshHeaderView.setBackgroundResource(mRefreshViewBackgroundDrawableRes);
            }
        }
        return mRefreshHeaderView;
    }

    /**
     * The header makes no visual change when it returns to idle.
     */
    @Override
    public void changeToIdle() {
    }

    @Override
    public void changeToPullDown() {
        // Starting a new pull clears any earlier sync error state.
        mSyncErrorType = 0;
    }

    @Override
    public void changeToReleaseRefresh() {
    }

    @Override
    public void changeToRefreshing() {
        // The refreshing text is shown by handler message 3, not by this state change.
        Log.i("ZenveTia", "changeToRefreshing");
    }

    @Override
    public void onEndRefreshing() {
        // The layout is null-checked because it may never have been assigned.
        if (mSyncStatusLayout != null) {
            mSyncStatusLayout.setVisibility(View.GONE);
        }
        MainActivity.mLastSyncMessage = null;
    }

    /**
     * The header ignores pull distance and scale.
     */
    @Override
    public void handleScale(float scale, int moveYDistance) {
    }
}
