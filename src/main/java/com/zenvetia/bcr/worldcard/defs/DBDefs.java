/*
 * SQL table and column names for the card database, grouped so that each nested class lists the
 * columns of one table named in TABLE_NAME. The database sees the string values, not the Java
 * names. Changing a value therefore points any SQL built from it at a different column than
 * existing tables were created with. The CardID string appears in nine of the column classes.
 */
package com.zenvetia.bcr.worldcard.defs;

public class DBDefs {
    /**
     * SETTING, FAVORITES, NOTIFY and the sync tables carry no WC prefix, so each name must be
     * copied exactly rather than built from a shared prefix.
     */
    public static final class TABLE_NAME {
        public static final String CARD = "WCCard";
        public static final String CARD_FIELD = "WCCardField";
        public static final String CARD_FIELD_TMP = "WCCardField_tmp";
        public static final String GROUP = "WCGroup";
        public static final String SETTING = "Setting";
        public static final String PICASA_SYNC = "PicasaSync";
        public static final String GOOGLE_GROUP_SYNC = "GoogleGroupSync";
        public static final String GOOGLE_CONTACTS_SYNC = "GoogleContactSync";
        public static final String FAVORITES = "Favorites";
        public static final String NOTIFY = "Notify";
        public static final String BATCH_CARD = "WCCard_Batch";
        public static final String BATCH_CARD_FIELD = "WCCardField_Batch";
        public static final String MAPPING_TABLE = "Mapping_Table";
    }

    public static final class CARD_TABLE {
        /**
         * ID and RECORD_ID are separate columns, CardID and RecordID; BATCH_CARD_TABLE declares
         * the same two strings in the opposite order.
         */
        public static final String ID = "CardID";
        public static final String RECORD_ID = "RecordID";
        public static final String GROUP_ID = "GroupID";
        public static final String DISPLAY_NAME = "DisplayName";

        public static final String DISPLAY_COMPANY = "DisplayCompany";
        public static final String DISPLAY_JOB_TITLE = "DisplayJobTitle";
        public static final String DISPLAY_ADDRESS = "DisplayAddress";
        public static final String DISPLAY_GPS = "DisplayGPS";
        public static final String FIRST_NAME = "FirstName";
        public static final String LAST_NAME = "LastName";
        public static final String FIRST_NAME_SECTION_TITLE = "FirstNameSectionTitle";
        public static final String LAST_NAME_SECTION_TITLE = "LastNameSectionTitle";
        public static final String COMPANY_SECTION_TITLE = "CompanySectionTitle";
        public static final String RESERVED1 = "Reserved1";
        public static final String RESERVED2 = "Reserved2";
        public static final String RECOGNIZED_TIME = "RecognizedTime";
        public static final String MODIFIED_TIME = "ModifiedTime";
        /**
         * The constant is named CREATED_TIME, but the column string is CreateTime. A hand-typed
         * CreatedTime would match no column declared here.
         */
        public static final String CREATED_TIME = "CreateTime";

        public static final String LAST_ACTION = "LastAction";
        public static final String LAST_ACTION_TIME = "LastActionTime";
        public static final String RAW_CONTACT_ID = "RawContactID";
        public static final String FRONT_RECOGNIZED_LANG = "FrontRecogLang";
        public static final String REAR_RECOGNIZED_LANG = "RearRecogLang";
    }

    public static final class BATCH_CARD_TABLE {
        public static final String RECORD_ID = "RecordID";
        public static final String ID = "CardID";
        public static final String STATUS = "Status";
        public static final String DATA1 = "Data1";
        public static final String DATA2 = "Data2";
        public static final String DATA3 = "Data3";
        public static final String IMAGE_PROCESS = "ImageProcess";
        public static final String GROUP_ID = "GroupID";
        public static final String ANGLE = "Angle";
        public static final String ZOOM_SIZE = "ZoomSize";
        public static final String LANGUAGE = "Language";
    }

    /**
     * Batch field rows keep only Data1 to Data3 and a single sync column, compared with thirteen
     * data columns and four sync columns in CARD_FIELD_TABLE, so only those slots have a place
     * here.
     */
    public static final class BATCH_CARD_FIELD_TABLE {
        public static final String ID = "FieldID";
        public static final String CARD_ID = "CardID";
        public static final String LEFT = "Left";
        public static final String TOP = "Top";
        public static final String RIGHT = "Right";
        public static final String BOTTOM = "Bottom";
        public static final String DATA1 = "Data1";
        public static final String DATA2 = "Data2";
        public static final String DATA3 = "Data3";
        public static final String DATA_SYNC1 = "data_sync1";
    }

    public static final class GROUP_TABLE {
        public static final String ID = "GroupID";
        public static final String NAME = "GroupName";
        public static final String ORDER = "GroupOrder";
        public static final String NAME_EXTENSION = "GroupNameExt";
    }

