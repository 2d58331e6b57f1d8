/*
 * Persists the app's settings and one-off flags as key-value pairs in the default
 * SharedPreferences, with one getter and setter per key. Every accessor reaches storage through
 * the single static mPreferences handle, which is filled on first use either by getPreferences or
 * by an identical inline null check, so static methods and the instance methods reached through
 * getInstance() read and write the same data. Getters return a per-key default when nothing is
 * stored, and a few compute that default at call time from the system language, device checks,
 * external storage or the Wi-Fi MAC address. Most setters commit synchronously and return what
 * commit() reports, while the inline-check setters return true once an editor was obtained. Two
 * reads also write: getUUID stores a generated identifier, and getRecognizeLanguage seeds the
 * front-side language on first use.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zenvetia.bcr.license.PPLicenseChecker;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;

import java.util.UUID;

/**
 * APP preference management instance.
 */
public class AppPreferenceManager {

    /**
     * The one SharedPreferences handle shared by every accessor in the class, static or not. It is
     * filled lazily from whichever Context arrives first and is never reassigned after that, so
     * the Context passed to later calls is ignored once this is set.
     */
    private static SharedPreferences mPreferences = null;
    /**
     * The holder that getInstance returns. It has no state of its own because all data lives in
     * the static preferences field, so it only serves as the receiver for the non-static
     * accessors.
     */
    private static AppPreferenceManager mInstance = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private AppPreferenceManager() {
    }

    public static AppPreferenceManager getInstance() {
        // The object is created on the first request, and every later call returns that same
        // object.
        if (mInstance == null) {
            mInstance = new AppPreferenceManager();
        }
        return mInstance;
    }

