/*
 * Lets the user choose a date range and whether it applies to the created or the modified date,
 * then hands the choice back to the calling activity as a result intent. onCreateView reads the
 * starting state from the host intent's extras, inflates the layout and wires Back, Done, two
 * checkboxes that switch each other, and two date-picker dialogs. Each dialog is bounded by the
 * other end of the range. Instance fields hold the shared state. The activity and root view sit in
 * static fields, so onAttach must run before any click handler uses mActivity.
 */
package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

public class AdvancedSearchDateFragment extends Fragment {

    /**
     * Static and overwritten on every attach, so the click handlers always use the most recently
     * attached activity to set the result and finish.
     */
    private static Activity mActivity;

    /**
     * Static and replaced on each inflate; the dialog and checkbox handlers look up sibling views
     * through it after onCreateView has returned.
     */
    private static View mRootView;

    /**
     * Shared by both picker dialogs: each OK writes year, month and day into it and formats it,
     * while the time-of-day fields keep whatever they held when the calendar was created.
     */
    private Calendar mCalendar;

    /**
     * Today's date, captured once per onCreateView; both pickers open on it rather than on the
     * chosen start or end.
     */
    private int mYear;

    /**
     * One-based month, unlike Calendar and DatePicker, so the pickers subtract one before using
     * it.
     */
    private int mMonth;

    private int mDayOfMonth;

    /**
     * Kept as the exact complement of mIsModifyDate by the checkbox handlers and the intent
     * parsing, so exactly one date type is always selected.
     */
    private boolean mIsCreateDate = true;

    private boolean mIsModifyDate = false;

    /**
     * A "yyyy-MM-dd" string; empty or null means this bound is unset. It can become null because
     * getStringExtra returns null when the extra is absent.
     */
    private String mStartDateTime = "";

    private String mEndDateTime = "";

