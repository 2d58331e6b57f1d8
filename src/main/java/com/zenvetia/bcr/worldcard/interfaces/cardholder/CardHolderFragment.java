/*
 * Shows the cards of MainActivity.mGroupCardList through CardHolderAdapter, with a sync status
 * header and buttons that start the search, editor, camera and e-mail signature screens. Each of
 * these screens is started through the host activity's startActivityForResult, so their results go
 * to the activity and not to this fragment. A tapped entry opens in the editor or the viewer, and
 * the viewer is handed its cards through the static CardViewerActivity.mCustomSimpleCardList.
 * reloadList and setRefreshUI are called from outside, and both do nothing until onCreateView has
 * built the views.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SearchContactsActivity;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.refreshlayout.BGANormalRefreshViewHolder;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.refreshlayout.BGARefreshViewHolder;
import com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton.FloatingActionButton;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.emailsignaturecomponent.ESDefine;
import com.zenvetia.emailsignaturecomponent.EmailSignatureMain;
import com.zenvetia.bcr.worldcard.utilities.CameraUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.camera.Define;
import com.zenvetia.camerav2api.CameraV2Activity;

import java.io.File;
import java.util.ArrayList;

/**
 * Tab 0 of the main screen: the cards of the category MainActivity.mGroupID, in index sections,
 * with the sync status header on top and the search, scan and add buttons.
 */
public class CardHolderFragment extends Fragment implements BGARefreshViewHolder.RefreshLayout {
    /**
     * Stays null until onCreateView runs, and reloadList uses it to tell whether the views exist
     * yet.
     */
    private CardHolderAdapter mCardHolderAdapter = null;
    private TextView mTextViewNoData = null;
    /**
     * Also null until onCreateView, and setRefreshUI checks it for the same reason.
     */
    private BGANormalRefreshViewHolder mRefreshViewHolder = null;
    private FrameLayout mRefreshHeader = null;

    public static synchronized CardHolderFragment newInstance() {
        return new CardHolderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_cardholder, container, false);

        mRefreshViewHolder = new BGANormalRefreshViewHolder(getActivity());
        // The holder calls back into this fragment's endRefreshing when it finishes refreshing.
        mRefreshViewHolder.setRefreshLayout(this);
        mRefreshHeader = (FrameLayout) layoutView.findViewById(R.id.frameLayout_RefreshHeader);
        mRefreshHeader.addView(mRefreshViewHolder.getRefreshHeaderView());
        // SyncService posts its progress to this handler, which drives the header. onDestroyView
        // clears it so that nothing is posted into a view that no longer exists.
        SyncService.setRefreshHandler(mRefreshViewHolder.mHandler);

