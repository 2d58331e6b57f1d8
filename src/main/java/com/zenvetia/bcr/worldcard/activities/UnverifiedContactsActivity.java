/*
 * Shows the cards returned by querySimpleCardList(this, 3, true) in an UnverifiedContactsFragment,
 * loading them on a background task behind a modal spinner. A tap opens CardEditorActivity for
 * that card with request 9002. A long tap opens SelectingActivity on a copy of the list with the
 * tapped item pre-checked. When either child returns OK, the list is queried again and handed to
 * the static adapter. An empty or null result closes this screen with RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts.UnverifiedContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts.UnverifiedContactsFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.LinkedList;

public class UnverifiedContactsActivity extends FragmentActivity {
    public static final int REQUEST_CODE_UNVERIFIED_CONTACTS = 9008;
    /**
     * Replaced by each query: on the background thread in LoadCardListTask, and on the main thread
     * in onActivityResult.
     */
    public static LinkedList<CardModel> mUnverifiedContactsList = new LinkedList<CardModel>();
    public static UnverifiedContactsAdapter mCardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unverifiedcontacts);

        // The adapter starts without items; putItems supplies them once the list is loaded.
        mCardAdapter = new UnverifiedContactsAdapter(this);
        mCardAdapter.setOnItemClickListener(new UnverifiedContactsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int adapterPosition, int cardID, int itemPosition) {
                switch (adapterPosition) {
                    // Only adapter position 0 opens the editor.
                    case 0: {
                        Intent intent = new Intent(UnverifiedContactsActivity.this, CardEditorActivity.class);
                        intent.putExtra("card_id", mUnverifiedContactsList.get(itemPosition).mID);
                        intent.putExtra("new_mode", 1);
                        startActivityForResult(intent, 9002);
                    }
                    break;
                }

            }

            @Override
            public boolean onItemLongClick(View v, int adapterPosition, int cardID, int itemPosition) {
                // LinkedList.clone is a shallow copy, so SelectingActivity gets its own list but
                // shares the CardModel objects.
                SelectingActivity.mSelectingCardList = (LinkedList<CardModel>) mUnverifiedContactsList.clone();
                Intent intent = new Intent(UnverifiedContactsActivity.this, SelectingActivity.class);
                // itemPosition is passed as the position SelectingActivity checks, so it must be a list
                // index.
                intent.putExtra("click_position", itemPosition);
                startActivityForResult(intent, SelectingActivity.REQUEST_CODE_SELECTING);
                // Returning true consumes the long click.
                return true;
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = UnverifiedContactsFragment.newInstance();
        ft.replace(R.id.frameLayout_UnverifiedContactsFragment, fragment);
        ft.commit();

        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new LoadCardListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 9002:
                // Both request codes share the refresh; canceled results skip it.
                case SelectingActivity.REQUEST_CODE_SELECTING:
                    final Card card2 = DBManager.mCard;
                    mUnverifiedContactsList = card2.querySimpleCardList(this, 3, true);

                    if (mUnverifiedContactsList != null && mUnverifiedContactsList.size() > 0) {
                        mCardAdapter.putItems(mUnverifiedContactsList);
                        mCardAdapter.notifyDataSetChanged();
                    } else {
                        // No unverified cards are left, so the screen closes and reports
                        // RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a spinner that cannot be cancelled and queries the list off the main thread. It then
     * dismisses the spinner and gives the list to the adapter.
     */
    public class LoadCardListTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(UnverifiedContactsActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Card card = DBManager.mCard;
            // Writes the static field off the main thread; onPostExecute reads it on the main
            // thread after this returns.
            mUnverifiedContactsList = card.querySimpleCardList(UnverifiedContactsActivity.this, 3, true);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {
                // The spinner is dismissed only while it is showing and the activity is not
                // finishing. Any exception is ignored, and the reference is dropped either way.
                if (mProgressDialog != null && mProgressDialog.isShowing() && !UnverifiedContactsActivity.this.isFinishing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignore exception
            } finally {
                mProgressDialog = null;
            }

            // The adapter is updated whether or not the spinner was dismissed.
            mCardAdapter.putItems(mUnverifiedContactsList);
            mCardAdapter.notifyDataSetChanged();

            super.onPostExecute(result);
        }
    }

}
