package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TimeZone;

public class Card extends DatabaseBase {

	/**
	 * Returns the cards of cardList, in cardList's order, that have any field value or Data1 to
	 * Data9 column containing either the search text or its pinyin form. An empty or null search
	 * gives an empty list without touching the database.
	 */
	public static ArrayList<CardModel> querySearchedCardList(String search,String searchPinyin,LinkedList<CardModel> cardList){
		ArrayList<CardModel> result = new ArrayList<CardModel>();
		ArrayList<String> cardIDs = new ArrayList<String>();
		if (mSQL != null && search != null && search.length() > 0){
			String query = "SELECT DISTINCT CardID FROM WCCardField";
			query += " WHERE (FieldValue LIKE ? OR FieldValue LIKE ?";
			query += " OR Data1 LIKE ? OR Data1 LIKE ?";
			query += " OR Data2 LIKE ? OR Data2 LIKE ?";
			query += " OR Data3 LIKE ? OR Data3 LIKE ?";
			query += " OR Data4 LIKE ? OR Data4 LIKE ?";
			query += " OR Data5 LIKE ? OR Data5 LIKE ?";
			query += " OR Data6 LIKE ? OR Data6 LIKE ?";
			query += " OR Data7 LIKE ? OR Data7 LIKE ?";
			query += " OR Data8 LIKE ? OR Data8 LIKE ?";
			query += " OR Data9 LIKE ? OR Data9 LIKE ?)";
			// The twenty arguments must match the twenty placeholders in order: each column is
			// tested first against the search text, then against the pinyin text.
			Cursor cursor = mSQL.rawQuery(query, new String[] { "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%"});
			if (cursor != null){
				while (cursor.moveToNext()) {
					cardIDs.add(cursor.getString(cursor.getColumnIndex("CardID")));
				}
				cursor.close();
			}
			// Filtering the caller's list keeps only cards it already holds, so a matching row
			// whose card is not in cardList is dropped.
			for(CardModel cardModel:cardList){
				if(cardIDs.contains(cardModel.mID)){
					result.add(cardModel);
				}
			}

		}
		return result;

	}
	
	/**
	 * Same two-text search as above, but rows of FieldType 101 are never matched, and the cards
	 * are loaded from the database in the order their IDs came back rather than taken from a
	 * caller's list.
	 */
	public static ArrayList<CardModel> querySearchedCardList(Context context,String search,String searchPinyin) {
		ArrayList<CardModel> result = new ArrayList<CardModel>();
		ArrayList<String> cardIDs = new ArrayList<String>();
		if (mSQL != null && search != null && search.length() > 0){
			String query = "SELECT DISTINCT CardID FROM WCCardField";
			// This condition sits outside the parenthesised OR group, so it applies to every LIKE
			// test.
			query += " WHERE FieldType!=101";
			query += " AND (FieldValue LIKE ? OR FieldValue LIKE ?";
			query += " OR Data1 LIKE ? OR Data1 LIKE ?";
			query += " OR Data2 LIKE ? OR Data2 LIKE ?";
			query += " OR Data3 LIKE ? OR Data3 LIKE ?";
			query += " OR Data4 LIKE ? OR Data4 LIKE ?";
			query += " OR Data5 LIKE ? OR Data5 LIKE ?";
			query += " OR Data6 LIKE ? OR Data6 LIKE ?";
			query += " OR Data7 LIKE ? OR Data7 LIKE ?";
			query += " OR Data8 LIKE ? OR Data8 LIKE ?";
			query += " OR Data9 LIKE ? OR Data9 LIKE ?)";
			Cursor cursor = mSQL.rawQuery(query, new String[] { "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%", "%"+search+"%","%"+searchPinyin+"%"});
			if (cursor != null){
				while (cursor.moveToNext()) {
					cardIDs.add(cursor.getString(cursor.getColumnIndex("CardID")));
				}
				cursor.close();
			}
			for (String cardID : cardIDs) {
				CardModel temp = querySimpleCard(context, cardID);
				// IDs for which no simple card can be built are skipped rather than added as null.
				if (temp != null) result.add(temp);
			}
		}
		return result;
	}
	
