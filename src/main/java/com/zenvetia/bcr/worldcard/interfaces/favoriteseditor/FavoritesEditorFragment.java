/*
 * Lets the user reorder favorite cards by dragging them in a DragSortListView. On view creation it
 * loads the favorites in stored order into a static list that FavoritesEditorAdapter reads. Each
 * drop moves one item in that list, refreshes the rows, and then starts a DragSortTask that writes
 * the whole new order back through Card.updateFavoritesOrder off the UI thread behind a spinner.
 * The back button finishes the host activity with RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.interfaces.favoriteseditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.interfaces.normals.dragsort.DragSortListView;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.LinkedList;

public class FavoritesEditorFragment extends Fragment {
    private static final String TAG = "FavoritesEditorFragment";

    private FavoritesEditorAdapter mFavoritesEditorAdapter = null;

    private Activity mActivity;

    /**
     * Static and shared with FavoritesEditorAdapter; replaced by a fresh query each time the view
     * is created.
     */
    public static LinkedList<CardModel> mFavoritesList = new LinkedList<>();

    public static synchronized FavoritesEditorFragment newInstance() {
        return new FavoritesEditorFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_favoriteseditor, container, false);

        {
            FrameLayout frameLayout = layoutView.findViewById(R.id.frameLayout_BackButton);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // RESULT_OK is reported whether or not any item was moved.
                    FavoritesEditorFragment.this.getActivity().setResult(Activity.RESULT_OK);
                    FavoritesEditorFragment.this.getActivity().finish();
                }
            });
        }

        {
            // Must run before the adapter is set, since the adapter counts and reads this list.
            mFavoritesList = Card.queryFavoritesInOrder(mActivity);
            mFavoritesEditorAdapter = new FavoritesEditorAdapter(mActivity);

            final DragSortListView listViewItemList = layoutView.findViewById(R.id.listView_ItemList);
            listViewItemList.setAdapter(mFavoritesEditorAdapter);
            listViewItemList.setDropListener(new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Moving down inserts after the target before removing the source, because
                    // removing first would shift the target left. Example: [A,B,C,D] from 0 to 2:
                    // adding A at 3 gives [A,B,C,A,D], and removing index 0 gives [B,C,A,D].
                    // Moving up removes first: from 2 to 0 gives [A,B,D], then [C,A,B,D].
                    if (from < to) {
                        CardModel card = mFavoritesList.get(from);
                        mFavoritesList.add((to + 1), card);
                        mFavoritesList.remove(from);
                    } else {
                        CardModel card = mFavoritesList.get(from);
                        mFavoritesList.remove(from);
                        mFavoritesList.add(to, card);
                    }

                    mFavoritesEditorAdapter.notifyDataSetChanged();

                    // Posting defers the save until after the current drop handling returns on the
                    // UI thread; each drop starts its own task.
                    listViewItemList.post(new Runnable() {
                        @Override
                        public void run() {
                            DragSortTask dragSortTask = new DragSortTask();
                            // Uses the thread-pool executor, so tasks from successive drops are
                            // not queued behind one another.
                            dragSortTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            });

            listViewItemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        return layoutView;
    }

    public class DragSortTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created only while the fragment is attached to a live activity;
            // otherwise mProgressDialog stays null and onPostExecute skips the dismiss.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(FavoritesEditorFragment.this.getActivity());
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Persists the order of the whole list, not only the moved item.
            Card.updateFavoritesOrder(mFavoritesList);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissal is guarded and any exception is ignored; the field is cleared in finally
            // either way.
            try {
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        if (isFragmentAlive()) {
                            mProgressDialog.dismiss();
                        }
                    }
                }
            } catch (Exception ex) {
            } finally {
                mProgressDialog = null;
            }

            mFavoritesEditorAdapter.notifyDataSetChanged();

            super.onPostExecute(result);
        }
    }

    /**
     * True only when an activity is attached and not finishing, and the fragment is added, not
     * being removed and not detached.
     */
    private boolean isFragmentAlive() {
        return !( (mActivity == null) || (mActivity != null && mActivity.isFinishing()) || !isAdded() || isRemoving() || isDetached());
    }
}
