/*
 * Shows and edits one card's note inside NoteActivity, which owns the working text: every
 * keystroke is copied into the activity's mContentEditing, and the back and save buttons hand
 * control to the activity's finishChecking and finishSaving. onAttach restores the card ID from
 * the arguments and onCreateView wires the editor and buttons. onActivityCreated runs after the
 * view exists; in edit mode 0 it loads the stored note and records it as mContentSaved, the
 * baseline the activity compares against. It then fills the editor and sizes the save button for
 * the mode.
 */
package com.zenvetia.bcr.worldcard.interfaces.note;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.TimeZone;

public class NoteFragment extends Fragment {
    /**
     * Kept from onAttach and cast to NoteActivity in onActivityCreated; the click and text
     * listeners reach the same activity through getActivity() instead.
     */
    private Activity mActivity;
    private String mCardID;
    private EditText mEditText;
    private FrameLayout mButtonSave;

    /**
     * The card ID is set on the field and also kept in the fragment arguments.
     */
    public static synchronized NoteFragment newInstance(String cardID) {
        NoteFragment fragment = new NoteFragment();
        Bundle args = new Bundle();
        args.putString("cardID", cardID);
        fragment.setArguments(args);
        // Setting the field as well gives the instance its ID before it is attached; onAttach
        // reads it back from the arguments, which also survive the fragment being recreated.
        fragment.mCardID = cardID;
        return fragment;

    }/// ~ newInstance(...)

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // Arguments override whatever the field already holds.
        if (getArguments() != null) {
            mCardID = getArguments().getString("cardID");
        }
    }/// ~ onAttach(...)

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        View view = (android.view.View) inflater.inflate(R.layout.fragment_note, container, false);

        mEditText = view.findViewById(R.id.editText_Note);

        // onTextChanged also fires for the setText calls below, so the activity copy tracks
        // programmatic changes as well as typing.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                ((NoteActivity) getActivity()).mContentEditing = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((FrameLayout) view.findViewById(R.id.frameLayout_BackButton)).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                ((NoteActivity) getActivity()).finishChecking();
            }
        });

        ((FrameLayout) view.findViewById(R.id.frameLayout_DateButton)).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // Builds a newline followed by today's date in the device time zone, ten
                // characters for the yyyy/MM/dd pattern, so eleven characters in all.
                String note = "\n" + DateTimeUtil.getCurrentDate("yyyy'/'MM'/'dd", TimeZone.getDefault());
                // The insertion point is the selection start. With a cursor at 3 and the
                // eleven-character note, the text is spliced at 3 and the cursor is moved to 14.
                int position = mEditText.getSelectionStart();
                StringBuilder oldNote = new StringBuilder(((NoteActivity) getActivity()).mContentEditing);
                ((NoteActivity) getActivity()).mContentEditing = oldNote.insert(position, note).toString();
                // setText fires the watcher, which writes the same text back into mContentEditing.
                mEditText.setText(((NoteActivity) getActivity()).mContentEditing);
                // Places the caret just after the inserted date so typing continues from there.
                mEditText.setSelection(position + note.length());
            }
        });

        mButtonSave = view.findViewById(R.id.frameLayout_SaveButton);
        mButtonSave.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                ((NoteActivity) getActivity()).finishSaving();
            }
        });

        return view;
    }/// ~ onCreateView(...)

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        // Call Super
        super.onActivityCreated(savedInstanceState);

        // Edit mode 0: load the stored note and show the save button
        if (((NoteActivity) mActivity).mEditMode == 0) {
            ((NoteActivity) mActivity).mContentEditing = DBManager.mCard.queryCardNote(mCardID);

            // A line separator is prefixed only when StringUtil.isValid accepts the loaded note,
            // and this happens before the saved baseline is copied, so both copies carry the same
            // prefix.
            if (StringUtil.isValid(((NoteActivity) mActivity).mContentEditing)) {
                ((NoteActivity) mActivity).mContentEditing = System.getProperty("line.separator") + ((NoteActivity) mActivity).mContentEditing;
            }

            ((NoteActivity) mActivity).mContentSaved = ((NoteActivity) mActivity).mContentEditing;
        }

        // In any mode other than 0, the editor shows whatever text the activity already holds in
        // mContentEditing.
        mEditText.setText(((NoteActivity) mActivity).mContentEditing);

        if (((NoteActivity) mActivity).mEditMode == 0) {
            mButtonSave.setVisibility(android.view.View.VISIBLE);
            // Mode 0 gives the button its normal toolbar width. Other modes hide it and shrink it
            // to one pixel, so it takes almost no toolbar space.
            mButtonSave.getLayoutParams().width = (int) getResources().getDimension(R.dimen.width_toolbar_button_area);
        } else {
            mButtonSave.setVisibility(android.view.View.INVISIBLE);
            mButtonSave.getLayoutParams().width = 1;
        }
    }/// ~ onActivityCreated(...)


}
