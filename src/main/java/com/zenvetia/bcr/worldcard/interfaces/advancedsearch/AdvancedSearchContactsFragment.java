/*
 * Builds an advanced-search screen where the user puts together filter conditions for contacts: up
 * to three field conditions shown in a RecyclerView, one category condition and one date
 * condition. The conditions live in three public static FilterCondition lists, so they outlast
 * this fragment and are redrawn from them in onCreateView. The dialogs, the adapter's callbacks
 * and onActivityResult all edit those lists and then refresh the matching views. Categories and
 * dates are picked in CategoryPickerActivity and AdvancedSearchDateActivity, under request codes
 * 9022 and 9050. Most controls share the mIsButtonProcessFinish flag: a click clears it and a
 * WaitTask sets it back after 200 ms, so quick repeated taps are ignored.
 */
package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.AdvancedSearchDateActivity;
import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class AdvancedSearchContactsFragment extends Fragment{

    /**
     * Holds the activity from the latest onAttach and is used by every listener for dialogs,
     * toasts and finish(). It is static, like the adapter, root view and field labels, so the
     * static nested AddSearchFieldFragment can reach it.
     */
    private static Activity mActivity;
    /**
     * Milliseconds WaitTask sleeps before it sets mIsButtonProcessFinish back to true, which is
     * the shortest gap between two accepted taps on guarded controls.
     */
    private static final int MAX_BUTTON_SLEEP = 200;
    /**
     * Adapter for the field-condition list, created again by each initContactAdapter call and
     * given mFilterContactCondition through putItems after every change.
     */
    private static AdvancedSearchContactsAdapter mContactAdapter;
    /**
     * The inflated layout, searched with findViewById by every refresh, including the add-field
     * dialog's. It is replaced on each onCreateView.
     */
    private static View mRootView;
    private RecyclerView mContactRecyclerViewItemList;
    /**
     * Debounce gate: a guarded click proceeds only while this is true and sets it false at once.
     * It then relies on a WaitTask, or a direct reset on early exits, to make it true again. A
     * path that clears it without either leaves every guarded control unresponsive.
     */
    private boolean mIsButtonProcessFinish = true;
    /**
     * Read from the host intent's "LOCAL_MODE" extra, with true as the default. When false, the
     * category section is hidden.
     */
    private boolean mIsLocal = true;
    private Calendar mCalendar = null;
    /**
     * Today's date, captured in onCreateView. mMonth is 1-based (Calendar.MONTH + 1), so the date
     * pickers pass mMonth - 1 back to DatePicker.init.
     */
    private int mDayOfMonth, mMonth, mYear;

    /**
     * Labels for the add-field dialog, copied from R.array.SEARCH_FILED_ARRAY. An entry's index
     * becomes the new condition's mFiledType.
     */
    private static CharSequence[]mContactFieldArray = null;
    /**
     * Field conditions, at most three, edited in place by the adapter's callbacks through their
     * list position.
     */
    public static ArrayList<FilterCondition> mFilterContactCondition = new ArrayList<>();
    /**
     * Holds either no condition or one whose mValues are the selected category ids as strings.
     */
    public static ArrayList<FilterCondition> mFilterCategoryCondition = new ArrayList<>();
    /**
     * Holds either no condition or one date condition built from AdvancedSearchDateActivity's
     * result.
     */
    public static ArrayList<FilterCondition> mFilterDateCondition = new ArrayList<>();

    /**
     * Creates the fragment with no arguments; all of its state comes from the static fields and
     * the host activity's intent.
     */
    public static synchronized AdvancedSearchContactsFragment newInstance() {
        AdvancedSearchContactsFragment fragment = new AdvancedSearchContactsFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an activity or intent, mIsLocal keeps its current value, which is true for a new
        // instance.
        if(getActivity() != null && getActivity().getIntent() != null){
            mIsLocal = getActivity().getIntent().getBooleanExtra("LOCAL_MODE" , true);
        }

        // A fresh Calendar is made for each view. The date dialogs later overwrite its year, month
        // and day but never its time of day, and format it as yyyy-MM-dd.
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(TimeZone.getDefault());
        mYear = mCalendar.get(Calendar.YEAR);
        mMonth = mCalendar.get(Calendar.MONTH) + 1;
        mDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);

        String[] contactSearchField = this.getActivity().getResources().getStringArray(R.array.SEARCH_FILED_ARRAY);
        mContactFieldArray = new CharSequence[contactSearchField.length];

        // a and b advance together, so b always equals a. The loop copies each String into the
        // CharSequence array that AlertDialog.Builder.setItems takes.
        for(int a = 0, b = 0 ; a < contactSearchField.length ;a++, b++)
        {
            mContactFieldArray[b] = contactSearchField[a];
        }

        mRootView = inflater.inflate(R.layout.fragment_advancedsearch, container, false);

        // Back leaves the static lists untouched and only reports RESULT_CANCELED before
        // finishing.
        FrameLayout btnBack = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();

            }
        });

        FrameLayout btnSearch = (FrameLayout) mRootView.findViewById(R.id.frameLayout_DoneButton);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When any field condition lacks a first value, the loop finds the first such
                // condition, toasts its mLabel through the format string, and ends the click
                // without finishing. For example, with a filled first condition and an empty
                // second one, the toast names the second condition's label.
                if(isEmptyContactCondition()){
                    for(FilterCondition item : mFilterContactCondition){

                        if(item.mValue1 == null || item.mValue1.length() == 0){
                            //字串組合 "字串內容為空" -> ｛欄位名稱｝為空 , ("為空" 的字串需可以由多國語言檔來控制)
                            String nullString = String.format(getString(R.string.Tip_no_data_advance_search_field_hint), item.mLabel);

                            Toast.makeText(mActivity, nullString,Toast.LENGTH_LONG).show();

                            return;
                    }
                }

                    return;
                }

                // The result carries no intent data; the chosen conditions remain in the public
                // static lists.
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();

            }
        });

        LinearLayout btnAdd = (LinearLayout)mRootView.findViewById(R.id.frameLayout_contact_Container);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mIsButtonProcessFinish == true){
                    mIsButtonProcessFinish = false;

                    // Caps field conditions at three. This early exit resets the flag itself
                    // because no WaitTask is started on this path.
                    if(mFilterContactCondition.size() >= 3){
                        Toast.makeText(mActivity, R.string.Com_max_condition_filed, Toast.LENGTH_LONG).show();
                        mIsButtonProcessFinish = true;
                        return;
                    }
                    // Only the tag "add_search_contact_field" makes AddSearchFieldFragment load
                    // mContactFieldArray as its item list.
                    AddSearchFieldFragment addSearchFieldDialog = new AddSearchFieldFragment();
                    addSearchFieldDialog.show(mActivity.getFragmentManager(), "add_search_contact_field");

                    // Runs on THREAD_POOL_EXECUTOR, so the 200 ms sleep does not queue behind
                    // other AsyncTasks on the default serial executor.
                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        TextView tvDelete = (TextView)mRootView.findViewById(R.id.frameLayout_DeleteButton);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mIsButtonProcessFinish == true){
                    mIsButtonProcessFinish = false;

                    // Counts all three lists together. With nothing to delete, a toast is shown
                    // and the flag is reset directly, since no WaitTask runs on that branch.
                    if((mFilterContactCondition.size() + mFilterDateCondition.size() + mFilterCategoryCondition.size()) > 0){

                        // The builder's button listeners are empty. After show(), the positive
                        // button's View listener is replaced, so tapping Delete keeps the dialog
                        // open until the code dismisses it after clearing. Cancel keeps the
                        // default dismiss.
                        final AlertDialog mDialog = new AlertDialog.Builder(mActivity)
                                .setCancelable(false)
                                .setMessage(R.string.Com_advanced_search_condition_delete)
                                .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();

                        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clears all three lists and returns every section to its empty
                                // look: the field list refreshed from the empty list, category and
                                // date texts set to the not-defined string, their remove buttons
                                // and the date title hidden, and the add-field container shown
                                // again.
                                mFilterContactCondition.clear();
                                mFilterCategoryCondition.clear();
                                mFilterDateCondition.clear();

                                mContactAdapter.putItems(mFilterContactCondition);
                                mContactAdapter.notifyDataSetChanged();

                                TextView tvCategory = (TextView)mRootView.findViewById(R.id.textView_category_Value);
                                if(tvCategory != null){
                                    tvCategory.setText(mActivity.getResources().getString(R.string.Com_advanced_search_condition_not_define));
                                }

                                FrameLayout flCategory = (FrameLayout)mRootView.findViewById(R.id.frameLayout_category_Remove);
                                if(flCategory != null){
                                    flCategory.setVisibility(View.GONE);
                                }


                                TextView tvDate = (TextView)mRootView.findViewById(R.id.textView_date_title);
                                if(tvDate != null){
                                    tvDate.setVisibility(View.GONE);
                                }

                                TextView tvDate2 = (TextView)mRootView.findViewById(R.id.textView_date_Value);
                                if(tvDate2 != null){
                                    tvDate2.setText(mActivity.getResources().getString(R.string.Com_advanced_search_condition_not_define));
                                }

                                FrameLayout fl = (FrameLayout)mRootView.findViewById(R.id.frameLayout_date_Remove);
                                if(fl != null){
                                    fl.setVisibility(View.GONE);
                                }

                                LinearLayout ll = (LinearLayout)mRootView.findViewById(R.id.frameLayout_contact_Container);
                                if(ll != null){
                                    ll.setVisibility(View.VISIBLE);
                                }

                                mDialog.dismiss();
                            }
                        });


                        // Starts right after the dialog is shown, so the flag comes back after 200
                        // ms whether or not the user confirms.
                        new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else{
                        Toast.makeText(mActivity, R.string.Com_advanced_search_condition_delete_none, Toast.LENGTH_LONG).show();
                        mIsButtonProcessFinish = true;
                    }
                }
            }
        });

        // 選擇群組
        RelativeLayout rlCategory_Condition_Container = (RelativeLayout) mRootView.findViewById(R.id.textView_category_Condition_Container);
        rlCategory_Condition_Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsButtonProcessFinish == true){
                    mIsButtonProcessFinish = false;

                    ArrayList<Integer> idList = null;

                    // The current selection is turned back into Integer ids so the picker opens
                    // with it preselected. Null or empty strings are skipped, and a non-numeric
                    // string would throw NumberFormatException in Integer.valueOf. Values written
                    // by setCategoryView come from String.valueOf of an Integer, so they parse.
                    if(mFilterCategoryCondition.size() > 0){
                        idList = new ArrayList<Integer>();
                        for(String id : mFilterCategoryCondition.get(0).mValues){
                            if(id != null && id.length() > 0){
                                idList.add(Integer.valueOf(id));
                            }
                        }

                        // Both branches send the same extras (mode 0, INTENT_ID_UNFILED_XOR false)
                        // and clear CategoryPickerActivity.mCardList first. They differ only in
                        // the id list, which is empty when no category condition exists.
                        CategoryPickerActivity.mCardList = null;
                        Intent intent = new Intent(mActivity, CategoryPickerActivity.class);
                        intent.putExtra("mode", 0);
                        intent.putExtra("category_id_list", idList);
                        intent.putExtra("INTENT_ID_UNFILED_XOR", false);

                        // Request code 9022 routes the picker's result to setCategoryView in
                        // onActivityResult.
                        startActivityForResult(intent, 9022);
                    }
                    else{
                        idList = new ArrayList<Integer>();

                        CategoryPickerActivity.mCardList = null;
                        Intent intent = new Intent(mActivity, CategoryPickerActivity.class);
                        intent.putExtra("mode", 0);
                        intent.putExtra("category_id_list", idList);
                        intent.putExtra("INTENT_ID_UNFILED_XOR", false);

                        startActivityForResult(intent, 9022);
                    }

                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        LinearLayout llGroupSection = (LinearLayout)mRootView.findViewById(R.id.linearLayout_category_section);
        if(llGroupSection != null){
            //線上模式 關閉群組營段
            if(!mIsLocal){
                llGroupSection.setVisibility(View.GONE);
            }
            else{
                llGroupSection.setVisibility(View.VISIBLE);
            }
        }

        // 選擇日期
        RelativeLayout rlDate_Condition_Container = (RelativeLayout) mRootView.findViewById(R.id.textView_date_Condition_Container);
        rlDate_Condition_Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsButtonProcessFinish == true){
                    mIsButtonProcessFinish = false;

                    // Only the first date condition is used. Its field type, value type and both
                    // bounds are passed so the date screen opens on the current choice.
                    if(mFilterDateCondition.size() > 0){

                        FilterCondition item = mFilterDateCondition.get(0);

                        Intent intent = new Intent(getContext(), AdvancedSearchDateActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("INTENT_DATE_TYPE", item.mFiledType);
                        intent.putExtra("INTENT_DATE_VALUE_TYPE", item.mValueType);
                        intent.putExtra("INTENT_DATE_START", item.mValue1);
                        intent.putExtra("INTENT_DATE_END", item.mValue2);

                        // Request code 9050 routes the result to the date branch of
                        // onActivityResult, which replaces the date condition.
                        startActivityForResult(intent, 9050);
                    }
                    else{

                        Intent intent = new Intent(mActivity, AdvancedSearchDateActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivityForResult(intent, 9050);
                    }

                    // Reset directly rather than by WaitTask, so this control is blocked only
                    // while the click itself runs.
                    mIsButtonProcessFinish = true;
                }
            }
        });

        //init contact screen
        {
            // The adapter has to exist before onActivityCreated attaches it, and after this call
            // it already holds the retained field conditions.
            initContactAdapter();

            mContactRecyclerViewItemList = (RecyclerView)mRootView.findViewById(R.id.listView_contact_ItemList);
            mContactRecyclerViewItemList.setLayoutManager(new LinearLayoutManager(mActivity));

            // Redraws category and date conditions kept in the static lists from an earlier visit.
            // Here setCategoryView also replaces mFilterCategoryCondition with a new item, with a
            // new mID, built from the same ids, whenever any id is recognised.
            if(mFilterCategoryCondition != null && mFilterCategoryCondition.size() > 0){
                FilterCondition item = mFilterCategoryCondition.get(0);
                ArrayList<Integer> idList = new ArrayList<Integer>();

                for(String id : item.mValues){
                    if(id != null && id.length() > 0){
                        idList.add(Integer.valueOf(id));
                    }
                }

                setCategoryView(idList);
            }

            if(mFilterDateCondition != null && mFilterDateCondition.size() > 0){
                FilterCondition item = mFilterDateCondition.get(0);
                setDateView(item);
            }
        }


        return mRootView;

    }

    /**
     * Returns true as soon as one field condition has a null or empty mValue1, and false for an
     * empty list. mValue2 is not checked, so a range condition with only a start passes.
     */
    private boolean isEmptyContactCondition(){
        for(FilterCondition item : mFilterContactCondition){
            if(item.mValue1 == null || item.mValue1.length() == 0){
                return true;
            }
        }

        return false;
    }

    /**
     * The callbacks index mFilterContactCondition by adapter position, so the adapter's items must
     * stay in the list's order. The putItems call after each change keeps it that way; a position
     * past the list's end would throw from get().
     */
    private void initContactAdapter(){

        mContactAdapter = new AdvancedSearchContactsAdapter(mActivity);
        mContactAdapter.setOnItemTextChangeListener(new AdvancedSearchContactsAdapter.OnItemTextChangeListener() {
            @Override
            public void onTextChanged(String value, int position) {
                // onTextChanged and onTextChangedFrom both write mValue1, so a single value and a
                // range start share that slot. onTextChangedTo writes the range end, mValue2. Null
                // values are ignored; empty strings are stored.
                if(value != null){
                    mFilterContactCondition.get(position).mValue1 = value;
                }
            }

            @Override
            public void onTextChangedFrom(String value, int position) {
                if(value != null){
                    mFilterContactCondition.get(position).mValue1 = value;
                }
            }

            @Override
            public void onTextChangedTo(String value, int position) {
                if(value != null){
                    mFilterContactCondition.get(position).mValue2 = value;
                }
            }
        });
        mContactAdapter.setOnItemClickListener(new AdvancedSearchContactsAdapter.OnItemClickListener() {
            @Override
            public void onItemClickRemove(View view, int command, final int position, int type) {
                // position is captured when the row is clicked, and the confirm handler removes
                // exactly that index.
                if(mIsButtonProcessFinish == true){
                    mIsButtonProcessFinish = false;

                    final AlertDialog mDialog = new AlertDialog.Builder(mActivity)
                            .setCancelable(false)
                            .setMessage(R.string.Com_advanced_search_condition_delete)
                            .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                    // Replacing the positive button's listener after show() keeps the dialog open
                    // until dismiss() is called below; Cancel dismisses on its own.
                    mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            mFilterContactCondition.remove(position);
                            mContactAdapter.putItems(mFilterContactCondition);
                            mContactAdapter.notifyDataSetChanged();
                            LinearLayout frameLayout = (LinearLayout)mRootView.findViewById(R.id.frameLayout_contact_Container);
                            // After a removal the list holds at most two items, so in practice
                            // this shows the add-field container again.
                            if(mFilterContactCondition.size() >= 3){
                                frameLayout.setVisibility(View.GONE);
                            }
                            else{
                                frameLayout.setVisibility(View.VISIBLE);
                            }

                            mDialog.dismiss();
                        }
                    });

                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onItemClickCondition(final View view, int command, final int position, int type) {
                if(mIsButtonProcessFinish == true){
                    mIsButtonProcessFinish = false;

                    // Dialog index 0 means And and index 1 means Or. The chosen index is stored as
                    // mCondition, and the row's text view is set directly before the adapter
                    // refresh rebinds it.
                    CharSequence[] items = {mActivity.getResources().getString(R.string.Data_Search_Condition_And) , mActivity.getResources().getString(R.string.Data_Search_Condition_Or) };
                    new AlertDialog.Builder(mActivity)
                            .setCancelable(true)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {

                                    mFilterContactCondition.get(position).mCondition = item;

                                    TextView textView = (TextView)view.findViewById(R.id.textView_Condition);

                                    if(item == 0){
                                        textView.setText(mActivity.getResources().getString(R.string.Data_Search_Condition_And));
                                    }
                                    else{
                                        textView.setText(mActivity.getResources().getString(R.string.Data_Search_Condition_Or));
                                    }
                                    mContactAdapter.putItems(mFilterContactCondition);
                                    mContactAdapter.notifyDataSetChanged();

                                    dialog.dismiss();
                                }
                            }).show();

                    // The dialog is cancelable, and the flag returns after 200 ms whether or not
                    // an item was picked.
                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onItemClickDateFrom(final View view, int command, final int position, int type) {
                if(mIsButtonProcessFinish == true){
                    mIsButtonProcessFinish = false;

                    final DatePicker datePicker = new DatePicker(mActivity);
                    // The picker starts at the date captured in onCreateView, not at the row's
                    // current start value.
                    datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        datePicker.setCalendarViewShown(false); //隱藏CalendarView
                    }

                    // When the row already has an end date, it becomes the picker's maximum, so
                    // the start cannot be picked after the end. A ParseException is only printed,
                    // leaving the picker without a maximum.
                    if((mFilterContactCondition.size() > position) && mFilterContactCondition.get(position) != null){
                        if(mFilterContactCondition.get(position).mValue2 != null && mFilterContactCondition.get(position).mValue2.length() > 0){
                            try {
                                datePicker.setMaxDate(DateTimeUtil.convertStringToUnixTime(mFilterContactCondition.get(position).mValue2, "yyyy-MM-dd"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    new AlertDialog.Builder(mActivity).setView(datePicker).setCancelable(false)
                            .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //update the text view with the date set
                                    mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                    // DatePicker months are 0-based like Calendar.MONTH, so no
                                    // offset is applied here. The date is formatted as yyyy-MM-dd
                                    // in the default zone and stored as the range start, mValue1.
                                    mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                    mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                    String date = DateTimeUtil.convertDateToString(
                                            mCalendar.getTime(), "yyyy-MM-dd", TimeZone.getDefault());
                                    mFilterContactCondition.get(position).mValue1 = date;

                                    TextView textView = (TextView)view.findViewById(R.id.textView_DateFrom);
                                    textView.setText(date);

                                    dialog.dismiss();
                                    // The adapter refresh follows dismiss so the rebound row shows
                                    // the stored value.
                                    mContactAdapter.putItems(mFilterContactCondition);
                                    mContactAdapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();

                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onItemClickDateTo(final View view, int command, final int position, int type) {
                if(mIsButtonProcessFinish == true){
                    mIsButtonProcessFinish = false;

                    final DatePicker datePicker = new DatePicker(mActivity);
                    datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        datePicker.setCalendarViewShown(false); //隱藏CalendarView
                    }

                    // Mirrors the start picker: an existing start date becomes the minimum, so the
                    // end cannot be picked before it. A parse failure leaves the picker without a
                    // minimum.
                    if((mFilterContactCondition.size() > position) && mFilterContactCondition.get(position) != null){
                        if(mFilterContactCondition.get(position).mValue1 != null && mFilterContactCondition.get(position).mValue1.length() > 0){
                            try {
                                datePicker.setMinDate(DateTimeUtil.convertStringToUnixTime(mFilterContactCondition.get(position).mValue1, "yyyy-MM-dd"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    new AlertDialog.Builder(mActivity).setView(datePicker).setCancelable(false)
                            .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //update the text view with the date set
                                    mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                    mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                    mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                    String date = DateTimeUtil.convertDateToString(
                                            mCalendar.getTime(), "yyyy-MM-dd", TimeZone.getDefault());

                                    // Stored as the range end; the start picker reads it back as
                                    // its maximum date.
                                    mFilterContactCondition.get(position).mValue2 = date;

                                    TextView textView = (TextView)view.findViewById(R.id.textView_DateTo);
                                    textView.setText(date);

                                    dialog.dismiss();

                                    mContactAdapter.putItems(mFilterContactCondition);
                                    mContactAdapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();

                    new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Seeds the new adapter with the conditions already in the static list.
        mContactAdapter.putItems(mFilterContactCondition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the RecyclerView found in onCreateView, so this relies on onCreateView having run
        // first.
        mContactRecyclerViewItemList.setAdapter(mContactAdapter);
        mContactAdapter.notifyDataSetChanged();
    }

    /**
     * Title uses the Com_advanced_search_condition_date_type_create string when mFiledType is 18,
     * otherwise the _modify one. The value reads "start ~ end" with the not-defined string for
     * each missing bound; for example, only an end value E gives "<not defined> ~ E". Each call
     * also shows the remove button and binds a new listener to it.
     */
    private void setDateView( FilterCondition item ){
        TextView tvTitle = (TextView)mRootView.findViewById(R.id.textView_date_title);

        if(item.mFiledType == 18){
            tvTitle.setText(R.string.Com_advanced_search_condition_date_type_create);
        }
        else{
            tvTitle.setText(R.string.Com_advanced_search_condition_date_type_modify);
        }

        tvTitle.setVisibility(View.VISIBLE);

        String strDate = getString(R.string.Com_advanced_search_condition_not_define);
        if(item.mValue1 != null && item.mValue1.length() > 0){
            strDate = item.mValue1;
        }

        strDate += " ~ ";

        if(item.mValue2 != null && item.mValue2.length() > 0){
            strDate += item.mValue2;
        }
        else{
            strDate += getString(R.string.Com_advanced_search_condition_not_define);
        }

        TextView tvDate = (TextView)mRootView.findViewById(R.id.textView_date_Value);
        if(tvDate != null){
            tvDate.setText(strDate);
        }

        FrameLayout fl = (FrameLayout)mRootView.findViewById(R.id.frameLayout_date_Remove);
        if(fl != null){
            fl.setVisibility(View.VISIBLE);
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same confirm pattern as the other delete dialogs: the replaced
                    // positive-button listener keeps the dialog open until it dismisses it itself.
                    if(mIsButtonProcessFinish == true){
                        mIsButtonProcessFinish = false;

                        final AlertDialog mDialog = new AlertDialog.Builder(mActivity)
                                .setCancelable(false)
                                .setMessage(R.string.Com_advanced_search_condition_delete)
                                .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();

                        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                TextView tvTitle = (TextView)mRootView.findViewById(R.id.textView_date_title);
                                tvTitle.setVisibility(View.GONE);

                                TextView tvDate = (TextView)mRootView.findViewById(R.id.textView_date_Value);
                                if(tvDate != null){
                                    tvDate.setText(R.string.Com_advanced_search_condition_not_define);
                                }

                                // Clearing the list before hiding the remove button means a later
                                // Done or delete-all sees no date condition.
                                mFilterDateCondition.clear();

                                FrameLayout fl = (FrameLayout)mRootView.findViewById(R.id.frameLayout_date_Remove);
                                if(fl != null){
                                    fl.setVisibility(View.GONE);
                                }

                                mDialog.dismiss();

                            }
                        });

                        new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }
    }

    /**
     * Ids 4 to 7 and 100 map to fixed string resources, 1 to 3 are skipped, and any other id is
     * looked up with Group.queryGroup, showing its mNameExt if found. The StringUtil.isValid check
     * on strValue decides whether " ; " goes before each next name.
     */
    private void setCategoryView(ArrayList<Integer> idList){
        if(idList != null) {
            boolean bHasGroup = false;
            String strValue = "";
            for (Integer id : idList) {
                switch (id) {
                    case 4:
                        if (StringUtil.isValid(strValue)) {
                            strValue += " ; ";
                        }
                        strValue += getString(R.string.Com_DefaultGroup_MyContacts);
                        break;
                    case 5:
                        if (StringUtil.isValid(strValue)) {
                            strValue += " ; ";
                        }
                        strValue += getString(R.string.Com_DefaultGroup_Friends);
                        break;
                    case 6:
                        if (StringUtil.isValid(strValue)) {
                            strValue += " ; ";
                        }
                        strValue += getString(R.string.Com_DefaultGroup_Family);
                        break;
                    case 7:
                        if (StringUtil.isValid(strValue)) {
                            strValue += " ; ";
                        }
                        strValue += getString(R.string.Com_DefaultGroup_Coworkers);
                        break;
                    case 100:
                        if (StringUtil.isValid(strValue)) {
                            strValue += " ; ";
                        }
                        strValue += getString(R.string.Com_DefaultCategory_UnFiled);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        break;
                    default:
                        GroupModel groupItem = Group.queryGroup(id);
                        if (groupItem != null) {
                            if (StringUtil.isValid(strValue)) {
                                strValue += " ; ";
                            }
                            strValue += groupItem.mNameExt;

                            bHasGroup = true;
                        }
                        break;
                }
            }

            // Overrides what the loop assigned: bHasGroup becomes true whenever any name was
            // added, built-in or group. For example, ids [2, 5] add only the
            // Com_DefaultGroup_Friends string, so bHasGroup is true and the condition is rebuilt.
            bHasGroup = StringUtil.isValid(strValue);

            if(strValue == null || strValue.length() == 0){
                strValue = getString(R.string.Com_advanced_search_condition_not_define);
            }

            TextView tvCategory = (TextView)mRootView.findViewById(R.id.textView_category_Value);
            if(tvCategory != null){
                tvCategory.setText(strValue);
            }

            // The category condition is rebuilt only when at least one built-in category or user
            // group was recognised.
            if(bHasGroup == true){
                mFilterCategoryCondition.clear();

                FilterCondition item = new FilterCondition();
                item.mCondition = 0;
                item.mValueType = 5;
                item.mFiledType = 12;

                // Every id in the list is stored as a string in mValues, including skipped ids 1
                // to 3 and group ids that were not found. Reopening the picker therefore
                // preselects exactly the ids that came back.
                for(Integer id : idList)
                {
                    item.mValues.add(String.valueOf(id ));
                }

                // mID comes from DateTimeUtil.getCurrentUnixTime at the moment of rebuilding.
                item.mID = DateTimeUtil.getCurrentUnixTime();
                mFilterCategoryCondition.add(item);

                FrameLayout fl = (FrameLayout)mRootView.findViewById(R.id.frameLayout_category_Remove);
                if(fl != null){
                    fl.setVisibility(View.VISIBLE);
                    fl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mIsButtonProcessFinish == true){
                                mIsButtonProcessFinish = false;

                                final AlertDialog mDialog = new AlertDialog.Builder(mActivity)
                                        .setCancelable(false)
                                        .setMessage(R.string.Com_advanced_search_condition_delete)
                                        .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .show();

                                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Clears only the category list; field and date conditions
                                        // are untouched.
                                        mFilterCategoryCondition.clear();

                                        TextView tvCategory = (TextView)mRootView.findViewById(R.id.textView_category_Value);
                                        if(tvCategory != null){
                                            tvCategory.setText(mActivity.getResources().getString(R.string.Com_advanced_search_condition_not_define));
                                        }

                                        FrameLayout fl = (FrameLayout)mRootView.findViewById(R.id.frameLayout_category_Remove);
                                        if(fl != null){
                                            fl.setVisibility(View.GONE);
                                        }

                                        mDialog.dismiss();
                                    }
                                });

                                new WaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    });
                }
            }
            else{
                // When no name was recognised, only the remove button is hidden and
                // mFilterCategoryCondition keeps its earlier content.
                FrameLayout fl = (FrameLayout)mRootView.findViewById(R.id.frameLayout_category_Remove);
                if(fl != null){
                    fl.setVisibility(View.GONE);
                }
            }
        }
        else{
            // A null id list hides the remove button and changes nothing else.
            FrameLayout fl = (FrameLayout)mRootView.findViewById(R.id.frameLayout_category_Remove);
            if(fl != null){
                fl.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled picker leaves the conditions and views as they
        // were.
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode){
                //群組
                case 9022:
                {
                    if(data != null){
                        if(data.hasExtra("category_id_list")){
                            ArrayList<Integer> idList = data.getIntegerArrayListExtra("category_id_list");

                            setCategoryView(idList);
                        }
                    }
                }
                break;
                //日期
                case 9050:
                {
                    if(data != null) {
                        if(data.hasExtra("INTENT_DATE_TYPE") ){
                            // A date result replaces the single date condition. The defaults 18
                            // and 3 apply only when the extras are absent or of another type.
                            // Start and end may be null, which setDateView shows as not defined.
                            mFilterDateCondition.clear();

                            FilterCondition item = new FilterCondition();
                            item.mCondition = 0;
                            item.mFiledType = data.getIntExtra("INTENT_DATE_TYPE", 18);
                            item.mValueType = data.getIntExtra("INTENT_DATE_VALUE_TYPE", 3);
                            item.mValue1 = data.getStringExtra("INTENT_DATE_START");
                            item.mValue2 = data.getStringExtra("INTENT_DATE_END");
                            item.mID = DateTimeUtil.getCurrentUnixTime();

                            mFilterDateCondition.add(item);

                            setDateView(item);

                        }
                    }
                } break;
            }
        }
    }

    /**
     * Single-choice dialog that appends one field condition. It reads the outer label array,
     * condition list, adapter and root view, which it can reach only because they are static.
     */
    public static class AddSearchFieldFragment extends DialogFragment {

        private static CharSequence[]mFieldArray = null;
        private boolean mIsContactField = true;

        /**
         * Wraps super.show so that an IllegalStateException from the FragmentManager, such as one
         * raised after the activity saved its state, is printed instead of propagating.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Only this tag sets mFieldArray. The field is static, so under any other tag the
            // dialog keeps the value left by an earlier dialog, or null.
            if(getTag() != null && getTag().compareToIgnoreCase("add_search_contact_field") == 0){
                mFieldArray = mContactFieldArray;
                mIsContactField = true;
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Com_advanced_add_dialog_title)
                    .setItems(mFieldArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The chosen index i becomes mFiledType and its label becomes mLabel,
                            // which the Done button's empty-value toast uses. mValueType is 2 for
                            // index 4 and 1 for every other index from 0 to 10; indexes above 10
                            // keep FilterCondition's own default. For example, index 4 gives
                            // mFiledType 4 and mValueType 2.
                            FilterCondition item = new FilterCondition();
                            item.mCondition = 0;
                            item.mLabel = String.valueOf(mFieldArray[i]);
                            item.mFiledType = i;

                            switch(i){
                                case 0:
                                    item.mValueType = 1;
                                    break;
                                case 1:
                                    item.mValueType = 1;
                                    break;
                                case 2:
                                    item.mValueType = 1;
                                    break;
                                case 3:
                                    item.mValueType = 1;
                                    break;
                                case 4:
                                    item.mValueType = 2;
                                    break;
                                case 5:
                                    item.mValueType = 1;
                                    break;
                                case 6:
                                    item.mValueType = 1;
                                    break;
                                case 7:
                                    item.mValueType = 1;
                                    break;
                                case 8:
                                    item.mValueType = 1;
                                    break;
                                case 9:
                                    item.mValueType = 1;
                                    break;
                                case 10:
                                    item.mValueType = 1;
                                    break;
                            }
                            item.mID = DateTimeUtil.getCurrentUnixTime();

                            mFilterContactCondition.add(item);

                            mContactAdapter.putItems(mFilterContactCondition);
                            mContactAdapter.notifyDataSetChanged();

                            // Hides the add-field container once three conditions exist, matching
                            // the limit checked by the add button.
                            LinearLayout frameLayout = (LinearLayout)mRootView.findViewById(R.id.frameLayout_contact_Container);
                            if(mFilterContactCondition.size() >= 3){
                                frameLayout.setVisibility(View.GONE);
                            }
                            else{
                                frameLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    })
                    .setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back dismisses the dialog and consumes the key; search and menu keys
                            // are consumed and ignored, and all other keys get default handling.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                return true;
                            }

                            // 屏蔽search/menu button
                            if (keyCode == KeyEvent.KEYCODE_SEARCH
                                    || keyCode == KeyEvent.KEYCODE_MENU) {
                                return true;
                            }

                            return false;
                        }
                    })
                    .create();
        }
    }

    /**
     * Provides the debounce delay: it sleeps MAX_BUTTON_SLEEP on a pool thread, then sets
     * mIsButtonProcessFinish true from that thread. onPreExecute and onPostExecute add nothing.
     */
    private class WaitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            SystemClock.sleep(MAX_BUTTON_SLEEP);
            mIsButtonProcessFinish = true;

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

}
