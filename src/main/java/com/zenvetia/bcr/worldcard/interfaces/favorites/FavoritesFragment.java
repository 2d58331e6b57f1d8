/*
 * Shows the favorites card list in a vertical RecyclerView whose adapter and backing list are
 * static fields of MainActivity, so this fragment only displays and reacts to data the activity
 * owns. While the list scrolls, it writes the card ID of the top visible entry into
 * MainActivity.mSelectedFavoriteCardID, unless the activity reports that a card viewer layout
 * exists. Two floating buttons launch card search or the favorites editor through the host
 * activity, and both show a toast instead when the favorites list is empty. The empty-state text
 * is set in onActivityCreated and can be refreshed later through setCardListUI.
 */
package com.zenvetia.bcr.worldcard.interfaces.favorites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.FavoritesEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SearchContactsActivity;
import com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton.FloatingActionButton;
import com.zenvetia.bcr.worldcard.lite.R;

public class FavoritesFragment extends Fragment {
    private static final String TAG = "FavoritesFragment";

    /**
     * Static, so it holds the inflater from the most recent onCreateView across all instances and
     * stays null until one has run.
     */
    public static LayoutInflater mLayoutInflater = null;
    public RecyclerView mRecyclerViewCardList = null;
    public FloatingActionButton mFabSort = null;
    private TextView mTextViewNoData = null;

    /**
     * Host activity captured in onAttach; the click handlers, onActivityCreated and setCardListUI
     * cast it to MainActivity.
     */
    private Activity mActivity = null;

    /**
     * Request code passed when starting the editor; the result goes to the host activity, since
     * startActivityForResult is called on it rather than on this fragment.
     */
    public static final int REQUEST_CODE_FAVORITES_EDITOR = 9105;

    public static synchronized FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;

        View layoutView = inflater.inflate(R.layout.fragment_favorites, container, false);

        // Kept final so the scroll listener below can ask it for the first visible position.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);

        mRecyclerViewCardList = layoutView.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(linearLayoutManager);
        mRecyclerViewCardList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: if position 3 is first visible and is an EntryItem, its mCardID becomes
                // the selected favorite; any other item type clears the selection. The bounds
                // check skips NO_POSITION and positions past the adapter's current count.
                int index = linearLayoutManager.findFirstVisibleItemPosition();
                if (index != RecyclerView.NO_POSITION &&
                        index < MainActivity.mFavoritesAdapter.getItemCount()) {
                    if (MainActivity.mFavoritesAdapter.getItem(index) instanceof FavoritesAdapter.EntryItem) {
                        // While a card viewer layout exists, the selection is left untouched in
                        // both branches.
                        if (!MainActivity.mIsCardViewerLayoutExist) {
                            MainActivity.mSelectedFavoriteCardID = ((FavoritesAdapter.EntryItem) MainActivity.mFavoritesAdapter.getItem(index)).mCardID;
                        }
                    } else {
                        if (!MainActivity.mIsCardViewerLayoutExist) {
                            MainActivity.mSelectedFavoriteCardID = null;
                        }
                    }

                }
            }
        });

        mTextViewNoData = layoutView.findViewById(R.id.textView_NoData);

        {
            FloatingActionButton fabSearch = layoutView.findViewById(R.id.floatingActionButton_Search);
            fabSearch.setColorNormal(getResources().getColor(R.color.background_toolbar));
            fabSearch.setImageResource(R.drawable.selector_fab_search);

            fabSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainActivity activity = (MainActivity) getActivity();
                    // Search opens only when there is at least one favorite; request code 9021 is
                    // handled by the host activity's onActivityResult.
                    if (MainActivity.mFavoritesList.size() > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("category_id", 1);
                        intent.setClass(FavoritesFragment.this.getActivity(), SearchContactsActivity.class);
                        FavoritesFragment.this.getActivity().startActivityForResult(intent, 9021);
                    } else {
                        Toast.makeText(FavoritesFragment.this.getActivity(), R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        {
            mFabSort = layoutView.findViewById(R.id.floatingActionButton_Sort);
            mFabSort.setColorNormal(getResources().getColor(R.color.background_toolbar));
            mFabSort.setImageResource(R.drawable.selector_fab_sort);

            mFabSort.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainActivity activity = (MainActivity) mActivity;
                    // Same empty check as search; the editor it opens reorders favorites, and its
                    // back button returns RESULT_OK.
                    if (MainActivity.mFavoritesList.size() > 0) {
                        Intent intent = new Intent(getActivity(), FavoritesEditorActivity.class);
                        FavoritesFragment.this.getActivity().startActivityForResult(intent, REQUEST_CODE_FAVORITES_EDITOR);
                    } else {
                        Toast.makeText(FavoritesFragment.this.getActivity(), R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        return layoutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is attached here rather than in onCreateView; it is the activity's shared
        // instance, so changes made through MainActivity appear without rebinding.
        mRecyclerViewCardList.setAdapter(MainActivity.mFavoritesAdapter);
        mRecyclerViewCardList.scrollToPosition(0);

        // Hidden when at least one favorite exists, shown otherwise.
        mTextViewNoData.setVisibility((((MainActivity) mActivity).mFavoritesList.size() > 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * Re-evaluates the empty-state text from the current favorites count. It may run before any
     * view exists, hence the null checks, but it still needs the fragment attached so that
     * mActivity is set.
     */
    public void setCardListUI() {
        MainActivity activity=(MainActivity) mActivity;
        if (activity.mFavoritesList != null) {
            int size = activity.mFavoritesList.size();

            if (mTextViewNoData != null) {
                mTextViewNoData.setVisibility((size > 0) ? View.GONE : View.VISIBLE);
            }
        }
    }
}
