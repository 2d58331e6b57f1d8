/*
 * Shows one business card as a pager page: a card-image header that shrinks as the field list
 * scrolls, a toolbar of action buttons, and a list of rows built from the card model's normalized
 * field sections. The mode passed to newInstance decides whether rows can be edited or acted on.
 * Layout runs in two stages: views are inflated into a persistent root FrameLayout and bound by
 * initLayout, then a one-shot global layout listener runs initView once the root has a size, which
 * sizes the header, wires the buttons and calls createFieldListLayouts. Row view IDs encode
 * section and row, and the click listeners decode them back into the model. Image loading, the
 * favorites toggle and re-recognition run in AsyncTasks that write to the shared card model and
 * fragment fields, and screen orientation stays locked from view creation until layout and any
 * first-run tips finish.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.cardviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.api.services.model.SyncEntry;
import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.exchange.Contact_IO;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.TopSheet;
import com.zenvetia.bcr.worldcard.interfaces.setting.InfoDetailsAdapter;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.cardviewer.CardCount;
import com.zenvetia.cardviewer.CardViewerMain;
import com.zenvetia.cardviewer.CardViewerPref;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Instances must come from newInstance, which sets the card ID, mode and page position directly on
 * fields. Lifecycle order matters: onCreate loads mCard before onActivityCreated binds views, and
 * initView must not run until the root view has a measured width.
 */
public class CardViewerFragment extends Fragment {

    private final static String TAG = "CardViewerFragment";
    /**
     * Mode chosen in newInstance. Besides the edit and action flags, mode 1 swaps in combined
     * names, shows the language spinners and hides the favorites, note and overflow buttons. Tips
     * run only in mode 0.
     */
    private int mType;
    /**
     * Key for every database, sync and image-path lookup in this class; an invalid ID makes
     * initView show the mask and LoadCardImageTask fall back to the no-card image.
     */
    private String mCardID;
    /**
     * Compared with CardViewerActivity.mPagerPosition in showTips, so tips appear only for the
     * page the pager is currently on.
     */
    private int mPagePosition;
    private FrameLayout mRootView;
    private FrameLayout mContainer;
    private LinearLayout mContainerCardImage;
    /**
     * Public so its scroll position can be read from outside; its ScrollViewListener, set in
     * initView, drives the whole collapsing-header animation.
     */
    public ScrollViewExt mScrollViewFieldList;
    private LinearLayout mContainerToolBar;
    private FrameLayout mMask;
    private FrameLayout mToolBar;
    private FrameLayout mToolBarBackground;
    private RelativeLayout mToolBarButtons;
    private FrameLayout mProfileName;
    private View mToolbarShadow;
    /**
     * Portrait card image height as a share of display height; for example 2000 px tall gives a
     * 660 px image.
     */
    private static final float CARD_IMAGE_HEIGHT_RATIO = 0.33f;
    /**
     * Threshold on mRatio: the turn-over button and the language bar show only while the header is
     * less than half collapsed.
     */
    private static final float CARD_IMAGE_SWITCH_RATIO = 0.5f;
    /**
     * Collapse progress of the portrait header, 0 when fully expanded and 1 when the scroll has
     * used the whole animation range; onResume reads the last value to restore button visibility.
     */
    private float mRatio = 0.0f;

    /**
     * Set only by newInstance. Editable gates note, overflow, the set-as-main-field choice and the
     * image viewer; actionable alone is enough for row taps, long-press copy and favorites.
     */
    private boolean mIsEditable;
    private boolean mIsActionable;
    private Activity mActivity;

    private CardModel mCard;
    private FrameLayout mGradientBackground;
    private FrameLayout mFrameLayoutCardImage;
    private ImageView mImageViewProfile;
    private LinearLayout mFrameName;
    private TextView mTextMainName;
    private TextView mTextMainPhoneticName;
    private LinearLayout mCardFieldListLayout;
    private FrameLayout mButtonBack;
    private ImageView mImageViewFavorites;
    private FrameLayout mButtonFavorites;
    private ImageView mImageViewFavoritesDuplicate;
    private FrameLayout mButtonDuplicatedFavorites;
    private FrameLayout mButtonNote;
    private FrameLayout mButtonOther;
    private FrameLayout mButtonTurnOver;
    /**
     * Kept so onConfigurationChanged can dismiss the recognition dialog before the views it was
     * built from are replaced.
     */
    private AlertDialog mAlertDialogReReconizing;

    private LinearLayout mLayoutLanguage;
    private Spinner mSrcLangSpinner;
    private Spinner mDestLangSpinner;

    private int mDestLangPosition;
    private int mSrcLangPosition;

    private String mSrcLang = "auto";
    /**
     * Written by LoadCardImageTask on a worker thread and shown in onPostExecute; onDestroyView
     * recycles it, so any bitmap still displayed must be detached first, which onDestroyView also
     * does.
     */
    private Bitmap mCardImageBitmap = null;
    private ImageView mImageViewCardImage;
    /**
     * Which side LoadCardImageTask loads and which side number the full-screen viewer receives;
     * toggled by the turn-over button and forced back to front in onResume when no readable rear
     * image exists.
     */
    private boolean mIsFrontImage = true;
    /**
     * True from onActivityCreated until the first image load after layout; makes onResume defer
     * refreshCardImage to a global layout listener instead of loading before the image sizes are
     * known.
     */
    private boolean mIsInitImage;

    /**
     * Despite the name, this is the root view's width, so it is 0 until layout completes; that is
     * why initView only runs from a layout listener that has seen a non-zero size.
     */
    private int DISPLAY_WIDTH;
    private int DISPLAY_HEIGHT;
    /**
     * Computed in initView and also used as the decode bounds in LoadCardImageTask, so a load
     * started before initView decodes against 0.
     */
    private float CARD_IMAGE_WIDTH;
    private float CARD_IMAGE_HEIGHT;
    private int STATUS_BAR_HEIGHT;
    /**
     * Bounds of the portrait header: MIN is the collapsed toolbar dimension and MAX is image
     * height plus title height; in landscape both are the same, so the header never changes size.
     */
    private float TOOLBAR_HEIGHT_MIN;
    private float TOOLBAR_HEIGHT_MAX;

    private LayoutInflater mLayoutInflater;

    /**
     * One-shot layout listeners for configuration change, first creation and first resume. They
     * are stored in fields so each can remove itself and onPause can detach any that have not
     * fired yet.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener1 = null;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener2 = null;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener3 = null;

    /**
     * Used only when the host is not MainActivity; under MainActivity the equivalent flag on the
     * activity is read and written instead, so tips are not run twice across pages.
     */
    private boolean mIsShowingTips;

    /**
     * Set in onConfigurationChanged and cleared by mGlobalLayoutListener1 after its single run, so
     * a layout pass that arrives late cannot redo initView.
     */
    private boolean mIsChange = false;

