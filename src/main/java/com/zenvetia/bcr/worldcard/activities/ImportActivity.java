/*
 * Hosts the import screen and picks which fragment fills its one container. When the stored import
 * flag is set and the launching intent is a VIEW with a data URI, it shows an
 * ImportCategoryFragment built for that file's path; otherwise it shows an ImportFragment. Both
 * onCreate and onNewIntent read the flag and then clear it, so each time the flag is set it drives
 * at most one open-in import. The static file lists, clicked position and adapter are shared
 * state: every onCreate path resets the position to -1 and creates a new adapter. An OK result
 * under ImportContactMain's request code closes this screen with OK as well.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.importPage.ImportAdapter;
import com.zenvetia.bcr.worldcard.interfaces.importPage.ImportCategoryFragment;
import com.zenvetia.bcr.worldcard.interfaces.importPage.ImportFragment;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.cloudstorage.CloudEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportActivity extends FragmentActivity {

    /**
     * Request code 9019; this class never reads it, and its onActivityResult tests
     * ImportContactMain's code instead.
     */
    public static final int REQUEST_CODE_IMPORT = 9019;
    /**
     * Static lists of cloud and local import candidates, split by VCF and WCXF. Being static, they
     * outlive any one instance of this activity and can be reached from other classes without a
     * reference to it.
     */
    public static List<CloudEntry> mCloudWCXFList = new ArrayList<>();


    public static List<CloudEntry> mCloudVCFList = new ArrayList<>();


    public static List<File> mLocalWCXFList = new ArrayList<>();


    public static List<File> mLocalVCFList = new ArrayList<>();

    /**
     * Set to -1 before a fragment is installed in onCreate. Like the adapter below it is static,
     * so each new instance overwrites what an earlier one left.
     */
    public static int mClickedPosition;
    public static ImportAdapter mImportAdapter;


    /**
     * Read only in onActivityResult, where true makes any returning result close this screen
     * whatever its code.
     */
    private boolean mIsOpenIn = false;


    /**
     * Handles a VIEW intent delivered to an instance that already exists, with the same checks as
     * onCreate. Unlike onCreate, it leaves the clicked position and adapter as they are, and it
     * changes nothing on screen when the flag is clear or the intent carries no data.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("ZenveTia", "onNewIntent getImportValue=" + AppPreferenceManager.getInstance().getImportValue(this));

        //Open in
        if (AppPreferenceManager.getInstance().getImportValue(ImportActivity.this)) {

            // The flag is cleared before the intent is examined, so it is spent even when the
            // intent turns out not to be a usable VIEW.
            AppPreferenceManager.getInstance().setImportValue(ImportActivity.this, false);

            if (intent != null) {

                final String action = intent.getAction();

                if (action != null) {

                    if (action.equals("android.intent.action.VIEW")) {
                        final Uri uri = intent.getData();
                        if (uri !=null) {
                            //Keep screen on
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            String path = uri.getPath();
                            int type;
                            // Only the path's ending picks the type. For example, a path ending in
                            // .vcf gives 100, while one ending in .wcxf, or one with no extension,
                            // gives 101.
                            if(path.endsWith(".vcf")) {
                                type = 100;
                            }else {
                                type = 101;
                            }

                            // replace drops whatever fragment the container held, so a new open-in
                            // takes the place of the screen already showing.
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.frameLayout_ImportFragment,
                                            ImportCategoryFragment.newInstance(type, path, false))
                                    .commit();
                        }
                    }
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import);


        // Directories are created and the card database opened before any fragment transaction is
        // committed.
        FileManager.createDirs(this);
        DBManager.mCard.openDatabase(this);


        Log.d("ZenveTia", "onCreate getImportValue=" + AppPreferenceManager.getInstance().getImportValue(ImportActivity.this));


        //Open in
        if (AppPreferenceManager.getInstance().getImportValue(ImportActivity.this)) {

            // Records whether the intent produced an open-in fragment; if it stays false, the
            // plain import list is shown instead.
            boolean hasImport = false;

            AppPreferenceManager.getInstance().setImportValue(ImportActivity.this, false);

            if(getIntent()!=null) {

                final String action = getIntent().getAction();

                Log.d("ZenveTia", "onCreate action=" + action);

                if(action!=null) {

                    if(action.equals("android.intent.action.VIEW")) {

                        Log.d("ZenveTia", "onCreate getIntent().getData()=" + getIntent().getData());
                        if(getIntent().getData()!=null) {

                            //Keep screen on
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            String path =getIntent().getData().getPath();

                            Log.d("ZenveTia", "onCreate getImportFilePath=" + path);
                            int type;
                            if(path.endsWith(".vcf")) {
                                type = 100;
                            }else {
                                type = 101;
                            }

                            mClickedPosition = -1;
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.frameLayout_ImportFragment, ImportCategoryFragment.newInstance(type,path,false)
                                    )
                                    .commit();
                            mImportAdapter = new ImportAdapter(this);
                            hasImport = true;
                        }
                    }
                }
            }

            Log.d("ZenveTia", "onCreate hasImport=" + hasImport);

            if(!hasImport) {
                mClickedPosition = -1;
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frameLayout_ImportFragment, ImportFragment.newInstance())
                        .commit();
                mImportAdapter = new ImportAdapter(this);
            }
        } else {
            // Ordinary launch without the open-in flag: sets MainActivity's static stop-sync flag,
            // then shows the import list.
            MainActivity.mIsStopSync = true;

            mClickedPosition = -1;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_ImportFragment, ImportFragment.newInstance())
                    .commit();
            mImportAdapter = new ImportAdapter(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * With mIsOpenIn true, any returning result closes the screen. Otherwise only an OK result
     * under ImportContactMain.REQUEST_CODE_IMPORT (9020) closes it, and that OK is passed on to
     * this screen's caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(mIsOpenIn) {
            finish();
        }
        else {

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == ImportContactMain.REQUEST_CODE_IMPORT) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }
    }
}
