/*
 * Edits one card's note inside a NoteFragment and decides, when back is pressed, how the edit
 * ends. The intent selects one of two modes. In database mode the note is saved by card ID. In
 * intent mode the text arrives as an extra and goes back to the caller in the result intent. The
 * public fields mContentSaved and mContentEditing hold the starting text and the current text, and
 * comparing them tells whether anything changed. finishChecking and finishSaving either cancel,
 * offer to delete a card the edit leaves empty, or start SaveNoteAndFinishTask, which replaces the
 * stored note off the main thread and then finishes with OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.note.NoteFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

public class NoteActivity extends FragmentActivity {

    /**
     * Extra keys for the edit mode, card ID and note text; in intent mode the note key also
     * carries the edited text back to the caller.
     */
    public static final String INTENT_ID_EDIT_MODE = "edit_mode";
    public static final String INTENT_ID_CARD_ID = "card_id";
    public static final String INTENT_ID_NOTE_CONTENT = "note_content";
    public static final int REQUEST_CODE_NOTE = 9003;
    /**
     * Read and written by finishChecking, finishSaving and the save task. mContentSaved is the
     * text at the start or after the last save; mContentEditing is the current text.
     */
    public String mCardID;
    public int mEditMode;
    public String mContentSaved = "";
    public String mContentEditing = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note);

        if (getIntent() != null) {

            mCardID = getIntent().getStringExtra(INTENT_ID_CARD_ID);

            // When the mode extra is missing, database mode is used.
            mEditMode = getIntent().getIntExtra(
                    INTENT_ID_EDIT_MODE,
                    EDIT_MODE.IO_DATABASE_DIRECTLY
            );

            switch (mEditMode) {
                case EDIT_MODE.IO_DATABASE_DIRECTLY:
                    // Database mode without a valid card ID returns before any fragment is added,
                    // so the layout stays empty.
                    if (!StringUtil.isValid(mCardID)) {
                        return;
                    }
                    break;
                case EDIT_MODE.INTENT_CONTENT:
                    mContentEditing = getIntent().getStringExtra(INTENT_ID_NOTE_CONTENT);
                    // A line separator is put in front of non-empty text, and mContentSaved gets
                    // the same value so that an untouched note compares equal.
                    // SaveNoteAndFinishTask strips one leading separator before storing the text.
                    if (StringUtil.isValid(mContentEditing)) {
                        mContentEditing =
                                System.getProperty("line.separator")
                                        + mContentEditing;
                    }
                    mContentSaved = mContentEditing;
                    break;
                default:
                    // An unknown mode returns without adding a fragment.
                    return;
            }
            // In intent mode mCardID is whatever the card ID extra held, possibly null, and the
            // fragment is built with that value.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frameLayout_NoteFragment, NoteFragment.newInstance(mCardID))
                    .commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that finishChecking decides the result; the default back
        // handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishChecking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ends the editor on back. Unchanged text cancels. In intent mode, changed text goes back as
     * an OK extra. In database mode the edit is applied to a newly queried copy of the card to
     * test whether the card is now empty, and the user is then asked either to delete the empty
     * card or to save the edit.
     */
    public void finishChecking() {

        // Nulls count as empty, so a missing extra and an empty note compare equal and the equals
        // call below cannot throw.
        if (mContentSaved == null) {
            mContentSaved = "";
        }

        if (mContentEditing == null) {
            mContentEditing = "";
        }

        if (mContentSaved.equals(mContentEditing)) {
            setResult(RESULT_CANCELED);
            finish();
        } else {

            if (mEditMode == EDIT_MODE.INTENT_CONTENT) {

                final Bundle bundle = new Bundle();
                bundle.putString(INTENT_ID_NOTE_CONTENT, mContentEditing);

                Intent intent = new Intent();
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);
                finish();
            } else {
                // The note is set only on this queried copy, which serves just for the emptiness
                // test; nothing is written here. If group 11 has no entry the edit is not applied,
                // and the test sees the card without the new note.
                CardModel cardModel = DBManager.mCard.queryCompletedCard(this, mCardID);
                // Field group 11 holds the note
                if (cardModel.mNormalizedFields.get(11).size() > 0) {
                    cardModel.mNormalizedFields.get(11).get(0).mValue = mContentEditing;
                }

                // isEmptyCard chooses between the delete prompt and the save prompt; finishSaving
                // makes the same choice with isEmptyCardText.
                if (CardModelManager.isEmptyCard(mCardID, cardModel.mNormalizedFields)) {
                    // Not cancelable, so the user has to choose delete or cancel.
                    new AlertDialog.Builder(NoteActivity.this)
                            .setCancelable(false)
                            .setMessage(R.string.Tip_AskDeleteCardOrNot)
                            .setPositiveButton(R.string.Data_Delete,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Removes the card record, its sync entry and its
                                            // images, then returns OK with return_to_main set. It
                                            // also broadcasts com.zenvetia.update with the ID in a
                                            // one-element card_deleted array.
                                            DBManager.mCard.deleteCompletedCard(mCardID);
                                            DBManager.mSync.deleteSyncContact(mCardID);
                                            ImageManager.deleteCardAllImage(mCardID);

                                            Intent intent = new Intent();
                                            intent.putExtra("return_to_main", true);
                                            setResult(Activity.RESULT_OK, intent);

                                            String[] removedCardID = {mCardID};
                                            Intent updateUI = new Intent();
                                            updateUI.setAction("com.zenvetia.update");
                                            updateUI.putExtra("card_deleted", removedCardID);
                                            sendBroadcast(updateUI);
                                            finish();
                                        }
                                    }
                            )
                            .setNegativeButton(
                                    R.string.Com_Button_Cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Cancel keeps the editor open. If the card no longer
                                            // exists, images are removed under
                                            // CardEditorActivity.mCard's ID and a toast reports
                                            // the card as gone.
                                            if (DBManager.mCard.queryCardExist(mCardID, 1) == false) {
                                                ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);
                                                Toast.makeText(
                                                        NoteActivity.this,
                                                        R.string.Tip_NoCard_Deleted,
                                                        Toast.LENGTH_LONG
                                                ).show();
                                            }

                                        }
                                    }
                            )
                            .show();
                } else {
                    // Cancelable: dismissing the dialog leaves the editor open with the edit kept.
                    new AlertDialog.Builder(NoteActivity.this)
                            .setCancelable(true)
                            .setMessage(R.string.Tip_AskSaveRevisionOrNot)
                            .setPositiveButton(
                                    R.string.Data_Save,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Saves only if the card still exists; otherwise a
                                            // toast is shown and the editor stays open.
                                            if (DBManager.mCard.queryCardExist(mCardID, 1) == true) {
                                                new SaveNoteAndFinishTask()
                                                        .executeOnExecutor(
                                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                                new String[]{mContentEditing}
                                                        );
                                            } else {
                                                Toast.makeText(
                                                        NoteActivity.this,
                                                        R.string.Tip_NoCard_Deleted,
                                                        Toast.LENGTH_LONG
                                                ).show();
                                            }

                                        }
                                    }
                            )
                            .setNegativeButton(
                                    R.string.Data_DoNotSave,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Leaves without saving; the database note and
                                            // mContentSaved stay unchanged.
                                            setResult(RESULT_CANCELED);
                                            finish();
                                        }
                                    }
                            )
                            .show();
                }
            }
        }
    }

    /**
     * Works like finishChecking in database mode but asks nothing before saving. Unchanged text
     * cancels, a card that isEmptyCardText reports empty gets the delete prompt, and any other
     * change is saved at once. It queries by mCardID and does not check the edit mode.
     */
    public void finishSaving() {

        if (mContentSaved == null) {
            mContentSaved = "";
        }

        if (mContentEditing == null) {
            mContentEditing = "";
        }

        if (mContentSaved.equals(mContentEditing)) {
            setResult(RESULT_CANCELED);
            finish();
        } else {

            CardModel cardModel = DBManager.mCard.queryCompletedCard(this, mCardID);

            // Field group 11 holds the note
            if (cardModel.mNormalizedFields.get(11).size() > 0) {
                cardModel.mNormalizedFields.get(11).get(0).mValue = mContentEditing;
            }

            if (CardModelManager.isEmptyCardText(mCardID, cardModel.mNormalizedFields)) {
                new AlertDialog.Builder(NoteActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.Tip_AskDeleteCardOrNot)
                        .setPositiveButton(R.string.Data_Delete,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        DBManager.mCard.deleteCompletedCard(mCardID);
                                        DBManager.mSync.deleteSyncContact(mCardID);
                                        ImageManager.deleteCardAllImage(mCardID);

                                        Intent intent = new Intent();
                                        intent.putExtra("return_to_main", true);
                                        setResult(Activity.RESULT_OK, intent);

                                        String[] removedCardID = {mCardID};
                                        Intent updateUI = new Intent();
                                        updateUI.setAction("com.zenvetia.update");
                                        updateUI.putExtra("card_deleted", removedCardID);
                                        sendBroadcast(updateUI);
                                        finish();
                                    }
                                }
                        )
                        .setNegativeButton(
                                R.string.Com_Button_Cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (DBManager.mCard.queryCardExist(mCardID, 1) == false) {
                                            ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);
                                            Toast.makeText(
                                                    NoteActivity.this,
                                                    R.string.Tip_NoCard_Deleted,
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }

                                    }
                                }
                        )
                        .show();
            } else {
                // Saves straight away with the current text as the single argument; the task
                // finishes the activity when it completes.
                new SaveNoteAndFinishTask()
                        .executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{mContentEditing}
                        );
            }
        }
    }

    /**
     * Values of the edit_mode extra; any other value makes onCreate return without a fragment.
     */
    public static final class EDIT_MODE {

        public static final int IO_DATABASE_DIRECTLY = 0;
        public static final int INTENT_CONTENT = 1;
    }

    /**
     * Saves the note behind a spinner dialog. The background step rewrites the note; the UI step
     * dismisses the dialog, reports whether the card still exists and finishes with OK.
     */
    public class SaveNoteAndFinishTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute only if it is still showing.
         */
        ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(NoteActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... contents) {

            // If the card was removed in the meantime, the background step returns false, but
            // onPostExecute still finishes with OK.
            if (DBManager.mCard.queryCardExist(mCardID, 1) == false) {
                return false;
            }

            String content = contents[0];

            if (StringUtil.isNotEmpty(content)) {
                // Strips exactly one leading separator, the one added in intent mode. For example,
                // with a newline separator, a newline followed by Call back is stored as Call
                // back.
                if (content.startsWith(System.getProperty("line.separator"))) {
                    content = content.substring(
                            System.getProperty("line.separator").length(),
                            content.length()
                    );
                }
            }

            // The old note is deleted first, and a new one is inserted only for non-empty text, so
            // clearing the note just removes it. Because of the |=, the save counts as successful
            // if either step reports success.
            boolean isSuccessful = DBManager.mCard.deleteCardNote(mCardID);

            if (StringUtil.isNotEmpty(content)) {
                isSuccessful |= DBManager.mCard.insertCardNote(mCardID, content);
            }

            // The modified time and sync entry are updated only when the delete or the insert
            // reported success.
            if (isSuccessful) {
                DBManager.mCard.updateCardModifiedTime(mCardID);
                DBManager.mSync.updateSyncContact(mCardID, false);
            }

            // Set from the background thread to the text as stored, without the leading separator,
            // even when both steps failed.
            mContentSaved = content;

            return isSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {

            if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                mProgressDialog.dismiss();
            }

            // The toast shows whether the card exists now; it does not reflect isSuccessful.
            if (DBManager.mCard.queryCardExist(mCardID, 1) == true) {
                Toast.makeText(
                        NoteActivity.this,
                        R.string.Tip_Saved,
                        Toast.LENGTH_LONG
                ).show();
            } else {
                Toast.makeText(
                        NoteActivity.this,
                        R.string.Tip_NoCard_Deleted,
                        Toast.LENGTH_LONG
                ).show();
            }



            // OK is returned whether or not the save succeeded.
            setResult(RESULT_OK);
            finish();

            super.onPostExecute(isSuccessful);
        }
    }

}