	/**
	 * Single-text variant. The WHERE clause is only a chain of ORs, so it needs no grouping
	 * parentheses.
	 */
	public static ArrayList<CardModel> querySearchedCardList(String search, LinkedList<CardModel> cardList) {
		ArrayList<CardModel> result = new ArrayList<CardModel>();
		ArrayList<String> cardIDs = new ArrayList<String>();
		if (mSQL != null && search != null && search.length() > 0){
			String query = "SELECT DISTINCT CardID FROM WCCardField";
			query += " WHERE FieldValue LIKE ?";
			query += " OR Data1 LIKE ?";
			query += " OR Data2 LIKE ?";
			query += " OR Data3 LIKE ?";
			query += " OR Data4 LIKE ?";
			query += " OR Data5 LIKE ?";
			query += " OR Data6 LIKE ?";
			query += " OR Data7 LIKE ?";
			query += " OR Data8 LIKE ?";
			query += " OR Data9 LIKE ?";
			Cursor cursor = mSQL.rawQuery(query, new String[] { "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%", "%"+search+"%"});
			if (cursor != null){
				while (cursor.moveToNext()) {
					cardIDs.add(cursor.getString(cursor.getColumnIndex("CardID")));
				}
				cursor.close();
			}

			for(CardModel cardModel:cardList){
				if(cardIDs.contains(cardModel.mID)){
					result.add(cardModel);
				}
			}
			
		}
		return result;
	}
	
