/*
 * Builds the app's settings screen from an XML preference resource and keeps each entry's summary,
 * title or enabled state in step with values stored through AppPreferenceManager. onCreate looks
 * up every entry by key, shows the stored value as a summary, and attaches click listeners. Most
 * listeners open one of the nested DialogFragment classes, picking its behaviour by the tag passed
 * to show. Those dialogs are static classes, so they update the outer screen through the static
 * preference fields that onCreate fills. onCreate must therefore run before any dialog handler
 * touches those fields. Many changes also send a "com.zenvetia.update" broadcast with extras such
 * as setting_update or notify_update.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.license.PPLicenseChecker;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.PrivacyPolicyActivity;
import com.zenvetia.bcr.worldcard.activities.PromotionAdActivity;
import com.zenvetia.bcr.worldcard.activities.WebActivity;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;

import java.util.ArrayList;

/**
 * Preference screen whose entries are mostly choosers. A click shows a DialogFragment. The
 * dialog's single-choice handler saves the chosen index through AppPreferenceManager, then
 * rewrites the matching entry's summary through a static field. Check-box entries skip the dialog
 * and save their checked state straight from the click listener. Some entries are removed from
 * their groups depending on VersionManager checks, such as build type, tablet or app version.
 */
public class SettingFragment extends PreferenceFragment {

    /**
     * These Preference handles are static so the static nested dialog classes can reach them
     * without holding the outer fragment. onCreate assigns them on every creation, so a newer
     * instance replaces the handles of an older one. Until onCreate has run they hold null. Some
     * dialog handlers, such as the distance unit, index, sort and export language ones, use them
     * without a null check, so those dialogs assume the screen has been built first.
     */
    private static Preference mWesternNameOrderPreference = null;
    private static Preference mEasternNameOrderPreference = null;
    private static Preference mIndexPreference = null;
    private static Preference mSortFieldPreference = null;
    private static Preference mActiveCodePreference = null;
    private static Preference mExportLangPreference = null;
    private static Preference mNearbyContactsDistanceUnitPreference = null;
    private static Preference mExportAccountPreference = null;
    private static CheckBoxPreference mPhoneCountryCodePreference = null;
    private static Preference mBackupNotifyPreference = null;
    private static Preference mContactNotifyPreference = null;
    private static Preference mDateNotifyPreference = null;
    private static Preference mPasswordPreference = null;

    /**
     * Local result codes that the registration thread posts to the ActiveCodeFragment handler when
     * it cannot build a request. They are distinct from the other codes listed in that handler's
     * switch, so each maps to its own message: a missing device identifier shows the serial error
     * text, a missing account shows the account error text.
     */
    private static final int REGISTER_HWID_ERROR = -100;
    private static final int REGISTER_EMAIL_ERROR = -101;


