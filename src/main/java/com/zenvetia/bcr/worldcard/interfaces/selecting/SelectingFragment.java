/*
 * Gives the toolbar and actions for cards ticked in SelectingActivity. Index i of the activity's
 * mCheckedList is read as the tick state of SelectingActivity.mSelectingCardList at index i, so
 * both lists must keep the same order and length. Each action first checks that something is
 * ticked, then does one of these: sends email or SMS through background tasks that build a chooser
 * intent; starts the category, share or export screens; or deletes cards through a popup and a
 * confirmation dialog. The title count and the select-all icon are kept in line with the ticks,
 * and after a delete the activity's mCardAdapter is refreshed. On the first visit, a sequence of
 * tips is played while the screen orientation is locked.
 */
package com.zenvetia.bcr.worldcard.interfaces.selecting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.ExportActivity;
import com.zenvetia.bcr.worldcard.activities.SelectingActivity;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.util.ArrayList;

public class SelectingFragment extends Fragment {

    /**
     * Set in onAttach. Every listener and task casts it to SelectingActivity, so any other host
     * activity makes those casts throw ClassCastException.
     */
    private Activity mActivity;
    private TextView mTextViewTitle;
    private RecyclerView mRecyclerViewCardList;

    /**
     * Icon of the select-all button
     */
    private ImageView mImageViewSelectAll;

    private TextView mButtonExport;

    /**
     * Button for delete items in selection mode
     */
    private TextView mButtonDelete;

    /**
     * Value that the next select-all click writes into every entry of mCheckedList. True means the
     * icon shows "check all" and the next click ticks everything.
     */
    private boolean mIsCheckAllState;

    /**
     * Button for other action
     */
    private FrameLayout mButtonOther;

    /**
     * PopupWindow of other action button
     */
    private PopupWindow mPopupWindow;

    /**
     * width of popupWindow
     */
    private int mPopupWindowWidth;

    /**
     * height of popupWindow
     */
    private int mPopupWindowHeight;

    /**
     * Shared guard for EmailParserTask and SMSParserTask. It is set before either task starts and
     * cleared in its onPostExecute, so taps on either button are ignored while one task is
     * running.
     */
    private boolean mIsRunning = false;

