/*
 * Defines the SQLite schema for a card database as SQL string constants and applies it through the
 * platform's open-helper callbacks. onCreate runs every CREATE statement on a new database.
 * onUpgrade runs, in order, each step whose version threshold is above the stored version, so a
 * database from any earlier version reaches DATABASE_VERSION. The same constants serve both paths,
 * so a fresh install and an upgraded database should end with the same tables and columns.
 */
package com.zenvetia.bcr.worldcard.models.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public   class DBHelper extends SQLiteOpenHelper 
{
    private static final String TAG = "DBHelper";
    /**
     * Stored in the database file and compared on open; a change here needs a matching step in
     * onUpgrade and matching CREATE text, or fresh and upgraded databases will differ.
     */
    public static final int DATABASE_VERSION     = 9;
    public static final String DATABASE_NAME     = "worldcard.sqlite";
    public static final String DATABASE_NAME_TMP = "worldcard_tmp.sqlite";
     
    /**
     * The columns from LastAction to Reserved2 are the ones the version 5 step adds with ALTER
     * TABLE; new installs get them directly from this statement.
     */
    private static final String CREATE_CARD_TABLE = 
    	"CREATE TABLE WCCard ("
    	+ "RecordID INTEGER UNIQUE PRIMARY KEY,"
        + "CardID TEXT,"
    	+ "GroupID INTEGER,"
    	+ "DisplayName TEXT,"
    	+ "FirstName TEXT,"
    	+ "LastName TEXT,"
    	+ "DisplayCompany TEXT,"
        + "DisplayAddress TEXT,"
    	+ "DisplayGPS TEXT,"

    	+ "FirstNameSectionTitle TEXT,"
    	+ "LastNameSectionTitle TEXT,"
    	+ "CompanySectionTitle TEXT,"
    	
        + "CreateTime TEXT,"
        + "ModifiedTime TEXT,"
        + "RecognizedTime TEXT,"

        + "FrontRecogLang INTEGER,"
        + "RearRecogLang INTEGER,"

        + "LastAction INTEGER,"
        + "LastActionTime TEXT,"
        + "DisplayJobTitle TEXT,"
        + "RawContactID TEXT,"

        + "Reserved1 TEXT,"
        + "Reserved2 TEXT"

    	+ ");";
    
    /**
     * Holds 26 columns: eight field columns, Data1 to Data13, ValueType and four data_sync
     * columns. The version 6 rebuild copies rows by position with SELECT *, so this column list
     * and the temporary table's list must stay identical in count and order.
     */
    private static final String CREATE_CARD_FIELD_TABLE = 
    	"CREATE TABLE WCCardField ("
        + "CardID TEXT,"
    	+ "FieldID INTEGER,"
    	+ "FieldSource INTEGER,"
    	+ "FieldType INTEGER,"
    	+ "FieldSubtype INTEGER,"
        + "FieldOrder INTEGER,"
        + "MainField BOOLEAN ,"
    	+ "FieldValue TEXT,"
        
        + "Data1 TEXT,"
        + "Data2 TEXT,"
        + "Data3 TEXT,"
        + "Data4 TEXT,"
        + "Data5 TEXT,"
        
        + "Data6 TEXT,"
        + "Data7 TEXT,"
        + "Data8 TEXT,"
        + "Data9 TEXT,"
        + "Data10 TEXT,"

        + "Data11 TEXT,"
        + "Data12 TEXT,"
    	+ "Data13 TEXT,"
        + "ValueType INTEGER,"
        + "data_sync1 TEXT,"

        + "data_sync2 TEXT,"
        + "data_sync3 TEXT,"
        + "data_sync4 TEXT"

    	+ ");";
    
    /**
     * Exists only during the version 6 upgrade step, where it is filled from WCCardField and then
     * renamed over it.
     */
    private static final String CREATE_CARD_FIELD_TMP_TABLE = 
        	"CREATE TABLE WCCardField_tmp ("
            + "CardID TEXT,"
        	+ "FieldID INTEGER,"
        	+ "FieldSource INTEGER,"
        	+ "FieldType INTEGER,"
        	+ "FieldSubtype INTEGER,"
            + "FieldOrder INTEGER,"
            + "MainField BOOLEAN ,"
        	+ "FieldValue TEXT,"
            
            + "Data1 TEXT,"
            + "Data2 TEXT,"
            + "Data3 TEXT,"
            + "Data4 TEXT,"
            + "Data5 TEXT,"
            
            + "Data6 TEXT,"
            + "Data7 TEXT,"
            + "Data8 TEXT,"
            + "Data9 TEXT,"
            + "Data10 TEXT,"

            + "Data11 TEXT,"
            + "Data12 TEXT,"
        	+ "Data13 TEXT,"
            + "ValueType INTEGER,"
            + "data_sync1 TEXT,"

            + "data_sync2 TEXT,"
            + "data_sync3 TEXT,"
            + "data_sync4 TEXT"

        	+ ");";

    /**
     * GroupName is UNIQUE, so inserting a second group with the same name raises a constraint
     * error. GroupNameExt and GroupOrder come from the version 4 and 5 steps for older databases.
     */
    private static final String CREATE_GROUP_TABLE =
    	"CREATE TABLE WCGroup ("
    	+ "GroupID INTEGER UNIQUE PRIMARY KEY,"
    	+ "GroupName TEXT UNIQUE,"
        + "GroupNameExt TEXT,"
        + "GroupOrder INTEGER"
    	+ ");";
    
    /**
     * CardID is the leading column, so lookups by CardID alone, as well as by CardID with GroupID,
     * can use this index.
     */
    private static final String CREATE_CARD_INDEX = "CREATE INDEX idx_WCCard ON WCCard(CardID, GroupID);";
    private static final String CREATE_CARD_FIELD_INDEX = "CREATE INDEX idx_WCCardField ON WCCardField(CardID, FieldID);";
    
    
    private static final String CREATE_BATCH_CARD_TABLE =
    	"CREATE TABLE WCCard_Batch ("
    	+ "RecordID INTEGER UNIQUE PRIMARY KEY,"
    	+ "CardID TEXT,"
    	+ "Status INTEGER,"
        + "Angle INTEGER, "
        + "ZoomSize INTEGER,"
        + "Language INTEGER,"
        + "ImageProcess INTEGER,"
        + "GroupID INTEGER,"
    	+ "Data1 TEXT,"
    	+ "Data2 TEXT,"
    	+ "Data3 TEXT"
    	+ ");";
    
    /**
     * Unlike WCCardField, FieldID here is the primary key, so each row has its own distinct
     * FieldID.
     */
    private static final String CREATE_BATCH_CARD_FIELD_TABLE = 
    	"CREATE TABLE WCCardField_Batch ("
    	+ "FieldID INTEGER UNIQUE PRIMARY KEY,"
        + "CardID TEXT,"
        + "data_sync1 TEXT,"
        + "Left INTEGER,"
        + "Top INTEGER,"
        + "Right INTEGER,"
        + "Bottom INTEGER,"
        + "Data1 TEXT,"
        + "Data2 TEXT,"
        + "Data3 TEXT"
    	+ ");";
    
    /**
     * ContactsRawId is the column the version 8 step adds to tables that existed before that
     * version.
     */
    public static final String CREATE_CONTACT_SYNC_TABLE = "CREATE TABLE GoogleContactSync ("
    	+ "RecordID INTEGER UNIQUE PRIMARY KEY,"
        + "CardID TEXT,"
    	+ "GoogleID TEXT,"
    	+ "ETag TEXT,"
    	+ "ModifiedTime TEXT,"
        + "Status INTEGER,"
        + "Action INTEGER,"
        + "Ext1 TEXT,"
        + "Ext2 TEXT,"
        + "ContactPhotoETag TEXT,"
        + "FrontCardETag TEXT,"
        + "RearCardETag TEXT,"
        + "ContactsRawId TEXT"
    	+ ");";
    
    public static final String CREATE_GROUP_SYNC_TABLE = "CREATE TABLE GoogleGroupSync ("
    	+ "RecordID INTEGER UNIQUE PRIMARY KEY,"
    	+ "GroupID TEXT,"
    	+ "GoogleID TEXT,"
    	+ "ETag TEXT,"
    	+ "ModifiedTime TEXT," 
        + "Status INTEGER,"
        + "Action INTEGER,"
        + "Ext1 TEXT,"
        + "Ext2 TEXT"
    	+ ");";
    
    public static final String CREATE_PICASA_SYNC_TABLE = "CREATE TABLE PicasaSync ("
    	+ "RecordID INTEGER UNIQUE PRIMARY KEY,"
    	+ "CardID TEXT,"
    	+ "AlbumID TEXT,"
    	+ "PhotoID TEXT,"
    	+ "SelfLink TEXT,"
    	+ "Side INTEGER,"
    	+ "Ext1 TEXT,"
    	+ "Ext2 TEXT"
    	+ ");";
    
    public static final String CREATE_SETTING_TABLE = "CREATE TABLE Setting ("
    	+ "DataID INTEGER UNIQUE PRIMARY KEY,"
    	+ "DataType INTEGER,"
    	+ "Name TEXT,"
    	+ "Value INTEGER,"
    	+ "EXT1 TEXT,"
    	+ "EXT2 TEXT"
    	+ ");";
    
    public static final String CREATE_FAVORITES_TABLE = "CREATE TABLE Favorites ("
    	+ "CardID TEXT,"
    	+ "FavoritesOrder INTEGER,"
    	+ "PrefAction INTEGER,"
        + "Ext1 TEXT,"
        + "Ext2 TEXT"
    	+ ");";
    
    public static final String CREATE_NOTIFY_TABLE = "CREATE TABLE Notify ("
        + "NotifyID TEXT,"
        + "CardID TEXT,"
        + "Type INTEGER,"
        + "FieldValue TEXT,"
        + "CreateDate TEXT,"
        + "Ext1 TEXT,"
        + "Ext2 TEXT"
        + ");";
    
    public static final String CREATE_MAPPING_TABLE = "CREATE TABLE Mapping_Table ("
    	+ "CardID TEXT,"
    	+ "GoogleId TEXT,"
    	+ "TargetGoogle TEXT,"
    	+ "RawId TEXT"
    	+ ");";
   
    /**
     * Only records the name and version; the file is opened, and onCreate or onUpgrade invoked,
     * when a readable or writable database is first requested.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An exception from any statement skips all later statements and is only logged, and
        // onCreate still returns normally.
        try{
            db.execSQL(CREATE_CARD_TABLE);
            db.execSQL(CREATE_CARD_FIELD_TABLE);
            db.execSQL(CREATE_GROUP_TABLE);
            // Indexes are created after their tables, since CREATE INDEX needs the table to exist.
            db.execSQL(CREATE_CARD_INDEX);
            db.execSQL(CREATE_CARD_FIELD_INDEX);
            db.execSQL(CREATE_BATCH_CARD_TABLE);
            db.execSQL(CREATE_BATCH_CARD_FIELD_TABLE);
            db.execSQL(CREATE_CONTACT_SYNC_TABLE);
            db.execSQL(CREATE_GROUP_SYNC_TABLE);
            db.execSQL(CREATE_PICASA_SYNC_TABLE);
            db.execSQL(CREATE_SETTING_TABLE);
            db.execSQL(CREATE_FAVORITES_TABLE);
            db.execSQL(CREATE_NOTIFY_TABLE);
            db.execSQL(CREATE_MAPPING_TABLE);
        }catch(Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, String.format("onUpgrade [%d] [%d] [%s]", oldVersion, newVersion, db));
        if (oldVersion < newVersion) {
            // The checks are separate ifs, not else-if, so steps accumulate: an oldVersion of 4
            // runs the steps for below 5, 6, 7, 8 and 9, in that order.
            if (oldVersion < 2) {
                db.execSQL(CREATE_BATCH_CARD_TABLE);
                db.execSQL(CREATE_BATCH_CARD_FIELD_TABLE);
            }
            // These tables are created from the current constants, so they already contain every
            // column defined here, including ContactsRawId.
            if (oldVersion < 3) {
                db.execSQL(CREATE_CONTACT_SYNC_TABLE);
                db.execSQL(CREATE_GROUP_SYNC_TABLE);
                db.execSQL(CREATE_PICASA_SYNC_TABLE);
                db.execSQL(CREATE_SETTING_TABLE); 
            } 
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE WCGroup ADD GroupNameExt TEXT;");
            }
            if (oldVersion < 5){
                db.execSQL("ALTER TABLE WCCard ADD LastAction INTEGER;");
                db.execSQL("ALTER TABLE WCCard ADD LastActionTime TEXT;");
                db.execSQL("ALTER TABLE WCCard ADD DisplayJobTitle TEXT;");
                db.execSQL("ALTER TABLE WCCard ADD RawContactID TEXT;");
                db.execSQL("ALTER TABLE WCCard ADD Reserved1 TEXT;");
                db.execSQL("ALTER TABLE WCCard ADD Reserved2 TEXT;");
                db.execSQL("ALTER TABLE WCGroup ADD GroupOrder INTEGER;");
                // Favorites is created from its full current definition, so no later step alters
                // it.
                db.execSQL(CREATE_FAVORITES_TABLE); 
            }
            // The rebuild recreates the table from the current definition and keeps its rows.
            if (oldVersion < 6){
                // Rebuild WCCardField through a temporary table
                db.execSQL(CREATE_CARD_FIELD_TMP_TABLE);
                // SELECT * maps columns by position; if the old table has a different column count
                // the insert fails and the upgrade stops here.
                db.execSQL("INSERT INTO WCCardField_tmp SELECT * FROM WCCardField;");
                db.execSQL("DROP TABLE WCCardField;");
                // After the old table is dropped, the rename gives the copied data the original
                // name that all other code uses.
                db.execSQL("ALTER TABLE WCCardField_tmp RENAME TO WCCardField;");
            }
            if(oldVersion < 7){
                db.execSQL(CREATE_NOTIFY_TABLE);
            }
            // The lower bound skips databases that began below version 3: for oldVersion 2, the
            // step above just created GoogleContactSync with ContactsRawId, and adding it again
            // would fail as a duplicate column. For oldVersion 5 the table predates the column, so
            // it is added.
            if(oldVersion >= 3 && oldVersion < 8){
                db.execSQL("ALTER TABLE GoogleContactSync ADD ContactsRawId TEXT;");
            }
            // Runs for every older database, since no earlier step creates Mapping_Table.
            if(oldVersion < 9){
                db.execSQL(CREATE_MAPPING_TABLE);
            }
        }        
    }
}