    /**
     * Runs once per fragment creation. Every lookup below needs the resource to be loaded first.
     * Most blocks first check that findPreference found the entry, so a key missing from the XML
     * just skips that block. The group removals further down assume their group keys exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: until this call the preference screen is empty and every findPreference
        // below would return null.
        addPreferencesFromResource(R.xml.settings);

        // The stored western order is read as a flag. 0 shows the "First Last" summary and any
        // other value shows the "Last First" one. NameOrderFragment only ever stores 0 or 1 here.
        mWesternNameOrderPreference = findPreference("operating_index_name_key");
        if (mWesternNameOrderPreference != null) {
            if (AppPreferenceManager.getInstance()
                    .getWesternNameOrder(getActivity()) == 0) {
                // name fields - "First Last"
                mWesternNameOrderPreference
                        .setSummary(R.string.Menu_contact_name_order_west_summary);
            } else {
                // name fields - "Last First"
                mWesternNameOrderPreference
                        .setSummary(R.string.Menu_contact_name_order_east_summary);
            }

            // Opens NameOrderFragment with the "western_name_order" tag. That tag is what makes
            // the dialog edit this value and not the eastern one.
            mWesternNameOrderPreference.setOnPreferenceClickListener(new OrderWestNameOnPreferenceClickListener());

        }

        // Same mapping as the western entry above, backed by the separate eastern value. Its
        // listener passes the "eastern_name_order" tag.
        mEasternNameOrderPreference = findPreference("operating_index_east_name_key");
        if (mEasternNameOrderPreference != null) {
            if (AppPreferenceManager.getInstance()
                    .getEasternNameOrder(getActivity()) == 0) {
                // name fields - "First Last"
                mEasternNameOrderPreference
                        .setSummary(R.string.Menu_contact_name_order_west_summary);
            } else {
                // name fields - "Last First"
                mEasternNameOrderPreference
                        .setSummary(R.string.Menu_contact_name_order_east_summary);
            }
            mEasternNameOrderPreference.setOnPreferenceClickListener(new OrderEastNameOnPreferenceClickListener());
        }

        // Stored sort codes map to summaries as follows. 0 is name and 1 is company. 2, 3 and 4
        // all show creation time. 5 shows modification time. Any other value leaves the summary
        // from the XML. For example, SortFieldFragment stores 4 when creation time is picked, and
        // that lands in the shared 2/3/4 case.
        mSortFieldPreference = findPreference("operating_sortby_key");
        if (mSortFieldPreference != null) {
            int order = AppPreferenceManager.getInstance()
                    .getSortField(getActivity());
            switch (order) {
                case 0: // name
                    mSortFieldPreference
                            .setSummary(R.string.Menu_sort_field_name);
                    break;
                case 1: // company
                    mSortFieldPreference
                            .setSummary(R.string.Menu_sort_field_company);
                    break;
                case 2:
                case 3:
                case 4: // created time
                    mSortFieldPreference
                            .setSummary(R.string.Menu_sort_field_create_time);
                    break;
                case 5: // modify time
                    mSortFieldPreference
                            .setSummary(R.string.Menu_sort_field_modify_time);
                    break;
            }

            mSortFieldPreference.setOnPreferenceClickListener(new SortFieldOnPreferenceClickListener());
        }

        // The index entry is used only when VersionManager.getAppVersion is non-zero. For app
        // version 0 the entry is detached from the "contact_display_key" group and gets no
        // listener.
        mIndexPreference = findPreference("operating_index_key");
        if (mIndexPreference != null) {
            if (VersionManager.getAppVersion(getActivity()) != 0) {
                int indexMode = AppPreferenceManager.getInstance()
                        .getIndexMode(getActivity());
                // Stored index codes 0 to 4, 6 and 7 have their own summaries. Code 5, and any
                // value not listed, falls to the English default. This matches transOrder2Index,
                // which stores 5 when the English row is picked.
                switch (indexMode) {
                    case 0: // hanpin
                        mIndexPreference
                                .setSummary(R.string.Menu_index_mode_hanpin_summary);
                        break;
                    case 1: // zhuyin
                        mIndexPreference
                                .setSummary(R.string.Menu_index_mode_zhuyin_summary);
                        break;
                    case 2: // stroke
                        mIndexPreference
                                .setSummary(R.string.Menu_index_mode_stroke_summary);
                        break;
                    case 3: // japanese
                        mIndexPreference.setSummary(R.string.Menu_setting_index_mode_japanese_summary);
                        break;
                    case 4: // korean
                        mIndexPreference.setSummary(R.string.Menu_setting_index_mode_korean_summary);
                        break;
                    case 6: // thai
                        mIndexPreference.setSummary(R.string.Menu_index_mode_thai_summary);
                        break;
                    case 7: // sweden
                        mIndexPreference.setSummary(R.string.Menu_index_mode_sweden_summary);
                        break;
                    default: // english
                        mIndexPreference
                                .setSummary(R.string.Menu_index_mode_english_summary);
                        break;
                }
                mIndexPreference.setOnPreferenceClickListener(new IndexOnPreferenceClickListener());
            } else {
                // The cast assumes "contact_display_key" is a PreferenceGroup in the XML.
                // removePreference only detaches the entry, so mIndexPreference still holds the
                // object afterwards.
                final PreferenceGroup contactDisplay = (PreferenceGroup) getPreferenceScreen()
                        .findPreference("contact_display_key");
                contactDisplay.removePreference(mIndexPreference);
            }
        }
        // The index does not apply when sorting by time
        int order = AppPreferenceManager.getInstance()
                .getSortField(getActivity());
        switch (order) {
            case 2:
            case 3:
            case 4:
            case 5:
                mIndexPreference.setEnabled(false);
                break;
            default:
                break;

        }

        // The activation entry opens ActiveCodeFragment. Once ProtectionUtil.checkLicense passes,
        // the entry is greyed out. The registration handler also disables it right after a
        // successful activation, so both paths keep a licensed install from reopening the dialog.
        mActiveCodePreference = findPreference("main_setting_accode_key");
        if (mActiveCodePreference != null) {

            mActiveCodePreference.setOnPreferenceClickListener(new ActiveCodePreferenceClickListener());

            if (ProtectionUtil.checkLicense(getActivity())) {
                mActiveCodePreference.setEnabled(false);
            }
        }
        // Hide Active code for KDDI version
        if (VersionManager.isKddiVersion(getActivity())) {
            // For builds where isKddiVersion is true, the activation entry is taken out of the
            // "other_settings_key" group entirely, not just disabled.
            final PreferenceGroup otherSettings = (PreferenceGroup) getPreferenceScreen()
                    .findPreference("other_settings_key");
            otherSettings.removePreference(mActiveCodePreference);
        }


        // Export language codes map as follows: 0 is both scripts, 1 is GB, 2 is Big5. Any other
        // code leaves the XML summary. As with the index entry, app version 0 removes the entry
        // and gives it no listener.
        mExportLangPreference = findPreference("export_chinese_as_key");
        if (mExportLangPreference != null) {
            if (VersionManager.getAppVersion(getActivity()) != 0) {
                int targetLang = AppPreferenceManager.getInstance()
                        .getExportLang(getActivity());
                switch (targetLang) {
                    case 0: // both
                        mExportLangPreference
                                .setSummary(R.string.Menu_translate_lang_both_summary);
                        break;
                    case 1: // GB
                        mExportLangPreference
                                .setSummary(R.string.Menu_translate_lang_gb_summary);
                        break;
                    case 2: // Big5
                        mExportLangPreference
                                .setSummary(R.string.Menu_translate_lang_big5_summary);
                        break;
                }

                mExportLangPreference.setOnPreferenceClickListener(new ExportLangOnPreferenceClickListener());

            } else {
                final PreferenceGroup contactDisplay = (PreferenceGroup) getPreferenceScreen()
                        .findPreference("contact_display_key");
                contactDisplay.removePreference(mExportLangPreference);
            }

        }
        // This check is separate from the app version check, so the export language entry stays
        // only when both the app version is non-zero and VersionManager.isCJKVersion is true.
        if (!VersionManager.isCJKVersion(getActivity())) {
            final PreferenceGroup contactDisplay = (PreferenceGroup) getPreferenceScreen()
                    .findPreference("contact_display_key");
            contactDisplay.removePreference(mExportLangPreference);
        }

        // Distance unit 0 shows miles and 1 shows kilometres. These are the same two positions
        // that NearbyContactsDistanceUnitFragment offers and stores.
        mNearbyContactsDistanceUnitPreference = findPreference("nearby_contacts_distance_unit");
        if (mNearbyContactsDistanceUnitPreference != null) {
            int distanceUnit = AppPreferenceManager.getInstance()
                    .getNearbyContactsDistanceUnit(getActivity());
            switch (distanceUnit) {
                case 0: // mile
                    mNearbyContactsDistanceUnitPreference
                            .setSummary(R.string.Menu_nearby_contacts_distance_unit_summary_mi);
                    break;
                case 1: // km
                    mNearbyContactsDistanceUnitPreference
                            .setSummary(R.string.Menu_nearby_contacts_distance_unit_summary_km);
                    break;
            }

            mNearbyContactsDistanceUnitPreference.setOnPreferenceClickListener(new NearbyContactsDistanceUnitOnPreferenceClickListener());
        }

        // Contact Check-Box
        final CheckBoxPreference exportContact = (CheckBoxPreference) findPreference("export_contact_check_key");
        if (exportContact != null) {
            // The checked state is copied from AppPreferenceManager instead of relying on the
            // preference's own persistence. SaveContactOnPreferenceClickListener writes it back on
            // every click, which keeps the two stores aligned.
            exportContact.setOnPreferenceClickListener(new SaveContactOnPreferenceClickListener());

            exportContact.setChecked(AppPreferenceManager.getExportToContact(getActivity()));
        }

        // Contact Category Menu
        mExportAccountPreference = findPreference("export_contact_category_key");
        if (mExportAccountPreference != null) {
            // The category chooser is usable only while exporting to contacts is on.
            // SaveContactOnPreferenceClickListener toggles it together with the check box.
            mExportAccountPreference.setOnPreferenceClickListener(new ExportAccountOnPreferenceClickListener());

            mExportAccountPreference.setEnabled(AppPreferenceManager.getExportToContact(getActivity()));

            String accountName = AppPreferenceManager.getInstance()
                    .getTargetAccountName(getActivity());
            // An empty stored account name stands for the phone's local contacts.
            // ExportAccountFragment writes "" when the first group is chosen, and this branch
            // turns that into the local contacts label for display.
            if (accountName.length() == 0) {
                accountName = getResources().getString(R.string.Com_PhoneContacts);
            }

            String categoryName = AppPreferenceManager.getInstance()
                    .getTargetAccountCategory(getActivity());
            // A stored category ID equal to GroupDefs.LOCAL_CATEGORY_INDEX shows the all-contacts
            // label, whatever category name is stored. In every other case the stored category
            // name is the summary.
            if (AppPreferenceManager.getInstance()
                    .getTargetAccountCategoryID(getActivity()).longValue() == GroupDefs.LOCAL_CATEGORY_INDEX) {
                categoryName = getResources().getString(R.string.Com_AllContacts);
            }
            mExportAccountPreference.setTitle(accountName);
            mExportAccountPreference.setSummary(categoryName);
        }

        // Phone Num. Check-Box
        CheckBoxPreference phoneNum = (CheckBoxPreference) findPreference("phone_format_key");
        if (phoneNum != null) {

            // The phone number format box also controls the country code box: unchecking it
            // disables and clears the country code option, as done in
            // PhoneNumberFormatOnPreferenceClickListener.
            phoneNum.setOnPreferenceClickListener(new PhoneNumberFormatOnPreferenceClickListener());

            phoneNum.setChecked(AppPreferenceManager.getAutoPhoneFormatValue(getActivity()));
        }

        // Phone Country Code Check-Box
        mPhoneCountryCodePreference = (CheckBoxPreference) findPreference("phone_country_code_key");
        if (mPhoneCountryCodePreference != null) {

            mPhoneCountryCodePreference.setOnPreferenceClickListener(new PhoneCountryCodeOnPreferenceClickListener());

            mPhoneCountryCodePreference.setChecked(AppPreferenceManager.getAutoPhoneCountryCodeValue(getActivity()));
            // The country code option can only be changed while automatic phone formatting is on.
            // This mirrors what PhoneNumberFormatOnPreferenceClickListener sets whenever the
            // format box is clicked.
            mPhoneCountryCodePreference.setEnabled(AppPreferenceManager.getAutoPhoneFormatValue(getActivity()));
        }

        // Dock Mode Check-Box
        CheckBoxPreference phoneMode = (CheckBoxPreference) findPreference("main_setting_dock_mode_key");
        if (phoneMode != null) {
            // Checking this box also resets a stored hint-skip value to 0 before saving the mode;
            // see PhonekitModeOnPreferenceClickListener.
            phoneMode.setOnPreferenceClickListener(new PhonekitModeOnPreferenceClickListener());

            phoneMode.setChecked(AppPreferenceManager.getPhonekitModeValue(getActivity()));
        }

        // First Character to Upper Case
        CheckBoxPreference firstCharUpperCase = (CheckBoxPreference) findPreference("first_char_to_upper_case_key");
        if (firstCharUpperCase != null) {
            firstCharUpperCase.setOnPreferenceClickListener(new FirstCharUpperCaseOnPreferenceClickListener());

            firstCharUpperCase.setChecked(AppPreferenceManager.getFirstCharUpperCaseValue(getActivity()));
        }
        // Backup reminder codes 0 to 3 map to never, seven, fourteen and thirty days. The same
        // table is repeated in NotifyFragment's handler, so a new code has to be added in both
        // places.
        mBackupNotifyPreference = findPreference("operating_backup_notify_key");
        if (mBackupNotifyPreference != null) {
            int mode = AppPreferenceManager.getInstance()
                    .getBackupNotifyMode(getActivity());
            switch (mode) {
                case 0:
                    mBackupNotifyPreference
                            .setSummary(R.string.Menu_notify_never_summary);
                    break;
                case 1:
                    mBackupNotifyPreference
                            .setSummary(R.string.Menu_notify_backup_seven_days_summary);
                    break;
                case 2:
                    mBackupNotifyPreference
                            .setSummary(R.string.Menu_notify_backup_fourteen_days_summary);
                    break;
                case 3:
                    mBackupNotifyPreference
                            .setSummary(R.string.Menu_notify_backup_thirty_days_summary);
                    break;
            }
            mBackupNotifyPreference.setOnPreferenceClickListener(new BackupNotifyOnPreferenceClickListener());
        }
        // Contact reminder codes 0 to 3 map to never, one, two and seven days. NotifyFragment uses
        // this table when shown with any tag other than backup_notify or date_notify.
        mContactNotifyPreference = findPreference("operating_contact_notify_key");
        if (mContactNotifyPreference != null) {
            int mode = AppPreferenceManager.getInstance()
                    .getContactNotifyMode(getActivity());
            switch (mode) {
                case 0:
                    mContactNotifyPreference
                            .setSummary(R.string.Menu_notify_never_summary);
                    break;
                case 1:
                    mContactNotifyPreference
                            .setSummary(R.string.Menu_notify_contact_one_day_summary);
                    break;
                case 2:
                    mContactNotifyPreference
                            .setSummary(R.string.Menu_notify_contact_two_days_summary);
                    break;
                case 3:
                    mContactNotifyPreference
                            .setSummary(R.string.Menu_notify_contact_seven_days_summary);
                    break;
            }
            mContactNotifyPreference.setOnPreferenceClickListener(new ContactNotifyOnPreferenceClickListener());
        }
        // Date reminder codes 0 to 3 map to never, one, two and seven days. It shares the never
        // label with the other two reminder entries.
        mDateNotifyPreference = findPreference("operating_date_notify_key");
        if (mDateNotifyPreference != null) {
            int mode = AppPreferenceManager.getInstance()
                    .getDateNotifyMode(getActivity());
            switch (mode) {
                case 0:
                    mDateNotifyPreference
                            .setSummary(R.string.Menu_notify_never_summary);
                    break;
                case 1:
                    mDateNotifyPreference
                            .setSummary(R.string.Menu_notify_date_one_day_summary);
                    break;
                case 2:
                    mDateNotifyPreference
                            .setSummary(R.string.Menu_notify_date_two_days_summary);
                    break;
                case 3:
                    mDateNotifyPreference
                            .setSummary(R.string.Menu_notify_date_seven_days_summary);
                    break;
            }
            mDateNotifyPreference.setOnPreferenceClickListener(new DateNotifyOnPreferenceClickListener());
        }
        // set password
        mPasswordPreference = findPreference("app_password_key");
        if (mPasswordPreference != null) {
            // Only the listener is set here. The title, which says either set or clear password,
            // is refreshed in onResume and after the password dialog closes, so it follows the
            // stored password.
            mPasswordPreference.setOnPreferenceClickListener(new setPasswordOnPreferenceClickListener());


        }
        // Privacy Policy
        Preference privacyPolicy = findPreference("app_privacy_key");
        if (privacyPolicy != null) {
            // Returning false from these anonymous listeners lets the framework go on with its
            // default click handling after the activity has been started.
            privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {


                    getActivity().startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));

                    return false;
                }
            });


        }

        // Ad
        Preference promotionAd = findPreference("app_promotion_key");
        if (promotionAd != null) {
            promotionAd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The promotion screen is opened only while NetworkUtil reports a connection.
                    // Otherwise a long toast reports that the network is unavailable. The two
                    // boolean extras are read by PromotionAdActivity.
                    if (NetworkUtil.isConnected(getActivity())) {
                        Intent promotionIntent = new Intent(getActivity(), PromotionAdActivity.class);
                        promotionIntent.putExtra("manually_key", true);
                        promotionIntent.putExtra("more_app_key", true);
                        getActivity().startActivity(promotionIntent);
                    } else {
                        Toast.makeText(getActivity(), R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                    }

                    return false;
                }
            });
        }

        // The Ad entry is always hidden
        VersionManager.isKddiVersion(getActivity());
        // The cast assumes "other_settings_key" exists and is a group. The promotion entry is
        // removed whatever the line above returns, so its listener is attached but the entry does
        // not appear on screen.
        final PreferenceGroup otherSettings = (PreferenceGroup) getPreferenceScreen()
                .findPreference("other_settings_key");
        otherSettings.removePreference(promotionAd);

        Preference help = findPreference("app_help_key");
        if (help != null) {
            help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Help content needs the network, like the promotion entry. WebActivity
                    // receives USE_TYPE set to 1 to select what it shows.
                    if (NetworkUtil.isConnected(getActivity())) {
                        Intent webIntent = new Intent(getActivity(), WebActivity.class);
                        webIntent.putExtra("USE_TYPE", 1);
                        getActivity().startActivity(webIntent);
                    } else {
                        Toast.makeText(getActivity(), R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            });
        }

        Preference about = findPreference("app_about_key");
        if (about != null) {
            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The about dialog comes in two forms. The store build gets AboutPlayFragment
                    // with rating, more-apps and share buttons. Any other build gets the plain
                    // AboutFragment. The tags passed to show are only fragment manager tags;
                    // neither class reads them.
                    if (VersionManager.isPlayMarket(getActivity())) {
                        DialogFragment aboutPlayFragment = new AboutPlayFragment();
                        aboutPlayFragment.show(getFragmentManager(), "play");
                    } else {

                        DialogFragment aboutFragment = new AboutFragment();
                        aboutFragment.show(getFragmentManager(), "general");


                    }

                    return false;
                }
            });
        }

        // Removes the whole "dock_settings_key" category from the root screen for builds where
        // isKddiVersion is true and for tablets. The dock mode box configured above is still set
        // up in that case; it just is not on screen.
        if (VersionManager.isKddiVersion(getActivity()) || VersionManager.isTablet(getActivity())) {
            getPreferenceScreen().removePreference(getPreferenceScreen()
                    .findPreference("dock_settings_key"));
        }


    }

    /**
     * One dialog class serves all three reminder entries. The tag given to show picks which value
     * it reads, which array of labels it lists and which preference summary it rewrites. mMode
     * starts as the contact reminder and changes only for the backup_notify and date_notify tags.
     */
    public static class NotifyFragment extends DialogFragment {
        private static final int BACKUP_NOTIFY = 0;
        private static final int CONTACT_NOTIFY = 1;
        private static final int DATE_NOTIFY = 2;
        private int mMode = CONTACT_NOTIFY;

