/*
 * Edits one business card, held in the static mCard, through a hosted CardEditorFragment.
 * Depending on the edit mode, the card is either built new from recognition results passed in the
 * intent or loaded from the database. onCreate does this on first launch and again after a
 * restore, where the bundle replaces the intent as the source of ID, mode, parser params and
 * edited flags. onActivityResult folds the results of image processing, file picking, camera, note
 * and group screens into mCard and raises mIsContentsEdited or mIsImageEdited. finishAsking
 * (reached from the back key) and finishSaving read those flags to discard, delete, or start
 * SaveCardTask, which writes the card off the main thread and then closes the screen.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.exchange.Contact_IO;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.CardEditorFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.fileexplorer.FEResult;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.File;
import java.util.ArrayList;

/**
 * Lifecycle and result callbacks run on the main thread. The doInBackground bodies of
 * ChangeImageTask and SaveCardTask read and change the same mCard, mIsImageEdited and static
 * fields on a pool thread, so any new field shared with those tasks is touched from both threads.
 */
public class CardEditorActivity extends FragmentActivity
{
    /**
     * Values travel in the INTENT_ID_NEW_MODE extra and are kept in mEditMode across restores.
     * onCreate groups them into three kinds of start: a new card (NEW_CONTACT, EXPORT_CONTACT,
     * VCARD_CONTACT), a card already placed in mCard by the caller (RE_RECOGNIZE_CONTACT, and also
     * VCARD_CONTACT), and a stored card loaded by ID (GENERAL and every other value).
     */
    public static final class CARD_EDIT_MODE
    {
        public static final int GENERAL = 0;
        /**
         * No case in onCreate names this value, so it takes the default branch and loads the
         * stored card exactly like GENERAL.
         */
        public static final int UNVERIFIED = 1;
        public static final int NEW_CONTACT = 2;
        /**
         * Handled identically to NEW_CONTACT in this class; only the value handed to the fragment
         * through setEditMode differs.
         */
        public static final int EXPORT_CONTACT = 3;
        /**
         * Counts as a new card, but onCreate does not build one: it edits whatever the caller left
         * in the static mCard.
         */
        public static final int VCARD_CONTACT = 4;
        /**
         * On first launch onCreate neither creates nor queries a card for this mode; it marks the
         * contents edited so leaving the screen offers to save the re-recognized fields.
         */
        public static final int RE_RECOGNIZE_CONTACT = 5;
    }

    /**
     * Tells ChangeImageTask where a picked image goes. The value is read from the static
     * mFileExplorerResultType, so it must be set before the file-picker result with request code
     * 2000 arrives.
     */
    public static final class FILE_EXPLORER_RESULT_TYPE
    {
        public static final int PROFILE = 0;
        public static final int FRONT_IMAGE = 1;
        public static final int REAR_IMAGE = 2;
    }

    /**
     * Joined as FileManager.TEMP_PATH + name + ".jpg" into the one scratch file that both the
     * image-processing result and ChangeImageTask reuse. Each of them deletes the file first, so a
     * leftover copy from an earlier pick is never read.
     */
    public static final String TEMP_IMAGE_NAME = "temp_image";
    public static final int REQUEST_CODE_EDITOR = 9002;
    /**
     * Extra holding the card ID; for new modes an absent or empty value makes onCreate generate a
     * 10-character ID instead.
     */
    public static final String INTENT_ID_CARD_ID = "card_id";
    public static final String INTENT_ID_NEW_MODE = "new_mode";
    /**
     * Set to true in the result only when the user confirms deleting a stored card that was
     * emptied; every other exit omits it.
     */
    public static final String INTENT_ID_RETURN_TO_MAIN = "return_to_main";

    /**
     * Serializable ParserUtil.PARSER_PARAM for the front side; its mResult is parsed into a new
     * card only when non-null and non-empty.
     */
    public static final String INTENT_ID_PARSER_PARAM_FRONT = "parser_param_front";
    public static final String INTENT_ID_PARSER_PARAM_REAR = "parser_param_rear";
    /**
     * Its text goes into the first entry of normalized field group 11 only when that group is
     * still empty, so recognition results already there win.
     */
    public static final String INTENT_ID_E_SIGNATURE_STRING = "e_signature_string";
    /**
     * Static, so it outlives the activity instance. RE_RECOGNIZE_CONTACT and VCARD_CONTACT read
     * the value left here by whoever started this screen, including after a restore in the same
     * process. Restored without it, a RE_RECOGNIZE_CONTACT editor loads the stored card and a
     * VCARD_CONTACT editor closes.
     */
    public static CardModel mCard;
    /**
     * Static and changed by ChangeImageTask itself: a REAR_IMAGE pick for a card without a front
     * image is switched to FRONT_IMAGE, and onPostExecute reads the switched value.
     */
    public static int mFileExplorerResultType;
    /**
     * onCreate resets it to false, and SaveCardTask then adds or removes the favorite group so the
     * card's membership matches this value at save time.
     */
    public static boolean mIsFavorites;

    /**
     * ID used for database and sync calls. For new cards it equals mCard.mID; image paths are
     * always built from mCard.mID.
     */
    private String mCardID;
    private int mEditMode = CARD_EDIT_MODE.GENERAL;
    private CardEditorFragment mCardEditorFragment;
    /**
     * Set true only by finishSaving and cleared in SaveCardTask.onPostExecute. While true, the
     * back key skips finishAsking.
     */
    private boolean mIsSaving = false;
    /**
     * Points at the scratch JPG once an image-processing result or ChangeImageTask has run; a
     * non-OK activity result deletes whatever it names.
     */
    private String mTempImagePath = "";

    private ParserUtil.PARSER_PARAM mParserParamFront;
    private ParserUtil.PARSER_PARAM mParserParamRear;
    /**
     * Chooses insert over update in SaveCardTask and changes every branch of finishAsking. It is
     * true only for the three new-card modes and is kept across restores.
     */
    public boolean mIsNewCard;
    /**
     * These two edit flags decide whether leaving the screen asks to save, just reports an image
     * change, or closes silently.
     */
    public boolean mIsContentsEdited;
    public boolean mIsImageEdited;
    /**
     * Set true for new-card modes and false otherwise; nothing in this class reads it.
     */
    public boolean mToFocusFirstNameIfNull;