    public static synchronized AdvancedSearchDateFragment newInstance() {
        return new AdvancedSearchDateFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The start and end extras are read only when INTENT_DATE_TYPE is present; otherwise the
        // defaults stay in force: created date and an empty range.
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.hasExtra("INTENT_DATE_TYPE")) {
            // A missing value falls back to 18, which selects the created date; any other code,
            // such as 19, selects the modified date.
            if (intent.getIntExtra("INTENT_DATE_TYPE", 18) == 18) {
                this.mIsCreateDate = true;
                this.mIsModifyDate = false;
            } else {
                this.mIsCreateDate = false;
                this.mIsModifyDate = true;
            }
            this.mStartDateTime = intent.getStringExtra("INTENT_DATE_START");
            this.mEndDateTime = intent.getStringExtra("INTENT_DATE_END");
        }
        this.mCalendar = Calendar.getInstance();
        this.mCalendar.setTimeZone(TimeZone.getDefault());
        // MONTH is zero-based, so it is stored plus one. For example, March is read as 2 and
        // stored as 3.
        this.mYear = this.mCalendar.get(Calendar.YEAR);
        this.mMonth = 1 + this.mCalendar.get(Calendar.MONTH);
        this.mDayOfMonth = this.mCalendar.get(Calendar.DAY_OF_MONTH);
        mRootView = inflater.inflate(R.layout.fragment_search_date, container, false);
        ((FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes with RESULT_CANCELED and no data, so the caller keeps its previous
                // filter.
                AdvancedSearchDateFragment.mActivity.setResult(Activity.RESULT_CANCELED);
                AdvancedSearchDateFragment.mActivity.finish();
            }
        });
        ((FrameLayout) mRootView.findViewById(R.id.frameLayout_DoneButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null start or end from the intent counts as not set.
                if ((AdvancedSearchDateFragment.this.mStartDateTime != null && AdvancedSearchDateFragment.this.mStartDateTime.length() > 0) || (AdvancedSearchDateFragment.this.mEndDateTime != null && AdvancedSearchDateFragment.this.mEndDateTime.length() > 0)) {
                    // The result sends 18 or 19 from mIsCreateDate, a fixed value type of 3, and
                    // both bounds as they are, so one bound may still be empty or null.
                    Intent data = new Intent();
                    if (AdvancedSearchDateFragment.this.mIsCreateDate) {
                        data.putExtra("INTENT_DATE_TYPE", 18);
                    } else {
                        data.putExtra("INTENT_DATE_TYPE", 19);
                    }
                    data.putExtra("INTENT_DATE_VALUE_TYPE", 3);
                    data.putExtra("INTENT_DATE_START", AdvancedSearchDateFragment.this.mStartDateTime);
                    data.putExtra("INTENT_DATE_END", AdvancedSearchDateFragment.this.mEndDateTime);
                    AdvancedSearchDateFragment.mActivity.setResult(Activity.RESULT_OK, data);
                    AdvancedSearchDateFragment.mActivity.finish();
                    return;
                }
                // Reached only when neither bound is set: the toast shows the hint formatted with
                // the date title, using duration 1 (long), and the activity stays open.
                Toast.makeText(AdvancedSearchDateFragment.mActivity, String.format(AdvancedSearchDateFragment.this.getString(R.string.Tip_no_data_advance_search_field_hint), new Object[]{AdvancedSearchDateFragment.this.getString(R.string.Com_advanced_search_date_title)}), 1).show();
            }
        });
        CheckBox dateTypeCreate = (CheckBox) mRootView.findViewById(R.id.linearLayout_date_type_create);
        dateTypeCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // XOR with true is plain negation. Unchecking Create therefore sets Modify true
                // and checks its box, so the user can never leave both types unset.
                AdvancedSearchDateFragment.this.mIsCreateDate = ((CheckBox) v).isChecked();
                AdvancedSearchDateFragment.this.mIsModifyDate = AdvancedSearchDateFragment.this.mIsCreateDate ^ true;
                CheckBox dateTypeModify = (CheckBox) AdvancedSearchDateFragment.mRootView.findViewById(R.id.linearLayout_date_type_modify);
                if (dateTypeModify != null) {
                    dateTypeModify.setChecked(AdvancedSearchDateFragment.this.mIsModifyDate);
                }
            }
        });
        // setChecked does not fire an OnClickListener, so setting the initial state here leaves
        // the flags unchanged.
        dateTypeCreate.setChecked(this.mIsCreateDate);
        CheckBox dateTypeModify = (CheckBox) mRootView.findViewById(R.id.linearLayout_date_type_modify);
        dateTypeModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdvancedSearchDateFragment.this.mIsModifyDate = ((CheckBox) v).isChecked();
                AdvancedSearchDateFragment.this.mIsCreateDate = AdvancedSearchDateFragment.this.mIsModifyDate ^ true;
                CheckBox dateTypeCreate = (CheckBox) AdvancedSearchDateFragment.mRootView.findViewById(R.id.linearLayout_date_type_create);
                if (dateTypeCreate != null) {
                    dateTypeCreate.setChecked(AdvancedSearchDateFragment.this.mIsCreateDate);
                }
            }
        });
        dateTypeModify.setChecked(this.mIsModifyDate);
        ((FrameLayout) mRootView.findViewById(R.id.frameLayout_date_start_Container)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatePicker datePicker = new DatePicker(AdvancedSearchDateFragment.mActivity);
                // The month goes back to zero-based, so a stored 3 opens the picker on March.
                datePicker.init(AdvancedSearchDateFragment.this.mYear, AdvancedSearchDateFragment.this.mMonth - 1, AdvancedSearchDateFragment.this.mDayOfMonth, null);
                // setCalendarViewShown exists only from API 11, hence the guard; hiding the
                // calendar leaves the spinner-style picker.
                if (Build.VERSION.SDK_INT >= 11) {
                    datePicker.setCalendarViewShown(false);
                }
                // When an end date is set, it becomes the picker's maximum, so the start cannot be
                // after the end. If parsing fails, the error is only logged and the picker stays
                // unbounded.
                if (!(AdvancedSearchDateFragment.this.mEndDateTime == null || AdvancedSearchDateFragment.this.mEndDateTime.length() <= 0)) {
                    try {
                        datePicker.setMaxDate(DateTimeUtil.convertStringToUnixTime(AdvancedSearchDateFragment.this.mEndDateTime, "yyyy-MM-dd"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // The dialog is not cancelable, so it closes only through OK or Cancel; Cancel
                // does nothing and keeps the previous start.
                new AlertDialog.Builder(AdvancedSearchDateFragment.mActivity).setView(datePicker).setCancelable(false).setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AdvancedSearchDateFragment.this.mCalendar.set(Calendar.YEAR, datePicker.getYear());
                        AdvancedSearchDateFragment.this.mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                        AdvancedSearchDateFragment.this.mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                        // The picker's zero-based month index 2 comes out as "03" in the
                        // yyyy-MM-dd string, which is the same form the other picker parses for
                        // its bound.
                        AdvancedSearchDateFragment.this.mStartDateTime = DateTimeUtil.convertDateToString(AdvancedSearchDateFragment.this.mCalendar.getTime(), "yyyy-MM-dd", TimeZone.getDefault());
                        TextView startDateNameTextView = (TextView) AdvancedSearchDateFragment.mRootView.findViewById(R.id.textView_date_start_Value);
                        if (startDateNameTextView != null) {
                            startDateNameTextView.setText(AdvancedSearchDateFragment.this.mStartDateTime);
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
        // The start label shows the placeholder text while no start is set.
        TextView startDateNameTextView = (TextView) mRootView.findViewById(R.id.textView_date_start_Value);
        if (startDateNameTextView != null) {
            if (this.mStartDateTime == null || this.mStartDateTime.length() <= 0) {
                startDateNameTextView.setText(R.string.Com_advanced_search_condition_not_define);
            } else {
                startDateNameTextView.setText(this.mStartDateTime);
            }
        }
        ((FrameLayout) mRootView.findViewById(R.id.frameLayout_date_end_Container)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatePicker datePicker = new DatePicker(AdvancedSearchDateFragment.mActivity);
                datePicker.init(AdvancedSearchDateFragment.this.mYear, AdvancedSearchDateFragment.this.mMonth - 1, AdvancedSearchDateFragment.this.mDayOfMonth, null);
                if (Build.VERSION.SDK_INT >= 11) {
                    datePicker.setCalendarViewShown(false);
                }
                // Mirrors the start picker: a set start date becomes the minimum, so the end
                // cannot come before it.
                if (!(AdvancedSearchDateFragment.this.mStartDateTime == null || AdvancedSearchDateFragment.this.mStartDateTime.length() <= 0)) {
                    try {
                        datePicker.setMinDate(DateTimeUtil.convertStringToUnixTime(AdvancedSearchDateFragment.this.mStartDateTime, "yyyy-MM-dd"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                new AlertDialog.Builder(AdvancedSearchDateFragment.mActivity).setView(datePicker).setCancelable(false).setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This reuses the same calendar as the start dialog; only year, month and
                        // day are overwritten before formatting.
                        AdvancedSearchDateFragment.this.mCalendar.set(Calendar.YEAR, datePicker.getYear());
                        AdvancedSearchDateFragment.this.mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                        AdvancedSearchDateFragment.this.mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                        AdvancedSearchDateFragment.this.mEndDateTime = DateTimeUtil.convertDateToString(AdvancedSearchDateFragment.this.mCalendar.getTime(), "yyyy-MM-dd", TimeZone.getDefault());
                        TextView endDateNameTextView = (TextView) AdvancedSearchDateFragment.mRootView.findViewById(R.id.textView_date_end_Value);
                        if (endDateNameTextView != null) {
                            endDateNameTextView.setText(AdvancedSearchDateFragment.this.mEndDateTime);
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
        // The end label is filled the same way as the start label, showing the placeholder when
        // the end is null or empty.
        TextView endDateNameTextView = (TextView) mRootView.findViewById(R.id.textView_date_end_Value);
        if (endDateNameTextView != null) {
            if (this.mEndDateTime == null || this.mEndDateTime.length() <= 0) {
                endDateNameTextView.setText(R.string.Com_advanced_search_condition_not_define);
            } else {
                endDateNameTextView.setText(this.mEndDateTime);
            }
        }
        // The same view is also kept in the static mRootView for the listeners above.
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only delegates to the superclass; all setup happens in onCreateView.
        super.onActivityCreated(savedInstanceState);
    }
}