    /**
     * Lazy accessor used by the shorter getters and setters. The context matters only while the
     * cached field is still null. Many methods further down repeat this null check inline instead
     * of calling here. Both paths fill the same field, so it does not matter which one runs first.
     */
    private static SharedPreferences getPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPreferences;
    }


    /**
     * An absent key reads as false, so the flag is off until setHasMoveImagePath stores true.
     */
    public static boolean getHasMoveImagePath(Context context) {
        return getPreferences(context).getBoolean("has_move_image_path_key", false);
    }

    /**
     * Returns what commit() reports. commit() writes synchronously and returns true only when the
     * change reached storage, so false means the flag may not persist.
     */
    public static boolean setHasMoveImagePath(Context context, boolean hasMoveImagePath) {
        return getPreferences(context).edit().putBoolean("has_move_image_path_key", hasMoveImagePath).commit();
    }

    /**************************************************************************
     * Get CardData Path
     **************************************************************************/

    public static String getCardDataPathValue(Context context) {
        // The fallback is recomputed from Environment on each call that finds no stored path.
        // Until setCardDataPathValue runs, the result follows whatever external storage root the
        // system reports at that moment.
        return getPreferences(context).getString("card_data_path_key", Environment.getExternalStorageDirectory().toString());
    }

    /**************************************************************************
     * Set CardData Path
     **************************************************************************/

    public static void setCardDataPathValue(Context context, String cardDataPath) {
        // The path is stored exactly as given. No trailing separator or existence check is
        // applied, so getCardDataPathValue returns it verbatim.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("card_data_path_key", cardDataPath);
        // The commit result is discarded and this method returns void, so unlike most setters here
        // the caller cannot learn whether the path was persisted.
        editor.commit();
    }


    /**************************************************************************
     * Get Last Backup Time
     **************************************************************************/
    public String getLastBackupTime(Context context) {
        // An empty string comes back when no backup time was ever stored, so callers can test for
        // emptiness to detect that case.
        return getPreferences(context).getString("last_backup_time", "");
    }

    /**************************************************************************
     * Set Last Backup Time
     **************************************************************************/
    public boolean setLastBackupTime(Context context, String time) {
        // The time is kept as the caller's string with no parsing or validation. Its format is
        // whatever the writer chose, and getLastBackupTime hands it back unchanged.
        return getPreferences(context).edit().putString("last_backup_time", time).commit();
    }


    /**************************************************************************
     * Get Last Backup File Size
     **************************************************************************/
    public long getLastBackupFileSize(Context context) {
        // Reads 0 until a size has been stored. Callers therefore cannot tell an empty backup from
        // no backup by this value alone.
        return getPreferences(context).getLong("last_backup_file_size", 0);
    }

    /**************************************************************************
     * Set Last Backup File Size
     **************************************************************************/
    public boolean setLastBackupFileSize(Context context, long size) {
        // The size is stored as a long, so values beyond the int range are kept intact.
        return getPreferences(context).edit().putLong("last_backup_file_size", size).commit();
    }


    /**************************************************************************
     * Get Last Backup Storage
     **************************************************************************/
    public long getLastBackupStorage(Context context) {
        // The storage selection is kept as a long with default 0. The meaning of each number is
        // decided by the callers that write it.
        return getPreferences(context).getLong("last_backup_storage", 0);
    }

    /**************************************************************************
     * Set Last Backup Storage
     **************************************************************************/
    public boolean setLastBackupStorage(Context context, long size) {
        // Despite the parameter name, this writes the storage key, not a size. It is the
        // counterpart of getLastBackupStorage.
        return getPreferences(context).edit().putLong("last_backup_storage", size).commit();
    }


    /**************************************************************************
     * Get Last Backup Storage Username
     **************************************************************************/
    public String getLastBackupStorageUsername(Context context) {
        // An empty string comes back until a username for the last backup storage has been
        // recorded.
        return getPreferences(context).getString("last_backup_storage_username", "");
    }

    /**************************************************************************
     * Set Last Backup Storage Username
     **************************************************************************/
    public boolean setLastBackupStorageUsername(Context context, String s) {
        // Overwrites the previous username with the given string. A null string passed here
        // reaches putString unchanged.
        return getPreferences(context).edit().putString("last_backup_storage_username", s).commit();
    }


    /**************************************************************************
     * Get Last Restore Time
     **************************************************************************/
    public String getLastRestoreTime(Context context) {
        // The restore-time counterpart of getLastBackupTime. It holds a caller-formatted string
        // and defaults to empty.
        return getPreferences(context).getString("last_restore_time", "");
    }

    /**************************************************************************
     * Set Last Restore Time
     **************************************************************************/
    public boolean setLastRestoreTime(Context context, String time) {
        // Stored verbatim, like the backup time. No cross-check with the backup keys happens, so
        // the restore and backup records change independently.
        return getPreferences(context).edit().putString("last_restore_time", time).commit();
    }


    /**************************************************************************
     * Get Last Restore FileName
     **************************************************************************/
    public String getLastRestoreFileName(Context context) {
        // An empty string comes back until a restore file name has been recorded.
        return getPreferences(context).getString("last_restore_file_name", "");
    }

    /**************************************************************************
     * Set Last Restore FileName
     **************************************************************************/
    public boolean setLastRestoreFileName(Context context, String s) {
        // Replaces the recorded restore file name, and returns commit()'s success flag.
        return getPreferences(context).edit().putString("last_restore_file_name", s).commit();
    }


    /**************************************************************************
     * Get Last Restore Storage
     **************************************************************************/
    public long getLastRestoreStorage(Context context) {
        // Like getLastBackupStorage this is a long defaulting to 0, but it lives under its own
        // key, so restore and backup selections never overwrite each other.
        return getPreferences(context).getLong("last_restore_storage", 0);
    }

    /**************************************************************************
     * Set Last Restore Storage
     **************************************************************************/
    public boolean setLastRestoreStorage(Context context, long size) {
        // Writes the restore storage key. The parameter name reads like a size, but the value is
        // the storage selection returned by getLastRestoreStorage.
        return getPreferences(context).edit().putLong("last_restore_storage", size).commit();
    }


    /**************************************************************************
     * Get Last Restore Storage Username
     **************************************************************************/
    public String getLastRestoreStorageUsername(Context context) {
        // An empty string comes back until a username for the last restore storage has been
        // recorded.
        return getPreferences(context).getString("last_restore_storage_username", "");
    }

    /**************************************************************************
     * Set Last Restore Storage Username
     **************************************************************************/
    public boolean setLastRestoreStorageUsername(Context context, String s) {
        // Stores the restore-side username, independent of the backup-side one.
        return getPreferences(context).edit().putString("last_restore_storage_username", s).commit();
    }

    /**************************************************************************
     * Get Western Name Order
     **************************************************************************/
    public int getWesternNameOrder(Context context) {
        // An absent key gives 0 here, while the eastern order below defaults to 1. The two name
        // orders therefore start out different from each other until either is written.
        return getPreferences(context).getInt("cardholder_indexby_name_key", 0);
    }

    /**************************************************************************
     * Set Western Name Order
     **************************************************************************/
    public boolean setWesternNameOrder(Context context, int nameOrder) {
        // Each order lives under its own key, so changing the western order leaves
        // getEasternNameOrder untouched.
        return getPreferences(context).edit().putInt("cardholder_indexby_name_key", nameOrder).commit();
    }


    /**************************************************************************
     * Get Eastern Name Order
     **************************************************************************/
    public int getEasternNameOrder(Context context) {
        // The default of 1 applies only while nothing is stored under this key.
        return getPreferences(context).getInt("cardholder_indexby_east_name_key", 1);
    }

    /**************************************************************************
     * Set Eastern Name Order
     **************************************************************************/
    public boolean setEasternNameOrder(Context context, int nameOrder) {
        // Returns commit()'s result. A failed commit leaves the previous order, or the default of
        // 1, in place.
        return getPreferences(context).edit().putInt("cardholder_indexby_east_name_key", nameOrder).commit();
    }

    /**************************************************************************
     * Get Kernel Version
     **************************************************************************/
    public String getKernelVersion(Context context) {
        // The version is a string, so any comparison callers make against the default on this line
        // is textual unless they parse it.
        return getPreferences(context).getString("kernel_version_key", "20100000");
    }

    /**************************************************************************
     * Set Kernel Version
     **************************************************************************/
    public boolean setKernelVersion(Context context, String version) {
        // Stores the given version string as is, replacing whatever was there or the default.
        return getPreferences(context).edit().putString("kernel_version_key", version).commit();
    }


    /**************************************************************************
     * Get Shared File Format
     **************************************************************************/
    public int getSharedFileFormat(Context context) {
        // Format 0 is what callers see on a fresh install. The integer meanings are defined by the
        // code that reads it.
        return getPreferences(context).getInt("shared_file_format_key", 0);
    }

    /**************************************************************************
     * Set Shared File Format
     **************************************************************************/
    public boolean setSharedFileFormat(Context context, int check) {
        // The parameter is written directly as the shared-file format, with no range check, so any
        // int is accepted.
        return getPreferences(context).edit().putInt("shared_file_format_key", check).commit();
    }


    /**************************************************************************
     * Get Exported File Format
     **************************************************************************/
    public int getExportedFileFormat(Context context) {
        // The exported format starts at 0, separately from the shared format, so the two can
        // differ.
        return getPreferences(context).getInt("exported_file_format_key", 0);
    }

    /**************************************************************************
     * Set Exported File Format
     **************************************************************************/
    public boolean setExportedFileFormat(Context context, int format) {
        // Any int is stored. Validation, if needed, is left to whoever reads
        // getExportedFileFormat.
        return getPreferences(context).edit().putInt("exported_file_format_key", format).commit();
    }


    /**************************************************************************
     * Get Shared Text Name
     **************************************************************************/
    public boolean getSharedTextFromName(Context context) {
        // Each share-text field flag defaults to true, so every field is included until the user
        // clears it. The seven flags use separate keys and are toggled independently.
        return getPreferences(context).getBoolean("shared_text_from_name", true);
    }

    /**************************************************************************
     * Set Shared Text Name
     **************************************************************************/
    public boolean setSharedTextFromName(Context context, boolean check) {
        // Clearing this flag affects only the name field. The company, phone and other flags keep
        // their own values.
        return getPreferences(context).edit().putBoolean("shared_text_from_name", check).commit();
    }


    /**************************************************************************
     * Get Shared Text Company
     **************************************************************************/
    public boolean getSharedTextFromCompany(Context context) {
        // Defaults to true like the other share-text flags.
        return getPreferences(context).getBoolean("shared_text_from_company", true);
    }

    /**************************************************************************
     * Set Shared Text Company
     **************************************************************************/
    public boolean setSharedTextFromCompany(Context context, boolean check) {
        return getPreferences(context).edit().putBoolean("shared_text_from_company", check).commit();
    }


    /**************************************************************************
     * Get Shared Text Phone
     **************************************************************************/
    public boolean getSharedTextFromPhone(Context context) {
        // Defaults to true until explicitly set false.
        return getPreferences(context).getBoolean("shared_text_from_phone", true);
    }

    /**************************************************************************
     * Set Shared Text Phone
     **************************************************************************/
    public boolean setSharedTextFromPhone(Context context, boolean check) {
        return getPreferences(context).edit().putBoolean("shared_text_from_phone", check).commit();
    }


    /**************************************************************************
     * Get Shared Text Address
     **************************************************************************/
    public boolean getSharedTextFromAddress(Context context) {
        // Defaults to true until explicitly set false.
        return getPreferences(context).getBoolean("shared_text_from_address", true);
    }

    /**************************************************************************
     * Set Shared Text Address
     **************************************************************************/
    public boolean setSharedTextFromAddress(Context context, boolean check) {
        return getPreferences(context).edit().putBoolean("shared_text_from_address", check).commit();
    }


    /**************************************************************************
     * Get Shared Text Email
     **************************************************************************/
    public boolean getSharedTextFromEmail(Context context) {
        // Defaults to true until explicitly set false.
        return getPreferences(context).getBoolean("shared_text_from_email", true);
    }

    /**************************************************************************
     * Set Shared Text Email
     **************************************************************************/
    public boolean setSharedTextFromEmail(Context context, boolean check) {
        return getPreferences(context).edit().putBoolean("shared_text_from_email", check).commit();
    }


    /**************************************************************************
     * Get Shared Text Web
     **************************************************************************/
    public boolean getSharedTextFromWeb(Context context) {
        // Defaults to true until explicitly set false.
        return getPreferences(context).getBoolean("shared_text_from_web", true);
    }

    /**************************************************************************
     * Set Shared Text Web
     **************************************************************************/
    public boolean setSharedTextFromWeb(Context context, boolean check) {
        return getPreferences(context).edit().putBoolean("shared_text_from_web", check).commit();
    }


    /**************************************************************************
     * Get Shared Text IM
     **************************************************************************/
    public boolean getSharedTextFromIM(Context context) {
        // The last of the share-text flags. It also defaults to true.
        return getPreferences(context).getBoolean("shared_text_from_im", true);
    }

    /**************************************************************************
     * Set Shared Text IM
     **************************************************************************/
    public boolean setSharedTextFromIM(Context context, boolean check) {
        return getPreferences(context).edit().putBoolean("shared_text_from_im", check).commit();
    }


    /**************************************************************************
     * Get EAS Account Name
     **************************************************************************/
    public String getEASAccountName(Context context, int index) {
        // Maps slot indexes 1 to 8 to their own keys. An empty string means a valid but unused
        // slot, while null means the index is outside 1 to 8, so callers must check for both.
        switch (index) {
            case (1):
                return getPreferences(context).getString("motorola_blur_name_1", "");
            case (2):
                return getPreferences(context).getString("motorola_blur_name_2", "");
            case (3):
                return getPreferences(context).getString("motorola_blur_name_3", "");
            case (4):
                return getPreferences(context).getString("motorola_blur_name_4", "");
            case (5):
                return getPreferences(context).getString("motorola_blur_name_5", "");
            case (6):
                return getPreferences(context).getString("motorola_blur_name_6", "");
            case (7):
                return getPreferences(context).getString("motorola_blur_name_7", "");
            case (8):
                return getPreferences(context).getString("motorola_blur_name_8", "");
            default:
                return null;
        }
    }


    /**************************************************************************
     * Set EAS Account Name
     **************************************************************************/
    public boolean setEASAccountName(Context context, int index, String value) {

        // One editor collects every change in this method, so the clearing of duplicates and the
        // new assignment land together in the single commit at the end.
        SharedPreferences.Editor editor = getPreferences(context).edit();

        // Each check compares the value against the committed contents, not against pending editor
        // changes, and value must be non-null because compareToIgnoreCase is called on it. The
        // match is case-insensitive, so "Work" and "work" count as the same account and only one
        // slot keeps it.
        if (value.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_1", "")) == 0) {
            editor.putString("motorola_blur_name_1", "");
        }

        if (value.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_2", "")) == 0) {
            editor.putString("motorola_blur_name_2", "");
        }

        if (value.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_3", "")) == 0) {
            editor.putString("motorola_blur_name_3", "");
        }

        if (value.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_4", "")) == 0) {
            editor.putString("motorola_blur_name_4", "");
        }

        if (value.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_5", "")) == 0) {
            editor.putString("motorola_blur_name_5", "");
        }

        if (value.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_6", "")) == 0) {
            editor.putString("motorola_blur_name_6", "");
        }

        if (value.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_7", "")) == 0) {
            editor.putString("motorola_blur_name_7", "");
        }

        if (value.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_8", "")) == 0) {
            editor.putString("motorola_blur_name_8", "");
        }

        // The target slot is written after the clearing puts. A later put for the same key in one
        // Editor replaces the earlier one. For example, if slot 2 holds "Work" and the call is
        // (ctx, 5, "work"), slot 2 becomes "" and slot 5 gets "work". If slot 5 already held
        // "work", its clearing put is overridden and it keeps the value.
        switch (index) {
            case (1): {
                editor.putString("motorola_blur_name_1", value);
                break;
            }
            case (2): {
                editor.putString("motorola_blur_name_2", value);
                break;
            }
            case (3): {
                editor.putString("motorola_blur_name_3", value);
                break;
            }
            case (4): {
                editor.putString("motorola_blur_name_4", value);
                break;
            }
            case (5): {
                editor.putString("motorola_blur_name_5", value);
                break;
            }
            case (6): {
                editor.putString("motorola_blur_name_6", value);
                break;
            }
            case (7): {
                editor.putString("motorola_blur_name_7", value);
                break;
            }
            case (8): {
                editor.putString("motorola_blur_name_8", value);
                break;
            }
            // For an index outside 1 to 8, the value is still removed from every slot it matched
            // and is written nowhere. The commit below runs anyway, so the call acts as a removal.
            default: {
                break;
            }
        }

        // Returns commit()'s result for the whole batch. On false, neither the clearing nor the
        // assignment is guaranteed to be stored.
        return editor.commit();
    }


    /**************************************************************************
     * Get EAS Account ID
     **************************************************************************/
    public Long getEASAccountID(Context context, int index) {
        // Returns -1 both for an unused slot and for an index outside 1 to 8, so unlike
        // getEASAccountName the two cases look the same. The primitive long is boxed into the Long
        // return type.
        switch (index) {
            case (1):
                return getPreferences(context).getLong("motorola_blur_id_1", -1);
            case (2):
                return getPreferences(context).getLong("motorola_blur_id_2", -1);
            case (3):
                return getPreferences(context).getLong("motorola_blur_id_3", -1);
            case (4):
                return getPreferences(context).getLong("motorola_blur_id_4", -1);
            case (5):
                return getPreferences(context).getLong("motorola_blur_id_5", -1);
            case (6):
                return getPreferences(context).getLong("motorola_blur_id_6", -1);
            case (7):
                return getPreferences(context).getLong("motorola_blur_id_7", -1);
            case (8):
                return getPreferences(context).getLong("motorola_blur_id_8", -1);
            default:
                return (long) -1;
        }
    }


    /**************************************************************************
     * Set EAS Account ID
     **************************************************************************/
    public boolean setEASAccountID(Context context, int index, Long value) {

        // Unlike setEASAccountName, no other slot is checked, so the same ID may sit in several
        // slots. The Long is unboxed by putLong, so value must not be null.
        SharedPreferences.Editor editor = getPreferences(context).edit();

        switch (index) {
            case (1): {
                editor.putLong("motorola_blur_id_1", value);
                break;
            }
            case (2): {
                editor.putLong("motorola_blur_id_2", value);
                break;
            }
            case (3): {
                editor.putLong("motorola_blur_id_3", value);
                break;
            }
            case (4): {
                editor.putLong("motorola_blur_id_4", value);
                break;
            }
            case (5): {
                editor.putLong("motorola_blur_id_5", value);
                break;
            }
            case (6): {
                editor.putLong("motorola_blur_id_6", value);
                break;
            }
            case (7): {
                editor.putLong("motorola_blur_id_7", value);
                break;
            }
            case (8): {
                editor.putLong("motorola_blur_id_8", value);
                break;
            }
            // An out-of-range index adds nothing to the editor. The commit still runs, and its
            // result is returned.
            default: {
                break;
            }
        }

        return editor.commit();
    }


    /**************************************************************************
     * Get Target Account Type
     **************************************************************************/
    public String getTargetAccountType(Context context) {
        // An empty string means no target account type has been chosen yet.
        return getPreferences(context).getString("account_type_key", "");
    }

    /**************************************************************************
     * Set Target Account Type
     **************************************************************************/
    public boolean setTargetAccountType(Context context, String value) {
        // Stores the type string as given. It is not linked to the category keys, so callers must
        // keep the two consistent themselves.
        return getPreferences(context).edit().putString("account_type_key", value).commit();
    }


    /**************************************************************************
     * Get Target Account Category
     **************************************************************************/
    public String getTargetAccountCategory(Context context) {
        // An empty string comes back until a category name is stored.
        return getPreferences(context).getString("account_category_key", "");
    }

    /**************************************************************************
     * Set Target Account Category
     **************************************************************************/
    public boolean setTargetAccountCategory(Context context, String value) {
        return getPreferences(context).edit().putString("account_category_key", value).commit();
    }


    /**************************************************************************
     * Get Target Account Category ID
     **************************************************************************/
    public Long getTargetAccountCategoryID(Context context) {
        // Until a category ID is stored, the result is GroupDefs.LOCAL_CATEGORY_INDEX widened to
        // long and boxed, so callers get a non-null Long even on a fresh install.
        return getPreferences(context).getLong("account_category_id_key", GroupDefs.LOCAL_CATEGORY_INDEX);
    }

    /**************************************************************************
     * Set Target Account Category ID
     **************************************************************************/
    public boolean setTargetAccountCategoryID(Context context, Long value) {
        // The Long is unboxed for putLong, so a null value cannot be stored here.
        return getPreferences(context).edit().putLong("account_category_id_key", value).commit();
    }


    /**************************************************************************
     * Get Cardholder Category ID
     **************************************************************************/
    public String getCardholderCategoryID(Context context) {
        // This ID is kept as a string with the default "1", unlike the target account category ID,
        // which is a long. Callers that need a number must parse it.
        return getPreferences(context).getString("cardholder_category_id_key", String.valueOf(1));
    }

    /**************************************************************************
     * Set Cardholder Category ID
     **************************************************************************/
    public boolean setCardholderCategoryID(Context context, String ID) {
        // Stores the ID text unchanged, with no check that it is numeric.
        return getPreferences(context).edit().putString("cardholder_category_id_key", ID).commit();
    }


    /**************************************************************************
     * Get enable Camera2
     **************************************************************************/
    public static boolean getEnableCamera2(Context context) {
        // A static getter whose setter below is an instance method. Both use the same shared field
        // and key, so they stay in step whichever way they are called.
        return getPreferences(context).getBoolean("enable_camera2", false);
    }

    /**************************************************************************
     * Set enable Camera2
     **************************************************************************/
    public boolean setEnableCamera2(Context context, boolean value) {
        // Returns commit()'s result, and the value is read back by the static getEnableCamera2.
        return getPreferences(context).edit().putBoolean("enable_camera2", value).commit();
    }

    /**************************************************************************
     * Get Target Account Name
     **************************************************************************/
    public String getTargetAccountName(Context context) {
        // The target account name defaults to empty until an account is picked and stored.
        return getPreferences(context).getString("account_mail_key", "");
    }

    /**************************************************************************
     * Set Target Account Name
     **************************************************************************/
    public boolean setTargetAccountName(Context context, String value) {
        // Replaces the stored name. It is not checked against the target account type or category.
        return getPreferences(context).edit().putString("account_mail_key", value).commit();
    }


    /**************************************************************************
     * PhoneKit Mode
     **************************************************************************/
    public static boolean getPhonekitModeValue(Context context) {
        // On by default. A fresh install therefore reports the mode as enabled until
        // setPhonekitModeValue stores false.
        return getPreferences(context).getBoolean("dock_auto_mode_key", true);
    }

    /**
     * Set PhoneKit mode
     *
     * @param context
     * @param mode    boolean
     * @return
     */
    public static boolean setPhonekitModeValue(Context context, boolean mode) {
        // Returns commit()'s result rather than the stored mode.
        return getPreferences(context).edit().putBoolean("dock_auto_mode_key", mode).commit();
    }

    /**************************************************************************
     * PhoneKit Hint
     **************************************************************************/
    public int getHintSkipValue(Context context) {
        // Defaults to 0. The int allows counts or states beyond a plain on/off.
        return getPreferences(context).getInt("dock_hint_skip_key", 0);
    }

    /**
     * Set PhoneKit hint value
     *
     * @param context
     * @param skipValue int
     * @return
     */
    public boolean setHintSkipValue(Context context, int skipValue) {
        // Stores the skip value as given, without clamping.
        return getPreferences(context).edit().putInt("dock_hint_skip_key", skipValue).commit();
    }

    /**************************************************************************
     * Auto phone format
     **************************************************************************/
    public static boolean getAutoPhoneFormatValue(Context context) {
        // Off by default. The setter is named setPhoneFormatValue but writes this same key, so the
        // two names refer to one setting.
        return getPreferences(context).getBoolean("phone_format_key", false);
    }

    /**************************************************************************
     * Set auto phone format
     **************************************************************************/
    public static boolean setPhoneFormatValue(Context context, boolean option) {
        // The counterpart of getAutoPhoneFormatValue, sharing its key.
        return getPreferences(context).edit().putBoolean("phone_format_key", option).commit();
    }

    /**************************************************************************
     * First character to Uppercase
     **************************************************************************/
    public static boolean getFirstCharUpperCaseValue(Context context) {
        // On by default, unlike the phone-format and country-code options beside it.
        return getPreferences(context).getBoolean("first_char_to_upper_case_key", true);
    }

    /**************************************************************************
     * Set first character to Uppercase
     **************************************************************************/
    public static boolean setFirstCharUpperCaseValue(Context context, boolean option) {
        // Returns commit()'s result.
        return getPreferences(context).edit().putBoolean("first_char_to_upper_case_key", option).commit();
    }

    /**************************************************************************
     * Auto phone country code
     **************************************************************************/
    public static boolean getAutoPhoneCountryCodeValue(Context context) {
        // Off by default. It is read by this getter and written by setPhoneCountryCodeValue under
        // the same key.
        return getPreferences(context).getBoolean("phone_country_code_key", false);
    }

    /**************************************************************************
     * Set auto phone country code
     **************************************************************************/
    public static boolean setPhoneCountryCodeValue(Context context, boolean option) {
        // The counterpart of getAutoPhoneCountryCodeValue, sharing its key.
        return getPreferences(context).edit().putBoolean("phone_country_code_key", option).commit();
    }

    /**************************************************************************
     * Get Password
     **************************************************************************/
    public static String getPasswordContent(Context context) {
        // An empty string is returned when nothing was ever stored. The content is handed back
        // exactly as setPasswordContent received it.
        return getPreferences(context).getString("password_content_key", "");
    }

    /**************************************************************************
     * Set Password
     **************************************************************************/
    public static boolean setPasswordContent(Context context, String content) {
        // Stores the content string without any transformation.
        return getPreferences(context).edit().putString("password_content_key", content).commit();
    }

    /**
     * On by default, so exporting to contacts is selected until the user clears it.
     */
    public static boolean getExportToContact(Context context) {
        return getPreferences(context).getBoolean("export_contact_check_key", true);
    }

    /**
     * Returns commit()'s result.
     */
    public static boolean setExportToContact(Context context, boolean mode) {
        return getPreferences(context).edit().putBoolean("export_contact_check_key", mode).commit();
    }


    /**************************************************************************
     * Get Sort Field ID
     **************************************************************************/
    public static int getSortField(Context context) {
        // Sort field 0 is what a fresh install uses. The int identifies a field whose meaning is
        // defined by the callers.
        return getPreferences(context).getInt("cardholder_sortby_id_key",
                0);
    }

    /**************************************************************************
     * Set Sort Field ID
     **************************************************************************/
    public static boolean setSortField(Context context, int field) {
        // Any int is accepted and stored directly.
        return getPreferences(context).edit().putInt("cardholder_sortby_id_key", field).commit();
    }

    /**************************************************************************
     * Get The Index Working Mode
     * The default mode depends on the system language.
     **************************************************************************/
    public static int getIndexMode(Context context) {
        // The system language only chooses the default, and any stored mode wins. For example,
        // with nothing stored, code 15 yields 3 and an unlisted code yields 5. After
        // setIndexMode(ctx, 7), every language yields 7. Because the default is recomputed on each
        // call, it follows language changes only until a value is written.
        int language = VersionManager.getSystemLang(context);
        if (language == 0)
            return getPreferences(context).getInt("operating_index_mode_key", 1);
        else if (language == 2)
            return getPreferences(context).getInt("operating_index_mode_key", 0);
        else if (language == 15)
            return getPreferences(context).getInt("operating_index_mode_key", 3);
        else if (language == 16)
            return getPreferences(context).getInt("operating_index_mode_key", 4);
        else if (language == 26)
            return getPreferences(context).getInt("operating_index_mode_key", 6);
        else if (language == 11)
            return getPreferences(context).getInt("operating_index_mode_key", 7);
        else
            return getPreferences(context).getInt("operating_index_mode_key", 5);
    }

    /**************************************************************************
     * Set The Index Working Mode
     **************************************************************************/
    public static boolean setIndexMode(Context context, int mode) {
        // Once a value is written, getIndexMode stops depending on the system language.
        return getPreferences(context).edit().putInt("operating_index_mode_key", mode).commit();
    }

    /**************************************************************************
     * Get Export Language Mode
     **************************************************************************/
    public int getExportLang(Context context) {
        // Defaults to 0 until an export language mode is stored.
        return getPreferences(context).getInt("export_language_key", 0);
    }

    /**************************************************************************
     * Set Export Language Mode
     **************************************************************************/
    public boolean setExportLang(Context context, int mode) {
        // Stores the mode without validation.
        return getPreferences(context).edit().putInt("export_language_key", mode).commit();
    }

    /**************************************************************************
     * Get The Activation Mode
     **************************************************************************/
    public int getActivationMode(Context context) {
        // An activation mode of 0 is reported until a different one is stored.
        return getPreferences(context).getInt("activation_mode_key", 0);
    }

    /**************************************************************************
     * Set The Activation Mode
     **************************************************************************/
    public boolean setActivationMode(Context context, int mode) {
        // Returns commit()'s result.
        return getPreferences(context).edit().putInt("activation_mode_key", mode).commit();
    }


    /**************************************************************************
     * Get The Activation Date
     **************************************************************************/
    public String getActivationDate(Context context) {
        // An empty string until an activation date is recorded. The format is whatever the setter
        // was given.
        return getPreferences(context).getString("activation_date_key", "");
    }

    /**************************************************************************
     * Set The Activation Date
     **************************************************************************/
    public boolean setActivationDate(Context context, String value) {
        // Stores the date text verbatim.
        return getPreferences(context).edit().putString("activation_date_key", value).commit();
    }


    /**************************************************************************
     * Get The Activation Code
     **************************************************************************/
    public String getActivationCode(Context context) {
        // An empty string means no activation code has been stored.
        return getPreferences(context).getString("activation_code_key", "");
    }

    /**************************************************************************
     * Set The Activation Code
     **************************************************************************/
    public boolean setActivationCode(Context context, String value) {
        // Replaces any previous code.
        return getPreferences(context).edit().putString("activation_code_key", value).commit();
    }


    /**************************************************************************
     * Get The Activation Account
     **************************************************************************/
    public String getActivationAccount(Context context) {
        // Unlike the other activation strings, this one falls back to a fixed non-empty value.
        // Callers therefore cannot use emptiness to detect an unset account.
        return getPreferences(context).getString("activation_account_key", "examplevendor");
    }

    /**************************************************************************
     * Set The Activation Account
     **************************************************************************/
    public boolean setActivationAccount(Context context, String value) {
        // Writing here replaces that fixed fallback for all later reads.
        return getPreferences(context).edit().putString("activation_account_key", value).commit();
    }


    /**************************************************************************
     * Get the synchronization method
     **************************************************************************/
    public int getSyncMethod(Context context) {
        // Sync method 1 is the default on a fresh install.
        return getPreferences(context).getInt("sync_method_key", 1);
    }

    /**************************************************************************
     * Set the synchronization method
     **************************************************************************/
    public boolean setSyncMethod(Context context, int value) {
        // Stores the method number as given.
        return getPreferences(context).edit().putInt("sync_method_key", value).commit();
    }

    /**************************************************************************
     * Get Dropbox Username
     **************************************************************************/
    public String getUsernameDropbox(Context context) {
        // The Dropbox username is empty until one is stored after sign-in.
        return getPreferences(context).getString("cloud_storage_username_dropbox", "");
    }

    /**************************************************************************
     * Set Dropbox Username
     **************************************************************************/
    public boolean setUsernameDropbox(Context context, String value) {
        // Each cloud service keeps its own username key, so storing one leaves the others
        // untouched.
        return getPreferences(context).edit().putString("cloud_storage_username_dropbox", value).commit();
    }

    /**************************************************************************
     * Get Google Drive Username
     **************************************************************************/
    public String getUsernameGoogleDrive(Context context) {
        // The Google Drive username defaults to empty.
        return getPreferences(context).getString("cloud_storage_username_google_drive", "");
    }

    /**************************************************************************
     * Set Google Drive Username
     **************************************************************************/
    public boolean setUsernameGoogleDrive(Context context, String value) {
        // Independent of the Google Drive account and token keys, which have their own setters.
        return getPreferences(context).edit().putString("cloud_storage_username_google_drive", value).commit();
    }

    /**************************************************************************
     * Get Here Account Google Drive
     **************************************************************************/
    public String getAccountGoogleDrive(Context context) {
        // A separate account string for Google Drive, also empty by default.
        return getPreferences(context).getString("cloud_storage_account_google_drive", "");
    }

    /**************************************************************************
     * Set Here Account Google Drive
     **************************************************************************/
    public boolean setAccountGoogleDrive(Context context, String value) {
        // Stores the account text unchanged.
        return getPreferences(context).edit().putString("cloud_storage_account_google_drive", value).commit();
    }

    /**************************************************************************
     * Get Here Token Google Drive
     **************************************************************************/
    public String getTokenGoogleDrive(Context context) {
        // The Google Drive token is kept as a plain string, and an empty value means none is
        // stored.
        return getPreferences(context).getString("cloud_storage_token_google_drive", "");
    }

    /**************************************************************************
     * Set Here Token Google Drive
     **************************************************************************/
    public boolean setTokenGoogleDrive(Context context, String value) {
        // Overwrites any earlier token under this key.
        return getPreferences(context).edit().putString("cloud_storage_token_google_drive", value).commit();
    }
    /**************************************************************************
     * Get Huawei Dbank Username
     **************************************************************************/
    public String getUsernameHuaweiDbank(Context context) {
        // The username for this cloud storage key defaults to empty.
        return getPreferences(context).getString("cloud_storage_username_huawei_dbank", "");
    }

    /**************************************************************************
     * Set Huawei Dbank Username
     **************************************************************************/
    public boolean setUsernameHuaweiDbank(Context context, String value) {
        // Stores the username under its own key.
        return getPreferences(context).edit().putString("cloud_storage_username_huawei_dbank", value).commit();
    }

    /**************************************************************************
     * Get One Drive Username
     **************************************************************************/
    public String getUsernameOneDrive(Context context) {
        // The OneDrive username defaults to empty.
        return getPreferences(context).getString("cloud_storage_username_one_drive", "");
    }

    /**************************************************************************
     * Set One Drive Username
     **************************************************************************/
    public boolean setUsernameOneDrive(Context context, String value) {
        // Stores the OneDrive username independently of its account and token keys.
        return getPreferences(context).edit().putString("cloud_storage_username_one_drive", value).commit();
    }

    /**************************************************************************
     * Get Here Account One Drive
     **************************************************************************/
    public String getAccountOneDrive(Context context) {
        // The OneDrive account string, empty until stored.
        return getPreferences(context).getString("cloud_storage_account_one_drive", "");
    }

    /**************************************************************************
     * Set Here Account One Drive
     **************************************************************************/
    public boolean setAccountOneDrive(Context context, String value) {
        // Stores the account string unchanged.
        return getPreferences(context).edit().putString("cloud_storage_account_one_drive", value).commit();
    }

    /**************************************************************************
     * Get Here Token One Drive
     **************************************************************************/
    public String getTokenOneDrive(Context context) {
        // The OneDrive token is held as a plain string, and empty means none.
        return getPreferences(context).getString("cloud_storage_token_one_drive", "");
    }

    /**************************************************************************
     * Set Here Token One Drive
     **************************************************************************/
    public boolean setTokenOneDrive(Context context, String value) {
        // Replaces any earlier token.
        return getPreferences(context).edit().putString("cloud_storage_token_one_drive", value).commit();
    }

    /**************************************************************************
     * Is Offline Logout One Drive
     **************************************************************************/
    public boolean isOfflineLogoutOneDrive(Context context) {
        // False unless setOfflineLogoutOneDrive stored true. The flag does not clear the username,
        // account or token keys by itself.
        return getPreferences(context).getBoolean("cloud_storage_offline_logout_one_drive", false);
    }

    /**************************************************************************
     * Set Offline Logout One Drive
     **************************************************************************/
    public boolean setOfflineLogoutOneDrive(Context context, boolean value) {
        // Returns commit()'s result.
        return getPreferences(context).edit().putBoolean("cloud_storage_offline_logout_one_drive", value).commit();
    }

    /**************************************************************************
     * Get First Guide Value
     **************************************************************************/
    public int getGuideValue(Context context) {
        // Performs the same lazy fill as getPreferences, inline. Either path leaves the shared
        // field set.
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Reads 0 until setGuideValue runs, even though the value is an int and may hold states
        // beyond 0 and 1.
        int usageCount = mPreferences.getInt("first_guide_key", 0);

        return usageCount;
    }

    /*************************************************************************
     * Set First Guide value
     *************************************************************************/
    public boolean setGuideValue(Context context, int isFirst) {

        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // From here on, true is returned whenever preferences were obtained, and the commit result
        // is ignored. Unlike the one-line setters above, true here does not prove the value
        // reached storage.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putInt("first_guide_key", isFirst);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get PhoneKit ad Value
     **************************************************************************/
    public boolean getPhoneKitADValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // On by default until setPhoneKitADValue stores false.
        boolean enable = mPreferences.getBoolean("main_setting_phonekit_ad_key", true);

        return enable;
    }

    /*************************************************************************
     * Set PhoneKit ad value
     **************************************************************************/
    public boolean setPhoneKitADValue(Context context, boolean enable) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Like setGuideValue, this reports success without consulting commit().
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean("main_setting_phonekit_ad_key", enable);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get Motorola Blur
     * Default: 2
     **************************************************************************/
    public int getIsMotoBlur(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Stored as an int rather than a boolean, so callers compare it against specific values.
        int enable = mPreferences.getInt("motorola_blur_key", 2);

        return enable;
    }

    /*************************************************************************
     * Set Motorola Blur
     **************************************************************************/
    public boolean setIsMotoBlur(Context context, int enable) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Returns true once the editor is obtained, whatever commit() reports.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putInt("motorola_blur_key", enable);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get check time
     **************************************************************************/
    public long getCheckTime(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // A check time of 0 means none was recorded. The units are those of whatever long the
        // caller stores.
        long checkTime = mPreferences.getLong("chunghwa_check_time", 0);

        return checkTime;
    }

    /*************************************************************************
     * Set check time
     **************************************************************************/
    public boolean setCheckTime(Context context, long time) {
        if (mPreferences == null)
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The commit result is ignored, so true only means preferences were available.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putLong("chunghwa_check_time", time);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get double check time
     **************************************************************************/
    public long getDoubleCheckTime(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // A separate timestamp key from the check time above. It also defaults to 0.
        long checkTime = mPreferences.getLong("chunghwa_double_check_time", 0);

        return checkTime;
    }

    /*************************************************************************
     * Set double check time
     **************************************************************************/
    public boolean setDoubleCheckTime(Context context, long time) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Stores the second timestamp. As with its neighbours, the return value does not reflect
        // commit().
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putLong("chunghwa_double_check_time", time);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get cache times
     **************************************************************************/
    public long getCacheTimes(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // A long counter that starts at 0 until setCacheTimes stores a count.
        long times = mPreferences.getLong("chunghwa_cache_times", 0);

        return times;
    }

    /*************************************************************************
     * Set cache times
     **************************************************************************/
    public boolean setCacheTimes(Context context, long times) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Stores the count as given. Nothing here increments it, so callers must read, change and
        // write it back themselves.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putLong("chunghwa_cache_times", times);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get UUID, generating and storing one on first use
     **************************************************************************/
    public String getUUID(Context context) {
        // Lazily fills the shared preferences field before the identifier lookup.
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if (mPreferences != null) {
            // The value is created on the first call and then reused, so every later call returns
            // the same identifier as long as the key survives.
            String uuid = mPreferences.getString("CHUNGHWA_UUID", "");
            // Both null and an empty stored string trigger generation, so writing "" to this key
            // forces a new identifier on the next call.
            if (uuid == null || uuid.length() == 0) {
                // UUID.randomUUID() produces a random 36-character identifier string.
                uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("CHUNGHWA_UUID", uuid);
                // The commit result is ignored. If this write fails, the generated value is still
                // returned, but the next call will generate a different one.
                editor.commit();
            }
            return uuid;
        }
        // Reached only when the preferences could not be obtained. In that case callers get ""
        // rather than an identifier.
        return "";
    }

    /**************************************************************************
     * Get disable button
     **************************************************************************/
    public boolean getDisableButton(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // False until setDisableButton stores true.
        boolean disable = mPreferences.getBoolean("chunghwa_disable_button", false);

        return disable;
    }

    /*************************************************************************
     * Set disable button
     **************************************************************************/
    public boolean setDisableButton(Context context, Boolean disable) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The Boolean parameter is unboxed by putBoolean, so passing null throws. The return value
        // does not reflect commit().
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean("chunghwa_disable_button", disable);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get Import Value
     **************************************************************************/
    public boolean getImportValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The key is the bare string "openin" with default false. It must match setImportValue
        // exactly for the two to share data.
        boolean openin = mPreferences.getBoolean("openin", false);

        return openin;
    }

    /*************************************************************************
     * Set Import value
     **************************************************************************/
    public boolean setImportValue(Context context, boolean openIn) {

        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Writes the same key as getImportValue and returns true whenever preferences were
        // available.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean("openin", openIn);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get IAP Account Value
     **************************************************************************/
    public String getIAPAccount(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The MAC address is looked up on every call, even when an account is already stored,
        // because the fallback argument is evaluated before getString runs.
        String macAddress = PPLicenseChecker.getWifiMacAddress(context);

        // A stored account wins. Only when none exists does the MAC address from the line above
        // become the result.
        String account = mPreferences.getString("iap_account_key", macAddress);

        return account;
    }

    /*************************************************************************
     * Set IAP Account Value
     **************************************************************************/
    public boolean setIAPAccount(Context context, String account) {

        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Storing an account stops the MAC fallback from being used by getIAPAccount.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putString("iap_account_key", account);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get Image Process "Light compensation" value.(boolean)
     **************************************************************************/
    public static boolean getImageProcessLightValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Light compensation is on by default.
        boolean hasLightCompensation = mPreferences.getBoolean("image_process_light", true);

        return hasLightCompensation;
    }

    /*************************************************************************
     * Set Image Process "Light compensation" value.(boolean)
     **************************************************************************/
    public static boolean setImageProcessLightValue(Context context, boolean hasLightCompensation) {

        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Returns true once an editor exists, regardless of commit().
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean("image_process_light", hasLightCompensation);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get Image Process "Auto Twist" value.(boolean)
     **************************************************************************/
    public static boolean getImageProcessTwistValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Auto twist is on by default, like light compensation, but under its own key.
        boolean hasTwist = mPreferences.getBoolean("image_process_twist", true);

        return hasTwist;
    }

    /*************************************************************************
     * Set Image Process "Auto Twist" value.(boolean)
     **************************************************************************/
    public static boolean setImageProcessTwistValue(Context context, boolean hasTwist) {

        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Same return rule as the other inline-check setters: true does not confirm the write.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean("image_process_twist", hasTwist);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get Camera AF Mode
     **************************************************************************/
    public static int getCameraAFMode(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // An unset key yields the fixed default from this line, which is passed to callers
        // unchanged.
        int af_mode = mPreferences.getInt("camera_af_mode", 72);

        return af_mode;
    }

    /*************************************************************************
     * Set Camera AF Mode
     **************************************************************************/
    public static boolean setCameraAFMode(Context context, int af_mode) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Stores the mode as given. No range or validity check is made.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putInt("camera_af_mode", af_mode);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get Camera Flash Value (ON or OFF)
     **************************************************************************/
    public static boolean getCameraFlashValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The flash is off until setCameraFlashValue stores true.
        boolean flashOn = mPreferences.getBoolean("camera_flash", false);

        return flashOn;
    }

    /*************************************************************************
     * Set Camera Flash Value (ON or OFF)
     **************************************************************************/
    public static boolean setCameraFlashValue(Context context, boolean flash_on) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Shares its return rule with the other inline-check setters.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean("camera_flash", flash_on);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get Card Side Value ( Front or Back )
     **************************************************************************/
    public static boolean getCardSideValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // False, meaning front, is the state until a back side is stored.
        boolean isBackSide = mPreferences.getBoolean("card_side_mode", false);

        return isBackSide;
    }

    /*************************************************************************
     * Set Card Side Value ( Front or Back )
     **************************************************************************/
    public static boolean setCardSideValue(Context context, boolean isBackSide) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Stores which side is current. The next getCardSideValue returns it.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean("card_side_mode", isBackSide);
            editor.commit();
            return true;
        }
        return false;
    }

    /*************************************************************************
     * Get recognized Language
     * The front side language is initialised from the system language.
     **************************************************************************/
    public static int getRecognizeLanguage(Context context, boolean isBack) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The back side reads its own key with a plain default of 3 and never seeds it.
        if (isBack) {
            int languageCode = mPreferences.getInt("back_recognize_language_key", 3);
            return languageCode;
        } else {
            // -1 is used as the "nothing stored" marker for the front side. When it comes back,
            // the front language is seeded from VersionManager.getSystemLang and persisted, so
            // later calls stop consulting the system language.
            int recognizeLanguage = mPreferences.getInt("recognize_language_key", -1);
            if (recognizeLanguage == -1) {
                setRecognizeLanguage(context, false, VersionManager.getSystemLang(context));
            }
        }
        // After seeding, this returns the stored front value. For example, a fresh install with
        // system code 2 writes 2 and returns 2. The default of 3 applies only if the key is still
        // absent here.
        int languageCode = mPreferences.getInt("recognize_language_key", 3);

        return languageCode;
    }

    /*************************************************************************
     * Set recognized Language
     **************************************************************************/
    public static boolean setRecognizeLanguage(Context context, boolean isBack, int recognizeMode) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            // isBack selects the same two keys that getRecognizeLanguage reads, so front and back
            // languages never overwrite each other.
            if (!isBack) {
                editor.putInt("recognize_language_key", recognizeMode);
            } else {
                editor.putInt("back_recognize_language_key", recognizeMode);
            }
            editor.commit();
            return true;
        }
        return false;
    }

    /*************************************************************************
     * Get Camera Mode
     **************************************************************************/
    public static int getCameraMode(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The default mode is 0 when either VersionManager check in this condition is true, and 1
        // otherwise. A stored mode overrides both defaults.
        if (VersionManager.isKddiVersion(context) || VersionManager.isTablet(context))
            return mPreferences.getInt("camera_mode_key", 0);
        else
            return mPreferences.getInt("camera_mode_key", 1);
    }

    /*************************************************************************
     * Set Camera Mode
     **************************************************************************/
    public static boolean setCameraMode(Context context, int mode) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Once stored, the mode no longer depends on the device checks in getCameraMode.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putInt("camera_mode_key", mode);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get QRCcode Camera Flash Value (ON or OFF)
     **************************************************************************/
    public static boolean getQRCodeCameraFlashValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The QR-code flash has its own key, so it is independent of the card camera flash.
        boolean flashOn = mPreferences.getBoolean("qrcode_camera_flash", false);

        return flashOn;
    }

    /*************************************************************************
     * Set QRCode Camera Flash Value (ON or OFF)
     **************************************************************************/
    public static boolean setQRCodeCameraFlashValue(Context context, boolean flash_on) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Returns true when preferences were available, without checking commit().
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean("qrcode_camera_flash", flash_on);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get Sync Network Type value.(ON or OFF)
     **************************************************************************/
    public boolean getSyncNetworkTypeValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Defaults to true. The local variable name does not reflect what this key holds.
        boolean hasLightCompensation = mPreferences.getBoolean("sync_network_type_key", true);

        return hasLightCompensation;
    }

    /**************************************************************************
     * Get Auto Sync Account value.(ON or OFF)
     **************************************************************************/
    public boolean getAutoSyncAccountValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Auto sync is off until the key is stored as true.
        boolean autoSyncAccount = mPreferences.getBoolean("auto_sync_account_key", false);

        return autoSyncAccount;
    }

    /**************************************************************************
     * Get Login Sync status value.(ON or OFF)
     **************************************************************************/
    public static boolean getLoginSyncValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The login sync status is false until setLoginSyncValue stores true.
        boolean hasLightCompensation = mPreferences.getBoolean("login_sync_status", false);

        return hasLightCompensation;
    }

    /*************************************************************************
     * Set Login Sync status value.(ON or OFF)
     **************************************************************************/
    public static boolean setLoginSyncValue(Context context, boolean hasLightCompensation) {

        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Stores the status under the same key the getter reads. As with its neighbours, true does
        // not prove the commit succeeded.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean("login_sync_status", hasLightCompensation);
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * These first-open flags each read true until their own setter stores false. Every flag has a
     * separate key, so clearing one leaves the others true.
     */
    public boolean getIsFirstOpenESignature(Context context) {
        return getPreferences(context).getBoolean("is_first_open_e_signature", true);
    }

    /**
     * Returns commit()'s result, so false means the flag may read true again later.
     */
    public boolean setIsFirstOpenESignature(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_e_signature", value).commit();
    }

    public boolean getIsFirstOpenCategory(Context context) {
        // True on a fresh install.
        return getPreferences(context).getBoolean("is_first_open_category", true);
    }

    public boolean setIsFirstOpenCategory(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_category", value).commit();
    }

    public boolean getIsFirstLoginGmail(Context context) {
        // True until setIsFirstLoginGmail stores false.
        return getPreferences(context).getBoolean("is_first_login_gmail", true);
    }

    public boolean setIsFirstLoginGmail(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_login_gmail", value).commit();
    }

    public boolean getIsFirstOpenCategoryEditor(Context context) {
        // True on a fresh install.
        return getPreferences(context).getBoolean("is_first_open_category_editor", true);
    }

    public boolean setIsFirstOpenCategoryEditor(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_category_editor", value).commit();
    }

    public boolean getIsFirstOpenSelecting(Context context) {
        // True on a fresh install.
        return getPreferences(context).getBoolean("is_first_open_selecting", true);
    }

    public boolean setIsFirstOpenSelecting(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_selecting", value).commit();
    }

    public boolean getIsFirstOpenCardEditor(Context context) {
        // True until the card editor flag is cleared. It is independent of the two image flags and
        // the turn-over flag that follow.
        return getPreferences(context).getBoolean("is_first_open_card_editor", true);
    }

    public boolean setIsFirstOpenCardEditor(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_editor", value).commit();
    }

    public boolean getIsFirstOpenCardEditorWithAddFrontImage(Context context) {
        // True until set false, and separate from the rear-image flag.
        return getPreferences(context).getBoolean("is_first_open_card_editor_with_add_front_image", true);
    }

    public boolean setIsFirstOpenCardEditorWithAddFrontImage(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_editor_with_add_front_image", value).commit();
    }

    public boolean getIsFirstOpenCardEditorWithAddRearImage(Context context) {
        // True until set false, and separate from the front-image flag.
        return getPreferences(context).getBoolean("is_first_open_card_editor_with_add_rear_image", true);
    }

    public boolean setIsFirstOpenCardEditorWithAddRearImage(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_editor_with_add_rear_image", value).commit();
    }

    public boolean getIsFirstOpenCardEditorWithTurnOverButton(Context context) {
        // True on a fresh install.
        return getPreferences(context).getBoolean("is_first_open_card_editor_with_turnover_button", true);
    }

    public boolean setIsFirstOpenCardEditorWithTurnOverButton(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_editor_with_turnover_button", value).commit();
    }

    public boolean getIsFirstOpenCardViewer(Context context) {
        // True until the card viewer flag is cleared. The turn-over and long-click viewer flags
        // have their own keys.
        return getPreferences(context).getBoolean("is_first_open_card_viewer", true);
    }

    public boolean setIsFirstOpenCardViewer(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_viewer", value).commit();
    }

    public boolean getIsFirstOpenCardViewerWithTurnOverButton(Context context) {
        // True on a fresh install.
        return getPreferences(context).getBoolean("is_first_open_card_viewer_with_turnover_button", true);
    }

    public boolean setIsFirstOpenCardViewerWithTurnOverButton(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_viewer_with_turnover_button", value).commit();
    }

    public boolean getIsFirstOpenCardViewerWithLongClickItem(Context context) {
        // True on a fresh install.
        return getPreferences(context).getBoolean("is_first_open_card_viewer_with_long_click_item", true);
    }

    public boolean setIsFirstOpenCardViewerWithLongClickItem(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_viewer_with_long_click_item", value).commit();
    }

    public boolean getIsFirstOpenCardHolder(Context context) {
        // Starts true, separately from the have-data variant below.
        return getPreferences(context).getBoolean("is_first_open_card_holder", true);
    }

    public boolean setIsFirstOpenCardHolder(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_holder", value).commit();
    }

    public boolean getIsFirstOpenCardHolderHaveData(Context context) {
        // Starts true, and is tracked apart from the plain card holder flag.
        return getPreferences(context).getBoolean("is_first_open_card_holder_have_data", true);
    }

    public boolean setIsFirstOpenCardHolderHaveData(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_holder_have_data", value).commit();
    }

    public boolean getIsFirstOpenFavoritesHolder(Context context) {
        // True on a fresh install.
        return getPreferences(context).getBoolean("is_first_open_favorites_holder", true);
    }

    public boolean setIsFirstOpenFavoritesHolder(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_favorites_holder", value).commit();
    }

    public boolean getIsFirstOpenCamera(Context context) {
        // True until the camera flag is cleared. Its sliding-gesture and base variants are
        // separate keys.
        return getPreferences(context).getBoolean("is_first_open_camera", true);
    }

    public boolean setIsFirstOpenCamera(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_camera", value).commit();
    }

    public boolean getIsFirstOpenCameraWithSlidingGesture(Context context) {
        // The one first-open flag that defaults to false. It reads false until something stores
        // true.
        return getPreferences(context).getBoolean("is_first_open_camera_with_sliding_gesture", false);
    }

    public boolean setIsFirstOpenCameraWithSlidingGesture(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_camera_with_sliding_gesture", value).commit();
    }

    public boolean getIsFirstOpenCameraBase(Context context) {
        // True on a fresh install.
        return getPreferences(context).getBoolean("is_first_open_camera_base", true);
    }

    public boolean setIsFirstOpenCameraBase(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_camera_base", value).commit();
    }

    /**************************************************************************
     * Get promotion value.(ON or OFF)
     **************************************************************************/
    public boolean getPromotionShowing(Context context) {
        // Promotion showing is on by default.
        return getPreferences(context).getBoolean("operating_promotion_ad_key", true);
    }

    /*************************************************************************
     * Set promotion value.(ON or OFF)
     **************************************************************************/
    public boolean setPromotionShowing(Context context, boolean enable) {
        // Returns commit()'s result.
        return getPreferences(context).edit().putBoolean("operating_promotion_ad_key", enable).commit();
    }

    /**************************************************************************
     * Get License check time
     **************************************************************************/
    public long getLicenseCheckTime(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Zero means no license check time has been recorded.
        long checkTime = mPreferences.getLong("license_check_time", 0);

        return checkTime;
    }

    /*************************************************************************
     * Set License check time
     **************************************************************************/
    public boolean setLicenseCheckTime(Context context, long time) {
        if (mPreferences == null)
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The commit result is ignored. True is returned whenever preferences were available.
        SharedPreferences.Editor editor = null;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putLong("license_check_time", time);
            editor.commit();
            return true;
        }
        return false;
    }

    /**************************************************************************
     * Get Has Sort Category value.(ON or OFF)
     * Initial value: false
     **************************************************************************/
    public boolean getHasSortCategory(Context context) {
        // False until setHasSortCategory records that sorting happened.
        return getPreferences(context).getBoolean("sort_category_key", false);
    }

    /**
     * Set Has Sorted Category value.(ON or OFF)
     */
    public boolean setHasSortCategory(Context context, boolean hasSorted) {
        // Returns commit()'s result.
        return getPreferences(context).edit().putBoolean("sort_category_key", hasSorted).commit();
    }

    /**************************************************************************
     * Get Has License Check value.(ON or OFF)
     * Initial value: false
     **************************************************************************/
    public boolean hasLicenseKey(Context context) {
        // False until setLicenseKey stores true.
        return getPreferences(context).getBoolean("has_license_check_key", false);
    }

    /**
     * Set Has License Check value.(ON or OFF)
     */
    public boolean setLicenseKey(Context context, boolean hasKey) {
        // Returns commit()'s result for the license flag.
        return getPreferences(context).edit().putBoolean("has_license_check_key", hasKey).commit();
    }

    /**************************************************************************
     * Get Nearby Contacts Distance Unit
     **************************************************************************/
    public int getNearbyContactsDistanceUnit(Context context) {
        // Unit 1 is the default until another unit is stored.
        return getPreferences(context).getInt("nearby_contacts_distance_unit", 1);
    }

    /**
     * Set Nearby Contacts Distance Unit
     */
    public boolean setNearbyContactsDistanceUnit(Context context, int unit) {
        // Stores the unit number without validation.
        return getPreferences(context).edit().putInt("nearby_contacts_distance_unit", unit).commit();
    }

    /**************************************************************************
     * Get Is Buy PhoneKit
     */
    public static boolean getIsBuyPhoneKit(Context context) {
        // False until setIsBuyPhoneKit stores true.
        return getPreferences(context).getBoolean("is_buy_phonekit", false);
    }

    /**
     * Set Is Buy PhoneKit
     */
    public static boolean setIsBuyPhoneKit(Context context, boolean enable) {
        // Returns commit()'s result.
        return getPreferences(context).edit().putBoolean("is_buy_phonekit", enable).commit();
    }

    /**************************************************************************
     * Get Has Removed Contact Thumbnails
     */
    public static boolean getHasRemovedThumbnails(Context context) {
        // False until setHasRemovedThumbnails records that the removal happened.
        return getPreferences(context).getBoolean("has_removed_thumbnails", false);
    }

    /**
     * Set Has Removed Contact Thumbnails
     */
    public static boolean setHasRemovedThumbnails(Context context, boolean enable) {
        // Returns commit()'s result.
        return getPreferences(context).edit().putBoolean("has_removed_thumbnails", enable).commit();
    }


    /**************************************************************************
     * Get Backup Notify Mode
     **************************************************************************/
    public int getBackupNotifyMode(Context context) {
        // The default is 2, not 0. A fresh install therefore has backup notification on, which is
        // enough for isNotifyService to report true. The getter is an instance method while its
        // setter is static, and both use the same key.
        return getPreferences(context).getInt("backup_notify_key", 2);
    }

    /**
     * Set Backup Notify Mode
     */
    public static boolean setBackupNotifyMode(Context context, int mode) {
        // Setting 0 turns backup notification off, as far as isNotifyService is concerned.
        return getPreferences(context).edit().putInt("backup_notify_key", mode).commit();
    }

    /**************************************************************************
     * Get Last Backup Notify Date
     **************************************************************************/
    public String getLastBackupNotifyDate(Context context) {
        // An empty string until a notify date is recorded. The date format is whatever the setter
        // receives.
        return getPreferences(context).getString("last_backup_notify_date_key", "");
    }

    /**
     * Set Last Backup Notify Date
     */
    public static boolean setLastBackupNotifyDate(Context context, String time) {
        // Stores the date text verbatim.
        return getPreferences(context).edit().putString("last_backup_notify_date_key", time).commit();
    }


    /**************************************************************************
     * Get Contact Notify Mode
     **************************************************************************/
    public int getContactNotifyMode(Context context) {
        // Contact notification defaults to 0, which isNotifyService treats as off.
        return getPreferences(context).getInt("contact_notify_key", 0);
    }

    /**
     * Set Contact Notify Mode
     */
    public static boolean setContactNotifyMode(Context context, int mode) {
        // Any nonzero mode makes isNotifyService return true.
        return getPreferences(context).edit().putInt("contact_notify_key", mode).commit();
    }


    /**************************************************************************
     * Get Date Notify Mode
     **************************************************************************/
    public int getDateNotifyMode(Context context) {
        // Date notification also defaults to 0, meaning off.
        return getPreferences(context).getInt("date_notify_key", 0);
    }

    /**
     * Set Date Notify Mode
     */
    public static boolean setDateNotifyMode(Context context, int mode) {
        // Any nonzero mode makes isNotifyService return true.
        return getPreferences(context).edit().putInt("date_notify_key", mode).commit();
    }


    /**************************************************************************
     * Is Notify Service: true if any notify mode is not off (0)
     **************************************************************************/
    public static boolean isNotifyService(Context context) {
        // The checks short-circuit from left to right. On a fresh install the backup mode's
        // default of 2 makes the result true without reading the other two keys. False results
        // only when all three modes are stored as 0.
        return (getInstance().getBackupNotifyMode(context) != 0) ||

                (getInstance().getContactNotifyMode(context) != 0) ||

                (getInstance().getDateNotifyMode(context) != 0);
    }

    /**************************************************************************
     * Get Backup Format
     **************************************************************************/
    public int getBackupFormat(Context context) {
        // The key string is shared verbatim by this getter and setBackupFormat. Changing it in one
        // place would make existing stored formats unreachable.
        return getPreferences(context).getInt("bakcup_format_key", 0);
    }

    /**
     * Set Backup Format Mode
     */
    public static boolean setBackupFormat(Context context, int mode) {
        // Writes the same key as getBackupFormat.
        return getPreferences(context).edit().putInt("bakcup_format_key", mode).commit();
    }


    /**
     * True on a fresh install.
     */
    public boolean getIsFirstOpenNotify(Context context) {
        return getPreferences(context).getBoolean("is_first_open_notify", true);
    }

    /**
     * Set Is First Open Notify
     */
    public boolean setIsFirstOpenNotify(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_notify", value).commit();
    }


    /**
     * True until setUpgradeGoogleDialog stores false.
     */
    public boolean getUpgradeGoogleDialog(Context context) {
        return getPreferences(context).getBoolean("upgrade_google_dialog_key", true);
    }

    /**
     * Set Upgrade Google Dialog
     */
    public boolean setUpgradeGoogleDialog(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("upgrade_google_dialog_key", value).commit();
    }


    /**
     * Defaults to 0. The setter's parameter is named enable but holds an int version value.
     */
    public int getUpgradeGoogleVersion(Context context) {
        return getPreferences(context).getInt("upgrade_google_api_key", 0);
    }

    /**
     * Set Upgrade Google Version
     */
    public boolean setUpgradeGoogleVersion(Context context, int enable) {
        return getPreferences(context).edit().putInt("upgrade_google_api_key", enable).commit();
    }


    /**
     * Google Drive is selected by default.
     */
    public boolean getIsGoogleDrive(Context context) {
        return getPreferences(context).getBoolean("is_google_drive", true);
    }

    /**
     * Set Is Google Drive
     */
    public boolean setIsGoogleDrive(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_google_drive", value).commit();
    }

    /**
     * Defaults to 2 rather than 0, so callers see 2 until something is stored.
     */
    public int getFixedBug(Context context) {
        return getPreferences(context).getInt("fixed_bug_key", 2);
    }

    /**
     * Set Fixed Bug
     */
    public boolean setFixedBug(Context context, int enable) {
        return getPreferences(context).edit().putInt("fixed_bug_key", enable).commit();
    }

    /**
     * The key is uppercase and must match the setter exactly. The value defaults to 0.
     */
    public int getInitialGoogleContact(Context context) {
        return getPreferences(context).getInt("INITIAL_GOOGLE_CONTACT_KEY", 0);
    }

    /**
     * Set Is Initial Google Contact
     */
    public boolean setInitialGoogleContact(Context context, int enable) {
        return getPreferences(context).edit().putInt("INITIAL_GOOGLE_CONTACT_KEY", enable).commit();
    }


    /**
     * False until setNewNotify stores true.
     */
    public boolean getHasNewNotify(Context context) {
        return getPreferences(context).getBoolean("is_new_notify", false);
    }

    /**
     * Set Has New Notify
     */
    public boolean setNewNotify(Context context, boolean hasNew) {
        return getPreferences(context).edit().putBoolean("is_new_notify", hasNew).commit();
    }

    /**
     * Falls back to a fixed date string when nothing is stored. It is compared and returned as
     * text.
     */
    public String getPromotionAdDate(Context context) {
        return getPreferences(context).getString("promotion_ad_date_key", "19700101");
    }

    /**
     * Set Promotion Ad Date
     */
    public static boolean setPromotionAdDate(Context context, String date) {
        // A static setter paired with the instance getter above, both using the same key.
        return getPreferences(context).edit().putString("promotion_ad_date_key", date).commit();
    }

    /**************************************************************************
     * Get Privacy Policy
     **************************************************************************/
    public boolean getIsAcceptPrivacyPolicy(Context context) {
        // Reads false until setPrivacyPolicy stores true.
        return getPreferences(context).getBoolean("is_privacy_policy", false);
    }

    /**
     * Set Is Privacy Policy
     */
    public static boolean setPrivacyPolicy(Context context, boolean hasNew) {
        // The parameter is named hasNew but records acceptance under the same key that
        // getIsAcceptPrivacyPolicy reads.
        return getPreferences(context).edit().putBoolean("is_privacy_policy", hasNew).commit();
    }

    /**************************************************************************
     * Get Is Move Data
     **************************************************************************/
    public static boolean getIsMoveData(Context context) {
        // True until setIsMoveData stores false.
        return getPreferences(context).getBoolean("is_move_data", true);
    }

    /**
     * Set Is Move Data
     */
    public static boolean setIsMoveData(Context context, boolean mode) {
        // Returns commit()'s result.
        return getPreferences(context).edit().putBoolean("is_move_data", mode).commit();
    }

    /**************************************************************************
     * Get Is Move Data 9
     **************************************************************************/
    public static boolean getIsMoveData9(Context context) {
        // A separate key from is_move_data, so the two flags clear independently. It also starts
        // true.
        return getPreferences(context).getBoolean("is_move_data9", true);
    }

    /**
     * Set Is Move Data 9
     */
    public static boolean setIsMoveData9(Context context, boolean mode) {
        // Returns commit()'s result.
        return getPreferences(context).edit().putBoolean("is_move_data9", mode).commit();
    }

    /**************************************************************************
     * Get Is Show Notify
     **************************************************************************/
    public static boolean getIsShowNotify(Context context) {
        // True until setIsShowNotify stores false.
        return getPreferences(context).getBoolean("is_show_notify", true);
    }

    /**
     * Set Is Show Notify
     */
    public static boolean setIsShowNotify(Context context, boolean mode) {
        // Returns commit()'s result.
        return getPreferences(context).edit().putBoolean("is_show_notify", mode).commit();
    }

}
