/*
 * Shows contact cards found either by a keyword search or by an advanced search built from the
 * static filter lists of AdvancedSearchContactsFragment. Typing, the clear button and returns from
 * other screens post one of two runnables on a main-thread handler. Each runnable starts an
 * AsyncTask that fills mSearchContacts and sends FIND_SEARCH_FINISH; the handler then either
 * reruns the search for newer input or gives the results to the adapter and the optional viewer
 * pane. mIsSearchRunning, mIsNewKeyword and the mSignal monitor let one search run at a time, and
 * leaving the screen waits for it to end.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.defs.IndexDefs;
import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchContactsFragment;
import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.FilterCondition;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CompanyComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.EnglishComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.HiraganaComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.KoreanComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.NameComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.PinyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.StrokeComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.SwedenComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ThaiComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ZhuyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.search.IDComparator;
import com.zenvetia.bcr.worldcard.interfaces.search.SearchContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.search.SearchContactsFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import taobe.tec.jcc.JChineseConvertor;

/**
 * Owns the search screen's state. Several fields are written on the main thread and also inside
 * the tasks' doInBackground, and mSignal is the only monitor the class synchronizes on.
 */
public class SearchContactsActivity extends FragmentActivity {

    /**
     * Result list shown by the adapter. SearchTask replaces this reference with a new list
     * returned by Card, while AdvanceSearchTask clears and refills the same object. The finish
     * handler therefore passes the current reference to putItems instead of relying on the object
     * given to the adapter in onCreate.
     */
    private ArrayList<CardModel> mSearchContacts = new ArrayList<CardModel>();
    /**
     * Static, so it is reachable without a reference to the activity; each onCreate replaces it
     * with an adapter bound to that instance's result list.
     */
    public static SearchContactsAdapter mCardAdapter;
    /**
     * Intent extra key for the category ID read in onCreate; when the extra is absent the default
     * of 1 stays.
     */
    public static final String INTENT_ID_CATEGORY_ID = "category_id";
    private FrameLayout mClearButton;
    /**
     * Last keyword the text watcher acted on. Code that empties the field sets this to the empty
     * string first, so the watcher sees no change and returns without scheduling a second search.
     */
    private String mKeyword = "";
    private EditText mSearchEditText;
    /**
     * True from the moment a search is posted until its FIND_SEARCH_FINISH message is handled.
     * While it is set, new requests only raise mIsNewKeyword, and both back paths wait on mSignal
     * until it clears.
     */
    private boolean mIsSearchRunning = false;
    /**
     * Raised when input arrives during a running search; the finish handler reruns only when this
     * is set and the searched keyword differs from mKeyword.
     */
    private boolean mIsNewKeyword = false;
    /**
     * A new task object is built for every run, because an AsyncTask instance can execute only
     * once.
     */
    private SearchTask mSearchTask;
    private AdvanceSearchTask mAdvanceSearchTask;

    /**
     * Category passed in by the caller; the value 2 makes the keyword search run over a clone of
     * MainActivity.mFavoritesList instead of querying all cards.
     */
    private int mCategoryID = 1;

    /**
     * Handler created in onCreate on the main thread; it posts the search runnables, some after a
     * delay, and every caller checks it for null first.
     */
    private Handler mSearchHandler = null;