	/**
	 * Rewrites stored times and section titles for every card in WCCard, reading the table in
	 * pages of 10000 rows. For example, 25000 cards are read at offsets 0, 10000 and 20000.
	 */
	public static void upgradeSimpleCards(Context context) {
		if (mSQL != null){
			long count;
			count = DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(*) FROM WCCard", null);
			int startPos = 0;
			int limit = 10000;
			// Kept across pages so that a card returned on more than one page is updated only
			// once.
			ArrayList<String> cardIDs = new ArrayList<String>();
			while (count > 0 && startPos < count) {
				String query = "SELECT DISTINCT CardID,FirstName,LastName,DisplayCompany";
				query +=  ",FirstNameSectionTitle";
				query +=  ",LastNameSectionTitle";
				query +=  ",CompanySectionTitle";
				query +=  ",CreateTime";
				query +=  ",ModifiedTime";
				query += ",DisplayJobTitle";
				query += " FROM WCCard LIMIT "+startPos+", "+limit;
				Cursor cursor = mSQL.rawQuery(query, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String cardID = getStringByColumnName(cursor, "CardID");
						if (!cardIDs.contains(cardID)) {
							cardIDs.add(cardID);
							String firstName = "";
							String lastName = "";
							String company = "";
							String firstNameSection = "";
							String lastNameSection = "";
							String companySection = "";
							CardModel cardModel = queryCompletedCard(context, cardID);
							ContentValues values = new ContentValues();
							// A card with no creation time takes its modification time, so that
							// CreateTime is still written below.
							if (cardModel.mCreatedTime == null || cardModel.mCreatedTime.length() == 0) {
								cardModel.mCreatedTime = cardModel.mModifiedTime;
							}
							if (cardModel.mCreatedTime != null && cardModel.mCreatedTime.length() > 0) {
								try {
									// Reparses the text as local time and writes it back in the
									// same pattern as UTC. If parsing fails, the old value is kept
									// and still stored.
									cardModel.mCreatedTime = DateTimeUtil.changeDateFormat(cardModel.mCreatedTime,
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getDefault(),
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
								} catch (ParseException e) {
									e.printStackTrace();
								}
								values.put("CreateTime", cardModel.mCreatedTime);
							}
							if (cardModel.mModifiedTime != null && cardModel.mModifiedTime.length() > 0) {
								try {
									cardModel.mModifiedTime = DateTimeUtil.changeDateFormat(cardModel.mModifiedTime,
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getDefault(),
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
								} catch (ParseException e) {
									e.printStackTrace();
								}
								values.put("ModifiedTime", cardModel.mModifiedTime);
							}

							if (cardModel.mRecognizedTime != null && cardModel.mRecognizedTime.length() > 0) {
								try {
									cardModel.mRecognizedTime = DateTimeUtil.changeDateFormat(cardModel.mRecognizedTime,
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getDefault(),
											"yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
								} catch (ParseException e) {
									e.printStackTrace();
								}
								values.put("RecognizedTime", cardModel.mRecognizedTime);
							}
						
							// Section titles are rebuilt only when a name or company is present
							// and its stored title is shorter than 6 characters. Once any one
							// qualifies, all present names get new titles.
							if(StringUtil.isValid(cardModel.mFirstName) && cardModel.mFirstNameSectionTitle != null && cardModel.mFirstNameSectionTitle.length() < 6
									||	StringUtil.isValid(cardModel.mLastName) && cardModel.mLastNameSectionTitle != null && cardModel.mLastNameSectionTitle.length() < 6
									||	StringUtil.isValid(cardModel.mDisplayCompany) && cardModel.mCompanySectionTitle != null && cardModel.mCompanySectionTitle.length() < 6
							){
								if (StringUtil.isValid(cardModel.mFirstName)) {
									firstName = cardModel.mFirstName;
									firstNameSection = CardModelManager.getPhoneticSection(context, firstName.toCharArray(), '\uffff');
									values.put("FirstNameSectionTitle", StringUtil.filterNull(firstNameSection));
								}
								if (StringUtil.isValid(cardModel.mLastName)) {
									lastName = cardModel.mLastName;
									lastNameSection = CardModelManager.getPhoneticSection(context, lastName.toCharArray(), '\uffff');
									values.put("LastNameSectionTitle", StringUtil.filterNull(lastNameSection));
								}
								if (StringUtil.isValid(cardModel.mDisplayCompany)){
									// The company is trimmed before its phonetic section is taken,
									// so the title follows the trimmed text.
									company = CardModelManager.getTrimCompany(cardModel.mDisplayCompany);
									companySection = CardModelManager.getPhoneticSection(context, company.toCharArray(), '\uffff');
									values.put("CompanySectionTitle", StringUtil.filterNull(companySection));
								}	
							}
												
							// field type 3 holds the job title, its text is in mData[6]
							if(cardModel.mNormalizedFields.get(3).size()>0){
								values.put("DisplayJobTitle", StringUtil.filterNull(cardModel.mNormalizedFields.get(3).get(0).mData[6]));
							}
							
							// Skips the write when nothing changed, because an update with empty
							// values would fail.
							if (values.size() > 0) mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
						}
					}
					cursor.close();
				}
				// The loop stops once the offset reaches the row count taken before the loop.
				startPos += limit;
			}
		}
	}
	
	/**
	 * Writes the display address of a card from its FieldType 3 rows and returns a model holding
	 * only the written values. The row marked main is preferred, then the first row. With no such
	 * row, the address is cleared.
	 */
	public static CardModel updateDisplayAddressByAddressField(String cardID) {
		CardModel cardModel = new CardModel();
		if (mSQL != null) {
			String query = "SELECT * FROM WCCardField WHERE CardID=? AND FieldType='3'";
			Cursor cursor = mSQL.rawQuery(query, new String[] { String.valueOf(cardID) });
			if (cursor != null) {
				CardFieldModel mainField = null;
				CardFieldModel firstField = null;
				if(cursor.moveToFirst()){
					firstField = queryField(cursor);
					// If the first row is not main, the search goes on from the second row. The
					// first row is kept as the fallback.
					if(firstField!=null && firstField.mIsMain){
						mainField = firstField;
					}else{
						while(cursor.moveToNext()){
							if(cursor.getInt(cursor.getColumnIndex("MainField"))>0){
								mainField = queryField(cursor);
								break;
							}
						}
					}
				}
				cursor.close();

				ContentValues values = new ContentValues();
				if(mainField!=null){
					cardModel.mDisplayAddress = StringUtil.filterNull(CardModelManager.getMapSearchableAddress(mainField.mData));
					cardModel.mDisplayGPS = String.valueOf(0);
					cardModel.mReserved1 = String.valueOf(0);
					cardModel.mReserved2 = String.valueOf(0); 
					// Reserved2 gets the country code only when both the address and the code are
					// valid, and stays "0" otherwise.
					String countryCode = mainField.mData[5];
					if(StringUtil.isValid(cardModel.mDisplayAddress) && StringUtil.isValid(countryCode)){
						cardModel.mReserved2 = countryCode;
					}
					values.put("DisplayAddress", cardModel.mDisplayAddress);
					values.put("DisplayGPS", cardModel.mDisplayGPS);
					values.put("Reserved1", cardModel.mReserved1);
					values.put("Reserved2", cardModel.mReserved2);
					mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
				}else{
					// With no main row, the first row supplies the address under the same rules.
					if(firstField!=null){
						cardModel.mDisplayAddress = StringUtil.filterNull(CardModelManager.getMapSearchableAddress(firstField.mData));
						cardModel.mDisplayGPS = String.valueOf(0);
						cardModel.mReserved1 = String.valueOf(0);
					cardModel.mReserved2 = String.valueOf(0); 
					String countryCode = firstField.mData[5];
					if(StringUtil.isValid(cardModel.mDisplayAddress) && StringUtil.isValid(countryCode)){
						cardModel.mReserved2 = countryCode;
					}
						values.put("DisplayAddress", cardModel.mDisplayAddress);
						values.put("DisplayGPS", cardModel.mDisplayGPS);
						values.put("Reserved1", cardModel.mReserved1);
						values.put("Reserved2", cardModel.mReserved2);
						mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
					}else{
						// No address rows at all, so the stored address is reset to empty and the
						// other three columns to "0".
						cardModel.mDisplayAddress = "";
						cardModel.mDisplayGPS = String.valueOf(0);
						cardModel.mReserved1 = String.valueOf(0);
						cardModel.mReserved2 = String.valueOf(0); 
						values.put("DisplayAddress", cardModel.mDisplayAddress);
						values.put("DisplayGPS", cardModel.mDisplayGPS);
						values.put("Reserved1", cardModel.mReserved1);
						values.put("Reserved2", cardModel.mReserved2);
						mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
					}
				}
			}
		}
		return cardModel;
	}
	
	/**
	 * CreateTime is matched as a substring, so a partial date such as a year-month prefix matches
	 * every card whose time contains it.
	 */
	public static ArrayList<CardModel> querySimpleCardByCreateTime(
			Context context, String date) {
		ArrayList<CardModel> result = new ArrayList<CardModel>();
        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
    		String query = "SELECT DISTINCT CardID FROM WCCard";
    		query += " WHERE CreateTime LIKE ?";
    		
    		Cursor cursor = mSQL.rawQuery(query, new String[] { "%"+date+"%" });
    		if (cursor != null){
    			while (cursor.moveToNext()) {
    				result.add(querySimpleCard(context, getStringByColumnName(cursor, "CardID")));
    			}
    			cursor.close();
    		}
        }
        return result;
	}
	
	/**
	 * Field rows of the given type whose value contains date, excluding subtype 1003. fieldType is
	 * put into the SQL text as a number, while date is bound as a parameter.
	 */
	public static ArrayList<CardFieldModel> queryFieldByDate(Context context, int fieldType, String date) {
		ArrayList<CardFieldModel> result = new ArrayList<CardFieldModel>();
        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
    		String query = "SELECT * FROM WCCardField";
    		query += " WHERE FieldType="+fieldType;
    		query += " AND FieldSubtype<>1003";
    		query += " AND FieldValue LIKE ?";
    		
    		Cursor cursor = mSQL.rawQuery(query, new String[] { "%"+date+"%" });
    		if (cursor != null){
    			while (cursor.moveToNext()) {
    				result.add(queryField(cursor));
    			}
    			cursor.close();
    		}
        }
        return result;
	}
	
