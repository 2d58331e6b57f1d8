/*
 * Lets the user pick a file format and, for plain text, which card fields to include, then shares
 * or exports a list of cards in that format. The chosen format and field checkboxes are written to
 * AppPreferenceManager on each click and read back when the view is built. In share mode the
 * action button runs UriTask, which writes files off the main thread and hands a send intent to a
 * chooser. In export mode it runs ExportTask, which writes files and then finishes locally or
 * starts UploadTask to send them to cloud storage. ExportTask and UploadTask share one progress
 * dialog held by the fragment.
 */
package com.zenvetia.bcr.worldcard.interfaces.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ExportActivity;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

public class ShareFragment extends Fragment {

    private static final String TAG = "ShareFragment";

    /**
     * Holds an ACTION_TYPE value. It sets the title texts, which rows are shown, which preference
     * stores the format, and what the back and action buttons do.
     */
    private int mActionType;

    /**
     * Set in onAttach and used as the context for preferences, toasts, dialogs and exports,
     * including from the task callbacks after the view is built.
     */
    private Activity mActivity;

    private LinearLayout mLinearLayoutTextSelector;

    /**
     * Shared by ExportTask and UploadTask. ExportTask creates and shows it; for a cloud export it
     * stays open through the upload, and whichever task finishes last dismisses it and sets it to
     * null.
     */
    private ProgressDialog mExportProgressDialog;

    // The index specifics Share as or Export as
    private int mFileFormat;
    /**
     * These seven radio buttons are not in a RadioGroup; each row's click handler keeps only one
     * checked by calling unCheckAllRadioButton before checking its own button.
     */
    private RadioButton mCheckBoxWCXF;
    private RadioButton mCheckBoxXLSX;
    private RadioButton mCheckBoxCSVOutlook;
    private RadioButton mCheckBoxCSVGmail;
    private RadioButton mCheckBoxVCF;
    private RadioButton mCheckBoxText;

    /**
     * Independent checkboxes, each persisted on its own. They choose which field type ids go into
     * the text built by UriTask for the text format.
     */
    private CheckBox mCheckBoxTextName;
    private CheckBox mCheckBoxTextCompany;
    private CheckBox mCheckBoxTextPhone;
    private CheckBox mCheckBoxTextAddress;
    private CheckBox mCheckBoxTextEmail;
    private CheckBox mCheckBoxTextWeb;
    private CheckBox mCheckBoxTextIM;
    private RadioButton mCheckBoxImage;

    /**
     * IDs of the cards to share or export. They come from newInstance or, when the fragment is
     * re-created, from the arguments in onCreateView.
     */
    private ArrayList<String> mSharedCardIDs = new ArrayList<>();

    /**
     * Fraction of the export progress bar given to the cloud upload. The local export step fills
     * the remaining 1 - 0.7, about 0.3, so the bar reaches about 30 when export is done and 100
     * when upload is done.
     */
    private final double PERCENTAGE_OF_CLOUD_PROGRESS = 0.7;

    /**
     * Action codes passed to newInstance; switches on mActionType handle only these two values.
     */
    public static class ACTION_TYPE {
        public static final int SHARE = 0;
        public static final int EXPORT = 1;
    }

    /**
     * The fields are set directly and also kept in the arguments, so a fragment re-created by the
     * system restores its card list and action in onCreateView.
     */
    public static synchronized ShareFragment newInstance(ArrayList<String> cardIDs, int actionType) {

        ShareFragment shareFragment = new ShareFragment();
        shareFragment.mSharedCardIDs = cardIDs;
        shareFragment.mActionType = actionType;
        Bundle args = new Bundle();
        args.putStringArrayList("cardIDs", cardIDs);
        args.putInt("actionType", actionType);
        shareFragment.setArguments(args);

        return shareFragment;
    }

    public ShareFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the activity so that click handlers and async tasks can use it as context without
     * calling getActivity each time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without being attached, because the fragment manager adds the
        // returned view to the container itself.
        View viewMain = inflater.inflate(R.layout.fragment_share, container, false);

        // Arguments override the fields set in newInstance, so a fragment rebuilt by the system
        // with its empty constructor gets the same cards and action back.
        Bundle args = getArguments();
        if (args != null) {
            mSharedCardIDs = args.getStringArrayList("cardIDs");
            mActionType = args.getInt("actionType");
        }