    /**
     * Per-field rows tied to a card through CardID. FieldType, FieldSubtype, FieldSource and
     * ValueType share their names with the code classes TYPE, SUBTYPE, SOURCE and VALUE_TYPE in
     * CardFieldDefs.
     */
    public static final class CARD_FIELD_TABLE {
        public static final String ID = "FieldID";
        public static final String CARD_ID = "CardID";
        public static final String TYPE = "FieldType";
        public static final String SUBTYPE = "FieldSubtype";
        public static final String VALUE = "FieldValue";
        public static final String SOURCE = "FieldSource";
        public static final String IS_MAIN = "MainField";
        public static final String ORDER = "FieldOrder";
        public static final String VALUE_TYPE = "ValueType";
        /**
         * Data1 to Data13 give the count of 13 held in CardFieldDefs.NUMBER_OF_DATA, and
         * DATA_INDEX positions 0 to 12 fit one per column.
         */
        public static final String DATA1 = "Data1";
        public static final String DATA2 = "Data2";
        public static final String DATA3 = "Data3";
        public static final String DATA4 = "Data4";
        public static final String DATA5 = "Data5";
        public static final String DATA6 = "Data6";
        public static final String DATA7 = "Data7";
        public static final String DATA8 = "Data8";
        public static final String DATA9 = "Data9";
        public static final String DATA10 = "Data10";
        public static final String DATA11 = "Data11";
        public static final String DATA12 = "Data12";
        public static final String DATA13 = "Data13";
        /**
         * The sync column strings are lower case with underscores, unlike the other columns; there
         * are four of them, matching NUMBER_OF_SYNC_DATA.
         */
        public static final String DATA_SYNC1 = "data_sync1";
        public static final String DATA_SYNC2 = "data_sync2";
        public static final String DATA_SYNC3 = "data_sync3";
        public static final String DATA_SYNC4 = "data_sync4";
    }

    /**
     * DATA_NAME maps to the plain string Name and DATA_VALUE to Value, so these constant names do
     * not match their column strings.
     */
    public static final class SETTING_TABLE {
        public static final String DATA_TYPE = "DataType";
        public static final String DATA_ID = "DataID";
        public static final String DATA_NAME = "Name";
        public static final String DATA_VALUE = "Value";
        public static final String DATA_EXT1 = "EXT1";
        public static final String DATA_EXT2 = "EXT2";
    }

    public static final class PICASA_SYNC_TABLE {
        public static final String RECORD_ID = "RecordID";
        public static final String SIDE = "Side";
        public static final String ALBUM_ID = "AlbumID";
        public static final String PHOTO_ID = "PhotoID";
        public static final String SELF_LINK = "SelfLink";
        public static final String CARD_ID = "CardID";
        public static final String EXT1 = "Ext1";
        public static final String EXT2 = "Ext2";
    }

    public static final class GOOGLE_GROUP_SYNC_TABLE {
        public static final String RECORD_ID = "RecordID";
        public static final String E_TAG = "ETag";
        public static final String STATUS = "Status";
        public static final String ACTION = "Action";
        public static final String MODIFIED_TIME = "ModifiedTime";
        public static final String GROUP_ID = "GroupID";
        public static final String GOOGLE_ID = "GoogleID";
        public static final String EXT1 = "Ext1";
        public static final String EXT2 = "Ext2";
    }

    /**
     * GoogleID, ETag, Status, Action and ModifiedTime also appear in the group sync table. This
     * table adds separate ETag columns for the front card, the rear card and the contact photo.
     */
    public static final class GOOGLE_CONTACTS_SYNC_TABLE {
        public static final String RECORD_ID = "RecordID";
        public static final String E_TAG = "ETag";
        public static final String FRONT_CARD_E_TAG = "FrontCardETag";
        public static final String REAR_CARD_E_TAG = "RearCardETag";
        public static final String CONTACT_PHOTO_E_TAG = "ContactPhotoETag";
        public static final String STATUS = "Status";
        public static final String ACTION = "Action";
        public static final String MODIFIED_TIME = "ModifiedTime";
        public static final String CARD_ID = "CardID";
        public static final String GOOGLE_ID = "GoogleID";
        public static final String CONTACTS_RAW_ID = "ContactsRawId";
        public static final String EXT1 = "Ext1";
        public static final String EXT2 = "Ext2";
    }

    /**
     * The date column is CreateDate here, while the card table uses CreateTime.
     */
    public static final class NOTIFY_TABLE {
        public static final String NOTIFY_ID = "NotifyID";
        public static final String CARD_ID = "CardID";
        public static final String TYPE = "Type";
        public static final String FIELD_VALUE = "FieldValue";
        public static final String EXT1 = "Ext1";
        public static final String EXT2 = "Ext2";
        public static final String CREATE_DATE = "CreateDate";
    }

    public static final class FAVORITES_TABLE {
        public static final String CARD_ID = "CardID";
        public static final String PREF_ACTION = "PrefAction";
        public static final String ORDER = "FavoritesOrder";
        public static final String EXT1 = "Ext1";
        public static final String EXT2 = "Ext2";
    }

    /**
     * The class name matches TABLE_NAME.MAPPING_TABLE. GoogleId here ends in a lower-case d,
     * unlike GoogleID in both sync tables.
     */
    public static final class Mapping_Table {
        public static final String GOOGLE_ID = "GoogleId";
        public static final String CARD_ID = "CardID";
        public static final String TARGET_GOOGLE = "TargetGoogle";
        public static final String RAW_ID = "RawId";
    }

}
