/*
 * Keeps the app's settings in the default SharedPreferences and mirrors several of them in static
 * fields. init loads every stored value through readAllConfig and then fills gaps. It takes the UI
 * language from the system, resets export language, index mode and name order when the kernel
 * version changes, picks an account on first run, and defaults the recognition languages. Setters
 * update the static field and commit the stored value synchronously. Every method that touches
 * storage fetches the shared preferences lazily, so it works even before init. Static and instance
 * methods share the same static state, and the instance holds no data of its own.
 */
package com.zenvetia.bcr.preference;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;

import java.util.Locale;

public class PreferenceInfo {

    private static PreferenceInfo mInstance = null;
    /**
     * Filled by whichever method first needs storage; every later read and write goes through this
     * one object.
     */
    private static SharedPreferences mPreferences = null;

    // ( Keys )

    private static final String FIRST_RUN_KEY_NAME = "first_run_key";
    /**
     * These strings are the stored keys, so renaming one orphans values already saved under the
     * old name.
     */
    private static final String EXPORT_LANGUAGE_ID_KEY_NAME = "export_language_key";
    private static final String RECOGNIZE_LANGUAGE_ID_KEY_NAME = "recognize_language_key";
    private static final String OPERATION_INDEX_MODE_KEY_NAME = "operating_index_mode_key";
    private static final String CUSTOM_COUNTRY_CODE_KEY_NAME = "custom_country_code_key";
    private static final String KERNEL_VERSION_KEY_NAME = "kernel_version_key";

    /**
     * Only read by getCloudDriveType; nothing in this class writes this key.
     */
    private static final String CLOUD_DRIVE_TYPE_ID_KEY_NAME = "cloud_drive_type_id_key";
    private static final String UI_LANGUAGE_ID_KEY_NAME = "ui_language_key";
    private static final String BACK_RECOGNIZE_LANGUAGE_ID_KEY_NAME = "back_recognize_language_key";

    // ( Values )

    private static boolean mIsFirstRun = true;
    private static int mExportLanguage;
    /**
     * After readAllConfig, -1 here and in mUiLanguage means no value was stored, and init replaces
     * it with a default.
     */
    private static int mRecognizeLanguage;
    private static int mBackRecognizeLanguage;
    private static int mUiLanguage;
    private static int mIndexMode;
    /**
     * Holds (0,0) until readAllConfig runs, then (-1,-1) if no focus point was ever saved;
     * getLinkFocusPoint hands out this same object.
     */
    private static Point mFocusPoint = new Point(0, 0);
    /**
     * Both arrays hold the same 20 codes in a different order; getCustomCountryCodeValue picks
     * this one for app versions 1 to 3.
     */
    private String[] ASIA_COUNTRY_CODE = new String[] {
        "tw", "cn", "jp", "kr", "hk", "sg", "my", "id", "in", "us", "ca", "au", "uk", "fr", "de",
        "ch", "it", "es", "pt", "nl"
    };
    private String[] EUROPE_COUNTRY_CODE = new String[] {
        "us", "uk", "fr", "de", "ch", "it", "es", "pt", "nl", "ca", "tw", "cn", "jp", "kr", "hk",
        "sg", "my", "id", "au", "in"
    };

    // ( Methods )
    private PreferenceInfo () {}

    /**
     * Creates the holder on first call; it exists only so the instance methods can be reached.
     */
    public static PreferenceInfo getInstance() {

        if(mInstance == null){
            mInstance = new PreferenceInfo();
        }

        return mInstance;
    }

    // Loads the stored preferences and fills in defaults where needed.