        FrameLayout frameLayoutBackButton = viewMain.findViewById(R.id.frameLayout_BackButton);
        frameLayoutBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Share mode closes the whole host activity, while export mode removes only this
                // fragment and leaves the host activity showing.
                switch (mActionType) {

                    case ACTION_TYPE.SHARE: {

                        mActivity.finish();
                        break;
                    }
                    case ACTION_TYPE.EXPORT: {

                        getActivity().getSupportFragmentManager().beginTransaction().remove(ShareFragment.this).commit();
                        break;
                    }
                }
            }
        });

        TextView textViewTitle = viewMain.findViewById(R.id.textView_Title);

        TextView textViewSubtitleFormat = viewMain.findViewById(R.id.textView_SubTitle_Format);

        TextView textViewSubtitleTextInfo = viewMain.findViewById(R.id.textView_SubTitle_TextInfo);

        // The same layout serves both modes; only the title and the two subtitle texts change.
        switch (mActionType) {

            case ACTION_TYPE.SHARE: {

                textViewTitle.setText(R.string.Data_Share);
                textViewSubtitleFormat.setText(R.string.Tip_SelectSharedTextInfo);
                textViewSubtitleTextInfo.setText(R.string.Tip_sentence_SelectSharedTextInfo);
                break;
            }
            case ACTION_TYPE.EXPORT: {

                textViewTitle.setText(R.string.Data_Export);
                textViewSubtitleFormat.setText(R.string.Tip_SelectExportFileFormat);
                textViewSubtitleTextInfo.setText(R.string.Tip_sentence_SelectExportTextInfo);
                break;
            }
        }

        final ScrollView scrollView = viewMain.findViewById(R.id.scrollView_ItemList);

        // Each format radio starts unchecked; the stored preference later in this method decides
        // which one is checked.
        mCheckBoxWCXF = viewMain.findViewById(R.id.checkBox_WCXF);
        mCheckBoxWCXF.setChecked(false);
        FrameLayout frameLayoutWCXF = viewMain.findViewById(R.id.frameLayout_ShareWCXF);
        frameLayoutWCXF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The WCXF row uses index 0 in both the share and the export preference, and hides
                // the text field selector that belongs only to the text format.
                unCheckAllRadioButton();
                mCheckBoxWCXF.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);

                switch (mActionType) {

                    case ACTION_TYPE.SHARE: {

                        mFileFormat = 0;
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
                        break;
                    } case ACTION_TYPE.EXPORT: {

                        mFileFormat = 0;
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, mFileFormat);
                        break;
                    }
                }
            }
        });

        mCheckBoxXLSX = viewMain.findViewById(R.id.checkBox_Excel);
        mCheckBoxXLSX.setChecked(false);
        FrameLayout frameLayoutExcel = viewMain.findViewById(R.id.frameLayout_ShareExcel);
        frameLayoutExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The XLSX row stores index 6 when sharing but 4 when exporting, because the
                // export index list has no image or text entries. Both values match the restore
                // switch and the task switches below.
                unCheckAllRadioButton();
                mCheckBoxXLSX.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);

                switch (mActionType) {

                    case ACTION_TYPE.SHARE: {

                        mFileFormat = 6;
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
                        break;
                    }
                    case ACTION_TYPE.EXPORT: {

                        mFileFormat = 4;
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, mFileFormat);
                        break;
                    }
                }
            }
        });

        // The Excel row is shown only on Lollipop or newer, so on older devices an XLSX index can
        // be reached only through an already stored preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            frameLayoutExcel.setVisibility(View.VISIBLE);
        } else {

            frameLayoutExcel.setVisibility(View.GONE);
        }

        mCheckBoxCSVOutlook = viewMain.findViewById(R.id.checkBox_CSVOutlook);
        mCheckBoxCSVOutlook.setChecked(false);
        FrameLayout frameLayoutCSVOutlook = viewMain.findViewById(R.id.frameLayout_ShareCSVOutlook);
        frameLayoutCSVOutlook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // CSVOutlook stores 5 when sharing and 3 when exporting. UriTask case 5 and
                // ExportTask case 3 both call exportCSVAndGetPath with mode 4.
                unCheckAllRadioButton();
                mCheckBoxCSVOutlook.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);

                switch (mActionType) {

                    case ACTION_TYPE.SHARE: {

                        mFileFormat = 5;
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
                        break;
                    }
                    case ACTION_TYPE.EXPORT: {

                        mFileFormat = 3;
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, mFileFormat);
                        break;
                    }
                }
            }
        });

        mCheckBoxCSVGmail = viewMain.findViewById(R.id.checkBox_CSVGmail);
        mCheckBoxCSVGmail.setChecked(false);
        FrameLayout frameLayoutCSVGmail = viewMain.findViewById(R.id.frameLayout_ShareCSVGmail);
        frameLayoutCSVGmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // CSVGmail stores 1 in both modes; the share and export tasks both call
                // exportCSVAndGetPath with mode 0 for it.
                unCheckAllRadioButton();
                mCheckBoxCSVGmail.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);

                switch (mActionType) {

                    case ACTION_TYPE.SHARE: {

                        mFileFormat = 1;
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
                        break;
                    }
                    case ACTION_TYPE.EXPORT: {

                        mFileFormat = 1;
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, mFileFormat);
                        break;
                    }
                }

            }
        });

        mCheckBoxVCF = viewMain.findViewById(R.id.checkBox_VCF);
        mCheckBoxVCF.setChecked(false);
        FrameLayout frameLayoutVCF = viewMain.findViewById(R.id.frameLayout_ShareVCF);
        frameLayoutVCF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // VCF stores 2 in both modes. The share task zips the vCards when there are more
                // than 5 cards; the export task writes one file per card.
                unCheckAllRadioButton();
                mCheckBoxVCF.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);

                switch (mActionType) {

                    case ACTION_TYPE.SHARE: {

                        mFileFormat = 2;
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
                        break;
                    }
                    case ACTION_TYPE.EXPORT: {

                        mFileFormat = 2;
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, mFileFormat);
                        break;
                    }
                }
            }
        });

        mCheckBoxImage = viewMain.findViewById(R.id.checkBox_Image);
        mCheckBoxImage.setChecked(false);
        FrameLayout frameLayoutImage = viewMain.findViewById(R.id.frameLayout_ShareImage);
        // Image sharing is offered only in share mode, so index 3 from this row is written only to
        // the shared-format preference and never to the exported one.
        switch (mActionType) {

            case ACTION_TYPE.SHARE: {

                frameLayoutImage.setVisibility(View.VISIBLE);
                break;
            }
            case ACTION_TYPE.EXPORT: {

                frameLayoutImage.setVisibility(View.GONE);
                break;
            }
        }
        frameLayoutImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                unCheckAllRadioButton();
                mCheckBoxImage.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);

                // Index 3 here means image only in share mode; in export mode index 3 means
                // CSVOutlook.
                mFileFormat = 3;
                AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
            }
        });

        mCheckBoxText = viewMain.findViewById(R.id.checkBox_Text);
        mCheckBoxText.setChecked(false);
        FrameLayout frameLayoutText = viewMain.findViewById(R.id.frameLayout_ShareText);
        // Like the image row, the text row exists only in share mode, where its index is 4.
        switch (mActionType) {

            case ACTION_TYPE.SHARE: {

                frameLayoutText.setVisibility(View.VISIBLE);
                break;
            }
            case ACTION_TYPE.EXPORT: {

                frameLayoutText.setVisibility(View.GONE);
                break;
            }
        }
        frameLayoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field selector is shown first so it can take part in the next layout pass
                // before the scroll runs.
                mLinearLayoutTextSelector.setVisibility(View.VISIBLE);

                // Scroll to the bottom once the text selector has been laid out.
                if (!mCheckBoxText.isChecked()) {
                     // isChecked is read before unCheckAllRadioButton clears it, so the scroll
                     // runs only when the text row was not already chosen. Posting to the view
                     // queue lets the new height be measured before fullScroll, so the scroll
                     // reaches the new bottom.
                     mLinearLayoutTextSelector.post(new Runnable() {
                         public void run() {
                             scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                         }
                     });
                }

                unCheckAllRadioButton();
                mCheckBoxText.setChecked(true);

                mFileFormat = 4;
                AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
            }
        });

        // Restores the last used format. The share and export switches map indexes to different
        // radios (share 3 is image, export 3 is CSVOutlook). If the stored value matches no case,
        // no radio is checked, but mFileFormat still takes that value.
        switch (mActionType) {

            case ACTION_TYPE.SHARE: {

                int sharedFileFormat = AppPreferenceManager.getInstance().getSharedFileFormat(mActivity);
                switch(sharedFileFormat) {

                    case 0: {

                        mCheckBoxWCXF.setChecked(true);
                        break;
                    }
                    case 1: {

                        mCheckBoxCSVGmail.setChecked(true);
                        break;
                    }
                    case 2: {

                        mCheckBoxVCF.setChecked(true);
                        break;
                    }
                    case 3: {

                        mCheckBoxImage.setChecked(true);
                        break;
                    }
                    case 4: {

                        mCheckBoxText.setChecked(true);
                        break;
                    }
                    case 5: {

                        mCheckBoxCSVOutlook.setChecked(true);
                        break;
                    }
                    case 6: {

                        mCheckBoxXLSX.setChecked(true);
                        break;
                    }
                }

                mFileFormat = sharedFileFormat;
                break;
            }
            case ACTION_TYPE.EXPORT: {

                int exportedFileFormat = AppPreferenceManager.getInstance().getExportedFileFormat(mActivity);
                switch(exportedFileFormat) {

                    case 0: {

                        mCheckBoxWCXF.setChecked(true);
                        break;
                    }
                    case 1: {

                        mCheckBoxCSVGmail.setChecked(true);
                        break;
                    }
                    case 2: {

                        mCheckBoxVCF.setChecked(true);
                        break;
                    }
                    case 3: {

                        mCheckBoxCSVOutlook.setChecked(true);
                        break;
                    }
                    case 4: {

                        mCheckBoxXLSX.setChecked(true);
                        break;
                    }
                }

                mFileFormat = exportedFileFormat;
                break;
            }
        }

        // Looked up only after the click listeners above are set, which works because those
        // listeners read the field only when clicked. Export mode always hides it; share mode
        // shows it only when the restored format checked the text radio.
        mLinearLayoutTextSelector = viewMain.findViewById(R.id.linearLayout_TextSelector);
        switch (mActionType) {

            case ACTION_TYPE.SHARE: {

                mLinearLayoutTextSelector.setVisibility(mCheckBoxText.isChecked() ? View.VISIBLE : View.GONE);
                break;
            }
            case ACTION_TYPE.EXPORT: {

                mLinearLayoutTextSelector.setVisibility(View.GONE);
                break;
            }
        }

        mCheckBoxTextName = viewMain.findViewById(R.id.checkBox_TextName);
        // Each field checkbox starts from its own stored preference and is independent of the
        // chosen format, so the selection is kept even while the text format is not selected.
        mCheckBoxTextName.setChecked(AppPreferenceManager.getInstance().getSharedTextFromName(mActivity));
        FrameLayout frameLayoutTextName = viewMain.findViewById(R.id.frameLayout_TextName);
        frameLayoutTextName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The whole row acts as the toggle. The new state is written to preferences right
                // away, so it is restored the next time the screen is built.
                mCheckBoxTextName.setChecked(!mCheckBoxTextName.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromName(mActivity, mCheckBoxTextName.isChecked());
            }
        });

        mCheckBoxTextCompany = viewMain.findViewById(R.id.checkBox_TextCompany);
        mCheckBoxTextCompany.setChecked(AppPreferenceManager.getInstance().getSharedTextFromCompany(mActivity));
        FrameLayout frameLayoutTextCompany = viewMain.findViewById(R.id.frameLayout_TextCompany);
        frameLayoutTextCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCheckBoxTextCompany.setChecked(!mCheckBoxTextCompany.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromCompany(mActivity, mCheckBoxTextCompany.isChecked());
            }
        });

        mCheckBoxTextPhone = viewMain.findViewById(R.id.checkBox_TextPhone);
        mCheckBoxTextPhone.setChecked(AppPreferenceManager.getInstance().getSharedTextFromPhone(mActivity));
        FrameLayout frameLayoutTextPhone = viewMain.findViewById(R.id.frameLayout_TextPhone);
        frameLayoutTextPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCheckBoxTextPhone.setChecked(!mCheckBoxTextPhone.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromPhone(mActivity, mCheckBoxTextPhone.isChecked());
            }
        });

        mCheckBoxTextAddress = viewMain.findViewById(R.id.checkBox_TextAddress);
        mCheckBoxTextAddress.setChecked(AppPreferenceManager.getInstance().getSharedTextFromAddress(mActivity));
        FrameLayout frameLayoutTextAddress = viewMain.findViewById(R.id.frameLayout_TextAddress);
        frameLayoutTextAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCheckBoxTextAddress.setChecked(!mCheckBoxTextAddress.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromAddress(mActivity, mCheckBoxTextAddress.isChecked());
            }
        });

        mCheckBoxTextEmail = viewMain.findViewById(R.id.checkBox_TextEmail);
        mCheckBoxTextEmail.setChecked(AppPreferenceManager.getInstance().getSharedTextFromEmail(mActivity));
        FrameLayout frameLayoutTextEmail = viewMain.findViewById(R.id.frameLayout_TextEmail);
        frameLayoutTextEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCheckBoxTextEmail.setChecked(!mCheckBoxTextEmail.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromEmail(mActivity, mCheckBoxTextEmail.isChecked());
            }
        });

        mCheckBoxTextWeb = viewMain.findViewById(R.id.checkBox_TextWeb);
        mCheckBoxTextWeb.setChecked(AppPreferenceManager.getInstance().getSharedTextFromWeb(mActivity));
        FrameLayout frameLayoutTextWeb = viewMain.findViewById(R.id.frameLayout_TextWeb);
        frameLayoutTextWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCheckBoxTextWeb.setChecked(!mCheckBoxTextWeb.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromWeb(mActivity, mCheckBoxTextWeb.isChecked());
            }
        });

        mCheckBoxTextIM = viewMain.findViewById(R.id.checkBox_TextIM);
        mCheckBoxTextIM.setChecked(AppPreferenceManager.getInstance().getSharedTextFromIM(mActivity));
        FrameLayout frameLayoutTextIM = viewMain.findViewById(R.id.frameLayout_TextIM);
        frameLayoutTextIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCheckBoxTextIM.setChecked(!mCheckBoxTextIM.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromIM(mActivity, mCheckBoxTextIM.isChecked());
            }
        });

        ImageView imageViewActionIcon = viewMain.findViewById(R.id.imageView_ActionIcon);
        switch (mActionType) {

            case ACTION_TYPE.SHARE: {

                // setBackground exists only from Jelly Bean (API 16), so older devices use the
                // deprecated setBackgroundDrawable to set the same selector drawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                    imageViewActionIcon.setBackgroundDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_share));
                } else {

                    imageViewActionIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_share));
                }
                break;
            }
            case ACTION_TYPE.EXPORT: {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                    imageViewActionIcon.setBackgroundDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_export));
                } else {

                    imageViewActionIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_export));
                }
                break;
            }
        }

        FrameLayout frameLayoutActionButton = viewMain.findViewById(R.id.frameLayout_ActionButton);
        // Checks that there is something to share, collects the chosen text field types, then runs
        // the task for the current mode. The field list is built for every format, but only
        // UriTask's text case reads it.
        frameLayoutActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean toShare = true;
                // For the image format, at least one card must have an image from
                // getCardImagePath(cardID, true) (the front image per UriTask). Otherwise a toast
                // is shown and no task starts. An empty card list also ends here with the toast.
                if (mCheckBoxImage.isChecked()) {

                    toShare = false;
                    for (String cardID: mSharedCardIDs) {

                        String imagePath = ImageManager.getCardImagePath(cardID, true);
                        if (FileUtil.isFileExists(imagePath)) {

                            toShare = true;
                            break;
                        }
                    }

                    if (!toShare) {

                        Toast.makeText(mActivity, R.string.Tip_NoDataToShare, Toast.LENGTH_LONG).show();
                    }
                }

                if (toShare) {

                    // Field type ids understood by Card.queryFieldValuesByPriorityToString().
                    ArrayList<Integer> fieldTypesInText = new ArrayList<>();
                    // The order of these checks sets the order of values for each card in the
                    // shared text: name 1, company 2, phone 6, address 3, email 7, web 8, IM 9.
                    if (mCheckBoxTextName.isChecked()) {

                        fieldTypesInText.add(1);
                    }
                    if (mCheckBoxTextCompany.isChecked()) {

                        fieldTypesInText.add(2);
                    }
                    if (mCheckBoxTextPhone.isChecked()) {

                        fieldTypesInText.add(6);
                    }
                    if (mCheckBoxTextAddress.isChecked()) {

                        fieldTypesInText.add(3);
                    }
                    if (mCheckBoxTextEmail.isChecked()) {

                        fieldTypesInText.add(7);
                    }
                    if (mCheckBoxTextWeb.isChecked()) {

                        fieldTypesInText.add(8);
                    }
                    if (mCheckBoxTextIM.isChecked()) {

                        fieldTypesInText.add(9);
                    }

                    switch(mActionType) {

                        case ACTION_TYPE.SHARE: {

                            // UriTask runs on the thread pool executor, so it does not wait behind
                            // other AsyncTasks on the default serial executor.
                            UriTask uriTask = new UriTask(fieldTypesInText);
                            uriTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            break;
                        }
                        case ACTION_TYPE.EXPORT: {

                            // ExportActivity.mClickedPosition picks the destination. Position 1
                            // exports locally with no network check. Positions 2, 3 and 4 need a
                            // connection because ExportTask then uploads, and without one only a
                            // toast is shown. Any other value does nothing.
                            switch (ExportActivity.mClickedPosition) {

                                case 1: {

                                    ExportTask exportTask = new ExportTask();
                                    exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    break;
                                }
                                case 2: case 3: case 4: {

                                    if (NetworkUtil.isConnected(mActivity)) {

                                        ExportTask exportTask = new ExportTask();
                                        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {

                                        Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                }
                            }

                            break;
                        }
                    }
                }
            }
        });

        return viewMain;
    }

    /**
     * Clears all seven format radios, so a row click can then check only its own radio. The field
     * checkboxes are left as they are.
     */
    void unCheckAllRadioButton() {

        mCheckBoxWCXF.setChecked(false);
        mCheckBoxXLSX.setChecked(false);
        mCheckBoxCSVOutlook.setChecked(false);
        mCheckBoxCSVGmail.setChecked(false);
        mCheckBoxVCF.setChecked(false);
        mCheckBoxImage.setChecked(false);
        mCheckBoxText.setChecked(false);
    }

    /**
     * Returns false if the activity is null or finishing, or the fragment is not added, is being
     * removed or is detached. UriTask checks it before showing or dismissing its dialog, so a
     * dialog is never tied to a dead window.
     */
    private boolean isFragmentAlive() {

        return !(mActivity == null || mActivity.isFinishing() || !isAdded() || isRemoving() || isDetached());
    }

    /**
     * Uploads the files that ExportTask wrote to a "data_exchange" folder in cloud storage, one at
     * a time, and then deletes the local copies. The cloud calls report through CloudListener
     * callbacks, so doInBackground waits on the two busy flags until folder creation and the
     * upload chain are both done.
     */
    public class UploadTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Index of the file being uploaded. It is advanced in each onReturn callback and reset to
         * 0 when the chain ends.
         */
        private int mFileListIndex;
        private int mFileListLength;
        /**
         * Holds a nonzero return code if any cloud call failed, otherwise 0.
         */
        int mReturnCode = 0;

        /**
         * mCreatingFolder is true while the folder call is pending and mUploadingFile while an
         * upload is running. doInBackground polls both and returns once both are false.
         */
        boolean mCreatingFolder = false;
        boolean mUploadingFile = false;

        // The percentage of local progress.
        final double PERCENTAGE_OF_LOCAL_PROGRESS = 1 - ShareFragment.this.PERCENTAGE_OF_CLOUD_PROGRESS;

        /**
         * Share of the cloud part per file, 1 / file count. With 2 files each file counts for 0.5
         * of the 0.7 cloud share.
         */
        private double mSubPercentage;

        /**
         * Starts the upload of strings[mFileListIndex]. Its onReturn callback starts the next file
         * by calling this method again, so the files go up one after another, not in parallel.
         */
        private void uploadFileList(CloudEntry folderEntry,final String[] strings) {

            boolean uploadStarted = CloudStorageManager.getInstance().uploadFile(mActivity, folderEntry, new File(strings[mFileListIndex]).getName(), strings[mFileListIndex], 0, new CloudListener() {
                @Override
                public void onProgress(int id, long completedSize, long totalSize) {

                    if (mExportProgressDialog != null) {

                        // Local share plus this file's progress inside the cloud share. With 2
                        // files, index 1 and half sent: 0.3 + 0.7 * 0.5 * (1 + 0.5) = 0.825, so
                        // progress 82.
                        double percentage = PERCENTAGE_OF_LOCAL_PROGRESS + ShareFragment.this.PERCENTAGE_OF_CLOUD_PROGRESS * mSubPercentage * (mFileListIndex + (double) completedSize / totalSize);
                        int progress = (int) (percentage * 100);
                        mExportProgressDialog.setProgress(progress);
                    }
                }

                @Override
                public void onReturn(int id, int returnCode, String returnMessage, Object returnData) {

                    Log.d(TAG, "returnCode = " + returnCode + ", message: " + returnMessage);

                    // Only nonzero codes are stored, so one failure is kept even if later files
                    // succeed; the last nonzero code wins.
                    if (returnCode != 0) {
                        mReturnCode = returnCode;
                    }
                    // More files remain: advance the index, move the bar to the start of the next
                    // file, and upload it. With 2 files after the first: 0.3 + 0.7 * 0.5 * 1 =
                    // 0.65, so 65.
                    if (mFileListIndex < (mFileListLength - 1)) {

                        ++mFileListIndex;

                        if (mExportProgressDialog != null) {

                            double percentage = PERCENTAGE_OF_LOCAL_PROGRESS + ShareFragment.this.PERCENTAGE_OF_CLOUD_PROGRESS * mSubPercentage * mFileListIndex;
                            int progress = (int) (percentage * 100);
                            mExportProgressDialog.setProgress(progress);
                        }

                        uploadFileList(folderEntry, strings);
                    } else {

                        // Last file done: clearing the flag lets the wait loop in doInBackground
                        // end.
                        mUploadingFile = false;
                        mFileListIndex = 0;
                    }

                    Log.d(TAG, "mIsUploadingFile set false");
                }
            });
            // If the upload could not start, no callback will come, so the failure is recorded
            // here and mUploadingFile is set to false so the wait loop can end.
            if (!uploadStarted) {
                mReturnCode = -1;
            }
            mUploadingFile = uploadStarted;
        }

        /**
         * Starts cloud upload.
         * @param strings The paths of the files to upload.
         * @return The return code of cloud action.
         */
        @Override
        protected Integer doInBackground(final String... strings) {

            // ExportTask starts this task only with a non-empty list, which keeps the 1.0 / length
            // division finite.
            mFileListLength = strings.length;
            mSubPercentage = 1.0 / mFileListLength;

            // When getServiceProvider returns 4, the folder is created under an empty root name;
            // any other provider uses "WorldCard".
            String rootDirName = CloudStorageManager.getServiceProvider() == 4 ? "" : "WorldCard";

            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {

                // createFolder's return value says whether the request started, and it becomes the
                // first busy flag. The uploads begin only from its onReturn callback, once the
                // folder entry is known.
                mCreatingFolder = CloudStorageManager.getInstance().createFolder(mActivity, rootDirName, "data_exchange", 0, new CloudListener() {
                    @Override
                    public void onProgress(int i, long l, long l1) {

                    }

                    @Override
                    public void onReturn(int id, int returnCode, String returnMessage, Object returnData) {

                        Log.d(TAG, "returnCode = " + returnCode + ", message: " + returnMessage);
                        // 0: created, -6: folder already exists
                        if (returnCode == 0
                                || returnCode == -6) {

                            mFileListIndex = 0;
                            // uploadFileList sets mUploadingFile before mCreatingFolder is cleared
                            // below, so the wait loop never sees both flags false between the two
                            // steps.
                            uploadFileList((CloudEntry) returnData, strings);
                        } else {

                            // Any other folder result fails the task and no upload is started.
                            mReturnCode = -1;
                        }

                        mCreatingFolder = false;
                    }
                });

                // Blocks this background thread in 100 ms steps until the callback-driven folder
                // and upload work is done; an interrupt is only printed and the loop goes on.
                while (mCreatingFolder || mUploadingFile) {

                    try {

                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
            } else {
                // Not logged in: nothing is uploaded, but the local files are still deleted below
                // and the task reports failure.
                mReturnCode = -1;
            }

            // The exported files are deleted whether the upload worked or not, so a failed cloud
            // export leaves no local copy.
            for (String string : strings) {
                FileUtil.deleteFile(string);
            }

            return mReturnCode;
        }

        /**
         * When finshed the upload task, dimiss the dialog.
         * @param result The return code.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // Dismissing can throw if the window is gone; the exception is ignored and the shared
            // dialog is set to null in any case.
            super.onPostExecute(result);

            try {

                if (mExportProgressDialog != null) {
                    if (mExportProgressDialog.isShowing()) {
                        mExportProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {

            } finally {
                mExportProgressDialog = null;
            }

            // A return code of 0 means the folder was ready and every upload returned 0; anything
            // else shows the failure toast.
            if (result != 0) {
                Toast.makeText(mActivity, R.string.Tip_ExportFailed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
            }

            // The host activity is closed after a cloud export, whatever the result.
            mActivity.finish();
        }
    }

    /**
     * Writes the selected cards in mFileFormat as files or text on a background thread, and
     * returns a send intent for them, or null when nothing could be produced. onPostExecute opens
     * a chooser for the intent or shows the no-data toast.
     */
    public class UriTask extends AsyncTask<Void, Integer, Intent> {

        /**
         * URIs collected for EXTRA_STREAM. Each execution starts with a new empty list, and each
         * format case adds to it.
         */
        ArrayList<Parcelable> mUriList = new ArrayList<>();
        /**
         * Text built by the text format; it starts empty so the first field value gets no leading
         * newline.
         */
        String mUriString = "";
        private ProgressDialog mProgressDialog = null;

        ArrayList<Integer> mFieldTypesInText;

        UriTask(ArrayList<Integer> fieldTypesInText) {

            mFieldTypesInText = fieldTypesInText;
        }

        /**
         * Before starting background thread Shows progress dialog.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The spinner is shown only if the fragment can still show a window; otherwise
            // mProgressDialog stays null and onPostExecute skips the dismiss.
            if (isFragmentAlive()) {

                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.show();
            }
        }

        /**
         * Builds the share intent for the selected format.
         * @return The share intent, or null if there is nothing to share.
         */

        @Override
        protected Intent doInBackground(Void... strings) {

            Intent sendIntent = null;

            // Share indexes: 0 WCXF, 1 CSVGmail, 2 VCF, 3 image, 4 text, 5 CSVOutlook, 6 XLSX. An
            // index outside these falls through to return null.
            switch (mFileFormat) {

                case 0: {

                    // WCXF is written to one file without a progress handler, since the share
                    // dialog is a spinner with no percentage.
                    String wcxfPath = CardModelManager.exportWCXFAndGetPath(mActivity, mSharedCardIDs, null);
                    if (FileUtil.isFileExists(wcxfPath)) {

                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(wcxfPath));
                            mUriList.add(uri);
                        } else {

                            uri = Uri.fromFile(new File(wcxfPath));
                            mUriList.add(uri);
                        }
                        // ACTION_SEND_MULTIPLE is used even for one file, so the same EXTRA_STREAM
                        // list form works for every file-based case.
                        sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.setType("application/wcxf");
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);

                        return sendIntent;
                    }

                    break;
                }
                case 1: {

                    // Mode 0 is passed to the CSV export for the CSVGmail choice; case 5 passes 4
                    // for CSVOutlook.
                    String csvPath = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs, 0, null);
                    if (FileUtil.isFileExists(csvPath)) {

                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(csvPath));
                            mUriList.add(uri);
                        } else {

                            uri = Uri.fromFile(new File(csvPath));
                            mUriList.add(uri);
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.setType("application/csv");
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);

                        return sendIntent;
                    }

                    break;
                }
                case 2: {

                    // More than 5 cards: every vCard that was written is zipped into one archive
                    // in FileManager.TEMP_PATH and shared as a single zip; 5 or fewer are shared
                    // as separate files.
                    if (mSharedCardIDs.size() > 5) {

                        ArrayList<String> vcfPaths = new ArrayList<>();
                        for (int i = 0; i < mSharedCardIDs.size(); ++i) {

                            // The loop index is passed to the vCard export along with each card
                            // ID; cards whose file is missing afterwards are left out.
                            String vcfPath =  CardModelManager.exportVCardAndGetPath(mActivity, mSharedCardIDs.get(i), i);
                            if (FileUtil.isFileExists(vcfPath)) {

                                vcfPaths.add(vcfPath);
                            }
                        }

                        if (vcfPaths.size() > 0) {

                            // The name uses the current time as yyyyMMdd_HHmmss in the default
                            // time zone, so shares made in different seconds get different zip
                            // names.
                            String zipName = "Vcf_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault()) + ".zip";
                            if (FileUtil.zipFiles(vcfPaths,  FileManager.TEMP_PATH, zipName, null)) {

                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                    uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(FileManager.TEMP_PATH + zipName));
                                    mUriList.add(uri);
                                } else {

                                    uri = Uri.fromFile(new File(FileManager.TEMP_PATH + zipName));
                                    mUriList.add(uri);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                sendIntent.setType("application/zip");
                                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);

                                return sendIntent;
                            }
                        }

                        // Returning null here, when no vCard was written or zipping failed, makes
                        // onPostExecute show the no-data toast.
                        return null;
                    } else {

                        // Up to 5 cards: one URI per vCard that exists. If none exists, the case
                        // breaks out and the method returns null.
                        for (int i = 0; i < mSharedCardIDs.size(); ++i) {

                            String vcfPath =  CardModelManager.exportVCardAndGetPath(mActivity, mSharedCardIDs.get(i), i);
                            if (FileUtil.isFileExists(vcfPath)) {

                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                    uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(vcfPath));
                                    mUriList.add(uri);
                                } else {

                                    uri = Uri.fromFile(new File(vcfPath));
                                    mUriList.add(uri);
                                }
                            }
                        }

                        if (mUriList != null) {

                            if (mUriList.size() > 0) {

                                sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                sendIntent.setType("application/vcf");
                                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                                return sendIntent;
                            }
                        }
                    }

                    break;
                }
                case 3: {

                    // More than 5 cards: front and back images are zipped with an "Img_"
                    // timestamped name. If zipping fails, sendIntent is still null, so null is
                    // returned.
                    if (mSharedCardIDs.size() > 5) {

                        ArrayList<String> imagePaths = new ArrayList<>();
                        for (String cardID: mSharedCardIDs) {

                            String imagePath = ImageManager.getCardImagePath(cardID, true);
                            if (FileUtil.isFileExists(imagePath)) {

                                imagePaths.add(imagePath);
                            }
                            imagePath = ImageManager.getCardImagePath(cardID, false);
                            if (FileUtil.isFileExists(imagePath)) {

                                imagePaths.add(imagePath);
                            }
                        }

                        String zipName = "Img_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault()) + ".zip";
                        if (FileUtil.zipFiles(imagePaths,  FileManager.TEMP_PATH, zipName, null)) {

                            Uri uri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(FileManager.TEMP_PATH + zipName));
                                mUriList.add(uri);
                            } else {

                                uri = Uri.fromFile(new File(FileManager.TEMP_PATH + zipName));
                                mUriList.add(uri);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            sendIntent.setType("application/zip");
                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                        }

                        return sendIntent;
                    } else {

                        // Up to 5 cards: each image is copied under a readable name and shared. A
                        // single resulting image uses ACTION_SEND with one stream, and more use
                        // ACTION_SEND_MULTIPLE.
                        for (int i = 0; i < mSharedCardIDs.size(); ++i) {

                            // A card deleted in the meantime is skipped.
                            CardModel card = Card.querySimpleCard(mActivity, mSharedCardIDs.get(i));
                            if (card == null) {
                                continue;
                            }
                            String displayName = card.mDisplayName;
                            if (!StringUtil.isValid(displayName)) {
                                // Cards with no valid display name use the Com_NoName string, so
                                // each copied file still has a readable name.
                                displayName = mActivity.getResources().getString(R.string.Com_NoName);
                            }

                            // A 1-based, two-digit position prefix and underscores for spaces: the
                            // second card named "A B" becomes "02_A_B", so its files are
                            // "02_A_B_Front.jpg" and "02_A_B_Back.jpg".
                            displayName = String.format("%02d_", i + 1) + displayName.replace(" ", "_");
                            String sharedFileRoot = FileManager.TEMP_PATH + displayName;

                            // Copy front image.
                            String imagePath = ImageManager.getCardImagePath(mSharedCardIDs.get(i), true);
                            if (FileUtil.isFileExists(imagePath))   {

                                String sharedFilePath = sharedFileRoot + "_Front.jpg";
                                // Any old file at the target path is removed first, so the copy
                                // replaces a leftover from an earlier share with the same name.
                                FileUtil.deleteFile(sharedFilePath);

                                // Each copied path is added to the host's
                                // mSharedFilePathShouldBeDelete list, so this branch needs the
                                // host activity to be a ShareActivity. The URI is added only when
                                // the copy works.
                                if (FileUtil.copyFile(imagePath, sharedFilePath)) {

                                    ((ShareActivity) mActivity).mSharedFilePathShouldBeDelete.add(sharedFilePath);

                                    Uri uri;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                        uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(sharedFilePath));
                                        mUriList.add(uri);
                                    } else {

                                        uri = Uri.fromFile(new File(sharedFilePath));
                                        mUriList.add(uri);
                                    }
                                }
                            }

                            // Copy back image.
                            imagePath = ImageManager.getCardImagePath(mSharedCardIDs.get(i), false);
                            // The back image is handled like the front one, with a "_Back.jpg"
                            // suffix. Cards with no images add nothing.
                            if (FileUtil.isFileExists(imagePath))   {

                                String sharedFilePath = sharedFileRoot + "_Back.jpg";
                                FileUtil.deleteFile(sharedFilePath);

                                if (FileUtil.copyFile(imagePath, sharedFilePath)) {

                                    ((ShareActivity) mActivity).mSharedFilePathShouldBeDelete.add(sharedFilePath);
                                    Uri uri;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                        uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(sharedFilePath));
                                        mUriList.add(uri);
                                    } else {

                                        uri = Uri.fromFile(new File(sharedFilePath));
                                        mUriList.add(uri);
                                    }
                                }
                            }
                        }

                        if (mUriList != null) {
                            if ((mUriList).size() == 1) {
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("image/jpeg");
                                sendIntent.putExtra(Intent.EXTRA_STREAM, mUriList.get(0));

                                return sendIntent;
                            } else if ((mUriList).size() > 1) {
                                sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                sendIntent.setType("image/jpeg");
                                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);

                                return sendIntent;
                            }
                        }

                    }

                    break;
                }
                case 4: {

                    // For each card, in order, the value of each chosen field type is appended.
                    // Once the string holds any valid text, a newline is put before every later
                    // value. With no field selected the string stays empty and null is returned.
                    for (String cardID: mSharedCardIDs) {

                        for (int fieldType: mFieldTypesInText) {

                            if (StringUtil.isValid(mUriString)) {

                                mUriString += "\n";
                            }

                            mUriString += Card.queryFieldValuesByPriorityToString(mActivity,
                                    cardID, true, fieldType, null);
                        }
                    }

                    // Only text that StringUtil.isValid accepts is sent, as EXTRA_TEXT with an
                    // empty subject.
                    if (StringUtil.isValid(mUriString)) {

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, mUriString);

                        return sendIntent;
                    }

                    break;
                }
                case 5: {

                    String csvPath = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs, 4, null);
                    if (FileUtil.isFileExists(csvPath)) {

                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(csvPath));
                            mUriList.add(uri);
                        } else {

                            uri = Uri.fromFile(new File(csvPath));
                            mUriList.add(uri);
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.setType("application/csv");
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);

                        return sendIntent;
                    }

                    break;
                }
                case 6: {

                    // XLSX sharing has no Lollipop check here; on older devices the row is hidden,
                    // so this case is reached only from a stored preference.
                    String xlsxPath = CardModelManager.exportXLSXAndGetPath(mActivity, mSharedCardIDs, null);
                    if (FileUtil.isFileExists(xlsxPath)) {

                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(xlsxPath));
                            mUriList.add(uri);
                        } else {

                            uri = Uri.fromFile(new File(xlsxPath));
                            mUriList.add(uri);
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.setType("application/xlsx");
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);

                        return sendIntent;
                    }

                    break;
                }
            }

            // Reached when the chosen format produced nothing usable or when mFileFormat matches
            // no case.
            return null;
        }

        /**
         * After completing background task dismiss the progress dialog.
         *
         * @param intent The share intent, or null if there is nothing to share.
         **/
        @Override
        protected void onPostExecute(Intent intent) {
            // The dismiss is guarded by isFragmentAlive and wrapped in try, so a detached fragment
            // or a closed window does not crash; the reference is dropped either way.
            super.onPostExecute(intent);

            try {

                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        if (isFragmentAlive()) {
                            mProgressDialog.dismiss();
                        }
                    }
                }
            } catch (Exception e) {

            } finally {

                mProgressDialog = null;
            }

            if (intent != null) {
                // The chooser is started from the activity with request code 9966, so its result
                // goes to the activity's onActivityResult, not to this fragment.
                ShareFragment.this.mActivity.startActivityForResult(Intent.createChooser(intent, null), 9966);
            } else {
                Toast.makeText(ShareFragment.this.mActivity, R.string.Tip_NoDataToShare, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exports the selected cards to files with a horizontal progress bar. It then either finishes
     * locally or passes the file paths to UploadTask. Export indexes are 0 WCXF, 1 CSVGmail, 2
     * VCF, 3 CSVOutlook, 4 XLSX.
     */
    public class ExportTask extends AsyncTask<Void, Integer, ArrayList<String>> {

        private Handler mHandler = null;

        final double PERCENTAGE_OF_LOCAL_PROGRESS = 1 - ShareFragment.this.PERCENTAGE_OF_CLOUD_PROGRESS;

        /**
         * The process call before doInBackground() is start.
         **/
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The dialog can't be cancelled by back or by an outside touch; the number format is
            // empty so only the bar and percent show, and it stays until a task dismisses it.
            mExportProgressDialog = new ProgressDialog(mActivity);
            mExportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mExportProgressDialog.setProgressNumberFormat("");

            mExportProgressDialog.setCancelable(false);
            mExportProgressDialog.setCanceledOnTouchOutside(false);
            mExportProgressDialog.show();

            // Created in onPreExecute, which runs on the main thread, so the no-argument Handler
            // binds to the main looper and can update the dialog from messages posted by the
            // export calls.
            mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // Messages 1000 and 4000 carry progress in arg1. For a local export it is used
                    // as is; for cloud positions it is scaled into the local share, so arg1 50
                    // becomes 15.
                    switch (ExportActivity.mClickedPosition) {
                        case 1: {

                            switch (msg.what) {

                                case 1000:
                                case 4000: {

                                    mExportProgressDialog.setProgress(msg.arg1);

                                    break;
                                }
                            }
                            break;
                        }
                        case 2:
                        case 3:
                        case 4: {

                            switch (msg.what) {

                                case 1000:
                                case 4000: {

                                    mExportProgressDialog.setProgress((int) (msg.arg1 * PERCENTAGE_OF_LOCAL_PROGRESS));

                                    break;
                                }
                            }
                            break;
                        }
                    }
                    super.handleMessage(msg);
                }
            };
        }

        /**
         * Exports the selected cards to files.
         * @param params Unused.
         * @return The file path created by exporting cards.
         */
        @Override
        protected ArrayList<String> doInBackground(final Void... params) {

            ArrayList<String> exportFilePaths = new ArrayList<>();
            double progressBarPos;

            // The WCXF, CSV and XLSX cases pass mHandler so the export reports progress by
            // message; the vCard case sets the bar itself after each card.
            switch (mFileFormat) {

                case 0: {

                    String wcxfPath = CardModelManager.exportWCXFAndGetPath(mActivity, mSharedCardIDs, mHandler);
                    if (FileUtil.isFileExists(wcxfPath)) {

                        exportFilePaths.add(wcxfPath);
                    }

                    break;
                }
                case 1: {

                    String csvPath = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs, 0, mHandler);
                    if (FileUtil.isFileExists(csvPath)) {

                        exportFilePaths.add(csvPath);
                    }

                    break;
                }
                case 2: {

                    for (int i = 0; i < mSharedCardIDs.size(); ++i) {

                        String vcfPath =  CardModelManager.exportVCardAndGetPath(mActivity, mSharedCardIDs.get(i), i);
                        if (FileUtil.isFileExists(vcfPath)) {

                            exportFilePaths.add(vcfPath);

                            switch (ExportActivity.mClickedPosition) {
                                case 1: {

                                    // Local export: the bar is filled by cards done. With 3 cards
                                    // the first gives 1 * 100 / 3 = 33.3, so 33.
                                    progressBarPos = (i + 1) * 100.0 / mSharedCardIDs.size();
                                    mExportProgressDialog.setProgress((int) progressBarPos);
                                    break;
                                }
                                case 2:
                                case 3:
                                case 4: {

                                    // Cloud export: only the local share is filled. With 3 cards
                                    // the first gives 1 * 0.3 * 100 / 3, about 10.
                                    progressBarPos = (i + 1) * PERCENTAGE_OF_LOCAL_PROGRESS * 100 / mSharedCardIDs.size();
                                    mExportProgressDialog.setProgress((int) progressBarPos);
                                    break;
                                }
                            }
                        }
                    }

                    break;
                }
                case 3: {

                    // Mode 4 is passed for CSVOutlook, the same mode the share task uses for its
                    // index 5.
                    String csvPath = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs, 4, mHandler);
                    if (FileUtil.isFileExists(csvPath)) {

                        exportFilePaths.add(csvPath);
                    }
                    break;
                }
                case 4: {

                    String xlsxPath = CardModelManager.exportXLSXAndGetPath(mActivity, mSharedCardIDs, mHandler);
                    if (FileUtil.isFileExists(xlsxPath)) {

                        exportFilePaths.add(xlsxPath);
                    }

                    break;
                }
            }

            // Holds only paths whose file exists; an empty list means nothing was written.
            return exportFilePaths;
        }

        /**
         * When finshed the export task, dimiss the dialog.
         * @param exportFilePaths The result of export file pathes which is used in upload task.
         */
        @Override
        protected void onPostExecute(ArrayList<String> exportFilePaths) {

            if (exportFilePaths != null && exportFilePaths.size() > 0) {

                // Position 1 dismisses the dialog, lets the media scanner index the new files,
                // shows the finished toast and closes the activity.
                switch (ExportActivity.mClickedPosition) {
                    case 1: {

                        try {

                            if (mExportProgressDialog != null) {
                                if (mExportProgressDialog.isShowing()) {
                                    mExportProgressDialog.dismiss();
                                }
                            }
                        } catch (Exception e) {

                        } finally {
                            mExportProgressDialog = null;
                        }

                        // Scan the new file to MediaStore.
                        FileManager.callMediaScanner(mActivity, exportFilePaths.toArray(new String[exportFilePaths.size()]));

                        Toast.makeText(ShareFragment.this.mActivity, R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
                        mActivity.finish();

                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                        // Cloud positions leave the dialog open at the local share and hand the
                        // paths to UploadTask, which finishes the activity when its upload ends.
                        if (exportFilePaths.size() > 0) {
                            UploadTask uploadTask = new UploadTask();
                            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFilePaths.toArray(new String[exportFilePaths.size()]));
                        }
                        break;
                    }
            } else {

                // Nothing was written: if no listed card still exists (and for an empty list), the
                // deleted-card message is shown; otherwise the generic export failure. Either way
                // the activity closes, and the progress dialog is left as it is.
                boolean cardDeleted = true;
                for (String cardID: mSharedCardIDs) {

                    if (Card.queryCardExist(cardID, 1)) {
                        cardDeleted = false;
                        break;
                    }
                }

                if (cardDeleted) {

                    Toast.makeText(ShareFragment.this.mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_SHORT).show();
                } else {

                    Toast.makeText(ShareFragment.this.mActivity, R.string.Tip_ExportFailed, Toast.LENGTH_SHORT).show();
                }
                mActivity.finish();
            }

            // The superclass call comes after the activity may already have been asked to finish;
            // finish only takes effect later on the main thread.
            super.onPostExecute(exportFilePaths);
        }
    }
}