    /**
     * Saves every per-instance value onCreate needs to rebuild the screen. mCard,
     * mFileExplorerResultType and mIsFavorites are static and are not written to the bundle;
     * mIsSaving and mTempImagePath are not saved either.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString("mCardID", mCardID);
        outState.putInt("mEditMode", mEditMode);
        outState.putSerializable("mParserParamFront", mParserParamFront);
        outState.putSerializable("mParserParamRear", mParserParamRear);
        outState.putBoolean("mIsNewCard", mIsNewCard);
        outState.putBoolean("mIsContentsEdited", mIsContentsEdited);
        outState.putBoolean("mIsImageEdited", mIsImageEdited);
        outState.putBoolean("mToFocusFirstNameIfNull", mToFocusFirstNameIfNull);
        super.onSaveInstanceState(outState);
    }

    /**
     * Picks the card source in one of two passes, then attaches the fragment. A restore reads the
     * bundle, while a first launch reads the intent. Either pass may call finish() and return
     * early when a GENERAL card no longer exists, and the restore pass also does so for a
     * VCARD_CONTACT with no card, in which case no fragment is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardeditor);

        // A fresh instance already holds these values; the reset matters for the static
        // mIsFavorites, which would otherwise keep the value from an earlier editor.
        mCardID = null;
        mEditMode = CARD_EDIT_MODE.GENERAL;
        mParserParamFront = null;
        mParserParamRear = null;
        mIsNewCard = false;
        mIsContentsEdited = false;
        mIsImageEdited = false;
        mToFocusFirstNameIfNull = false;
        mIsFavorites = false;

        // The restore pass rebuilds mCard from saved IDs and parser params. Unlike the
        // first-launch pass, it merges the edited flags with the ones saved earlier instead of
        // starting from false.
        if (savedInstanceState != null)
        {
            // Restore value of members from saved state
            mCardID = savedInstanceState.getString("mCardID", null);
            mEditMode = savedInstanceState.getInt("mEditMode", mEditMode);
            mParserParamFront = (ParserUtil.PARSER_PARAM) savedInstanceState.getSerializable("mParserParamFront");
            mParserParamRear = (ParserUtil.PARSER_PARAM) savedInstanceState.getSerializable("mParserParamRear");
            mIsNewCard = savedInstanceState.getBoolean("mIsNewCard", mIsNewCard);
            mIsContentsEdited = savedInstanceState.getBoolean("mIsContentsEdited", mIsContentsEdited);
            mIsImageEdited = savedInstanceState.getBoolean("mIsImageEdited", mIsImageEdited);
            mToFocusFirstNameIfNull = savedInstanceState.getBoolean("mToFocusFirstNameIfNull", mToFocusFirstNameIfNull);

            switch (mEditMode)
            {
                // mCard is not re-created here while the static value still holds the card being
                // re-recognized. After the process was killed it is gone, and the stored card is
                // loaded instead, as in GENERAL.
                case CARD_EDIT_MODE.RE_RECOGNIZE_CONTACT:
                {
                    if (mCard == null)
                        mCard = DBManager.mCard.queryCompletedCard(this, mCardID);
                    // Query card batch
                    DBManager.mBatch.querytBatchCardField(mCard);
                }
                break;
                case CARD_EDIT_MODE.NEW_CONTACT:
                case CARD_EDIT_MODE.EXPORT_CONTACT:
                case CARD_EDIT_MODE.VCARD_CONTACT:
                {
                    // Create a new card
                    if (mEditMode != CARD_EDIT_MODE.VCARD_CONTACT)
                    {
                        // The new card is rebuilt with the saved ID, so images already written to
                        // disk under that ID, such as the front image checked below, belong to it
                        // again.
                        mCard = new CardModel();

                        // Only happens when the intent carried no ID; the generated 10-character
                        // ID is saved with the state, so later restores reuse it.
                        if (mCardID == null || mCardID.length() == 0)
                            mCardID = CardModelManager.createUniqueID(10);
                        mCard.mID = mCardID;

                        // Created and recognized times share one UTC string built with a literal T
                        // and Z in the pattern, so both read identically.
                        final String currentTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
                                "yyyy-MM-dd'T'HH:mm:ss'Z'");
                        mCard.mCreatedTime = currentTime;
                        mCard.mRecognizedTime = mCard.mCreatedTime;

                        // The recognition language is stored as its decimal text, so a mRecogLang
                        // of 5 becomes "5".
                        if (mParserParamFront != null)
                            mCard.mFrontRecognizedLang = String.valueOf(mParserParamFront.mRecogLang);
                        if (mParserParamRear != null)
                            mCard.mRearRecognizedLang = String.valueOf(mParserParamRear.mRecogLang);

                        GroupModel mMainGroup = new GroupModel();
                        // A current group ID of 1 in MainActivity sends the new card to group 100;
                        // any other value is used as the card's group directly.
                        if (MainActivity.mGroupID == 1)
                            mMainGroup.mID = 100;
                        else
                            mMainGroup.mID = MainActivity.mGroupID;

                        mCard.mGroups.add(mMainGroup);

                        if (mParserParamFront != null)
                        {
                            // Front results are parsed before rear results into the same card, so
                            // the rear side adds to what the front produced.
                            if (mParserParamFront.mResult != null
                                    && mParserParamFront.mResult.length > 0)
                            {
                                // Parse kernel result
                                ParserUtil.parseKernelResult(this, mCard, mParserParamFront.mResult, mParserParamFront);
                            }
                        }

                        if (mParserParamRear != null)
                        {
                            if (mParserParamRear.mResult != null
                                    && mParserParamRear.mResult.length > 0)
                            {
                                // Parse kernel result
                                ParserUtil.parseKernelResult(this, mCard, mParserParamRear.mResult, mParserParamRear);
                            }
                        }

                        // Checks the intent directly rather than the bundle, since the signature
                        // text is never saved in onSaveInstanceState.
                        if (getIntent().hasExtra(INTENT_ID_E_SIGNATURE_STRING))
                        {
                            if (mCard.mNormalizedFields.get(11).size() == 0)
                            {
                                mCard.mNormalizedFields.get(11).add(
                                        CardModelManager.createDefaultNormalizedField(11));
                                mCard.mNormalizedFields.get(11).get(0).mValue
                                        = getIntent().getStringExtra(INTENT_ID_E_SIGNATURE_STRING);
                            }
                        }
                    }

                    if (mCard != null)
                    {
                        // The flags restored from the bundle are captured before being recomputed
                        // so they can be OR-ed back below; for example, a card edited and then
                        // emptied keeps mIsContentsEdited true.
                        final boolean restoredContentsEdited = mIsContentsEdited;
                        final boolean restoredImageEdited = mIsImageEdited;
                        // Empty and duplicate fields are dropped first so that the emptiness test
                        // below judges only real content.
                        CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);

                        // A front image already on disk under this card ID marks both the image
                        // and the contents as edited, so leaving the screen offers to save it.
                        String frontFile = ImageManager.getCardImagePath(mCard.mID, true);
                        if (FileUtil.isFileExists(frontFile))
                        {
                            mIsImageEdited = true;
                            mIsContentsEdited = true;
                        }
                        else
                        {
                            // Without a front image, any remaining field content marks only the
                            // contents edited; an empty card leaves both flags false.
                            if (!CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields))
                            {
                                mIsImageEdited = false;
                                mIsContentsEdited = true;
                            }
                            else
                            {
                                mIsImageEdited = false;
                                mIsContentsEdited = false;
                            }
                        }
                        // Keep the edited flags restored from the saved state.
                        mIsContentsEdited |= restoredContentsEdited;
                        mIsImageEdited |= restoredImageEdited;
                    }
                    else
                    {
                        // A VCARD_CONTACT card lived only in the static value, gone with the
                        // killed process, so there is nothing left to edit.
                        this.finish();
                        return;
                    }
                }
                break;
                case CARD_EDIT_MODE.GENERAL:
                default:
                {
                    // The stored card may have been deleted while this screen was in the
                    // background. The toast and finish() stop the editor before any query runs,
                    // and the return skips the fragment setup.
                    if (!Card.queryCardExist(mCardID, 1))
                    {
                        Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        this.finish();
                        return;
                    }
                    // Query card
                    mCard = DBManager.mCard.queryCompletedCard(this, mCardID);
                    // Query card batch
                    DBManager.mBatch.querytBatchCardField(mCard);
                }
                break;
            }

        }
        else
        {
            if (getIntent() != null)
            {
                // A missing mode extra keeps GENERAL, so an intent carrying only a card ID opens
                // the stored card.
                mCardID = getIntent().getStringExtra(INTENT_ID_CARD_ID);
                mEditMode = getIntent().getIntExtra(INTENT_ID_NEW_MODE, mEditMode);
                mParserParamFront = (ParserUtil.PARSER_PARAM) getIntent().getSerializableExtra(INTENT_ID_PARSER_PARAM_FRONT);
                mParserParamRear = (ParserUtil.PARSER_PARAM) getIntent().getSerializableExtra(INTENT_ID_PARSER_PARAM_REAR);

                switch (mEditMode)
                {
                    case CARD_EDIT_MODE.NEW_CONTACT:
                    case CARD_EDIT_MODE.EXPORT_CONTACT:
                    case CARD_EDIT_MODE.VCARD_CONTACT:
                    {
                        // New cards start unedited; the flags are raised below only when a front
                        // image or parsed content already exists.
                        mIsNewCard = true;
                        mIsContentsEdited = false;
                        mIsImageEdited = false;
                        mToFocusFirstNameIfNull = true;

                        // Create a new card
                        if (mEditMode != CARD_EDIT_MODE.VCARD_CONTACT)
                        {
                            mCard = new CardModel();

                            if (mCardID == null || mCardID.length() == 0)
                                mCardID = CardModelManager.createUniqueID(10);
                            mCard.mID = mCardID;

                            final String currentTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'");
                            mCard.mCreatedTime = currentTime;
                            mCard.mRecognizedTime = mCard.mCreatedTime;

                            if (mParserParamFront != null)
                                mCard.mFrontRecognizedLang = String.valueOf(mParserParamFront.mRecogLang);
                            if (mParserParamRear != null)
                                mCard.mRearRecognizedLang = String.valueOf(mParserParamRear.mRecogLang);

                            GroupModel mMainGroup = new GroupModel();
                            if (MainActivity.mGroupID == 1)
                                mMainGroup.mID = 100;
                            else
                                mMainGroup.mID = MainActivity.mGroupID;

                            mCard.mGroups.add(mMainGroup);

                            if (mParserParamFront != null)
                            {
                                if (mParserParamFront.mResult != null
                                        && mParserParamFront.mResult.length > 0)
                                {
                                    // Parse kernel result
                                    ParserUtil.parseKernelResult(this, mCard, mParserParamFront.mResult, mParserParamFront);
                                }
                            }

                            if (mParserParamRear != null)
                            {
                                if (mParserParamRear.mResult != null
                                        && mParserParamRear.mResult.length > 0)
                                {
                                    // Parse kernel result
                                    ParserUtil.parseKernelResult(this, mCard, mParserParamRear.mResult, mParserParamRear);
                                }
                            }

                            if (getIntent().hasExtra(INTENT_ID_E_SIGNATURE_STRING))
                            {
                                if (mCard.mNormalizedFields.get(11).size() == 0)
                                {
                                    mCard.mNormalizedFields.get(11).add(
                                            CardModelManager.createDefaultNormalizedField(11));
                                    mCard.mNormalizedFields.get(11).get(0).mValue
                                            = getIntent().getStringExtra(INTENT_ID_E_SIGNATURE_STRING);

                                }
                            }
                        }

                        // On first launch a VCARD_CONTACT card must already be in the static
                        // mCard. The flags come from the same image and content tests as on
                        // restore, but with no earlier values to merge.
                        if (mCard != null)
                        {
                            CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);

                            String frontFile = ImageManager.getCardImagePath(mCard.mID, true);
                            if (FileUtil.isFileExists(frontFile))
                            {
                                mIsImageEdited = true;
                                mIsContentsEdited = true;
                            }
                            else
                            {
                                if (!CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields))
                                {
                                    mIsImageEdited = false;
                                    mIsContentsEdited = true;
                                }
                                else
                                {
                                    mIsImageEdited = false;
                                    mIsContentsEdited = false;
                                }
                            }
                        }
                    }
                    break;
                    case CARD_EDIT_MODE.RE_RECOGNIZE_CONTACT:
                    {
                        // Query card batch
                        mIsContentsEdited = true;
                        mIsImageEdited = false;
                        mIsNewCard = false;
                        mToFocusFirstNameIfNull = false;

                        // Uses the card the caller placed in mCard; only its batch fields are
                        // added here.
                        DBManager.mBatch.querytBatchCardField(mCard);
                    }
                    break;

                    case CARD_EDIT_MODE.GENERAL:
                    default:
                    {
                        // A stored card opens unedited, so leaving without changes closes without
                        // a prompt.
                        mIsNewCard = false;
                        mIsContentsEdited = false;
                        mIsImageEdited = false;
                        mToFocusFirstNameIfNull = false;

                        if (!Card.queryCardExist(mCardID, 1))
                        {
                            Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                            this.finish();
                            return;
                        }
                        // Query card
                        mCard = DBManager.mCard.queryCompletedCard(this, mCardID);
                        // Query card batch
                        DBManager.mBatch.querytBatchCardField(mCard);
                    }
                    break;

                }
            }
        }

        // After a restore the fragment manager has re-attached the fragment, so it is reused and
        // only told the mode. On first creation a new one is added with replace, and that commit
        // runs asynchronously.
        mCardEditorFragment = (CardEditorFragment) this.getSupportFragmentManager().findFragmentById(R.id.frameLayout_CardEditorFragment);
        if (mCardEditorFragment == null)
        {
            mCardEditorFragment = CardEditorFragment.newInstance();
            mCardEditorFragment.setEditMode(mEditMode);
            this.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CardEditorFragment, mCardEditorFragment).commit();
        }
        else
        {
            mCardEditorFragment.setEditMode(mEditMode);
        }
    }

    /**
     * Runs only for configuration changes the activity handles itself instead of being recreated.
     * The fragment redraws the card image for the new screen shape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Refresh screen
        if (mCardEditorFragment != null)
        {
            mCardEditorFragment.refreshCardImage();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Any non-OK result, whatever the request code, deletes the scratch image. OK results are
     * dispatched by request code, and codes not listed are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
        {
            FileUtil.deleteFile(mTempImagePath);
        }
        else
        {
            switch (requestCode)
            {
                // Result of ImageProcessMain, which this class starts with code 1000 both from the
                // camera profile path and from a PROFILE file pick. JUDGE_CODE_ID selects what
                // happens next.
                case 1000:
                {
                    if (data != null
                            && data.hasExtra("JUDGE_CODE_ID"))
                    {
                        // The scratch file and the cached thumbnail are removed before handling
                        // any code, so the thumbnail is rebuilt from the new images.
                        int errorCode = data.getExtras().getInt("JUDGE_CODE_ID");
                        mTempImagePath = FileManager.TEMP_PATH + TEMP_IMAGE_NAME + ".jpg";
                        FileUtil.deleteFile(mTempImagePath);

                        // Delete thumbnail
                        ImageManager.deleteThumbnail(mCard.mID);

                        switch (errorCode)
                        {
                            // Code 0 means the profile image was written. The card is marked for
                            // sync, its modified time is stamped, and the profile frame is
                            // redrawn.
                            case 0:
                            {

                                Sync.updateSyncContact(mCardID, true);
                                updateModifiedAttribute(false);

                                if (mCardEditorFragment != null)
                                {
                                    mCardEditorFragment.refreshProfileFrame();
                                }

                                mIsImageEdited = true;
                            }
                            break;

                            // These codes only clear the scratch file again; the card is left
                            // unchanged.
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                            case 6:
                            {
                                FileUtil.deleteFile(mTempImagePath);
                            }
                            break;
                            // Code 3 carries recognition output for a single field. The extra
                            // keys, including the spellings CARD_DIRECTIONT and FILED, must match
                            // the sender exactly or the reads return 0.
                            case 3:
                            {
                                //Begin recognition
                                char[] charIdentData = data.getExtras().getCharArray("IDENT_RESULT");

                                if (charIdentData != null && charIdentData.length > 0)
                                {
                                    byte lang = data.getExtras().getByte("LANGUAGE");
                                    int direction = data.getExtras().getInt("CARD_DIRECTIONT");
                                    int requestField = data.getExtras().getInt("FILED");
                                    // Parse kernel result
                                    ParserUtil.PARSER_PARAM ParserParam = new ParserUtil.PARSER_PARAM();
                                    ParserParam.mUILanguage = VersionManager.getUILanguage(this);
                                    // Only a direction of 1 maps to card side 1; every other
                                    // value, including a missing one read as 0, maps to side 0.
                                    if (direction == 1)
                                        ParserParam.mCardSide = 1;
                                    else
                                        ParserParam.mCardSide = 0;
                                    ParserParam.mCardType = 1;
                                    ParserParam.mRecogLang = lang;
                                    ParserParam.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(this);
                                    ParserParam.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(this);
                                    // Parses into the existing mCard, adding to its fields. A
                                    // status of -3 means a size limit was reached, any other
                                    // non-zero status is a failure, and only 0 moves focus and
                                    // marks the contents edited.
                                    int mResultStatus = ParserUtil.parseKernelResult(this, mCard, charIdentData, ParserParam);

                                    if (mResultStatus == -3)
                                    {
                                        Toast.makeText(this, R.string.Tip_ReachFieldSizeLimitation, Toast.LENGTH_LONG).show();
                                    }
                                    else if (mResultStatus != 0)
                                    {
                                        Toast.makeText(this, R.string.Ker_sentence_RecognitionFailed, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        // Focus goes to the last entry of the field group that the
                                        // request touched. For example, requestField 7 with two
                                        // entries in group 2 gives type 7 at index 1, and an empty
                                        // group gives index -1. Unknown fields use type 0 at index
                                        // 0.
                                        int typeToFocus = 3;
                                        int indexOfFieldToFocus = 0;

                                        if (mCardEditorFragment != null)
                                        {
                                            switch (requestField)
                                            {
                                                case 0:
                                                    typeToFocus = 1;
                                                    indexOfFieldToFocus = mCard.mNormalizedFields.get(0).size() - 1;
                                                    break;
                                                case 1:
                                                    typeToFocus = 100;
                                                    // Request fields 1, 2 and 3 all point at group 3 but
                                                    // choose different focus types, 100, 4 and 5.
                                                    indexOfFieldToFocus = mCard.mNormalizedFields.get(3).size() - 1;
                                                    break;
                                                case 2:
                                                    typeToFocus = 4;
                                                    indexOfFieldToFocus = mCard.mNormalizedFields.get(3).size() - 1;
                                                    break;
                                                case 3:
                                                    typeToFocus = 5;
                                                    indexOfFieldToFocus = mCard.mNormalizedFields.get(3).size() - 1;
                                                    break;
                                                case 4:
                                                case 5:
                                                case 6:
                                                    typeToFocus = 6;
                                                    indexOfFieldToFocus = mCard.mNormalizedFields.get(1).size() - 1;
                                                    break;
                                                case 7:
                                                    typeToFocus = 7;
                                                    indexOfFieldToFocus = mCard.mNormalizedFields.get(2).size() - 1;
                                                    break;
                                                case 8:
                                                    typeToFocus = 8;
                                                    indexOfFieldToFocus = mCard.mNormalizedFields.get(5).size() - 1;
                                                    break;
                                                case 9:
                                                    typeToFocus = 3;
                                                    indexOfFieldToFocus = mCard.mNormalizedFields.get(4).size() - 1;
                                                    break;
                                                case 10:
                                                    typeToFocus = 9;
                                                    indexOfFieldToFocus = mCard.mNormalizedFields.get(6).size() - 1;
                                                    break;
                                                default:
                                                    typeToFocus = 0;
                                                    break;
                                            }

                                            mCardEditorFragment.mTypeToFocus = typeToFocus;
                                            mCardEditorFragment.mIndexOfFieldToFocus = indexOfFieldToFocus;
                                            // The focus targets are set before the reload so the
                                            // rebuilt layouts know which field to focus.
                                            mCardEditorFragment.loadFieldListLayouts();
                                        }

                                        mIsContentsEdited = true;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                break;
                // File-picker result. mAllPath lists the chosen files, and a missing or empty list
                // does nothing.
                case 2000:
                {
                    if (data == null || data.getExtras() == null)
                        break;

                    FEResult result = (FEResult) data.getSerializableExtra("FERESULT");

                    String[] files = result.mAllPath;

                    if (files != null && files.length > 0)
                    {
                        String[] paths = new String[files.length];
                        int index = 0;
                        for (String path : files)
                        {
                            String targetPath;
                            // A path ending in "png" is shrunk to fit within 1200 by 1600 and
                            // re-saved as JPG under a fresh temporary ID; any other file is passed
                            // on unchanged.
                            if (path.endsWith("png"))
                            {
                                targetPath = ImageManager.getTempCardImagePath(CardModelManager.createUniqueID(10), true);
                                Bitmap bitmap = BitmapUtil.loadBitmapAndSizeLimitByResizing(path, 1200.0F, 1600.0F);
                                BitmapUtil.saveBitmapToJPG(bitmap, targetPath);
                                paths[index++] = targetPath;
                                // The bitmap is recycled only after saveBitmapToJPG has written
                                // it.
                                bitmap.recycle();
                            }
                            else
                            {
                                paths[index++] = path;
                            }
                        }

                        // Every converted path is handed to the task, but doInBackground uses only
                        // path[0], so with several files picked only the first one is applied.
                        AsyncTask<String, Void, Boolean> changeImageTask = new ChangeImageTask();
                        changeImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paths);
                    }
                }
                break;
                // Camera result, accepted only when JUDGE_CODE_ID is 0. Mode 2 sends the photo to
                // ImageProcessMain for the profile image, and that result returns through request
                // code 1000. Mode 3 stores a card side.
                case 2003:
                {
                    if (data != null && data.hasExtra("JUDGE_CODE_ID")
                            && data.getExtras().getInt("JUDGE_CODE_ID") == 0)
                    {
                        // Delete thumbnail
                        ImageManager.deleteThumbnail(mCard.mID);

                        if (mCardEditorFragment != null)
                        {
                            int cameraMode = data.getExtras().getInt("result_camera_mode");
                            String imagePath = data.getExtras().getString("result_image_path");
                            if (cameraMode == 2)
                            {
                                // Process the captured photo into the profile image
                                ArrayList<String> mImageProcessFileList = new ArrayList<String>();
                                mImageProcessFileList.add(imagePath);
                                mImageProcessFileList.add(ImageManager.getProfileImagePath(mCard.mID));

                                ImageProcessPref pref = new ImageProcessPref(mImageProcessFileList, 1, getApplicationInfo().dataDir
                                        + File.separator);
                                Bundle extras = new Bundle();
                                extras.putSerializable("ImageProcessPref", pref);
                                Intent imageProcessIntent = new Intent();
                                imageProcessIntent.putExtras(extras);
                                imageProcessIntent.setClass(this, ImageProcessMain.class);
                                startActivityForResult(imageProcessIntent, 1000);
                            }
                            else if (cameraMode == 3)
                            {
                                // The side is taken from the file name: a name ending in Front.jpg
                                // is the front, anything else the rear. Rect fields for that side
                                // are removed because they belong to the image being replaced.
                                if (imagePath.endsWith("Front.jpg"))
                                {
                                    // Delete rectangle fields
                                    CardModelManager.removeRectFields(mCard.mNormalizedFields, true);
                                    CardEditorFragment.mIsFrontImage = true;
                                }
                                else
                                {
                                    CardEditorFragment.mIsFrontImage = false;
                                    // Delete rectangle fields
                                    CardModelManager.removeRectFields(mCard.mNormalizedFields, false);
                                    String frontPath = ImageManager.getCardImagePath(mCard.mID, true);
                                    // Without a front image, the rear image becomes the front one
                                    if (!FileUtil.isFileExists(frontPath))
                                    {
                                        CardEditorFragment.mIsFrontImage = true;
                                        // A rear photo taken while no front image exists is
                                        // renamed to the front path, so a card never has a rear
                                        // image without a front one.
                                        FileUtil.renameFile(ImageManager.getCardImagePath(mCard.mID, false), frontPath);
                                    }
                                }
                                updateModifiedAttribute(false);
                                if (mCardEditorFragment != null)
                                {
                                    mCardEditorFragment.refreshCardImage();
                                }
                                // Both sides are flagged for image sync, since the rename above
                                // may have turned a rear image into the front.
                                Sync.updateSyncContactImage(mCardID, true);
                                Sync.updateSyncContactImage(mCardID, false);
                            }
                        }
                        // Set for every accepted camera result, even when no fragment is attached
                        // to redraw.
                        mIsImageEdited = true;
                    }
                }
                break;
                // The note text replaces the first entry of field group 11, which is created first
                // when empty; this is the same group the e-signature extra fills.
                case 9003:
                {
                    String note_content = data.getExtras()
                            .getString("note_content");
                    if (mCard.mNormalizedFields.get(11).size() == 0)
                    {
                        mCard.mNormalizedFields.get(11).add(
                                CardModelManager.createDefaultNormalizedField(11));
                    }

                    mCard.mNormalizedFields.get(11).get(0).mValue = note_content;
                    mIsContentsEdited = true;
                }
                break;
                // Replaces the card's groups with the selection. Groups 2 and 3, which the code
                // treats as favorite and unverified, are kept when the old list had them. Every
                // group gets its name filled by GroupManager.updateGroupName.
                case 9022:
                {
                    if (data != null &&
                            data.hasExtra("category_id_list"))
                    {
                        mIsContentsEdited = true;

                        ArrayList<Integer> selectedGroups = data.getIntegerArrayListExtra("category_id_list");
                        ArrayList<GroupModel> newGroups = new ArrayList<>();
                        GroupModel groupModel;

                        // Keep Favorite status if it is set
                        if (CardModelManager.isFavorite(mCard.mGroups))
                        {
                            groupModel = new GroupModel();
                            groupModel.mID = 2;
                            GroupManager.updateGroupName(this, groupModel);
                            newGroups.add(groupModel);
                        }

                        // Keep Unverified status if it is set
                        if (CardModelManager.isUnverified(mCard.mGroups))
                        {
                            groupModel = new GroupModel();
                            groupModel.mID = 3;
                            GroupManager.updateGroupName(this, groupModel);
                            newGroups.add(groupModel);
                        }

                        // Add new selected groups
                        for (int id : selectedGroups)
                        {
                            groupModel = new GroupModel();
                            groupModel.mID = id;
                            GroupManager.updateGroupName(this, groupModel);
                            newGroups.add(groupModel);
                        }

                        // The old list is cleared only after the favorite and unverified checks
                        // have read it.
                        mCard.mGroups.clear();
                        mCard.mGroups.addAll(newGroups);
                        if (mCardEditorFragment != null)
                        {
                            mCardEditorFragment.loadFieldListLayouts();
                        }
                    }
                }
                break;
            }
        }

    }

    /**
     * Copies a picked image into place off the main thread behind a spinner that cannot be
     * cancelled. It returns true only when a front or rear image was stored; the PROFILE branch
     * always returns false and instead leaves an ImageProcessMain intent for onPostExecute to
     * start.
     */
    private class ChangeImageTask extends AsyncTask<String, Void, Boolean>
    {
        private ProgressDialog mProgressDialog = null;
        private Intent mIntent = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(CardEditorActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... path)
        {
            // Reuses the same scratch path as the request-code-1000 handler and clears it, so a
            // failed copy cannot leave a stale image there.
            mTempImagePath = FileManager.TEMP_PATH + TEMP_IMAGE_NAME + ".jpg";
            FileUtil.deleteFile(mTempImagePath);

            // Delete thumbnail
            ImageManager.deleteThumbnail(mCard.mID);
            boolean result = true;
            // A rear image picked for a card with no front image is stored as the front instead,
            // matching the camera path.
            if (mFileExplorerResultType == FILE_EXPLORER_RESULT_TYPE.REAR_IMAGE)
            {
                if (!FileUtil.isFileExists(ImageManager.getCardImagePath(mCard.mID, true)))
                    mFileExplorerResultType = FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE;
            }

            switch (mFileExplorerResultType)
            {
                case FILE_EXPLORER_RESULT_TYPE.REAR_IMAGE:
                    // The first copy to the scratch file acts as a check that the source can be
                    // read and resized. The rear image itself is then copied from the original
                    // path, while the front branch below copies from the scratch file.
                    if (FileUtil.copyFileForResize(path[0], mTempImagePath))
                    {
                        mCardEditorFragment.mIsFrontImage = false;

                        // Delete rectangle fields
                        CardModelManager.removeRectFields(mCard.mNormalizedFields, false);

                        final String targetPath = ImageManager.getCardImagePath(mCard.mID, false);
                        FileUtil.deleteFile(targetPath);

                        // Save image
                        if (FileUtil.copyFileForResize(path[0], targetPath))
                        {
                            // Stamps the modified time and marks the rear image for sync; this
                            // runs on the pool thread, including its database write.
                            updateModifiedAttribute(false);
                            Sync.updateSyncContactImage(mCardID, false);
                            mIsImageEdited = true;
                        }
                        else
                        {
                            result = false;
                        }
                    }
                    else
                    {
                        result = false;
                    }

                    break;
                case FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE:
                    if (FileUtil.copyFileForResize(path[0], mTempImagePath))
                    {
                        mCardEditorFragment.mIsFrontImage = true;

                        // Delete rectangle fields
                        CardModelManager.removeRectFields(mCard.mNormalizedFields, true);

                        final String targetPath = ImageManager.getCardImagePath(mCard.mID, true);
                        FileUtil.deleteFile(targetPath);

                        // Save image
                        if (FileUtil.copyFileForResize(mTempImagePath, targetPath))
                        {
                            updateModifiedAttribute(false);
                            Sync.updateSyncContactImage(mCardID, true);
                            mIsImageEdited = true;
                        }
                        else
                        {
                            result = false;
                        }
                    }
                    else
                    {
                        result = false;
                    }

                    break;
                case FILE_EXPLORER_RESULT_TYPE.PROFILE:
                    // Nothing is stored here for a profile image. The scratch copy and the profile
                    // path become the input and output list for ImageProcessMain, which
                    // onPostExecute starts with request code 1000.
                    if (FileUtil.copyFileForResize(path[0], mTempImagePath))
                    {
                        ArrayList<String> mImageProcessFileList = new ArrayList<String>();
                        mImageProcessFileList.add(mTempImagePath);
                        mImageProcessFileList.add(ImageManager.getProfileImagePath(mCard.mID));

                        ImageProcessPref pref = new ImageProcessPref(mImageProcessFileList, 1, getApplicationInfo().dataDir
                                + File.separator);
                        Bundle extras = new Bundle();
                        extras.putSerializable("ImageProcessPref", pref);
                        Sync.updateSyncContact(mCardID, true);
                        mIntent = new Intent();
                        mIntent.putExtras(extras);
                        mIntent.setClass(CardEditorActivity.this, ImageProcessMain.class);
                    }
                    // Always false, so onPostExecute never redraws the card image for a profile
                    // pick.
                    result = false;
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }

        /**
         * Runs on the main thread. The dialog is dismissed only while the activity is not
         * finishing, and the switch reads mFileExplorerResultType after doInBackground may have
         * changed it from rear to front.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (mProgressDialog != null && mProgressDialog.isShowing()
                    && !CardEditorActivity.this.isFinishing())
            {
                mProgressDialog.dismiss();
            }

            switch (mFileExplorerResultType)
            {
                case FILE_EXPLORER_RESULT_TYPE.REAR_IMAGE:
                case FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE:
                    if (result && mCardEditorFragment != null)
                    {
                        mCardEditorFragment.refreshCardImage();
                        mCardEditorFragment.refreshProfileFrame();
                    }
                    break;
                case FILE_EXPLORER_RESULT_TYPE.PROFILE:
                    if (mIntent != null)
                        startActivityForResult(mIntent, 1000);
                    break;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Back goes through finishAsking unless a finishSaving save is running. In that case the key
     * is reported as not handled and super is not called, and images are deleted for a stored card
     * whose row no longer exists.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (mIsSaving == false)
                {
                    finishAsking();
                    return true;
                }
                else
                {
                    if (!mIsNewCard && !Card.queryCardExist(mCardID, 1))
                    {
                        ImageManager.deleteCardAllImage(mCard.mID);
                    }
                    return false;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Chooses among four exits. A stored card emptied by the user asks whether to delete it.
     * Otherwise the card closes cancelled when it is new and empty, or stored and unedited. A
     * stored card with only image edits reports a modification and closes with RESULT_OK.
     * Everything else, meaning a new card with content or a stored card with content edits, asks
     * whether to save.
     */
    public void finishAsking()
    {
        boolean isEmptyCard = CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields);
        if (!mIsNewCard && isEmptyCard)
        {
            // The dialog cannot be dismissed without a choice. Delete removes the row, sync record
            // and images, then broadcasts the ID under card_deleted.
            new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.Tip_AskDeleteCardOrNot)
                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            DBManager.mCard.deleteCompletedCard(mCard.mID);
                            Sync.deleteSyncContact(mCard.mID);
                            ImageManager.deleteCardAllImage(mCard.mID);
                            Intent intent = new Intent();
                            intent.putExtra(INTENT_ID_RETURN_TO_MAIN, true);
                            setResult(RESULT_OK, intent);
                            String[] deletedCardIDs = new String[] { mCard.mID };
                            Intent updateIntent = new Intent();
                            updateIntent.setAction("com.zenvetia.update");
                            updateIntent.putExtra("card_deleted", deletedCardIDs);
                            sendBroadcast(updateIntent);
                            finish();
                        }
                    }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancel keeps the emptied card open, but if its row has vanished in the
                    // meantime, its images are removed and the user is told.
                    if (!Card.queryCardExist(mCard.mID, 1))
                    {
                        ImageManager.deleteCardAllImage(mCard.mID);
                        Toast.makeText(CardEditorActivity.this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }).show();
        }
        else if ((mIsNewCard || (!mIsContentsEdited && !mIsImageEdited)) && !(mIsNewCard && !isEmptyCard))
        {
            // A new card has no row yet, so the existence check applies only to stored cards.
            if (!mIsNewCard && !Card.queryCardExist(mCard.mID, 1))
            {
                ImageManager.deleteCardAllImage(mCard.mID);
                Toast.makeText(CardEditorActivity.this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (!mIsNewCard && !mIsContentsEdited && mIsImageEdited)
        {
            // Only image files changed, and those were written directly to disk when picked, so no
            // save is needed; the broadcast tells listeners the card was modified.
            if (Card.queryCardExist(mCard.mID, 1))
            {
                String[] modifiedCardIDs = new String[] { mCard.mID };
                Intent updateIntent = new Intent();
                updateIntent.setAction("com.zenvetia.update");
                updateIntent.putExtra("card_modified", modifiedCardIDs);
                sendBroadcast(updateIntent);
            }
            else
            {
                ImageManager.deleteCardAllImage(mCard.mID);
                Toast.makeText(CardEditorActivity.this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }
            setResult(RESULT_OK);
            finish();
        }
        else
        {
            new AlertDialog.Builder(this).setCancelable(true)
                    .setMessage(R.string.Tip_AskSaveRevisionOrNot)
                    .setPositiveButton(R.string.Data_Save, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // A new card without a license is blocked when GetCount returns zero
                            // or less, and the lite warning is shown instead of saving. Stored
                            // cards are never blocked by this check.
                            int mobileCardCount = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(),
                                    1);

                            if (mIsNewCard && !ProtectionUtil.checkLicense(CardEditorActivity.this)
                                    && mobileCardCount <= 0)
                            {
                                VersionManager.showDialogLiteWarning(CardEditorActivity.this, false);
                            }
                            else
                            {
                                // Filter first
                                CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);

                                // Remove unverified group
                                int index = -1;
                                // The loop keeps the index of the last group with ID 3, so only
                                // that one entry is removed.
                                for (int i = 0; i < mCard.mGroups.size(); i++)
                                {
                                    if (mCard.mGroups.get(i).mID == 3)
                                        index = i;
                                }
                                if (index >= 0)
                                {
                                    mCard.mGroups.remove(index);
                                }

                                SaveCardTask mSaveCardTask = new SaveCardTask();
                                mSaveCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }).setNegativeButton(R.string.Data_DoNotSave, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Discarding a new card deletes the images written for it while editing; for a
                    // stored card, images are deleted only if its row no longer exists.
                    if (mIsNewCard)
                    {
                        ImageManager.deleteCardImage(mCard.mID, true);
                        ImageManager.deleteCardImage(mCard.mID, false);
                        ImageManager.deleteProfileImage(mCard.mID);
                        ImageManager.deleteThumbnail(mCard.mID);
                    }
                    else
                    {
                        if (!Card.queryCardExist(mCard.mID, 1))
                        {
                            ImageManager.deleteCardAllImage(mCard.mID);
                            Toast.makeText(CardEditorActivity.this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }).show();
        }
    }

    /**
     * Saves without asking. An empty card is refused with a dialog that changes nothing. Otherwise
     * the same license gate and clean-up as the save button run, and mIsSaving is set so the back
     * key does not reopen finishAsking while the task runs.
     */
    public void finishSaving()
    {
        if (CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields))
        {
            new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.Tip_CanNotSaveWithoutContent)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // do nothing
                        }
                    }).show();
        }
        else
        {
            int mobileCardCount = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);

            if (mIsNewCard && !ProtectionUtil.checkLicense(this) && mobileCardCount <= 0)
            {
                VersionManager.showDialogLiteWarning(this, false);
            }
            else
            {
                // Filter first
                CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);

                // Remove unverified group
                int index = -1;
                for (int i = 0; i < mCard.mGroups.size(); i++)
                {
                    if (mCard.mGroups.get(i).mID == 3)
                        index = i;
                }
                if (index >= 0)
                {
                    mCard.mGroups.remove(index);
                }

                mIsSaving = true;
                SaveCardTask mSaveCardTask = new SaveCardTask();
                mSaveCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Persists mCard on a pool thread and then always finishes the activity with RESULT_OK.
     * onPreExecute and onPostExecute run on the main thread and bracket the work with a spinner
     * that cannot be cancelled, plus a keep-screen-on flag on the SyncService activity window when
     * one exists.
     */
    public class SaveCardTask extends AsyncTask<Void, Integer, Object>
    {
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if (SyncService.getActivity() != null && SyncService.getActivity().getWindow() != null)
            {
                SyncService.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            mProgressDialog = new ProgressDialog(CardEditorActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Object doInBackground(Void... params)
        {
            // Brings the card's favorite membership in line with mIsFavorites: a favorite card is
            // unmarked when the flag is false, and a non-favorite card is marked when it is true.
            if (CardModelManager.isFavorite(mCard.mGroups))
            {
                if (!mIsFavorites)
                    CardModelManager.removeFavorite(mCard.mGroups);
            }
            else
            {
                if (mIsFavorites)
                    CardModelManager.addFavorite(mCard.mGroups);
            }

            Log.i("ZenveTia", "SaveCardTask mIsNewCard=" + mIsNewCard);

            // New cards are inserted with a new sync record; stored cards are updated and their
            // existing sync record is refreshed.
            if (mIsNewCard)
            {
                // Save card
                Card.insertCompletedCard(CardEditorActivity.this, mCard, false, true, false);
                Sync.insertSyncContact(mCard.mID);
            }
            else
            {
                // Save card
                Card.updateCompletedCard(CardEditorActivity.this, mCard);
                Sync.updateSyncContact(mCard.mID, false);
            }
            // Optional copy to the system contacts. exportContact returns 0 once a batch is
            // applied, and that value is stored on the card as its raw contact id; negative
            // values mean no export and are ignored. An empty
            // account name selects the true branch of the last argument.
            if (AppPreferenceManager.getExportToContact(CardEditorActivity.this))
            {
                ArrayList<String> cardID = new ArrayList<String>();
                cardID.add(mCard.mID);
                String mSelectAccountName = AppPreferenceManager.getInstance().getTargetAccountName(CardEditorActivity.this);
                int exportResult = Contact_IO.exportContact(CardEditorActivity.this, cardID, null, mSelectAccountName.length() == 0 ? true : false);
                if (exportResult >= 0)
                {
                    Log.v("taratest", "" + exportResult);
                    mCard.mRawContactID = String.valueOf(exportResult);
                    Card.updateCardRawContactID(mCardID, mCard.mRawContactID);
                }
            }

            // Uses the same update action as the delete path, but under the card_modified extra.
            String[] modifiedCardIDs = new String[] { mCard.mID };
            Intent updateIntent = new Intent();
            updateIntent.setAction("com.zenvetia.update");
            updateIntent.putExtra("card_modified", modifiedCardIDs);
            sendBroadcast(updateIntent);

            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (mProgressDialog != null && mProgressDialog.isShowing()
                    && !CardEditorActivity.this.isFinishing())
            {
                mProgressDialog.dismiss();
            }

            String[] ids = new String[mCard.mGroups.size()];
            int index = 0;
            for (GroupModel gm : mCard.mGroups)
            {
                ids[index++] = String.valueOf(gm.mID);
            }

            // Cleared before finishing, so the back key behaves normally again if the activity
            // lingers.
            mIsSaving = false;
            // When export to contacts is on and there is no license, the lite warning replaces the
            // saved message; it uses the application context because finish() follows right after.
            if (AppPreferenceManager.getExportToContact(CardEditorActivity.this)
                    && !ProtectionUtil.checkLicense(CardEditorActivity.this))
            {
                Toast.makeText(getApplicationContext(), R.string.Prot_lite_warning_detail,
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(CardEditorActivity.this, R.string.Tip_Saved, Toast.LENGTH_LONG).show();
            }

            if (SyncService.getActivity() != null && SyncService.getActivity().getWindow() != null)
            {
                SyncService.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Every save ends the editor here, whichever of finishAsking or finishSaving started
            // it.
            setResult(RESULT_OK);
            finish();

            super.onPostExecute(result);
        }
    }

    /**
     * Stamps the current UTC time on both the in-memory card and its database row (looked up by
     * mCardID), and always marks the contact for sync. With removeUnverified true, the last group
     * with ID 3 is removed and the groups are rewritten; every call in this class passes false.
     */
    void updateModifiedAttribute(boolean removeUnverified)
    {
        final String currentTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
                "yyyy-MM-dd'T'HH:mm:ss'Z'");
        mCard.mModifiedTime = currentTime;
        Card.updateCardModifiedTime(mCardID, currentTime);

        // Remove unverified group
        if (removeUnverified)
        {
            int index = -1;
            for (int i = 0; i < mCard.mGroups.size(); i++)
            {
                if (mCard.mGroups.get(i).mID == 3)
                    index = i;
            }
            if (index >= 0)
            {
                mCard.mGroups.remove(index);
                Card.updateGroupsOfCard(mCard, mCard.mGroups);
            }
        }
        Sync.updateSyncContact(mCardID, true);
    }
}