	/**
	 * Collects the card IDs of FieldType 102 rows whose first data value equals "[ppext2]",
	 * ignoring case. A card appears once for each matching row.
	 */
	public static ArrayList<String> queryFieldByExt2(Context context) {
		ArrayList<String> result = new ArrayList<String>();
        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
    		String query = "SELECT * FROM WCCardField";
    		query += " WHERE FieldType=102";
    		
    		Cursor cursor = mSQL.rawQuery(query, null);
    		if (cursor != null){
    			while (cursor.moveToNext()) {
    				if(queryField(cursor).mData[0].compareToIgnoreCase("[ppext2]")==0)
        				result.add(queryField(cursor).mCardID);

    			}
    			cursor.close();
    		}
        }
        return result;
	}
	
	/**
	 * Counts by loading every WCCard row into a cursor. Returns 0 when the database cannot be
	 * opened.
	 */
	public static int queryCardCount(Context context) {

        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
    		String query = "SELECT * FROM WCCard";
    		
    		Cursor cursor = mSQL.rawQuery(query, null);
    		if (cursor != null){
    			int count = cursor.getCount();
    			cursor.close();
    			return count;
    		}
        }
        return 0;
	}
	
    /**
     * True only when at least one sync row already holds this raw contact ID.
     */
    public static boolean checkRawIdExist(String rawId, Context context) {
        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
            String query = "SELECT * FROM GoogleContactSync WHERE ContactsRawId=?";
            Cursor cursor = mSQL.rawQuery(query, new String[] { String.valueOf(rawId) });
            if (cursor != null){
            	if (cursor.getCount() > 0) {
            		Log.v("devtest", "find same id:"+rawId);
            		cursor.close();
            		return true;
            	}
    	    	cursor.close();
            }
        }
		return false;
    }
    
    public static void updateRawId(int rawId,String cardID, Context context) {
        if (mSQL == null) openDatabase(context);
        if (mSQL != null){
        	ContentValues values = new ContentValues();
            // The ID is stored as text, matching how checkRawIdExist binds it.
            values.put("ContactsRawId", String.valueOf(rawId));
            // Only updates existing sync rows for the card. If the card has no row, nothing is
            // inserted.
            mSQL.update("GoogleContactSync", values, "CardID=?", new String[] { String.valueOf(cardID) });
        }
	}
    
}
