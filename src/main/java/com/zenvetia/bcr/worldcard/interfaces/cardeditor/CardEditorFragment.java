/*
 * Edits one business card held in CardEditorActivity.mCard. It shows the card image with a
 * highlight over the field being edited, rebuilds a scrolling list of editable rows, and opens
 * dialogs and other activities for images, notes, dates, countries, phonetic names, categories and
 * export accounts. loadFieldListLayouts builds every row from mCard.mNormalizedFields and packs
 * each view's list index, entry position and data slot into its view ID; watchers and listeners
 * decode that ID to write edits back into the same model and set the host's edited flags.
 * LoadCardImageTask decodes the image off the main thread, and its completion refreshes the
 * profile row and re-applies the highlight for mFocusFieldID. Results of the started activities
 * return to the host activity under the request codes used here.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.TopSheet;
import com.zenvetia.bcr.worldcard.interfaces.setting.InfoDetailsAdapter;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.CameraUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.camerav2api.CameraV2Activity;
import com.zenvetia.fileexplorer.FEPref;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Expects its host to be a CardEditorActivity: nearly every method casts mActivity to it or reads
 * its static mCard, so any other host fails at the first such cast. State that must outlive a list
 * rebuild, such as the focus target, the focused view ID and the country dialog choices, is kept
 * in fields here, because loadFieldListLayouts discards and recreates every row view.
 */
public class CardEditorFragment extends Fragment {

    private static final String TAG = "CardEditorFragment";
    /**
     * Side of the card currently rendered: true for the front image, false for the rear. It is
     * static, so all instances and the turn-over button read one value. onCreateView resets it to
     * true. Focusing a field whose source is the other side flips it and reloads the image, and
     * the crop action uses it to pick the side the crop screen opens on.
     */
    public static boolean mIsFrontImage = true;

    /**
     * Multipliers that pack three indices and a flag into one view ID in calcViewID: list index
     * times 1,000,000, entry position times 10,000, data slot times 100, plus 1 when the view
     * edits mValue instead of mData. Entry position and data slot must stay below 100 to decode
     * correctly. For example, list 4, entry 1, slot 2 without the flag gives 4,010,200.
     */
    private static final int INDEX_MULTIPLE_FIELDS_POSITION = 1000000;
    private static final int INDEX_MULTIPLE_FIELD_POSITION = 10000;
    private static final int INDEX_MULTIPLE_DATA_POSITION = 100;
    /**
     * Pseudo data slots for views that are not per-slot text boxes: 52 marks a single-value entry
     * box, 51 a subtype spinner and 50 a remove button. They decode through getDataPosition like
     * real slots, so a real data slot with the same number would produce an identical ID.
     */
    private static final int FIELD_ID = 52;
    private static final int SPINNER_ID = 51;
    private static final int REMOVE_BUTTON_ID = 50;

    // Card image height relative to the screen height in portrait.
    private static final float CARD_IMAGE_HEIGHT_RATIO = 0.33f;

    private int mEditMode = 0;
    /**
     * Target render size of the card image in pixels. calcCardImageSize sets it from the screen
     * and the orientation. LoadCardImageTask shrinks the height to the toolbar height when there
     * is no front image in portrait. The same values then size mFieldImage and set the decode
     * sampling.
     */
    private float CARD_IMAGE_WIDTH;
    private float CARD_IMAGE_HEIGHT;
    /**
     * Last bitmap handed to mFieldImage; onDestroy recycles it.
     */
    private Bitmap mImageBitmap = null;
    private LayoutInflater mLayoutInflater;
    /**
     * Profile and turn-over row, re-inflated on every loadFieldListLayouts call. onResume and
     * refreshProfileFrame look up the turn-over button inside it, so both rely on a list build
     * having run first.
     */
    private LinearLayout mProfileFrame;
    /**
     * Static so that the static ExportAccountFragment can rewrite the account and group labels
     * after the user picks an account. Both labels are assigned only while the export section is
     * built, that is, only when mEditMode is not 0.
     */
    private static TextView mAccountNameTextView;
    private static TextView mAccountGroupTextView;
    private LinearLayout mCardFieldListLayout;
    private ImageView mImageViewFavorites;
    private RelativeLayout mRelativeLayoutToolBar;
    private CardFieldImage mFieldImage;

    /**
     * Choices carried across the chained country dialogs. mWhichCountry is the index picked in the
     * last list shown. mWhichCountryArea is -1 when that pick came from the frequent-country list,
     * or holds the parsed area value when a second-level list was shown.
     * showCountryDisplayLanguageDialog reads both to choose the matching name and code tables.
     */
    private int mWhichCountry = 0;
    private int mWhichCountryArea = 0;

    private Activity mActivity;
    private View mRootView;

    /**
     * True while tips are queued or on screen. loadFieldListLayouts skips every requestFocus call
     * while it is set, so no field grabs focus under the tips.
     */
    private boolean isTipsShowing = false;
    /**
     * Entry to focus on the next rebuild. mTypeToFocus is compared with field types (0 means none)
     * and mIndexOfFieldToFocus with the entry position inside its list. They live here because
     * every rebuild recreates the views and loses their focus.
     */
    public int mTypeToFocus = 0;
    public int mIndexOfFieldToFocus = 0;
    /**
     * View ID of the field that last gained focus, or -1 for none. LoadCardImageTask reads it
     * after each image load to re-apply the highlight.
     */
    public int mFocusFieldID = -1;

    /**
     * Drop-down of more actions. In its click handler, positions 0 to 3 map to note, crop, change
     * card image and delete.
     */
    private TopSheet mTopSheet;

    /**
     * Sets the edit mode. Any mode other than 0 shows the export section, mode 3 disables the export switch.
     *
     * @param editMode
     */
    public void setEditMode(int editMode) {
        mEditMode = editMode;
    }

    public static synchronized CardEditorFragment newInstance() {
        return (new CardEditorFragment());
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. It returns 0 when the resource
     * is missing, so landscape sizing then subtracts nothing for the status bar.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Card image width & height would be used to be min scale size of image render.
     *
     * @param aOrientationConfig
     */
    private void calcCardImageSize(int aOrientationConfig) {
        // Portrait uses the full screen width and a third of the height; for example 1080 x 2400
        // gives 1080 x 792. Landscape takes half the width minus two margins, and the height minus
        // toolbar, status bar and two margins; a width of 2400 with margin 16 gives 1200 - 32 =
        // 1168. Any other orientation value leaves the previous size unchanged.
        switch (aOrientationConfig) {
            case Configuration.ORIENTATION_PORTRAIT:
                CARD_IMAGE_WIDTH = (float) mActivity.getResources().getDisplayMetrics().widthPixels; // screen width
                CARD_IMAGE_HEIGHT = (float) mActivity.getResources().getDisplayMetrics().heightPixels * CARD_IMAGE_HEIGHT_RATIO; // screen height
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                int margin = (int) mActivity.getResources().getDimension(R.dimen.margin_default_normal);
                // The division by 2 is integer division done before the cast, so an odd width
                // rounds down.
                CARD_IMAGE_WIDTH = (float) (mActivity.getResources().getDisplayMetrics().widthPixels / 2 - margin * 2); // split screen by 1/2
                CARD_IMAGE_HEIGHT = (float) mActivity.getResources().getDisplayMetrics().heightPixels
                        - mActivity.getResources().getDimension(R.dimen.height_toolbar)
                        - getStatusBarHeight() - margin * 2; // screen height - toolbar height - status bar height - margin * 2
                break;
        }

    }

    /**
     * Switches the two frames between stacked (portrait) and side by side (landscape). In
     * landscape both frames get weight 1, so each takes half the width, plus a top padding equal
     * to the toolbar height so their content starts below the toolbar; only the first frame gets
     * margins. Does nothing before onCreateView has set mRootView.
     */
    private void setLayoutContainer(int aOrientationConfig) {

        if (mRootView != null) {
            int padding = 0;
            int orientation = 0;
            float weight = 0f;
            int margin = 0;

            LinearLayout linearLayoutContenier = mRootView.findViewById(R.id.linearLayout_Container);
            FrameLayout frameLayout1 = mRootView.findViewById(R.id.frameLayout_Frame1);
            FrameLayout frameLayout2 = mRootView.findViewById(R.id.frameLayout_Frame2);
            switch (aOrientationConfig) {
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = LinearLayout.VERTICAL;
                    weight = 0;
                    // Use 0 to make container fit frame
                    margin = 0;
                    padding = 0;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    padding = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
                    orientation = LinearLayout.HORIZONTAL;
                    weight = 1;
                    margin = (int) mActivity.getResources().getDimension(R.dimen.margin_default_normal);
                    break;
            }

            // Set subLinearLayout Orientation
            if (linearLayoutContenier != null) {
                linearLayoutContenier.setOrientation(orientation);
            }

            // Frame1 & Frame2 would be used to be split screen container.
            if (frameLayout1 != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, weight);

                params.setMargins(margin, margin, margin, margin);
                frameLayout1.setPadding(0, padding, 0, 0);
                frameLayout1.setLayoutParams(params);
            }
            if (frameLayout2 != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
                params.setMargins(0, 0, 0, 0);

                frameLayout2.setPadding(0, padding, 0, 0);
                frameLayout2.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every later Activity call in this class goes through this reference, including the casts
        // to CardEditorActivity.
        mActivity = activity;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a card nothing is built: no image load, no rows and no profile row. onResume
        // then skips the image tips because it checks the card too.
        if (CardEditorActivity.mCard == null) {
            return;
        }

        // Computed before the list is built so that the first build skips focus requests while
        // tips are pending. onResume clears the first-open flags as it queues tips, so this
        // prediction must run before onResume.
        isTipsShowing = willTipsShow();

        //Layout Configuration
        int orientation = mActivity.getResources().getConfiguration().orientation;
        setLayoutContainer(orientation);

        // The image load only starts here. loadFieldListLayouts below finishes on the main thread
        // before the task's onPostExecute can run, so mProfileFrame exists when that callback
        // calls refreshProfileFrame.
        refreshCardImage();

        loadFieldListLayouts();

        // Only ever sets the favorites flag here; clearing it is left to the favorites button
        // toggle in onCreateView.
        if (Card.queryCardExist(CardEditorActivity.mCard.mID, 2)) {
            CardEditorActivity.mIsFavorites = true;
        }
        refreshFavoritesTag();

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only the containers are re-laid out here; the card image size is recomputed on the next
        // refreshCardImage.
        super.onConfigurationChanged(newConfig);

        //Layout Configuration
        setLayoutContainer(newConfig.orientation);

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mLayoutInflater = inflater;
        // A new view always starts on the front side, whatever side an earlier instance left in
        // the static flag.
        mIsFrontImage = true;
        mRootView = inflater.inflate(R.layout.fragment_cardeditor, container, false);

        mFieldImage = mRootView.findViewById(R.id.card_editor_image);
        // mFieldImage starts with the portrait size formula; refreshCardImage later recomputes the
        // size for the actual orientation.
        mFieldImage.setCenterImage(true, false);
        CARD_IMAGE_WIDTH = (float) mActivity.getResources().getDisplayMetrics().widthPixels;
        CARD_IMAGE_HEIGHT = (float) mActivity.getResources().getDisplayMetrics().heightPixels * CARD_IMAGE_HEIGHT_RATIO;

        mCardFieldListLayout = mRootView.findViewById(R.id.linearLayout_FieldList);

        mImageViewFavorites = mRootView.findViewById(R.id.imageView_FavoritesButton);
        FrameLayout fbFavorites = mRootView.findViewById(R.id.frameLayout_FavoritesButton);
        fbFavorites.setVisibility(View.VISIBLE);
        fbFavorites.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                // Toggles the static favorites flag after marking the card edited, so the change
                // is saved together with the other edits.
                CardEditorActivity.mIsFavorites = !CardEditorActivity.mIsFavorites;
                refreshFavoritesTag();
            }
        });