    /**
     * Opens the full-screen image viewer. Before launching, it renders the card fields into a
     * generated image at the card's virtual image path, so the viewer has something to show even
     * for cards without photos.
     */
    private View.OnClickListener mImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 先保存這一刻的名片影像
            try {
                // Any older generated image is deleted and rewritten on every tap, so the virtual
                // image always reflects the current field values.
                File file = new File(ImageManager.getVirtualImagePath(mCardID));
                // 如果檔案已存在一律刪掉
                if (file.exists()) {
                    file.delete();
                }

                FileOutputStream out = new FileOutputStream(file);

                // The boolean passed here is true, while LoadCardImageTask passes false for mode
                // 1; the same renderer serves both.
                Bitmap bitmap = ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(), mCard, true);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d(TAG, "FileNotFoundException: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exception: " + e.getMessage());
            }

            // 若有則啟動名片檢視器
            ArrayList<CardCount> cardCountArrayList = new ArrayList<>();
            // The trailing 1 or 2 follows the side currently shown, so the viewer starts on the
            // same side the header displays; all three paths are passed either way.
            if (mIsFrontImage) {
                cardCountArrayList.add(new CardCount(ImageManager.getVirtualImagePath(mCardID), ImageManager.getCardImagePath(mCardID, true),
                        ImageManager.getCardImagePath(mCardID, false), 1));
            } else {
                cardCountArrayList.add(new CardCount(ImageManager.getVirtualImagePath(mCardID), ImageManager.getCardImagePath(mCardID, true),
                        ImageManager.getCardImagePath(mCardID, false), 2));
            }
            CardViewerPref cardViewerPref = new CardViewerPref(cardCountArrayList);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("CARDVIEWER", cardViewerPref);
            intent.putExtras(bundle);
            intent.putExtra("card_id", mCardID);
            intent.setClass(mActivity, CardViewerMain.class);
            // Result code 2001 is returned to the host activity, not this fragment, because
            // startActivityForResult is called on mActivity; a deleted card shows a toast instead.
            if (Card.queryCardExist(mCardID, 1)) {
                mActivity.startActivityForResult(intent, 2001);
            } else {
                Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Landscape-only holder for the profile name and turn-over button, placed at the top of the
     * field list because the landscape toolbar does not hold them; cleared back to null when
     * createFieldListLayouts runs in portrait.
     */
    private FrameLayout mNameLandscapeFrame = null;

    /**
     * SMS button on phone rows. The button carries the same encoded ID as its row, so the same
     * decoding finds the field.
     */
    private View.OnClickListener mActionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For example, view ID 1020001 decodes to section 1, row 2 of mNormalizedFields.
            int fieldsPosition = getFieldsPosition(v.getId());
            int fieldPosition = getFieldPosition(v.getId());
            CardFieldModel cardFieldModel = mCard.mNormalizedFields.get(fieldsPosition).get(fieldPosition);

            // Records 2 as the card's last action before the SMS intent is fired, matching the
            // action resource shown on the button.
            Card.updateLastAction(mCardID, 2);

            ActionManager.doActionIntentSMS(mActivity, cardFieldModel.mValue);
        }
    };

    /**
     * Row tap handler: looks up the field from the encoded view ID and starts the intent chosen by
     * the field's type and subtype.
     */
    private View.OnClickListener mTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int fieldsPosition = getFieldsPosition(v.getId());
            int fieldPosition = getFieldPosition(v.getId());
            CardFieldModel cardFieldModel = mCard.mNormalizedFields.get(fieldsPosition).get(fieldPosition);
            // 0 means the field has no tap action; then neither the last action is recorded nor an
            // intent started.
            int action = CardModelManager.getActionByFieldType(cardFieldModel.mType, cardFieldModel.mSubtype);
            if (action != 0) {
                Card.updateLastAction(mCardID, action);
                switch (action) {
                    case 1:
                        ActionManager.doActionIntentPhone(mActivity, cardFieldModel.mValue);
                        break;
                    case 3:
                        ActionManager.doActionIntentEmail(mActivity, cardFieldModel.mValue);
                        break;
                    case 4:
                        // Addresses are launched from the structured mData parts made searchable,
                        // not from the display value used by the other actions.
                        String address = CardModelManager.getMapSearchableAddress(cardFieldModel.mData);
                        ActionManager.doActionIntentAddress(mActivity, address);
                        break;
                    case 5:
                        ActionManager.doActionIntentWebsite(mActivity, cardFieldModel.mValue);
                        break;
                }
            }
        }
    };

    /**
     * Row long-press: copies the row text, or when editable offers to make this row the section's
     * first entry.
     */
    private View.OnLongClickListener mTextLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The text is found by position in the inflated entry layout (second child, then its
            // second child), so changing the order in the row layouts breaks this lookup.
            View textView = ((LinearLayout) ((LinearLayout) v).getChildAt(1)).getChildAt(1);

            final ArrayList<CardFieldModel> fields = mCard.mNormalizedFields.get(getFieldsPosition(v.getId()));

            final CardFieldModel cardFieldModel = fields.get(getFieldPosition(v.getId()));
            ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, cardFieldModel.mType), ((TextView) textView).getText());
            // Copy happens at once when the card is read-only, the section has one row, or the row
            // is already first, because set-as-main would do nothing there.
            if (!mIsEditable || fields.size() == 1 || getFieldPosition(v.getId()) == 0) {
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
            } else {
                String[] sheetItems = {
                        mActivity.getResources().getString(R.string.Data_CopyToClipboard),
                        mActivity.getResources().getString(R.string.Data_SetAsMainField)
                };
                new AlertDialog.Builder(mActivity)
                        .setItems(sheetItems, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        clipboardManager.setPrimaryClip(clipData);
                                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
                                        break;
                                    case 1:
                                        // Update field orders
                                        Collections.swap(fields, 0, getFieldPosition(v.getId()));
                                        // The order is stored before the list is rebuilt, so the
                                        // database and the screen agree even if the rebuild fails
                                        // partway.
                                        Card.updateFieldsOrder(mActivity, mCardID, fields);

                                        // Update completed card layout
                                        createFieldListLayouts();

                                        // Update Sync
                                        SyncEntry syncEntry = Sync.querySyncContact(mCardID);
                                        // Marks the sync entry changed locally (action 1, status
                                        // 1, current sync time) so the reordering is picked up by
                                        // the next sync.
                                        syncEntry.mAction = 1;
                                        syncEntry.mStatus = 1;
                                        syncEntry.mModifiedTime = DateTimeUtil.getSyncNowDate();
                                        Sync.updateSyncContactByLocal(syncEntry);

                                        // Broadcasts the card ID as modified so other screens
                                        // holding this card can reload it.
                                        String[] cardIDArray = {mCardID};
                                        Intent intent = new Intent();
                                        intent.setAction("com.zenvetia.update");
                                        intent.putExtra("card_modified", cardIDArray);
                                        mActivity.sendBroadcast(intent);
                                        break;
                                }
                            }
                        })
                        .show();
            }
            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            return true;
        }
    };

    // 讓改變群組的結果可以在CardViewerFragment和category picker之間傳遞
    View.OnClickListener mGroupsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Card.queryCardExist(mCardID, 1)) {
                // query for category pick activity
                ArrayList<CardModel> cardModelList = new ArrayList<CardModel>();
                cardModelList.add(mCard);

                ArrayList<Integer> categoryIDlist = new ArrayList<Integer>();
                for (GroupModel groupModel : mCard.mGroups) {
                    categoryIDlist.add(groupModel.mID);
                }
                // update mCardList to category picker
                CategoryPickerActivity.mCardList = (ArrayList<CardModel>) cardModelList.clone();

                Intent intent = new Intent(mActivity, CategoryPickerActivity.class);
                intent.putExtra("mode", 1);
                intent.putExtra("category_id_list", categoryIDlist);

                // Request code 9022 goes to the host activity's onActivityResult; this fragment's
                // override only calls super.
                mActivity.startActivityForResult(intent, 9022);
            } else {
                Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Only supported factory. State is placed straight on fields, not in an arguments bundle.
     * Modes 0 to 3 map to edit/action pairs (yes/yes, no/no, no/no, no/yes); any other mode leaves
     * both flags false.
     */
    public static synchronized CardViewerFragment newInstance(String cardID, int type, int pagePosition) {
        CardViewerFragment instance = new CardViewerFragment();
        instance.mCardID = cardID;
        instance.mType = type;
        instance.mPagePosition = pagePosition;

        // 是否可編輯?
        switch (type) {
            case 0:
                instance.mIsEditable = true;
                instance.mIsActionable = true;
                break;
            case 1:
                instance.mIsEditable = false;
                instance.mIsActionable = false;
                break;
            case 2:
                instance.mIsEditable = false;
                instance.mIsActionable = false;
                break;
            case 3:
                instance.mIsEditable = false;
                instance.mIsActionable = true;
                break;
        }

        // Both flags default to false for modes outside 0 to 3, which behaves like the read-only
        // modes.
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Handles rotation without recreating the fragment: re-inflates the layout into the same root,
     * rebinds views, and defers sizing to a one-shot layout listener because the new width is not
     * known yet.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // 銷毀重新辨識的 AlertDialog 對話盒
        try {
            // isShowing and isFragmentAlive are checked because dismissing a dialog whose window
            // is gone can throw; the finally clears the field even then.
            if (mAlertDialogReReconizing != null && mAlertDialogReReconizing.isShowing() && isFragmentAlive()) {
                mAlertDialogReReconizing.dismiss();
            }
        } catch (final Exception e) {
        } finally { // Just in case
            mAlertDialogReReconizing = null;
        }
        // Orientation is pinned again at once so another rotation cannot start while views are
        // rebuilt; initView releases it.
        lockOrientation();

        // remove and inflate views
        if (mRootView != null) {
            // The whole child tree is cleared because initLayout looks views up by ID inside
            // mRootView, and stale copies from the old layout would be found first.
            mRootView.removeAllViews();
        }
        if (mLayoutInflater != null) {
            View inflateView = mLayoutInflater.inflate(R.layout.fragment_cardviewer, null);
            mRootView.addView(inflateView);
        }

        // Binds fields to the freshly inflated views and parents the containers for the new
        // orientation; sizes are still unknown here.
        initLayout();

        // Arms mGlobalLayoutListener1 so it acts only once, even if more layout passes arrive
        // before it removes itself.
        mIsChange = true;

        // Waits until the root has non-zero width and height, then removes itself, sizes the views
        // and reloads the card image for the new dimensions.
        mGlobalLayoutListener1 = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Both the flag and a real size are needed: early passes report 0 for the root,
                // and initView would compute 0-width image bounds from them.
                if (mIsChange && mRootView.getHeight() > 0 && mRootView.getWidth() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener1);
                    } else {
                        mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener1);
                    }
                    // initView also rebuilds mTopSheet for the new orientation, so this ordering
                    // means the block below is replaced again once layout runs.
                    initView();
                    refreshCardImage();
                    mIsChange = false;
                }
            }
        };
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener1);

        // Only replaces a sheet that already exists: an open one is dismissed and a new one is
        // built with mode 3 for portrait or 6 for landscape.
        if (mTopSheet != null) {
            switch (configuration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    if (mTopSheet.isShowing()) {
                        mTopSheet.dismiss();
                    }
                    createTopSheet(3);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (mTopSheet.isShowing()) {
                        mTopSheet.dismiss();
                    }
                    createTopSheet(6);
                    break;
            }
        }
    }

    /**
     * Keeps the activity for every later call; most methods use mActivity rather than getActivity,
     * so none of them work before attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    /**
     * Loads the full card from the database once per fragment instance; later refreshes change
     * this same model instead of reloading it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsShowingTips = false;

        // May return null; initLayout, initView and createFieldListLayouts all check mCard and
        // fall back to the mask or empty views.
        mCard = Card.queryCompletedCard(mActivity, mCardID);

        // In mode 1 each name row's display value is rebuilt from name parts mData[1] to mData[3],
        // because createFieldListLayouts shows mValue directly for this mode.
        if (mType == 1) {
            mSrcLangPosition = -1;
            mDestLangPosition = -1;

            // 姓名串接
            if (mCard.mNormalizedFields.get(0).size() > 0) {
                // Indexes mNormalizedFields.get(0) without checking size, so the card model must
                // always hold section 0, even when it is empty.
                for (CardFieldModel cardFieldModel : mCard.mNormalizedFields.get(0)) {
                    cardFieldModel.mValue = CardModelManager.getCombinedFullName(mActivity, cardFieldModel.mData[1], cardFieldModel.mData[2], cardFieldModel.mData[3]);
                }
            }
        }
    }

    /**
     * Returns an empty FrameLayout; the real layout is added in onActivityCreated so rotation can
     * clear and refill the same root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView mPagePosition = " + mPagePosition + " this = " + this);
        mLayoutInflater = inflater;

        // 儲存單張的 view 建構子，用於旋轉要清空 view，後在重新複製
        mRootView = new FrameLayout(mActivity);

        // Locks orientation from view creation; unlockOrientation is reached at the end of
        // initView or when tips finish.
        lockOrientation();

        return mRootView;
    }

    /**
     * First fill of the root: inflate, bind views, then wait for a measured layout before sizing
     * and loading the image.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // remove and inflate views
        if (mLayoutInflater != null) {
            if (mRootView != null) {
                mRootView.removeAllViews();
            }
            // Inflated with a null parent, so the layout's root parameters are not applied from
            // the XML; the FrameLayout wraps it with its own defaults.
            View inflateView = mLayoutInflater.inflate(R.layout.fragment_cardviewer, null);
            mRootView.addView(inflateView);
        }

        initLayout();

        // Tells onResume that the first image load must wait for layout, since onResume usually
        // runs before the root is measured.
        mIsInitImage = true;

        mGlobalLayoutListener2 = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Requires a measured root because initView reads mRootView.getWidth() for
                // DISPLAY_WIDTH; with 0 the card image would be sized and decoded at 0 width.
                if (mRootView.getHeight() > 0 && mRootView.getWidth() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener2);
                    } else {
                        mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener2);
                    }

                    initView();

                    refreshCardImage();
                }
            }
        };
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener2);
    }

    /**
     * Queues first-run tips for this page and runs them one after another. It returns early when
     * tips are already running, runs only in mode 0 for the current pager page with a valid card,
     * and otherwise unlocks orientation.
     */
    public void showTips() {
        // The running-tips flag lives on MainActivity when hosted there, so all pages under that
        // activity share it; other hosts use this fragment's own flag.
        if (mActivity instanceof MainActivity) {
            if (((MainActivity) mActivity).mIsShowingTips) {
                return;
            }
        } else {
            if (mIsShowingTips) {
                return;
            }
        }

        // The empty branch means continue: only mode 0, the page CardViewerActivity currently
        // shows, and a valid card ID get tips. Every other case releases orientation and clears
        // the flag.
        if (mType == 0 && mPagePosition == CardViewerActivity.mPagerPosition && StringUtil.isValid(mCardID)) {
        } else {
            unlockOrientation();
            if (mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).mIsShowingTips = false;
            } else {
                mIsShowingTips = false;
            }
            return;
        }

        final ArrayList<String> tipsTitleArray = new ArrayList<>();
        final ArrayList<String> tipsMessageArray = new ArrayList<>();
        final ArrayList<Integer> tipsViewIDArray = new ArrayList<>();

        // 單張名片資訊
        if (AppPreferenceManager.getInstance().getIsFirstOpenCardViewer(mActivity)) {
            // Looked up again from mRootView because the view may have been re-inflated since
            // initLayout; a GONE image gets no tip.
            ImageView imageViewCardImage = (ImageView) mRootView.findViewById(R.id.imageView_CardImage);
            if (imageViewCardImage != null && imageViewCardImage.getVisibility() != View.GONE) {
                tipsTitleArray.add(getString(R.string.Tip_title_cardviewer_clickCardImage));
                tipsMessageArray.add(getString(R.string.Tip_content_cardviewer_clickCardImage));
                tipsViewIDArray.add(imageViewCardImage.getId());
            }

            // The sliding-gesture tip has no anchor view, so it is stored with the placeholder ID
            // -1 and given a drawn target later.
            if (mActivity instanceof CardViewerActivity && ContextCompat.getDrawable(mActivity, R.drawable.ic_tips_sliding_gesture) != null) {
                tipsTitleArray.add(getString(R.string.Tip_title_cardviewer_sliding_gesture));
                tipsMessageArray.add(getString(R.string.Tip_content_cardviewer_sliding_gesture));
                tipsViewIDArray.add(-1);
            }

            // The first-open flag is cleared even if neither tip was added, so these two tips are
            // offered on one visit only.
            AppPreferenceManager.getInstance().setIsFirstOpenCardViewer(mActivity, false);
        }

        // 單張名片顯示 flip
        if (AppPreferenceManager.getInstance().getIsFirstOpenCardViewerWithTurnOverButton(mActivity)
                && FileUtil.isFileExists(ImageManager.getCardImagePath(mCardID, true))
                && FileUtil.isFileExists(ImageManager.getCardImagePath(mCardID, false))) {
            // This tip needs both front and rear image files, since the turn-over button is useful
            // only then; its flag is cleared only when that test passes.
            mButtonTurnOver = (FrameLayout) mRootView.findViewById(R.id.frameLayout_TurnOverButton);
            if (mButtonTurnOver != null && mButtonTurnOver.getVisibility() != View.GONE) {
                tipsTitleArray.add(getString(R.string.Tip_title_cardviewer_turnover_image));
                tipsMessageArray.add(getString(R.string.Tip_content_cardviewer_turnover_image));
                tipsViewIDArray.add(R.id.frameLayout_TurnOverButton);
            }
            AppPreferenceManager.getInstance().setIsFirstOpenCardViewerWithTurnOverButton(mActivity, false);
        }

        // 欄位的長按提示
        int fieldID = -1;
        // Chooses the second row of section 0, or else of section 1, as the long-press target; a
        // section needs at least two rows because the first name row is shown in the header, not
        // in the list.
        if (mCard != null && mCard.mNormalizedFields != null) {
            // The ID must match what createFieldListLayouts gives that row: calcViewID(0, 1, 0,
            // true) gives 1 * 10000 + 1 = 10001.
            if (mCard.mNormalizedFields.get(0).size() >= 2) {
                fieldID = calcViewID(0, 1, 0, true);
            } else if (mCard.mNormalizedFields.get(1).size() >= 2) {
                fieldID = calcViewID(1, 1, 0, true);
            }
        }

        // Added only when a target row exists; otherwise the preference stays set, so the tip can
        // appear on a later card that has such a row.
        if (AppPreferenceManager.getInstance().getIsFirstOpenCardViewerWithLongClickItem(mActivity) && fieldID != -1) {
            tipsTitleArray.add(getString(R.string.Tip_title_cardviewer_long_click_item));
            tipsMessageArray.add(getString(R.string.Tip_content_cardviewer_long_click_item));
            tipsViewIDArray.add(fieldID);
            AppPreferenceManager.getInstance().setIsFirstOpenCardViewerWithLongClickItem(mActivity, false);
        }

        // When any tip is queued, the running flag is set and orientation is locked before
        // playback, so the anchor views keep their positions.
        if (tipsTitleArray.size() > 0) {
            if (mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).mIsShowingTips = true;
            } else {
                mIsShowingTips = true;
            }
            lockOrientation();
            // Passed to TipsManager; any message it receives clears the running flag and unlocks
            // orientation, so it must only be sent once tips are over.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    unlockOrientation();

                    if (mActivity instanceof MainActivity) {
                        ((MainActivity) mActivity).mIsShowingTips = false;
                    } else {
                        mIsShowingTips = false;
                    }

                    super.handleMessage(msg);
                }
            };
            // The 50 ms delay lets the tips start after the current layout pass; isAdded guards
            // against the page having been removed in the meantime.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        TipsManager tipsManager = new TipsManager(handler);
                        for (int i = 0; i < tipsTitleArray.size(); i++) {
                            TipsWindow tipsWindow = new TipsWindow(mActivity);
                            tipsWindow.setTitle(tipsTitleArray.get(i));
                            tipsWindow.setDescription(tipsMessageArray.get(i));

                            // Tips are matched by title text, not by index, so two tips with the
                            // same localized title would take the same path.
                            if (tipsTitleArray.get(i).equals(getString(R.string.Tip_title_cardviewer_sliding_gesture))) {
                                Drawable ic_tips_sliding_gesture = ContextCompat.getDrawable(mActivity, R.drawable.ic_tips_sliding_gesture);

                                DISPLAY_WIDTH = mRootView.getWidth();
                                DISPLAY_HEIGHT = mActivity.getResources().getDisplayMetrics().heightPixels;

                                final int ic_width = ic_tips_sliding_gesture.getIntrinsicWidth();
                                final int ic_height = ic_tips_sliding_gesture.getIntrinsicHeight();

                                // Centers the gesture drawable in the root view. For example, a
                                // 1080 px wide root and a 200 px icon give a left edge of 540 -
                                // 100 = 440.
                                final int ic_left = DISPLAY_WIDTH / 2 - ic_width / 2;
                                final int ic_top = DISPLAY_HEIGHT / 2 - ic_height / 2;

                                // A fixed target of the same size as the gesture icon;
                                // refreshTarget does nothing because the point never moves.
                                Target iconTarget = new Target() {
                                    @Override
                                    public Point getPoint() {
                                        return new Point(DISPLAY_WIDTH / 2, DISPLAY_HEIGHT / 2);
                                    }

                                    @Override
                                    public Rect getRect() {
                                        return new Rect(ic_left, ic_top, ic_left + ic_width, ic_top + ic_height);
                                    }

                                    @Override
                                    public int getWidth() {
                                        return ic_width;
                                    }

                                    @Override
                                    public int getHeight() {
                                        return ic_height;
                                    }

                                    @Override
                                    public void refreshTarget() {
                                    }
                                };

                                tipsWindow.setMainTarget(iconTarget);
                                // The target is hidden and an animation moves the gesture drawable
                                // from the target to itself, using -1 and 1000 as the last two
                                // animation arguments.
                                tipsWindow.setMainTargetVisible(false);
                                tipsWindow.setTranslateAnimation(ContextCompat.getDrawable(mActivity, R.drawable.ic_tips_sliding_gesture), iconTarget, iconTarget, -1, 1000);
                            } else {
                                // Other tips point at a real view, found by the stored ID inside
                                // this fragment's view.
                                tipsWindow.setMainTarget(new ViewTarget(tipsViewIDArray.get(i), mActivity, getView()));
                                tipsWindow.setMainTargetVisible(true);
                                tipsWindow.setButtonDismiss(true);

                                // The long-press tip highlights a whole row with a rounded
                                // rectangle; the image and turn-over tips use a circle.
                                if (tipsTitleArray.get(i).equals(getString(R.string.Tip_title_cardviewer_long_click_item))) {
                                    tipsWindow.setDrawType(FocusRegionType.ROUND_RECT);
                                } else {
                                    tipsWindow.setDrawType(FocusRegionType.CIRCLE);
                                }
                            }

                            tipsManager.add(tipsWindow);
                        }
                        tipsManager.play();
                    }
                }
            }, 50);
        } else {
            // No tips qualified, so orientation is released right away and the running flag
            // cleared.
            unlockOrientation();
            if (mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).mIsShowingTips = false;
            } else {
                mIsShowingTips = false;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reloads the card image on each resume and fixes turn-over and language bar visibility from
     * the current collapse ratio. The first resume after creation instead waits for layout through
     * mGlobalLayoutListener3.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The listener is created only once; while it is still pending, later resumes do not add
        // another.
        if (mIsInitImage) {
            if (mGlobalLayoutListener3 == null) {
                mGlobalLayoutListener3 = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mRootView.getHeight() > 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener3);
                            } else {
                                mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener3);
                            }
                            refreshCardImage();
                            mIsInitImage = false;
                            // Tips are started here only for mode 0 outside MainActivity; under
                            // MainActivity this method does not call showTips.
                            if (mType == 0 && !(mActivity instanceof MainActivity)) {
                                showTips();
                            }
                        }
                    }
                };
                mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener3);
            }
        } else {
            refreshCardImage();
            if (mType == 0 && !(mActivity instanceof MainActivity)) {
                showTips();
            }
        }

        // 判斷是否有反面影像
        if (mButtonTurnOver != null && FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false))) {
            // The rear image may have been added or removed while paused, so visibility is
            // recomputed; it shows only while mRatio < 0.5, as in the scroll handler.
            mButtonTurnOver.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
        } else {
            mIsFrontImage = true;
            if (mButtonTurnOver != null) {
                mButtonTurnOver.setVisibility(View.GONE);
            }
        }
        // Language spinners exist only in mode 1 and follow the same half-collapsed rule as the
        // turn-over button.
        if (mLayoutLanguage != null && mType == 1) {
            mLayoutLanguage.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Detaches any layout listener that has not fired, so none runs initView or an image load
     * while the page is paused.
     */
    @Override
    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener1);
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener2);
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener3);
        } else {
            mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener1);
            mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener2);
            mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener3);
        }
        super.onPause();
    }

    /**
     * Frees the card image and detaches both image views, so no view keeps drawing a recycled
     * bitmap.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mCardImageBitmap != null && !mCardImageBitmap.isRecycled()) {
            mCardImageBitmap.recycle();
            mCardImageBitmap = null;
        }

        if (mImageViewProfile != null) {
            mImageViewProfile.setImageBitmap(null);
        }

        if (mImageViewCardImage != null) {
            mImageViewCardImage.setImageBitmap(null);
        }
    }

    /**
     * Overflow sheet anchored to the toolbar; rebuilt by initView and onConfigurationChanged
     * because its mode depends on orientation.
     */
    private TopSheet mTopSheet;

    /**
     * Reads the platform status_bar_height dimension; returns 0 when the resource is not found,
     * which makes the landscape card image and the bottom padding taller by that amount.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Binds every view field from the newly inflated layout, sets button visibility from the mode
     * flags, then re-parents the containers for the current orientation.
     */
    public void initLayout() {
        if (mRootView != null) {
            mContainer = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Container);
            mContainerCardImage = (LinearLayout) mRootView.findViewById(R.id.container_CardImage);
            mScrollViewFieldList = (ScrollViewExt) mRootView.findViewById(R.id.scrollView_FieldList);
            mContainerToolBar = (LinearLayout) mRootView.findViewById(R.id.container_ToolBar);
            mMask = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Mask);
            // The mask covers the page whenever the card or its ID is missing, for example after
            // the card was deleted elsewhere.
            if (mMask != null) {
                if (mCard != null && StringUtil.isValid(mCard.mID)) {
                    mMask.setVisibility(View.GONE);
                } else {
                    mMask.setVisibility(View.VISIBLE);
                }
            }
            mToolBar = (FrameLayout) mRootView.findViewById(R.id.frameLayout_ToolBar);
            mToolBarBackground = (FrameLayout) mRootView.findViewById(R.id.frameLayout_ToolBarBackground);
            mToolBarButtons = (RelativeLayout) mRootView.findViewById(R.id.relativeLayout_ToolBarButtons);
            mProfileName = (FrameLayout) mRootView.findViewById(R.id.frameLayout_ProfileName);
            mToolbarShadow = mRootView.findViewById(R.id.view_ToolbarShadow);
            mGradientBackground = (FrameLayout) mRootView.findViewById(R.id.background_Gradient);
            mFrameLayoutCardImage = (FrameLayout) mRootView.findViewById(R.id.frameLayout_CardImage);
            mImageViewProfile = (ImageView) mRootView.findViewById(R.id.imageView_Profile);
            mFrameName = (LinearLayout) mRootView.findViewById(R.id.linearLayout_Name);
            mTextMainName = (TextView) mRootView.findViewById(R.id.textView_Name);
            mTextMainPhoneticName = (TextView) mRootView.findViewById(R.id.textView_PhoneticName);
            mCardFieldListLayout = (LinearLayout) mRootView.findViewById(R.id.linearLayout_FieldList);
            mButtonBack = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);
            // Back is shown only inside CardViewerActivity; elsewhere it is INVISIBLE, not GONE,
            // so the toolbar buttons keep their positions.
            if (mActivity instanceof CardViewerActivity && mCard != null) {
                mButtonBack.setVisibility(View.VISIBLE);
            } else {
                mButtonBack.setVisibility(View.INVISIBLE);
            }
            mImageViewFavorites = (ImageView) mRootView.findViewById(R.id.imageView_FavoritesButton);
            mButtonFavorites = (FrameLayout) mRootView.findViewById(R.id.frameLayout_FavoritesButton);
            // Favorites shows for editable or actionable pages; the duplicate below shows only
            // when both flags are false. The two never show together, and both hide when mCard is
            // null.
            if ((mIsEditable || mIsActionable) && mCard != null) {
                mButtonFavorites.setVisibility(View.VISIBLE);
            } else {
                mButtonFavorites.setVisibility(View.GONE);
            }

            mImageViewFavoritesDuplicate = (ImageView) mRootView.findViewById(R.id.imageView_duplicated_FavoritesButton);
            mButtonDuplicatedFavorites = (FrameLayout) mRootView.findViewById(R.id.frameLayout_duplicated_FavoritesButton);
            // The duplicate favorites icon is display-only: initView makes it not clickable, so
            // read-only pages show the state without changing it.
            if (!mIsEditable && !mIsActionable && mCard != null) {
                mButtonDuplicatedFavorites.setVisibility(View.VISIBLE);
            } else {
                mButtonDuplicatedFavorites.setVisibility(View.GONE);

            }

            mButtonNote = (FrameLayout) mRootView.findViewById(R.id.frameLayout_NoteButton);
            if (mIsEditable && mCard != null) {
                mButtonNote.setVisibility(View.VISIBLE);
            } else {
                mButtonNote.setVisibility(View.GONE);
            }
            mButtonOther = (FrameLayout) mRootView.findViewById(R.id.frameLayout_OtherButton);
            if (mIsEditable && mCard != null) {
                mButtonOther.setVisibility(View.VISIBLE);
            } else {
                mButtonOther.setVisibility(View.GONE);
            }

            mButtonTurnOver = (FrameLayout) mRootView.findViewById(R.id.frameLayout_TurnOverButton);

            mLayoutLanguage = (LinearLayout) mRootView.findViewById(R.id.frameLayout_LangSpinner);
            mSrcLangSpinner = (Spinner) mRootView.findViewById(R.id.src_lang_spinner);
            mDestLangSpinner = (Spinner) mRootView.findViewById(R.id.dest_lang_spinner);
            // Spinners are visible only in mode 1; initView and onResume later tie the bar to the
            // collapse ratio.
            if (mType == 1) {
                mLayoutLanguage.setVisibility(View.VISIBLE);
                mSrcLangSpinner.setVisibility(View.VISIBLE);
                mDestLangSpinner.setVisibility(View.VISIBLE);
            } else {
                mLayoutLanguage.setVisibility(View.GONE);
                mSrcLangSpinner.setVisibility(View.GONE);
                mDestLangSpinner.setVisibility(View.GONE);
            }

            mImageViewCardImage = (ImageView) mRootView.findViewById(R.id.imageView_CardImage);

            // Both containers are emptied first because the views are re-added under new parents
            // below, and adding a view that still has a parent throws IllegalStateException.
            mContainer.removeAllViews();
            mToolBar.removeAllViews();

            // Portrait stacks the image, field list and toolbar in one FrameLayout so the toolbar
            // overlays the list. Landscape puts the toolbar above a row of image and list, and
            // leaves the profile name and turn-over button out of the toolbar.
            switch (mActivity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    mContainer.addView(mContainerCardImage);
                    mContainer.addView(mScrollViewFieldList);
                    mContainer.addView(mContainerToolBar);
                    mToolBar.addView(mToolBarBackground);
                    mToolBar.addView(mToolBarButtons);
                    mToolBar.addView(mProfileName);
                    mToolBar.addView(mButtonTurnOver);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    LinearLayout linearLayout_container = new LinearLayout(mActivity);
                    linearLayout_container.setOrientation(LinearLayout.VERTICAL);

                    LinearLayout linearLayout_Landscape = new LinearLayout(mActivity);
                    linearLayout_Landscape.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout_Landscape.addView(mContainerCardImage);
                    linearLayout_Landscape.addView(mScrollViewFieldList);

                    // Weights 2 and 3 split the landscape row so the card image gets 2/5 of the
                    // width and the list 3/5. This relies on the XML giving both views
                    // LinearLayout params.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mContainerCardImage.getLayoutParams();
                    layoutParams.weight = 2;
                    mContainerCardImage.setLayoutParams(layoutParams);
                    layoutParams = (LinearLayout.LayoutParams) mScrollViewFieldList.getLayoutParams();
                    layoutParams.weight = 3;
                    mScrollViewFieldList.setLayoutParams(layoutParams);

                    // Toolbar goes first so it sits above the image and list row in the vertical
                    // container.
                    linearLayout_container.addView(mContainerToolBar);
                    linearLayout_container.addView(linearLayout_Landscape);
                    mContainer.addView(linearLayout_container);

                    mToolBar.addView(mToolBarBackground);
                    mToolBar.addView(mToolBarButtons);
                    break;
            }
        }
    }

    /**
     * Runs after layout with real sizes: computes the header geometry, wires the scroll-driven
     * collapse, builds the field rows, hooks all toolbar buttons, and finally unlocks orientation
     * unless tips are running.
     */
    private void initView() {
        if (mRootView != null) {
            switch (mActivity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    mGradientBackground.setVisibility(View.VISIBLE);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    mGradientBackground.setVisibility(View.INVISIBLE);
                    break;
            }

            // Re-checked here because mCard may be null; the method then shows the mask, releases
            // orientation and skips the rest, leaving buttons unwired.
            if (mMask != null) {
                if (mCard == null || !StringUtil.isValid(mCard.mID)) {
                    mMask.setVisibility(View.VISIBLE);
                    if (mActivity instanceof MainActivity) {
                        if (!((MainActivity) mActivity).mIsShowingTips) {
                            unlockOrientation();
                        }
                    } else {
                        if (!mIsShowingTips) {
                            unlockOrientation();
                        }
                    }
                    return;
                }
                mMask.setVisibility(View.GONE);

                // 影像按下事件(Landscape)
                if (mIsEditable && StringUtil.isValid(mCardID) && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the card image itself opens the viewer; in portrait the tap
                    // target is the whole toolbar instead, set further down.
                    mImageViewCardImage.setOnClickListener(mImageClickListener);
                }
            }

            // 取得螢幕寬度
            DISPLAY_WIDTH = mRootView.getWidth();
            // 取得螢幕高度
            DISPLAY_HEIGHT = mActivity.getResources().getDisplayMetrics().heightPixels;

            // Used by the landscape card height and by the bottom padding in
            // createFieldListLayouts.
            STATUS_BAR_HEIGHT = getStatusBarHeight();
            // 取得 mToolBar 最小高度
            TOOLBAR_HEIGHT_MIN = mActivity.getResources().getDimension(R.dimen.height_toolbar);

            // 計算名片影像尺寸
            switch (mActivity.getResources().getConfiguration().orientation) {
                // Portrait: full width by 0.33 of the display height. Landscape: half the root
                // width by the height left after the collapsed toolbar and status bar. A 2000 px
                // tall landscape display with a 150 px toolbar and 60 px status bar gives 1790 px.
                case Configuration.ORIENTATION_PORTRAIT:
                    CARD_IMAGE_WIDTH = DISPLAY_WIDTH;
                    CARD_IMAGE_HEIGHT = DISPLAY_HEIGHT * CARD_IMAGE_HEIGHT_RATIO;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    CARD_IMAGE_WIDTH = DISPLAY_WIDTH / 2;
                    CARD_IMAGE_HEIGHT = DISPLAY_HEIGHT - TOOLBAR_HEIGHT_MIN - STATUS_BAR_HEIGHT;
                    break;
            }

            // 設定 mImageViewCardImage
            mImageViewCardImage.getLayoutParams().height = (int) (CARD_IMAGE_HEIGHT);
            mImageViewCardImage.requestLayout();

            // 取得中間影像顯示框高度
            float mTextAndCardImageHeight = mActivity.getResources().getDimension(R.dimen.height_cardviewer_title);
            // 決定 mToolBar 最大高度，並建立影像動態變化範圍空間上下限

            switch (mActivity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    // Portrait header height is image plus title band; for example a 660 px image
                    // and a 100 px title give 760 px.
                    TOOLBAR_HEIGHT_MAX = CARD_IMAGE_HEIGHT + mTextAndCardImageHeight;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    // In landscape the header stays at its collapsed height, so the scroll
                    // handler's landscape branch has nothing to animate.
                    TOOLBAR_HEIGHT_MAX = TOOLBAR_HEIGHT_MIN;
                    break;
            }
            // 設定 mToolBar
            mToolBar.getLayoutParams().height = (int) (TOOLBAR_HEIGHT_MAX);

            // 影像按下事件(Portrait)

            if (mIsEditable && StringUtil.isValid(mCardID) && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the expanded toolbar covers the card image, so the image tap is
                // placed on the toolbar.
                mToolBar.setOnClickListener(mImageClickListener);
            }
            mToolBar.requestLayout();

            // 設定 mToolBarBackground
            switch (mActivity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    // Portrait starts with a transparent toolbar background over the image; the
                    // scroll handler fades it in. Landscape keeps it opaque.
                    mToolBarBackground.setAlpha(0f);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    mToolBarBackground.setAlpha(1f);
                    break;
            }
            mToolBarBackground.getLayoutParams().height = (int) (TOOLBAR_HEIGHT_MAX);
            mToolBarBackground.requestLayout();
            switch (mActivity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    mToolbarShadow.setVisibility(View.INVISIBLE);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    mToolbarShadow.setVisibility(View.VISIBLE);
                    break;
            }

            // 設定 mFrameLayoutCardImage
            mFrameLayoutCardImage.getLayoutParams().height = (int) (TOOLBAR_HEIGHT_MAX);

            // 取得 mProfileName 尺寸
            final float PROFILE_WIDTH = mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile);
            final float PROFILE_HEIGHT = mActivity.getResources().getDimension(R.dimen.height_cardviewer_profile);
            // 設定 mImageViewProfile
            Bitmap profileBitmap = ImageManager.loadProfileImageForLayout(mCardID, (int) PROFILE_WIDTH, (int) PROFILE_HEIGHT);
            // No stored profile image falls back to a placeholder icon.
            if (profileBitmap == null) {
                mImageViewProfile.setImageResource(R.drawable.ic_no_profile_viewer);
            } else {
                mImageViewProfile.setImageBitmap(profileBitmap);
            }

            // 計算標題動態變化範圍
            final float NAME_WIDTH_MAX =
                    CARD_IMAGE_WIDTH -
                            mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile_area) -
                            ImageManager.convertDpToPixel(8, mActivity);
            // The name width shrinks from MAX, the image width minus the profile area and 8 dp,
            // down to MIN, the image width minus four toolbar button widths, as the header
            // collapses.
            final float NAME_WIDTH_MIN =
                    CARD_IMAGE_WIDTH -
                            mActivity.getResources().getDimension(R.dimen.width_toolbar_button_area) * 4;

            // 設定 mFrameName 尺寸
            mFrameName.getLayoutParams().width = (int) (NAME_WIDTH_MAX);

            // 設定 mFrameName 位置
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mFrameName.getLayoutParams();
            // The expanded header starts the name to the right of the full profile area; the
            // scroll handler later moves this margin.
            marginLayoutParams.setMargins((int) mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile_area), 0, 0, 0);
            mFrameName.setLayoutParams(marginLayoutParams);

            // 標題長按事件
            if ((mIsEditable || mIsActionable) && mCard != null) {
                // A long press on the header name copies the name and, if present, the phonetic
                // name on the next line, labelled with the name field type string.
                mFrameName.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        LinearLayout linearLayout = (LinearLayout) v;
                        View textViewName = linearLayout.getChildAt(0);
                        View textViewPhoneticName = linearLayout.getChildAt(1);
                        ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        String str = ((TextView) textViewName).getText().toString();
                        // The line break is added only after a non-empty name, so a card with only
                        // a phonetic name copies no leading blank line.
                        if (StringUtil.isValid(str)) {
                            str = str + System.getProperty("line.separator");
                        }
                        str = str + ((TextView) textViewPhoneticName).getText().toString();
                        ClipData clipData = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, 1), str);
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
            }
            // 首次更新 mTextMainName 尺寸
            mTextMainName.setTextSize(20);
            // Both texts start at 20 sp; while scrolling only the phonetic text shrinks, to 20 ×
            // (1 - mRatio).
            mTextMainPhoneticName.setTextSize(20);
            mFrameName.setVisibility(View.VISIBLE);

            // 設定動畫距離上下限
            final float ANIMATION_HEIGHT_MAX = CARD_IMAGE_HEIGHT + mTextAndCardImageHeight - TOOLBAR_HEIGHT_MIN;
            // The animation range is the header's travel: image plus title minus collapsed
            // toolbar. A 660 px image, 100 px title and 150 px toolbar give 610 px, so a 305 px
            // scroll gives mRatio 0.5.
            final float ANIMATION_HEIGHT_MIN = 0;

            // 垂直捲動事件
            mScrollViewFieldList.smoothScrollTo(0, 0);
            // The list is reset to the top before the listener is attached, so a rebuilt header
            // starts fully expanded.
            mScrollViewFieldList.setHorizontalScrollBarEnabled(false);

            // Every scroll step recomputes the header from the absolute offset y, not from the
            // change since the last step, so the result does not depend on how many events arrive.
            mScrollViewFieldList.setScrollViewListener(new ScrollViewExt.ScrollViewListener() {
                @Override
                public void onScrollChanged(ScrollViewExt scrollViewExt, int x, int y, int oldX, int oldY) {
                    switch (mActivity.getResources().getConfiguration().orientation) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            // 移動 mImageViewCardImage
                            final double moveRatio = 0.3;
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mImageViewCardImage.getLayoutParams();
                            // Parallax: the image moves up by 30% of the scroll, so 305 px of
                            // scroll shifts it by 91 px.
                            layoutParams.setMargins(0, (int) (-y * moveRatio), 0, 0);
                            mImageViewCardImage.setLayoutParams(layoutParams);
                            // 變更 mToolBar 尺寸
                            mToolBar.getLayoutParams().height = (int) Math.max(TOOLBAR_HEIGHT_MIN, TOOLBAR_HEIGHT_MAX - y);
                            // The toolbar shrinks one pixel per scrolled pixel down to its
                            // minimum; with MAX 760 and MIN 150, y = 305 gives 455.
                            mToolBarBackground.getLayoutParams().height = (int) Math.max(TOOLBAR_HEIGHT_MIN, TOOLBAR_HEIGHT_MAX - y);
                            // 變更 mToolBarBackground 透明度
                            mRatio = (Math.min(ANIMATION_HEIGHT_MAX - ANIMATION_HEIGHT_MIN, y)) / (ANIMATION_HEIGHT_MAX - ANIMATION_HEIGHT_MIN);
                            // mRatio is clamped to at most 1 by min(range, y), so the background
                            // becomes fully opaque once the range is scrolled.
                            mToolBarBackground.setAlpha(mRatio);
                            // The shadow shows only when the alpha is exactly 1, that is, only at
                            // full collapse.
                            mToolbarShadow.setVisibility(mToolBarBackground.getAlpha() == 1f ? View.VISIBLE : View.INVISIBLE);
                            // 變更 mTextMainPhoneticName 尺寸
                            mTextMainPhoneticName.setTextSize(20 * (1 - mRatio));
                            // 變更 mProfileName 尺寸(mImageViewProfile)
                            mImageViewProfile.getLayoutParams().width = (int) (PROFILE_WIDTH * (1 - mRatio));
                            // The profile image scales with (1 - mRatio) and becomes 0 by 0 when
                            // collapsed.
                            mImageViewProfile.getLayoutParams().height = (int) (PROFILE_HEIGHT * (1 - mRatio));
                            mImageViewProfile.requestLayout();

                            // 更新反面影像顯示
                            if (mButtonTurnOver != null && FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false))) {
                                // The rear file is checked on every scroll event, so the button
                                // hides when the image disappears; the threshold keeps the button
                                // off the collapsed toolbar.
                                mButtonTurnOver.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
                            }
                            if (mLayoutLanguage != null && mType == 1) {
                                mLayoutLanguage.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
                            }

                            // 變更 mNameFrame 尺寸
                            mFrameName.getLayoutParams().width = (int) (NAME_WIDTH_MAX - ((NAME_WIDTH_MAX - NAME_WIDTH_MIN) * mRatio));
                            //變更 mNameFrame 位置
                            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mFrameName.getLayoutParams();
                            // The name's left margin follows the shrinking profile width plus 16
                            // dp on each side, but never drops below 48 dp, leaving room for the
                            // back button.
                            marginLayoutParams.setMargins((int) Math.max(
                                    ImageManager.convertDpToPixel(48, mActivity),
                                    mImageViewProfile.getLayoutParams().width + ImageManager.convertDpToPixel(16, mActivity) * 2),
                                    0, 0, 0);
                            mFrameName.setLayoutParams(marginLayoutParams);
                            break;
                        case Configuration.ORIENTATION_LANDSCAPE:
                            // Landscape has no collapse animation, since the header height is
                            // fixed.
                            break;
                    }
                }
            });

            // 重建 mCardFieldListLayout 子物件
            createFieldListLayouts();

            // Same back-button rule as initLayout, set again after the rebuild.
            if (mActivity instanceof CardViewerActivity && mCard != null) {
                mButtonBack.setVisibility(View.VISIBLE);
            } else {
                mButtonBack.setVisibility(View.INVISIBLE);
            }

            // Back finishes the host activity with RESULT_OK, whichever activity that is.
            mButtonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                }
            });

            // 我的最愛
            if ((mIsEditable || mIsActionable) && mCard != null) {
                mButtonFavorites.setVisibility(View.VISIBLE);
                // When only actionable, favorites is moved to the end of the toolbar row, since
                // note and overflow are hidden in that mode.
                if (!mIsEditable && mIsActionable) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mButtonFavorites.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    mButtonFavorites.setLayoutParams(layoutParams);
                }
            } else {
                mButtonFavorites.setVisibility(View.GONE);
            }
            mButtonFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Card.queryCardExist(mCardID, 1)) {
                        // The current favorite state is passed to the task, which removes the
                        // favorite group when it is set and adds it otherwise.
                        new SetFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                CardModelManager.isFavorite(mCard.mGroups));
                    } else {
                        Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                    }
                }
            });

            // duplicated 我的最愛
            if (!mIsEditable && !mIsActionable && mCard != null) {
                mButtonDuplicatedFavorites.setVisibility(View.VISIBLE);
            } else {
                mButtonDuplicatedFavorites.setVisibility(View.GONE);
            }
            // The duplicate favorites icon never takes clicks; it only reflects state.
            mButtonDuplicatedFavorites.setClickable(false);

            // Sets both favorites icons from the groups already in mCard.
            refreshFavoritesTag();
            if (mIsEditable && mCard != null) {
                mButtonNote.setVisibility(View.VISIBLE);
                mButtonNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 檢查是否有名片
                        if (Card.queryCardExist(mCardID, 1)) {
                            Intent intent = new Intent(mActivity, NoteActivity.class);
                            intent.putExtra("edit_mode", 0);
                            intent.putExtra("card_id", mCardID);
                            mActivity.startActivityForResult(intent, 9003);
                        } else {
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                mButtonNote.setVisibility(View.GONE);
            }

            // 依螢幕方向建立 TopSheet
            switch (mActivity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    createTopSheet(3);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    createTopSheet(6);
                    break;
            }

            // Other 按鈕
            if (mIsEditable && mCard != null) {
                mButtonOther.setVisibility(View.VISIBLE);
                mButtonOther.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the overflow sheet under the toolbar; mTopSheet is created just
                        // above, so it is never null here.
                        mTopSheet.show(mToolBar, 0);
                    }
                });
            } else {
                mButtonOther.setVisibility(View.GONE);
            }

            // 翻面按鈕
            if (FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false))) {
                // The button is made visible when a rear image is readable but never hidden here;
                // initLayout, onResume and the scroll handler handle hiding it.
                mButtonTurnOver.setVisibility(View.VISIBLE);
            }
            mButtonTurnOver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Card.queryCardExist(mCardID, 1)) {
                        // Toggles the side and reloads; LoadCardImageTask falls back to the front
                        // image when the rear one cannot be loaded.
                        mIsFrontImage = !mIsFrontImage;
                        refreshCardImage();
                    } else {
                        // The card was deleted elsewhere, so the button is hidden instead of
                        // toggling.
                        mButtonTurnOver.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Mode 1 always hides favorites, note and overflow, even when earlier branches showed
            // them.
            if (mType == 1) {
                mButtonDuplicatedFavorites.setVisibility(View.GONE);
                mButtonFavorites.setVisibility(View.GONE);
                mButtonOther.setVisibility(View.GONE);
                mButtonNote.setVisibility(View.GONE);
            }
            if (mLayoutLanguage != null && mType != 1) {
                mLayoutLanguage.setVisibility(View.GONE);
            }
        }

        // Ends the orientation lock taken in onCreateView or onConfigurationChanged, unless tips
        // are running and their handler is to unlock it.
        if (mActivity instanceof MainActivity) {
            if (!((MainActivity) mActivity).mIsShowingTips) {
                unlockOrientation();
            }
        } else {
            if (!mIsShowingTips) {
                unlockOrientation();
            }
        }
    }

    /**
     * Builds the overflow sheet with six items in fixed order: edit, share, save to contacts,
     * recognize, social search, delete. The click handler switches on that position, so the arrays
     * and cases must stay in step. The mode is 3 in portrait and 6 in landscape.
     */
    private void createTopSheet(int mode) {
        mTopSheet = new TopSheet(
                mActivity,
                mLayoutInflater,
                new int[]{
                        R.drawable.selector_sheet_item_edit,
                        R.drawable.selector_sheet_item_share,
                        R.drawable.selector_sheet_item_save_sys_contacts,
                        R.drawable.selector_sheet_item_recognize,
                        R.drawable.selector_sheet_item_search_social,
                        R.drawable.selector_sheet_item_delete
                },
                new int[]{
                        R.string.Data_Edit,
                        R.string.Data_Share,
                        R.string.Data_SaveToContacts,
                        R.string.Data_Recognize,
                        R.string.Data_SocialSearch,
                        R.string.Data_Delete,
                },
                mode,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // Items that leave this screen first check that the card still exists and
                        // show a "deleted" toast otherwise; the sheet is dismissed after every
                        // item.
                        switch (position) {
                            case 0:
                                // 檢查是否有名片
                                if (Card.queryCardExist(mCardID, 1)) {
                                    // Edit opens the editor with new_mode 0 and request code 9002,
                                    // which the recognition result also uses.
                                    Intent intent = new Intent(mActivity, CardEditorActivity.class);
                                    intent.putExtra("card_id", mCardID);
                                    intent.putExtra("new_mode", 0);
                                    mActivity.startActivityForResult(intent, 9002);
                                } else {
                                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 1:
                                // 檢查是否有名片
                                if (Card.queryCardExist(mCardID, 1)) {
                                    ArrayList<String> list = new ArrayList<>();
                                    list.add(mCardID);
                                    // Share sends a one-item list of card IDs.
                                    Intent shareIntent = new Intent(mActivity, ShareActivity.class);
                                    shareIntent.putStringArrayListExtra("card_id_list", list);
                                    mActivity.startActivityForResult(shareIntent, 9016);
                                } else {
                                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 2:
                                // 檢查是否有名片
                                if (Card.queryCardExist(mCardID, 1)) {
                                    // 加入匯出帳號單元
                                    ExportAccountFragment exportDialog = ExportAccountFragment.newInstance(mActivity, mCardID, mExportHandler);
                                    // The export dialog gets mExportHandler, so a successful
                                    // export writes the new raw contact ID back into this card.
                                    exportDialog.show(mActivity.getFragmentManager(), "export_account");
                                } else {
                                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 3:
                                // 判斷有無正面名片影像或有反面影像
                                LinearLayout sheetView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_recognition_entry, new LinearLayout(mActivity), false);

                                // The recognize dialog has one row per side; the rear row appears
                                // only when a rear image is readable, and with no front image no
                                // dialog is shown at all.
                                LinearLayout linearLayout_FrontSide = (LinearLayout) sheetView.findViewById(R.id.linearLayout_FrontSide);

                                // Recognition needs a readable front image; without one, the else
                                // branch tells the user to add a card, or says it was deleted.
                                if (FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, true))) {
                                    linearLayout_FrontSide.setVisibility(View.VISIBLE);

                                    // 正面辨識語言設定
                                    TextView textView_FrontSide = (TextView) sheetView.findViewById(R.id.textView_FrontSide);
                                    textView_FrontSide.setText(R.string.Com_FrontCard);

                                    // Languages offered depend on the app version; index 0 is the
                                    // fallback default.
                                    final ArrayList<Byte> languageKernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);

                                    int languageIndex = 0;

                                    final ArrayList<Byte> languageIDList = new ArrayList<Byte>();
                                    // 設定預設語言
                                    Byte defaultLanguage = languageKernelIDs.get(0);
                                    // Preferred language: the one last used to recognize this
                                    // side, else the app's front-side preference.
                                    Byte preferredLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, false);
                                    if (StringUtil.isValid(mCard.mFrontRecognizedLang)) {
                                        // The stored value must be a decimal byte string;
                                        // Byte.valueOf throws NumberFormatException otherwise.
                                        preferredLanguage = Byte.valueOf(mCard.mFrontRecognizedLang);
                                    }
                                    // If the preference is not in the offered list, languageIndex
                                    // stays 0 and the first kernel ID is used; a match sets both
                                    // the spinner index and the default.
                                    for (int i = 0; i < languageKernelIDs.size(); i++) {
                                        if (preferredLanguage.equals(languageKernelIDs.get(i))) {
                                            languageIndex = i;
                                            defaultLanguage = preferredLanguage;
                                        }
                                    }
                                    // Slot 0 always holds the front language; slot 1 is added
                                    // below only for a rear image, so the array given to
                                    // RecognizeCardTask has 1 or 2 entries in side order.
                                    languageIDList.add(defaultLanguage);

                                    final Spinner spinnerFrontLanguages = (Spinner) sheetView.findViewById(R.id.spinner_FrontLanguages);

                                    ArrayList<String> languages = new ArrayList<>();
                                    for (int languageResID : CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDs)) {
                                        languages.add(mActivity.getResources().getString(languageResID));
                                    }
                                    // Language选单
                                    ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, languages);
                                    languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinnerFrontLanguages.setAdapter(languageAdapter);
                                    spinnerFrontLanguages.setSelection(languageIndex);
                                    // The listener is attached in a posted runnable, after the
                                    // initial setSelection; each later selection writes its kernel
                                    // ID into slot 0.
                                    spinnerFrontLanguages.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            spinnerFrontLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    languageIDList.set(0, Byte.valueOf(languageKernelIDs.get(position)));
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> adapterView) {
                                                }
                                            });
                                        }
                                    });

                                    LinearLayout linearLayout_RearSide = (LinearLayout) sheetView.findViewById(R.id.linearLayout_RearSide);
                                    // The rear row repeats the front logic with the rear
                                    // preference and the rear language stored on the card.
                                    if (FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false))) {
                                        linearLayout_RearSide.setVisibility(View.VISIBLE);

                                        // 反面辨識語言設定
                                        TextView textView_RearSide = (TextView) sheetView.findViewById(R.id.textView_RearSide);
                                        textView_RearSide.setText(R.string.Com_RearCard);

                                        // 設定預設語言
                                        defaultLanguage = languageKernelIDs.get(0);
                                        preferredLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, true);
                                        if (StringUtil.isValid(mCard.mRearRecognizedLang)) {
                                            preferredLanguage = Byte.valueOf(mCard.mRearRecognizedLang);
                                        }
                                        languageIndex = 0;
                                        for (int i = 0; i < languageKernelIDs.size(); i++) {
                                            if (preferredLanguage.equals(languageKernelIDs.get(i))) {
                                                languageIndex = i;
                                                defaultLanguage = preferredLanguage;
                                            }
                                        }
                                        // Becomes slot 1, which the rear spinner's listener
                                        // overwrites.
                                        languageIDList.add(defaultLanguage);

                                        final Spinner spinner_RearLanguages = (Spinner) sheetView.findViewById(R.id.spinner_RearLanguages);

                                        languages = new ArrayList<>();
                                        for (int languageResID : CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDs)) {
                                            languages.add(mActivity.getResources().getString(languageResID));
                                        }

                                        // Language选单
                                        ArrayAdapter<String> languageAdapterRear = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, languages);
                                        languageAdapterRear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spinner_RearLanguages.setAdapter(languageAdapterRear);
                                        spinner_RearLanguages.setSelection(languageIndex);
                                        spinner_RearLanguages.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                spinner_RearLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                        languageIDList.set(1, Byte.valueOf(languageKernelIDs.get(position)));
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        linearLayout_RearSide.setVisibility(View.GONE);
                                    }

                                    // Stored in a field so a rotation can dismiss it; OK starts
                                    // recognition with the chosen language per side.
                                    mAlertDialogReReconizing = new AlertDialog.Builder(mActivity)
                                            .setCancelable(true)
                                            .setTitle(R.string.Data_Recognize)
                                            .setMessage(R.string.Tip_AskDeletableBeforeRecognize)
                                            .setView(sheetView)
                                            .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // The list becomes a Byte array whose index i
                                                    // matches the side RecognizeCardTask reads: 0 front,
                                                    // 1 rear.
                                                    new RecognizeCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageIDList.toArray(new Byte[languageIDList.size()]));
                                                }
                                            })
                                            .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                }
                                            })
                                            .show();
                                } else {
                                    // Reached only without a readable front image; the existence
                                    // check tells "add a card" apart from "card was deleted".
                                    if (Card.queryCardExist(mCardID, 1)) {
                                        Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case 4:
                                // Offers Facebook, Twitter and LinkedIn search; each option builds
                                // a search query from the card and opens it in an ACTION_VIEW
                                // intent.
                                new AlertDialog.Builder(mActivity)
                                        .setCancelable(true)
                                        .setTitle(R.string.Data_SocialSearch)
                                        .setItems(
                                                new String[]{
                                                        mActivity.getResources().getString(R.string.Com_Facebook),
                                                        mActivity.getResources().getString(R.string.Com_Twitter),
                                                        mActivity.getResources().getString(R.string.Com_LinkedIn)},
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        String searchNameString = "";
                                                        // The search term starts as the combined name of the
                                                        // first name row; it stays empty when the card has
                                                        // no name rows.
                                                        if (mCard.mNormalizedFields.get(0).size() > 0) {
                                                            searchNameString = CardModelManager.getCombinedFullName(
                                                                    mActivity,
                                                                    mCard.mNormalizedFields.get(0).get(0).mData[1],
                                                                    mCard.mNormalizedFields.get(0).get(0).mData[2],
                                                                    mCard.mNormalizedFields.get(0).get(0).mData[3]);
                                                        }
                                                        if (which == 0) {
                                                            if (!StringUtil.isValid(searchNameString)) {
                                                                // Facebook fallback order: the name, then a section
                                                                // 2 entry with subtype 702, then one with subtype
                                                                // 701, then mData[1] of the first section 3 row. The
                                                                // first valid value wins.
                                                                for (CardFieldModel cardFieldModel : mCard.mNormalizedFields.get(2)) {
                                                                    if (cardFieldModel.mSubtype == 702) {
                                                                        searchNameString = cardFieldModel.mValue;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if (!StringUtil.isValid(searchNameString)) {
                                                                for (CardFieldModel cardFieldModel : mCard.mNormalizedFields.get(2)) {
                                                                    if (cardFieldModel.mSubtype == 701) {
                                                                        searchNameString = cardFieldModel.mValue;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if (!StringUtil.isValid(searchNameString) && mCard.mNormalizedFields.get(3).size() > 0) {
                                                                searchNameString = mCard.mNormalizedFields.get(3).get(0).mData[1];
                                                            }

                                                            if (StringUtil.isValid(searchNameString)) {
                                                                Log.d(TAG, searchNameString);
                                                                // The term is URL-encoded before it is appended to
                                                                // the search URL; with no usable term a toast
                                                                // explains what is missing.
                                                                searchNameString = "https://m.facebook.com/search/top/?q=" + URLEncoder.encode(searchNameString);
                                                                Uri uri = Uri.parse(searchNameString);
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                mActivity.startActivity(intent);
                                                            } else {
                                                                Toast.makeText(mActivity, R.string.Tip_NoEmailOrNameOrCompany, Toast.LENGTH_LONG).show();
                                                            }
                                                        } else if (which == 1) {
                                                            if (!StringUtil.isValid(searchNameString)) {
                                                                for (CardFieldModel cardFieldModel : mCard.mNormalizedFields.get(2)) {
                                                                    if (cardFieldModel.mSubtype == 702) {
                                                                        searchNameString = cardFieldModel.mValue;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if (!StringUtil.isValid(searchNameString)) {
                                                                for (CardFieldModel cardFieldModel : mCard.mNormalizedFields.get(2)) {
                                                                    if (cardFieldModel.mSubtype == 701) {
                                                                        searchNameString = cardFieldModel.mValue;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if (StringUtil.isValid(searchNameString)) {
                                                                Log.d(TAG, searchNameString);
                                                                // Twitter uses the same name, 702 and 701 fallbacks
                                                                // as Facebook, but not the section 3 value.
                                                                searchNameString = "http://mobile.twitter.com/search?q=" + URLEncoder.encode(searchNameString);
                                                                Uri uri = Uri.parse(searchNameString);
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                mActivity.startActivity(intent);
                                                            } else {
                                                                Toast.makeText(mActivity, R.string.Tip_NoNameOrEmail, Toast.LENGTH_LONG).show();
                                                            }
                                                        } else if (which == 2) {
                                                            String firstName = mCard.mNormalizedFields.get(0).size() > 0
                                                                    ? StringUtil.filterNull(mCard.mNormalizedFields.get(0).get(0).mData[1]) : null;
                                                            String lastName = mCard.mNormalizedFields.get(0).size() > 0
                                                                    ? StringUtil.filterNull(mCard.mNormalizedFields.get(0).get(0).mData[3]) : null;
                                                            if (!StringUtil.isValid(firstName) && !StringUtil.isValid(lastName)) {
                                                                Toast.makeText(mActivity, R.string.Tip_NoName, Toast.LENGTH_LONG).show();
                                                            } else {
                                                                Uri uri = Uri.parse("https://www.linkedin.com/search/results/all/?keywords=" + URLEncoder.encode(StringUtil.filterNull(searchNameString)));
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                mActivity.startActivity(intent);
                                                            }
                                                        }
                                                    }
                                                }
                                        )
                                        .show();
                                break;
                            case 5:
                                // 詢問是否刪除名片
                                new AlertDialog.Builder(mActivity).setMessage(R.string.Tip_AskDeleteCardOrNot).setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The deletion broadcast goes out before the data is
                                        // removed; listeners only get the card ID.
                                        String[] cardIDArray = {mCardID};
                                        Intent intent = new Intent();
                                        intent.setAction("com.zenvetia.update");
                                        intent.putExtra("card_deleted", cardIDArray);
                                        mActivity.sendBroadcast(intent);
                                        // 刪除卡片相關資料
                                        Card.deleteCompletedCard(mCardID);
                                        // Removes the card row, its sync entry and every stored
                                        // image for this ID.
                                        Sync.deleteSyncContact(mCardID);
                                        ImageManager.deleteCardAllImage(mCardID);
                                        // Only CardViewerActivity is finished; under other hosts
                                        // the page stays, and its next rebuild finds no card.
                                        if (mActivity instanceof CardViewerActivity) {
                                            mActivity.setResult(Activity.RESULT_OK);
                                            mActivity.finish();
                                        }
                                    }
                                }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                                break;
                        }
                        // Dismissed after every item, including ones that only opened a dialog.
                        if (mTopSheet != null && mTopSheet.isShowing()) {
                            mTopSheet.dismiss();
                        }
                    }
                }
        );
    }

    /**
     * Runs on the main thread and takes results from ExportAccountFragment; only EXPORT_SUCCESS is
     * handled, storing arg1 as the card's raw contact ID in the model and the database.
     */
    private Handler mExportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case EXPORT_SUCCESS:
                        mCard.mRawContactID = String.valueOf(msg.arg1);
                        Card.updateCardRawContactID(mCardID, mCard.mRawContactID);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Message code shared by ExportAccountFragment and mExportHandler; its value only has to be
     * unique among codes this handler reads.
     */
    public static final int EXPORT_SUCCESS = 89839;


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts a load of the current side on the shared thread pool; skipped until initLayout has
     * bound the image view.
     */
    private void refreshCardImage() {
        if (mImageViewCardImage != null) {
            Log.d(TAG, "refreshCardImage LoadCardImageTask this = " + this);
            new LoadCardImageTask(mImageViewCardImage, mCardID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mIsFrontImage);
        }
    }

    /**
     * Sets both favorites icons from whether mCard's groups include the favorites group; no effect
     * when the card was not loaded.
     */
    private void refreshFavoritesTag() {
        if (mCard == null) {
            return;
        }

        if (mImageViewFavorites != null) {
            mImageViewFavorites.setBackgroundResource(CardModelManager.isFavorite(mCard.mGroups) ? R.drawable.selector_toolbar_button_favorites_checked : R.drawable.selector_toolbar_button_favorites_unchecked);
        }
        if (mImageViewFavoritesDuplicate != null) {
            mImageViewFavoritesDuplicate.setBackgroundResource(CardModelManager.isFavorite(mCard.mGroups) ? R.drawable.selector_toolbar_button_favorites_checked : R.drawable.selector_toolbar_button_favorites_unchecked);
        }
    }

    public class LoadCardImageTask extends AsyncTask<Boolean, Integer, Void> {
        private ImageView mImageViewCardImage;
        private String mCardID;

        public LoadCardImageTask(ImageView imageView, String cardID) {
            mImageViewCardImage = imageView;
            mCardID = cardID;
        }

        @Override
        protected Void doInBackground(Boolean... isFrontImages) {
            // The bitmap is decoded to fit CARD_IMAGE_WIDTH by CARD_IMAGE_HEIGHT, so a task
            // started before initView has computed them receives 0 bounds.
            mCardImageBitmap = ImageManager.loadCardImageForLayout(mCardID, isFrontImages[0], (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);
            // A missing or unreadable rear image falls back to the front one; a missing front
            // image has no fallback here.
            if (mCardImageBitmap == null && !isFrontImages[0]) {
                mCardImageBitmap = ImageManager.loadCardImageForLayout(mCardID, true, (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips updating once the fragment is gone or finishing, so no view of a dead page is
            // touched.
            if (isFragmentAlive()) {
                if (mImageViewCardImage != null) {
                    if (mCardImageBitmap != null) {
                        mImageViewCardImage.setImageBitmap(mCardImageBitmap);
                    } else {
                        // Fallback order: mode 1 renders a card image from the fields (renderer
                        // flag false); no card ID gives the no-card image; an existing card
                        // renders its fields (flag true); otherwise the deleted-card image.
                        if (mType == 1) {
                            mImageViewCardImage.setImageBitmap(ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(), mCard, false));
                        } else if (!StringUtil.isValid(mCardID)) {
                            mImageViewCardImage.setImageBitmap(ImageManager.createNoCardImage(mActivity, mActivity.getLayoutInflater()));
                        } else if (Card.queryCardExist(mCardID, 1)) {
                            mImageViewCardImage.setImageBitmap(ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(), mCard, true));
                        } else {
                            mImageViewCardImage.setImageBitmap(ImageManager.createDeletedCardImage(mActivity, mActivity.getLayoutInflater()));
                        }
                    }
                    // Asks for a new layout so the image view is measured again against the new
                    // bitmap's size.
                    mImageViewCardImage.requestLayout();
                }
            }
            super.onPostExecute(null);
        }
    }

    /**
     * Dialog listing contact accounts and their groups; picking a group exports this one card into
     * it and reports the new raw contact ID through the handler.
     */
    public static class ExportAccountFragment extends DialogFragment {
        private InfoDetailsAdapter mAdapter;
        private ArrayList<String> mAccountNameList;
        private ArrayList<String> mAccountTypeList;
        private ArrayList<ArrayList<Long>> mGroupIDList;
        private ArrayList<ArrayList<String>> mGroupList;
        /**
         * Index of the one expanded account group; starts at the value AccountUtil returns and is
         * updated so at most one group is open.
         */
        private int mExpandID = 0;
        private ExpandableListView mExpandList;
        private String mExportCardID;
        private Handler mHandler;
        private Activity mActivity;

        /**
         * The card ID, handler and activity are set directly on fields, as with the outer factory.
         */
        public static synchronized ExportAccountFragment newInstance(Activity activity, String cardID, Handler handler) {
            ExportAccountFragment instance = new ExportAccountFragment();
            instance.mExportCardID = cardID;
            instance.mHandler = handler;
            instance.mActivity = activity;
            return instance;
        }

        /**
         * show commits a fragment transaction, which throws IllegalStateException after the host
         * saved its state; the exception is caught and printed so the page does not crash.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }


        /**
         * Fills the four parallel lists in one call to AccountUtil, then builds an expandable list
         * with one group per account and one child per account group.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            mAccountNameList = new ArrayList<String>();
            mAccountTypeList = new ArrayList<String>();
            mGroupList = new ArrayList<ArrayList<String>>();
            mGroupIDList = new ArrayList<ArrayList<Long>>();
            // The four lists stay parallel: index g in each one describes the same account, and
            // mGroupIDList.get(g).get(c) is the ID of child c.
            mExpandID = AccountUtil.getAccountExpandList(getActivity(), null, mAccountNameList, mAccountTypeList, mGroupList, mGroupIDList, null);

            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            LinearLayout view = null;
            if (layoutInflater != null) {
                view = (LinearLayout) layoutInflater.inflate(R.layout.account_expand_list, null);

                if (view != null) {
                    // White backgrounds come from the tips library's color resource.
                    view.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
                    float scale = getActivity().getResources().getDisplayMetrics().density;

                    mExpandList = (ExpandableListView) view.findViewById(R.id.accountexpand);
                    mExpandList.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
                    mAdapter = new InfoDetailsAdapter(getActivity(), mAccountNameList, mAccountTypeList, mGroupList, scale);
                    if (mExpandList != null && mAdapter != null) {
                        mExpandList.setAdapter(mAdapter);
                        // Opens the group AccountUtil picked, before listeners are attached, so
                        // opening it does not collapse anything.
                        mExpandList.expandGroup(mExpandID);

                        // Opening a group collapses the previous one, keeping a single open
                        // account.
                        mExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                            public void onGroupExpand(int arg0) {
                                if (mExpandID != arg0) {
                                    mExpandList.collapseGroup(mExpandID);
                                    mExpandID = arg0;
                                }
                            }
                        });
                        // Returning false lets the list handle group clicks as usual, expanding
                        // and collapsing them.
                        mExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                            public boolean onGroupClick(ExpandableListView list, View view, int groupPos, long id) {
                                return false;
                            }
                        });
                        mExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                ArrayList<String> cardIdList = new ArrayList<>();
                                cardIdList.add(mExportCardID);

                                int rawContactId = 0;

                                // Group 0 exports with empty account name and type and a true
                                // flag; any other group passes that account's name and type with
                                // false. Both pass the chosen group ID.
                                if (groupPosition == 0) {
                                    rawContactId = Contact_IO.exportContactAPI(mActivity, cardIdList, "", "", mGroupIDList.get(groupPosition).get(childPosition), null, true, false);
                                } else {
                                    rawContactId = Contact_IO.exportContactAPI(mActivity, cardIdList, mAccountNameList.get(groupPosition), mAccountTypeList.get(groupPosition), mGroupIDList.get(groupPosition).get(childPosition), null, false, false);
                                }
                                // Any non-negative result counts as success and is sent to the
                                // handler as the raw contact ID; a negative one shows the failure
                                // toast.
                                if (rawContactId >= 0) {
                                    Message msg = new Message();
                                    msg.what = EXPORT_SUCCESS;
                                    msg.arg1 = rawContactId;
                                    mHandler.sendMessage(msg);
                                    // On success, a failed license check shows the lite warning
                                    // instead of the plain "finished" toast.
                                    if (!ProtectionUtil.checkLicense(getActivity())) {
                                        Toast.makeText(getActivity(), R.string.Prot_lite_warning_detail, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(), R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), R.string.Tip_ExportFailed, Toast.LENGTH_SHORT).show();
                                }

                                // The dialog closes after any child click, whether the export
                                // worked or not.
                                dismiss();
                                return false;
                            }
                        });
                    }
                }
            }

            // Back dismisses; search and menu keys are consumed so they do nothing while the
            // dialog is open.
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.Menu_export_contact_title).setView(view).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
                        return true;
                    }
                    return false;
                }
            }).create();
            return dialog;
        }
    }

    /**
     * Re-recognizes the card images with the chosen languages. It blocks the UI with a progress
     * dialog, runs the native recognizer per side, parses the results into the card model, and on
     * success hands that model to the editor.
     */
    public class RecognizeCardTask extends AsyncTask<Byte, Integer, Boolean> {
        private ProgressDialog mProgressDialog = null;
        /**
         * Refers to the same object as mCard, not a copy, so parsed results land in the fragment's
         * card model even when recognition later fails.
         */
        private CardModel mNewCardModel;

        /**
         * The progress dialog cannot be cancelled, so the user waits for the task to finish.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Byte... languageKernelIDs) {
            boolean isRecognizeSuccess = false;
            try {
                // 取得簽名資訊
                Signature[] sigs = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                // The app's private data directory with a trailing separator, passed to the
                // recognizer as bytes.
                String dataPath = mActivity.getApplicationInfo().dataDir + File.separator;

                mNewCardModel = mCard;

                // 設定解析參數
                ParserUtil.PARSER_PARAM param = new ParserUtil.PARSER_PARAM();
                param.mUILanguage = VersionManager.getUILanguage(mActivity);
                param.mCardType = 0;
                param.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(mActivity);
                param.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(mActivity);

                // Receives the recognizer output for one side; the same buffer is reused for the
                // rear side after the front is parsed.
                char[] bufferCard = new char[2048];
                // 每一面都辨識成功才算成功
                boolean isAllSidesRecognized = true;
                // Index i is the side: 0 reads the front image, 1 the rear, matching the order of
                // languageIDList.
                for (int i = 0; i < languageKernelIDs.length; i++) {
                    byte[] imageData = null;
                    // 先讀取正面or反面名片影像
                    if (i == 0) {
                        imageData = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(mCardID, true));
                    } else {
                        imageData = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(mCardID, false));
                    }
                    if (imageData != null) {
                        // Export language from app preferences, passed with the side's recognition
                        // language.
                        byte languageExportID = (byte) AppPreferenceManager.getInstance().getExportLang(mActivity);
                        // 開始辨識動作
                        int result = JNISDK.Understanding_BizCard_Batch(
                                dataPath.getBytes(),   // 接收 data 資料夾
                                imageData,
                                1,
                                1,
                                bufferCard,
                                (byte) 0,
                                languageKernelIDs[i],
                                languageExportID,
                                sigs[0].toCharsString().getBytes());
                        // A negative result fails the whole task; a non-negative one stores the
                        // language used on that side and parses the buffer with the matching side.
                        if (result >= 0) {
                            // 解析 Kernel 資料
                            if (i == 0) {
                                mNewCardModel.mFrontRecognizedLang = String.valueOf(languageKernelIDs[i]);
                                param.mCardSide = 0;
                            } else {
                                mNewCardModel.mRearRecognizedLang = String.valueOf(languageKernelIDs[i]);
                                param.mCardSide = 1;
                            }

                            param.mRecogLang = languageKernelIDs[i];

                            // Parsing writes into mNewCardModel, which is mCard, so after a
                            // successful front side the card already holds the new fields even if
                            // the rear fails.
                            ParserUtil.parseKernelResult(mActivity, mNewCardModel, bufferCard, param);
                        } else {
                            // The first failing or unreadable side stops the loop; later sides are
                            // not tried.
                            isAllSidesRecognized = false;
                            break;
                        }
                    } else {
                        isAllSidesRecognized = false;
                        break;
                    }
                }
                // Any exception, including a missing package entry, leaves this false, so callers
                // see recognition failed.
                isRecognizeSuccess = isAllSidesRecognized;
            } catch (PackageManager.NameNotFoundException packageanagernameNotFoundException) {
                packageanagernameNotFoundException.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return isRecognizeSuccess;
        }

        /**
         * Dismisses progress first, then on success removes empty or duplicate fields and opens
         * the editor; otherwise shows the failure toast.
         */
        @Override
        protected void onPostExecute(Boolean isRecognizeSuccess) {
            // 銷毀進度對話盒
            try {
                // Guarded like the rotation dialog: dismiss only when shown and the page is alive,
                // and always drop the reference.
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (final Exception e) {
            } finally { // Just in case
                mProgressDialog = null;
            }
            if (isRecognizeSuccess) {
                // 過濾空白或重複值
                CardModelManager.filterEmptyOrDuplicateFields(mNewCardModel.mNormalizedFields);

                Intent intent = new Intent(mActivity, CardEditorActivity.class);
                intent.putExtra("card_id", mCardID);
                intent.putExtra("new_mode", 5);
                // The editor reads the recognized model from a static field, so it must be set
                // before the activity starts; new_mode 5 and request 9002 go to the host activity.
                CardEditorActivity.mCard = mNewCardModel;
                mActivity.startActivityForResult(intent, 9002);
            } else {
                Toast.makeText(mActivity, R.string.Ker_sentence_RecognitionFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(isRecognizeSuccess);
        }
    }

    /**
     * Toggles membership in group 2 (the favorites group) for this card off the main thread, keeps
     * sync and the hidden fields up to date, and reports whether the database change succeeded.
     */
    public class SetFavoritesTask extends AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... isFavorites) {
            boolean isSetItemSuccess = false;
            if (Card.queryCardExist(mCardID, 1)) {
                // The argument is the state before the toggle: true removes the favorite, false
                // adds it.
                if (isFavorites[0]) {
                    // delete favorite group
                    isSetItemSuccess = Card.deleteGroupOfCard(mCardID, 2);
                    // Removal counts as success when either the group link or the favorite
                    // preference is deleted.
                    if (Card.deleteFavoritePref(mCardID)) {
                        isSetItemSuccess = true;
                    }
                } else {
                    // 新增我的最愛群組
                    GroupModel groupModel = new GroupModel();
                    // A new GroupModel with ID 2 is given its name and added to mCard's groups
                    // before they are saved; the saved list includes every existing group.
                    groupModel.mID = 2;
                    GroupManager.updateGroupName(mActivity, groupModel);
                    mCard.mGroups.add(groupModel);
                    // The favorite preference is added only when saving the groups worked.
                    isSetItemSuccess = Card.updateGroupsOfCard(mCard, mCard.mGroups);
                    if (isSetItemSuccess) {
                        Card.insertFavoritePrefIfNotExist(mCardID);
                    }
                }

                // The sync entry is marked changed locally (action 1, status 1, now) even when the
                // group change failed.
                SyncEntry syncEntry = Sync.querySyncContact(mCardID);
                syncEntry.mAction = 1;
                syncEntry.mStatus = 1;
                syncEntry.mModifiedTime = DateTimeUtil.getSyncNowDate();
                Sync.updateSyncContactByLocal(syncEntry);

                // On success the groups are read back from the database, so mCard matches what was
                // stored.
                if (isSetItemSuccess) {
                    // 重新取得 GroupModel 以更新 mImageViewFavorites 狀態
                    mCard.mGroups = Card.queryGroupsOfCard(mCardID);
                }

                // Scans the current groups for ID 2, which sets isFavoriteState, and ID 3, which
                // sets isTrashState; both feed the hidden-field rebuild below.
                boolean isFavoriteState = false;
                boolean isTrashState = false;
                for (GroupModel groupModel : mCard.mGroups) {
                    if (2 == groupModel.mID) {
                        isFavoriteState = true;
                    } else if (3 == groupModel.mID) {
                        isTrashState = true;
                    }
                }
                // Each field in section 15 is rebuilt by SyncUtil from its parsed info and the new
                // states, then written back one by one.
                ArrayList<CardFieldModel> tempFieldList = mCard.mNormalizedFields.get(15);
                if (tempFieldList != null) {
                    for (CardFieldModel field : tempFieldList) {
                        String fieldInfo = SyncUtil.parserHideFieldInfo(field.mValue);
                        field.mValue = SyncUtil.getHideField(mCard, isFavoriteState, isTrashState, fieldInfo);

                        // Update DB
                        Card.updateField(field);
                    }
                }

                // Notify card modified
                String[] cardIDArray = {mCardID};
                // Broadcasts the card as modified after every toggle attempt while the card
                // exists.
                Intent intent = new Intent();
                intent.setAction("com.zenvetia.update");
                intent.putExtra("card_modified", cardIDArray);
                mActivity.sendBroadcast(intent);
            }
            return isSetItemSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSaved) {
            // Only a successful change refreshes the icons and rebuilds the rows, since the groups
            // row lists group names.
            if (isSaved) {
                refreshFavoritesTag();

                // Update favorite group
                createFieldListLayouts();
            }
            // The "saved" toast depends on the card still existing, not on the result, so a failed
            // toggle on an existing card still says saved.
            if (Card.queryCardExist(mCardID, 1)) {
                Toast.makeText(mActivity, R.string.Tip_Saved, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(isSaved);
        }
    }

    /**
     * Rebuilds every row of the field list from mCard: header name, one block per visible section,
     * the groups row, the other, custom and created-time rows, unformatted fields, and bottom
     * padding. Row IDs are set with calcViewID so the listeners can find fields again.
     */
    private void createFieldListLayouts() {
        if (mCard == null) {
            return;
        }
        // Starting from an empty list makes the method safe to call again after reordering,
        // favorites changes or rotation.
        mCardFieldListLayout.removeAllViews();
        if (mToolBar != null) {
            // The profile name and turn-over button are detached from the toolbar each time so
            // they can be re-added where the current orientation needs them.
            mToolBar.removeView(mProfileName);
            mToolBar.removeView(mButtonTurnOver);
        }

        switch (mActivity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait drops the landscape holder and puts the views back on the toolbar; the
                // first list row is the header-height placeholder, so list content starts below
                // the expanded header.
                if (mNameLandscapeFrame != null) {
                    mNameLandscapeFrame.removeAllViews();
                    mNameLandscapeFrame = null;
                }
                if (mToolBar != null) {
                    mToolBar.addView(mProfileName);
                    mToolBar.addView(mButtonTurnOver);
                }
                // mFrameLayoutCardImage is the same height as the expanded toolbar, set in
                // initView, so the overlaid toolbar covers exactly this space.
                mCardFieldListLayout.addView(mFrameLayoutCardImage);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // The holder is created once per landscape layout; each view is added only if it
                // has no parent, since adding a child that already has one throws.
                if (mNameLandscapeFrame == null) {
                    mNameLandscapeFrame = new FrameLayout(mActivity);
                    if (mProfileName.getParent() == null) {
                        mNameLandscapeFrame.addView(mProfileName);
                    }
                    if (mButtonTurnOver.getParent() == null) {
                        mNameLandscapeFrame.addView(mButtonTurnOver);
                    }
                }
                // Removed and added again so the holder ends up in the list exactly once, as its
                // first row.
                if (mNameLandscapeFrame.getParent() != null) {
                    mCardFieldListLayout.removeView(mNameLandscapeFrame);
                }
                if (mNameLandscapeFrame.getParent() == null) {
                    mCardFieldListLayout.addView(mNameLandscapeFrame);
                }
                break;
        }

        LinearLayout sectionSubView;
        LinearLayout sectionEndView;
        LinearLayout entryView;
        ImageView profileImage = null;
        TextView primaryTextTextView;
        TextView secondaryTextTextView;
        TextView singleTextTextView;
        int entryIndex;

        // 取得所有未格式化欄位
        ArrayList<CardFieldModel> cardFieldModelList = new ArrayList<>();

        // others ver.
        CardFieldModel cardFieldModelOther = null;

        // custom ver.
        CardFieldModel cardFieldModelCustom = null;

        // Sections are visited in mNormalizedFields order, and each section's type comes from its
        // position, not from the fields inside it.
        for (int sectionIndex = 0; sectionIndex < mCard.mNormalizedFields.size(); sectionIndex++) {
            ArrayList<CardFieldModel> cardFieldsModelList = mCard.mNormalizedFields.get(sectionIndex);
            // Section types 0, 11, 103 and 12 are never shown here.
            int cardFieldType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(sectionIndex);
            switch (cardFieldType) {
                case 0:
                case 11:
                case 103:
                case 12:
                    // 不顯示的欄位類型
                    break;
                default:
                    // 主名稱
                    if (cardFieldType == 1 && cardFieldsModelList.size() > 0) {
                        // Header name: title mData[0], then the combined name (the stored value in
                        // mode 1), then suffix mData[4], joined by single spaces and skipping
                        // empty parts. Parts "A", "B C" and "D" give "A B C D".
                        CardFieldModel cardFieldModel = cardFieldsModelList.get(0);
                        // 姓名串接
                        String name;
                        if (mType == 1) {
                            name = cardFieldModel.mValue;
                        } else {
                            name = CardModelManager.getCombinedFullName(mActivity, cardFieldModel.mData[1],
                                    cardFieldModel.mData[2], cardFieldModel.mData[3]);
                        }
                        String phoneticName = CardModelManager.getCombinedFullName(mActivity, cardFieldModel.mData[5],
                                "", cardFieldModel.mData[7]);
                        // 串稱謂
                        String fullName = "";
                        // Each space is added only when text is already present, so a missing
                        // title leaves no leading space.
                        if (StringUtil.isValid(cardFieldModel.mData[0])) {
                            fullName += cardFieldModel.mData[0];
                        }
                        if (StringUtil.isValid(name)) {
                            if (StringUtil.isValid(fullName)) {
                                fullName += " ";
                            }
                            fullName += name;
                        }
                        if (StringUtil.isValid(cardFieldModel.mData[4])) {
                            if (StringUtil.isValid(fullName)) {
                                fullName += " ";
                            }
                            fullName += cardFieldModel.mData[4];
                        }
                        // The phonetic line combines mData[5] and mData[7] with an empty middle
                        // part and is hidden when empty.
                        mTextMainName.setText(fullName);

                        if (StringUtil.isValid(phoneticName)) {
                            mTextMainPhoneticName.setVisibility(View.VISIBLE);
                            mTextMainPhoneticName.setText(phoneticName);
                        } else {
                            mTextMainPhoneticName.setVisibility(View.GONE);
                        }
                    }
                    // Counts rows shown in this section; it drives the separators, the section
                    // icon and whether a section end is added.
                    entryIndex = 0;
                    for (int row = 0; row < cardFieldsModelList.size(); row++) {
                        CardFieldModel cardFieldModel = cardFieldsModelList.get(row);
                        // The first name row is shown in the header, so the list starts with the
                        // second name.
                        if (cardFieldType == 1 && row == 0) {
                            continue;
                        } else if (cardFieldType == 105) {
                            // Only the first custom field and the first other field are kept; they
                            // are shown later as single rows after the groups row, and the rest of
                            // these sections is skipped.
                            if (cardFieldModelCustom == null) {
                                cardFieldModelCustom = cardFieldModel;
                            }
                            continue;
                        } else if (cardFieldType == 14) {
                            if (cardFieldModelOther == null) {
                                cardFieldModelOther = cardFieldModel;
                            }
                            continue;
                        } else if (cardFieldType == 101) {
                            // Rows of section type 101 are also collected for the unformatted
                            // block below, and still fall through to the type switch here.
                            cardFieldModelList.add(cardFieldModel);
                        }
                        // Add section subtitle item
                        if (entryIndex != 0) {
                            // A separator goes before every shown row except the first, so n rows
                            // get n - 1 separators.
                            FrameLayout frameLayout = new FrameLayout(mActivity);
                            sectionSubView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_sub, frameLayout, false);
                            mCardFieldListLayout.addView(sectionSubView);
                        }
                        // Add section entry item
                        switch (cardFieldModel.mType) {
                            // These field types share the two-line entry with the value on top and
                            // the subtype label below.
                            case 3:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                entryView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
                                if ((mIsEditable || mIsActionable) && mCard != null) {
                                    // The ID packs section and row; for example section 3, row 1
                                    // gives 3,010,001, which the tap and long-press listeners
                                    // decode back.
                                    entryView.setId(calcViewID(sectionIndex, row, 0, true));
                                    entryView.setOnClickListener(mTextClickListener);
                                    entryView.setOnLongClickListener(mTextLongClickListener);
                                }

                                // Set primary text
                                primaryTextTextView = (TextView) entryView.findViewById(R.id.textView_PrimaryTextLeft);
                                // Date values in sections of type 10 are converted for display;
                                // other types show the stored value as is.
                                if (cardFieldType == 10) {
                                    primaryTextTextView.setText(DateTimeUtil.convertViewerDateToString(cardFieldModel.mValue));
                                } else {
                                    primaryTextTextView.setText(cardFieldModel.mValue);
                                }

                                // Set secondary text
                                secondaryTextTextView = (TextView) entryView.findViewById(R.id.textView_SecondaryText);
                                secondaryTextTextView.setText(CardModelManager.getCardFieldSubTypeString(mActivity, cardFieldModel.mType, cardFieldModel.mSubtype));

                                // Set action
                                if (cardFieldModel.mType == 6) {
                                    FrameLayout buttonActionSMS = (FrameLayout) entryView.findViewById(R.id.frameLayout_ActionButton);
                                    if ((mIsEditable || mIsActionable) && mCard != null) {
                                        // SMS is offered only for a non-empty number that has no
                                        // extension and whose subtype is not 606, 607 or 608.
                                        boolean isSmsAvailable =
                                                StringUtil.isValid(cardFieldModel.mValue) &&
                                                        cardFieldModel.mSubtype != 608 &&
                                                        cardFieldModel.mSubtype != 607 &&
                                                        cardFieldModel.mSubtype != 606 &&
                                                        !ActionManager.hasPhoneExtension(cardFieldModel.mValue);


                                        if (isSmsAvailable) {
                                            ImageView actionIcon = (ImageView) entryView.findViewById(R.id.imageView_ActionIcon);
                                            actionIcon.setBackgroundResource(CardModelManager.getActionResourceID(2));
                                            // The button gets the same ID as its row, so
                                            // mActionButtonListener decodes the same field.
                                            buttonActionSMS.setId(calcViewID(sectionIndex, row, 0, true));
                                            buttonActionSMS.setOnClickListener(mActionButtonListener);
                                            buttonActionSMS.setVisibility(View.VISIBLE);

                                        } else {
                                            buttonActionSMS.setVisibility(View.GONE);
                                        }
                                    } else {
                                        buttonActionSMS.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            // Name rows after the first show the full name and, on a second line,
                            // the phonetic name, using the same joining rules as the header.
                            case 1:
                                // 姓名串接
                                String name;
                                if (mType == 1) {
                                    name = cardFieldModel.mValue;
                                } else {
                                    name = CardModelManager.getCombinedFullName(mActivity, cardFieldModel.mData[1],
                                            cardFieldModel.mData[2], cardFieldModel.mData[3]);
                                }
                                // 串稱謂
                                String fullName = "";
                                if (StringUtil.isValid(cardFieldModel.mData[0])) {
                                    fullName += cardFieldModel.mData[0];
                                }
                                if (StringUtil.isValid(name)) {
                                    if (StringUtil.isValid(fullName)) {
                                        fullName += " ";
                                    }
                                    fullName += name;
                                }
                                if (StringUtil.isValid(cardFieldModel.mData[4])) {
                                    if (StringUtil.isValid(fullName)) {
                                        fullName += " ";
                                    }
                                    fullName += cardFieldModel.mData[4];
                                }
                                // 音相名
                                String phoneticName = CardModelManager.getCombinedFullName(mActivity, cardFieldModel.mData[5],
                                        "", cardFieldModel.mData[7]);

                                // Add section entry item
                                entryView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
                                if ((mIsEditable || mIsActionable) && mCard != null) {
                                    entryView.setId(calcViewID(sectionIndex, row, 0, true));
                                    entryView.setOnClickListener(mTextClickListener);
                                    entryView.setOnLongClickListener(mTextLongClickListener);
                                }

                                // Set single text
                                singleTextTextView = (TextView) entryView.findViewById(R.id.textView_Text);
                                String singleText = "";
                                if (StringUtil.isValid(fullName)) {
                                    singleText += fullName;
                                }
                                if (StringUtil.isValid(phoneticName)) {
                                    if (StringUtil.isValid(singleText)) {
                                        singleText += System.getProperty("line.separator");
                                    }
                                    singleText += phoneticName;
                                }
                                singleTextTextView.setText(singleText);
                                break;
                            // Organization rows show company mData[1], department mData[4] and
                            // title mData[6], one per line, skipping empty ones.
                            case 100:
                                // Organization
                                String organization = "";
                                if (StringUtil.isValid(cardFieldModel.mData[1])) {
                                    organization += cardFieldModel.mData[1];
                                }
                                // Department
                                String department = "";
                                if (StringUtil.isValid(cardFieldModel.mData[4])) {
                                    department += cardFieldModel.mData[4];
                                }
                                // Job title
                                String jobTitle = "";
                                if (StringUtil.isValid(cardFieldModel.mData[6])) {
                                    jobTitle = cardFieldModel.mData[6];
                                }

                                // Add section entry item
                                entryView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
                                if ((mIsEditable || mIsActionable) && mCard != null) {
                                    entryView.setId(calcViewID(sectionIndex, row, 0, true));
                                    entryView.setOnClickListener(mTextClickListener);
                                    entryView.setOnLongClickListener(mTextLongClickListener);
                                }

                                // Set single text
                                singleTextTextView = (TextView) entryView.findViewById(R.id.textView_Text);
                                String singleTextOrg = "";

                                if (StringUtil.isValid(organization)) {
                                    singleTextOrg += organization;
                                }
                                if (StringUtil.isValid(department)) {
                                    if (StringUtil.isValid(singleTextOrg)) {
                                        singleTextOrg += System.getProperty("line.separator");
                                    }
                                    singleTextOrg += department;
                                }
                                if (StringUtil.isValid(jobTitle)) {
                                    if (StringUtil.isValid(singleTextOrg)) {
                                        singleTextOrg += System.getProperty("line.separator");
                                    }
                                    singleTextOrg += jobTitle;
                                }
                                singleTextTextView.setText(singleTextOrg);
                                break;
                            // Field type 104 shows its value as a converted date in a single-line
                            // row.
                            case 104:
                                // Add section entry item
                                entryView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
                                if ((mIsEditable || mIsActionable) && mCard != null) {
                                    entryView.setId(calcViewID(sectionIndex, row, 0, true));
                                    entryView.setOnClickListener(mTextClickListener);
                                    entryView.setOnLongClickListener(mTextLongClickListener);
                                }

                                // Set single text
                                singleTextTextView = (TextView) entryView.findViewById(R.id.textView_Text);
                                singleTextTextView.setText(DateTimeUtil.convertViewerDateToString(cardFieldModel.mValue));
                                break;
                            default:
                                // Other field types produce no row and are not counted, so they
                                // add neither separator nor icon.
                                entryView = null;
                                break;
                        }
                        if (entryView != null) {
                            // Only the first row of a section gets the type icon; later rows keep
                            // the layout default.
                            if (entryIndex == 0) {
                                profileImage = (ImageView) entryView.findViewById(R.id.imageView_Profile);

                                switch (cardFieldModel.mType) {
                                    case 6:
                                        profileImage.setImageResource(R.drawable.ic_phone);
                                        break;
                                    case 7:
                                        profileImage.setImageResource(R.drawable.ic_email);
                                        break;
                                    case 9:
                                        profileImage.setImageResource(R.drawable.ic_instant_message);
                                        break;
                                    case 10:
                                        profileImage.setImageResource(R.drawable.ic_date);
                                        break;
                                    case 8:
                                        profileImage.setImageResource(R.drawable.ic_link);
                                        break;
                                    case 3:
                                        profileImage.setImageResource(R.drawable.ic_adderss);
                                        break;
                                    case 1:
                                        profileImage.setImageResource(R.drawable.ic_name);
                                        break;
                                    case 100:
                                        profileImage.setImageResource(R.drawable.ic_organization);
                                        break;
                                    case 104:
                                        profileImage.setImageResource(R.drawable.ic_birthday);
                                        break;
                                }

                            }
                            // Add to section
                            mCardFieldListLayout.addView(entryView);
                            // Counted only after the row is added, which keeps the separator rule
                            // right when some rows were skipped.
                            entryIndex++;
                        }
                    }
                    // Sections that showed nothing get no closing item.
                    if (entryIndex > 0) {
                        // Add section end item
                        FrameLayout frameLayout = new FrameLayout(mActivity);
                        sectionEndView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end, frameLayout, false);
                        mCardFieldListLayout.addView(sectionEndView);
                    }

                    break;
            }

        }

        // 群組
        if (mCard != null) {
            // The groups row is always added, and its text joins every group name except group 2,
            // the favorites group, with ", ".
            entryView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
            if ((mIsEditable || mIsActionable) && mCard != null) {
                entryView.setOnClickListener(mGroupsOnClickListener);
                entryView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        View textView = ((LinearLayout) ((LinearLayout) v).getChildAt(1)).getChildAt(1);

                        ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText(mActivity.getResources().getString(R.string.Com_Category), ((TextView) textView).getText());
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
            }

            // Set profile image
            ImageView groupImage = (ImageView) entryView.findViewById(R.id.imageView_Profile);
            groupImage.setImageResource(R.drawable.ic_group);

            // Set text
            String groups = "";
            singleTextTextView = (TextView) entryView.findViewById(R.id.textView_Text);
            for (GroupModel groupModel : mCard.mGroups) {
                // updateGroupName fills mNameExt on the model before it is read.
                if (groupModel.mID != 2) {
                    // mNameExt
                    GroupManager.updateGroupName(mActivity, groupModel);
                    if (StringUtil.isValid(groups)) {
                        groups += ", ";
                    }
                    groups += groupModel.mNameExt;
                }
            }
            singleTextTextView.setText(groups);

            // Set action
            final FrameLayout buttonCategory = (FrameLayout) entryView.findViewById(R.id.frameLayout_ActionButton);
            // The chevron opens the same category picker as tapping the row; read-only pages hide
            // it.
            if ((mIsEditable || mIsActionable)) {
                buttonCategory.setVisibility(View.VISIBLE);
                buttonCategory.setOnClickListener(mGroupsOnClickListener);
                ImageView actionIcon = (ImageView) entryView.findViewById(R.id.imageView_ActionIcon);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    actionIcon.setBackgroundDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
                } else {
                    actionIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
                }
            } else {
                buttonCategory.setVisibility(View.GONE);
            }

            // Add to section
            mCardFieldListLayout.addView(entryView);

            FrameLayout frameLayout = new FrameLayout(mActivity);
            sectionEndView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end, frameLayout, false);
            mCardFieldListLayout.addView(sectionEndView);
        }

        // 以下區塊只在第一個項目顯示圖示
        profileImage = null;

        // 未格式化欄位(others)
        if (cardFieldModelOther != null) {
            {
                // Other
                entryView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
                // Only the other row gets the other icon directly; custom and created-time rows
                // receive it only if no earlier row in this block did, since profileImage was
                // reset to null above.
                if ((mIsEditable || mIsActionable) && mCard != null) {

                    entryView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            View textView = ((LinearLayout) ((LinearLayout) v).getChildAt(1)).getChildAt(1);

                            ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, 14), ((TextView) textView).getText());
                            clipboardManager.setPrimaryClip(clipData);
                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
                            return true;
                        }
                    });
                }
                // Set profile image
                profileImage = (ImageView) entryView.findViewById(R.id.imageView_Profile);
                profileImage.setImageResource(R.drawable.ic_other);

                // Set primary text
                primaryTextTextView = (TextView) entryView.findViewById(R.id.textView_PrimaryTextLeft);
                primaryTextTextView.setText(cardFieldModelOther.mValue);

                // Set secondary text
                secondaryTextTextView = (TextView) entryView.findViewById(R.id.textView_SecondaryText);
                secondaryTextTextView.setText(CardModelManager.getCardFieldTypeString(mActivity, 14));

                // Add to section
                mCardFieldListLayout.addView(entryView);

                FrameLayout frameLayout = new FrameLayout(mActivity);
                sectionSubView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_sub, frameLayout, false);
                mCardFieldListLayout.addView(sectionSubView);
            }
        }

        // 未格式化欄位(custom)
        if (cardFieldModelCustom != null) {

            // Custom
            entryView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
            if ((mIsEditable || mIsActionable) && mCard != null) {

                entryView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        View textView = ((LinearLayout) ((LinearLayout) v).getChildAt(1)).getChildAt(1);

                        ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, 105), ((TextView) textView).getText());
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
            }
            // Set profile image
            if (profileImage == null) {
                // Set only when the other row was absent, so just the first row of this block
                // shows the icon.
                profileImage = (ImageView) entryView.findViewById(R.id.imageView_Profile);
                profileImage.setImageResource(R.drawable.ic_other);
            }

            // Set primary text
            primaryTextTextView = (TextView) entryView.findViewById(R.id.textView_PrimaryTextLeft);
            primaryTextTextView.setText(cardFieldModelCustom.mValue);

            // Set secondary text
            secondaryTextTextView = (TextView) entryView.findViewById(R.id.textView_SecondaryText);
            secondaryTextTextView.setText(CardModelManager.getCardFieldTypeString(mActivity, 105));

            // Add to section
            mCardFieldListLayout.addView(entryView);

            FrameLayout frameLayout = new FrameLayout(mActivity);
            sectionSubView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_sub, frameLayout, false);
            mCardFieldListLayout.addView(sectionSubView);

        }

        // 建立名片時間
        if (StringUtil.isValid(mCard.mCreatedTime)) {
            entryView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
            // Unlike the other rows, copying the created time needs the editable flag; actionable
            // alone is not enough.
            if (mIsEditable && mCard != null) {
                entryView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        View textView = ((LinearLayout) ((LinearLayout) v).getChildAt(1)).getChildAt(1);

                        ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText(mActivity.getResources().getString(R.string.Com_CreatedTime), ((TextView) textView).getText());
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();

                        return true;
                    }
                });
            }

            // Set profile image
            if (profileImage == null) {
                profileImage = (ImageView) entryView.findViewById(R.id.imageView_Profile);
                profileImage.setImageResource(R.drawable.ic_other);
            }

            // Set primary text
            String displayTime = "";
            primaryTextTextView = (TextView) entryView.findViewById(R.id.textView_PrimaryTextLeft);
            if (mCard.mCreatedTime != null) {
                // Picks the input pattern by length: 20 characters means no fractional seconds, 24
                // means three digits of milliseconds. Other lengths use the first pattern and may
                // fail to parse.
                String dateformat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
                if (mCard.mCreatedTime.length() == 20) {
                    dateformat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
                } else if (mCard.mCreatedTime.length() == 24) {
                    dateformat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
                }
                try {
                    // Parsed as UTC and shown in the device time zone; a ParseException leaves the
                    // text empty.
                    displayTime = DateTimeUtil.changeDateFormat(mCard.mCreatedTime, dateformat, TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd' 'HH':'mm", TimeZone.getDefault());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            primaryTextTextView.setText(displayTime);

            // Set secondary text
            secondaryTextTextView = (TextView) entryView.findViewById(R.id.textView_SecondaryText);
            secondaryTextTextView.setText(mActivity.getResources().getString(R.string.Com_CreatedTime));

            // Add to section

            mCardFieldListLayout.addView(entryView);
        }

        // Add section end item
        FrameLayout frameLayout = new FrameLayout(mActivity);
        sectionEndView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end, frameLayout, false);
        mCardFieldListLayout.addView(sectionEndView);

        // 未格式化欄位
        if (cardFieldModelList.size() > 0) {
            // Collected fields of section type 101 are shown again as a block at the end, with
            // separators and one icon, the same as a normal section.
            entryIndex = 0;
            for (int i = 0; i < cardFieldModelList.size(); i++) {
                CardFieldModel cardFieldModel = cardFieldModelList.get(i);
                // Add section subtitle item
                if (entryIndex != 0) {
                    sectionSubView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_sub, new FrameLayout(mActivity), false);
                    mCardFieldListLayout.addView(sectionSubView);
                }

                // Add section entry item
                entryView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
                if ((mIsEditable || mIsActionable) && mCard != null) {
                    // IDs here use 12 as the section and the list index as the row, so the tap
                    // listeners look up mNormalizedFields.get(12).get(i) for these rows.
                    entryView.setId(calcViewID(12, i, 0, true));
                    entryView.setOnClickListener(mTextClickListener);
                    entryView.setOnLongClickListener(mTextLongClickListener);
                }

                // Set primary text
                primaryTextTextView = (TextView) entryView.findViewById(R.id.textView_PrimaryTextLeft);
                primaryTextTextView.setText(cardFieldModel.mValue);

                // Set secondary text
                secondaryTextTextView = (TextView) entryView.findViewById(R.id.textView_SecondaryText);
                secondaryTextTextView.setText(StringUtil.filterNull(cardFieldModel.mData[0]));

                if (entryView != null) {
                    if (entryIndex == 0) {
                        profileImage = (ImageView) entryView.findViewById(R.id.imageView_Profile);
                        profileImage.setImageResource(R.drawable.ic_other);
                    }

                    // Add to section
                    mCardFieldListLayout.addView(entryView);
                    entryIndex ++;
                }

            }
            // Add section end item
            sectionEndView = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end, new FrameLayout(mActivity), false);
            mCardFieldListLayout.addView(sectionEndView);

        }

        // Posted so the list has been measured before its height is read; bottom padding is added
        // only while the page is alive.
        mCardFieldListLayout.post(new Runnable() {
            @Override
            public void run() {
                if (isFragmentAlive()) {
                    // Pads the list so the content below the header fills the screen. With display
                    // 2000, status bar 60, collapsed toolbar 150, list 1200 and expanded header
                    // 700, content is 500 px and the white spacer is 1290 px.
                    int height = DISPLAY_HEIGHT - STATUS_BAR_HEIGHT - (int) TOOLBAR_HEIGHT_MIN - (mCardFieldListLayout.getHeight() - (int) TOOLBAR_HEIGHT_MAX);
                    if (height > 0) {
                        View view = new View(mActivity);
                        view.setBackgroundColor(mActivity.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                        mCardFieldListLayout.addView(view);
                    }
                }
            }
        });
    }

    // Return fragment is alive status
    private boolean isFragmentAlive() {
        // Checks activity present and not finishing, and fragment added, not being removed and not
        // detached; async callbacks use it before touching views.
        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }

    /**
     * Packs position into a view ID: section × 1,000,000 + row × 10,000 + data × 100 + 1 when the
     * flag is set. Section 1, row 2 gives 1,020,001. Rows and data must stay below 100 or the
     * fields overlap when decoded.
     */
    private int calcViewID(int fields, int field, int data, boolean isAlive) {
        return fields * INDEX_MULTIPLE_FIELDS_POSITION + field * INDEX_MULTIPLE_FIELD_POSITION + data * INDEX_MULTIPLE_DATA_POSITION + (isAlive ? 1 : 0);
    }

    /**
     * Integer division drops the row part: 1,020,001 / 1,000,000 = 1.
     */
    private int getFieldsPosition(int viewID) {
        return viewID / INDEX_MULTIPLE_FIELDS_POSITION;
    }

    /**
     * Removes the section part, then divides: 20,001 / 10,000 = 2.
     */
    private int getFieldPosition(int viewID) {
        return (viewID % INDEX_MULTIPLE_FIELDS_POSITION) / INDEX_MULTIPLE_FIELD_POSITION;
    }

    private int getDataPosition(int viewID) {
        return (viewID % INDEX_MULTIPLE_FIELD_POSITION) / INDEX_MULTIPLE_DATA_POSITION;
    }

    /**
     * Decimal place values for calcViewID; changing them changes every row ID and the positions
     * the listeners decode.
     */
    private static final int INDEX_MULTIPLE_FIELDS_POSITION = 1000000;
    private static final int INDEX_MULTIPLE_FIELD_POSITION = 10000;
    private static final int INDEX_MULTIPLE_DATA_POSITION = 100;

    /**
     * MainActivity handles locking itself; other hosts are pinned to sensor portrait or sensor
     * landscape to match the current orientation, so the device can turn 180 degrees but not
     * switch between the two.
     */
    private void lockOrientation() {
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).lockOrientation();
        } else {
            // Reads the current orientation, so the lock keeps whatever the page is shown in right
            // now.
            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    /**
     * Returns the orientation to the user's setting, or lets MainActivity release its own lock.
     */
    private void unlockOrientation() {
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).unlockOrientation();
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }
}