    public static void init(Context context) {

        if(mInstance == null){
            mInstance = new PreferenceInfo();
        }

        // If the shared preferences could not be obtained, every default below is skipped and the
        // fields keep their previous values.
        if(false == readAllConfig(context)){
            return;
        }

        if (mUiLanguage == -1) {
            // The system language is kept in memory only here; init does not persist it, whereas
            // getUiLanguage does.
            mUiLanguage = VersionManager.getSystemLang(context);
        }

        int appVersion = VersionManager.getAppVersion(context);

        // Reset defaults when the stored kernel version differs from the current one.
        String localKernelVer = getInstance().getKernelVersion(context);
        // With no stored version, getKernelVersion returns "20100000", so a fresh install whose
        // resource string differs from that value always takes the reset branch below.
        String curKernelVer = context.getResources().getString(R.string.info_KernelVersion);
        if (curKernelVer.compareTo(localKernelVer) != 0) {
            // These resets run once per kernel version change, since the current kernel version
            // is stored after them.
            if (appVersion == 1 || appVersion == 2 || appVersion == 3) {
                // Eastern name order is forced to 1 only for app versions 1 to 3.
                AppPreferenceManager.getInstance().setEasternNameOrder(context, 1);
            }

            // Set default export language.

            mExportLanguage = 0;

            // Set default index mode.

            if (appVersion == 1) {
                mIndexMode = 0;
                // The country check ignores case, so a device locale country of "TW" gives index
                // mode 1 and any other country gives 0. App versions other than 1 to 3 keep the
                // stored mode, which is then written back unchanged.
                if (context.getResources().getConfiguration().locale.getCountry().compareToIgnoreCase(Locale.TAIWAN.getCountry()) == 0) {
                    mIndexMode = 1;
                }
            } else if (appVersion == 2) {
                mIndexMode = 3;
            } else if (appVersion == 3) {
                mIndexMode = 4;
            }

            AppPreferenceManager.getInstance().setExportLang(context, mExportLanguage);

            AppPreferenceManager.getInstance();
            AppPreferenceManager.setIndexMode(context, mIndexMode);

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(KERNEL_VERSION_KEY_NAME, curKernelVer);
            editor.commit();

        }

        // The flag is committed as false before the account is chosen, so the default account is
        // set at most once, even if no Google account exists yet.
        if (mIsFirstRun) {
            mIsFirstRun = false;
            getInstance().setFirstRun(context, mIsFirstRun);

            setDefaultAccount(context);
        }

        if (mRecognizeLanguage == -1) {
            // The recognition language defaults to the UI language resolved above and is
            // persisted, so the -1 branch runs only once.
            mRecognizeLanguage = mUiLanguage;
            setRecognizeLanguage(context, mRecognizeLanguage);
        }
        // readAllConfig defaults this key to 3, so this branch runs only when -1 itself is stored.
        if (mBackRecognizeLanguage == -1) {

            mBackRecognizeLanguage = mUiLanguage;
            if (appVersion == 1
                    || appVersion == 2
                    || appVersion == 3) {
                // App versions 1 to 3 override the UI language and use 3 for the back side.
                mBackRecognizeLanguage = 3;
            }
            setRearRecognizeLanguage(context, mBackRecognizeLanguage);
        }
    }

    /**
     * Uses the first account whose type equals "com.google", ignoring case. It stores that
     * account's name and type, the all-contacts label and the local category index; with no
     * matching account, nothing is written.
     */
    private static void setDefaultAccount(Context context) {

        AccountManager am = AccountManager.get(context);

        if (am != null) {
            Account[] accounts = am.getAccounts();

            // Set default account to the first Google account.
            for(int i = 0;i < accounts.length; i++) {
                Account account = accounts[i];
                if (account.type.compareToIgnoreCase("com.google") == 0) {
                    AppPreferenceManager.getInstance().setTargetAccountName(context, account.name);
                    AppPreferenceManager.getInstance().setTargetAccountType(context, account.type);
                    AppPreferenceManager.getInstance().setTargetAccountCategory(context,
                            context.getResources().getString(R.string.Com_AllContacts));
                    AppPreferenceManager.getInstance().setTargetAccountCategoryID(context,
                            GroupDefs.LOCAL_CATEGORY_INDEX);
                    break;
                }
            }
        }
    }

    /**
     * Loads every mirrored field, using defaults for missing keys: first run true, export 0,
     * recognize -1, back side 3, UI -1, index 0, focus (-1,-1). Returns false only when no shared
     * preferences could be obtained.
     */
    private static boolean readAllConfig(Context context) {

        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if(mPreferences != null){

            // Read all info.
            mIsFirstRun = mPreferences.getBoolean(FIRST_RUN_KEY_NAME, true);
            mExportLanguage = mPreferences.getInt(EXPORT_LANGUAGE_ID_KEY_NAME, 0);
            mRecognizeLanguage = mPreferences.getInt(RECOGNIZE_LANGUAGE_ID_KEY_NAME, -1);
            mBackRecognizeLanguage = mPreferences.getInt(BACK_RECOGNIZE_LANGUAGE_ID_KEY_NAME, 3);
            mUiLanguage = mPreferences.getInt(UI_LANGUAGE_ID_KEY_NAME, -1);
            mIndexMode = mPreferences.getInt(OPERATION_INDEX_MODE_KEY_NAME, 0);
            // These two keys are written as literals rather than constants, so they must stay
            // identical to the ones in setLinkFocusPoint.
            int focusX = mPreferences.getInt("link_focus_xpoint", -1);
            int focusY = mPreferences.getInt("link_focus_ypoint", -1);
            mFocusPoint.set(focusX, focusY);

            return true;
        }

        return false;
    }