    /**
     * Returns a fragment with no arguments; everything it needs is read from the host activity
     * later.
     */
    public static synchronized SelectingFragment newInstance() {
        SelectingFragment fragment = new SelectingFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so that listeners and AsyncTask callbacks can reach the host after onCreateView
        // without calling getActivity().
        mActivity = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only views and listeners are set up here. The card adapter and the initial tick state
        // are applied in onActivityCreated, once the activity's lists are available.
        View view = inflater.inflate(R.layout.fragment_selecting, container, false);

        /* Click on back */
        FrameLayout frameLayout = view.findViewById(R.id.frameLayout_BackButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mIsEdited is set when a delete is confirmed, so the caller gets RESULT_OK only
                // if cards were actually removed.
                if (((SelectingActivity) mActivity).mIsEdited) {
                    mActivity.setResult(Activity.RESULT_OK);
                } else {
                    mActivity.setResult(Activity.RESULT_CANCELED);
                }
                mActivity.finish();
            }
        });

        mTextViewTitle = view.findViewById(R.id.textView_Title);
        mImageViewSelectAll = view.findViewById(R.id.imageView_SelectAllButton);
        // Starts in "check all" mode, so a click made before onActivityCreated recomputes the
        // state ticks every card.
        setCheckAllButton(true);
        frameLayout = view.findViewById(R.id.frameLayout_SelectAllButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored when there are no cards. Example with 3 cards and state true: all three
                // are set true, the icon flips to "uncheck all" (state false) and the title shows
                // 3. The next click sets all three false, restores state true and hides the title
                // by passing 0.
                if (((SelectingActivity) mActivity).mCheckedList != null &&
                        ((SelectingActivity) mActivity).mCheckedList.size() > 0) {
                    // Change the checked state of all cards into checkAllState
                    for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++)
                        ((SelectingActivity) mActivity).mCheckedList.set(i, mIsCheckAllState);

                    ((SelectingActivity) mActivity).mCardAdapter.notifyDataSetChanged();
                    setCheckAllButton(!mIsCheckAllState);
                    setTitle(!mIsCheckAllState ? ((SelectingActivity) mActivity).mCheckedList.size() : 0);
                }

            }
        });

        frameLayout = view.findViewById(R.id.frameLayout_EmailButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Needs at least one ticked card, otherwise a toast is shown. The mIsRunning check
                // keeps a second email or SMS task from starting while one is still working.
                if (checkIsSelectedOrShowToast()) {
                    if (!mIsRunning) {
                        mIsRunning = true;
                        new EmailParserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        frameLayout = view.findViewById(R.id.frameLayout_SMSButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same guard as the email button. Since mIsRunning is shared, an email task that
                // is running also blocks SMS.
                if (checkIsSelectedOrShowToast()) {
                    if (!mIsRunning) {
                        mIsRunning = true;
                        new SMSParserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        frameLayout = view.findViewById(R.id.frameLayout_CategoryButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkIsSelectedOrShowToast()) {
                    // The selected cards are handed to the picker through a static field.
                    ArrayList<CardModel> selectedCardList = new ArrayList<>();
                    // The selected cards are collected in list order from the ticked indices of
                    // mSelectingCardList.
                    for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++) {
                        if (((SelectingActivity) mActivity).mCheckedList.get(i))
                            selectedCardList.add(SelectingActivity.mSelectingCardList.get(i));
                    }
                    if (selectedCardList.size() > 0) {
                        // The clone is shallow, so the picker gets its own list object while the
                        // CardModel instances stay shared with mSelectingCardList. It is started
                        // through mActivity, so request code 9022 comes back to the activity's
                        // onActivityResult, not to this fragment.
                        CategoryPickerActivity.mCardList = (ArrayList<CardModel>) selectedCardList.clone();
                        Intent intent = new Intent(mActivity, CategoryPickerActivity.class);
                        intent.putExtra("mode", 1);
                        mActivity.startActivityForResult(intent, 9022);
                    }
                }
            }
        });

        frameLayout = view.findViewById(R.id.frameLayout_ShareButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkIsSelectedOrShowToast()) {
                    ArrayList<String> cardIDs = new ArrayList<>();
                    for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++) {
                        if (((SelectingActivity) mActivity).mCheckedList.get(i))
                            cardIDs.add(SelectingActivity.mSelectingCardList.get(i).mID);
                    }

                    if (cardIDs.size() > 0) {
                        // Sharing is capped at 50 cards. For example, 51 ticked cards only produce
                        // the toast, with 50 put into the message, and nothing is started.
                        if (cardIDs.size() <= 50) {
                            Intent intent = new Intent(mActivity, ShareActivity.class);
                            intent.putStringArrayListExtra("card_id_list", cardIDs);
                            mActivity.startActivityForResult(intent, 9016);
                        } else {
                            Toast.makeText(mActivity,
                                    String.format(getResources().getString(R.string.Prot_sentence_OutOfSharingSelections), 50),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }


            }
        });


        // PopupWindow
        mPopupWindowWidth = (int) getResources().getDimension(R.dimen.pop_add_width);
        mPopupWindowHeight = (int) getResources().getDimension(R.dimen.pop_add_height);

        // Inflated with no parent because the view lives inside the PopupWindow, not in the
        // fragment's layout.
        View popUpView = inflater.inflate(R.layout.popupwindow_bottomlist_selector, null);

        mPopupWindow = new PopupWindow(popUpView, mPopupWindowWidth, mPopupWindowHeight);
        // A focusable popup with a non-null background and outside touch enabled can be dismissed
        // by tapping outside it or by pressing back.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);

        // Export Button
        mButtonExport = popUpView.findViewById(R.id.textView_Export);
        // Unlike sharing, export has no cap on the number of cards, and it is started without
        // waiting for a result.
        mButtonExport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<String> cardIDs = new ArrayList<>();
                Log.i("SelectingExport20201228", "checkIsSelectedOrShowToast()=" + checkIsSelectedOrShowToast());
                if (checkIsSelectedOrShowToast()) {
                    Log.i("SelectingExport20201228", "mCheckedList.size()=" + ((SelectingActivity) mActivity).mCheckedList.size());
                    for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++) {
                        if (((SelectingActivity) mActivity).mCheckedList.get(i))
                            cardIDs.add(SelectingActivity.mSelectingCardList.get(i).mID);
                    }
                    Log.i("SelectingExport20201228", "cardIDsExport.size()=" + cardIDs.size());
                    if (cardIDs.size() > 0) {
                        Intent intent = new Intent(mActivity, ExportActivity.class);
                        intent.putStringArrayListExtra("card_id_list", cardIDs);
                        mActivity.startActivity(intent);
                    }
                }

                // The popup is closed whether or not anything was exported. The liveness check
                // keeps the dismiss from running against a finishing or detached host.
                try {
                    if (mPopupWindow != null && mPopupWindow.isShowing() && isFragmentAlive()) {
                        mPopupWindow.dismiss();
                    }
                } catch (Exception e) {
                    // Ignore dismiss failures
                }
            }
        });

        // Delete Button
        mButtonDelete = popUpView.findViewById(R.id.textView_Delete);
        mButtonDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkIsSelectedOrShowToast()) {
                    // Indices are collected in ascending order. DeletingTask relies on this order
                    // when it removes cards from the back of the list.
                    ArrayList<Integer> indexOfDeleteCards = new ArrayList<>();
                    for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++) {
                        if (((SelectingActivity) mActivity).mCheckedList.get(i))
                            indexOfDeleteCards.add(i);
                    }
                    if (indexOfDeleteCards.size() > 0) {
                        new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.Tip_AskDeleteCardOrNot)
                                .setPositiveButton(R.string.Data_Delete,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // A position of -1 makes the next onActivityCreated
                                                // scroll to the top, since the old scroll position
                                                // may no longer exist after the delete.
                                                SelectingActivity.mPosition = -1;
                                                ((SelectingActivity) mActivity).mIsEdited = true;
                                                // Deletion runs only after the user confirms.
                                                // mIsEdited is set first, so backing out later still
                                                // reports RESULT_OK.
                                                new DeletingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, indexOfDeleteCards.toArray(new Integer[indexOfDeleteCards.size()]));

                                            }
                                        })
                                .setNegativeButton(R.string.Com_Button_Cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                    }

                }

                // Runs right after the dialog is shown, so the popup closes before the user
                // answers the confirmation.
                try {
                    if (mPopupWindow != null && mPopupWindow.isShowing() && isFragmentAlive()) {
                        mPopupWindow.dismiss();
                    }
                } catch (Exception e) {
                    // Ignore dismiss failures
                }
            }
        });


        // Click on other
        mButtonOther = view.findViewById(R.id.frameLayout_OtherButton);
        mButtonOther.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a fresh popup only if the reference has been cleared. Normally the popup
                // built in onCreateView is reused.
                if (mPopupWindow == null) {
                    View popUpView = inflater.inflate(R.layout.popupwindow_bottomlist_selector,
                            null);

                    mPopupWindow = new PopupWindow(popUpView, mPopupWindowWidth, mPopupWindowHeight);
                    mPopupWindow.setFocusable(true);
                    mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mPopupWindow.setOutsideTouchable(true);
                }

                if (mPopupWindow != null) {
                    // showAsDropDown anchors at the button's bottom-left corner. An x offset of
                    // button width minus popup width aligns the right edges, and a y offset of
                    // minus (button height plus popup height) moves the popup to sit above the
                    // button. Example: a 48x48 button with a 200x120 popup gives offsets (-152,
                    // -168).
                    mPopupWindow.showAsDropDown(mButtonOther, -mPopupWindowWidth + mButtonOther.getWidth(), -(mButtonOther.getHeight() + mPopupWindowHeight));
                }
            }
        });

        // Only the layout manager is set here; the adapter is attached in onActivityCreated.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mRecyclerViewCardList = view.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Show tip if it is the first time user in this fragment
        if (AppPreferenceManager.getInstance().getIsFirstOpenSelecting(mActivity)) {
            // The flag is cleared before the delayed tips run, so they are offered only once even
            // if the fragment is gone by then and they are skipped.
            AppPreferenceManager.getInstance().setIsFirstOpenSelecting(mActivity, false);

            // Show the tips after a short delay
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                public void run() {
                    // The fragment may have been detached during the delay, and getString would
                    // then fail.
                    if (isAdded()) {
                        // Receives the finish message from TipsManager. Orientation stays locked
                        // from lockOrientation until click_tips arrives, so the screen cannot
                        // rotate partway through the tips.
                        Handler tipHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case R.id.click_tips:
                                        /* Tips finished. */
                                        unlockOrientation();
                                        break;

                                    default:
                                        break;
                                }
                                super.handleMessage(msg);
                            }
                        };
                        lockOrientation();
                        TipsManager tipsManager = new TipsManager(tipHandler);
                        // The titles, contents and target ids are parallel arrays, read together
                        // by index i: one tip for each of the five toolbar buttons. All three must
                        // keep the same length and order.
                        String[] tipTitles = new String[]{getString(R.string.Tip_title_selecting_send_email), getString(R.string.Tip_title_selecting_send_sms), getString(R.string.Tip_title_selecting_category), getString(R.string.Tip_title_selecting_share), getString(R.string.Tip_title_selecting_more)};
                        String[] tipContents = new String[]{getString(R.string.Tip_content_selecting_send_email), getString(R.string.Tip_content_selecting_send_sms), getString(R.string.Tip_content_selecting_category), getString(R.string.Tip_content_selecting_share), getString(R.string.Tip_content_selecting_more)};
                        int[] tipTargets = new int[]{R.id.frameLayout_EmailButton, R.id.frameLayout_SMSButton, R.id.frameLayout_CategoryButton, R.id.frameLayout_ShareButton, R.id.frameLayout_OtherButton};

                        for (int i = 0; i < tipTargets.length; i++) {
                            // Each window circles its target button and shows a dismiss button.
                            // The windows are added to the manager in array order.
                            TipsWindow tipsWindow = new TipsWindow(mActivity);
                            tipsWindow.setTitle(tipTitles[i]);
                            tipsWindow.setDescription(tipContents[i]);
                            tipsWindow.setMainTarget(new ViewTarget(tipTargets[i], mActivity));
                            tipsWindow.setMainTargetVisible(true);
                            tipsWindow.setButtonDismiss(true);
                            tipsWindow.setDrawType(FocusRegionType.CIRCLE);
                            tipsManager.add(tipsWindow);
                        }
                        tipsManager.play();
                    }
                }

            };
            handler.postDelayed(runnable, 50);
        }

        // Restores the scroll position stored on the activity, or goes to the top after a delete
        // has set it to -1.
        if (SelectingActivity.mPosition == -1)
            mRecyclerViewCardList.scrollToPosition(0);
        else
            mRecyclerViewCardList.scrollToPosition(SelectingActivity.mPosition);
        mRecyclerViewCardList.setAdapter(((SelectingActivity) mActivity).mCardAdapter);
        // Counts ticked cards so the select-all icon and the title match the ticks after
        // recreation.
        int countCheckedCard = 0;
        for (boolean isCardSelected : ((SelectingActivity) mActivity).mCheckedList)
            if (isCardSelected)
                countCheckedCard++;
        // "Check all" is offered unless every card is ticked. Example: 5 cards with 2 ticked gives
        // check-all true and a title of 2. With an empty list, 0 equals size 0, so the icon shows
        // "uncheck all" and the title is hidden.
        setCheckAllButton(!(countCheckedCard == ((SelectingActivity) mActivity).mCheckedList.size()));
        setTitle(countCheckedCard);
    }

    /**
     * Does nothing before onCreateView has found the icon, and in that case mIsCheckAllState is
     * not updated either.
     */
    public void setCheckAllButton(boolean isCheckAll) {
        if (mImageViewSelectAll != null) {
            mIsCheckAllState = isCheckAll;
            if (isCheckAll)
                mImageViewSelectAll.setBackgroundResource(R.drawable.selector_toolbar_button_checkall);
            else
                mImageViewSelectAll
                        .setBackgroundResource(R.drawable.selector_toolbar_button_uncheckall);
        }
    }

    /*
     * Delete selected cards
     */
    private class DeletingTask extends AsyncTask<Integer, Integer, Void> {
        /**
         * A non-cancelable spinner that keeps the screen on while cards are deleted. It is created
         * once per task and cleared in onPostExecute.
         */
        ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Integer... positions) {

            // Walks the positions from last to first, so removing an item never shifts an index
            // still waiting to be handled. This relies on ascending input. Example: for [1, 3],
            // index 3 is removed first and then index 1; going forward, the old item 4 would have
            // been removed instead of item 3.
            int length = positions.length;
            String[] ids =new String[length];
            for (int i = length - 1; i >= 0; i--) {
                CardModel cardModel = SelectingActivity.mSelectingCardList.get(positions[i]);
                // ids keeps the positions' original order even though it is filled backwards.
                ids[i] = cardModel.mID;

                // For each card, its stored record, its sync entry and its images are removed
                // before the card leaves the in-memory list.
                DBManager.mCard.deleteCompletedCard(cardModel.mID);
                DBManager.mSync.deleteSyncContact(cardModel.mID);
                ImageManager.deleteCardAllImage(cardModel.mID);

                SelectingActivity.mSelectingCardList.remove((int) positions[i]);
            }

            // The update broadcast carries every deleted id, so other listeners can drop those
            // cards. It is sent from the background thread.
            Intent intent = new Intent();
            intent.setAction("com.zenvetia.update");
            intent.putExtra("card_deleted", ids);
            mActivity.sendBroadcast(intent);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Dismiss the progress dialog
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignore dismiss failures
            } finally {
                mProgressDialog = null;
            }

            // If any cards remain, the adapter is reloaded from the shortened list and the title
            // is hidden by passing 0. If none remain, the activity finishes with RESULT_OK, since
            // there is nothing left to select.
            if (SelectingActivity.mSelectingCardList.size() > 0) {
                ((SelectingActivity) mActivity).mCardAdapter.putItems(SelectingActivity.mSelectingCardList);
                setTitle(0);
                ((SelectingActivity) mActivity).mCardAdapter.notifyDataSetChanged();
            } else {
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * The values 0 and 8 are View.VISIBLE and View.GONE. A positive count is shown through the
     * format string; zero or a negative count hides the title. Does nothing before the view
     * exists.
     */
    public void setTitle(int countCheckedCard) {
        if (mTextViewTitle != null) {
            if (countCheckedCard > 0) {
                mTextViewTitle.setVisibility(0);
                mTextViewTitle.setText(String.format(mActivity.getString(R.string.Tip_NumberOfSelection), countCheckedCard));
            } else {
                mTextViewTitle.setVisibility(8);
            }
        }
    }

    /**
     * Returns true as soon as one ticked entry is found. A null or all-false list shows the "no
     * selection" toast and returns false, so every caller can simply stop.
     */
    boolean checkIsSelectedOrShowToast() {
        boolean countCheckedCard = false;

        if (((SelectingActivity) mActivity).mCheckedList != null)
            for (boolean isCardSelected : ((SelectingActivity) mActivity).mCheckedList)
                if (isCardSelected) {
                    countCheckedCard = true;
                    break;
                }

        if (!countCheckedCard) {
            Toast.makeText(mActivity, R.string.Tip_NoSelectedItem,
                    Toast.LENGTH_LONG).show();
        }

        return countCheckedCard;
    }

    /**
     * Collects one email string per ticked card and turns them into a single email intent. mNumber
     * counts ticked cards, not found addresses, and onPostExecute uses it to tell "too many" apart
     * from "none found".
     */
    private class EmailParserTask extends AsyncTask<Void, Void, Intent> {

        private int mNumber = 0;
        private ArrayList<String> mEmailList = new ArrayList<>();

        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Intent doInBackground(Void... arg0) {
            // Reset at the start of the run; the fields are not reset anywhere else.
            mNumber = 0;
            mEmailList.clear();

            // Loops over mSelectingCardList but reads mCheckedList at the same index, so the two
            // must have equal length.
            for (int i = 0; i < SelectingActivity.mSelectingCardList.size(); i++) {
                if (((SelectingActivity) mActivity).mCheckedList.get(i)) {
                    mNumber++;
                    String tempValue = DBManager.mCard.queryFieldValuesByPriorityToString(
                            getActivity(),
                            SelectingActivity.mSelectingCardList.get(i).mID,
                            false,
                            7,
                            701,
                            702,
                            703
                    );

                    // Cards with no valid value are skipped, but they still count toward the
                    // 100-card limit.
                    if (StringUtil.isValid(tempValue))
                        mEmailList.add(tempValue);
                }
                // The loop stops at the 101st ticked card. Exactly 100 ticked cards are still
                // handled; 101 return null and show the limit toast instead of the "no email"
                // toast.
                if (mNumber > 100)
                    break;
            }

            if (mNumber > 100) {
                return null;
            }

            if (mEmailList.size() > 0) {
                return ActionManager.getActionIntentEmail(mEmailList);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Intent intent) {
            // Dismiss the progress dialog
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignore dismiss failures
            } finally {
                mProgressDialog = null;
            }

            // The chooser is given a null title. A null intent within the limit means no ticked
            // card had a valid email value.
            if (mNumber <= 100) {
                if (intent != null) {
                    mActivity.startActivity(Intent.createChooser(intent, null));
                } else {
                    Toast.makeText(mActivity, R.string.Tip_NoEmail,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(),
                        String.format(getResources().getString(R.string.Prot_sentence_OutOfEmailSelections), 100),
                        Toast.LENGTH_SHORT).show();
            }

            // Cleared only here, so the buttons unlock once the result has been handled.
            mIsRunning = false;
            super.onPostExecute(intent);
        }
    }

    /**
     * Same flow as EmailParserTask, but it uses the action-field query and builds an SMS intent.
     * The same limit of 100 ticked cards applies.
     */
    private class SMSParserTask extends AsyncTask<Void, Void, Intent> {

        private int mNumber = 0;
        private ArrayList<String> mSmsList = new ArrayList<>();

        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Intent doInBackground(Void... arg0) {
            mNumber = 0;
            mSmsList.clear();

            for (int i = 0; i < SelectingActivity.mSelectingCardList.size(); i++) {
                if (((SelectingActivity) mActivity).mCheckedList.get(i)) {
                    mNumber++;
                    // One valid value per ticked card is added to the list of SMS recipients.
                    String tempValue = DBManager.mCard.queryActionFieldValuesByPriority(getActivity(), SelectingActivity.mSelectingCardList.get(i).mID, 2,
                            603,
                            605,
                            601,
                            602,
                            604,
                            611
                    );

                    if (StringUtil.isValid(tempValue))
                        mSmsList.add(tempValue);
                }
                // Exceeding 100 ticked cards stops the scan and makes doInBackground return null,
                // so onPostExecute shows the limit toast.
                if (mNumber > 100)
                    break;
            }

            if (mNumber > 100) {
                return null;
            }

            if (mSmsList.size() > 0) {
                return ActionManager.getActionIntentSMS(mSmsList);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Intent intent) {
            // Dismiss the progress dialog
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignore dismiss failures
            } finally {
                mProgressDialog = null;
            }

            // Within the limit, a null intent means no ticked card produced a valid value, which
            // gives the "no phone" toast.
            if (mNumber <= 100) {
                if (intent != null) {
                    mActivity.startActivity(Intent.createChooser(intent, null));
                } else {
                    Toast.makeText(mActivity, R.string.Tip_NoPhone,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(),
                        String.format(getResources().getString(R.string.Prot_sentence_OutOfSMSSelections),
                                100), Toast.LENGTH_SHORT).show();
            }

            // Released after the result is handled, which re-enables both the email and SMS
            // buttons.
            mIsRunning = false;
            super.onPostExecute(intent);
        }
    }

    /**
     * Used before dismissing popups and dialogs. It is true only while the host is not finishing
     * and this fragment is added, not being removed and not detached.
     */
    private boolean isFragmentAlive() {
        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }

    private void lockOrientation() {
        // The sensor variants keep the current landscape or portrait orientation but still allow
        // the 180-degree flip within it.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    private void unlockOrientation() {
        // Hands orientation back to the user's preference. This is not a restore of whatever
        // orientation was requested before the lock.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