    /**
     * Monitor that both tasks' onPostExecute notify and the back-navigation threads wait on while
     * mIsSearchRunning is true.
     */
    private Object mSignal = new Object();
    private CardViewerPagerFragment mCardViewerPagerFragment;
    /**
     * True when the layout contains the card viewer frame, so a chosen card is shown in a pane
     * beside the list rather than in CardViewerActivity.
     */
    public boolean mIsCardViewerLayoutExist = false;
    /**
     * ID of the card chosen for the viewer pane; loadCardViewerIfExist falls back to the first
     * result when this is not valid.
     */
    public String mSelectedGroupCardID;
    /**
     * Together with the next field, the ID and modified time of the card last loaded into the
     * pane; loadCardViewerIfExist skips a reload while both still match and clears them when the
     * selection resets or the results are empty.
     */
    private String mLastSelectedGroupCardID;
    private String mLastSelectedGroupCardModifiedTime;
    public static final int REQUEST_CODE_EDITOR = 9021;
    /**
     * Snapshot cloned from MainActivity.mUnverifiedCardList by each keyword search and by each
     * advanced search that finds hits; an item click checks it to send such cards to the editor.
     */
    public static LinkedList<CardModel> mUnverifiedContactsList;
    /**
     * Spinner used only by the advanced search, created on first use and reused afterwards.
     */
    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_searchcontacts);
        // Detects the optional viewer frame by looking it up; a null view means the current layout
        // has no pane.
        mIsCardViewerLayoutExist = ((FrameLayout) findViewById(
                R.id.frameLayout_CardViewerFragment)) != null;

        // Get Category ID
        if (getIntent() != null)
            if (getIntent().hasExtra(INTENT_ID_CATEGORY_ID))
                mCategoryID = getIntent().getExtras().getInt(INTENT_ID_CATEGORY_ID, 1);

        // Bound to the main looper, so posted runnables and the tasks they start are launched from
        // the UI thread.
        mSearchHandler = new Handler();

        /* BACK button */
        FrameLayout btnBack = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        // Back button. When a search is running, a spinner is shown and a new thread blocks until
        // the search ends, so the filters are cleared and the result set only after the running
        // task has finished; otherwise the screen leaves at once.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mIsSearchRunning) {
                    /* Show progress dialog */
                    final ProgressDialog progressDialog = new ProgressDialog(
                            SearchContactsActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(
                            getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
                    // Not cancelable, so the user cannot dismiss it while the wait thread is still
                    // blocked.
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    /* Wait Searching Task finish */
                    new Thread(new Runnable() {
                        public void run() {
                            synchronized (mSignal) {
                                try {
                                    // A loop rather than a single wait, because the finish handler
                                    // may start a follow-up search and set the flag again; each
                                    // task notifies again when it completes, and the condition is
                                    // checked after every wake.
                                    while (mIsSearchRunning)
                                        mSignal.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            // The filters live in static lists of AdvancedSearchContactsFragment
                            // and outlive this activity, so they are emptied explicitly before
                            // finishing.
                            clearSearchCondition();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).start();
                } else {
                    // No search is running, so the same cleanup and cancel result happen
                    // immediately on the UI thread.
                    clearSearchCondition();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        /* Advanced button */
        FrameLayout btnAdvanced = (FrameLayout) findViewById(R.id.frameLayout_AdvancedButton);
        // The advanced button exists only in some layouts, hence the null check;
        // AdvancedSearchContactsActivity returns with request code 9040, handled in
        // onActivityResult.
        if (btnAdvanced != null) {
            btnAdvanced.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(SearchContactsActivity.this,
                            AdvancedSearchContactsActivity.class);
                    intent.putExtra("LOCAL_MODE", true);
                    startActivityForResult(intent, 9040);
                }
            });
        }

        /* Select button */
        FrameLayout btnSelect = (FrameLayout) findViewById(R.id.frameLayout_SelectButton);
        if (btnSelect != null) {
            btnSelect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Needs at least one result; with none, a short toast reports that there is no
                    // card and nothing is started.
                    if (mSearchContacts != null && mSearchContacts.size() > 0) {
                        // Get select card list
                        LinkedList<CardModel> selectingCardList = new LinkedList<CardModel>();
                        for (CardModel card : mSearchContacts) {
                            selectingCardList.add(card);
                        }

                        // The results are copied into a new list and handed over through the
                        // static SelectingActivity.mSelectingCardList; that screen returns with
                        // request code 9018, and a RESULT_OK return reruns the search.
                        SelectingActivity.mSelectingCardList = selectingCardList;
                        Intent intent = new Intent(SearchContactsActivity.this,
                                SelectingActivity.class);
                        startActivityForResult(intent, 9018);
                    } else {
                        Toast.makeText(SearchContactsActivity.this, R.string.Tip_NoCard,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /* Clear button */
        mClearButton = (FrameLayout) findViewById(R.id.button_clear);
        // Hidden until the field holds text; the text watcher toggles it afterwards.
        mClearButton.setVisibility(View.GONE);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resetting mKeyword before setText makes the text watcher return early, so this
                // listener alone decides when the empty-keyword search runs.
                mKeyword = "";
                mSearchEditText.setText("");

                /* Search the empty keyword */
                if (mIsSearchRunning == false && mSearchHandler != null) {
                    // The flag is set before posting, so a keystroke that arrives before the
                    // runnable runs is treated as input during a search and only raises
                    // mIsNewKeyword.
                    mIsSearchRunning = true;
                    mSearchHandler.post(mSearchRunnable);
                } else if (mIsSearchRunning) {
                    // A search is already in flight; its finish handler reruns with the empty
                    // keyword if the keyword it searched was not empty.
                    mIsNewKeyword = true;
                }
            }
        });

        /* Search Bar */
        mSearchEditText = (EditText) findViewById(R.id.search_context);
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Ignores notifications whose text equals mKeyword, such as those caused by a
                // programmatic setText of the empty string after mKeyword was cleared.
                if (String.valueOf(s).equals(mKeyword)) {
                    return;
                }
                mKeyword = String.valueOf(s);

                if (mKeyword.length() > 0) {
                    // A non-empty keyword discards the advanced filters, so later refreshes in
                    // onActivityResult count zero conditions and use the keyword search.
                    clearSearchCondition();
                    mClearButton.setVisibility(View.VISIBLE);
                    // Raises the visible clear button within its parent's drawing order.
                    mClearButton.bringToFront();
                } else {
                    mClearButton.setVisibility(View.GONE);
                    mClearButton.clearFocus();
                }

                if (mIsSearchRunning == false) {
                    if (mSearchHandler != null) {
                        // Cancels a search still waiting on its delay, so fast typing yields one
                        // search after a pause. Example: typing "a" posts a search for 1000 ms
                        // later; typing "b" 300 ms after that removes it and posts a new one for
                        // 500 ms later, so only "ab" is searched.
                        mSearchHandler.removeCallbacks(mSearchRunnable);

                        mIsNewKeyword = false;
                        // The delay depends on the keyword length: an empty field searches at
                        // once, a single character waits longest, and longer keywords wait half as
                        // long.
                        if (mKeyword.length() == 0) {
                            mSearchHandler.postDelayed(mSearchRunnable, 0);
                        } else if (mKeyword.length() == 1) {
                            mSearchHandler.postDelayed(mSearchRunnable, 1000);    // 1 sec
                        } else {
                            mSearchHandler.postDelayed(mSearchRunnable, 500);    // 0.5 sec
                        }
                    }
                } else {
                    // The running search's finish message triggers a rerun, without any delay,
                    // when its keyword no longer matches mKeyword.
                    mIsNewKeyword = true;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Places SearchContactsFragment in its frame; the adapter built below is exposed through
        // the static mCardAdapter.
        SearchContactsFragment searchContactsFragment = SearchContactsFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frameLayout_SearchContactsFragment, searchContactsFragment);
        ft.commit();

        // Built over the still-empty result list; later results reach it through putItems in the
        // finish handler.
        mCardAdapter = new SearchContactsAdapter(this, mSearchContacts);
        mCardAdapter.setOnItemClickListener(
                new SearchContactsAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view,
                            int section,
                            int clickPosition,
                            int position) {
                        // position indexes mSearchContacts and is checked against its current
                        // size, since searches can replace or shrink the list; clickPosition is
                        // only forwarded to the next screen.
                        if (position >= mSearchContacts.size())
                            return;

                        CardModel card = mSearchContacts.get(position);
                        boolean isMyCard = false;
                        // A card whose ID appears in the unverified snapshot opens in
                        // CardEditorActivity with new_mode 1; any other card goes to the viewer
                        // pane or CardViewerActivity. IDs are compared with equals, so case must
                        // match.
                        for (CardModel myCard : mUnverifiedContactsList) {
                            if (card.mID.equals(myCard.mID)) {
                                isMyCard = true;
                                break;
                            }
                        }

                        if (isMyCard) {
                            /* Unverified card is opened in the editor */
                            Intent intent = new Intent(SearchContactsActivity.this,
                                    CardEditorActivity.class);
                            intent.putExtra("card_id", card.mID);
                            intent.putExtra("new_mode", 1);
                            // Request code 9002 is shared with the viewer path below; a RESULT_OK
                            // return from either screen reruns the current search.
                            startActivityForResult(intent, 9002);
                        } else {
                            // Records the selection first; loadCardViewerIfExist returns false
                            // when the layout has no pane, and then the whole result list is
                            // handed to CardViewerActivity instead.
                            mSelectedGroupCardID = card.mID;
                            if (loadCardViewerIfExist()) {
                                /* Refresh representing icon */
                                mCardAdapter.notifyDataSetChanged();
                            } else {
                                // Fill in CardViewer
                                CardViewerActivity.mCustomSimpleCardList.clear();
                                // The viewer receives every result, not only the clicked card,
                                // through its static list, with clickPosition passed as
                                // click_position.
                                for (CardModel c : mSearchContacts) {
                                    CardViewerActivity.mCustomSimpleCardList.add(c);
                                }

                                // Start CardViewer
                                Intent intent = new Intent(SearchContactsActivity.this,
                                        CardViewerActivity.class);
                                intent.putExtra("query_list_type", 0);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("click_position", clickPosition);
                                intent.putExtra("new_mode", 0);
                                startActivityForResult(intent, 9002);
                            }
                        }
                    }

                    // Long click clears the static selecting list, fills it with every result and
                    // opens SelectingActivity with the pressed position; returning true consumes
                    // the event, so no ordinary click follows.
                    @Override
                    public boolean onItemLongClick(View view,
                            int section,
                            int clickPosition,
                            int position) {
                        /* Multiple selecting */
                        SelectingActivity.mSelectingCardList.clear();
                        for (CardModel card : mSearchContacts) {
                            SelectingActivity.mSelectingCardList.add(card);
                        }
                        Intent intent = new Intent(SearchContactsActivity.this,
                                SelectingActivity.class);
                        intent.putExtra("click_position", clickPosition);
                        startActivityForResult(intent, 9018);
                        return true;
                    }
                });

        // Runs once with the initial empty results, so in a two-pane layout the viewer fragment is
        // created immediately around an empty CardModel.
        loadCardViewerIfExist();
    }

    /**
     * Sums the sizes of the three static filter lists, counting a null list as zero; a total of
     * zero means no advanced filter is active and refreshes use the keyword search.
     */
    private int countSearchCondition() {
        int c = 0;
        if (AdvancedSearchContactsFragment.mFilterContactCondition != null)
            c += AdvancedSearchContactsFragment.mFilterContactCondition.size();

        if (AdvancedSearchContactsFragment.mFilterCategoryCondition != null)
            c += AdvancedSearchContactsFragment.mFilterCategoryCondition.size();

        if (AdvancedSearchContactsFragment.mFilterDateCondition != null)
            c += AdvancedSearchContactsFragment.mFilterDateCondition.size();

        return c;
    }

    /**
     * Empties the filter lists in place rather than replacing them, since they are static fields
     * of AdvancedSearchContactsFragment shared with it.
     */
    private void clearSearchCondition() {
        if (AdvancedSearchContactsFragment.mFilterContactCondition != null)
            AdvancedSearchContactsFragment.mFilterContactCondition.clear();

        if (AdvancedSearchContactsFragment.mFilterCategoryCondition != null)
            AdvancedSearchContactsFragment.mFilterCategoryCondition.clear();

        if (AdvancedSearchContactsFragment.mFilterDateCondition != null)
            AdvancedSearchContactsFragment.mFilterDateCondition.clear();
    }

    /* Runnable */
    private Runnable mSearchRunnable = new Runnable() {

        @Override
        public void run() {
            // Set again here because the text watcher posts this runnable without setting the
            // flag, and the flag must be true while the task runs.
            mIsSearchRunning = true;
            mSearchTask = new SearchTask();
            // THREAD_POOL_EXECUTOR lets the task start even while other AsyncTasks occupy the
            // default serial executor.
            mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    };

    private Runnable mAdvanceSearchRunnable = new Runnable() {

        @Override
        public void run() {
            // Advanced search: shows the blocking spinner, drops any keyword results and empties
            // the field, then starts AdvanceSearchTask, which reads the static filter lists.
            mIsSearchRunning = true;
            showProgressDialog();

            // Keyword results are removed from the screen right away, so they are not shown as if
            // they matched the advanced filters while the task runs.
            if (mKeyword != null && mKeyword.length() > 0) {
                mSearchContacts.clear();
                mCardAdapter.putItems(mSearchContacts);
                mCardAdapter.notifyDataSetChanged();
            }

            /* Clear Search field */
            mKeyword = "";
            // mKeyword is already empty, so this setText does not trigger another search through
            // the watcher.
            mSearchEditText.setText("");
            mClearButton.setVisibility(View.GONE);
            mClearButton.clearFocus();

            mAdvanceSearchTask = new AdvanceSearchTask();
            mAdvanceSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    };

    /* Handler */
    private Handler mHandler = new Handler() {
        // Handles FIND_SEARCH_FINISH on the main thread for both tasks. msg.obj holds the keyword
        // the task searched: the keyword search's snapshot, or the empty string sent by the
        // advanced search.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FIND_SEARCH_FINISH: {
                // Cleared first; a rerun below sets it again before the task's onPostExecute
                // notifies, so back-navigation waiters keep waiting for the rerun.
                mIsSearchRunning = false;

                String keyword = (String) msg.obj;
                // Reruns only when input changed during the search and the searched keyword
                // differs from the current one. Example: searching "ab" while the user types "abc"
                // reruns for "abc"; typing and then restoring "ab" shows the results as they are.
                // The rerun posts mSearchRunnable in either case.
                if (mIsNewKeyword && keyword.equals(mKeyword) == false) {
                    if (mSearchHandler != null) {
                        mIsSearchRunning = true;
                        mIsNewKeyword = false;
                        mSearchHandler.postDelayed(mSearchRunnable, 0);
                    }
                } else {
                    // The results are current: the pane is synced first, then the list receives
                    // the same list object.
                    mIsNewKeyword = false;

                    /* Set CardViewer */
                    loadCardViewerIfExist();

                    /* Call Adapter to show result */
                    mCardAdapter.putItems(mSearchContacts);
                    mCardAdapter.notifyDataSetChanged();

                }
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * Message code shared by the finish messages of both tasks.
     */
    public static final int FIND_SEARCH_FINISH = 100;

    /**
     * Hardware back key, handled like the back button: it waits for a running search on a separate
     * thread before clearing the filters and finishing, and returns true so the default back
     * handling does not also run.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsSearchRunning) {
                /* Show progress dialog */
                final ProgressDialog progressDialog = new ProgressDialog(SearchContactsActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(
                        getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();

                /* Wait Searching Task finish */
                new Thread(new Runnable() {
                    public void run() {
                        synchronized (mSignal) {
                            try {
                                // Same loop as the back button's, rechecking the flag after every
                                // notify.
                                while (mIsSearchRunning)
                                    mSignal.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        clearSearchCondition();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).start();
            } else {
                clearSearchCondition();
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }

        // Any other key keeps the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful returns refresh; a canceled screen leaves the results as they are.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // Return from SelectingActivity: reruns the search that fits the active filters, the
            // keyword search when no condition is set and the advanced search otherwise; if a
            // search is running, only mIsNewKeyword is raised.
            case 9018: {
                /* Multi-select need Refresh */
                if (mIsSearchRunning == false) {
                    if (mSearchHandler != null) {
                        mIsSearchRunning = true;
                        mIsNewKeyword = false;
                        if (countSearchCondition() == 0)
                            mSearchHandler.postDelayed(mSearchRunnable, 0);
                        else
                            mSearchHandler.postDelayed(mAdvanceSearchRunnable, 0);
                    }
                } else {
                    mIsNewKeyword = true;
                }

                break;
            }
            // Return from the viewer or the editor takes the same refresh path as 9018.
            case 9002: {
                if (mIsSearchRunning == false) {
                    if (mSearchHandler != null) {
                        mIsSearchRunning = true;
                        mIsNewKeyword = false;
                        if (countSearchCondition() == 0)
                            mSearchHandler.postDelayed(mSearchRunnable, 0);
                        else
                            mSearchHandler.postDelayed(mAdvanceSearchRunnable, 0);
                    }
                } else {
                    mIsNewKeyword = true;
                }

                break;
            }
            // Return from AdvancedSearchContactsActivity: the keyword results and text are
            // cleared, then the advanced search is posted directly, without consulting
            // countSearchCondition.
            case 9040: {
                /* Clear Keyword filter */
                if (mKeyword != null && mKeyword.length() > 0) {
                    mSearchContacts.clear();
                    mCardAdapter.putItems(mSearchContacts);
                    mCardAdapter.notifyDataSetChanged();
                }

                /* Clear Search field */
                mKeyword = "";
                // mKeyword was emptied first, so the watcher ignores this change.
                mSearchEditText.setText("");
                mClearButton.setVisibility(View.GONE);
                mClearButton.clearFocus();

                if (mIsSearchRunning == false) {
                    if (mSearchHandler != null) {
                        mIsSearchRunning = true;
                        mIsNewKeyword = false;
                        mSearchHandler.postDelayed(mAdvanceSearchRunnable, 0);
                    }
                } else {
                    // A running search is not interrupted; the flag is raised and the finish
                    // handler compares the empty keyword with the one that search used.
                    mIsNewKeyword = true;
                }
            }
            }
        }
    }


    /**
     * Syncs the viewer pane with the current selection and returns true, or returns false at once
     * when the layout has no pane. The shown card is the result whose ID equals
     * mSelectedGroupCardID; with no match, or no results, an empty CardModel is shown. The card
     * reaches the pane through CardViewerActivity's static list at pager position 0.
     */
    private boolean loadCardViewerIfExist() {
        if (!mIsCardViewerLayoutExist)
            return false;

        CardModel selectedCard = new CardModel();
        if (mSearchContacts != null && mSearchContacts.size() > 0) {
            // An invalid selection, such as none yet, falls back to the first result and forgets
            // the last loaded card, which forces a reload below.
            if (!StringUtil.isValid(mSelectedGroupCardID)) {
                mSelectedGroupCardID = mSearchContacts.get(0).mID;
                mLastSelectedGroupCardID = null;
                mLastSelectedGroupCardModifiedTime = null;
            }

            for (CardModel card : mSearchContacts) {
                if (card.mID.equals(mSelectedGroupCardID)) {
                    selectedCard = card;
                    break;
                }
            }
        } else {
            // With no results, forgetting the last card makes the empty model load into an
            // existing pane.
            mLastSelectedGroupCardID = null;
            mLastSelectedGroupCardModifiedTime = null;
        }

        // The first call creates the fragment and keeps it in mCardViewerPagerFragment; later
        // calls reuse that instance.
        if (mCardViewerPagerFragment == null) {
            // Build CardViewer
            CardViewerActivity.mCustomSimpleCardList.clear();
            CardViewerActivity.mCustomSimpleCardList.add(selectedCard);
            CardViewerActivity.mPagerPosition = 0;
            mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment);
            ft.commit();
        } else {
            // Reloads only when the shown card changed by ID or by modified time, or nothing valid
            // was recorded. Example: clicking the card already shown, with the same mModifiedTime,
            // skips the reload; a refresh that returns the same ID with a different mModifiedTime
            // reloads it.
            if (!StringUtil.isValid(mLastSelectedGroupCardID)
                    || !mLastSelectedGroupCardID.equals(selectedCard.mID)
                    || !StringUtil.isValid(mLastSelectedGroupCardModifiedTime)
                    || !mLastSelectedGroupCardModifiedTime.equals(
                            selectedCard.mModifiedTime)) {
                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(selectedCard);
                CardViewerActivity.mPagerPosition = 0;
                mCardViewerPagerFragment.loadSimpleCardListTask(true);
            }
        }
        // Recorded on every path, including the first build, so the next call has something to
        // compare against.
        mLastSelectedGroupCardID = selectedCard.mID;
        mLastSelectedGroupCardModifiedTime = selectedCard.mModifiedTime;
        return true;
    }

    /**
     * Keyword search. The keyword is captured on the main thread before the worker starts; the
     * worker picks the script variants and the card source, and its finish message carries the
     * captured keyword for the handler's rerun check.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {
        private String mSearchedKeyword;

        protected void onPreExecute() {
            super.onPreExecute();
            // Normalized with filterNull on the main thread; doInBackground reads mKeyword itself,
            // while mSearchedKeyword keeps the value this run was started for.
            mKeyword = StringUtil.filterNull(mKeyword);
            mSearchedKeyword = mKeyword;
        }

        /**
         * Clones the unverified list first, so item clicks compare against a snapshot taken
         * together with these results.
         */
        protected Void doInBackground(Void... voids) {
            /* Get unverified card list */
            mUnverifiedContactsList = (LinkedList<CardModel>) MainActivity.mUnverifiedCardList
                    .clone();

            try {
                // A keyword that contains Japanese text goes through kana variants, any other
                // keyword through simplified and traditional Chinese variants. Each side picks a
                // primary and a secondary form, and mCategoryID 2 limits the search to a clone of
                // MainActivity.mFavoritesList.
                if (CardModelManager.containsJapaneseWord(mKeyword)) {
                    /* Search Japanese */
                    /* Katakana -> Hiragana and Hiragana -> Katakana */
                    String hiraganaKeyword = CardModelManager.covertKatakana2Hiragana(mKeyword); // Katakana -> Hiragana
                    String katakanaKeyword = CardModelManager.covertHiragana2Katakana(
                            mKeyword); // Hiragana -> Katakana
                    // Each flag is true when the keyword equals, ignoring case, its result after
                    // one conversion, meaning that conversion left it unchanged. Exactly one true
                    // flag makes that form primary and the other secondary; both true or both
                    // false search the raw keyword alone.
                    boolean isHiraganaSearch = mKeyword.equalsIgnoreCase(hiraganaKeyword);
                    boolean isKatakanaSearch = mKeyword.equalsIgnoreCase(katakanaKeyword);
                    if (isHiraganaSearch && !isKatakanaSearch) {
                        if (mCategoryID == 2) {
                            /* Search Japanese from my fav cards */
                            mSearchContacts = Card.querySearchedCardList(hiraganaKeyword,
                                    katakanaKeyword,
                                    (LinkedList<CardModel>) MainActivity.mFavoritesList.clone());
                        } else {
                            /* Search Japanese from all cards */
                            mSearchContacts = Card.querySearchedCardList(SearchContactsActivity.this,
                                    hiraganaKeyword,
                                    katakanaKeyword);
                        }
                    } else if (isKatakanaSearch && !isHiraganaSearch) {
                        if (mCategoryID == 2) {
                            /* Search Japanese from my fav cards */
                            mSearchContacts = Card.querySearchedCardList(katakanaKeyword,
                                    hiraganaKeyword,
                                    (LinkedList<CardModel>) MainActivity.mFavoritesList.clone());
                        } else {
                            /* Search Japanese from all cards */
                            mSearchContacts = Card.querySearchedCardList(SearchContactsActivity.this,
                                    katakanaKeyword,
                                    hiraganaKeyword);
                        }
                    } else {
                        // Neither or both forms match: favorites are searched with the raw
                        // keyword; otherwise a clone of MainActivity.mGroupCardList is searched
                        // instead of the query over all cards used in the other branches.
                        if (mCategoryID == 2) {
                            /* Search Japanese from my fav cards */
                            mSearchContacts = Card.querySearchedCardList(mKeyword,
                                    (LinkedList<CardModel>) MainActivity.mFavoritesList.clone());
                        } else {
                            /* Search Japanese from the group card list */
                            mSearchContacts = Card.querySearchedCardList(mKeyword,
                                    (LinkedList<CardModel>) MainActivity.mGroupCardList.clone());
                        }
                    }
                } else {
                    /* Search non-Japanese keyword */
                    /* Traditional -> SIMPLE and SIMPLE -> TRADITIONAL */
                    String simpleKeyword = JChineseConvertor.getInstance().t2s(mKeyword);
                    String traditionalKeyword = JChineseConvertor.getInstance().s2t(mKeyword);
                    // t2s and s2t come from JChineseConvertor; a keyword neither conversion
                    // changes, such as text without Chinese characters, sets both flags and falls
                    // to the last branch.
                    boolean isSimpleKeyword = mKeyword.equalsIgnoreCase(simpleKeyword);
                    boolean isTraditionalKeyword = mKeyword.equalsIgnoreCase(traditionalKeyword);
                    if (isSimpleKeyword && !isTraditionalKeyword) {
                        if (mCategoryID == 2) {
                            /* Search simplified keyword from fav cards */
                            mSearchContacts = Card.querySearchedCardList(simpleKeyword,
                                    traditionalKeyword,
                                    (LinkedList<CardModel>) MainActivity.mFavoritesList.clone());
                        } else {
                            /* Search simplified keyword from all cards */
                            mSearchContacts = Card.querySearchedCardList(SearchContactsActivity.this,
                                    simpleKeyword,
                                    traditionalKeyword);
                        }
                    } else if (isTraditionalKeyword && !isSimpleKeyword) {
                        if (mCategoryID == 2) {
                            /* Search traditional keyword from my fav cards */
                            mSearchContacts = Card.querySearchedCardList(traditionalKeyword,
                                    simpleKeyword,
                                    (LinkedList<CardModel>) MainActivity.mFavoritesList.clone());
                        } else {
                            /* Search traditional keyword from all cards */
                            mSearchContacts = Card.querySearchedCardList(SearchContactsActivity.this,
                                    traditionalKeyword,
                                    simpleKeyword);
                        }
                    } else {
                        if (mCategoryID == 2) {
                            /* Search my fav cards */
                            mSearchContacts = Card.querySearchedCardList(mKeyword,
                                    (LinkedList<CardModel>) MainActivity.mFavoritesList.clone());
                        } else {
                            /* Search all cards */
                            mSearchContacts = Card.querySearchedCardList(SearchContactsActivity.this,
                                    mKeyword,
                                    mKeyword);
                        }
                    }
                }

            } catch (IOException e) {
                // An IOException, which JChineseConvertor.getInstance can throw, is only printed;
                // the finish message below is still sent, so the handler still clears
                // mIsSearchRunning.
                e.printStackTrace();
            }

            // Sent from the worker thread; mHandler was created with the activity on the main
            // thread, so handleMessage runs there.
            Message msg = new Message();
            msg.obj = mSearchedKeyword;
            msg.what = FIND_SEARCH_FINISH;
            mHandler.sendMessage(msg);
            return null;
        }

        /**
         * Runs after the finish message was queued on the same looper, so when waiters wake the
         * handler has already cleared mIsSearchRunning or set it again for a rerun.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            synchronized (mSignal) {
                mSignal.notifyAll();
            }
        }
    }

    /**
     * Advanced search: evaluates the contact, category and date filter groups of
     * AdvancedSearchContactsFragment through searchContact, intersects the groups' ID lists, then
     * maps the IDs to cards and sorts them by the user's sort preference.
     */
    private class AdvanceSearchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Empties the shared result list on the main thread before the worker starts.
            mSearchContacts.clear();
        }

        /**
         * Evaluates one filter group, left to right, into a list of card IDs. Each condition
         * builds its own WHERE clause from a FieldType prefix picked by mFiledType and a value
         * test; its IDs join the running result by AND or OR per mCondition, while the first
         * evaluated condition only seeds it. A null or empty group returns an empty list, and an
         * IOException ends the loop with what was gathered.
         */
        private ArrayList<String> searchContact(ArrayList<FilterCondition> filterConditionList) {
            ArrayList<String> resultCardIDList = new ArrayList<String>();
            if (filterConditionList != null && filterConditionList.size() > 0) {
                try {
                    int index = 0;
                    for (FilterCondition filterCondition : filterConditionList) {
                        // Conditions of type 9999 are skipped before index advances, so the next
                        // condition seeds the result instead.
                        if (filterCondition.mFiledType == 9999)
                            continue;

                        /* Build SQL String */
                        String querySQL = " WHERE ";
                        // Prefix restricting rows by FieldType; types 13 and 0 accept either of
                        // two FieldType values. Types 12, 18, 19 and 9999 get no prefix, and every
                        // prefix ends in " AND ", so a value test must follow it.
                        if (filterCondition.mFiledType == 13) {
                            querySQL += "(";
                            querySQL += "FieldType=10";
                            querySQL += " OR ";
                            querySQL += "FieldType=104";
                            querySQL += ")";
                            querySQL += " AND ";
                        } else if (filterCondition.mFiledType == 0) {
                            querySQL += "(";
                            querySQL += "FieldType=1";
                            querySQL += " OR ";
                            querySQL += "FieldType=105";
                            querySQL += ")";
                            querySQL += " AND ";
                        } else if (filterCondition.mFiledType == 1) {
                            querySQL += "FieldType=2";
                            querySQL += " AND ";
                        } else if (filterCondition.mFiledType == 2) {
                            querySQL += "FieldType=4";
                            querySQL += " AND ";
                        } else if (filterCondition.mFiledType == 3) {
                            querySQL += "FieldType=5";
                            querySQL += " AND ";
                        } else if (filterCondition.mFiledType == 4) {
                            querySQL += "FieldType=6";
                            querySQL += " AND ";
                        } else if (filterCondition.mFiledType == 5) {
                            querySQL += "FieldType=3";
                            querySQL += " AND ";
                        } else if (filterCondition.mFiledType == 6) {
                            querySQL += "FieldType=7";
                            querySQL += " AND ";
                        } else if (filterCondition.mFiledType == 7) {
                            querySQL += "FieldType=8";
                            querySQL += " AND ";
                        } else if (filterCondition.mFiledType == 8) {
                            querySQL += "FieldType=9";
                            querySQL += " AND ";
                        } else if (filterCondition.mFiledType == 9) {
                            querySQL += "FieldType=14";
                            querySQL += " AND ";
                        } else if (filterCondition.mFiledType == 10) {
                            querySQL += "FieldType=11";
                            querySQL += " AND ";
                        }

                        /* Query; other field types give no result list */
                        ArrayList<String> foundedCardIDList = null;
                        // Types 18 and 19 filter CreateTime and ModifiedTime. A from value gets
                        // T00:00:00Z and a to value T23:59:59Z appended, so both bounds cover
                        // whole days; single quotes are doubled because these values are written
                        // into the SQL text rather than bound as arguments.
                        if (filterCondition.mFiledType == 18) {
                            String fromTime = filterCondition.mValue1;
                            String toTime = filterCondition.mValue2;

                            if (fromTime != null && fromTime.length() > 0) {
                                fromTime += "T00:00:00Z";
                                querySQL += ("CreateTime >= " + "'" + fromTime.replace("'", "''") + "'");
                                if (toTime != null && toTime.length() > 0) {
                                    toTime += "T23:59:59Z";
                                    querySQL += " AND ";
                                    querySQL += ("CreateTime <= " + "'" + toTime.replace("'", "''") + "'");
                                }
                            } else if (toTime != null && toTime.length() > 0) {
                                toTime += "T23:59:59Z";
                                querySQL += ("CreateTime <= " + "'" + toTime.replace("'", "''") + "'");
                            }

                            // Only the two date types use queryAdvanceSearchedCardListByDate,
                            // which takes no bound arguments.
                            foundedCardIDList = Card.queryAdvanceSearchedCardListByDate(querySQL);
                        } else if (filterCondition.mFiledType == 19) {
                            String fromTime = filterCondition.mValue1;
                            String toTime = filterCondition.mValue2;

                            if (fromTime != null && fromTime.length() > 0) {
                                fromTime += "T00:00:00Z";
                                querySQL += ("ModifiedTime >= " + "'" + fromTime.replace("'", "''") + "'");
                                if (toTime != null && toTime.length() > 0) {
                                    toTime += "T23:59:59Z";
                                    querySQL += " AND ";
                                    querySQL += ("ModifiedTime <= " + "'" + toTime.replace("'", "''") + "'");
                                }
                            } else if (toTime != null && toTime.length() > 0) {
                                toTime += "T23:59:59Z";
                                querySQL += ("ModifiedTime <= " + "'" + toTime.replace("'", "''") + "'");
                            }

                            foundedCardIDList = Card.queryAdvanceSearchedCardListByDate(querySQL);

                        } else if (filterCondition.mFiledType == 12) {
                            ArrayList<Integer> fieldTypeList = new ArrayList<Integer>();
                            // Type 12 takes integer field types from mValues; each entry must
                            // parse with Integer.valueOf, which throws NumberFormatException on
                            // other text, an exception this method does not catch.
                            for (String fieldType : filterCondition.mValues) {
                                fieldTypeList.add(Integer.valueOf(fieldType));
                            }

                            // The matching cards are reduced to their IDs, so they combine with
                            // the ID lists of the other conditions.
                            ArrayList<CardModel> foundedCardList = Card.querySimpleCardListBySearch(
                                    SearchContactsActivity.this, fieldTypeList, true);
                            foundedCardIDList = new ArrayList<String>();
                            for (CardModel card : foundedCardList) {
                                foundedCardIDList.add(card.mID);
                            }

                        } else if (filterCondition.mFiledType == 0) {
                            // A null value searches with an empty keyword, which turns every
                            // pattern into %%.
                            String originalKeyword = filterCondition.mValue1;
                            if (originalKeyword == null) {
                                originalKeyword = "";
                            }

                            String simpleKeyword = JChineseConvertor.getInstance().t2s(
                                    originalKeyword);
                            String traditionalKeyword = JChineseConvertor.getInstance().s2t(
                                    originalKeyword);
                            // Same variant test as the keyword search: when either conversion
                            // leaves the value unchanged, every column is matched against both the
                            // simplified and the traditional form; otherwise only against the
                            // original. The number of ? placeholders must equal the argument
                            // array's length: 20 here, 10 in the else branch.
                            boolean isSimpleKeyword = originalKeyword.equalsIgnoreCase(simpleKeyword);
                            boolean isTraditionalKeyword = originalKeyword.equalsIgnoreCase(traditionalKeyword);
                            String[] queryArgs = null;
                            if (isSimpleKeyword || isTraditionalKeyword) {
                                querySQL += "(";
                                querySQL += ("FieldValue LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("FieldValue LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data1 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data1 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data2 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data2 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data3 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data3 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data4 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data4 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data5 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data5 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data6 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data6 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data7 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data7 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data8 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data8 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data9 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data9 LIKE ?");
                                querySQL += ")";

                                // Arguments alternate simplified and traditional patterns, in the
                                // same order as the paired placeholders.
                                queryArgs = new String[]{"%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%",};
                            } else {
                                querySQL += "(";
                                querySQL += ("FieldValue LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data1 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data2 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data3 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data4 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data5 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data6 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data7 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data8 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data9 LIKE ?");
                                querySQL += ")";

                                queryArgs = new String[]{"%" + originalKeyword + "%",
                                        "%" + originalKeyword + "%", "%" + originalKeyword + "%",
                                        "%" + originalKeyword + "%", "%" + originalKeyword + "%",
                                        "%" + originalKeyword + "%", "%" + originalKeyword + "%",
                                        "%" + originalKeyword + "%", "%" + originalKeyword + "%",
                                        "%" + originalKeyword + "%"};
                            }
                            // These values are bound as arguments, so quotes in them need no
                            // escaping, unlike in the date branches.
                            foundedCardIDList = Card.queryAdvanceSearchedCardList(querySQL,
                                    queryArgs);

                        } else if (filterCondition.mFiledType == 1
                                || filterCondition.mFiledType == 2
                                || filterCondition.mFiledType == 3) {
                            // Types 1, 2 and 3 search FieldValue plus Data1, Data2, Data4 and
                            // Data6 only: 10 bound arguments when both forms are used, 5
                            // otherwise.
                            String originalKeyword = filterCondition.mValue1;
                            if (originalKeyword == null) {
                                originalKeyword = "";
                            }

                            String simpleKeyword = JChineseConvertor.getInstance().t2s(
                                    originalKeyword);
                            String traditionalKeyword = JChineseConvertor.getInstance().s2t(
                                    originalKeyword);
                            boolean isSimpleKeyword = originalKeyword.equalsIgnoreCase(simpleKeyword);
                            boolean isTraditionalKeyword = originalKeyword.equalsIgnoreCase(traditionalKeyword);
                            String[] queryArgs = null;
                            if (isSimpleKeyword || isTraditionalKeyword) {
                                querySQL += "(";
                                querySQL += ("FieldValue LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("FieldValue LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data1 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data1 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data2 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data2 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data4 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data4 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data6 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data6 LIKE ?");
                                querySQL += ")";

                                queryArgs = new String[]{"%" + simpleKeyword + "%", "%"
                                        + traditionalKeyword
                                        + "%", "%" + simpleKeyword + "%", "%"
                                        + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%",};
                            } else {
                                querySQL += "(";
                                querySQL += ("FieldValue LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data1 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data2 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data4 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data6 LIKE ?");
                                querySQL += ")";

                                queryArgs = new String[]{"%" + originalKeyword + "%",
                                        "%" + originalKeyword + "%", "%" + originalKeyword + "%",
                                        "%" + originalKeyword + "%", "%" + originalKeyword + "%"};
                            }
                            foundedCardIDList = Card.queryAdvanceSearchedCardList(
                                    querySQL,
                                    queryArgs);

                        } else if (filterCondition.mFiledType == 5) {
                            // Type 5 searches FieldValue plus Data1 through Data6: 14 bound
                            // arguments when both forms are used, 7 otherwise.
                            String originalKeyword = filterCondition.mValue1;
                            if (originalKeyword == null) {
                                originalKeyword = "";
                            }

                            String simpleKeyword = JChineseConvertor.getInstance().t2s(
                                    originalKeyword);
                            String traditionalKeyword = JChineseConvertor.getInstance().s2t(
                                    originalKeyword);
                            boolean isSimpleKeyword = originalKeyword.equalsIgnoreCase(simpleKeyword);
                            boolean isTraditionalKeyword = originalKeyword.equalsIgnoreCase(traditionalKeyword);
                            String[] queryArgs = null;
                            if (isSimpleKeyword || isTraditionalKeyword) {
                                querySQL += "(";
                                querySQL += ("FieldValue LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("FieldValue LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data1 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data1 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data2 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data2 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data3 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data3 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data4 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data4 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data5 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data5 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data6 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data6 LIKE ?");
                                querySQL += ")";

                                queryArgs = new String[]{"%" + simpleKeyword + "%", "%"
                                        + traditionalKeyword
                                        + "%", "%" + simpleKeyword + "%", "%"
                                        + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%", "%" + simpleKeyword + "%",
                                        "%" + traditionalKeyword + "%",};
                            } else {
                                querySQL += "(";
                                querySQL += ("FieldValue LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data1 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data2 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data3 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data4 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data5 LIKE ?");
                                querySQL += " OR ";
                                querySQL += ("Data6 LIKE ?");
                                querySQL += ")";

                                queryArgs = new String[]{"%" + originalKeyword + "%",
                                        "%" + originalKeyword + "%", "%" + originalKeyword + "%",
                                        "%" + originalKeyword + "%", "%" + originalKeyword + "%",
                                        "%" + originalKeyword + "%", "%" + originalKeyword + "%"};
                            }
                            foundedCardIDList = Card.queryAdvanceSearchedCardList(
                                    querySQL,
                                    queryArgs);

                        } else if (filterCondition.mFiledType == 4
                                || filterCondition.mFiledType == 6
                                || filterCondition.mFiledType == 7
                                || filterCondition.mFiledType == 8
                                || filterCondition.mFiledType == 9
                                || filterCondition.mFiledType == 10) {
                            // Types 4 and 6 to 10 match FieldValue alone with the raw value and no
                            // script variants. A type without a branch here, such as 11 or 13,
                            // leaves the list null.
                            String originalKeyword = filterCondition.mValue1;
                            if (originalKeyword == null) {
                                originalKeyword = "";
                            }

                            querySQL += ("FieldValue LIKE ?");
                            foundedCardIDList = Card.queryAdvanceSearchedCardList(querySQL,
                                    new String[]{"%" + originalKeyword + "%"});
                        }

                        // The condition at index 0 seeds the result and its operator is ignored.
                        // Later conditions merge: mCondition 0 intersects through andCondition,
                        // any other value takes the union. A null list leaves the result unchanged
                        // under either operator.
                        if (index != 0) {
                            if (filterCondition.mCondition == 0) { /* And operator */
                                if (foundedCardIDList != null)
                                    resultCardIDList = andCondition(resultCardIDList,
                                            foundedCardIDList);
                            } else { /* Or operator */
                                // Example of the union: with [a, c] and found [b, c] the list
                                // becomes [a, c, b, c]; once sorted to [a, b, c, c], c equals its
                                // successor, so duplicateCardIDList is [c] and one c is removed,
                                // leaving [a, b, c].
                                if (foundedCardIDList != null && foundedCardIDList.size() > 0)
                                    resultCardIDList.addAll(foundedCardIDList);

                                if (resultCardIDList.size() > 1) {
                                    Collections.sort(resultCardIDList, new IDComparator());
                                    ArrayList<String> duplicateCardIDList = new ArrayList<String>();
                                    for (int i = 0; i < resultCardIDList.size(); i++) {
                                        // Stops before the last element, which has no successor to
                                        // compare with.
                                        if (i == resultCardIDList.size() - 1)
                                            break;

                                        String currentCardID = resultCardIDList.get(i);
                                        String nextCardID = resultCardIDList.get(i + 1);
                                        if (currentCardID.compareToIgnoreCase(nextCardID) == 0)
                                            duplicateCardIDList.add(currentCardID);
                                    }

                                    // remove(Object) drops only the first equal entry, so an ID
                                    // present three times is listed twice in duplicateCardIDList
                                    // and removed twice, leaving one copy.
                                    for (String duplicateCardID : duplicateCardIDList)
                                        resultCardIDList.remove(duplicateCardID);
                                }
                            }
                        } else if (foundedCardIDList != null) {
                            // For the first condition an empty or null list leaves the result
                            // empty.
                            if (foundedCardIDList.size() > 0)
                                resultCardIDList.addAll(foundedCardIDList);
                        }
                        index++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return resultCardIDList;
        }

        /**
         * Intersects in place and returns resultCardIDList. Both lists are sorted with
         * IDComparator, each result ID is looked up in the found list, and IDs without a
         * case-insensitive match are removed. The lookup resumes at startCardIndex and stops early
         * on a larger found ID, which relies on both lists being sorted in compareToIgnoreCase
         * order.
         */
        private ArrayList<String> andCondition(ArrayList<String> resultCardIDList,
                ArrayList<String> foundedCardIDList) {
            /* And operator */
            if (foundedCardIDList != null) {
                Collections.sort(foundedCardIDList, new IDComparator());
                Collections.sort(resultCardIDList, new IDComparator());

                /* Collect IDs of the first list missing from the second */
                ArrayList<String> extraCardIDList = new ArrayList<String>();
                int startCardIndex = 0;
                // Example: result [a, b, c] and found [b, c, d]. a meets the larger b, so the scan
                // stops and a is marked extra; b matches at index 0; c passes b and matches c.
                // Removing a leaves [b, c].
                for (int i = 0; i < resultCardIDList.size(); i++) {
                    String cardID = resultCardIDList.get(i);
                    boolean isFound = false;
                    for (int j = startCardIndex; j < foundedCardIDList.size(); j++) {
                        String foundedCardID = foundedCardIDList.get(j);
                        if (cardID.compareToIgnoreCase(foundedCardID) == 0) {
                            isFound = true;
                            break;
                        } else if (cardID.compareToIgnoreCase(foundedCardID) < 0) {
                            startCardIndex = j;
                            break;
                        }
                    }
                    if (!isFound)
                        extraCardIDList.add(cardID);
                }

                // Removal waits until the scan ends, because removing inside the index loop would
                // shift the elements still to be visited.
                for (String extraCardID : extraCardIDList) {
                    resultCardIDList.remove(extraCardID);
                }
            }
            return resultCardIDList;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ArrayList<String> foundedCardIDList = new ArrayList<String>();

            // isDataList turns false once a group yields nothing, which skips the later groups and
            // leaves the result empty, since the groups are combined with AND.
            boolean isDataList = true;
            if (AdvancedSearchContactsFragment.mFilterContactCondition != null
                    && AdvancedSearchContactsFragment.mFilterContactCondition.size() > 0) {
                ArrayList<String> resultCardIDList = searchContact(
                        AdvancedSearchContactsFragment.mFilterContactCondition);
                if (resultCardIDList != null && resultCardIDList.size() > 0) {
                    foundedCardIDList.addAll(resultCardIDList);
                } else {
                    isDataList = false;
                }
            }

            if (isDataList
                    && AdvancedSearchContactsFragment.mFilterCategoryCondition != null
                    && AdvancedSearchContactsFragment.mFilterCategoryCondition.size() > 0) {
                ArrayList<String> resultCardIDList = searchContact(
                        AdvancedSearchContactsFragment.mFilterCategoryCondition);
                if (resultCardIDList != null && resultCardIDList.size() > 0) {
                    // An empty list at this point means the contact group was absent, so the
                    // category group seeds the result; otherwise the two lists are intersected.
                    if (foundedCardIDList.size() == 0) {
                        foundedCardIDList.addAll(resultCardIDList);
                    } else {
                        foundedCardIDList = andCondition(foundedCardIDList, resultCardIDList);
                        isDataList = foundedCardIDList.size() > 0;
                    }
                } else {
                    // A category group without hits empties everything, as an intersection with
                    // nothing would.
                    foundedCardIDList.clear();
                    isDataList = false;
                }
            }

            if (isDataList
                    && AdvancedSearchContactsFragment.mFilterDateCondition != null
                    && AdvancedSearchContactsFragment.mFilterDateCondition.size() > 0) {
                ArrayList<String> resultCardIDList = searchContact(
                        AdvancedSearchContactsFragment.mFilterDateCondition);
                if (resultCardIDList != null && resultCardIDList.size() > 0) {
                    // The date group comes last and follows the same seed-or-intersect rule, so
                    // isDataList is not updated after it.
                    if (foundedCardIDList != null && foundedCardIDList.size() == 0) {
                        foundedCardIDList.addAll(resultCardIDList);
                    } else {
                        foundedCardIDList = andCondition(foundedCardIDList, resultCardIDList);
                    }
                } else {
                    foundedCardIDList.clear();
                }
            }

            // The result list is reset here whether or not onPreExecute already cleared it, then
            // refilled with the hits below.
            if (mSearchContacts == null)
                mSearchContacts = new ArrayList<CardModel>();
            else
                mSearchContacts.clear();

            // Skipped when no IDs remain, which leaves the results empty.
            if (foundedCardIDList != null && foundedCardIDList.size() > 0) {
                mUnverifiedContactsList = (LinkedList<CardModel>) MainActivity.mUnverifiedCardList
                        .clone();

                /* Sort all cards by ID */
                ArrayList<CardModel> allCardList = Card.querySimpleCardListBySearch(
                        SearchContactsActivity.this, null, false);
                // Loads every card without a field filter and sorts it by ID with
                // compareToIgnoreCase, the order Bsearch expects, so each found ID costs one
                // binary search instead of a scan.
                Collections.sort(allCardList,
                        new Comparator<CardModel>() {

                            @Override
                            public int compare(CardModel arg0, CardModel arg1) {
                                if (arg0.mID.compareToIgnoreCase(arg1.mID) > 0)
                                    return 1;
                                else
                                    return -1;
                            }
                        });

                ArrayList<CardModel> hitCardList = new ArrayList<CardModel>();
                // IDs without a matching card are dropped; hitCardList keeps the order of
                // foundedCardIDList until the sort below.
                if (allCardList.size() > 0) {
                    for (String cardID : foundedCardIDList) {
                        CardModel card = Bsearch(allCardList, 0, allCardList.size() - 1, cardID);
                        if (card != null)
                            hitCardList.add(card);
                    }
                }

                /* Sort by the preferred sort field */
                AppPreferenceManager instance = AppPreferenceManager.getInstance();
                // Sort field 0 or 1 orders the hits by the index language and then by name or by
                // company within each letter group; any other value keeps the ID-list order.
                int viewModeIndex = instance.getSortField(SearchContactsActivity.this);
                if (viewModeIndex == 0 || viewModeIndex == 1) {
                    int sortLang = CardModelManager.getSortLangFromIndexMode(
                            SearchContactsActivity.this);
                    // The comparator follows the sort language; languages not listed fall back to
                    // EnglishComparator.
                    switch (sortLang) {
                    case IndexDefs.SORT_LANG.KOREAN:
                        Collections.sort(hitCardList, new KoreanComparator());
                        break;
                    case IndexDefs.SORT_LANG.JAPANESE:
                        Collections.sort(hitCardList, new HiraganaComparator());
                        break;
                    case IndexDefs.SORT_LANG.ZHUYIN:
                        Collections.sort(hitCardList, new ZhuyinComparator());
                        break;
                    case IndexDefs.SORT_LANG.HANPIN:
                        Collections.sort(hitCardList, new PinyinComparator());
                        break;
                    case IndexDefs.SORT_LANG.STROKE:
                        Collections.sort(hitCardList, new StrokeComparator());
                        break;
                    case IndexDefs.SORT_LANG.THAI:
                        Collections.sort(hitCardList, new ThaiComparator());
                        break;
                    case IndexDefs.SORT_LANG.SWEDEN:
                        Collections.sort(hitCardList, new SwedenComparator());
                        break;
                    default:
                        Collections.sort(hitCardList, new EnglishComparator());
                        break;
                    }

                    /* Sort each letter group by name or company */
                    String currentLetter = null;
                    int lastIndex = 0;
                    // Walks runs of equal mLetter, ignoring case, and sorts each run [lastIndex,
                    // curIndex) through a subList view, which reorders hitCardList in place.
                    // Example with letters A, A, B, C: at i=2 B differs, so [0, 2) is sorted; at
                    // i=3 C differs and is last, so [2, 3) is sorted and the final C stands alone.
                    // With A, B, B the last card shares its letter, so curIndex becomes size and
                    // [1, 3) is sorted.
                    for (int i = 0; i < hitCardList.size(); i++) {
                        CardModel card = hitCardList.get(i);

                        // The first card only opens the first run; a list of one card is never
                        // re-sorted.
                        if (currentLetter == null) {
                            currentLetter = card.mLetter;
                            lastIndex = i;
                            continue;
                        }

                        if (!currentLetter.equalsIgnoreCase(card.mLetter)
                                || i == hitCardList.size() - 1) {
                            int curIndex = i;
                            if (!currentLetter.equalsIgnoreCase(card.mLetter)
                                    && i == hitCardList.size() - 1) {
                                if (i == hitCardList.size() - 1)
                                    curIndex = hitCardList.size() - 1;
                            } else if (i == hitCardList.size() - 1) {
                                curIndex = hitCardList.size();
                            }

                            if (viewModeIndex == 0) {
                                Collections.sort(hitCardList.subList(lastIndex, curIndex),
                                        new NameComparator());
                            } else if (viewModeIndex == 1) {
                                Collections.sort(hitCardList.subList(lastIndex, curIndex),
                                        new CompanyComparator());
                            }

                            currentLetter = card.mLetter;
                            lastIndex = i;
                        }
                    }
                }

                for (CardModel targetCard : hitCardList)
                    mSearchContacts.add(targetCard);
            }

            // The finish message also goes through FIND_SEARCH_FINISH. It carries the empty
            // keyword the advanced runnable searched with, so a keyword typed meanwhile differs
            // and is searched next.
            Message msg = new Message();
            msg.obj = "";
            msg.what = FIND_SEARCH_FINISH;
            mHandler.sendMessage(msg);
            return null;
        }

        /**
         * Recursive binary search over source from first to last inclusive, which must be sorted
         * by mID in compareToIgnoreCase order. It returns the card whose ID matches ignoring case,
         * or null once the range is empty. Example: first 0 and last 6 give mid 3; a smaller ID
         * recurses on 0 to 2, whose mid is 1.
         */
        CardModel Bsearch(ArrayList<CardModel> source, int first, int last, String id) {
            if (first <= last) {
                int mid = (last - first) / 2 + first;    // avoid overflow problem when cal mid.
                CardModel midCard = source.get(mid);
                if (id.compareToIgnoreCase(midCard.mID) == 0)
                    return midCard;
                else if (id.compareToIgnoreCase(midCard.mID) < 0)
                    return Bsearch(source, first, mid - 1, id);
                else
                    return Bsearch(source, mid + 1, last, id);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the spinner before waking waiters; the finish message queued earlier has
            // already updated mIsSearchRunning.
            hideProgressDialog();
            synchronized (mSignal) {
                mSignal.notifyAll();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the spinner once and shows the same instance on later calls; it is not cancelable, so
     * only hideProgressDialog closes it.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(
                    getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            // Dismisses only while the dialog is showing and the activity is not finishing.
            if (mProgressDialog.isShowing() && !isFinishing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