    public static Point getLinkFocusPoint() {

        // The shared object itself is returned, so a caller that changes it alters the cached
        // point without saving it.
        return mFocusPoint;
    }

    public static boolean setLinkFocusPoint(Context context, final Point focusPoint) {

        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if(mPreferences != null){
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("link_focus_xpoint", focusPoint.x);
            editor.putInt("link_focus_ypoint", focusPoint.y);
            editor.commit();
            // The coordinates are copied rather than the reference kept, so later changes to the
            // caller's Point do not reach the cache.
            mFocusPoint.x = focusPoint.x;
            mFocusPoint.y = focusPoint.y;
            return true;
        }

        return false;
    }

    public String getCustomCountryCodeValue(Context context) {

        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        String strCountryCode = mPreferences.getString(CUSTOM_COUNTRY_CODE_KEY_NAME, "");
        // An empty stored list, including one saved through setCustomCountryCodeValue, is rebuilt
        // from the default array here.
        if (strCountryCode.length() == 0) {
            String country_code = "";
            int nAppVersion = VersionManager.getAppVersion(context);
            String[] country_code_list = EUROPE_COUNTRY_CODE;
            if (nAppVersion == 1 || nAppVersion == 2 || nAppVersion == 3) {
                country_code_list = ASIA_COUNTRY_CODE;
            }
            for (int i = 0; i < country_code_list.length; i++) {
                // Both arrays have 20 entries, so every code is appended. For app versions 1 to 3
                // the result is "tw,cn,jp,…,pt,nl,", with a trailing comma.
                if (i < 24) {
                    country_code += country_code_list[i] + ",";
                }
            }

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(CUSTOM_COUNTRY_CODE_KEY_NAME, country_code);
            editor.commit();
            strCountryCode = country_code;
        }

        // Reads back the value just committed; the computed string serves only as the fallback.
        return mPreferences.getString(CUSTOM_COUNTRY_CODE_KEY_NAME, strCountryCode);
    }

    public boolean setCustomCountryCodeValue(Context context, final String strCountryCode) {

        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if(mPreferences != null){
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(CUSTOM_COUNTRY_CODE_KEY_NAME, strCountryCode);
            editor.commit();

            return true;
        }

        return false;
    }

    /**
     * init calls this with false on first run; the mirrored field is not touched here.
     */
    public boolean setFirstRun(Context context, boolean runOrNot) {

        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if(mPreferences != null){
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(FIRST_RUN_KEY_NAME, runOrNot);
            editor.commit();

            return true;
        }

        return false;
    }

    public String getKernelVersion(Context context) {

        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The "20100000" fallback means a missing key counts as a version that differs from any
        // other resource value.
        return mPreferences.getString(KERNEL_VERSION_KEY_NAME, "20100000");
    }

    public static boolean setRecognizeLanguage(Context context, int idLanguage) {

        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if(mPreferences != null){
            mRecognizeLanguage = idLanguage;

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(RECOGNIZE_LANGUAGE_ID_KEY_NAME, mRecognizeLanguage);
            editor.commit();

            return true;
        }

        return false;
    }

    public static boolean setRearRecognizeLanguage(Context context, int idLanguage){
        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if(mPreferences != null){
            mBackRecognizeLanguage = idLanguage;

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(BACK_RECOGNIZE_LANGUAGE_ID_KEY_NAME, mBackRecognizeLanguage);
            editor.commit();

            return true;
        }

        return false;
    }

    /**
     * Falls back to the system language when nothing is stored. Every call then commits the result
     * through setUiLanguage, so the first call persists that system language.
     */
    public static int getUiLanguage(Context context) {

        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        int id = mPreferences.getInt(UI_LANGUAGE_ID_KEY_NAME, -1);

        if(id == -1){
            id = VersionManager.getSystemLang(context);
            mUiLanguage = id;
        }

        setUiLanguage(context, id);

        return id;
    }

    public static boolean setUiLanguage(Context context, int id) {

        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if(mPreferences != null){

            mUiLanguage = id;

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(UI_LANGUAGE_ID_KEY_NAME, mUiLanguage);
            editor.commit();

            return true;
        }

        return false;
    }

    public int getCloudDriveType(Context context) {

        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Returns -1 when the key has never been stored.
        return mPreferences.getInt(CLOUD_DRIVE_TYPE_ID_KEY_NAME, -1);
    }
}
