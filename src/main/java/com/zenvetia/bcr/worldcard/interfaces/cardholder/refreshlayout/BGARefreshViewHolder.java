package com.zenvetia.bcr.worldcard.interfaces.cardholder.refreshlayout;

import android.content.Context;
import android.os.Handler;
import android.view.View;

/**
 * Base of the pull-down refresh headers: supplies the header view and reacts to the refresh
 * states of the layout it belongs to.
 */
public abstract class BGARefreshViewHolder {
    /**
     * The layout this header belongs to; the header ends refreshing through it.
     */
    public interface RefreshLayout {
        void endRefreshing();
    }

    protected Context mContext;
    /**
     * Receives the sync progress messages that drive the header; created by the subclass.
     */
    public Handler mHandler;
    protected View mRefreshHeaderView;
    protected RefreshLayout mRefreshLayout;
    /**
     * Background resources of the header view; -1 means unset.
     */
    protected int mRefreshViewBackgroundColorRes = -1;
    protected int mRefreshViewBackgroundDrawableRes = -1;

    /**
     * The context is kept for the subclass to build its header view.
     */
    public BGARefreshViewHolder(Context context) {
        mContext = context;
    }

    /**
     * Called by the layout that shows this header.
     */
    public void setRefreshLayout(RefreshLayout refreshLayout) {
        mRefreshLayout = refreshLayout;
    }

    /**
     * The header view, created on first use.
     */
    public abstract View getRefreshHeaderView();

    /**
     * Pull progress while the header is visible: scale runs 0 to 1 while pulling and back while
     * springing back; moveYDistance is the change of the header's top padding.
     */
    public abstract void handleScale(float scale, int moveYDistance);

    public abstract void changeToIdle();

    public abstract void changeToPullDown();

    public abstract void changeToReleaseRefresh();

    /**
     * CardHolderFragment calls this directly when a sync starts, with no pull gesture before it.
     */
    public abstract void changeToRefreshing();

    /**
     * CardHolderFragment hides the header first, then calls this.
     */
    public abstract void onEndRefreshing();
}
