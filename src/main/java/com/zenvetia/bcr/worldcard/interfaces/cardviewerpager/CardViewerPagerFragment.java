/*
 * Hosts a CustomViewPager of card pages and fills it off the main thread once the pager has been
 * laid out. After the first layout with a nonzero height, a LoadSimpleCardListTask copies the card
 * list shared by CardViewerActivity. Back on the main thread, it builds a CardViewerPagerAdapter
 * on the child fragment manager and jumps to the saved page. After the next layout, it starts
 * writing each selected page back to CardViewerActivity.mPagerPosition. A spinner dialog covers
 * the load unless the host is MainActivity, and the starting page is read from that same static
 * field when the fragment is created.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardviewerpager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.LinkedList;

public class CardViewerPagerFragment extends Fragment {

    private static final String TAG = "CardViewerPagerFragment";

    public CardViewerPagerAdapter mCardViewerPagerAdapter = null;

    private int mCurrentPosition;
    private Activity mActivity = null;
    private int mQueryListType;
    public CustomViewPager mViewPager;
    public CardViewerPagerFragment() {}

    private LinkedList<CardModel> mSimpleCardList = new LinkedList<>();
    /**
     * Copies the list type and the current CardViewerActivity.mPagerPosition into fields rather
     * than arguments. A fragment rebuilt through the empty constructor therefore gets type 0 and
     * position 0.
     */
    public static synchronized CardViewerPagerFragment newInstance(int queryListType) {
        CardViewerPagerFragment cardViewerPagerFragment = new CardViewerPagerFragment();
        cardViewerPagerFragment.mQueryListType= queryListType;
        cardViewerPagerFragment.mCurrentPosition = CardViewerActivity.mPagerPosition;
        return cardViewerPagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate savedInstanceState = " + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_cardviewerpager, container, false);
        mViewPager = (CustomViewPager) view.findViewById(R.id.viewPager_CardViewer);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Loading waits for a layout pass in which the pager has a real height. The listener
        // removes itself first so each registration starts only one load, using the older removal
        // method below API 16.
        mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mViewPager.getHeight() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    loadSimpleCardListTask(false);
                }
            }
        });


    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Runs on the shared thread pool rather than the serial default executor, so it does not queue
     * behind other AsyncTasks. Each call builds and sets a new adapter when it finishes.
     */
    public void loadSimpleCardListTask(boolean toShowTips) {
        LoadSimpleCardListTask loadSimpleCardListTask = new LoadSimpleCardListTask(toShowTips);
        loadSimpleCardListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True only when an activity is attached and not finishing, and the fragment is added, not
     * being removed and not detached. The dialog is created and dismissed in onPostExecute only
     * when this holds.
     */
    private boolean isFragmentAlive() {
        boolean ret = false;

        if (mActivity != null && mActivity.isFinishing() == false) {
            // As per the java doc isAdded() "Return true if the fragment is currently added to its activity"
            if (isAdded() == true && isRemoving() == false && isDetached() == false) {
                ret = true;
            }
        }

        return ret;
    }

    public class LoadSimpleCardListTask extends AsyncTask<Integer, Integer, Boolean> {
        private ProgressDialog mProgressDialog = null;
        /**
         * When true, the fragment the adapter built last is asked to show its tips after loading.
         */
        private boolean mToShowTips = false;
        LoadSimpleCardListTask(boolean toShowTips) {
            mToShowTips = toShowTips;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!(mActivity instanceof MainActivity)) {
                // Only popup progress dialog when mActivity is not MainActivity
                if (isFragmentAlive()) {
                    mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setMessage(mActivity.getResources().getString(
                            R.string.Tip_PleaseWait));
                    mProgressDialog.show();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            // Load card list
            switch (mQueryListType) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // Takes a shallow clone of the activity's static list, so later adds or
                    // removals there do not change the pager's list. For a type outside 0 to 3,
                    // the previous list, empty at first, is kept.
                    mSimpleCardList = (LinkedList<CardModel>) CardViewerActivity.mCustomSimpleCardList.clone();
                    break;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // If the fragment was removed while loading, only the dialog is cleaned up through
            // onCancelled and no adapter is built.
            if (!isAdded()) {
                onCancelled();
                return;
            }
            // The child fragment manager nests the page fragments inside this fragment.
            mCardViewerPagerAdapter = new CardViewerPagerAdapter(
                    getChildFragmentManager(),
                    mQueryListType, mSimpleCardList);
            // Any exception from dismissing is dropped, and the dialog reference is cleared either
            // way.
            try {
                if (!(mActivity instanceof MainActivity)) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        if (isFragmentAlive()) {
                            mProgressDialog.dismiss();
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                // Make sure release the dialog anyway
                mProgressDialog = null;
            }

            if (mViewPager != null) {
                mViewPager.setAdapter(mCardViewerPagerAdapter);
                // Selects the page saved at creation; ViewPager clamps a value past the last page
                // to the last page.
                mViewPager.setCurrentItem(mCurrentPosition);
                // The page listener is attached only after the pager lays out again with a nonzero
                // height, so the selection made just above is not written back. Later swipes store
                // their index in the activity's static field for the next newInstance.
                mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mViewPager.getHeight() > 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                mViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // Remember the new position in CardViewerActivity
                                    CardViewerActivity.mPagerPosition = position;
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                }
                            });
                        }
                    }
                });

                if (mToShowTips) {
                    // Acts only if getItem has already run, and then on whichever fragment it
                    // built last.
                    if (mCardViewerPagerAdapter.mCurrentCardViewerFragment != null) {
                        mCardViewerPagerAdapter.mCurrentCardViewerFragment.showTips();
                    }
                }
            }
            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onCancelled() {
            try {
                if (!(mActivity instanceof MainActivity)) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
            } finally {
                // Make sure release the dialog anyway
                mProgressDialog = null;
            }
            super.onCancelled();
        }
    }
}