        /**
         * The fragment manager throws IllegalStateException when show is called after the host has
         * saved its state. Catching it here means the dialog simply does not appear instead of
         * crashing. Every dialog class in this file overrides show with the same guard.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The contact settings are loaded first as defaults, then replaced when the tag names
            // backup or date. getTag is dereferenced directly, so this dialog must be shown with a
            // non-null tag.
            int checkedItem = AppPreferenceManager.getInstance()
                    .getContactNotifyMode(getActivity());
            int dialogTitle = R.string.Menu_notify_contact_title;
            String[] list = getResources()
                    .getStringArray(R.array.CONTACT_NOTIFY_ARRAY);

            if (getTag().equalsIgnoreCase("backup_notify")) {
                mMode = BACKUP_NOTIFY;
                list = getResources()
                        .getStringArray(R.array.BACKUP_NOTIFY_ARRAY);
                dialogTitle = R.string.Menu_notify_backup_title;
                checkedItem = AppPreferenceManager.getInstance()
                        .getBackupNotifyMode(getActivity());
            } else if (getTag().equalsIgnoreCase("date_notify")) {
                mMode = DATE_NOTIFY;
                list = getResources()
                        .getStringArray(R.array.DATE_NOTIFY_ARRAY);
                dialogTitle = R.string.Menu_notify_date_title;
                checkedItem = AppPreferenceManager.getInstance()
                        .getDateNotifyMode(getActivity());
            }
            // The checked item is the stored mode, used as a position in the string array. The
            // click handler stores the chosen position unchanged. This relies on each array being
            // ordered like the codes 0 to 3 that onCreate's summary switches expect.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(dialogTitle).setSingleChoiceItems(list,
                            checkedItem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Every branch follows the same order. First read the old mode
                                    // and broadcast only if it differs. Then store the new mode.
                                    // Then schedule the reminder worker if needed. Finally rewrite
                                    // the summary. Example: backup was 0 and the user taps
                                    // position 2. 0 differs from 2, so a broadcast goes out with
                                    // notify_update. Mode 2 is stored, "worker_notify" is
                                    // scheduled if it is not already, and the summary becomes the
                                    // fourteen-day text.
                                    if (mMode == NotifyFragment.BACKUP_NOTIFY) {
                                        if (mBackupNotifyPreference != null) {
                                            int previousSelected = AppPreferenceManager.getInstance()
                                                    .getBackupNotifyMode(getActivity());
                                            // The old value has to be read before
                                            // setBackupNotifyMode runs. Reading it afterwards
                                            // would always equal which, and no broadcast would
                                            // ever be sent.
                                            if (previousSelected != which) {
                                                Intent intent = new Intent();
                                                intent.setAction("com.zenvetia.update");
                                                intent.putExtra("notify_update", true);
                                                getActivity().sendBroadcast(intent);
                                            }

                                            AppPreferenceManager.getInstance()
                                                    .setBackupNotifyMode(getActivity(), which);
                                            // Position 0 is the never option, so it schedules
                                            // nothing. This handler only adds the worker; choosing
                                            // 0 does not cancel one that is already scheduled.
                                            if (which != 0 && NetworkUtil.isWorkScheduled("worker_notify") == false) {
                                                // Start the notify worker
                                                NetworkUtil.scheduleWork("worker_notify");
                                            }
                                            switch (which) {
                                                case 0:
                                                    mBackupNotifyPreference
                                                            .setSummary(R.string.Menu_notify_never_summary);
                                                    break;
                                                case 1:
                                                    mBackupNotifyPreference
                                                            .setSummary(R.string.Menu_notify_backup_seven_days_summary);
                                                    break;
                                                case 2:
                                                    mBackupNotifyPreference
                                                            .setSummary(R.string.Menu_notify_backup_fourteen_days_summary);
                                                    break;
                                                case 3:
                                                    mBackupNotifyPreference
                                                            .setSummary(R.string.Menu_notify_backup_thirty_days_summary);
                                                    break;
                                            }
                                        }
                                    } else if (mMode == NotifyFragment.DATE_NOTIFY) {
                                        // The date branch works like the backup branch: broadcast
                                        // on change with notify_update only, store, schedule the
                                        // worker for a non-zero choice, then rewrite the summary.
                                        if (mDateNotifyPreference != null) {
                                            int previousSelected = AppPreferenceManager.getInstance()
                                                    .getDateNotifyMode(getActivity());
                                            if (previousSelected != which) {
                                                Intent intent = new Intent();
                                                intent.setAction("com.zenvetia.update");
                                                intent.putExtra("notify_update", true);
                                                getActivity().sendBroadcast(intent);
                                            }

                                            AppPreferenceManager.getInstance()
                                                    .setDateNotifyMode(getActivity(), which);
                                            if (which != 0 && NetworkUtil.isWorkScheduled("worker_notify") == false) {
                                                // Start the notify worker
                                                NetworkUtil.scheduleWork("worker_notify");
                                            }
                                            switch (which) {
                                                case 0:
                                                    mDateNotifyPreference
                                                            .setSummary(R.string.Menu_notify_never_summary);
                                                    break;
                                                case 1:
                                                    mDateNotifyPreference
                                                            .setSummary(R.string.Menu_notify_date_one_day_summary);
                                                    break;
                                                case 2:
                                                    mDateNotifyPreference
                                                            .setSummary(R.string.Menu_notify_date_two_days_summary);
                                                    break;
                                                case 3:
                                                    mDateNotifyPreference
                                                            .setSummary(R.string.Menu_notify_date_seven_days_summary);
                                                    break;
                                            }
                                        }
                                    } else {
                                        if (mContactNotifyPreference != null) {
                                            int previousSelected = AppPreferenceManager.getInstance()
                                                    .getContactNotifyMode(getActivity());
                                            // Unlike the backup and date branches, a contact
                                            // reminder change also sets setting_update on the
                                            // broadcast, next to notify_update.
                                            if (previousSelected != which) {
                                                Intent intent = new Intent();
                                                intent.setAction("com.zenvetia.update");
                                                intent.putExtra("setting_update", true);
                                                intent.putExtra("notify_update", true);
                                                getActivity().sendBroadcast(intent);
                                            }

                                            AppPreferenceManager.getInstance()
                                                    .setContactNotifyMode(getActivity(), which);
                                            if (which != 0 && NetworkUtil.isWorkScheduled("worker_notify") == false) {
                                                // Start the notify worker
                                                NetworkUtil.scheduleWork("worker_notify");
                                            }
                                            switch (which) {
                                                case 0:
                                                    mContactNotifyPreference
                                                            .setSummary(R.string.Menu_notify_never_summary);
                                                    break;
                                                case 1:
                                                    mContactNotifyPreference
                                                            .setSummary(R.string.Menu_notify_contact_one_day_summary);
                                                    break;
                                                case 2:
                                                    mContactNotifyPreference
                                                            .setSummary(R.string.Menu_notify_contact_two_days_summary);
                                                    break;
                                                case 3:
                                                    mContactNotifyPreference
                                                            .setSummary(R.string.Menu_notify_contact_seven_days_summary);
                                                    break;
                                            }
                                        }
                                    }

                                    // Single-choice lists in AlertDialog do not close on
                                    // selection, so the handler dismisses the dialog itself after
                                    // saving.
                                    dialog.dismiss();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog,
                                                     int keyCode, KeyEvent event) {
                                    // Back closes the dialog and the key is consumed. Search and
                                    // Menu are also consumed, so they do nothing while the dialog
                                    // is up. Any other key returns false and gets default
                                    // handling. Every dialog in this file installs this same key
                                    // listener.
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        dialog.dismiss();
                                        return true;
                                    } else if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                            || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                        return true;
                                    }

                                    return false;
                                }
                            });

            return builder.create();
        }
    }

    /**
     * Two-item chooser whose positions equal the stored unit codes: 0 for miles, 1 for kilometres.
     * The selected position is stored directly and the summary is rewritten through the static
     * field.
     */
    public static class NearbyContactsDistanceUnitFragment extends
            DialogFragment {

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_nearby_contacts_distance_unit_title)
                    .setSingleChoiceItems(
                            new String[]{
                                    getActivity()
                                            .getString(
                                                    R.string.Menu_nearby_contacts_distance_unit_summary_mi),
                                    getActivity()
                                            .getString(
                                                    R.string.Menu_nearby_contacts_distance_unit_summary_km)},
                            AppPreferenceManager.getInstance()
                                    .getNearbyContactsDistanceUnit(getActivity()),
                            new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is saved unchanged, so the list order above must stay
                                    // miles first, kilometres second to match the codes onCreate
                                    // reads. mNearbyContactsDistanceUnitPreference is not
                                    // null-checked, so this relies on onCreate having found the
                                    // entry.
                                    AppPreferenceManager.getInstance().setNearbyContactsDistanceUnit(
                                            getActivity(), which);
                                    switch (which) {
                                        case 0: // mile
                                            mNearbyContactsDistanceUnitPreference
                                                    .setSummary(R.string.Menu_nearby_contacts_distance_unit_summary_mi);
                                            break;
                                        case 1: // km
                                            mNearbyContactsDistanceUnitPreference
                                                    .setSummary(R.string.Menu_nearby_contacts_distance_unit_summary_km);
                                            break;
                                    }
                                    dialog.dismiss();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {

                                dialog.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                    || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true;
                            }

                            return false;
                        }
                    }).create();
        }
    }


    /**
     * Plain about dialog. It inflates the shared about layout, fills in a version line chosen by
     * app version code plus the build version, and shows the library version. For builds where
     * isKddiVersion is true it hides the e-mail line.
     */
    public static class AboutFragment extends DialogFragment {

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = getActivity()
                    .getLayoutInflater();

            ScrollView layout = (ScrollView) inflater
                    .inflate(R.layout.about, null);

            String version = "";

            int appVer = VersionManager.getAppVersion(getActivity());
            // App version codes pick the label: 1, 2 and 3 have their own strings, and every other
            // code, 0 included, gets the English label.
            switch (appVer) {
                case 1: // CHT
                    version = getResources().getString(R.string.Com_About_AppVersion_CHT);

                    if (VersionManager.isChinaVersion(getActivity())) {
                        version = getResources().getString(R.string.Com_About_AppVersion_CHT);
                    }

                    break;
                case 2: // JAP
                    version = getResources().getString(R.string.Com_About_AppVersion_JAP);
                    break;
                case 3: // KSC
                    version = getResources().getString(R.string.Com_About_AppVersion_KSC);
                    break;
                default:
                    version = getResources().getString(R.string.Com_About_AppVersion_ENG);
                    break;
            }
            TextView versionText = (TextView) layout.findViewById(R.id.about_version);

            if (versionText != null) {
                // The version line is a newline, then the label, an underscore and the build
                // string from DateTimeUtil. For example, the English label "X" with build "Y"
                // gives "\nX_Y".
                versionText.setText("\n" + version + "_" + DateTimeUtil.getBuildVersion(getActivity()));
            }

            TextView kernelVerText = (TextView) layout.findViewById(R.id.kernel_version);
            // The library version resource gets a "Kernel_" prefix. This lookup is not
            // null-checked, so the about layout must contain kernel_version.
            kernelVerText.setText("Kernel_" + getResources().getString(R.string.info_LibraryVersion));

            if (VersionManager.isKddiVersion(getActivity())) {
                TextView emailText = (TextView) layout.findViewById(R.id.about_email);
                if (emailText != null) {
                    emailText.setVisibility(View.GONE);
                }
            }

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.Com_AppName_WorldCardMobile).setView(layout)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {

                                dialog.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true;
                            }

                            return false;
                        }
                    }).create();
        }
    }

    /**
     * Store-build about dialog. It shows the same version information as AboutFragment, plus
     * rating, more-apps and share buttons, and a hidden tap counter on the version line that
     * resets the stored promotion date.
     */
    public static class AboutPlayFragment extends DialogFragment {
        /**
         * Counts taps on the version text within one showing. show sets it back to 0, so every
         * opening of the dialog starts counting afresh.
         */
        private int mClickCount = 0;

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                mClickCount = 0;
                super.show(manager, tag);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = getActivity()
                    .getLayoutInflater();

            ScrollView layout = (ScrollView) inflater
                    .inflate(R.layout.about, null);

            String version = "";

            int appVer = VersionManager.getAppVersion(getActivity());
            // Same label choice as AboutFragment, without the extra China version check on code 1.
            switch (appVer) {
                case 1: // CHT
                    version = getResources()
                            .getString(R.string.Com_About_AppVersion_CHT);
                    break;
                case 2: // JAP
                    version = getResources()
                            .getString(R.string.Com_About_AppVersion_JAP);
                    break;
                case 3: // KSC
                    version = getResources()
                            .getString(R.string.Com_About_AppVersion_KSC);
                    break;
                default:
                    version = getResources()
                            .getString(R.string.Com_About_AppVersion_ENG);
                    break;
            }
            TextView versionText = (TextView) layout
                    .findViewById(R.id.about_version);

            if (versionText != null) {
                String buildVersion = DateTimeUtil.getBuildVersion(getActivity());
                versionText.setText("\n" + version + "_" + buildVersion);
                // Tapping the version three times resets the promotion ad date
                versionText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Taps 1 and 2 only increment the counter. On tap 3 the old promotion date
                        // is shown in a short toast, the stored date is overwritten with a fixed
                        // literal, and the counter returns to 0. A fourth tap therefore counts as
                        // 1 again, and three more are needed to trigger the reset again.
                        ++mClickCount;
                        if (mClickCount >= 3) {
                            String date = AppPreferenceManager.getInstance()
                                    .getPromotionAdDate(getActivity());
                            Toast.makeText(getActivity(), "廣告日期:" + date + "，重新設定成功!", Toast.LENGTH_SHORT).show();
                            AppPreferenceManager.getInstance().setPromotionAdDate(getActivity(), "19700101");
                            mClickCount = 0;
                        }
                    }
                });

            }

            TextView kernelVerText = (TextView) layout.findViewById(R.id.kernel_version);
            kernelVerText.setText("Kernel_" + getResources().getString(R.string.info_LibraryVersion));

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.Com_AppName_WorldCardMobile).setView(layout)
                    .setPositiveButton(R.string.Tip_dialog_button_rating, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Opens the app's store listing with an ACTION_VIEW intent built from
                            // the running package name, so each build variant links to its own
                            // listing. Whatever app can handle the URI opens it.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://market.android.com/details?id=" + getActivity().getPackageName()));
                            startActivity(intent);


                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Ad_dialog_button_more, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Opens a store search for the publisher's other apps with
                            // ACTION_VIEW, then closes the about dialog.
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://market.android.com/search?q=pub:\"Sample Vendor Co.\"&c=apps"));
                            startActivity(intent);

                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.Ad_dialog_button_share, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Shares plain text through the system chooser. Lite builds add "
                            // Lite" to the subject. The body is the share text resource with the
                            // package name appended, so the recipient gets a reference to this
                            // exact build.
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            if (VersionManager.isLiteVersion(getActivity())) {
                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                        getResources().getString(R.string.Com_About_Button_Share_Title) + " Lite");
                            } else {
                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                        getResources().getString(R.string.Com_About_Button_Share_Title));
                            }
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    getResources().getString(R.string.Com_About_Button_Share_Content) + getActivity().getPackageName());
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.Ad_dialog_button_share)));

                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {

                                dialog.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true;
                            }

                            return false;
                        }
                    }).create();
        }
    }

    /**
     * Activation dialog. The user gives an account, either chosen from a spinner of Google
     * accounts or typed in when none exist, and a 16-character serial split across four
     * 4-character boxes. The positive button checks these inputs, then registers on a background
     * thread. The result code comes back through a Handler created in onStart, which shows an
     * error or closes the dialog on success.
     */
    public static class ActiveCodeFragment extends DialogFragment {
        /**
         * Optional outside view that the handler hides after a successful activation. It stays
         * null unless setView is called before the dialog reports success.
         */
        private View mView;
        private ArrayList<String> mRegAccountNameList = new ArrayList<String>();
        private EditText mProduct_sn1 = null;
        private EditText mProduct_sn2 = null;
        private EditText mProduct_sn3 = null;
        private EditText mProduct_sn4 = null;
        private EditText mEmailAccount = null;
        private TextView mErrorMessage = null;
        private LinearLayout mErrorMessageLayout = null;
        /**
         * The account used for registration. It is set from the first spinner entry, from later
         * spinner selections, or from the manual e-mail box when no Google account exists.
         */
        private String mSelectAccount = null;
        /**
         * The four serial boxes joined in order. It is filled just before the background thread
         * starts, and the thread reads it from there.
         */
        private String mProductSN = "";
        private ProgressDialog mProgressDialog = null;

        public void setView(View view) {

            // For a parameter already typed View, instanceof is false only for null, so this just
            // skips null.
            if (view instanceof View) {
                mView = view;
            }
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * The positive button is given a null listener in the builder and only gets its real
         * listener here. AlertDialog creates its buttons when the dialog is shown, and onStart
         * runs after that. A listener set directly on the button replaces the dialog's
         * auto-dismiss, so a failed validation leaves the dialog open for correction.
         */
        @Override
        public void onStart() {
            super.onStart();

            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                Button button = (Button) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    // The Handler is created in onStart on the main thread, so handleMessage runs
                    // there even though messages are posted by the worker thread. It shows the
                    // error area first for every code, then either dismisses on success or sets
                    // the error text that matches the code.
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            mErrorMessageLayout.setVisibility(View.VISIBLE);
                            switch (msg.what) {
                                // Codes 1 and 3 are the same success codes on which the worker
                                // saves the activation data. By the time this case runs the
                                // preferences have already been written, so it only has to update
                                // the UI: disable the entry, hide mView and close the dialog.
                                case 1:
                                case 3: // activated
                                    if (mActiveCodePreference != null) {
                                        mActiveCodePreference.setEnabled(false);
                                    }
                                    if (mView != null) {
                                        mView.setVisibility(View.GONE);
                                    }
                                    if (dialog != null) {
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }

                                    break;
                                case -11:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_sn_not_found);
                                    break;
                                case -3:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_licence_code);
                                    break;
                                case -2:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_account);
                                    break;
                                case -4:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_quota);
                                    break;
                                case -24:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_server);
                                    break;
                                case -25:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_device_not_found);
                                    break;
                                case -30:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_platform);
                                    break;
                                case -21:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_sn);
                                    break;
                                case -1:
                                case -5000:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_unknow);
                                    break;
                                case -5005:
                                case -5002:
                                case -5001:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_data_empty);
                                    break;
                                case -5004:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_revicer_data_empty);
                                    break;
                                case -5003:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_connect_timeout);
                                    break;
                                case REGISTER_EMAIL_ERROR:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_account);
                                    break;
                                case REGISTER_HWID_ERROR:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_sn);
                                    break;
                                // Codes not listed, 0 included, change no text: the error area
                                // becomes visible with whatever message it held before.
                                default:
                                    break;
                            }
                            return;
                        }
                    };
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleDialog(handler);
                        }
                    });

                }
            }
        }

        /**
         * Checks the inputs on the UI thread and, if they pass, starts the registration thread,
         * which reports back through aHandler. Every path returns false and the caller ignores the
         * result. Input errors are shown straight in the error area and never reach the handler.
         */
        private boolean handleDialog(final Handler aHandler) {

            // With no connection, a long toast is shown and nothing else happens. The error area
            // is left unchanged.
            if (!NetworkUtil.isConnected(getActivity())) {
                Toast.makeText(getActivity(), getResources().getString(R.string.Net_network_error_unavailable), Toast.LENGTH_LONG).show();
                return false;
            }
            boolean isReady = true;

            // The manual e-mail box is required only when the device has no Google account.
            // Otherwise mSelectAccount already holds the spinner choice from onCreateDialog.
            boolean isGoogleAccountExist = AccountUtil.isExistGoogleAccount(getActivity());

            if (!isGoogleAccountExist) {
                if (mEmailAccount != null) {
                    mSelectAccount = mEmailAccount.getText()
                            .toString();
                }

                // An empty or missing account stops here. isReady turns false, so the serial boxes
                // are not even checked and only the account error is shown.
                if (mSelectAccount == null || mSelectAccount.length() == 0) {
                    mErrorMessageLayout.setVisibility(View.VISIBLE);
                    mErrorMessage.setText(R.string.Menu_active_code_error_account);
                    isReady = false;
                }
            }
            if (isReady) {
                if (mProduct_sn1 != null && mProduct_sn2 != null && mProduct_sn3 != null && mProduct_sn4 != null) {
                    // Check the following simple conditions at the beginning.
                    String sn1_string = mProduct_sn1.getText().toString();
                    String sn2_string = mProduct_sn2.getText().toString();
                    String sn3_string = mProduct_sn3.getText().toString();
                    String sn4_string = mProduct_sn4.getText().toString();
                    // Each box must hold exactly 4 characters to continue. If all four are empty,
                    // the "no serial" message is shown. Any other mix shows the serial error.
                    // Example: "ABCD", "EFGH", "IJKL", "MNO" fails because the last box has 3
                    // characters, so the serial error appears and no request is sent.
                    if (sn1_string.length() == 4 && sn2_string.length() == 4
                            && sn3_string.length() == 4
                            && sn4_string.length() == 4) {
                        mProductSN = sn1_string + sn2_string + sn3_string + sn4_string;
                        // Indeterminate progress dialog kept in a field so the worker thread can
                        // dismiss it when it finishes.
                        mProgressDialog = ProgressDialog.show(getActivity(), null,
                                this.getString(R.string.Tip_setting_active_code_message_activating), true);
                        new Thread() {
                            @Override
                            public void run() {
                                // Everything from here on runs off the UI thread. The app data
                                // directory path, with a trailing slash, is handed to the license
                                // checker along with the request.
                                String appDir = getActivity().getApplicationInfo().dataDir + "/";
                                boolean isGetAccount = AccountUtil.isExistGoogleAccount(getActivity());
                                String url = "http://license.vendor.example/Register/PPRManage.dll?v=100&dt=YOUR_APP_TOKEN";
                                String accountID = "";
                                // The account ID depends on whether a Google account exists.
                                // Without one, the upper-cased Wi-Fi MAC address is used; if the
                                // MAC is null the ID stays empty. With one, the upper-cased
                                // selected account is used.
                                if (isGetAccount == false) {
                                    String mac = PPLicenseChecker.getWifiMacAddress(getActivity());
                                    if (mac != null) {
                                        accountID = mac.toUpperCase();
                                    }
                                } else {
                                    accountID = mSelectAccount.toUpperCase();
                                }

                                String account = mSelectAccount;
                                String sn = mProductSN;
                                // A fixed account type passed unchanged into the register request.
                                int accountType = 2;
                                // All three values must be non-empty to contact the server. If
                                // they are not, a local error code is posted instead. Example: no
                                // Google account, a typed e-mail and a null MAC give an empty
                                // accountID, so REGISTER_HWID_ERROR is sent.
                                if (account.length() > 0 && sn.length() > 0 && accountID.length() > 0) {

                                    String registerData = PPLicenseChecker.getUrlData("register", sn, accountID, accountType, account);
                                    int ret = new PPLicenseChecker().doServerChecker(getActivity(), url, registerData, accountID, appDir);

                                    // On success codes 1 or 3 the worker saves the activation
                                    // date, serial, account ID and mode 1, and sets
                                    // MainActivity.mIsLitePurchased. It does this before posting
                                    // the message, so the data is stored by the time the handler
                                    // reacts.
                                    if (ret == 1 || ret == 3) {
                                        String timeInfo = DateTimeUtil.getActivationDateInfo();
                                        AppPreferenceManager.getInstance().setActivationDate(getActivity(), timeInfo);
                                        AppPreferenceManager.getInstance().setActivationCode(getActivity(), sn);
                                        AppPreferenceManager.getInstance().setActivationAccount(getActivity(), accountID);
                                        AppPreferenceManager.getInstance().setActivationMode(getActivity(), 1);
                                        MainActivity.mIsLitePurchased = true;
                                    }

                                    // The raw server result becomes msg.what, and the handler's
                                    // switch turns it into a message or a success action.
                                    Message msg = new Message();
                                    msg.what = ret;
                                    aHandler.sendMessage(msg);

                                } else {
                                    Message msg = new Message();
                                    // When both values are empty, the device identifier error
                                    // takes priority. If neither check matches, what stays 0,
                                    // which the handler's default case leaves without text.
                                    if (accountID == null || accountID.length() == 0) {
                                        msg.what = REGISTER_HWID_ERROR;
                                    } else if (account == null || account.length() == 0) {
                                        msg.what = REGISTER_EMAIL_ERROR;
                                    }
                                    aHandler.sendMessage(msg);
                                }

                                // Runs after the message has been posted, so the handler may close
                                // the activation dialog before or after this progress dialog goes
                                // away.
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            }
                        }.start();

                    } else if (sn1_string.length() == 0
                            && sn2_string.length() == 0
                            && sn3_string.length() == 0
                            && sn4_string.length() == 0) {
                        mErrorMessageLayout.setVisibility(View.VISIBLE);
                        mErrorMessage
                                .setText(R.string.Menu_active_code_error_no_sn);
                    } else {
                        mErrorMessageLayout.setVisibility(View.VISIBLE);
                        mErrorMessage
                                .setText(R.string.Menu_active_code_error_sn);
                    }
                }
            }
            return false;
        }


        /**
         * Chooses between two layouts before wiring the shared views. The register layout has an
         * account spinner and is used when a Google account exists. register_cn has a text box for
         * the e-mail and is used when none exists. Views looked up afterwards are taken from
         * whichever layout was chosen, so both must contain the serial boxes and the error views.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            LayoutInflater inflater = getActivity().getLayoutInflater();

            LinearLayout layout = (LinearLayout) inflater
                    .inflate(R.layout.register, null);

            if (layout != null) {
                // If cannot detect any account. Displays edit text item in order to input email account manually.
                boolean isGoogleAccountExist = AccountUtil.isExistGoogleAccount(getActivity());
                if (!isGoogleAccountExist) {

                    // mEmailAccount is assigned only in this branch. When Google accounts exist it
                    // stays null, and handleDialog then keeps the spinner's choice in
                    // mSelectAccount.
                    layout = (LinearLayout) inflater
                            .inflate(R.layout.register_cn, null);

                    mEmailAccount = (EditText) layout.findViewById(R.id.product_account);
                } else {

                    // The list is a field and onCreateDialog can run again for the same fragment,
                    // so it is cleared before refilling to avoid duplicate accounts.
                    mRegAccountNameList.clear();

                    AccountUtil.getGoogleAccounts(getActivity(),
                            mRegAccountNameList);

                    Spinner spinner = (Spinner) layout.findViewById(R.id.account_spinner);

                    if (spinner != null) {
                        // Keep the spinner from taking focus.
                        spinner.setFocusable(false);

                        if (spinner != null && mRegAccountNameList.size() > 0) {

                            // The first account is preselected so that mSelectAccount is set even
                            // if the user presses send before the spinner has reported any
                            // selection.
                            mSelectAccount = mRegAccountNameList.get(0);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                    getActivity(),
                                    android.R.layout.simple_spinner_item,
                                    mRegAccountNameList);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(adapter);
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent,
                                                           View view, int position, long id) {
                                    mSelectAccount = parent.getSelectedItem()
                                            .toString();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                        }
                    }
                }

                TextView linkTextView = (TextView) layout.findViewById(R.id.get_activation_code);
                if (linkTextView != null) {
                    String url = AccountUtil.getActiveCodeUrl(getActivity());
                    String hint = getActivity().getResources().getString(R.string.Menu_active_code_hint);
                    // The hint is wrapped in an HTML anchor so it looks like a link. Clicks are
                    // handled by the explicit listener below, which opens the same URL with
                    // ACTION_VIEW instead of relying on link movement.
                    linkTextView.setText(Html.fromHtml("<a href=\"" + url + "\">" + hint + "</a>"));
                    linkTextView.setClickable(true);

                    linkTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = AccountUtil.getActiveCodeUrl(getActivity());
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            it.setData(Uri.parse(url));
                            startActivity(it);
                        }
                    });
                }

                // These error views are used by both handleDialog and the result handler without
                // null checks, so both layouts must contain them.
                mErrorMessageLayout = (LinearLayout) layout
                        .findViewById(R.id.active_code_error_layout);
                mErrorMessage = (TextView) layout
                        .findViewById(R.id.active_code_error_message);

                // The four serial boxes move focus automatically. Filling a box to 4 characters
                // moves focus to the next box. Emptying boxes 2 to 4 moves focus back to the
                // previous one. Box 1 gets focus first. Example: typing "ABCD" in box 1 jumps to
                // box 2, and deleting everything in box 2 returns to box 1.
                mProduct_sn1 = (EditText) layout.findViewById(R.id.product_sn1);
                if (mProduct_sn1 != null) {
                    mProduct_sn1.requestFocus();
                    mProduct_sn1.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            if (s.toString().length() == 4) {
                                // mProduct_sn2 is assigned only further down, but this callback
                                // runs only when text changes, which is after onCreateDialog has
                                // assigned every box.
                                mProduct_sn2.requestFocus();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                    });

                }
                mProduct_sn2 = (EditText) layout.findViewById(R.id.product_sn2);
                if (mProduct_sn2 != null) {
                    mProduct_sn2.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            if (s.toString().length() == 4) {
                                mProduct_sn3.requestFocus();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Clearing this box sends focus back to the previous one, which makes
                            // backspacing across the four groups work.
                            if (s.toString().length() == 0) {
                                mProduct_sn1.requestFocus();
                            }
                        }

                    });
                }
                mProduct_sn3 = (EditText) layout.findViewById(R.id.product_sn3);
                if (mProduct_sn3 != null) {
                    mProduct_sn3.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            if (s.toString().length() == 4) {
                                mProduct_sn4.requestFocus();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (s.toString().length() == 0) {
                                mProduct_sn2.requestFocus();
                            }
                        }

                    });
                }
                mProduct_sn4 = (EditText) layout.findViewById(R.id.product_sn4);
                if (mProduct_sn4 != null) {
                    // The last box has no box to advance to, so it only implements the step back
                    // when it becomes empty.
                    mProduct_sn4.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (s.toString().length() == 0) {
                                mProduct_sn3.requestFocus();
                            }
                        }

                    });
                }

            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_active_code_title)
                    .setView(layout)
                    .setPositiveButton(R.string.Menu_active_code_button_send, null)
                    .setNegativeButton(R.string.Menu_active_code_button_cancel,
                            new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {

                                dialog.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true;
                            }

                            return false;
                        }
                    }).create();
        }
    }

    /**
     * Index mode chooser. The list order comes from getItemLabels and differs from the stored
     * index codes, so transIndex2Order converts the stored value into a row and transOrder2Index
     * converts the tapped row back. The summary switch then uses the stored code, as onCreate
     * does.
     */
    public static class IndexFragment extends DialogFragment {

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int appVer = VersionManager.getAppVersion(getActivity());

            // Example: stored mode 0 (hanpin) becomes row 3, where getItemLabels puts the hanpin
            // label. Stored mode 5 becomes row 0, the English row.
            int checkedItem = transIndex2Order(appVer,
                    AppPreferenceManager.getInstance()
                            .getIndexMode(getActivity()));

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_index_mode_title)
                    .setSingleChoiceItems(getItemLabels(getActivity()),
                            checkedItem, new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int appVer = VersionManager.getAppVersion(getActivity());
                                    // Example: tapping row 0 (English) stores mode 5, and the
                                    // summary switch below has no case 5, so the English default
                                    // applies.
                                    int indexMode = transOrder2Index(appVer, which);

                                    // The old mode is compared before setIndexMode so the change
                                    // broadcast goes out only when the mode actually changes.
                                    if (AppPreferenceManager.getInstance()
                                            .getIndexMode(getActivity()) != indexMode) {
                                        Intent intent = new Intent();
                                        intent.setAction("com.zenvetia.update");
                                        intent.putExtra("setting_update", true);
                                        getActivity().sendBroadcast(intent);
                                    }

                                    AppPreferenceManager.getInstance()
                                            .setIndexMode(getActivity(), indexMode);
                                    switch (indexMode) {
                                        case 0: // hanpin
                                            mIndexPreference
                                                    .setSummary(R.string.Menu_index_mode_hanpin_summary);
                                            break;
                                        case 1: // zhuyin
                                            mIndexPreference
                                                    .setSummary(R.string.Menu_index_mode_zhuyin_summary);
                                            break;
                                        case 2: // stroke
                                            mIndexPreference
                                                    .setSummary(R.string.Menu_index_mode_stroke_summary);
                                            break;
                                        case 3: // japanese
                                            mIndexPreference.setSummary(R.string.Menu_setting_index_mode_japanese_summary);
                                            break;
                                        case 4: // korean
                                            mIndexPreference.setSummary(R.string.Menu_setting_index_mode_korean_summary);
                                            break;
                                        case 6: // thai
                                            mIndexPreference.setSummary(R.string.Menu_index_mode_thai_summary);
                                            break;
                                        case 7: // sweden
                                            mIndexPreference.setSummary(R.string.Menu_index_mode_sweden_summary);
                                            break;
                                        default: // english
                                            mIndexPreference
                                                    .setSummary(R.string.Menu_index_mode_english_summary);
                                            break;
                                    }
                                    dialog.dismiss();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {

                                dialog.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true;
                            }

                            return false;
                        }
                    }).create();
        }
    }

    /**
     * Sort chooser with four rows: name, company, modification time, creation time. The stored
     * codes spread across 0 to 5, so they are squeezed into rows on the way in and turned back
     * into codes on the way out.
     */
    public static class SortFieldFragment extends DialogFragment {

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int sortField = AppPreferenceManager.getInstance()
                    .getSortField(getActivity());
            // Stored 2, 3 and 4 all become row 3 (creation time), and 5 becomes row 2
            // (modification time). 0 and 1 already equal their rows. Values outside 0 to 5 pass
            // through unchanged as the checked row.
            switch (sortField) {
                case 2:
                case 3:
                case 4:
                    sortField = 3;
                    break;
                case 5:
                    sortField = 2;
                    break;
            }

            String[] sortfieldlabel = new String[4];
            sortfieldlabel[0] = getActivity().getResources().getString(R.string.Menu_sort_field_name);
            sortfieldlabel[1] = getActivity().getResources().getString(R.string.Menu_sort_field_company);
            sortfieldlabel[2] = getActivity().getResources().getString(R.string.Menu_sort_field_modify_time);
            sortfieldlabel[3] = getActivity().getResources().getString(R.string.Menu_sort_field_create_time);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_sort_by_field_title)
                    .setSingleChoiceItems(
                            sortfieldlabel,
                            sortField, new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // On a change, the selected group card ID in MainActivity is
                                    // cleared and a setting_update broadcast is sent. The
                                    // comparison is between the stored code and the tapped row
                                    // number.
                                    if (AppPreferenceManager.getInstance()
                                            .getSortField(getActivity()) != which) {
                                        // Reset the group card list id
                                        MainActivity.mSelectedGroupCardID = null;
                                        Intent intent = new Intent();
                                        intent.setAction("com.zenvetia.update");
                                        intent.putExtra("setting_update", true);
                                        getActivity().sendBroadcast(intent);
                                    }
                                    // Rows turn back into stored codes: 0 to 0, 1 to 1, 2 to 5, 3
                                    // to 4. The index entry is enabled only for name and company,
                                    // the same rule onCreate applies to codes 2 to 5.
                                    switch (which) {
                                        case 0:
                                            mSortFieldPreference
                                                    .setSummary(R.string.Menu_sort_field_name);
                                            mIndexPreference.setEnabled(true);
                                            AppPreferenceManager.getInstance()
                                                    .setSortField(getActivity(), 0);
                                            break;
                                        case 1:
                                            mSortFieldPreference
                                                    .setSummary(R.string.Menu_sort_field_company);
                                            mIndexPreference.setEnabled(true);
                                            AppPreferenceManager.getInstance()
                                                    .setSortField(getActivity(), 1);
                                            break;
                                        case 2:
                                            mSortFieldPreference
                                                    .setSummary(R.string.Menu_sort_field_modify_time);
                                            mIndexPreference.setEnabled(false);
                                            AppPreferenceManager.getInstance()
                                                    .setSortField(getActivity(), 5);
                                            break;
                                        case 3:
                                            mSortFieldPreference
                                                    .setSummary(R.string.Menu_sort_field_create_time);
                                            mIndexPreference.setEnabled(false);
                                            AppPreferenceManager.getInstance()
                                                    .setSortField(getActivity(), 4);
                                            break;
                                    }

                                    dialog.dismiss();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true;
                            }
                            return false;
                        }
                    }).create();
        }
    }

    /**
     * Lists the contact accounts as groups of an expandable list, with their categories as
     * children. Tapping a child saves the target account name, type, category and category ID,
     * then closes the dialog. Four parallel lists hold the data, indexed by group position and
     * then child position.
     */
    public static class ExportAccountFragment extends DialogFragment {

        private ArrayList<String> mAccountNameList = null;
        private ArrayList<String> mAccountTypeList = null;
        private ArrayList<ArrayList<String>> mGroupList = null;
        private ArrayList<ArrayList<Long>> mGroupIDList = null;
        private InfoDetailsAdapter mAdapter = null;
        private ExpandableListView mExpandList = null;
        /**
         * Position of the one group currently expanded. It starts at the value returned by
         * getAccountExpandList.
         */
        private int mExpandID = 0;

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // When AccountUtil.updateAccountData reports success, the outer entry's title and
            // summary are refreshed from the stored target before the list is built. An empty name
            // is shown as phone contacts, with all contacts as the category unless the stored
            // category ID differs from LOCAL_CATEGORY_INDEX.
            boolean isGetAccount = AccountUtil.updateAccountData(getActivity());

            String accountName = "";
            String categoryName = "";
            if (isGetAccount == true) {
                accountName = AppPreferenceManager.getInstance().getTargetAccountName(getActivity());
                if (accountName.length() == 0) {
                    accountName = getResources().getString(R.string.Com_PhoneContacts);
                    categoryName = getResources().getString(R.string.Com_AllContacts);
                    if (AppPreferenceManager.getInstance()
                            .getTargetAccountCategoryID(getActivity()).longValue() != GroupDefs.LOCAL_CATEGORY_INDEX) {
                        categoryName = AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity());
                    }
                    mExportAccountPreference.setTitle(accountName);
                    mExportAccountPreference.setSummary(categoryName);

                } else {
                    mExportAccountPreference.setTitle(AppPreferenceManager.getInstance().getTargetAccountName(getActivity()));
                    mExportAccountPreference.setSummary(AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity()));
                }
            }
            mAccountNameList = new ArrayList<String>();
            mAccountTypeList = new ArrayList<String>();
            mGroupList = new ArrayList<ArrayList<String>>();
            mGroupIDList = new ArrayList<ArrayList<Long>>();

            String listSeq = MySetting.queryData(100);

            // Fills the name, type, group and group ID lists in parallel and returns the group
            // index to expand initially. The value from MySetting.queryData(100) is passed along
            // to it.
            mExpandID = AccountUtil.getAccountExpandList(getActivity(), "",
                    mAccountNameList, mAccountTypeList, mGroupList, mGroupIDList, listSeq);

            LayoutInflater inflater = getActivity().getLayoutInflater();

            LinearLayout layout = null;

            if (inflater != null) {
                layout = (LinearLayout) inflater.inflate(
                        R.layout.account_expand_list, null);

                if (layout != null) {
                    layout.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);

                    // The display density is handed to the adapter so it can scale its item sizes
                    // by screen density.
                    final float scale = getResources().getDisplayMetrics().density;
                    mExpandList = (ExpandableListView) layout
                            .findViewById(R.id.accountexpand);

                    mExpandList.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
                    mAdapter = new InfoDetailsAdapter(getActivity(),
                            mAccountNameList, mAccountTypeList, mGroupList, scale);
                    if (mExpandList != null && mAdapter != null) {
                        mExpandList.setAdapter(mAdapter);
                        mExpandList.expandGroup(mExpandID);

                        mExpandList
                                .setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                                    // Keeps at most one group open. When a different group
                                    // expands, the one recorded in mExpandID collapses and the new
                                    // position is recorded.
                                    @Override
                                    public void onGroupExpand(int groupPosition) {
                                        // Only one group is expanded at the same time.
                                        if (mExpandID != groupPosition) {
                                            mExpandList.collapseGroup(mExpandID);
                                            mExpandID = groupPosition;
                                        }
                                    }
                                });

                        mExpandList
                                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                    @Override
                                    public boolean onGroupClick(ExpandableListView parent,
                                                                View v, int groupPosition, long id) {

                                        // Returning false lets the list expand or collapse the
                                        // group normally.
                                        return false;
                                    }
                                });

                        mExpandList
                                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                    @Override
                                    public boolean onChildClick(ExpandableListView parent,
                                                                View v, int groupPosition, int childPosition, long id) {

                                        mExportAccountPreference.setTitle(mAccountNameList.get(groupPosition));
                                        mExportAccountPreference.setSummary(mGroupList.get(groupPosition).get(childPosition));

                                        // Group 0 stands for the phone's local contacts. It saves
                                        // an empty name and type, which onCreate later shows as
                                        // the phone contacts label. Any other group saves its real
                                        // account name and type. Both paths save the category name
                                        // and ID found at the tapped child position.
                                        if (groupPosition == 0) {
                                            AppPreferenceManager.getInstance()
                                                    .setTargetAccountName(getActivity(), "");
                                            AppPreferenceManager.getInstance()
                                                    .setTargetAccountType(getActivity(), "");
                                            AppPreferenceManager.getInstance()
                                                    .setTargetAccountCategory(getActivity(),
                                                            mGroupList.get(
                                                                    groupPosition)
                                                                    .get(childPosition));
                                            AppPreferenceManager.getInstance()
                                                    .setTargetAccountCategoryID(getActivity(),
                                                            mGroupIDList
                                                                    .get(groupPosition)
                                                                    .get(childPosition));
                                        } else {
                                            AppPreferenceManager.getInstance()
                                                    .setTargetAccountName(getActivity(),
                                                            mAccountNameList
                                                                    .get(groupPosition));
                                            AppPreferenceManager.getInstance()
                                                    .setTargetAccountType(getActivity(),
                                                            mAccountTypeList
                                                                    .get(groupPosition));
                                            AppPreferenceManager.getInstance()
                                                    .setTargetAccountCategory(getActivity(),
                                                            mGroupList.get(
                                                                    groupPosition)
                                                                    .get(childPosition));
                                            AppPreferenceManager.getInstance()
                                                    .setTargetAccountCategoryID(getActivity(),
                                                            mGroupIDList
                                                                    .get(groupPosition)
                                                                    .get(childPosition));
                                        }

                                        // dismiss closes this fragment directly, since an
                                        // ExpandableListView child click does not close the dialog
                                        // on its own.
                                        dismiss();
                                        return false;
                                    }
                                });
                    }
                }
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_export_contact_title)
                    .setView(layout).setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                    || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true;
                            }
                            return false;
                        }
                    }).create();
        }
    }

    /**
     * Export script chooser whose rows match the stored codes (0 both, 1 GB, 2 Big5). The tapped
     * row is stored unchanged and mirrored into the summary.
     */
    public static class ExportLangFragment extends DialogFragment {

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int checkedItem = AppPreferenceManager.getInstance()
                    .getExportLang(getActivity());

            String[] list = getResources()
                    .getStringArray(R.array.EXPORT_LANGUAGE_ARRAY);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_translate_lang_title)
                    .setSingleChoiceItems(list, checkedItem,
                            new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppPreferenceManager.getInstance()
                                            .setExportLang(getActivity(), which);
                                    switch (which) {
                                        case 2: // Big5
                                            mExportLangPreference
                                                    .setSummary(R.string.Menu_translate_lang_big5_summary);
                                            break;
                                        case 1: // GB
                                            mExportLangPreference
                                                    .setSummary(R.string.Menu_translate_lang_gb_summary);
                                            break;
                                        case 0: // both
                                            mExportLangPreference
                                                    .setSummary(R.string.Menu_translate_lang_both_summary);
                                            break;
                                    }

                                    dialog.dismiss();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {

                                dialog.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true;
                            }
                            return false;
                        }
                    }).create();
        }
    }

    /**
     * One class edits both name orders. The "western_name_order" tag selects the western value;
     * any other tag edits the eastern one. The flag is recomputed on every onCreateDialog so a
     * recreated dialog follows its tag.
     */
    public static class NameOrderFragment extends DialogFragment {
        private boolean mIsWesternName = false;

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int checkedItem = AppPreferenceManager.getInstance()
                    .getEasternNameOrder(getActivity());
            mIsWesternName = false;

            int dialogTitle = R.string.Menu_contact_east_name_order_title;
            if (getTag().equalsIgnoreCase("western_name_order")) {
                mIsWesternName = true;

                dialogTitle = R.string.Menu_contact_west_name_order_title;
                checkedItem = AppPreferenceManager.getInstance()
                        .getWesternNameOrder(getActivity());
            }
            String[] list = getResources()
                    .getStringArray(R.array.NAME_ORDER_ARRAY);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(dialogTitle)
                    .setSingleChoiceItems(list, checkedItem,
                            new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mIsWesternName) {
                                        if (mWesternNameOrderPreference != null) {
                                            if (AppPreferenceManager.getInstance()
                                                    .getWesternNameOrder(getActivity()) != which) {
                                                Intent intent = new Intent();
                                                intent.setAction("com.zenvetia.update");
                                                intent.putExtra("setting_update", true);
                                                getActivity().sendBroadcast(intent);
                                            }

                                            // Any row other than 0 is saved as 1, so the stored
                                            // order stays a 0/1 flag whatever the array length.
                                            if (which == 0) {
                                                AppPreferenceManager.getInstance()
                                                        .setWesternNameOrder(getActivity(), 0);
                                            } else {
                                                AppPreferenceManager.getInstance()
                                                        .setWesternNameOrder(getActivity(), 1);
                                            }
                                            // The summary is set from the value read back after
                                            // saving, so it always shows what is actually stored.
                                            if (AppPreferenceManager.getInstance()
                                                    .getWesternNameOrder(getActivity()) == 0) {
                                                // name fields - "First Last"
                                                mWesternNameOrderPreference
                                                        .setSummary(R.string.Menu_contact_name_order_west_summary);
                                            } else {
                                                // name fields - "Last First"
                                                mWesternNameOrderPreference
                                                        .setSummary(R.string.Menu_contact_name_order_east_summary);
                                            }
                                        }
                                    } else {
                                        if (mEasternNameOrderPreference != null) {
                                            if (AppPreferenceManager.getInstance()
                                                    .getEasternNameOrder(getActivity()) != which) {
                                                Intent intent = new Intent();
                                                intent.setAction("com.zenvetia.update");
                                                intent.putExtra("setting_update", true);
                                                getActivity().sendBroadcast(intent);
                                            }

                                            if (which == 0) {
                                                AppPreferenceManager.getInstance()
                                                        .setEasternNameOrder(getActivity(), 0);
                                            } else {
                                                AppPreferenceManager.getInstance()
                                                        .setEasternNameOrder(getActivity(), 1);
                                            }

                                            if (AppPreferenceManager.getInstance()
                                                    .getEasternNameOrder(getActivity()) == 0) {
                                                // name fields - "First Last"
                                                mEasternNameOrderPreference
                                                        .setSummary(R.string.Menu_contact_name_order_west_summary);
                                            } else {
                                                // name fields - "Last First"
                                                mEasternNameOrderPreference
                                                        .setSummary(R.string.Menu_contact_name_order_east_summary);
                                            }
                                        }
                                    }

                                    dialog.dismiss();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true;
                            }

                            return false;
                        }
                    }).create();
        }
    }

    /**
     * Password dialog in two modes chosen by tag. "clear_password" asks for the current password
     * once and erases it if it matches. Any other tag asks for a new 4-character password twice
     * and saves it if both entries agree.
     */
    public static class PasswordFragment extends DialogFragment {

        private boolean mIsClearPassword = false;

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            mIsClearPassword = false;
            int dialogTitle = R.string.Menu_app_setting_password_title;
            if (getTag().equalsIgnoreCase("clear_password")) {
                mIsClearPassword = true;
                dialogTitle = R.string.Menu_setting_app_clear_password_title;
            }

            LayoutInflater inflater = getActivity().getLayoutInflater();

            LinearLayout layout = (LinearLayout) inflater
                    .inflate(R.layout.password, null);

            final EditText getStepOneEditView = (EditText) layout.findViewById(R.id.password_step_one_value);
            final EditText getStepTwoEditView = (EditText) layout.findViewById(R.id.password_step_two_value);
            if (mIsClearPassword) {
                // In clear mode the confirmation box is taken out of the layout but the reference
                // stays, so the click handler can still read it; it just returns an empty string.
                layout.removeView(getStepTwoEditView);
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(dialogTitle).setView(layout)
                    .setPositiveButton(R.string.Menu_password_button_change, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String value = getStepOneEditView.getText().toString();
                            String value2 = getStepTwoEditView.getText().toString();
                            // Clearing needs an exact match with the stored password, after which
                            // the stored value becomes empty. A mismatch shows the error toast for
                            // non-empty input and the empty-input toast otherwise.
                            if (mIsClearPassword) {
                                if (value.equals(AppPreferenceManager.getInstance().getPasswordContent(getActivity()))) {
                                    AppPreferenceManager.getInstance().setPasswordContent(getActivity(), "");
                                } else {
                                    if (value.length() > 0) {
                                        Toast.makeText(getActivity(), R.string.Menu_setting_password_error, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(), R.string.Menu_setting_password_empty, Toast.LENGTH_LONG).show();
                                    }

                                }
                            } else {

                                // Setting needs both entries to be exactly 4 characters and equal.
                                // "1234" and "1234" are saved. "1234" and "1243" show the error
                                // toast. "123" and "123" show the length toast.
                                if (value.length() == 4 && value2.length() == 4) {

                                    if (value.length() > 0 && value2.length() > 0) {
                                        if (value.equals(value2)) {
                                            AppPreferenceManager.getInstance().setPasswordContent(getActivity(), value);
                                        } else {
                                            Toast.makeText(getActivity(), R.string.Menu_setting_password_error, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        if (value.length() > 0 && value2.length() == 0 || value.length() == 0 && value2.length() > 0) {
                                            Toast.makeText(getActivity(), R.string.Menu_setting_password_error, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.Menu_setting_password_empty, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), R.string.Menu_setting_password_error_length, Toast.LENGTH_LONG).show();
                                }
                            }
                            // After any outcome the outer entry's title is refreshed from the
                            // stored password, so it offers clearing only while a password is
                            // stored. AlertDialog closes the dialog itself after this button
                            // click.
                            if (mPasswordPreference != null) {
                                String current = AppPreferenceManager.getInstance().getPasswordContent(getActivity());

                                if (current.length() > 0) {
                                    mPasswordPreference.setTitle(R.string.Menu_setting_app_clear_password_title);
                                } else {
                                    mPasswordPreference.setTitle(R.string.Menu_app_setting_password_title);
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.Menu_password_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true;
                            }
                            return false;
                        }
                    }).create();
        }
    }

    /**
     * Fixed row order for the index chooser. English is row 0, followed by zhuyin, stroke, hanpin,
     * Japanese, Korean, Thai and Swedish. transIndex2Order and transOrder2Index rely on these
     * positions.
     */
    private static String[] getItemLabels(Context c) {
        String[] list = null;


        list = new String[8];
        list[0] = c.getResources().getString(R.string.Menu_index_mode_english_summary);
        list[1] = c.getResources().getString(R.string.Menu_index_mode_zhuyin_summary);
        list[2] = c.getResources().getString(R.string.Menu_index_mode_stroke_summary);
        list[3] = c.getResources().getString(R.string.Menu_index_mode_hanpin_summary);
        list[4] = c.getResources().getString(R.string.Menu_setting_index_mode_japanese_summary);
        list[5] = c.getResources().getString(R.string.Menu_setting_index_mode_korean_summary);
        list[6] = c.getResources().getString(R.string.Menu_index_mode_thai_summary);
        list[7] = c.getResources().getString(R.string.Menu_index_mode_sweden_summary);


        return list;
    }

    // Maps a stored index mode to its position in getItemLabels()
    private static int transIndex2Order(int appVer, int indexMode) {
        // Modes not listed, 5 included, keep ret at 0, the English row. The appVer argument does
        // not change the result.
        int ret = 0;
        switch (indexMode) {
            case 0: // hanpin
                ret = 3;
                break;
            case 1: // zhuyin
                ret = 1;
                break;
            case 2: // stroke
                ret = 2;
                break;
            case 3: // japanese
                ret = 4;
                break;
            case 4: // korean
                ret = 5;
                break;
            case 6: // thai
                ret = 6;
                break;
            case 7: // sweden
                ret = 7;
                break;

        }


        return ret;
    }

    // Maps a position in getItemLabels() to the stored index mode
    private static int transOrder2Index(int appVer, int order) {
        // Starts at 5, the English mode, so a row outside 0 to 7 is stored as English. Round trip:
        // stored 3 becomes row 4 through transIndex2Order, and row 4 becomes 3 again here.
        int ret = 5;
        switch (order) {
            case 0: // english
                ret = 5;
                break;
            case 1: // zhuyin
                ret = 1;
                break;
            case 2: // stroke
                ret = 2;
                break;

            case 3: // hanpin
                ret = 0;
                break;
            case 4: // japanese
                ret = 3;
                break;

            case 5: // korean
                ret = 4;
                break;

            case 6: // thai
                ret = 6;
                break;

            case 7: // sweden
                ret = 7;
                break;
        }


        return ret;
    }

    /**
     * The click listeners are non-static inner classes so they can call the outer fragment's
     * getFragmentManager and getActivity. Each dialog listener creates a new fragment and passes
     * the tag that fragment reads. Returning true marks the click as handled.
     */
    private final class SortFieldOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment sortFieldFragment = new SortFieldFragment();
            sortFieldFragment.show(getFragmentManager(), "sort_field");
            return true;
        }
    }

    private final class IndexOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment indexFragment = new IndexFragment();
            indexFragment.show(getFragmentManager(), "index_mode");
            return true;
        }
    }

    private final class OrderWestNameOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment westNameOrderFragment = new NameOrderFragment();
            westNameOrderFragment.show(getFragmentManager(), "western_name_order");
            return true;
        }
    }

    private final class OrderEastNameOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment easternNameOrderFragment = new NameOrderFragment();
            easternNameOrderFragment.show(getFragmentManager(), "eastern_name_order");
            return true;
        }
    }

    private final class setPasswordOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The tag follows the stored password: a non-empty one opens the dialog in clear mode,
            // an empty one in set mode.
            Preference password = findPreference("app_password_key");
            if (password != null) {
                String content = AppPreferenceManager.getInstance().getPasswordContent(getActivity());
                if (content.length() > 0) {
                    DialogFragment passwordFragment = new PasswordFragment();
                    passwordFragment.show(getFragmentManager(), "clear_password");
                } else {
                    DialogFragment passwordFragment = new PasswordFragment();
                    passwordFragment.show(getFragmentManager(), "set_password");
                }
            }
            return true;
        }
    }

    private final class ActiveCodePreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment activeFragment = new ActiveCodeFragment();
            activeFragment.show(getFragmentManager(), "active_code");
            return true;
        }
    }

    private final class ExportLangOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment exportLangFragment = new ExportLangFragment();
            exportLangFragment.show(getFragmentManager(), "export_lang");
            return true;
        }
    }

    private final class NearbyContactsDistanceUnitOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment distanceUnitFragment = new NearbyContactsDistanceUnitFragment();
            distanceUnitFragment.show(getFragmentManager(), "distance_unit");
            return true;
        }
    }

    private final class SaveContactOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // When this listener runs, the check box has already toggled, so isChecked is the new
            // state. That state is saved and mirrored onto the category entry. Turning it on when
            // the license check fails shows a warning toast, but the option stays on.
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            AppPreferenceManager.getInstance().setExportToContact(getActivity(), checkbox.isChecked());
            mExportAccountPreference.setEnabled(checkbox.isChecked());

            if (checkbox.isChecked() == true) {
                boolean isPassVersion = ProtectionUtil.checkLicense(getActivity());
                if (isPassVersion == false) {
                    Toast.makeText(getActivity(), R.string.Prot_lite_warning_detail, Toast.LENGTH_LONG).show();
                }
            }

            return true;
        }
    }

    private final class ExportAccountOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment exportAccountFragment = new ExportAccountFragment();
            exportAccountFragment.show(getFragmentManager(), "export_account");
            return true;
        }
    }

    private final class EnableCamera2OnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            // Saves the check box's new state as the second camera API option.
            AppPreferenceManager.getInstance().setEnableCamera2(getActivity(), checkbox.isChecked());
            return true;
        }
    }

    private final class PhoneNumberFormatOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            // Saves the format flag, then sets the country code box's enabled state from the value
            // just saved. Turning formatting off also unchecks the country code box and saves
            // false, so the country code option is never left on while formatting is off.
            AppPreferenceManager.getInstance().setPhoneFormatValue(getActivity(), checkbox.isChecked());

            if (mPhoneCountryCodePreference != null) {
                mPhoneCountryCodePreference.setEnabled(AppPreferenceManager.getAutoPhoneFormatValue(getActivity()));
            }

            if (checkbox.isChecked() == false) {
                mPhoneCountryCodePreference.setChecked(false);
                AppPreferenceManager.getInstance().setPhoneCountryCodeValue(getActivity(), false);
            }

            return true;
        }
    }

    private final class PhoneCountryCodeOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            AppPreferenceManager.getInstance().setPhoneCountryCodeValue(getActivity(), checkbox.isChecked());

            return true;
        }
    }

    private final class PhonekitModeOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;

            // Turning this mode on first resets the hint-skip value to 0, then saves the mode.
            // Turning it off leaves the hint-skip value as it is.
            if (checkbox.isChecked()) {
                AppPreferenceManager.getInstance()
                        .setHintSkipValue(getActivity(), 0);
            }

            AppPreferenceManager.getInstance()
                    .setPhonekitModeValue(getActivity(),
                            checkbox.isChecked());

            return true;
        }
    }

    private final class FirstCharUpperCaseOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;

            // Saves the box's new state. Nothing else on this screen depends on this flag.
            AppPreferenceManager.getInstance()
                    .setFirstCharUpperCaseValue(getActivity(),
                            checkbox.isChecked());

            return true;
        }
    }

    private final class BackupNotifyOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The three reminder listeners all open NotifyFragment and differ only in the tag.
            // NotifyFragment reads "backup_notify" and "date_notify" explicitly and handles any
            // other tag, "contact_notify" included, as the contact reminder.
            DialogFragment notifyFragment = new NotifyFragment();
            notifyFragment.show(getFragmentManager(), "backup_notify");
            return true;
        }
    }

    private final class ContactNotifyOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment notifyFragment = new NotifyFragment();
            notifyFragment.show(getFragmentManager(), "contact_notify");
            return true;
        }
    }

    private final class DateNotifyOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment notifyFragment = new NotifyFragment();
            notifyFragment.show(getFragmentManager(), "date_notify");
            return true;
        }
    }

    /**
     * Refreshes the password entry's title every time the screen comes back, so it matches the
     * stored password even if it was changed elsewhere while this screen was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mPasswordPreference != null) {
            String current = AppPreferenceManager.getInstance().getPasswordContent(getActivity());

            if (current.length() > 0) {
                mPasswordPreference.setTitle(R.string.Menu_setting_app_clear_password_title);
            } else {
                mPasswordPreference.setTitle(R.string.Menu_app_setting_password_title);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view comes from PreferenceFragment's own layout, found by android.R.id.list.
        // Its padding is removed and it gets a solid one-pixel divider in a fixed colour.
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        if (ret != null) {
            ListView list = (ListView) ret.findViewById(android.R.id.list);
            list.setPadding(0, 0, 0, 0);
            ColorDrawable divider = new ColorDrawable(0xff9cbff3);
            list.setDivider(divider);
            list.setDividerHeight(1);


        }

        return ret;
    }
}