        // Back and save both defer to the host activity, which decides whether to ask before
        // leaving or to store the card.
        FrameLayout btnBack = mRootView.findViewById(R.id.frameLayout_BackButton);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((CardEditorActivity) mActivity).finishAsking();
            }
        });

        FrameLayout btnSave = mRootView.findViewById(R.id.frameLayout_SaveButton);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((CardEditorActivity) mActivity).finishSaving();
            }
        });

        // MoreAction
        mTopSheet = new TopSheet(mActivity, mLayoutInflater
                , new int[]{R.drawable.selector_sheet_item_note, R.drawable.selector_sheet_item_crop
                , R.drawable.selector_sheet_item_change_cardimage, R.drawable.selector_sheet_item_delete
        }
                , new int[]{R.string.Com_FieldType_Note, R.string.Data_Crop, R.string.Data_ChangeCardImage, R.string.Data_Delete
        }, 3, new AdapterView.OnItemClickListener() {

            // Handles the more-actions sheet, whose icon array and label array are parallel, one
            // entry per position: 0 note, 1 crop, 2 change card image, 3 delete. After any
            // position the sheet is dismissed if it is still showing.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    // Note
                    case 0:
                        // The note is the first entry of normalized list 11, and an empty list
                        // leaves it blank. NoteActivity is started in edit mode 1, and the edited
                        // note returns to the host activity under request code 9003.
                        String note = "";
                        if (CardEditorActivity.mCard.mNormalizedFields.get(11).size() > 0)
                            note =
                                    CardEditorActivity.mCard.mNormalizedFields.get(11).get(0).mValue;

                        Intent tNoteIntent = new Intent(mActivity, NoteActivity.class);
                        tNoteIntent.putExtra("edit_mode", 1);
                        tNoteIntent.putExtra("note_content", note);
                        mActivity.startActivityForResult(tNoteIntent, 9003);
                        break;
                    // Crop Picture
                    case 1:
                        // Cropping requires a front image on disk. The front and rear paths are
                        // both passed, even when the rear file does not exist.
                        if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
                            ArrayList<String> cardsPath = new ArrayList<>();
                            cardsPath.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true));
                            cardsPath.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false));

                            //Set resource for res id in value file.
                            ArrayList<Byte> allRecongnizeIDList =
                                    CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);

                            //Set Front
                            byte frontLanID = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, false);

                            // A recognition language stored on the card overrides the preference;
                            // Byte.valueOf parses the stored text as a decimal number.
                            if(StringUtil.isValid(CardEditorActivity.mCard.mFrontRecognizedLang)) {
                                frontLanID = Byte.valueOf(CardEditorActivity.mCard.mFrontRecognizedLang);
                            }

                            // The chosen ID must be one of those the app version supports;
                            // otherwise it falls back to kernel ID 3.
                            boolean existArray = false;
                            for (int i = 0; i < allRecongnizeIDList.size(); i++) {
                                if (frontLanID == allRecongnizeIDList.get(i)) {
                                    existArray = true;
                                    break;
                                }
                            }
                            if (!existArray)
                                frontLanID = 3;

                            //Set Back
                            byte backLanID = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, true);

                            // The rear side follows the same rule: the card's stored value wins
                            // over the preference, and an unsupported ID falls back to 3.
                            if(StringUtil.isValid(CardEditorActivity.mCard.mRearRecognizedLang)) {
                                backLanID = Byte.valueOf(CardEditorActivity.mCard.mRearRecognizedLang);
                            }

                            boolean existRearArray = false;
                            for (int i = 0; i < allRecongnizeIDList.size(); i++) {
                                if (backLanID == allRecongnizeIDList.get(i)) {
                                    existRearArray = true;
                                    break;
                                }
                            }

                            if (!existRearArray)
                                backLanID = 3;

                            // The side index 0 or 1 selects which side the crop screen opens on,
                            // following mIsFrontImage. The crop result returns to the host under
                            // request code 1000.
                            ImageProcessPref pref = new ImageProcessPref(
                                    cardsPath,
                                    CardModelManager
                                            .getRecognitionLanguageResIDsFromLanguageKernelIDs(allRecongnizeIDList),   //Set resource for res id in value file.
                                    allRecongnizeIDList,       //Set dataset for kernel use.
                                    2,
                                    (byte) AppPreferenceManager.getInstance().getExportLang(mActivity),
                                    frontLanID,
                                    CardModelManager.getResIDFromKernelID(frontLanID),
                                    FileManager.PRIVATE_ROOT_PATH,
                                    mIsFrontImage ? 0 : 1,          //first display side will be by current viewing
                                    backLanID,
                                    CardModelManager.getResIDFromKernelID(backLanID));  // last two for two sides image.
                            Intent intent = new Intent();
                            Bundle cameraPref = new Bundle();
                            cameraPref.putSerializable("ImageProcessPref", pref);
                            intent.putExtras(cameraPref);
                            intent.setClass(mActivity, ImageProcessMain.class);
                            mActivity.startActivityForResult(intent, 1000);
                        } else {
                            Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Change Card Image
                    case 2:
                        // Changing the image needs at least one side on disk. The current side's
                        // name, Front or Back, becomes the file-name suffix passed to
                        // showSelectCardImageDialog.
                        if (!FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))
                                && !FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))) {
                            Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();

                        } else { // have image, change it directly.
                            String side = mIsFrontImage ? "Front" : "Back";
                            showSelectCardImageDialog(side);
                        }
                        break;

                    case 3:
                        // A card judged empty is deleted at once without asking; otherwise the
                        // user must confirm. Both paths delete the database record, its sync
                        // record and all images, broadcast the deleted ID in a one-element array,
                        // set return_to_main on the result and finish the activity.
                        if (CardModelManager.isEmptyCard(CardEditorActivity.mCard.mID,
                                CardEditorActivity.mCard.mNormalizedFields)) {
                            DBManager.mCard.deleteCompletedCard(CardEditorActivity.mCard.mID);
                            DBManager.mSync.deleteSyncContact(CardEditorActivity.mCard.mID);
                            ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);

                            String[] selectCards = {CardEditorActivity.mCard.mID};
                            Intent intent = new Intent();
                            intent.setAction("com.zenvetia.update");
                            intent.putExtra("card_deleted", selectCards);
                            mActivity.sendBroadcast(intent);

                            Intent output = new Intent();
                            output.putExtra("return_to_main", true);
                            mActivity.setResult(Activity.RESULT_OK, output);
                            mActivity.finish();
                        } else {
                            new android.app.AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setMessage(R.string.Tip_AskDeleteCardOrNot)
                                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DBManager.mCard.deleteCompletedCard(CardEditorActivity.mCard.mID);
                                            DBManager.mSync.deleteSyncContact(CardEditorActivity.mCard.mID);
                                            ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);

                                            Intent output = new Intent();
                                            output.putExtra("return_to_main", true);
                                            mActivity.setResult(Activity.RESULT_OK, output);

                                            String[] selectCards = {CardEditorActivity.mCard.mID};
                                            Intent intent = new Intent();
                                            intent.setAction("com.zenvetia.update");
                                            intent.putExtra("card_deleted", selectCards);
                                            mActivity.sendBroadcast(intent);
                                            mActivity.finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On cancel, a stored card that no longer exists under
                                            // status 1 (deleted meanwhile) has its images removed.
                                            // A new card is not stored yet and keeps its images.
                                            if (!((CardEditorActivity) mActivity).mIsNewCard
                                                    && !DBManager.mCard.queryCardExist(CardEditorActivity.mCard.mID, 1)) {
                                                ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);
                                                Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }).show();
                        }
                        break;
                }
                // Runs after every position, including the ones that just started another
                // activity.
                if (mTopSheet != null && mTopSheet.isShowing()) {
                    mTopSheet.dismiss();
                }
            }
        });

        mRelativeLayoutToolBar = mRootView.findViewById(R.id.relativeLayout_ToolBar);
        // The toolbar starts transparent. LoadCardImageTask makes it opaque when there is no front
        // image or in landscape.
        mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
        FrameLayout btnOther = mRootView.findViewById(R.id.frameLayout_OtherButton);
        btnOther.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The sheet is anchored to the toolbar.
                mTopSheet.show(mRelativeLayoutToolBar, 0);
            }
        });
        return mRootView;
    }

    /**
     * Does nothing before onCreateView has found the favorites image view.
     */
    private void refreshFavoritesTag() {
        if (mImageViewFavorites != null) {
            mImageViewFavorites
                    .setBackgroundResource(CardEditorActivity.mIsFavorites ? R.drawable.selector_toolbar_button_favorites_checked
                            : R.drawable.selector_toolbar_button_favorites_unchecked);
        }
    }

    /**
     * Whether a tip will be shown on this page.
     */
    private boolean willTipsShow() {
        // Uses the same conditions as onResume but only reads the first-open flags, so it can
        // predict tips before onResume clears them. At most one image tip can apply (front
        // missing; rear missing; both present), and the general first-open tip can add to it.
        boolean hasTips = false;

        if (mActivity != null && ((CardEditorActivity) mActivity).mCard != null) {
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddFrontImage(mActivity)
                    && !FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true))) {
                hasTips = true;
            } else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddRearImage(mActivity)
                    && FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true))
                    && !FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, false))) {
                hasTips = true;
            } else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithTurnOverButton(mActivity)
                    && FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true))
                    && FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, false))) {
                hasTips = true;
            }

            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditor(mActivity)) {
                hasTips = true;
            }
        }
        return hasTips;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Three parallel lists hold the title, message and target view ID of each tip, so every
        // tip must add to all three at the same index.
        ArrayList<String> tipsTitleArray = new ArrayList<>();
        ArrayList<String> tipsMessageArray = new ArrayList<>();
        ArrayList<Integer> tipsViewIDArray = new ArrayList<>();

        // Card Editor : Add Front CardImage
        // Card Editor : Add Rear CardImage
        // Card Editor : Turn Over Image
        if (((CardEditorActivity) mActivity).mCard != null && ((CardEditorActivity) mActivity).mCard.mID != null) {
            // At most one of the three image tips is queued, chosen by which card sides exist on
            // disk. Each flag is cleared as soon as its tip is queued, so a tip is offered once
            // even if the fragment is gone before the delayed post runs.
            String id = ((CardEditorActivity) mActivity).mCard.mID;

            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddFrontImage(mActivity)
                    && !FileUtil.isFileExists(ImageManager.getCardImagePath(id, true))) {
                tipsTitleArray.add(getString(R.string.Tip_title_cardeditor_add_frontimage));
                tipsMessageArray.add(getString(R.string.Tip_content_cardeditor_add_frontimage));
                // Relies on mProfileFrame from an earlier loadFieldListLayouts call. The tip
                // targets the turn-over button by its view ID.
                FrameLayout frameLayoutTurnOver = mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton);
                tipsViewIDArray.add(frameLayoutTurnOver.getId());

                AppPreferenceManager.getInstance().setIsFirstOpenCardEditorWithAddFrontImage(mActivity, false);
            } else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddRearImage(mActivity)
                    && FileUtil.isFileExists(ImageManager.getCardImagePath(id, true))
                    && !FileUtil.isFileExists(ImageManager.getCardImagePath(id, false))) {
                tipsTitleArray.add(getString(R.string.Tip_title_cardeditor_add_rearimage));
                tipsMessageArray.add(getString(R.string.Tip_content_cardeditor_add_rearimage));
                FrameLayout frameLayoutTurnOver = mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton);
                tipsViewIDArray.add(frameLayoutTurnOver.getId());

                AppPreferenceManager.getInstance().setIsFirstOpenCardEditorWithAddRearImage(mActivity, false);
            } else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithTurnOverButton(mActivity)
                    && FileUtil.isFileExists(ImageManager.getCardImagePath(id, true))
                    && FileUtil.isFileExists(ImageManager.getCardImagePath(id, false))) {

                tipsTitleArray.add(getString(R.string.Tip_title_cardeditor_turnover_image));
                tipsMessageArray.add(getString(R.string.Tip_content_cardeditor_turnover_image));
                FrameLayout frameLayoutTurnOver = mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton);
                tipsViewIDArray.add(frameLayoutTurnOver.getId());
                AppPreferenceManager.getInstance().setIsFirstOpenCardEditorWithTurnOverButton(mActivity, false);
            }
        }

        // Card Editor : Card Image More
        if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditor(mActivity)) {
            tipsTitleArray.add(getString(R.string.Tip_title_cardeditor_more));
            tipsMessageArray.add(getString(R.string.Tip_content_cardeditor_more));
            tipsViewIDArray.add(R.id.frameLayout_OtherButton);

            AppPreferenceManager.getInstance().setIsFirstOpenCardEditor(mActivity, false);
        }


        // Reset first, so a resume that queues no tips lets the next rebuild request focus again.
        isTipsShowing = false;
        if (tipsTitleArray.size() > 0) {
            isTipsShowing = true;

            Handler handler = new Handler();

            // Deferred by 50 ms, then skipped if the fragment is no longer added by then.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    boolean isAdded = isAdded();

                    if (isAdded) {
                        // Orientation is locked while tips show, so their target views stay in
                        // place. The click_tips message from the tips manager unlocks it and
                        // clears isTipsShowing, which lets later rebuilds request focus again.
                        lockOrientation();
                        TipsManager tipsManager = new TipsManager(new Handler() {

                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == R.id.click_tips) {
                                    unlockOrientation();
                                    isTipsShowing = false;
                                }
                                super.handleMessage(msg);
                            }

                        });
                        // One window per queued tip, each circling its target view with a dismiss
                        // button; play starts the queued windows.
                        for (int i = 0; i < tipsTitleArray.size(); i++) {
                            TipsWindow tipsWindow = new TipsWindow(mActivity);

                            tipsWindow.setTitle(tipsTitleArray.get(i));
                            tipsWindow.setDescription(tipsMessageArray.get(i));

                            tipsWindow.setMainTarget(new ViewTarget(tipsViewIDArray.get(i), mActivity));
                            tipsWindow.setMainTargetVisible(true);
                            tipsWindow.setButtonDismiss(true);

                            tipsWindow.setDrawType(FocusRegionType.CIRCLE);

                            tipsManager.add(tipsWindow);
                        }
                        tipsManager.play();
                    }

                }
            }, 50);

        }
    }

    /**
     * Set card editor image and control touch listener.
     * If aShowRect = true, view will move to specified location,
     * otherwise, view will be hidden.
     *
     * @param aShowRect,image type rect location for image
     */
    private void showClipCorner(boolean aShowRect, final boolean aIsFrontImage, final Rect aFiledRect) {
        if (aShowRect) {
            if (aFiledRect != null) {
                // The view may not be laid out yet, for example right after refreshCardImage
                // changed its size. The move therefore waits for a layout pass with a positive
                // height. The listener then removes itself, using the pre-API-16 method name on
                // older devices, so the move happens once per call.
                ViewTreeObserver vto = mFieldImage.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int viewHeight = mFieldImage.getHeight();

                        // Wait until the image view has been laid out.
                        if (viewHeight > 0)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mFieldImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            } else {
                                mFieldImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            boolean isPortrait = (mActivity.getResources().getConfiguration().orientation
                                    == Configuration.ORIENTATION_PORTRAIT);
                            mFieldImage.moveToLocation(aIsFrontImage,
                                    aFiledRect,
                                    isPortrait);
                        }
                    }

                });
                // The view becomes visible immediately, before the deferred move runs.
                mFieldImage.setVisibility(View.VISIBLE);
            } else { // No location rect, reset the image.

                mFieldImage.resetImageAndCleanHighLine();
            }
        } else {

            mFieldImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {

        if (mImageBitmap != null) {
            mImageBitmap.recycle();
        }

        super.onDestroy();
    }

    /**
     * A remove button's ID carries the list index and the entry position, with slot 50 and the
     * flag set. That entry object is removed from its list and the list is rebuilt, which shifts
     * the positions, and so the IDs, of all later entries.
     */
    private View.OnClickListener mRemoveButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View aView) {
            ArrayList<CardFieldModel> fields = CardEditorActivity.mCard.mNormalizedFields
                    .get(getFieldsPosition(aView.getId()));
            fields.remove(fields.get(getFieldPosition(aView.getId())));
            // The keyboard is hidden because the focused view may be one the rebuild is about to
            // remove.
            hideKeyboard(aView);

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;
            loadFieldListLayouts();
        }

    };

    /**
     * An add row's ID is calcViewID(listIndex, 0, 0, true), so only the list index matters here.
     * For example, list 6 gives 6,000,001, which decodes back to 6. The new default entry comes
     * from CardModelManager for that list index.
     */
    private View.OnClickListener mAddButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View aView) {
            ArrayList<CardFieldModel> fields = CardEditorActivity.mCard.mNormalizedFields
                    .get(getFieldsPosition(aView.getId()));
            CardFieldModel newField = CardModelManager.createDefaultNormalizedField(getFieldsPosition(aView.getId()));
            if (getFieldsPosition(aView.getId()) == 4) {
                // Address: preset the default country code and country name.
                newField.mData[5] = StringUtil.filterNull(AddressUtil.getDefaultCountryCode(mActivity));
                newField.mData[4] =
                        StringUtil.filterNull(AddressUtil.queryCountryNameByCode(mActivity, newField.mData[5], -1));
            }
            fields.add(newField);
            // Date fields open a picker, so they are not focused.
            if (newField.mType == 10
                    || newField.mType == 104) {
                hideKeyboard(aView);

                //Clear to focus previous field and recover field to store focus type or index.
                mTypeToFocus = 0;
                mIndexOfFieldToFocus = 0;
            } else {
                // The new entry is last, so the next rebuild focuses it. A list that had 2 entries
                // now has 3, and mIndexOfFieldToFocus becomes 2.
                mTypeToFocus = newField.mType;
                mIndexOfFieldToFocus = fields.size() - 1;
            }

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;
            loadFieldListLayouts();
        }
    };

    /**
     * Spinner IDs carry the list index and entry position. The selected spinner position indexes
     * the cached subtype list for the entry's type, whose order is the order the adapter was built
     * from in loadFieldListLayouts; the matching mSubTypeID becomes the entry's subtype.
     */
    private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> aAdapterView, View aView, int aPosition,
                                   long aID) {
            ArrayList<CardFieldModel> fields = CardEditorActivity.mCard.mNormalizedFields
                    .get(getFieldsPosition(aAdapterView.getId()));
            CardFieldModel field = fields.get(getFieldPosition(aAdapterView.getId()));
            ArrayList<CardFieldSubTypeItem> arraySubTypeItems = getSubTypeItems(field.mType, false);
            field.mSubtype = arraySubTypeItems.get(aPosition).mSubTypeID;

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;

        }

        @Override
        public void onNothingSelected(AdapterView<?> aAdapterView) {
        }

    };

    /**
     * Opens the dialog-based editors for name phonetics, company phonetics, address country and
     * dates, and records which entry to refocus. The fields mYear, mMonth and mDayOfMonth belong
     * to this single listener instance, are shared by all date views, and are reloaded from the
     * touched entry on each touch.
     */
    private View.OnTouchListener mEditTextTouchListener = new View.OnTouchListener() {

        Calendar mCalendar;
        int mYear, mMonth, mDayOfMonth;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields
                    .get(getFieldsPosition(v.getId())).get(getFieldPosition(v.getId()));
            int dataPos = getDataPosition(v.getId());
            int lang = VersionManager.getUILanguage(mActivity);

            // ACTION_DOWN returns true for presses that will open a dialog, so the EditText does
            // not start its own editing; the dialog opens on ACTION_UP. Types without a case here
            // fall through to the focus bookkeeping below and then return false. Every other
            // action, such as a move, is ignored.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Consume the press on fields that open a dialog.
                    switch (field.mType) {
                        case 1:
                            return (lang == 3 || lang == 2) && (dataPos == 5 || dataPos == 7);
                        case 3:
                            return dataPos == 4;
                        case 10:
                            return true;
                        case 100:
                            return (lang == 3 || lang == 2) && dataPos == 2;
                        case 104:
                            return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    return false;
            }

            // The focus target is recorded so that a rebuild caused by a dialog, such as the
            // country choice, restores focus to this entry. Date entries clear it instead, because
            // a date is picked, not typed.
            if (field.mType != 10
                    && field.mType != 104) {
                mTypeToFocus = field.mType;
                mIndexOfFieldToFocus = getFieldPosition(v.getId());

            } else {
                //Hide keyboard.
                hideKeyboard(v);
                // Date could not focus when popup a dialog.
                //And clear to focus previous field and recover field to store focus type or index.
                mTypeToFocus = 0;
                mIndexOfFieldToFocus = 0;
            }

            // Slots 5 and 7 of a name entry hold the phonetic first and last name; they are paired
            // with slots 1 and 3, which supply the text the phonetics are generated from.
            switch (field.mType) {
                case 1: {  // Name: phonetic first / last name
                    if (dataPos != 5 && dataPos != 7) {
                        return false;
                    }
                    // UI language 2 offers a list of generated candidates. UI language 3 opens
                    // free input, prefilled with the stored phonetic or, when there is none, one
                    // generated from the name. Any other language consumes the touch without
                    // opening a dialog.
                    switch (lang) {
                        case 2:
                            if (dataPos == 5) {
                                showPhoneticNameDialogJapan(v, field.mData[dataPos],
                                        StringUtil.filterNull(field.mData[1]));
                            } else {
                                showPhoneticNameDialogJapan(v, field.mData[dataPos],
                                        StringUtil.filterNull(field.mData[3]));
                            }
                            break;
                        case 3:
                            if (StringUtil.isValid(field.mData[dataPos])) {
                                showPhoneticNameDialogCustom(v, field.mData[dataPos]);
                            } else if (dataPos == 5) {
                                showPhoneticNameDialogCustom(v, StringUtil.filterNull(
                                        CardModelManager.getPhonetic(mActivity,
                                                StringUtil.filterNull(field.mData[1]))));
                            } else {
                                showPhoneticNameDialogCustom(v, StringUtil.filterNull(
                                        CardModelManager.getPhonetic(mActivity,
                                                StringUtil.filterNull(field.mData[3]))));
                            }
                            break;
                    }
                    return true;
                }
                case 100: {  // Organization: company phonetic name
                    if (dataPos != 2) {
                        return false;
                    }
                    // The company phonetic in slot 2 follows the same split, generated from the
                    // company name in slot 1. For language 2 the name is first passed through
                    // getTrimCompany.
                    switch (lang) {
                        case 2:
                            String companyName = StringUtil.filterNull(field.mData[1]);
                            String oldPhonetic = field.mData[dataPos];
                            showPhoneticNameDialogJapan(v, oldPhonetic, CardModelManager.getTrimCompany(companyName));
                            break;
                        case 3:
                            if (StringUtil.isValid(field.mData[dataPos])) {
                                showPhoneticNameDialogCustom(v, field.mData[dataPos]);
                            } else {
                                showPhoneticNameDialogCustom(v,
                                        StringUtil.filterNull(CardModelManager.getPhonetic(mActivity,
                                                StringUtil.filterNull(field.mData[1]))));
                            }
                            break;
                    }
                    return true;
                }
                case 3: {    // Address: country
                    if (dataPos != 4) {
                        return false;
                    }
                    // The first list shows the frequent countries for the code in slot 5, named in
                    // the local default language. An entry whose code-table value is an integer
                    // stands for an area with a second-level list. Picking it stores that integer
                    // in mWhichCountryArea and shows the second list, and the pick there replaces
                    // mWhichCountry. Both routes end in showCountryDisplayLanguageDialog for the
                    // touched view.
                    final int uiLanguage = AddressUtil.getLocalDefaultLanguage(mActivity);
                    final String[] arrayNewDisplayCountryName = AddressUtil.getFrequentlyCountryNameTable(mActivity,
                            field.mData[5],
                            uiLanguage);

                    new AlertDialog.Builder(mActivity).setCancelable(true)
                            .setTitle(R.string.Tip_SelectCountry)
                            .setItems(arrayNewDisplayCountryName,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface aDialog, int aIndex) {
                                            // Reset to -1 so that an area chosen earlier does not
                                            // make the language dialog read the second-level
                                            // tables.
                                            mWhichCountryArea = -1;
                                            mWhichCountry = aIndex;

                                            aDialog.dismiss();
                                            int uiLanguage = AddressUtil.getLocalDefaultLanguage(mActivity);
                                            String[] displayCountryCode = AddressUtil
                                                    .getFrequentlyDisplayCountryCodeTable(mActivity,
                                                            field.mData[5],
                                                            uiLanguage);

                                            if (StringUtil
                                                    .isInteger(displayCountryCode[mWhichCountry])) {
                                                mWhichCountryArea = Integer
                                                        .valueOf(displayCountryCode[mWhichCountry]);

                                                final String[] arrayDisplaySecondCountryName = AddressUtil
                                                        .getSecondDisplayCountryNameTable(mActivity,
                                                                uiLanguage);
                                                new AlertDialog.Builder(mActivity).setCancelable(true)
                                                        .setTitle(R.string.Tip_SelectCountry)
                                                        .setItems(arrayDisplaySecondCountryName,
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(DialogInterface aDialog, int aIndex) {
                                                                        mWhichCountry = aIndex;
                                                                        showCountryDisplayLanguageDialog(v);
                                                                    }

                                                                })
                                                        .show();
                                            } else {
                                                showCountryDisplayLanguageDialog(v);
                                            }
                                        }

                                    }).show();
                    return true;
                }
                case 10:
                case 104: {  // Date picker
                    // The UTC calendar supplies today's date when the stored value does not parse,
                    // and later builds the value written back.
                    mCalendar = Calendar.getInstance();
                    mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        // Year, month and day are taken as text from the stored timestamp. The
                        // month is 1-based here and reduced by one for DatePicker, which counts
                        // months from 0; for example a stored month 03 becomes 3, then 2 in the
                        // picker.
                        mYear = Integer.valueOf(
                                DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy"));
                        mMonth = Integer.valueOf(
                                DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd'T'HH:mm:ss'Z'", "MM"));
                        mDayOfMonth = Integer.valueOf(
                                DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        mYear = mCalendar.get(Calendar.YEAR);
                        mMonth = mCalendar.get(Calendar.MONTH) + 1; // Calendar.MONTH begin from 0
                        mDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
                    }
                    final DatePicker datePicker = new DatePicker(mActivity);
                    datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);
                    // The calendar view is hidden, leaving only the spinner-style picker, on API
                    // 11 and later.
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        datePicker.setCalendarViewShown(false);
                    }

                    new AlertDialog.Builder(mActivity).setCancelable(false)
                            .setPositiveButton(R.string.Com_Button_OK,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                            mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                            mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                            ((ClearableEditText) v).setText(DateTimeUtil.convertDateToString(mCalendar.getTime(), "MM-dd"));

                                            // Assigned after setText because the text watcher on
                                            // this view copies the displayed MM-dd text into
                                            // mValue. This line then replaces it with the full
                                            // midnight UTC timestamp.
                                            field.mValue = DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy-MM-dd'T00:00:00Z'");
                                            mYear = datePicker.getYear();
                                            mMonth = datePicker.getMonth() + 1; // Calendar.MONTH begin from 0
                                            mDayOfMonth = datePicker.getDayOfMonth();
                                            ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                                        }
                                    }).setNegativeButton(R.string.Com_Button_Cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                }
                            }).setView(datePicker).show();
                    return true;
                }
                default:
                    return false;
            }
        }

    };

    /**
     * Open groups picker.
     */
    View.OnClickListener mGroupsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Passes the IDs of the card's current groups to the category picker. The choice
            // returns to the host activity under request code 9022.
            ArrayList<Integer> categoryId = new ArrayList<>();

            for (GroupModel group : CardEditorActivity.mCard.mGroups) {
                categoryId.add(group.mID);
            }

            Intent intent = new Intent(mActivity, CategoryPickerActivity.class);
            intent.putExtra("mode", 0);
            intent.putExtra("category_id_list", categoryId);
            mActivity.startActivityForResult(intent, 9022);
        }
    };

    /**
     * Show popup for choosing the country display language.
     *
     * @param aView, clicked view.
     */
    private void showCountryDisplayLanguageDialog(View aView) {

        CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields
                .get(getFieldsPosition(aView.getId())).get(getFieldPosition(aView.getId()));

        // Recovers the address entry from the view ID, then lists the supported recognition
        // languages by name. supportRecogLangTable holds the language IDs at the same positions,
        // so the picked index selects both.
        final List<Integer> supportRecogLangTable = CardModelManager.getSupportRecogLangTable(mActivity);
        final List<String> supportRecogLangName = CardModelManager.getSupportRecogLangName(mActivity, false);
        final String[] arraySupportLanguage = new String[supportRecogLangName.size()];

        for (int i = 0; i < supportRecogLangName.size(); i++) {

            arraySupportLanguage[i] = supportRecogLangName.get(i);
        }

        // Get first display country table.
        int uiLanguage = AddressUtil.getLocalDefaultLanguage(mActivity);
        // The title shows the picked country in the UI language, taken from whichever table the
        // earlier dialog used, as told by mWhichCountryArea.
        final String[] arrayDisplayFirstCountryName = (mWhichCountryArea == -1) ? AddressUtil.getFrequentlyCountryNameTable(mActivity,
                field.mData[5], uiLanguage)
                : AddressUtil.getSecondDisplayCountryNameTable(mActivity, uiLanguage);

        String title =
                String.format(mActivity.getResources().getString(R.string.Tip_SelectCountryDisplayLanguage),
                        arrayDisplayFirstCountryName[mWhichCountry]);

        new AlertDialog.Builder(mActivity).setCancelable(true)
                .setTitle(title)
                .setItems(arraySupportLanguage, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface aDialog, int aIndex) {
                        String[] arrayNewDisplayCountryName = null;
                        String[] arrayNewDisplayCountryCode = null;

                        // Names and codes are re-read in the chosen language from the same kind of
                        // table the first pick came from, so mWhichCountry points at the same
                        // country in both.
                        if (mWhichCountryArea == -1) {
                            arrayNewDisplayCountryName = AddressUtil.getFrequentlyCountryNameTable(mActivity,
                                    field.mData[5],
                                    supportRecogLangTable.get(aIndex));
                            arrayNewDisplayCountryCode = AddressUtil
                                    .getFrequentlyDisplayCountryCodeTable(mActivity,
                                            field.mData[5],
                                            supportRecogLangTable.get(aIndex));
                        } else {
                            arrayNewDisplayCountryName =
                                    AddressUtil.getSecondDisplayCountryNameTable(mActivity,
                                            supportRecogLangTable.get(aIndex));
                            arrayNewDisplayCountryCode = AddressUtil.getSecondDisplayCountryCodeTable(mActivity);
                        }

                        // Update abbreviation country code
                        AddressUtil.updateUserDefineCountryCode(mActivity,
                                arrayNewDisplayCountryCode[mWhichCountry]);

                        // Slot 4 gets the country name in the chosen language and slot 5 its code.
                        // Slot 5 still held the old code when the frequent tables above were built
                        // from it.
                        field.mData[4] = arrayNewDisplayCountryName[mWhichCountry];
                        field.mData[5] = arrayNewDisplayCountryCode[mWhichCountry];

                        // After edit country then should fill out address format ID.
                        short lang = CardModelManager.getSystemLanguageID();
                        // The address format ID is stored as text in slot 7. It is derived from
                        // slots 0 to 5, the chosen language and the system language.
                        int addressForamtID = CardModelManager.getAddressFormatID(field.mData[0],
                                field.mData[1],
                                field.mData[2],
                                field.mData[3],
                                field.mData[4],
                                field.mData[5],
                                -1,
                                supportRecogLangTable.get(aIndex),
                                lang);
                        field.mData[7] = String.valueOf(addressForamtID);

                        // If country name is null ,clean it.
                        final char uniDef = 0x0;
                        char[] charArrayForCountryUnicode = new char[128];
                        Arrays.fill(charArrayForCountryUnicode, uniDef);
                        if (!StringUtil.isValid(field.mData[4])) {
                            field.mData[4] =
                                    String.valueOf(charArrayForCountryUnicode).trim();
                        } else {
                            field.mData[4] = arrayNewDisplayCountryName[mWhichCountry];
                        }

                        ((ClearableEditText) aView).setText(arrayNewDisplayCountryName[mWhichCountry]);
                        // Clear old field list and load again for address location.
                        ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                        // The rebuild refreshes the address hints, which depend on the country
                        // code in slot 5, so they match the new country.
                        loadFieldListLayouts();
                    }

                }).show();
    }

    private void showPhoneticNameDialogCustom(final View aView,
                                              String aCustomPhonetic) {
        // Finds the entry from the view's ID. OK writes the input, null mapped to empty by
        // filterNull, into the view's data slot and shows it in the view; Cancel leaves both
        // unchanged. The dialog cannot be cancelled by tapping outside.
        final CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields
                .get(getFieldsPosition(aView.getId())).get(getFieldPosition(aView.getId()));

        final EditText inputCustomPhonetic = new EditText(mActivity);
        inputCustomPhonetic.setText(aCustomPhonetic);

        new AlertDialog.Builder(mActivity).setCancelable(false)
                .setView(inputCustomPhonetic)
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface aDialog, int aIndex) {
                        field.mData[getDataPosition(aView.getId())] = StringUtil
                                .filterNull(inputCustomPhonetic.getText().toString());
                        ((ClearableEditText) aView).setText(field.mData[getDataPosition(aView.getId())]);

                        ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                    }

                }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface aDialog, int aIndex) {
                // Do nothing here because we want to cancel event
            }

        }).show();
    }

    private void showPhoneticNameDialogJapan(final View aView,
                                             String aOldPhoneticName,
                                             String aCompanyName) {
        final CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields
                .get(getFieldsPosition(aView.getId())).get(getFieldPosition(aView.getId()));

        // Candidates arrive as one string, each ending with '|'. For example "AB|CD|" counts 2
        // separators and yields "AB" and "CD". Text after the last '|' is not added, and a string
        // without any '|' yields no candidates.
        String phoneticList = StringUtil
                .filterNull(CardModelManager.getPhoneticList(mActivity, aCompanyName)).trim();

        // Calculate the total number of phonetic candidates
        // varaible "index" contain this number.
        int index = 0;
        if (StringUtil.isValid(phoneticList)) {
            for (int i = 0; i < phoneticList.length(); i++) {
                if (phoneticList.charAt(i) == '|') {
                    index++;
                }
            }
        }

        // Set the candidate Japanese phonetic names; the first item opens the custom input.
        ArrayList<String> getPhoneticName = new ArrayList<>(index + 1);

        // Position 0 is the custom-input entry, so candidate n sits at list position n.
        getPhoneticName.add(mActivity.getResources().getString(R.string.Com_CustomPhonetic));

        if (phoneticList.length() > 0) {
            String nameExtract = "";
            for (int i = 0, chin = 0; (i < phoneticList.length()) && (chin < index); i++) {
                if (phoneticList.charAt(i) == '|') {

                    getPhoneticName.add(nameExtract);

                    chin++;
                    nameExtract = "";
                } else {
                    nameExtract = nameExtract + phoneticList.charAt(i);
                }
            }
        }

        new AlertDialog.Builder(mActivity).setCancelable(true)
                .setItems(getPhoneticName.toArray(
                        new CharSequence[getPhoneticName.size()]),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface aDialog, int aIndex) {
                                // Choosing a candidate writes it into the view's slot and shows
                                // it. Choosing position 0 opens free input prefilled with the
                                // previous phonetic, not a candidate.
                                if (aIndex != 0) {
                                    field.mData[getDataPosition(aView.getId())] = StringUtil
                                            .filterNull(getPhoneticName.get(aIndex));
                                    ((ClearableEditText) aView).setText(field.mData[getDataPosition(aView
                                            .getId())]);

                                    ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                                } else {
                                    showPhoneticNameDialogCustom(aView,
                                            StringUtil.filterNull(aOldPhoneticName));
                                }
                            }

                        })
                .show();
    }

    /**
     * Per-type cache of spinner items: six slots, filled lazily by getSubTypeItems.
     */
    ArrayList<ArrayList<CardFieldSubTypeItem>> mItemsArray = new ArrayList<>();

    /**
     * Get card contact type data
     *
     * @param aFieldType
     * @param isClear
     * @return
     */
    private ArrayList<CardFieldSubTypeItem> getSubTypeItems(int aFieldType, boolean isClear) {
        int index = -1;

        if (mItemsArray == null) {
            mItemsArray = new ArrayList<>();
        }

        // isClear drops every cached type, so all six are rebuilt on demand.
        if (isClear) {
            mItemsArray.clear();
        }

        // Creates six empty slots. Slot numbers follow the switch below, not the type values.
        if (mItemsArray.size() == 0) {
            mItemsArray = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                mItemsArray.add(new ArrayList<CardFieldSubTypeItem>());
            }
        }

        // Maps field type to cache slot: 6 to 0, 7 to 1, 9 to 2, 3 to 3, 8 to 4, 10 to 5. Any
        // other type returns a fresh empty list that is not cached.
        switch (aFieldType) {
            case 3:
                index = 3;
                break;
            case 6:
                index = 0;
                break;
            case 7:
                index = 1;
                break;
            case 8:
                index = 4;
                break;
            case 9:
                index = 2;
                break;
            case 10:
                index = 5;
                break;
        }

        // A slot is filled only while it is empty, so the items for each type are built once until
        // the cache is cleared.
        if (index != -1) {
            // Get contact field type data.
            if (mItemsArray.get(index) != null && mItemsArray.get(index).size() == 0) {
                // To prepare data.
                ArrayList<Integer> subTypeIDArray = new ArrayList<>();

                // Fixed display order of subtype IDs for each type; this order becomes the spinner
                // order.
                switch (aFieldType) {
                    case 3:
                        subTypeIDArray.add(302);
                        subTypeIDArray.add(301);
                        subTypeIDArray.add(303);
                        break;
                    case 6:
                        subTypeIDArray.add(602);
                        subTypeIDArray.add(603);
                        subTypeIDArray.add(601);
                        subTypeIDArray.add(607);
                        subTypeIDArray.add(608);
                        subTypeIDArray.add(606);
                        subTypeIDArray.add(604);
                        subTypeIDArray.add(611);
                        subTypeIDArray.add(605);
                        subTypeIDArray.add(609);
                        break;
                    case 7:
                        subTypeIDArray.add(702);
                        subTypeIDArray.add(701);
                        subTypeIDArray.add(703);
                        break;
                    case 8:
                        subTypeIDArray.add(803);
                        subTypeIDArray.add(802);
                        subTypeIDArray.add(801);
                        subTypeIDArray.add(810);
                        subTypeIDArray.add(809);
                        subTypeIDArray.add(804);
                        break;
                    case 9:
                        subTypeIDArray.add(908);
                        subTypeIDArray.add(902);
                        subTypeIDArray.add(903);
                        subTypeIDArray.add(901);
                        subTypeIDArray.add(905);
                        subTypeIDArray.add(907);
                        subTypeIDArray.add(904);
                        subTypeIDArray.add(906);
                        subTypeIDArray.add(909);
                        break;
                    case 10:
                        subTypeIDArray.add(1002);
                        subTypeIDArray.add(1003);
                        break;
                }

                // Get contact field type data
                for (int subTypeId : subTypeIDArray) {
                    String label =
                            CardModelManager.getCardFieldSubTypeString(mActivity, aFieldType, subTypeId);

                    // Subtypes without a label are skipped, and mSpinnerID is the item's position
                    // among those kept. If the first of three IDs has no label, the other two get
                    // spinner IDs 0 and 1.
                    if (StringUtil.isValid(label)) {
                        CardFieldSubTypeItem item =
                                new CardFieldSubTypeItem(mItemsArray.get(index).size(), subTypeId);
                        mItemsArray.get(index).add(item);
                    }
                }
            }
            return mItemsArray.get(index);
        }

        return new ArrayList<>();
    }

    /**
     * Writes every text change of one view straight into the model. The view's ID decodes to list,
     * entry and slot, and its flag chooses mValue (1) or mData[slot] (0). The entry is looked up
     * on each change, so the ID must still decode to an existing entry when the text changes.
     */
    private class CustomTextWatcher implements TextWatcher {

        public ClearableEditText mView;

        CustomTextWatcher(ClearableEditText aView) {
            mView = aView;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields
                    .get(getFieldsPosition(mView.getId())).get(getFieldPosition(mView.getId()));

            if (checkIsChangingValueNotData(mView.getId())) {
                field.mValue = s.toString();
            } else {
                field.mData[getDataPosition(mView.getId())] = s.toString();
            }

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * Take or choose a card image.
     *
     * @param aFileNamePostFix "Front" OR "Back".
     */
    private void showSelectCardImageDialog(final String aFileNamePostFix) {
        // Take photo launches a camera activity that writes the card ID plus the suffix and .jpg
        // into the images folder, with the rear flag set for Back; the result comes back under
        // request 2003. Choose photo first records 1 for front or 2 for back in the host's
        // mFileExplorerResultType, then opens the file explorer on DCIM for .jpg and .png files
        // under request 2000.
        CharSequence[] items = {getString(R.string.Data_TakePhoto), getString(R.string.Data_ChoosePhoto)};
        new AlertDialog.Builder(mActivity)
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case 0:
                                boolean isRearImage = false;
                                // front : default value = false
                                if (aFileNamePostFix.equals("Back"))
                                    isRearImage = true;

                                //Set resource for res id in value file.
                                ArrayList<Byte> allRecongnizeIDList =
                                        CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);

                                CameraPref pref = new CameraPref(
                                        FileManager.IMAGES_PATH,
                                        new String[]{CardEditorActivity.mCard.mID + aFileNamePostFix + ".jpg"},
                                        CardModelManager
                                                .getRecognitionLanguageResIDsFromLanguageKernelIDs(allRecongnizeIDList),   //Set resource for res id in value file.
                                        allRecongnizeIDList,
                                        (byte) 0,
                                        CardModelManager.getResIDFromKernelID((byte) 0),
                                        3,
                                        isRearImage);

                                Intent intent = new Intent();
                                Bundle cameraPref = new Bundle();
                                cameraPref.putSerializable("CAMERA_PREF", pref);
                                intent.putExtras(cameraPref);

                                // Uses the Camera2 activity when the device supports it, else the
                                // older camera activity; both receive the same preferences bundle.
                                if (CameraUtil.checkCamera2Support(mActivity)) {
                                    intent.setClass(mActivity, CameraV2Activity.class);
                                } else { //Camera 1
                                    intent.setClass(mActivity, Camera.class);
                                }

                                mActivity.startActivityForResult(intent, 2003);
                                break;
                            case 1:
                                if (aFileNamePostFix.equals("Front"))
                                    CardEditorActivity.mFileExplorerResultType = 1;
                                else
                                    CardEditorActivity.mFileExplorerResultType = 2;

                                FEPref fePref = new FEPref(1, 0, 999,
                                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(),
                                        ".jpg", ".png", com.zenvetia.fileexplorer.R.layout.mobile_file_explorer_main_layout, 0,
                                        0, R.drawable.cardviewer_sort_selector, 0, 0, 0, R.drawable.file_explorer_select_all,
                                        R.drawable.file_explorer_un_select_all, R.drawable.zoom_view_selector,
                                        R.drawable.zoom_view_open_selector, false, 2000, false, true);

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("FILE_EXPLORER_PREF", fePref);
                                Intent intent2 = new Intent();
                                intent2.putExtras(bundle);
                                intent2.setClass(mActivity, FileExplorerMainActivity.class);
                                mActivity.startActivityForResult(intent2, 2000);
                                break;

                        }
                    }
                }).show();
    }

    /**
     * Load profile image for card editor interface.
     */
    public void refreshProfileFrame() {

        // Does nothing before onCreateView and the first list build have set both fields.
        if (mLayoutInflater == null || mProfileFrame == null) {
            return;
        }

        FrameLayout frameLayoutProfileArea = mProfileFrame.findViewById(R.id.frameLayout_ProfileArea);

        // Menu items are take, crop and choose, plus delete only when a profile image exists, so
        // index 3 in the handler is reachable only then. The list is fixed when this method runs;
        // later changes show up on the next call.
        final ArrayList<String> itemStrings = new ArrayList<>();
        itemStrings.add(mActivity.getResources().getString(R.string.Data_TakePhoto));
        itemStrings.add(mActivity.getResources().getString(R.string.Data_CropPhoto));
        itemStrings.add(mActivity.getResources().getString(R.string.Data_ChoosePhoto));

        // Profile Delete Item
        if (FileUtil.isFileExists(ImageManager.getProfileImagePath(CardEditorActivity.mCard.mID))) {
            itemStrings.add(mActivity.getResources().getString(R.string.Data_Delete));
        }

        frameLayoutProfileArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder selectCategoryDialog = new AlertDialog.Builder(mActivity);
                selectCategoryDialog.setItems(
                        itemStrings.toArray(new CharSequence[itemStrings.size()]),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:

                                        // The profile photo goes to a temporary file in camera
                                        // mode 2. It returns under request 2003, the same code the
                                        // card photo uses.
                                        ArrayList<Byte> allRecongnizeIDList = CardModelManager
                                                .getRecognitionLanguageKernelIDsFromAppVersion(mActivity);
                                        CameraPref pref = new CameraPref(
                                                FileManager.TEMP_PATH,
                                                new String[]{"temp_image.jpg"},
                                                CardModelManager
                                                        .getRecognitionLanguageResIDsFromLanguageKernelIDs(allRecongnizeIDList),
                                                allRecongnizeIDList,
                                                (byte) 0,
                                                CardModelManager.getResIDFromKernelID((byte) 0),
                                                2, false);

                                        Intent tFrontIntent = new Intent();
                                        Bundle tFrontCameraPref = new Bundle();
                                        tFrontCameraPref.putSerializable("CAMERA_PREF", pref);
                                        tFrontIntent.putExtras(tFrontCameraPref);


                                        if (CameraUtil.checkCamera2Support(mActivity)) {
                                            tFrontIntent.setClass(mActivity, CameraV2Activity.class);
                                        } else { //Camera 1
                                            tFrontIntent.setClass(mActivity, Camera.class);
                                        }

                                        mActivity.startActivityForResult(
                                                tFrontIntent, 2003);

                                        break;
                                    case 1:

                                        // The profile crop starts from the front card image and
                                        // writes to the profile path. It uses mode 1 and request
                                        // 1000, which card cropping also uses.
                                        if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
                                            ArrayList<String> cardsPath = new ArrayList<>();
                                            cardsPath.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true));
                                            cardsPath.add(ImageManager.getProfileImagePath(CardEditorActivity.mCard.mID));

                                            ImageProcessPref profilePref =
                                                    new ImageProcessPref(cardsPath,
                                                            1,
                                                            mActivity.getApplicationInfo().dataDir
                                                                    + File.separator);
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("ImageProcessPref",
                                                    profilePref);
                                            Intent intentProfileClip = new Intent();
                                            intentProfileClip.putExtras(bundle);
                                            intentProfileClip.setClass(mActivity, ImageProcessMain.class);
                                            mActivity.startActivityForResult(intentProfileClip,
                                                    1000);
                                        } else {
                                            Toast.makeText(mActivity,
                                                    R.string.Tip_cardviewerMain_plz_add_card,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }

                                        break;

                                    case 2:

                                        // 0 tells the host activity that the picked file is for
                                        // the profile.
                                        CardEditorActivity.mFileExplorerResultType = 0;
                                        FEPref profileExplorerPref = new FEPref(1, 0, 999,
                                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                                                        .getPath(), ".jpg", ".png",
                                                com.zenvetia.fileexplorer.R.layout.mobile_file_explorer_main_layout,
                                                0, 0, R.drawable.cardviewer_sort_selector, 0, 0, 0,
                                                R.drawable.file_explorer_select_all,
                                                R.drawable.file_explorer_un_select_all,
                                                R.drawable.zoom_view_selector, R.drawable.zoom_view_open_selector,
                                                false, 2000, false, true);

                                        Bundle explorerpref = new Bundle();
                                        explorerpref.putSerializable(
                                                "FILE_EXPLORER_PREF",
                                                profileExplorerPref);
                                        Intent intentProfileExplorer = new Intent();
                                        intentProfileExplorer.putExtras(explorerpref);

                                        intentProfileExplorer.setClass(mActivity,
                                                FileExplorerMainActivity.class);
                                        mActivity.startActivityForResult(intentProfileExplorer,
                                                2000);

                                        break;
                                    case 3:
                                        android.app.AlertDialog.Builder profileDeleteDialog =
                                                new android.app.AlertDialog.Builder(mActivity);
                                        profileDeleteDialog.setMessage(R.string.Tip_DeleteImage)
                                                .setPositiveButton(R.string.Data_Delete,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface aDialog, int aIndex) {
                                                                // Deletes the profile image and its thumbnail,
                                                                // reloads this row so the default icon shows,
                                                                // updates the sync record for the card and marks the
                                                                // images as edited.
                                                                ImageManager.deleteProfileImage(CardEditorActivity.mCard.mID);
                                                                ImageManager.deleteThumbnail(CardEditorActivity.mCard.mID);
                                                                refreshProfileFrame();

                                                                DBManager.mSync.updateSyncContact(CardEditorActivity.mCard.mID, false);
                                                                ((CardEditorActivity) mActivity).mIsImageEdited = true;
                                                            }

                                                        })
                                                .setNegativeButton(R.string.Com_Button_Cancel, null)
                                                .setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                            @Override
                                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                // Back dismisses the dialog.
                                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                    dialog.dismiss();
                                                    return true;
                                                }
                                                // Menu and search keys are consumed.
                                                if (keyCode == KeyEvent.KEYCODE_MENU
                                                        || keyCode == KeyEvent.KEYCODE_SEARCH)
                                                {
                                                    return true;
                                                }
                                                return false;
                                            }
                                        })
                                                .show();
                                        break;
                                }
                            }
                        });
                selectCategoryDialog.show();
            }
        });

        ImageView imageViewProfile = mProfileFrame.findViewById(R.id.imageView_Profile);

        int width = (int) mActivity.getResources().getDimension(R.dimen.width_cardditor_profile); // Profile size
        int height = (int) mActivity.getResources().getDimension(R.dimen.height_cardeditor_profile);

        // Decoded at the profile dimension size. A null result, such as when there is no profile
        // image, shows the default icon.
        Bitmap bitmap = ImageManager.loadProfileImageForLayout(CardEditorActivity.mCard.mID, width, height);
        if (bitmap == null) {
            imageViewProfile.setImageResource(R.drawable.ic_no_profile_editor);  // Default_temp
        } else {
            imageViewProfile.setImageBitmap(bitmap); // Load image
        }

        FrameLayout frameLayoutTurnOver = mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton);
        final ImageView imageViewTurnOver = mProfileFrame.findViewById(R.id.imageView_TurnOverButton);

        frameLayoutTurnOver.setVisibility(View.VISIBLE);
        frameLayoutTurnOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With both sides present the button flips the side. mFocusFieldID is cleared
                // first because the reload's focus restore would otherwise switch back to the side
                // the focused field came from.
                if (FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true))
                        && FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, false))) {
                    // dual side is already.
                    CardEditorFragment.this.mFocusFieldID = -1;
                    CardEditorFragment.mIsFrontImage = !CardEditorFragment.mIsFrontImage;
                    refreshCardImage();
                } else {
                    // With only a front present the button adds a rear; with no front it adds a
                    // front and shows the add-front icon.
                    if (FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true))) {
                        // add Back side.
                        showSelectCardImageDialog("Back");
                    } else {
                        showSelectCardImageDialog("Front");
                        ImageView imageViewTurnOverButton = mProfileFrame.findViewById(R.id.imageView_TurnOverButton);

                        if (Build.VERSION.SDK_INT < 16) {
                            imageViewTurnOverButton
                                    .setBackgroundDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_frontcard_editor));
                        } else {
                            imageViewTurnOverButton
                                    .setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_frontcard_editor));
                        }
                    }
                }
            }
        });

        // The icon shows what a tap will do: turn over with two sides, add back with only a front,
        // add front otherwise.
        if (FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true))
                && FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, false))) {
            if (Build.VERSION.SDK_INT < 16) {
                imageViewTurnOver
                        .setBackgroundDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_turnover_editor));
            } else {
                imageViewTurnOver.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_turnover_editor));
            }
        } else if (FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true))) {
            if (Build.VERSION.SDK_INT < 16) {
                imageViewTurnOver
                        .setBackgroundDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_backcard_editor));
            } else {
                imageViewTurnOver
                        .setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_backcard_editor));
            }
        } else {
            if (Build.VERSION.SDK_INT < 16) {
                imageViewTurnOver
                        .setBackgroundDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_frontcard_editor));
            } else {
                imageViewTurnOver
                        .setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_frontcard_editor));
            }
        }

    }

    /**
     * Refresh card image for card editor.
     */
    public void refreshCardImage() {
        // Sizes the view for the current orientation at once, then decodes on the thread pool, so
        // several loads can overlap. Each finished load overwrites mImageBitmap with its own
        // result.
        int orientation = mActivity.getResources().getConfiguration().orientation;
        calcCardImageSize(orientation);

        if (mFieldImage != null) {
            mFieldImage.setLayoutParams(new FrameLayout.LayoutParams((int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT));
            new LoadCardImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public class LoadCardImageTask extends AsyncTask<Void, Integer, Bitmap> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            // In portrait without a readable front image, the height collapses to the toolbar
            // height, so the image area shrinks to a strip. Landscape keeps the full size for the
            // placeholder image.
            if (!FileUtil.isReadableFile(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))
                    && mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                CARD_IMAGE_HEIGHT = mActivity.getResources().getDimension(R.dimen.height_toolbar);
            } else {
                calcCardImageSize(mActivity.getResources().getConfiguration().orientation);
            }
            return ImageManager.loadCardImageForLayout(CardEditorActivity.mCard.mID, mIsFrontImage,
                    (int) CARD_IMAGE_WIDTH,
                    (int) CARD_IMAGE_HEIGHT);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            if (mFieldImage != null) {
                if (result != null) {
                    // The sampling factor is computed from the file's real dimensions against the
                    // target size and handed to mFieldImage together with the bitmap.
                    BitmapFactory.Options options = BitmapUtil
                            .getSizeOptions(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, mIsFrontImage));
                    int sampling = BitmapUtil.computeSampleSizeTwoSide(options.outWidth, options.outHeight,
                            (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);
                    mImageBitmap = result;
                    mFieldImage.initial(mActivity, mImageBitmap, sampling);
                    mFieldImage.setFrontImage(mIsFrontImage);
                } else if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // With no image in landscape, a generated no-card bitmap fills the frame. In
                    // portrait nothing is set, and the view keeps the strip height.
                    BitmapFactory.Options options = BitmapUtil
                            .getSizeOptions(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, mIsFrontImage));
                    int sampling = BitmapUtil.computeSampleSizeTwoSide(options.outWidth, options.outHeight,
                            (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);
                    mImageBitmap = ImageManager.createNoCardImage(mActivity, mActivity.getLayoutInflater());
                    mFieldImage.initial(mActivity, mImageBitmap, sampling);
                    mFieldImage.setFrontImage(mIsFrontImage);
                }

                // The size is set again because doInBackground may have changed it after
                // refreshCardImage applied the first layout parameters.
                mFieldImage.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) CARD_IMAGE_WIDTH,
                        (int) CARD_IMAGE_HEIGHT));
            }

            // Toolbar is opaque without a front image or in landscape, otherwise transparent.
            if (mRelativeLayoutToolBar != null) {
                if (!FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))
                        && !FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))
                        || mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.background_toolbar));
                } else {
                    mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                }
            }

            // The profile row is refreshed so the turn-over icon reflects sides that were added or
            // removed.
            refreshProfileFrame();

            // Restore the highlight of the focused field.
            if (mFocusFieldID != -1) {

                // Re-applies the highlight of the focused field after every load. findFieldRect
                // returns null when the ID no longer matches an entry, and then nothing is
                // highlighted.
                CardFieldModel field = findFieldRect(mFocusFieldID);
                if (field != null) {

                    Rect filedRect = field.mRect;
                    // Organization entries keep separate rects for the department (slot 4) and the
                    // job title (slot 6); every other slot uses the main rect.
                    if (field.mType == 100) {
                        int dataPosition = getDataPosition(mFocusFieldID);
                        if (dataPosition == 4) {
                            filedRect = field.mDepartmentRect;
                        } else if (dataPosition == 6) {
                            filedRect = field.mJobTitleRect;
                        }

                    }
                    // the field edit this time is different from last time, need to re-render the card image.
                    boolean changePage = false;

                    // mSource 1 forces the front and 2 the rear. If that changes the side, another
                    // load starts; because the side then already matches, that second load starts
                    // no third one.
                    if (field.mSource == 1) {
                        changePage = mIsFrontImage == false;
                        mIsFrontImage = true;
                    } else if (field.mSource == 2) {
                        changePage = mIsFrontImage == true;
                        mIsFrontImage = false;
                    }

                    if (changePage)
                        refreshCardImage();

                    if (filedRect != null) {
                        showClipCorner(true,
                                mIsFrontImage,
                                filedRect);
                    } else {
                        if (mFieldImage != null)
                            mFieldImage.resetImageAndCleanHighLine();
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    public void loadFieldListLayouts() {
        // Rebuilds the whole list from the model on each call, dropping all old views and their
        // listeners, so focus must be restored through mTypeToFocus and mIndexOfFieldToFocus.
        // Sections come in this order: picture with the profile row, one section per editable
        // list, category, other (company number and nickname), then export when mEditMode is not
        // 0.
        mCardFieldListLayout.removeAllViews();

        // Introduction Start
        FrameLayout frameSectionStart =
                (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_section_start,
                        new FrameLayout(mActivity), false);
        TextView textViewTitle = frameSectionStart.findViewById(R.id.title);
        textViewTitle.setText(mActivity.getResources().getString(R.string.Com_Picture));
        mCardFieldListLayout.addView(frameSectionStart);

        // Image area.
        mProfileFrame = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_profile,
                new LinearLayout(mActivity), false);
        // refreshProfileFrame wires the new row's listeners and turn-over icon before the row is
        // added.
        refreshProfileFrame();
        mCardFieldListLayout.addView(mProfileFrame);


        // The pending first-name focus stays set only while the card is empty; once any data
        // exists it is cleared, and this method never sets it again.
        if (((CardEditorActivity) mActivity).mToFocusFirstNameIfNull) {
            ((CardEditorActivity) mActivity).mToFocusFirstNameIfNull =
                    CardModelManager.isEmptyCard(CardEditorActivity.mCard.mID,
                            CardEditorActivity.mCard.mNormalizedFields);
        }

        // An empty card gets a default name entry, so a first-name box exists to receive focus.
        if (((CardEditorActivity) mActivity).mToFocusFirstNameIfNull) {
            if (CardEditorActivity.mCard.mNormalizedFields.get(0).size() <=
                    0) {
                CardEditorActivity.mCard.mNormalizedFields.get(0)
                        .add(CardModelManager.createDefaultNormalizedField(0));
            }
        }

        // Add card field to card field edit view.
        for (int fieldsIndex = 0; fieldsIndex < CardEditorActivity.mCard.mNormalizedFields.size();
             fieldsIndex++) {
            ArrayList<CardFieldModel> fields = CardEditorActivity.mCard.mNormalizedFields.get(fieldsIndex);
            // List position maps to a field type through CardModelManager. Types in the excluded
            // set get no section here; the company number and nickname use types 14 and 105 and
            // are built in the other section.
            int fieldType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(fieldsIndex);

            if (fieldType != 0
                    && fieldType != 11
                    && fieldType != 101
                    && fieldType != 102
                    && fieldType != 103
                    && fieldType != 12
                    && fieldType != 105
                    && fieldType != 14) {
                FrameLayout frame =
                        (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_section_start,
                                new FrameLayout(mActivity), false);
                TextView textViewFrameTitle = frame.findViewById(R.id.title);
                textViewFrameTitle
                        .setText(CardModelManager.getCardFieldTypeString(mActivity, fieldType));
                mCardFieldListLayout.addView(frame);

                for (int fieldsPosition = 0; fieldsPosition < fields.size(); fieldsPosition++) {
                    CardFieldModel field = fields.get(fieldsPosition);

                    // A sub-separator goes between consecutive entries of one list.
                    if (fieldsPosition > 0) {
                        frame =
                                (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_section_sub,
                                        new FrameLayout(mActivity), false);
                        mCardFieldListLayout.addView(frame);
                    }

                    switch (field.mType) {
                        case 1: {  // Name
                            LinearLayout nameLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_name,
                                    new LinearLayout(mActivity), false);
                            FrameLayout removeBtNameLayout =
                                    nameLayout.findViewById(R.id.frameLayout_RemoveButton);
                            removeBtNameLayout.setVisibility(View.VISIBLE);
                            // Remove button IDs use slot 50 with the flag; for example, list 0
                            // entry 0 gives 5,001.
                            removeBtNameLayout.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    REMOVE_BUTTON_ID, true));
                            removeBtNameLayout.setOnClickListener(mRemoveButtonListener);

                            final ClearableEditText prefixName =
                                    nameLayout.findViewById(R.id.editText_PrefixName);
                            // Name parts use slots 0 to 4 without the flag, so their watchers
                            // write into mData. For example, the first name of list 0 entry 1 gets
                            // ID 10,100.
                            prefixName.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    0, false));
                            prefixName.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    0, null));

                            prefixName.setText(field.mData[0]);
                            // The watcher is attached in a posted runnable that runs after this
                            // setText, so filling in the stored value does not mark the card
                            // edited. The same pattern is used for every box in this method.
                            prefixName.post(new Runnable() {

                                @Override
                                public void run() {
                                    prefixName.addTextChangedListener(new CustomTextWatcher(prefixName));
                                }
                            });
                            prefixName.setOnFocusChangeListener(mFocusChangeListener);

                            final ClearableEditText firstName =
                                    nameLayout.findViewById(R.id.editText_FirstName);
                            firstName.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    1, false));
                            firstName.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    1, null));

                            firstName.setText(field.mData[1]);
                            firstName.post(new Runnable() {

                                @Override
                                public void run() {
                                    firstName.addTextChangedListener(new CustomTextWatcher(firstName));
                                }
                            });
                            firstName.setOnFocusChangeListener(mFocusChangeListener);

                            // If need focus.
                            if ((field.mType == mTypeToFocus
                                    || ((CardEditorActivity) mActivity).mToFocusFirstNameIfNull)
                                    && !isTipsShowing && fieldsPosition == mIndexOfFieldToFocus) {
                                ((CardEditorActivity) mActivity).mToFocusFirstNameIfNull = false;
                                // The first name gets focus when this entry is the target by type
                                // and position, or when an empty card asks for it; the entry must
                                // also sit at mIndexOfFieldToFocus. The pending first-name request
                                // is cleared once granted.
                                firstName.requestFocus();
                            }

                            final ClearableEditText middleName =
                                    nameLayout.findViewById(R.id.editText_MiddleName);
                            middleName.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    2, false));
                            middleName.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    2, null));

                            middleName.setText(field.mData[2]);
                            middleName.post(new Runnable() {

                                @Override
                                public void run() {
                                    middleName.addTextChangedListener(new CustomTextWatcher(middleName));
                                }
                            });
                            middleName.setOnFocusChangeListener(mFocusChangeListener);

                            final ClearableEditText lastName =
                                    nameLayout.findViewById(R.id.editText_LastName);
                            lastName.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    3, false));
                            lastName.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    3, null));

                            lastName.setText(field.mData[3]);
                            lastName.post(new Runnable() {

                                @Override
                                public void run() {
                                    lastName.addTextChangedListener(new CustomTextWatcher(lastName));
                                }
                            });
                            lastName.setOnFocusChangeListener(mFocusChangeListener);

                            final ClearableEditText suffixName =
                                    nameLayout.findViewById(R.id.editText_SuffixName);
                            suffixName.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    4, false));
                            suffixName.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    4, null));

                            suffixName.setText(field.mData[4]);
                            suffixName.post(new Runnable() {

                                @Override
                                public void run() {
                                    suffixName.addTextChangedListener(new CustomTextWatcher(suffixName));
                                }
                            });
                            suffixName.setOnFocusChangeListener(mFocusChangeListener);

                            int lang = VersionManager.getUILanguage(mActivity);

                            final ClearableEditText firstPhoneticName =
                                    nameLayout.findViewById(R.id.editText_FirstPhoneticName);
                            // Phonetic boxes appear only for UI languages 2 and 3 and are the only
                            // name parts with the touch listener; they use slots 5 and 7.
                            if (lang != 2
                                    && lang != 3) {
                                firstPhoneticName.setVisibility(View.GONE);
                            } else {
                                firstPhoneticName.setVisibility(View.VISIBLE);
                                firstPhoneticName.setId(calcViewID(fieldsIndex, fieldsPosition,
                                        5, false));
                                firstPhoneticName.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                        field.mType,
                                        5, null));

                                firstPhoneticName.setText(field.mData[5]);
                                firstPhoneticName.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        firstPhoneticName
                                                .addTextChangedListener(new CustomTextWatcher(firstPhoneticName));
                                    }
                                });
                                firstPhoneticName.setOnTouchListener(mEditTextTouchListener);
                                firstPhoneticName.setOnFocusChangeListener(mFocusChangeListener);

                            }

                            final ClearableEditText lastPhoneticName =
                                    nameLayout.findViewById(R.id.editText_LastPhoneticName);
                            if (lang != 2
                                    && lang != 3) {
                                lastPhoneticName.setVisibility(View.GONE);
                            } else {
                                lastPhoneticName.setVisibility(View.VISIBLE);
                                lastPhoneticName.setId(calcViewID(fieldsIndex, fieldsPosition,
                                        7, false));
                                lastPhoneticName.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                        field.mType,
                                        7, null));

                                lastPhoneticName.setText(field.mData[7]);
                                lastPhoneticName.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        lastPhoneticName
                                                .addTextChangedListener(new CustomTextWatcher(lastPhoneticName));
                                    }
                                });
                                lastPhoneticName.setOnTouchListener(mEditTextTouchListener);
                                lastPhoneticName.setOnFocusChangeListener(mFocusChangeListener);
                            }

                            mCardFieldListLayout.addView(nameLayout);
                            break;
                        }
                        case 100: {  // Organization
                            LinearLayout orgLayout =
                                    (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_organization,
                                            new LinearLayout(mActivity), false);
                            FrameLayout removeBtOrgLayout =
                                    orgLayout.findViewById(R.id.frameLayout_RemoveButton);
                            removeBtOrgLayout.setVisibility(View.VISIBLE);
                            removeBtOrgLayout.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    REMOVE_BUTTON_ID, true));
                            removeBtOrgLayout.setOnClickListener(mRemoveButtonListener);

                            final ClearableEditText companyName =
                                    orgLayout.findViewById(R.id.editText_CompanyName);
                            companyName.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    1, false));
                            companyName.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    1, null));

                            companyName.setText(field.mData[1]);
                            companyName.post(new Runnable() {

                                @Override
                                public void run() {
                                    companyName.addTextChangedListener(new CustomTextWatcher(companyName));
                                }
                            });
                            companyName.setOnFocusChangeListener(mFocusChangeListener);

                            // If need focus.
                            if (mTypeToFocus == 100 && !isTipsShowing
                                    && fieldsPosition == mIndexOfFieldToFocus) {
                                // In the organization block, mTypeToFocus 100 focuses the company
                                // box, 4 the department and 5 the job title, each at the matching
                                // entry position.
                                companyName.requestFocus();
                            }

                            int lang = VersionManager.getUILanguage(mActivity);
                            final ClearableEditText companyPhoneticName =
                                    orgLayout.findViewById(R.id.editText_CompanyPhoneticName);
                            // The company phonetic box is shown only for UI language 2; for other
                            // languages it stays without an ID or listeners.
                            if (lang == 2) {
                                companyPhoneticName.setVisibility(View.VISIBLE);

                                companyPhoneticName.setId(calcViewID(fieldsIndex, fieldsPosition,
                                        2, false));
                                companyPhoneticName.setHint(CardModelManager.getCardFieldDataString(mActivity,

                                        field.mType,
                                        2, null));

                                companyPhoneticName
                                        .setText(field.mData[2]);
                                companyPhoneticName.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        companyPhoneticName
                                                .addTextChangedListener(new CustomTextWatcher(companyPhoneticName));
                                    }
                                });
                                companyPhoneticName.setOnTouchListener(mEditTextTouchListener);
                                companyPhoneticName.setOnFocusChangeListener(mFocusChangeListener);

                            } else {
                                companyPhoneticName.setVisibility(View.GONE);
                            }

                            final ClearableEditText department =
                                    orgLayout.findViewById(R.id.editText_Department);
                            department.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    4, false));
                            department.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    4, null));

                            department.setText(field.mData[4]);
                            department.post(new Runnable() {

                                @Override
                                public void run() {
                                    department.addTextChangedListener(new CustomTextWatcher(department));
                                }
                            });
                            department.setOnFocusChangeListener(mFocusChangeListener);

                            // If need focus.
                            if (mTypeToFocus == 4 && !isTipsShowing
                                    && fieldsPosition == mIndexOfFieldToFocus) {
                                department.requestFocus();
                            }

                            final ClearableEditText jobTitle = orgLayout.findViewById(R.id.editText_JobTitle);
                            jobTitle.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    6, false));
                            jobTitle.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    6, null));

                            jobTitle.setText(field.mData[6]);
                            jobTitle.post(new Runnable() {

                                @Override
                                public void run() {
                                    jobTitle.addTextChangedListener(new CustomTextWatcher(jobTitle));
                                }
                            });
                            jobTitle.setOnFocusChangeListener(mFocusChangeListener);

                            // If need focus.
                            if (mTypeToFocus == 5 && !isTipsShowing
                                    && fieldsPosition == mIndexOfFieldToFocus) {
                                jobTitle.requestFocus();
                            }

                            mCardFieldListLayout.addView(orgLayout);
                            break;
                        }
                        case 3: {  // Address
                            LinearLayout addrLayout =
                                    (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_address,
                                            new LinearLayout(mActivity), false);
                            FrameLayout removeBtAddressEntry =
                                    addrLayout.findViewById(R.id.frameLayout_RemoveButton);
                            removeBtAddressEntry.setVisibility(View.VISIBLE);
                            removeBtAddressEntry.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    REMOVE_BUTTON_ID, true));
                            removeBtAddressEntry.setOnClickListener(mRemoveButtonListener);

                            Spinner spinnerAddress =
                                    addrLayout.findViewById(R.id.spinner_SubType);
                            // Spinner IDs use slot 51 with the flag, decoded by mSpinnerListener.
                            spinnerAddress.setId(calcViewID(fieldsIndex, fieldsPosition, SPINNER_ID,
                                    true));
                            // Set Address Type
                            ArrayList<String> arrayListAddressType = new ArrayList<>();
                            // The selection stays at 0 when the stored subtype has no labelled
                            // item.
                            int itemPosition = 0;
                            // Country code is stored in field.mData[5].
                            String countryCode = field.mData[5];
                            ArrayList<CardFieldSubTypeItem> arraySubTypeItems =
                                    getSubTypeItems(field.mType, false);
                            for (CardFieldSubTypeItem item : arraySubTypeItems) {
                                if (field.mSubtype == item.mSubTypeID) {
                                    itemPosition = item.mSpinnerID;
                                }
                                arrayListAddressType.add(CardModelManager.getCardFieldSubTypeString(
                                        mActivity, field.mType,
                                        item.mSubTypeID));
                            }

                            ArrayAdapter<String> addressTypeAdapter =
                                    new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item,
                                            arrayListAddressType
                                    );
                            addressTypeAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerAddress.setAdapter(addressTypeAdapter);
                            spinnerAddress.setSelection(itemPosition);
                            // The selection listener is attached after the initial selection has been applied.
                            spinnerAddress.post(new Runnable() {

                                @Override
                                public void run() {
                                    spinnerAddress.setOnItemSelectedListener(mSpinnerListener);
                                }

                            });

                            final ClearableEditText street = addrLayout.findViewById(R.id.editText_Street);
                            street.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    0, false));
                            street.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    0, countryCode));

                            street.setText(field.mData[0]);
                            street.post(new Runnable() {

                                @Override
                                public void run() {
                                    street.addTextChangedListener(new CustomTextWatcher(street));
                                }
                            });

                            // All address boxes carry the touch listener, but only the country
                            // slot (4) opens a dialog; touching the others just records the focus
                            // target.
                            street.setOnTouchListener(mEditTextTouchListener);
                            street.setOnFocusChangeListener(mFocusChangeListener);

                            // If need focus.
                            if (field.mType == mTypeToFocus && !isTipsShowing
                                    && fieldsPosition == mIndexOfFieldToFocus) {
                                street.requestFocus();
                            }

                            final ClearableEditText city = addrLayout.findViewById(R.id.editText_City);
                            city.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    1, false));
                            city.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                    1, countryCode));

                            city.setText(field.mData[1]);
                            city.post(new Runnable() {

                                @Override
                                public void run() {
                                    city.addTextChangedListener(new CustomTextWatcher(city));
                                }
                            });

                            city.setOnTouchListener(mEditTextTouchListener);
                            city.setOnFocusChangeListener(mFocusChangeListener);

                            final ClearableEditText stateProvince =
                                    addrLayout.findViewById(R.id.editText_State);
                            stateProvince.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    2, false));
                            stateProvince.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    2, countryCode));

                            stateProvince.setText(field.mData[2]);
                            stateProvince.post(new Runnable() {

                                @Override
                                public void run() {
                                    stateProvince
                                            .addTextChangedListener(new CustomTextWatcher(stateProvince));
                                }
                            });

                            stateProvince.setOnTouchListener(mEditTextTouchListener);
                            stateProvince.setOnFocusChangeListener(mFocusChangeListener);

                            final ClearableEditText country =
                                    addrLayout.findViewById(R.id.editText_Country);
                            // The country uses slot 4 and the postal code slot 3, although the
                            // country box comes first on screen.
                            country.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    4, false));
                            country.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    4, countryCode));

                            country.setText(field.mData[4]);
                            country.post(new Runnable() {

                                @Override
                                public void run() {
                                    country.addTextChangedListener(new CustomTextWatcher(country));
                                }
                            });
                            country.setOnTouchListener(mEditTextTouchListener);
                            country.setOnFocusChangeListener(mFocusChangeListener);

                            final ClearableEditText postalCode =
                                    addrLayout.findViewById(R.id.editText_PostalCode);
                            postalCode.setId(calcViewID(fieldsIndex, fieldsPosition,
                                    3, false));
                            postalCode.setHint(CardModelManager.getCardFieldDataString(mActivity,
                                    field.mType,
                                    3, countryCode));

                            postalCode.setText(field.mData[3]);
                            postalCode.post(new Runnable() {

                                @Override
                                public void run() {
                                    postalCode.addTextChangedListener(new CustomTextWatcher(postalCode));
                                }
                            });
                            postalCode.setOnTouchListener(mEditTextTouchListener);
                            postalCode.setOnFocusChangeListener(mFocusChangeListener);

                            mCardFieldListLayout.addView(addrLayout);
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10: {
                            LinearLayout entryLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry,
                                    new LinearLayout(mActivity), false);

                            FrameLayout removeBt = entryLayout.findViewById(R.id.frameLayout_RemoveButton);
                            removeBt.setVisibility(View.VISIBLE);
                            removeBt.setId(calcViewID(fieldsIndex, fieldsPosition, REMOVE_BUTTON_ID, true));
                            removeBt.setOnClickListener(mRemoveButtonListener);

                            Spinner spinner = entryLayout.findViewById(R.id.spinner_SubType);
                            spinner.setId(calcViewID(fieldsIndex, fieldsPosition, SPINNER_ID, true));
                            int selectIndex = 0;
                            ArrayList<String> arrayListItems = new ArrayList<>();
                            // Items come from the list's type, not from the entry's own type.
                            ArrayList<CardFieldSubTypeItem> arraySubTypeItems =
                                    getSubTypeItems(fieldType, false);
                            for (CardFieldSubTypeItem item : arraySubTypeItems) {
                                if (field.mSubtype == item.mSubTypeID) {
                                    selectIndex = item.mSpinnerID;
                                }
                                arrayListItems.add(CardModelManager.getCardFieldSubTypeString(mActivity,
                                        field.mType,
                                        item.mSubTypeID));
                            }

                            ArrayAdapter<String> labelsAdapter = new ArrayAdapter<>(mActivity,
                                    android.R.layout.simple_spinner_item, arrayListItems);
                            labelsAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(labelsAdapter);
                            spinner.setSelection(selectIndex);
                            // The selection listener is attached after the initial selection has been applied.
                            spinner.post(new Runnable() {

                                @Override
                                public void run() {
                                    spinner.setOnItemSelectedListener(mSpinnerListener);
                                }

                            });

                            final ClearableEditText value = entryLayout.findViewById(R.id.editText_Value);
                            // Single-value boxes use slot 52 with the flag, so their watcher
                            // writes mValue; for example, list 6 entry 2 gives 6,025,201.
                            value.setId(calcViewID(fieldsIndex, fieldsPosition, FIELD_ID, true));
                            value.setHint(CardModelManager.getCardFieldTypeString(mActivity, field.mType));
                            switch (fieldType) {
                                case 6:
                                    value.setInputType(InputType.TYPE_CLASS_PHONE);
                                    value.setText(field.mValue);
                                    break;
                                case 7:
                                case 9:
                                    value.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                                            | InputType.TYPE_CLASS_TEXT);
                                    value.setText(field.mValue);
                                    break;
                                case 8:
                                    value.setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_URI);
                                    value.setText(field.mValue);
                                    break;
                                case 10:
                                    // Dates are shown in viewer format and cannot be typed because
                                    // the key listener is null; the touch listener's picker is the
                                    // only editor.
                                    value.setText(DateTimeUtil.convertViewerDateToString(field.mValue));
                                    value.setKeyListener(null);
                                    break;
                                default:
                                    value.setText(field.mValue);
                                    break;
                            }
                            value.post(new Runnable() {

                                @Override
                                public void run() {
                                    value.addTextChangedListener(new CustomTextWatcher(value));
                                }
                            });

                            value.setOnTouchListener(mEditTextTouchListener);

                            value.setOnFocusChangeListener(mFocusChangeListener);
                            // If need focus.
                            if (field.mType != 10 && field.mType == mTypeToFocus
                                    && !isTipsShowing && fieldsPosition == mIndexOfFieldToFocus) {
                                // Date entries are never auto-focused, since this check excludes
                                // type 10 and the 104 block has no focus request.
                                value.requestFocus();
                            }

                            mCardFieldListLayout.addView(entryLayout);
                            break;
                        }
                        case 104: {
                            LinearLayout entryLayoutSingleText = (LinearLayout) mLayoutInflater
                                    .inflate(R.layout.item_cardeditor_entry_singletext, new LinearLayout(mActivity),
                                            false);

                            FrameLayout frameLRemoveButton =
                                    entryLayoutSingleText.findViewById(R.id.frameLayout_RemoveButton);
                            frameLRemoveButton.setVisibility(View.VISIBLE);
                            frameLRemoveButton.setId(calcViewID(
                                    fieldsIndex, fieldsPosition, REMOVE_BUTTON_ID, true
                            ));
                            frameLRemoveButton.setOnClickListener(mRemoveButtonListener);

                            final ClearableEditText valueTextNicknameNote =
                                    entryLayoutSingleText.findViewById(R.id.editText_Value);
                            valueTextNicknameNote.setId(calcViewID(
                                    fieldsIndex, fieldsPosition, FIELD_ID, true
                            ));
                            valueTextNicknameNote.setHint(CardModelManager.getCardFieldTypeString(mActivity,
                                    field.mType));
                            // The box is multi-line only when the entry's type is 11.
                            valueTextNicknameNote.setSingleLine(field.mType != 11);

                            switch (fieldType) {
                                case 104:
                                    valueTextNicknameNote.setText(DateTimeUtil
                                            .convertViewerDateToString(field.mValue));
                                    // Both branches set a null key listener, so no entry in this
                                    // block accepts typing.
                                    valueTextNicknameNote.setKeyListener(null);
                                    break;
                                default:
                                    valueTextNicknameNote.setText(field.mValue);
                                    valueTextNicknameNote.setKeyListener(null);
                                    break;
                            }

                            valueTextNicknameNote.post(new Runnable() {

                                @Override
                                public void run() {
                                    valueTextNicknameNote.addTextChangedListener(new CustomTextWatcher(valueTextNicknameNote));
                                }
                            });

                            valueTextNicknameNote.setOnTouchListener(mEditTextTouchListener);

                            mCardFieldListLayout.addView(entryLayoutSingleText);
                            break;
                        }
                    }

                }

                // When amount of attack reaches upper limit , add button should remove.
                if (fields.size() < CardModelManager.getMaxNumberOfCardField(fieldType)) {
                    // The add row appears while the list is below its type's maximum; when the
                    // list already has entries, a separator comes first.
                    if (fields.size() > 0) {
                        frame =
                                (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_section_sub,
                                        new FrameLayout(mActivity), false);
                        mCardFieldListLayout.addView(frame);
                    }

                    LinearLayout entryLayout =
                            (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_additem,
                                    new LinearLayout(mActivity), false);
                    // Add row ID is calcViewID(listIndex, 0, 0, true), which mAddButtonListener
                    // decodes back to the list index.
                    entryLayout.setId(calcViewID(fieldsIndex, 0, 0, true));
                    entryLayout.setOnClickListener(mAddButtonListener);

                    TextView textViewAdd = entryLayout.findViewById(R.id.textView_AddItem);
                    textViewAdd.setText(mActivity.getResources().getString(R.string.Data_Add)
                            + CardModelManager.getCardFieldTypeString(mActivity, fieldType));
                    mCardFieldListLayout.addView(entryLayout);
                }

                // Every listed section closes with an end frame, whether or not the add row is
                // shown.
                frame =
                        (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_section_end,
                                new FrameLayout(mActivity), false);
                mCardFieldListLayout.addView(frame);
            }

        }

        // Category start
        FrameLayout frame =
                (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_section_start,
                        new FrameLayout(mActivity), false);
        textViewTitle = frame.findViewById(R.id.title);
        textViewTitle.setText(mActivity.getResources().getString(R.string.Com_Category));
        mCardFieldListLayout.addView(frame);
        // Category item
        {

            // Both the whole row and its chevron button open the category picker.
            LinearLayout layoutCategory = (LinearLayout) mLayoutInflater
                    .inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
            layoutCategory.setOnClickListener(mGroupsOnClickListener);

            // Avatar
            FrameLayout frameLayoutGroupsAvatarArea =
                    layoutCategory.findViewById(R.id.frameLayout_Avatar);
            frameLayoutGroupsAvatarArea.setVisibility(View.GONE);

            // Text
            TextView textGroupsText = layoutCategory.findViewById(R.id.textView_Text);
            String groupName = "";

            // Group 2 is left out of the shown names. The other groups are joined with a comma and
            // space after updateGroupName refreshes their mNameExt.
            for (GroupModel group : CardEditorActivity.mCard.mGroups) {
                if (group.mID != 2) {
                    GroupManager.updateGroupName(mActivity, group);
                    if (StringUtil.isValid(groupName)) {
                        groupName += ", ";
                    }
                    groupName += group.mNameExt;
                }
            }

            textGroupsText.setText(groupName);

            ImageView imageViewArrowButton =
                    layoutCategory.findViewById(R.id.imageView_ActionIcon);

            // Devices before API 16 need the older background setter.
            if (Build.VERSION.SDK_INT < 16) {
                imageViewArrowButton
                        .setBackgroundDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
            } else {

                imageViewArrowButton
                        .setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
            }

            // Implement a button to open group picker.
            FrameLayout frameLayoutGroupsButton =
                    layoutCategory.findViewById(R.id.frameLayout_ActionButton);
            frameLayoutGroupsButton.setVisibility(View.VISIBLE);
            frameLayoutGroupsButton.setOnClickListener(mGroupsOnClickListener);
            mCardFieldListLayout.addView(layoutCategory);
        }
        // Category end

        // Introduction Start
        frame =
                (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_section_start,
                        new FrameLayout(mActivity), false);
        textViewTitle = frame.findViewById(R.id.title);
        textViewTitle
                .setText(mActivity.getResources().getString(R.string.Com_FieldType_Other));
        mCardFieldListLayout.addView(frame);
        // Introduction item
        {
            // Add other data
            LinearLayout entryLayout;
            // Company Number
            if (CardEditorActivity.mCard.mNormalizedFields.get(10).size()
                    == 0)
                CardEditorActivity.mCard.mNormalizedFields.get(10)
                        .add(CardModelManager.createDefaultNormalizedField(10));
            // The company number is given one entry when its list is empty, and its remove button
            // is INVISIBLE, which keeps the row's spacing while hiding it.
            entryLayout =
                    (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_singletext,
                            new LinearLayout(mActivity), false);

            FrameLayout frameLayoutRemoveButtonCompanyNumber =
                    entryLayout.findViewById(R.id.frameLayout_RemoveButton);
            frameLayoutRemoveButtonCompanyNumber.setVisibility(View.INVISIBLE);

            final ClearableEditText valueTextCompanyNumber =
                    entryLayout.findViewById(R.id.editText_Value);
            // ID calcViewID(10, 0, 0, true) is 10,000,001: slot 0 with the flag, so the watcher
            // writes mValue of list 10 entry 0. findFieldRect matches single values only with slot
            // 52, so focusing this box finds no field and highlights nothing.
            valueTextCompanyNumber.setId(
                    calcViewID(10, 0, 0, true));
            valueTextCompanyNumber
                    .setHint(CardModelManager.getCardFieldTypeString(mActivity, 14));
            valueTextCompanyNumber.setSingleLine(true);
            valueTextCompanyNumber.setText(CardEditorActivity.mCard.mNormalizedFields.get(10)
                    .get(0).mValue);
            valueTextCompanyNumber.post(new Runnable() {

                @Override
                public void run() {
                    valueTextCompanyNumber.addTextChangedListener(new CustomTextWatcher(valueTextCompanyNumber));
                }
            });
            valueTextCompanyNumber.setOnTouchListener(mEditTextTouchListener);
            valueTextCompanyNumber.setOnFocusChangeListener(mFocusChangeListener);
            mCardFieldListLayout.addView(entryLayout);

            frame =
                    (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_section_sub,
                            new FrameLayout(mActivity), false);
            mCardFieldListLayout.addView(frame);

            // Nickname
            if (CardEditorActivity.mCard.mNormalizedFields.get(9).size() == 0)
                CardEditorActivity.mCard.mNormalizedFields.get(9)
                        .add(CardModelManager.createDefaultNormalizedField(9));
            entryLayout =
                    (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_singletext,
                            new LinearLayout(mActivity), false);
            FrameLayout frameLayoutRemove = entryLayout.findViewById(R.id.frameLayout_RemoveButton);
            frameLayoutRemove.setVisibility(View.INVISIBLE);

            final ClearableEditText valueTextNickname = entryLayout.findViewById(R.id.editText_Value);
            // The nickname uses list 9 entry 0, ID 9,000,001, with the same scheme; it has no
            // focus listener.
            valueTextNickname.setId(
                    calcViewID(9, 0, 0, true));
            valueTextNickname
                    .setHint(CardModelManager.getCardFieldTypeString(mActivity, 105));
            valueTextNickname.setSingleLine(true);
            valueTextNickname.setText(CardEditorActivity.mCard.mNormalizedFields.get(9).get(0).mValue);
            valueTextNickname.post(new Runnable() {

                @Override
                public void run() {
                    valueTextNickname.addTextChangedListener(new CustomTextWatcher(valueTextNickname));
                }
            });
            valueTextNickname.setOnTouchListener(mEditTextTouchListener);
            mCardFieldListLayout.addView(entryLayout);
        }
        // Introduction end

        if (mEditMode != 0) {
            // Export To Contact Start
            LinearLayout exportLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_export
                    , new FrameLayout(mActivity)
                    , false);

            // The account row opens ExportAccountFragment, which rewrites the static labels
            // assigned below.
            LinearLayout linearLayoutAccountArea = exportLayout.findViewById(R.id.account_change);
            linearLayoutAccountArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ExportAccountFragment().show(mActivity.getFragmentManager(), "export_account");
                }
            });

            textViewTitle = exportLayout.findViewById(R.id.title);
            textViewTitle
                    .setText(mActivity.getResources().getString(R.string.Com_FieldType_Export));
            // Export To Contact item

            String strAccountName = AppPreferenceManager.getInstance().getTargetAccountName(mActivity);
            // An empty account name is shown as the local phone contacts.
            if (strAccountName.length() == 0) {
                strAccountName = mActivity.getResources().getString(R.string.Com_PhoneContacts);
            }
            mAccountNameTextView = exportLayout.findViewById(R.id.account_name);
            mAccountNameTextView.setText(strAccountName);

            String strAccountGroup = AppPreferenceManager.getInstance().getTargetAccountCategory(mActivity);
            // The local category index is shown as all contacts instead of the stored category
            // name.
            if (AppPreferenceManager.getInstance().getTargetAccountCategoryID(mActivity).longValue()
                    == GroupDefs.LOCAL_CATEGORY_INDEX) {
                strAccountGroup = mActivity.getResources().getString(R.string.Com_AllContacts);
            }
            mAccountGroupTextView = (TextView) exportLayout.findViewById(R.id.account_group);
            mAccountGroupTextView.setText(strAccountGroup);

            final CheckBox checkBoxExport = exportLayout.findViewById(R.id.checkBox_ExportButton);
            checkBoxExport.setChecked(AppPreferenceManager.getExportToContact(mActivity));

            FrameLayout exportButtonLayout = exportLayout.findViewById(R.id.frameLayout_ExportButton);
            // Toggles the stored preference and reads it back into the checkbox, so the checkbox
            // mirrors the preference.
            exportButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferenceManager.setExportToContact(mActivity, !AppPreferenceManager.getExportToContact(mActivity));
                    checkBoxExport.setChecked(AppPreferenceManager.getExportToContact(mActivity));
                }
            });

            if (mEditMode == 3) {
                exportButtonLayout.setEnabled(false);
            }

            ImageView imageViewArrowButton =
                    exportLayout.findViewById(R.id.imageView_ActionIcon);
            if (Build.VERSION.SDK_INT < 16) {
                imageViewArrowButton
                        .setBackgroundDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
            } else {
                imageViewArrowButton
                        .setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
            }
            mCardFieldListLayout.addView(exportLayout);
        }
        // Export To Contact end
    }

    /**
     * Decodes the list index; for example 4,010,200 / 1,000,000 = 4.
     */
    private int getFieldsPosition(int aViewID) {
        return aViewID / INDEX_MULTIPLE_FIELDS_POSITION;
    }

    /**
     * Decodes the entry position; for example 4,010,200 mod 1,000,000 = 10,200, and / 10,000 = 1.
     */
    private int getFieldPosition(int aViewID) {
        return (aViewID % INDEX_MULTIPLE_FIELDS_POSITION) / INDEX_MULTIPLE_FIELD_POSITION;
    }

    /**
     * Decodes the data slot; for example 4,010,200 mod 10,000 = 200, and / 100 = 2. For pseudo
     * slots it yields 50, 51 or 52.
     */
    private int getDataPosition(int aViewID) {
        return (aViewID % INDEX_MULTIPLE_FIELD_POSITION) / INDEX_MULTIPLE_DATA_POSITION;
    }

    /**
     * Check is edit text changing value.
     * Caution!!! : Only the variable to check did call it.
     */
    private boolean checkIsChangingValueNotData(int aViewID) {
        // The last two digits equal 1 only for IDs built with the flag set; for example 6,025,201
        // gives true and 4,010,200 gives false.
        return ((aViewID % INDEX_MULTIPLE_DATA_POSITION) == 1);
    }

    /**
     * Using v.getId() to find the field of the model (mCard.mNormalizedFields), because the ID was set there for
     * reference, see loadFieldListLayouts().
     * Returns null when no field matches.
     */

    private CardFieldModel findFieldRect(int aFieldId) {

        // Rebuilds the candidate IDs for every entry and compares them with the given ID. The
        // slots checked for each type match the boxes loadFieldListLayouts creates, and any other
        // type matches only slot 52 with the flag. The first match wins.
        for (int f = 0; f < CardEditorActivity.mCard.mNormalizedFields.size(); f++) {
            ArrayList<CardFieldModel> fields = CardEditorActivity.mCard.mNormalizedFields.get(f);
            for (int p = 0; p < fields.size(); p++) {
                CardFieldModel field = fields.get(p);
                switch (field.mType) {
                    case 1:
                        if (aFieldId == calcViewID(f, p, 0, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 1, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 2, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 3, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 4, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 5, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 7, false)) {
                            return field;
                        }
                        break;
                    case 100:
                        if (aFieldId == calcViewID(f, p, 1, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 2,
                                false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 4, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 6, false)) {
                            return field;
                        }
                        break;
                    case 3:
                        if (aFieldId == calcViewID(f, p, 0, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 1, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 2, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 4, false)) {
                            return field;
                        }
                        if (aFieldId == calcViewID(f, p, 3, false)) {
                            return field;
                        }
                        break;

                    default:
                        if (aFieldId == calcViewID(f, p, FIELD_ID, true)) {
                            return field;
                        }
                }
            }
        }

        return null;
    }

    /**
     * Lock orientation current which had set, for the viewer activity and its multi dialog.
     */
    private void lockOrientation() {
        // The sensor variants keep the current orientation class while still allowing its
        // upside-down flip.
        Configuration config = mActivity.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Unlock orientation to the user preferred mode.
     */
    private void unlockOrientation() {
        // When tips end, the lock is replaced by the user's preferred orientation.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Hide keyboard programmatically.
     */
    public void hideKeyboard(View aView) {
        InputMethodManager imm =
                (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(aView.getWindowToken(), 0);
    }

    /**
     * Calc UI view ID for each card field.
     */
    private int calcViewID(int aFields, int aField, int aData, boolean aIsChangingValueNotData) {
        // For example (4, 1, 2, false) gives 4,000,000 + 10,000 + 200 + 0 = 4,010,200. Results
        // stay within int range for list indices up to 2,146.
        return aFields * INDEX_MULTIPLE_FIELDS_POSITION + aField * INDEX_MULTIPLE_FIELD_POSITION
                + aData * INDEX_MULTIPLE_DATA_POSITION + (aIsChangingValueNotData ? 1 : 0);
    }

    private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Acts only when focus is gained. The view's ID selects the entry, and that ID becomes
            // mFocusFieldID for later image reloads. The entry's rect is highlighted on the side
            // given by mSource, reloading the image first when the side changes. An ID that
            // matches no entry is ignored and leaves mFocusFieldID unchanged.
            if (hasFocus == false)
                return;

            CardFieldModel field = findFieldRect(v.getId());

            if (field == null)
                return;

            mFocusFieldID = v.getId();

            Rect filedRect = field.mRect;
            if (field.mType == 100) {
                int dataPosition = getDataPosition(v.getId());
                if (dataPosition == 4) {
                    filedRect = field.mDepartmentRect;
                } else if (dataPosition == 6) {
                    filedRect = field.mJobTitleRect;
                }
            }

            boolean changePage = false;
            // Decide show which field image
            if (field.mSource == 1) {
                changePage = (mIsFrontImage == false);
                mIsFrontImage = true;
            } else if (field.mSource == 2) {
                changePage = (mIsFrontImage == true);
                mIsFrontImage = false;
            }

            if (changePage) {

                refreshCardImage();
            }

            if (filedRect != null) {
                showClipCorner(true, mIsFrontImage, filedRect);

            } else {
                if (mFieldImage != null)
                    mFieldImage.resetImageAndCleanHighLine();
            }

        }

    };

    /**
     * Dialog for choosing the export account and group.
     */
    public static class ExportAccountFragment extends DialogFragment {

        /**
         * mExpandID is the group currently expanded. The four lists are parallel by account group:
         * names, types, then the group labels and group IDs for each child.
         */
        private int mExpandID = 0;
        private ArrayList<String> mAccountNameList;
        private ArrayList<String> mAccountTypeList;
        private ArrayList<ArrayList<Long>> mGroupIDList;
        private ArrayList<ArrayList<String>> mGroupList;
        private ExpandableListView mExpandList;
        private InfoDetailsAdapter mAdapter;

        @Override
        public void show(FragmentManager manager, String tag) {
            // DialogFragment.show commits a fragment transaction, which throws
            // IllegalStateException after the activity has saved its state. The exception is
            // logged, and no dialog appears.
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // When account data updates, the editor's static labels are refreshed from
            // preferences, using the local defaults when the account name is empty. This needs the
            // labels that the export section assigned.
            if (AccountUtil.updateAccountData(getActivity())) {
                if (AppPreferenceManager.getInstance().getTargetAccountName(getActivity()).length() == 0) {

                    String accountNameTextView = getActivity().getResources().getString(R.string.Com_PhoneContacts);
                    String accountGroupTextView = getActivity().getResources().getString(R.string.Com_AllContacts);
                    if (AppPreferenceManager.getInstance().getTargetAccountCategoryID(getActivity()).longValue()
                            != GroupDefs.LOCAL_CATEGORY_INDEX) {
                        accountGroupTextView = AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity());
                    }

                    mAccountNameTextView.setText(accountNameTextView);
                    mAccountGroupTextView.setText(accountGroupTextView);
                } else {

                    mAccountNameTextView.setText(AppPreferenceManager.getInstance().getTargetAccountName(getActivity()));
                    mAccountGroupTextView.setText(AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity()));
                }
            }

            mAccountNameList = new ArrayList<>();
            mAccountTypeList = new ArrayList<>();
            mGroupList = new ArrayList<>();
            mGroupIDList = new ArrayList<>();

            AppPreferenceManager.getInstance().getTargetAccountName(getActivity());
            String lastSyncTime = MySetting.queryData(100);
            // Fills the four lists and returns the group to expand first.
            mExpandID = AccountUtil.getAccountExpandList(getActivity(), "", mAccountNameList, mAccountTypeList, mGroupList, mGroupIDList, lastSyncTime);

            LinearLayout accountLayout = null;
            // Load expand list
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            if (layoutInflater != null) {
                accountLayout = (LinearLayout) layoutInflater.inflate(R.layout.account_expand_list, null);
                if (accountLayout != null) {
                    accountLayout.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
                    float density = getActivity().getResources().getDisplayMetrics().density;

                    mExpandList = accountLayout.findViewById(R.id.accountexpand);
                    mExpandList.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
                    mAdapter = new InfoDetailsAdapter(getActivity(), mAccountNameList, mAccountTypeList, mGroupList, density);

                    if (mExpandList != null && mAdapter != null) {
                        mExpandList.setAdapter(mAdapter);
                        mExpandList.expandGroup(mExpandID);
                        // Keeps a single group expanded: expanding another collapses the previous
                        // one and records the new one.
                        mExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                            @Override
                            public void onGroupExpand(int groupPosition) {
                                if (mExpandID != groupPosition) {
                                    mExpandList.collapseGroup(mExpandID);
                                    mExpandID = groupPosition;
                                }
                            }
                        });

                        mExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                // Returning false lets the list perform its default expand and
                                // collapse.
                                return false;
                            }
                        });

                        mExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                // A child click sets both labels and stores the choice. Group 0
                                // stores an empty account name and type, which the editor shows as
                                // phone contacts; other groups store their account name and type.
                                // The category label and ID come from the same child position. The
                                // dialog is dismissed and false is returned.
                                mAccountNameTextView.setText(mAccountNameList.get(groupPosition));
                                mAccountGroupTextView.setText(mGroupList.get(groupPosition).get(childPosition));

                                if (groupPosition == 0) {
                                    AppPreferenceManager.getInstance().setTargetAccountName(getActivity(), "");
                                    AppPreferenceManager.getInstance().setTargetAccountType(getActivity(), "");
                                    AppPreferenceManager.getInstance().setTargetAccountCategory(getActivity(), mGroupList.get(groupPosition).get(childPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategoryID(getActivity(), mGroupIDList.get(groupPosition).get(childPosition));
                                } else {
                                    AppPreferenceManager.getInstance().setTargetAccountName(getActivity(), mAccountNameList.get(groupPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountType(getActivity(), mAccountTypeList.get(groupPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategory(getActivity(), mGroupList.get(groupPosition).get(childPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategoryID(getActivity(), mGroupIDList.get(groupPosition).get(childPosition));
                                }

                                dismiss();
                                return false;
                            }
                        });
                    }
                }
            }

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_export_contact_title)
                    .setView(accountLayout)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            // Back dismisses the dialog.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialogInterface.dismiss();
                                return true;
                            }
                            // Menu and search keys are consumed.
                            if (keyCode == KeyEvent.KEYCODE_MENU
                                    || keyCode == KeyEvent.KEYCODE_SEARCH)
                            {
                                return true;
                            }
                            return false;
                        }
                    });
            return builder.create();
        }
    }

    /**
     * mSpinnerID is the item's adapter position, assigned in getSubTypeItems, and mSubTypeID is
     * the subtype value stored on the entry.
     */
    private class CardFieldSubTypeItem {

        int mSpinnerID;
        int mSubTypeID;

        CardFieldSubTypeItem(int aSpinnerID, int aSubTypeID) {
            mSpinnerID = aSpinnerID;
            mSubTypeID = aSubTypeID;
        }
    }


}
