/*
 * Shows one stored card as a large image above (portrait) or beside (landscape) a hideable field
 * list and a bar of five action buttons: phone, SMS, email, web and map. A toolbar adds back,
 * favorite, note, flip and a top-sheet menu with edit, recognize, share, save to contacts, social
 * search and delete. newInstance stores the card ID, onCreate loads the card model, and
 * onActivityCreated wires every button, lays the views out for the current orientation, starts the
 * image load and attaches the adapter. Shared fields carry state between the click handlers,
 * setLayoutContainer, calcCardImageSize and two AsyncTasks: mCard, mIsFrontImage,
 * mIndexOfSelectedActionButton and the computed image size.
 */
package com.zenvetia.bcr.worldcard.interfaces.coverflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.services.model.SyncEntry;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.CardFieldImage;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.cardviewer.CardViewerFragment;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.TopSheet;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.cardviewer.CardCount;
import com.zenvetia.cardviewer.CardViewerMain;
import com.zenvetia.cardviewer.CardViewerPref;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

public class CoverFlowViewerFragment extends Fragment {
    private static final String TAG = "CoverFlowViewerFragment";
    private RelativeLayout mToolBar;
    private ImageView mImageViewFavorites;

    /**
     * The zoomable card view; it stays null until onActivityCreated looks it up, which is why
     * refreshCardImage and LoadCardImageTask check it before use.
     */
    private CardFieldImage mImageViewCardImage;

    /**
     * Kept from onCreateView so createTopSheet can build a new sheet later, when the orientation
     * changes.
     */
    private LayoutInflater mLayoutInflater;
    /**
     * Replaced by a new instance on every orientation change, so callers always read this field
     * rather than keeping their own reference.
     */
    private TopSheet mTopSheet;
    
    /**
     * Outer container that setLayoutContainer empties and refills; while it is null the one-time
     * view lookup in setLayoutContainer has not run yet.
     */
    private LinearLayout mLayoutContainer;
    
    /**
     * Looked up with the same view ID as mImageViewCardImage, and used only to move that view
     * between layouts and resize it.
     */
    private ImageView mLayoutImageView;

    /**
     * Records which action button last filled the field list: 0 phone, 1 SMS, 2 email, 3 web, 4
     * map, and -1 for none. It drives two things: tapping the same button again hides the list,
     * and the adapter's item click uses it to decide which field list a tapped position refers to.
     */
    private int mIndexOfSelectedActionButton = -1;
    /**
     * Created near the end of onActivityCreated, after the button listeners are set; those
     * listeners only read it when clicked, by which time it exists.
     */
    public ActionAdapter mFieldAdapter;
    private RecyclerView mRecyclerViewFieldList;
    private LinearLayout mLayoutAction;
    /**
     * The action buttons, captured once so they can be re-added after setLayoutContainer calls
     * removeAllViews on their parent.
     */
    private View[] mButtonList;

    /**
     * Pixel size for the card image, computed by calcCardImageSize. The same values size the view
     * and are passed to the loader as the decode target.
     */
    private float mCardImageWidth;
    private float mCardImageHeight;

    /**
     * Set only by newInstance. It is the key for every database query, image path and intent extra
     * in this class.
     */
    private String mCardID;

    private Activity mActivity;

    /**
     * Which side of the card is shown. The flip button toggles it only when the other side's image
     * file exists, and both image paths and setFrontImage follow it.
     */
    private boolean mIsFrontImage = true;

    /**
     * The last bitmap handed to the card view; onDestroy recycles it.
     */
    private Bitmap mImageBitmap = null;

    private View mRootView;

    /**
     * Loaded in onCreate. In mNormalizedFields, index 1 feeds the phone and SMS lists, 2 the email
     * list, 4 the map list and 5 the web list. The first entry of index 0 supplies the name parts
     * used by social search.
     */
    private CardModel mCard;