        mCardHolderAdapter = new CardHolderAdapter(getActivity());
        mCardHolderAdapter.setOnItemClickListener(new CardHolderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewType, int position, int typePosition) {
                // Only entry rows open a card. Taps on any other view type are ignored.
                if (viewType == CardHolderAdapter.TYPE_ENTRY) {
                    // The cast to EntryItem is only safe because viewType has just been checked.
                    openCard((CardHolderAdapter.EntryItem) mCardHolderAdapter.getItem(position));
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewType, int position, int typePosition) {
                // The long click is not consumed.
                return false;
            }
        });
        RecyclerView recyclerView = (RecyclerView) layoutView.findViewById(R.id.recyclerView_CardList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mCardHolderAdapter);
        mTextViewNoData = (TextView) layoutView.findViewById(R.id.textView_NoData);

        FloatingActionButton fabSearch = (FloatingActionButton) layoutView.findViewById(R.id.floatingActionButton_Search);
        fabSearch.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabSearch.setImageResource(R.drawable.selector_fab_search);
        fabSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchContactsActivity.class);
                intent.putExtra(SearchContactsActivity.INTENT_ID_CATEGORY_ID, MainActivity.mGroupID);
                // Because the activity starts it, the result goes to the activity's
                // onActivityResult.
                getActivity().startActivityForResult(intent, SearchContactsActivity.REQUEST_CODE_EDITOR);
            }
        });
        FloatingActionButton fabAdd = (FloatingActionButton) layoutView.findViewById(R.id.floatingActionButton_Add);
        fabAdd.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CardEditorActivity.class);
                intent.putExtra(CardEditorActivity.INTENT_ID_NEW_MODE, CardEditorActivity.CARD_EDIT_MODE.NEW_CONTACT);
                getActivity().startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
            }
        });

        FloatingActionButton fabScan = (FloatingActionButton) layoutView.findViewById(R.id.floatingActionButton_Scan);
        fabScan.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startScan();
            }
        });

        // An e-mail signature from the clipboard; MainActivity opens the editor with its text
        FloatingActionButton fabSignature = (FloatingActionButton) layoutView.findViewById(R.id.floatingActionButton_Signature);
        fabSignature.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabSignature.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EmailSignatureMain.class);
                // The app's data directory, with a trailing separator, is passed as the database
                // path.
                intent.putExtra(ESDefine.Pref.DATABASEPATH, getActivity().getApplicationInfo().dataDir + File.separator);
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_E_SIGNATURE);
            }
        });

        // Runs last, once both mCardHolderAdapter and mTextViewNoData have been assigned, so
        // reloadList does not return early.
        reloadList();
        return layoutView;
    }

    @Override
    public void onDestroyView() {
        // The handler is cleared before the view is torn down.
        SyncService.setRefreshHandler(null);
        super.onDestroyView();
    }

    /**
     * Opens the camera with its three modes (dock, camera, QR code): the Camera2 screen where the
     * device and the setting allow it, the legacy camera otherwise.
     */
    private void startScan() {
        // The recognition languages come from the app version. Their resource IDs and the kernel
        // ID 0 entry are derived from them through CardModelManager.
        ArrayList<Byte> languages = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(getActivity());
        CameraPref pref = new CameraPref(FileManager.IMAGES_PATH, new String[]{null, null, "0", null},
                CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languages), languages,
                (byte) 0, CardModelManager.getResIDFromKernelID((byte) 0), CameraPref.TRIPLE, false);
        // The Camera2 screen is used only when CameraUtil.checkCamera2Support returns true;
        // otherwise the legacy Camera activity opens.
        Intent intent = new Intent(getActivity(), CameraUtil.checkCamera2Support(getActivity()) ? CameraV2Activity.class : Camera.class);
        intent.putExtra(Define.Pref.CAMERA_PREF, pref);
        getActivity().startActivityForResult(intent, Define.Pref.REQUESTCODE);
    }

    /**
     * Unverified cards open in the editor to be checked; the others open in the viewer, which
     * pages through the shown category.
     */
    private void openCard(CardHolderAdapter.EntryItem item) {
        // The selected card ID is stored statically before either screen opens, on both paths.
        MainActivity.mSelectedGroupCardID = item.mCardID;
        if (item.mIsUnverified) {
            Intent intent = new Intent(getActivity(), CardEditorActivity.class);
            intent.putExtra(CardEditorActivity.INTENT_ID_CARD_ID, item.mCardID);
            intent.putExtra(CardEditorActivity.INTENT_ID_NEW_MODE, CardEditorActivity.CARD_EDIT_MODE.UNVERIFIED);
            getActivity().startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
            return;
        }
        // The viewer's static list is refilled with every card of the current category, in the
        // same order.
        CardViewerActivity.mCustomSimpleCardList.clear();
        // clickPosition is the list size at the moment the tapped card is reached. For cards [A,
        // B, C] with B tapped, the size is 1 when B is seen, so the viewer opens at index 1. If no
        // ID matches, it stays 0; if an ID repeats, the last match wins.
        int clickPosition = 0;
        for (CardModel cardModel : MainActivity.mGroupCardList) {
            if (cardModel.mID.equals(item.mCardID)) {
                clickPosition = CardViewerActivity.mCustomSimpleCardList.size();
            }
            CardViewerActivity.mCustomSimpleCardList.add(cardModel);
        }
        Intent intent = new Intent(getActivity(), CardViewerActivity.class);
        intent.putExtra(CardViewerActivity.INTENT_ID_QUERY_LIST_TYPE, CardViewerActivity.QUERY_LIST_TYPE.NORMAL);
        intent.putExtra(CardViewerActivity.INTENT_ID_CLICK_POSITION, clickPosition);
        getActivity().startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
    }

    /**
     * Shows MainActivity.mGroupCardList again.
     */
    public void reloadList() {
        if (mCardHolderAdapter == null) {
            return;
        }
        // The raw list is sorted into the adapter's item layout first, then handed to the adapter.
        mCardHolderAdapter.setItems(mCardHolderAdapter.sortItems(MainActivity.mGroupCardList));
        // The no-data text shows only when the category has no cards.
        mTextViewNoData.setVisibility(MainActivity.mGroupCardList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the sync status header while a sync runs, hides it when it ends.
     */
    public void setRefreshUI(boolean isRefreshing) {
        if (mRefreshViewHolder == null) {
            return;
        }
        if (isRefreshing) {
            mRefreshHeader.setVisibility(View.VISIBLE);
            mRefreshViewHolder.changeToRefreshing();
        } else {
            // Ending goes through the same path the holder uses, so the header is hidden and reset
            // in one place.
            endRefreshing();
        }
    }

    @Override
    public void endRefreshing() {
        // Hides the header first, then lets the holder reset its own state.
        mRefreshHeader.setVisibility(View.GONE);
        mRefreshViewHolder.onEndRefreshing();
    }
}