    /**
     * Sets the card ID directly on the new instance, with no arguments bundle; onCreate reads it
     * from the field to load the card.
     */
    public static synchronized CoverFlowViewerFragment newInstance(String cardID) {
        CoverFlowViewerFragment fragment = new CoverFlowViewerFragment();
        fragment.mCardID = cardID;

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");

        super.onAttach(context);

        // The host must be an Activity, or this cast throws. The stored reference is later used
        // for resources, toasts, broadcasts and startActivityForResult.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Loads the card once for the fragment's life. Only SetFavoritesTask reloads part of it
        // (the groups); every other handler reads this snapshot.
        mCard = Card.queryCompletedCard(mActivity, mCardID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayoutInflater = inflater;
        // Inflated only here; the views are looked up and wired in onActivityCreated, once the
        // host activity exists.
        mRootView = inflater.inflate(R.layout.fragment_coverflowviewer, container, false);

        return mRootView;
    }
    
    // Rearrange the layout and rebuild the top sheet for the new orientation
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        
        // Re-stacks the views first, so refreshCardImage computes the image size for the new
        // arrangement and list visibility.
        setLayoutContainer(newConfig.orientation);
        refreshCardImage();
        
        // The sheet is rebuilt only once one exists, which is after onActivityCreated. Portrait
        // uses a grid width of 3 and landscape 6, and an open sheet is dismissed rather than
        // carried across the rotation.
        if (mTopSheet != null) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT: {
                    mTopSheet.dismiss();
                    createTopSheet(3);
                    break;
                }
                case Configuration.ORIENTATION_LANDSCAPE: {
                    mTopSheet.dismiss();
                    createTopSheet(6);
                    break;
                }
            }
        }
        
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Drops the view's reference to the bitmap when the view is torn down; the bitmap itself
        // is only recycled later, in onDestroy.
        if (mImageViewCardImage != null)
            mImageViewCardImage.setImageBitmap(null);
    }

    @Override
    public void onDestroy() {

        // After recycle the bitmap can no longer be drawn, so this waits until the fragment itself
        // is destroyed rather than running when the view goes away.
        if (mImageBitmap != null) {
            mImageBitmap.recycle();
        }

        super.onDestroy();
    }

    /**
     * Builds the overflow sheet from two parallel arrays of six icons and six labels, laid out
     * grid_width to a row. The click position indexes both arrays and the switch below, so adding
     * or reordering an item means changing all three together.
     */
    private void createTopSheet(int grid_width) {
        mTopSheet = new TopSheet(mActivity,
                                 mLayoutInflater,
                                 new int[] {
                    R.drawable.selector_sheet_item_edit,
                    R.drawable.selector_sheet_item_recognize,
                    R.drawable.selector_sheet_item_share,
                    R.drawable.selector_sheet_item_save_sys_contacts,
                    R.drawable.selector_sheet_item_search_social,
                    R.drawable.selector_sheet_item_delete

                },
                                 new int[] {
                    R.string.Data_Edit,
                    R.string.Data_Recognize,
                    R.string.Data_Share,
                    R.string.Data_SaveToContacts,
                    R.string.Data_SocialSearch,
                    R.string.Data_Delete

                },
                                 grid_width,
                                 new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                
                // Positions follow the arrays: 0 edit, 1 recognize, 2 share, 3 save to system
                // contacts, 4 social search, 5 delete.
                switch (position) {
                    case 0: {
                        
                        // Most sheet actions first re-query the database, because the card may
                        // have been deleted since it was loaded. When it is gone, a toast is shown
                        // instead of the action.
                        boolean isCardExist = Card.queryCardExist(mCardID,
                                                                  1);
                        
                        if (isCardExist) {
                            Intent intent = new Intent(mActivity,
                                                       CardEditorActivity.class);
                            intent.putExtra("card_id", mCardID);
                            intent.putExtra("new_mode", 0);
                            // Started on the host activity, so request code 9002 comes back to the
                            // activity's onActivityResult, not to this fragment.
                            mActivity.startActivityForResult(intent, 9002);
                        } else {
                            Toast.makeText(mActivity,
                                           R.string.Tip_NoCard_Deleted,
                                           Toast.LENGTH_LONG)
                                    .show();
                        }
                        break;
                    }
                    case 1: {
                        try {
                            // Renders the card's field data into an image at the virtual image
                            // path, replacing any old file, so the viewer has an image even for
                            // cards without a photo. Errors are only logged, and the viewer is
                            // still launched afterwards.
                            File file = new File(ImageManager.getVirtualImagePath(mCardID));

                            if (file.exists()) {
                                file.delete();
                            }

                            FileOutputStream ostream = new FileOutputStream(file);
                            Bitmap bitmap = ImageManager.createFakeCardImage(mActivity,
                                                                             mActivity.getLayoutInflater(),
                                                                             mCard, true);

                            // JPEG at quality 100, written straight into the stream opened on the
                            // path above.
                            bitmap.compress(Bitmap.CompressFormat.JPEG,
                                            100,
                                            ostream);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Log.d(TAG, "FileNotFoundException: " + e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "Exception: " + e.getMessage());
                        }

                        ArrayList<CardCount> cardmain_arrayList = new ArrayList<CardCount>();
                        CardCount counter;

                        // Both branches pass the same three paths: virtual, front and back. Only
                        // the last argument differs, 1 while the front is shown and 2 for the
                        // back.
                        if (mIsFrontImage) {
                            counter = new CardCount(ImageManager.getVirtualImagePath(mCardID),
                                                     ImageManager.getCardImagePath(mCardID,
                                                                                   true),
                                                     ImageManager.getCardImagePath(mCardID,
                                                                                   false),
                                                     1);
                        } else {
                            counter = new CardCount(ImageManager.getVirtualImagePath(mCardID),
                                                     ImageManager.getCardImagePath(mCardID,
                                                                                   true),
                                                     ImageManager.getCardImagePath(mCardID,
                                                                                   false),
                                                     2);
                        }

                        cardmain_arrayList.add(counter);

                        // A one-entry list wrapped in CardViewerPref, sent as the serializable
                        // extra "CARDVIEWER" next to the plain card ID.
                        CardViewerPref viewer_pref = new CardViewerPref(cardmain_arrayList);

                        Intent intent = new Intent();

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("CARDVIEWER",
                                               viewer_pref);

                        intent.putExtras(bundle);
                        intent.putExtra("card_id", mCardID);
                        intent.setClass(mActivity,
                                        CardViewerMain.class);

                        // Existence is checked only after the image file has been written. So the
                        // image is produced either way, but the viewer opens only for a card that
                        // still exists.
                        boolean isCardExist = Card.queryCardExist(mCardID,
                                                                  1);

                        if (isCardExist) {
                            mActivity.startActivityForResult(intent,
                                                             2001);
                        } else {
                            Toast.makeText(mActivity,
                                           R.string.Tip_NoCard_Deleted,
                                           Toast.LENGTH_LONG)
                                    .show();
                        }

                        break;
                    }
                    case 2: {
                        boolean isCardExist = Card.queryCardExist(mCardID,
                                                                  1);

                        if (isCardExist) {
                            // Even a single card is sent as a list under "card_id_list", the form
                            // ShareActivity is given here.
                            ArrayList<String> cardIdList = new ArrayList<String>();
                            cardIdList.add(mCardID);

                            Intent intent = new Intent(mActivity,
                                                       ShareActivity.class);
                            intent.putStringArrayListExtra("card_id_list",
                                                           cardIdList);
                            mActivity.startActivityForResult(intent,
                                                             9016);
                        } else {
                            Toast.makeText(mActivity,
                                           R.string.Tip_NoCard_Deleted,
                                           Toast.LENGTH_LONG)
                                    .show();
                        }

                        break;
                    }
                    case 3: {
                        boolean isCardExist = Card.queryCardExist(mCardID,
                                                                  1);

                        if (isCardExist) {

                            // The export dialog receives mExportHandler. When it sends a message
                            // with code 89839, the handler stores arg1 as the card's raw contact
                            // ID.
                            CardViewerFragment.ExportAccountFragment account_fragment = CardViewerFragment.ExportAccountFragment.newInstance(
                                    mActivity,
                                    mCardID,
                                    mExportHandler);

                            // Shown through the activity's platform fragment manager, not this
                            // support fragment's own manager.
                            account_fragment.show(mActivity.getFragmentManager(),
                                                  "export_account");
                        } else {
                            Toast.makeText(mActivity,
                                           R.string.Tip_NoCard_Deleted,
                                           Toast.LENGTH_LONG)
                                    .show();
                        }
                        break;
                    }
                    case 4: {
                        // A cancelable list dialog whose items are indexed 0, 1 and 2 in the order
                        // given; that index arrives as which in onClick.
                        new AlertDialog.Builder(mActivity).setCancelable(true)
                                .setTitle(R.string.Data_SocialSearch)
                                .setItems(new String[] { mActivity.getResources()
                                                                 .getString(R.string.Com_Facebook), mActivity.getResources()
                                                                                                                     .getString(R.string.Com_Twitter), mActivity.getResources()
                                                                                                                                                                        .getString(R.string.Com_LinkedIn) },
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog,
                                                                  int which) {

                                                  // Starts from the combined full name built from
                                                  // mData[1], mData[2] and mData[3] of the first
                                                  // index-0 entry. It stays empty when the card has no
                                                  // name entry.
                                                  String cardName = "";

                                                  if (mCard.mNormalizedFields.get(0)
                                                          .size() > 0) {
                                                      cardName = CardModelManager.getCombinedFullName(mActivity,
                                                                                                      mCard.mNormalizedFields.get(0)
                                                                                                              .get(0).mData[1],
                                                                                                      mCard.mNormalizedFields.get(0)
                                                                                                              .get(0).mData[2],
                                                                                                      mCard.mNormalizedFields.get(0)
                                                                                                              .get(0).mData[3]);
                                                  }

                                                  // Each option has its own fallback chain. Option 0
                                                  // tries the name, then the first index-2 field with
                                                  // subtype 702, then one with 701, then mData[1] of
                                                  // the first index-3 entry. Option 1 stops after the
                                                  // two subtypes. For example, a card with no name but
                                                  // an index-2 field of subtype 701 searches with that
                                                  // field's value.
                                                  switch (which) {
                                                      case 0:
                                                          // Each loop takes the first matching field in list
                                                          // order and stops, so only one value is used even
                                                          // when several fields match.
                                                          if (!StringUtil.isValid(cardName)) {
                                                              for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
                                                                  if (field.mSubtype == 702) {
                                                                      cardName = field.mValue;
                                                                      break;
                                                                  }
                                                              }
                                                          }

                                                          if (!StringUtil.isValid(cardName)) {
                                                              for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
                                                                  if (field.mSubtype == 701) {
                                                                      cardName = field.mValue;
                                                                      break;
                                                                  }
                                                              }
                                                          }

                                                          if (!StringUtil.isValid(cardName)) {
                                                              if (mCard.mNormalizedFields.get(3)
                                                                      .size() > 0) {
                                                                  cardName = mCard.mNormalizedFields.get(3)
                                                                                  .get(0).mData[1];
                                                              }
                                                          }

                                                          // With no usable value after every fallback, a toast
                                                          // explains why nothing opened.
                                                          if (StringUtil.isValid(cardName)) {

                                                              // The chosen text is URL-encoded before it is
                                                              // appended as the q parameter.
                                                              String requestStr = "https://m.facebook.com/search/top/?q=" + URLEncoder.encode(cardName);
                                                              Log.d(TAG,
                                                                    cardName);

                                                              Uri webpage = Uri.parse(requestStr);

                                                              Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                                         webpage);
                                                              // Handed to whatever app handles ACTION_VIEW for the
                                                              // URL.
                                                              mActivity.startActivity(intent);

                                                          } else {
                                                              Toast.makeText(mActivity,
                                                                             R.string.Tip_NoEmailOrNameOrCompany,
                                                                             Toast.LENGTH_LONG)
                                                                      .show();
                                                          }
                                                          break;
                                                      case 1: {
                                                          if (!StringUtil.isValid(cardName)) {
                                                              for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
                                                                  if (field.mSubtype == 702) {
                                                                      cardName = field.mValue;
                                                                      break;
                                                                  }
                                                              }
                                                          }

                                                          if (!StringUtil.isValid(cardName)) {
                                                              for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
                                                                  if (field.mSubtype == 701) {
                                                                      cardName = field.mValue;
                                                                      break;
                                                                  }
                                                              }
                                                          }

                                                          if (StringUtil.isValid(cardName)) {

                                                              String requestStr = "http://mobile.twitter.com/search?q=" + cardName;
                                                              Log.d(TAG,
                                                                    cardName);

                                                              Uri webpage = Uri.parse(requestStr);

                                                              Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                                         webpage);
                                                              mActivity.startActivity(intent);

                                                          } else {
                                                              Toast.makeText(mActivity,
                                                                             R.string.Tip_NoNameOrEmail,
                                                                             Toast.LENGTH_LONG)
                                                                      .show();
                                                          }

                                                          break;
                                                      }
                                                      case 2: {

                                                          // This option checks only whether mData[1] or
                                                          // mData[3] of the first name entry is valid; if
                                                          // neither is, it shows the no-name toast. The query
                                                          // itself uses cardName as built above.
                                                          String fullName = mCard.mNormalizedFields.get(0)
                                                                  .size() > 0 ? StringUtil.filterNull(mCard.mNormalizedFields.get(0)
                                                                                                              .get(0).mData[1])
                                                                  : null;
                                                          String lastName = mCard.mNormalizedFields.get(0)
                                                                  .size() > 0 ? StringUtil.filterNull(mCard.mNormalizedFields.get(0)
                                                                                                              .get(0).mData[3])
                                                                  : null;

                                                          if (!StringUtil.isValid(fullName)
                                                              && !StringUtil.isValid(lastName)) {

                                                              Toast.makeText(mActivity,
                                                                             R.string.Tip_NoName,
                                                                             Toast.LENGTH_LONG)
                                                                      .show();
                                                          } else {

                                                              String requestStr = "https://www.linkedin.com/search/results/all/?keywords=" + cardName;

                                                              Uri webpage = Uri.parse(requestStr);

                                                              Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                                         webpage);
                                                              mActivity.startActivity(intent);
                                                          }

                                                          break;
                                                      }

                                                  }
                                              }

                                          })
                                .show();

                        break;
                    }
                    case 5: {
                        new AlertDialog.Builder(mActivity).setMessage(R.string.Tip_AskDeleteCardOrNot)
                                .setPositiveButton(R.string.Data_Delete,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int which) {

                                                           // The broadcast is sent before the card, sync and
                                                           // image records are deleted. Afterwards the host
                                                           // finishes with RESULT_OK, but only when it is a
                                                           // CardViewerActivity.
                                                           String[] deleteList = new String[]{ mCardID };

                                                           Intent intent = new Intent();
                                                           intent.setAction("com.zenvetia.update");
                                                           intent.putExtra("card_deleted",
                                                                           deleteList);
                                                           mActivity.sendBroadcast(intent);

                                                           Card.deleteCompletedCard(mCardID);
                                                           Sync.deleteSyncContact(mCardID);
                                                           ImageManager.deleteCardAllImage(mCardID);

                                                           if (mActivity instanceof CardViewerActivity) {
                                                               mActivity.setResult(Activity.RESULT_OK);
                                                               mActivity.finish();
                                                           }
                                                       }
                                                   })
                                .setNegativeButton(R.string.Com_Button_Cancel,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int which) {
                                                           // do nothing
                                                       }
                                                   })
                                .show();

                        break;
                    }
                }

                // Runs after any item, so the sheet closes behind whatever dialog or activity the
                // item opened.
                if (mTopSheet != null && mTopSheet.isShowing()) {
                    mTopSheet.dismiss();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        // Used later as the anchor when the top sheet is shown.
        mToolBar = (RelativeLayout) mRootView.findViewById(R.id.relativeLayout_ToolBar);
        
        // Set event listener of back button
        FrameLayout fl = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);
        fl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Always reports RESULT_OK to the caller, whether or not anything changed.
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
        });
        
        // Set event listener of favorites tag button
        mImageViewFavorites = (ImageView) mRootView.findViewById(R.id.imageView_FavoritesButton);

        fl = (FrameLayout) mRootView.findViewById(R.id.frameLayout_FavoritesButton);
        fl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean isCardExist = Card.queryCardExist(mCardID,
                                                          1);

                if (isCardExist) {
                    // Passes the current favorite state, and the task toggles it: true removes the
                    // favorite group and false adds it. The database work runs on the thread pool,
                    // off the UI thread.
                    new SetFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                             new Boolean[]{ CardModelManager.isFavorite(mCard.mGroups) });
                } else {
                    Toast.makeText(mActivity,
                                   R.string.Tip_NoCard_Deleted,
                                   Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        // Sets the initial icon from the groups loaded in onCreate.
        refreshFavoritesTag();

        // Set event listener of add note button

        fl = (FrameLayout) mRootView.findViewById(R.id.frameLayout_NoteButton);
        fl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isCardExist = Card.queryCardExist(mCardID,
                                                          1);

                if (isCardExist) {
                    Intent intent = new Intent(mActivity,
                                               NoteActivity.class);
                    intent.putExtra("edit_mode",
                                    0);
                    intent.putExtra("card_id", mCardID);
                    // Opens the note editor with edit_mode 0; request code 9003 returns to the
                    // activity.
                    mActivity.startActivityForResult(intent,
                                                     9003);
                } else {
                    Toast.makeText(mActivity,
                                   R.string.Tip_NoCard_Deleted,
                                   Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        // Built here with a grid width of 6; onConfigurationChanged replaces it with 3 or 6 on
        // each later rotation.
        createTopSheet(6);
        
        
        // Set event listener of flip card button

        fl = (FrameLayout) mRootView.findViewById(R.id.frameLayout_TurnOverButton);
        fl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean isCardExist = Card.queryCardExist(mCardID,
                                                          1);

                if (isCardExist) {

                    // Checks the opposite side's file before flipping, so a card with only one
                    // image stays on the side it has.
                    boolean isFileExist = FileUtil.isFileExists(ImageManager.getCardImagePath(mCardID,
                                                                                              !mIsFrontImage));

                    if (isFileExist) {
                        mIsFrontImage = !mIsFrontImage;
                        refreshCardImage();
                    }

                }
            }
        });
        
        // Set event listener of other button
        
        fl = (FrameLayout) mRootView.findViewById(R.id.frameLayout_OtherButton);
        fl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shown below the toolbar, at offset 0.
                mTopSheet.show(mToolBar,
                               0);
            }
        });

        // Set event listener of action-button
        fl = (FrameLayout) mRootView.findViewById(R.id.frameLayout_PhoneButton);
        ImageView iv = (ImageView) mRootView.findViewById(R.id.imageView_PhoneButton);
        
        // A category with no fields gets its button disabled, a dimmed drawable and no listener,
        // so its click handler never runs with an empty list.
        if (mCard.mNormalizedFields.get(1).size() <= 0) {
            fl.setEnabled(false);
            iv.setBackgroundResource(R.drawable.ic_category_selector_d);
        } else {
            fl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The list is created by setLayoutContainer; this guard covers a click that
                    // arrives before it exists.
                    if (mRecyclerViewFieldList == null)
                        return;
                    
                    // Tapping the same button while its list is showing hides the list; any other
                    // tap loads that button's fields and shows it. refreshCardImage follows either
                    // way, because the image size depends on whether the list is visible.
                    if (mRecyclerViewFieldList.getVisibility() != View.GONE && mIndexOfSelectedActionButton == 0) {
                        mRecyclerViewFieldList.setVisibility(View.GONE);
                    } else {
                        mFieldAdapter.putItems(mCard.mNormalizedFields.get(1));
                        mFieldAdapter.notifyDataSetChanged();
                        mRecyclerViewFieldList.setVisibility(View.VISIBLE);

                        mIndexOfSelectedActionButton = 0;
                    }
                    
                    refreshCardImage();
                }

            });
        }
        
        fl = (FrameLayout) mRootView.findViewById(R.id.frameLayout_SMSButton);
        iv = (ImageView) mRootView.findViewById(R.id.imageView_SMSButton);
        // Builds the SMS list: fields with a valid value, subtype other than 606, 607 or 608, and
        // no phone extension. This copy only decides whether the button is enabled. The same
        // filter is repeated on click and in the item click, and those copies must match because
        // tapped positions index the filtered list.
        ArrayList<CardFieldModel> inputList = mCard.mNormalizedFields.get(1);
        ArrayList<CardFieldModel> smsList = new ArrayList<CardFieldModel>();

        for (CardFieldModel model : inputList) {
            if (StringUtil.isValid(model.mValue)
                && (model.mSubtype != 608) && (model.mSubtype != 607)
                && (model.mSubtype != 606) && (!ActionManager.hasPhoneExtension(model.mValue))) {
                smsList.add(model);
            }
        }

        if (smsList.size() <= 0) {
            fl.setEnabled(false);
            iv.setBackgroundResource(R.drawable.ic_sms_selector_d);
        } else {
            fl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList == null)
                        return;

                    if (mRecyclerViewFieldList.getVisibility() != View.GONE
                        && mIndexOfSelectedActionButton == 1) {
                        mRecyclerViewFieldList.setVisibility(View.GONE);
                    } else {
                        // Refiltered from the current model on each click instead of reusing the
                        // list built at setup.
                        ArrayList<CardFieldModel> inputList = mCard.mNormalizedFields.get(1);
                        ArrayList<CardFieldModel> smsList = new ArrayList<CardFieldModel>();

                        for (CardFieldModel model : inputList) {
                            if (StringUtil.isValid(model.mValue)
                                && (model.mSubtype != 608) && (model.mSubtype != 607)
                                && (model.mSubtype != 606) && (!ActionManager.hasPhoneExtension(model.mValue))) {
                                smsList.add(model);
                            }
                        }

                        mFieldAdapter.putItems(smsList);
                        mFieldAdapter.notifyDataSetChanged();
                        mRecyclerViewFieldList.setVisibility(View.VISIBLE);

                        mIndexOfSelectedActionButton = 1;
                    }
                    
                    refreshCardImage();
                }
            });
        }

        fl = (FrameLayout) mRootView.findViewById(R.id.frameLayout_EmailButton);
        iv = (ImageView) mRootView.findViewById(R.id.imageView_EmailButton);

        // Index 2 fields feed the email button.
        if (mCard.mNormalizedFields.get(2).size() <= 0) {
            fl.setEnabled(false);
            iv.setBackgroundResource(R.drawable.ic_email_selector_d);
        } else {
            fl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList == null)
                        return;

                    if (mRecyclerViewFieldList.getVisibility() != View.GONE
                        && mIndexOfSelectedActionButton == 2) {
                        mRecyclerViewFieldList.setVisibility(View.GONE);
                    } else {
                        mFieldAdapter.putItems(mCard.mNormalizedFields.get(2));
                        mFieldAdapter.notifyDataSetChanged();
                        mRecyclerViewFieldList.setVisibility(View.VISIBLE);

                        mIndexOfSelectedActionButton = 2;
                    }

                    refreshCardImage();
                }
            });
        }

        fl = (FrameLayout) mRootView.findViewById(R.id.frameLayout_WebButton);
        iv = (ImageView) mRootView.findViewById(R.id.imageView_WebButton);

        // Index 5 fields feed the web button; its item click opens a website.
        if (mCard.mNormalizedFields.get(5).size() <= 0) {
            fl.setEnabled(false);
            iv.setBackgroundResource(R.drawable.ic_share_selector_d);
        } else {
            fl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList == null)
                        return;

                    if (mRecyclerViewFieldList.getVisibility() != View.GONE
                        && mIndexOfSelectedActionButton == 3) {
                        mRecyclerViewFieldList.setVisibility(View.GONE);
                    } else {
                        mFieldAdapter.putItems(mCard.mNormalizedFields.get(5));
                        mFieldAdapter.notifyDataSetChanged();
                        mRecyclerViewFieldList.setVisibility(View.VISIBLE);

                        mIndexOfSelectedActionButton = 3;
                    }

                    refreshCardImage();
                }
            });
        }

        fl = (FrameLayout) mRootView.findViewById(R.id.frameLayout_MapButton);
        iv = (ImageView) mRootView.findViewById(R.id.imageView_MapButton);

        // Index 4 fields feed the map button; its item click turns each into a searchable address.
        if (mCard.mNormalizedFields.get(4).size() <= 0) {
            fl.setEnabled(false);
            iv.setBackgroundResource(R.drawable.ic_more_selector_d);
        } else {
            fl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList == null)
                        return;

                    if (mRecyclerViewFieldList.getVisibility() != View.GONE
                        && mIndexOfSelectedActionButton == 4) {
                        mRecyclerViewFieldList.setVisibility(View.GONE);
                    } else {
                        mFieldAdapter.putItems(mCard.mNormalizedFields.get(4));
                        mFieldAdapter.notifyDataSetChanged();
                        mRecyclerViewFieldList.setVisibility(View.VISIBLE);

                        mIndexOfSelectedActionButton = 4;
                    }

                    refreshCardImage();
                }
            });
        }


        // Must run before refreshCardImage and setAdapter. It creates mRecyclerViewFieldList,
        // whose visibility calcCardImageSize reads and to which the adapter is attached below.
        setLayoutContainer(mActivity.getResources().getConfiguration().orientation);

        mImageViewCardImage = (CardFieldImage) mRootView.findViewById(R.id.imageView_CardImage);
        mImageViewCardImage.setCenterImage(true, true);

        // The first image load; later loads come from flips, list toggles and rotations.
        refreshCardImage();

        // Starts without items; putItems fills it each time an action button opens the list.
        mFieldAdapter = new ActionAdapter(mActivity, null);
        mFieldAdapter.setOnItemClickListener(new ActionAdapter.OnItemClickListener() {
            
            @Override
            public void onItemClick(View v, int gPosition, int cPosition,
                    int dataPosition) {
                // Run the action of the tapped field for the selected action button
                switch (mIndexOfSelectedActionButton) {
                    case 0:
                    {
                        // For phone, email, web and map, dataPosition indexes the full category
                        // list that putItems received. An action runs only when
                        // getActionByFieldType returns a non-zero ID; that ID is first stored as
                        // the card's last action, and then the intent fires.
                        CardFieldModel model = mCard.mNormalizedFields.get(1).get(dataPosition);
                        int actionId = CardModelManager.getActionByFieldType(model.mType,
                                                                             model.mSubtype);
                        if (actionId != 0) {
                            Card.updateLastAction(mCardID,
                                                  actionId);
                            ActionManager.doActionIntentPhone(mActivity,
                                                              model.mValue);
                        }
                    }
                    break;
                    case 1:
                    {
                        // The adapter shows the filtered SMS list, so positions refer to it
                        ArrayList<CardFieldModel> smsList = new ArrayList<CardFieldModel>();
                        for (CardFieldModel field : mCard.mNormalizedFields.get(1)) {
                            if (StringUtil.isValid(field.mValue)
                                && (field.mSubtype != 608) && (field.mSubtype != 607)
                                && (field.mSubtype != 606) && (!ActionManager.hasPhoneExtension(field.mValue))) {
                                smsList.add(field);
                            }
                        }
                        // Index into the refiltered list, matching what the adapter was given.
                        CardFieldModel model = smsList.get(dataPosition);
                        // Records action ID 2 directly, without consulting getActionByFieldType.
                        Card.updateLastAction(mCardID,
                                              2);
                        ActionManager.doActionIntentSMS(mActivity,
                                                        model.mValue);
                    }
                    break;
                    case 2:
                    {
                        CardFieldModel model = mCard.mNormalizedFields.get(2).get(dataPosition);
                        int actionId = CardModelManager.getActionByFieldType(model.mType,
                                                                             model.mSubtype);
                        if (actionId != 0) {
                            Card.updateLastAction(mCardID,
                                                  actionId);
                            ActionManager.doActionIntentEmail(mActivity,
                                                              model.mValue);
                        }
                    }
                    break;
                    case 3:
                    {
                        CardFieldModel model = mCard.mNormalizedFields.get(5).get(dataPosition);
                        int actionId = CardModelManager.getActionByFieldType(model.mType,
                                                                             model.mSubtype);
                        if (actionId != 0) {
                            Card.updateLastAction(mCardID,
                                                  actionId);
                            ActionManager.doActionIntentWebsite(mActivity,
                                                                model.mValue);
                        }
                    }
                    break;
                    case 4:
                    {
                        CardFieldModel model = mCard.mNormalizedFields.get(4).get(dataPosition);
                        int actionId = CardModelManager.getActionByFieldType(model.mType,
                                                                             model.mSubtype);

                        if (actionId != 0) {
                            Card.updateLastAction(mCardID,
                                                  actionId);
                            // The map query is built from the field's raw data parts, not from its
                            // display value.
                            String address = CardModelManager.getMapSearchableAddress(model.mData);
                            ActionManager.doActionIntentAddress(mActivity,
                                                                address);
                        }
                    }
                    break;
                }
            }
            
            @Override
            public boolean onItemLongClick(View v, int gPosition,
                    int cPosition, int dataPosition) {
                // Returns false so long presses are not consumed.
                return false;
            }
        });
        // Attached last, after the list view was created in setLayoutContainer and the click
        // listener above was set.
        mRecyclerViewFieldList.setAdapter(mFieldAdapter);
    }
    
    /**
     * The first call looks up and caches the views, hides the list and clears the button
     * selection. Every call then empties both containers and adds back the image, the list and the
     * action bar, in that order. Portrait stacks them vertically with a horizontal button row;
     * landscape places them side by side with a vertical button column.
     */
    private void setLayoutContainer(int orientation) {
        // Initial view parameter
        if (mLayoutContainer == null) {
            // The container ID is taken from another package's R class, not from this app's own R.
            mLayoutContainer = (LinearLayout) mRootView.findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container);
            mLayoutImageView = (ImageView) mRootView.findViewById(R.id.imageView_CardImage);
            mRecyclerViewFieldList = (RecyclerView) mRootView.findViewById(R.id.recyclerView_FieldList);
            
            LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
            mRecyclerViewFieldList.setLayoutManager(layoutManager);
            mRecyclerViewFieldList.setVisibility(View.GONE);
            mIndexOfSelectedActionButton = -1;
            // Modify it when add button to toolbar
            mLayoutAction = (LinearLayout) mRootView.findViewById(R.id.linearLayout_Action);
            // Exactly five buttons are taken from the action layout's first five children. The
            // loops below assume the same count, so adding a toolbar button means changing every 5
            // here.
            mButtonList = new FrameLayout [5];
            for (int i = 0; i < 5; i++) {
                mButtonList[i] = mLayoutAction.getChildAt(i);
            }
        }
        
        if (mLayoutContainer != null) {
            ViewGroup.LayoutParams params;
            // Views must be detached before being added to a new parent, which is why both
            // containers are emptied first. The fields above keep the detached views alive for
            // re-adding.
            mLayoutAction.removeAllViews();
            mLayoutContainer.removeAllViews();
            
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT: {
                    // Card image
                    params = mLayoutImageView.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    // A size of 0 along the stacking axis, here the height, so this view's extent
                    // along that axis is not a fixed value.
                    params.height = 0;
                    mLayoutImageView.setLayoutParams(params);
                    // Field list
                    params = mRecyclerViewFieldList.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    params.height = 0;
                    mRecyclerViewFieldList.setLayoutParams(params);
                    // mLayoutAction
                    params = mLayoutAction.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    // The toolbar height fixes the action bar's height in portrait and its width
                    // in landscape.
                    params.height = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
                    mLayoutAction.setLayoutParams(params);
                    mLayoutAction.setOrientation(LinearLayout.HORIZONTAL);
                    // Button
                    for (int i = 0; i < 5; i++) {
                        params = mButtonList[i].getLayoutParams();
                        params.width = 0;
                        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                        mButtonList[i].setLayoutParams(params);
                        mLayoutAction.addView(mButtonList[i]);
                    }
                    
                    mLayoutContainer.setOrientation(LinearLayout.VERTICAL);
                    mLayoutContainer.addView(mLayoutImageView);
                    mLayoutContainer.addView(mRecyclerViewFieldList);
                    mLayoutContainer.addView(mLayoutAction);
                }break;
                case Configuration.ORIENTATION_LANDSCAPE: {
                    // Card image
                    params = mLayoutImageView.getLayoutParams();
                    // In landscape the zero dimension moves to the width, because the container
                    // now stacks horizontally.
                    params.width = 0;
                    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    mLayoutImageView.setLayoutParams(params);
                    // Field list
                    params = mRecyclerViewFieldList.getLayoutParams();
                    params.width = 0;
                    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    mRecyclerViewFieldList.setLayoutParams(params);
                    // mLayoutAction
                    params = mLayoutAction.getLayoutParams();    
                    params.width = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
                    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    mLayoutAction.setLayoutParams(params);
                    mLayoutAction.setOrientation(LinearLayout.VERTICAL);
                    for (int i = 0; i < 5; i++) {
                        params = mButtonList[i].getLayoutParams();
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        params.height = 0;
                        mButtonList[i].setLayoutParams(params);
                        mLayoutAction.addView(mButtonList[i]);
                    }
                        
                    mLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);
                    mLayoutContainer.addView(mLayoutImageView);
                    mLayoutContainer.addView(mRecyclerViewFieldList);
                    mLayoutContainer.addView(mLayoutAction);   
                }break;
            }
        }
    }

    /**
     * Derives the image area from the screen size minus the bars. Portrait: the full width, and a
     * height of screen height minus two toolbar heights minus the status bar, taking 3/5 of that
     * while the list is visible. Example: 1920 px height, 150 px toolbar and 75 px status bar give
     * 1545, or 927 with the list open. Landscape subtracts one toolbar from the width (3/5 while
     * the list is visible) and one toolbar plus the status bar from the height.
     */
    private void calcCardImageSize(int orientation) {
        int hToolBar = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
        
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                mCardImageWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
                mCardImageHeight = mActivity.getResources().getDisplayMetrics().heightPixels - hToolBar * 2 - getStatusBarHeight();

                if (mRecyclerViewFieldList.getVisibility() != View.GONE) {
                    mCardImageHeight = mCardImageHeight * 3 / 5f;
                }
            } break;
            case Configuration.ORIENTATION_LANDSCAPE: {
                mCardImageWidth = mActivity.getResources().getDisplayMetrics().widthPixels - hToolBar;
                if (mRecyclerViewFieldList.getVisibility() != View.GONE) {
                    mCardImageWidth = mCardImageWidth * 3 / 5f;
                }
                // Example: a 1920×1080 screen in landscape with a 150 px toolbar and a 75 px
                // status bar gives width 1770 (1062 with the list open) and height 855.
                mCardImageHeight = mActivity.getResources().getDisplayMetrics().heightPixels - hToolBar - getStatusBarHeight();
            } break;
        }
    }
    
    /**
     * Looks up the platform's status_bar_height dimension by name, and returns 0 when the resource
     * is not found.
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
     * Reads the orientation from the current resources, not from a passed configuration. It sizes
     * the view to the computed area at once, then starts a new background load on each call.
     */
    private void refreshCardImage() {
        int orientation = mActivity.getResources().getConfiguration().orientation;
        calcCardImageSize(orientation);

        if (mImageViewCardImage != null) {
            mImageViewCardImage.setLayoutParams(new LinearLayout.LayoutParams((int) mCardImageWidth,
                                                                               (int) mCardImageHeight));
            new LoadCardImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void refreshFavoritesTag() {
        // The favorite state comes from the model's groups, so there is nothing to show without a
        // model.
        if (mCard == null) return;

        if (mImageViewFavorites != null) {
            mImageViewFavorites.setBackgroundResource(((CardModelManager.isFavorite(mCard.mGroups)) ? R.drawable.selector_toolbar_button_favorites_checked
                    : R.drawable.selector_toolbar_button_favorites_unchecked));
        }
    }

    /**
     * Decodes the current side in the background at the target size, then hands it to the view on
     * the UI thread. Being an inner class, it reads the fragment's fields directly, both when it
     * starts and when it finishes.
     */
    public class LoadCardImageTask extends AsyncTask<Void, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            mImageBitmap = null;
            return ImageManager.loadCardImageForLayout(mCardID,
                                                       mIsFrontImage,
                                                       (int)mCardImageWidth,
                                                       (int)mCardImageHeight);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            if (mImageViewCardImage != null) {
                if (result != null) {
                    // The sample size comes from the file's own width and height compared with the
                    // target area, and is passed to the view along with the bitmap.
                    BitmapFactory.Options options = BitmapUtil.getSizeOptions(ImageManager.getCardImagePath(mCardID,
                                                                                                            mIsFrontImage));
                    int inSampleSize = BitmapUtil.computeSampleSizeTwoSide(options.outWidth,
                                                                            options.outHeight,
                                                                            (int)mCardImageWidth,
                                                                            (int)mCardImageHeight);


                    mImageBitmap = result;
                    mImageViewCardImage.initial(mActivity,
                                                mImageBitmap,
                                                inSampleSize);
                    mImageViewCardImage.setFrontImage(mIsFrontImage);
                } else if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    BitmapFactory.Options options = BitmapUtil.getSizeOptions(ImageManager.getCardImagePath(mCardID,
                                                                                                            mIsFrontImage));
                    int inSampleSize = BitmapUtil.computeSampleSizeTwoSide(options.outWidth,
                                                                            options.outHeight,
                                                                            (int)mCardImageWidth,
                                                                            (int)mCardImageHeight);
                    mImageBitmap = ImageManager.createNoCardImage(mActivity,
                                                                   mActivity.getLayoutInflater());
                    mImageViewCardImage.initial(mActivity,
                                                mImageBitmap,
                                                inSampleSize);
                    mImageViewCardImage.setFrontImage(mIsFrontImage);
                }

                // Reapplies the size on the UI thread once loading is done, using the current
                // field values.
                mImageViewCardImage.setLayoutParams(new LinearLayout.LayoutParams((int)mCardImageWidth,
                                                                                   (int)mCardImageHeight));
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Takes the current favorite state and toggles it in the database. true deletes group 2 from
     * the card and its favorite preference; false adds group 2, saves the card's groups and
     * inserts the preference. Then it marks the sync entry, reloads the groups if anything
     * changed, rewrites nickname fields and broadcasts the change. It returns whether anything
     * changed, and false when the card no longer exists.
     */
    public class SetFavoritesTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... favoritesTag) {
            boolean isChanged = false;

            boolean isUpdate = favoritesTag[0];

            boolean isCardExist = Card.queryCardExist(mCardID,
                                                      1);

            if (isCardExist) {
                if (isUpdate) {
                    isChanged = Card.deleteGroupOfCard(mCardID,
                                                        2);

                    // Either deletion reporting success counts as a change.
                    if (Card.deleteFavoritePref(mCardID)) {
                        isChanged = true;
                    }
                } else {
                    final GroupModel group = new GroupModel();
                    // Group ID 2 is both the group added here and the one removed in the other
                    // branch; updateGroupName fills in its name before it is saved.
                    group.mID = 2;
                    GroupManager.updateGroupName(mActivity,
                                                  group);

                    // Added to the in-memory list first, so updateGroupsOfCard receives the
                    // complete new set of groups.
                    mCard.mGroups.add(group);
                    
                    isChanged = Card.updateGroupsOfCard(mCard,
                                                         mCard.mGroups);

                    if (isChanged) {
                        Card.insertFavoritePrefIfNotExist(mCardID);
                    }
                }

                // The sync entry is marked with action 1, status 1 and the current time whether or
                // not anything changed.
                SyncEntry entry = Sync.querySyncContact(mCardID);
                entry.mAction = 1;
                entry.mStatus = 1;
                entry.mModifiedTime = DateTimeUtil.getSyncNowDate();

                Sync.updateSyncContactByLocal(entry);

                if (isChanged) {
                    // Reloads from the database so the in-memory groups match what was stored.
                    mCard.mGroups = Card.queryGroupsOfCard(mCardID);
                }
                
                boolean isPrivateCard = false;
                boolean isOnWorldCard = false;
                
                // Membership in group 2 sets isPrivateCard and group 3 sets isOnWorldCard; these
                // two flags drive the nickname rewrite below.
                for (GroupModel group : mCard.mGroups) {
                    if (2 == group.mID) {
                        isPrivateCard = true;
                    } else if (3 == group.mID) {
                        isOnWorldCard = true;
                    }
                }
                
                // Index 15 is null-checked here, unlike the other indexes in this class.
                ArrayList<CardFieldModel> nickName = mCard.mNormalizedFields.get(15);
                if (nickName != null) {
                    for (CardFieldModel field : nickName) {
                        // Each nickname value is first parsed back to its original text, then
                        // rebuilt from that text and the two flags, and saved field by field.
                        String orgNickName = SyncUtil.parserHideFieldInfo(field.mValue);
                        field.mValue = SyncUtil.getHideField(mCard, isPrivateCard, isOnWorldCard, orgNickName);
                        Card.updateField(field);
                    }
                }
                
                String[] cardIDList = { mCardID };

                Intent intent = new Intent();
                intent.setAction("com.zenvetia.update");
                intent.putExtra("card_modified",
                                cardIDList);
                // Broadcast under the same action string as the deletion, with the ID in
                // "card_modified".
                mActivity.sendBroadcast(intent);
            }
            return isChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The icon changes only when the database changed. The toast comes from a fresh
            // existence check on the UI thread, so a card deleted meanwhile shows the deleted
            // message.
            if (result) {
                refreshFavoritesTag();
            }

            boolean isCardExist = Card.queryCardExist(mCardID,
                                                      1);

            if (isCardExist) {
                Toast.makeText(mActivity,
                               R.string.Tip_Saved,
                               Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(mActivity,
                               R.string.Tip_NoCard_Deleted,
                               Toast.LENGTH_LONG)
                        .show();
            }

            super.onPostExecute(result);
        }
    }
    
    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the fragment. Message code 89839 from the export dialog stores arg1 as the raw contact ID,
     * both in the model and in the database; other codes are ignored.
     */
    private Handler mExportHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message != null) {
                switch (message.what) {
                    case 89839: {
                        mCard.mRawContactID = String.valueOf(message.arg1);
                        Card.updateCardRawContactID(mCardID, mCard.mRawContactID);
                        break;
                    }
                }
            }

            super.handleMessage(message);
        }
    };
    
    /**
     * True only while the activity is set and not finishing, and the fragment is added, not being
     * removed and not detached.
     */
    private boolean isFragmentAlive() {
        return (mActivity != null && !mActivity.isFinishing()
        && isAdded() && !isRemoving() && !isDetached());
    }
}
