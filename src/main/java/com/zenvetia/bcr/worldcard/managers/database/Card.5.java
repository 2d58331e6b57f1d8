package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;

public class Card extends DatabaseBase {

	/**
	 * Returns false only when the database is missing or an insert fails; an existing group counts
	 * as success.
	 */
	public static boolean insertCard(CardModel card, ArrayList<GroupModel> groups) {
		boolean isOK = true;

		if (null != mSQL) {
			// Groups the card already has are read first, so a group in both lists gets no second
			// WCCard row.
			ArrayList<GroupModel> existingGroups = queryGroupsOfCard(card.mID);
			ContentValues cv = new ContentValues();
			cv.put("CardID", card.mID);
			cv.put("DisplayName", card.mDisplayName);
			cv.put("FirstName", card.mFirstName);
			cv.put("LastName", card.mLastName);
			cv.put("DisplayCompany", card.mDisplayCompany);
			cv.put("DisplayAddress", card.mDisplayAddress);
			cv.put("DisplayGPS", card.mDisplayGPS);
			cv.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
			cv.put("LastNameSectionTitle", card.mLastNameSectionTitle);
			cv.put("CompanySectionTitle", card.mCompanySectionTitle);
			cv.put("CreateTime", card.mCreatedTime);
			cv.put("ModifiedTime", card.mModifiedTime);
			cv.put("RecognizedTime", card.mRecognizedTime);
			cv.put("FrontRecogLang", card.mFrontRecognizedLang);
			cv.put("RearRecogLang", card.mRearRecognizedLang);
			cv.put("LastAction", card.mLastAction);
			cv.put("LastActionTime", card.mLastActionTime);
			cv.put("DisplayJobTitle", card.mDisplayJobTitle);
			cv.put("RawContactID", card.mRawContactID);
			cv.put("Reserved1", card.mReserved1);
			cv.put("Reserved2", card.mReserved2);

			// WCCard holds one row per card and group pair, so the same card columns are written
			// once per new group with only GroupID changed. An empty group list writes nothing and
			// still returns true.
			for (GroupModel group : groups) {
				boolean isExist = false;

				for (GroupModel existingGroup : existingGroups) {
					if (group.mID == existingGroup.mID) {
						isExist = true;
						break;
					}
				}

				if (!isExist) {
					cv.put("GroupID", group.mID);
					// A single failed insert makes the result false, but later groups are still
					// tried.
					isOK = (mSQL.insert("WCCard", null, cv) >= 0) && isOK;
				}
			}
		} else {
			isOK = false;
		}

		return isOK;
	}

	public static boolean deleteCard(String cardID) {
		boolean isOK = false;

		if (null != mSQL) {
			// The result is true if either WCCard or Favorites had a row for the card. The batch
			// table deletes do not affect the result.
			isOK = (mSQL.delete("WCCard", "CardID=?", new String[] { String.valueOf(cardID) }) > 0);
			isOK = (mSQL.delete("Favorites", "CardID=?", new String[] { String.valueOf(cardID) }) > 0) || isOK;
			mSQL.delete("WCCardField_Batch", "CardID=?", new String[] { String.valueOf(cardID) });
			mSQL.delete("WCCard_Batch", "CardID=?", new String[] { String.valueOf(cardID) });
		}

		return isOK;
	}

	/**
	 * Each WCCard row for the card gives one GroupModel. A group with no WCGroup row still
	 * appears, with only its ID set.
	 */
	public static ArrayList<GroupModel> queryGroupsOfCard(String cardID) {
		ArrayList<GroupModel> groups = new ArrayList<GroupModel>();

		// Unlike the other methods, this one does not check mSQL before querying.
		Cursor c = mSQL.rawQuery("SELECT * FROM WCCard WHERE CardID=?", new String[] { String.valueOf(cardID) });
		if (null != c) {
			while (c.moveToNext()) {
				GroupModel group = new GroupModel();

				group.mID = c.getInt(c.getColumnIndex("GroupID"));

				// Query for group name
				Cursor gc = mSQL.rawQuery("SELECT * FROM WCGroup WHERE GroupID='" + group.mID + "'", null);

				if (gc != null) {
					if (gc.moveToFirst()) {
						group.mName = gc.getString(gc.getColumnIndex("GroupName"));
						group.mNameExt = gc.getString(gc.getColumnIndex("GroupNameExt"));
					}
					gc.close();
				}

				groups.add(group);
			}

			c.close();
		}

		return groups;
	}

	public static void deleteGroupOfCardByGroupID(int groupID) {
		if (null == mSQL) {
			return;
		}

		ArrayList<String> CardIDs = new ArrayList<String>();

		Cursor c = mSQL.rawQuery("SELECT * FROM " + "WCCard" + " WHERE " + "GroupID="
				+ groupID, null);

		if (null != c) {
			while (c.moveToNext()) {
				CardIDs.add(c.getString(c.getColumnIndex("CardID")));
			}

			c.close();
		}

		for (String CardID : CardIDs) {
			Cursor cc = mSQL.rawQuery("SELECT * FROM " + "WCCard" + " WHERE " + "CardID=?",
					new String[] { String.valueOf(CardID) });

			if (cc != null) {
				int groupCount = 0;
				boolean hasMoreThanOneGroup = false;

				while (cc.moveToNext()) {
					int gID = getIntByColumnName(cc, "GroupID");

					// Groups 2 and 3 are not counted
					if (gID != 2 && gID != 3) {
						groupCount++;
					}

					if (groupCount > 1) {
						hasMoreThanOneGroup = true;
						break;
					}
				}

				// A card whose only counted group is this one has that row re-pointed to group 100
				// instead of being deleted, so it keeps a WCCard row. Example: rows for groups 2,
				// 5 give a count of 1 and the row for 5 becomes 100.
				if (groupCount == 1) {						// Move cards with only one group to group 100.
					ContentValues cv = new ContentValues();
					cv.put("GroupID", 100);

					mSQL.update("WCCard", cv, "CardID=? AND " + "GroupID=" + groupID,
							new String[] { String.valueOf(CardID) });
				} else if (hasMoreThanOneGroup) {			// Remove all rows of this group.
					// When the card still has another counted group, the rows for this group are
					// deleted rather than moved, so the card stays reachable through its other
					// groups.
					mSQL.delete("WCCard", "GroupID='" + groupID + "'", null);
				}

				cc.close();
			}
		}
	}

	public static boolean deleteGroupOfCard(String cardID, int groupID) {
		boolean isOK = false;

		if (null != mSQL) {
			isOK = (mSQL.delete("WCCard", "CardID=? AND GroupID='" + groupID + "'",
					new String[] { String.valueOf(cardID) }) > 0);

			// Favorites is kept apart from group 2, so leaving that group also clears the
			// Favorites row. The result is true if either delete removed something.
			if (groupID == 2) {		// Remove from Favorites record when deleting from group 2
				isOK = (mSQL.delete("Favorites", "CardID=?", new String[] { String.valueOf(cardID) }) > 0) || isOK;
			}
		}

		return isOK;
	}

	public static boolean updateGroupsOfCard(CardModel card, ArrayList<GroupModel> groups) {
		boolean isOK = true;

		if (null != mSQL) {
			// All of the card's group rows are removed before re-inserting, so the card ends with
			// exactly the given groups. With an empty list the card has no WCCard rows left.
			isOK = (mSQL.delete("WCCard", "CardID=?", new String[] { String.valueOf(card.mID) }) > 0);
			for (GroupModel group : groups) {
				if (!insertCard(card, group.mID)) {
					isOK = false;
				}
			}
		} else {
			isOK = false;
		}

		return isOK;
	}

	/**
	 * Reads one WCCardField row at the cursor's current position and does not move the cursor.
	 * FieldValue and Data1 to Data13 are passed through StringUtil.filterNull, but the sync
	 * columns are left as read.
	 */
	private static CardFieldModel queryField(Cursor fc) {
		CardFieldModel field = new CardFieldModel();

		field.mCardID = fc.getString(fc.getColumnIndex("CardID"));
		field.mID = fc.getInt(fc.getColumnIndex("FieldID"));
		field.mSource = fc.getInt(fc.getColumnIndex("FieldSource"));
		field.mType = fc.getInt(fc.getColumnIndex("FieldType"));
		field.mSubtype = fc.getInt(fc.getColumnIndex("FieldSubtype"));
		field.mOrder = fc.getInt(fc.getColumnIndex("FieldOrder"));
		field.mIsMain = (0 < fc.getInt(fc.getColumnIndex("MainField")));
		field.mValue = fc.getString(fc.getColumnIndex("FieldValue"));
		field.mData[0] = fc.getString(fc.getColumnIndex("Data1"));
		field.mData[1] = fc.getString(fc.getColumnIndex("Data2"));
		field.mData[2] = fc.getString(fc.getColumnIndex("Data3"));
		field.mData[3] = fc.getString(fc.getColumnIndex("Data4"));
		field.mData[4] = fc.getString(fc.getColumnIndex("Data5"));
		field.mData[5] = fc.getString(fc.getColumnIndex("Data6"));
		field.mData[6] = fc.getString(fc.getColumnIndex("Data7"));
		field.mData[7] = fc.getString(fc.getColumnIndex("Data8"));
		field.mData[8] = fc.getString(fc.getColumnIndex("Data9"));
		field.mData[9] = fc.getString(fc.getColumnIndex("Data10"));
		field.mData[10] = fc.getString(fc.getColumnIndex("Data11"));
		field.mData[11] = fc.getString(fc.getColumnIndex("Data12"));
		field.mData[12] = fc.getString(fc.getColumnIndex("Data13"));
		field.mValueType = fc.getInt(fc.getColumnIndex("ValueType"));
		field.mSyncData[0] = fc.getString(fc.getColumnIndex("data_sync1"));
		field.mSyncData[1] = fc.getString(fc.getColumnIndex("data_sync2"));
		field.mSyncData[2] = fc.getString(fc.getColumnIndex("data_sync3"));
		field.mSyncData[3] = fc.getString(fc.getColumnIndex("data_sync4"));

		field.mValue = StringUtil.filterNull(field.mValue);

		// 13 matches the Data1 to Data13 columns read above.
		for (int i = 0; i < 13; i++) {
			field.mData[i] = StringUtil.filterNull(field.mData[i]);
		}

		return field;
	}

	/**
	 * Returns the first usable type 6 value, or "" when none is found. Only Priority 2 is handled;
	 * any other value returns "".
	 */
	public static String queryActionFieldValuesByPriority(
			Context context, String CardID, int Priority, int... Subtypes) {
		String resultActionValue = "";

		if (null != mSQL) {
			Cursor fc = mSQL.rawQuery("SELECT * FROM " + "WCCardField" + " WHERE " + "CardID=? AND "
					+ "FieldType='6'", new String[] { String.valueOf(CardID) });

			if (fc != null) {
				ArrayList<CardFieldModel> CardFields = new ArrayList<CardFieldModel>();

				while (fc.moveToNext()) {
					CardFields.add(queryField(fc));
				}
				fc.close();

				// Get action field value by priority
				if (Priority == 2) {
					if (null != Subtypes && Subtypes.length > 0) {
						// Subtypes are tried in the order given, so the caller's order sets the
						// priority. The first subtype with a usable value wins.
						for (int subtype : Subtypes) {
							if (!StringUtil.isValid(resultActionValue)) {
								for (CardFieldModel field : CardFields) {
									if (field.mSubtype == subtype && StringUtil.isValid(field.mValue)) {
										if (field.mSubtype != 608 &&
												field.mSubtype != 607 &&
												field.mSubtype != 606 &&
												!ActionManager.hasPhoneExtension(field.mValue)) {
											// Skip subtypes 606 to 608 and values with an extension
											resultActionValue = field.mValue;
											break;
										}
									}
								}
							}
						}
					} else {
						// With no subtypes given, the first usable value in table order is taken.
						for (CardFieldModel field : CardFields) {
							if (StringUtil.isValid(field.mValue)) {
								if (field.mSubtype != 608 &&
										field.mSubtype != 607 &&
										field.mSubtype != 606 &&
										!ActionManager.hasPhoneExtension(field.mValue)) {
									resultActionValue = field.mValue;
									break;
								}
							}
						}
					}
				}
			}
		}

		return resultActionValue;
	}

	/**
	 * Joins the card's values of the given FieldType with newlines. Unhandled types return "".
	 */
	public static String queryFieldValuesByPriorityToString(
			Context context, String CardID, boolean withPrefix, int Type, int... Subtypes) {
		String resultValues = "";

		if (null != mSQL) {
			Cursor fc = mSQL.rawQuery("SELECT * FROM " + "WCCardField" + " WHERE " + "CardID=? AND "
					+ "FieldType='" + Type + "'", new String[] { String.valueOf(CardID) });

			if (fc != null) {
				ArrayList<CardFieldModel> CardFields = new ArrayList<CardFieldModel>();

				while (fc.moveToNext()) {
					CardFields.add(queryField(fc));
				}
				fc.close();

				switch (Type) {
					case 1:
						for (CardFieldModel field : CardFields) {
							if (StringUtil.isValid(resultValues)) {
								resultValues += ("\n");
							}

							resultValues += CardModelManager.getCombinedFullName(
									context,
									field.mData[1],
									field.mData[2],
									field.mData[3]);
						}
						break;

					case 2: {
						ArrayList<CardFieldModel> type4Fields = new ArrayList<CardFieldModel>();
						Cursor fc4 = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='4'",
								new String[] { String.valueOf(CardID) });

						if (fc4 != null) {
							while (fc4.moveToNext()) {
								type4Fields.add(queryField(fc4));
							}
							fc4.close();
						}

						ArrayList<CardFieldModel> type5Fields = new ArrayList<CardFieldModel>();
						Cursor fc5 = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='5'",
								new String[] { String.valueOf(CardID) });

						if (fc5 != null) {
							while (fc5.moveToNext()) {
								type5Fields.add(queryField(fc5));
							}
							fc5.close();
						}

						// Join the values of types 2, 4 and 5 row by row
						int count = Math.min(CardFields.size(), Math.min(type4Fields.size(), type5Fields.size()));

						for (int i = 0; i < count; i++) {
							for (CardFieldModel field : new CardFieldModel[] {
									CardFields.get(i), type4Fields.get(i), type5Fields.get(i) }) {
								if (StringUtil.isValid(field.mValue)) {
									if (StringUtil.isValid(resultValues)) {
										resultValues += ("\n");
									}
									resultValues += field.mValue;
								}
							}
						}
						break;
					}

					case 3:
						for (CardFieldModel field : CardFields) {
							if (StringUtil.isValid(resultValues)) {
								resultValues += ("\n");
							}

							String country = field.mData[4];
							String countryCode = field.mData[5];

							// The country name is filled in from its code only when the name is
							// empty. Rear-side fields use the rear recognition language and others
							// the front one. The language stays -1 when it is not set.
							if (!StringUtil.isValid(country) && StringUtil.isValid(countryCode)) {
								CardModel card = querySimpleCard(context, CardID);
								int language = -1;

								if (field.mSource == 2) {
									if (StringUtil.isValid(card.mRearRecognizedLang)) {
										// Integer.valueOf throws NumberFormatException if the
										// stored language is not numeric.
										language = Integer.valueOf(card.mRearRecognizedLang);
									}
								} else {
									if (StringUtil.isValid(card.mFrontRecognizedLang)) {
										language = Integer.valueOf(card.mFrontRecognizedLang);
									}
								}

								field.mData[4] =
										CardModelManager.getCountryNameByCode(
												context, countryCode, language);
							}

							resultValues += CardModelManager.getCombinedFullAddress(field.mData);
						}
						break;

					case 6:
						if (null == Subtypes) {
							for (CardFieldModel field : CardFields) {
								if (StringUtil.isValid(resultValues)) {
									// The prefix goes only after a newline, so the first value
									// never gets "T:" or "F:".
									resultValues += ("\n");

									if (withPrefix) {
										// Subtypes 601 and 602 get "T:", 607 and 608 get "F:"
										switch (field.mSubtype) {
											case 601:
											case 602:
												resultValues += "T:";
												break;
											case 607:
											case 608:
												resultValues += "F:";
												break;
										}
									}
								}

								resultValues += field.mValue;
							}
						} else {
							// Values are grouped by subtype in the order of Subtypes. A subtype
							// listed twice adds its values twice.
							for (int subtype : Subtypes) {
								for (CardFieldModel field : CardFields) {
									if (field.mSubtype == subtype) {
										if (StringUtil.isValid(resultValues)) {
											resultValues += ("\n");

											if (withPrefix) {
												switch (field.mSubtype) {
													case 601:
													case 602:
														resultValues += "T:";
														break;
													case 607:
													case 608:
														resultValues += "F:";
														break;
												}
											}
										}

										resultValues += field.mValue;
									}
								}
							}
						}
						break;

					case 7:
					case 8:
					case 9:
						// An empty array is not null, so passing no subtypes through the varargs
						// gives "" here.
						if (null == Subtypes) {		// If subtype are null, query all records by Type
							for (CardFieldModel field : CardFields) {
								if (StringUtil.isValid(resultValues)) {
									resultValues += ("\n");
								}
								resultValues += field.mValue;
							}
						} else {
							for (int subtype : Subtypes) {
								for (CardFieldModel field : CardFields) {
									if (field.mSubtype == subtype) {
										if (StringUtil.isValid(resultValues)) {
											resultValues += ("\n");
										}
										resultValues += field.mValue;
									}
								}
							}
						}
						break;

					default:
						break;
				}
			}
		}

		return resultValues;
	}

	public static boolean insertField(CardFieldModel field) {
		boolean isOK = false;

		if (null != mSQL) {
			ContentValues cv = new ContentValues();
			cv.clear();
			cv.put("CardID", field.mCardID);
			cv.put("FieldID", field.mID);
			cv.put("FieldSource", field.mSource);
			cv.put("FieldType", field.mType);
			cv.put("FieldSubtype", field.mSubtype);
			cv.put("FieldOrder", field.mOrder);
			cv.put("MainField", field.mIsMain);
			cv.put("FieldValue", field.mValue);
			cv.put("Data1", field.mData[0]);
			cv.put("Data2", field.mData[1]);
			cv.put("Data3", field.mData[2]);
			cv.put("Data4", field.mData[3]);
			cv.put("Data5", field.mData[4]);
			cv.put("Data6", field.mData[5]);
			cv.put("Data7", field.mData[6]);
			cv.put("Data8", field.mData[7]);
			cv.put("Data9", field.mData[8]);
			cv.put("Data10", field.mData[9]);
			cv.put("Data11", field.mData[10]);
			cv.put("Data12", field.mData[11]);
			cv.put("Data13", field.mData[12]);
			cv.put("ValueType", field.mValueType);
			cv.put("data_sync1", field.mSyncData[0]);
			cv.put("data_sync2", field.mSyncData[1]);
			cv.put("data_sync3", field.mSyncData[2]);
			cv.put("data_sync4", field.mSyncData[3]);

			// Unlike insertCard, a row ID of 0 counts as failure here.
			isOK = (mSQL.insert("WCCardField", null, cv) > 0);
		}

		return isOK;
	}

	public static boolean deleteFields(String cardID, int nType) {
		boolean isOK = false;

		if (null != mSQL) {
			isOK = (mSQL.delete("WCCardField", "CardID=? AND FieldType='" + nType + "'",
					new String[] { String.valueOf(cardID) }) > 0);
		}

		return isOK;
	}

	public static boolean deleteHide2Fields(String cardID, int nType) {
		boolean isOK = false;

		if (null != mSQL) {
			// Only fields of the type whose Data1 holds the "[ppext2]" marker are removed; other
			// fields of that type stay.
			isOK = (mSQL.delete("WCCardField", "CardID=? AND FieldType='" + nType +
					"' AND Data1='[ppext2]'", new String[] { String.valueOf(cardID) }) > 0);
		}

		return isOK;
	}

	public static boolean updateFieldsOrder(Context context, String cardID, ArrayList<CardFieldModel> fields) {
		boolean isOK = false;

		// A null or empty list does nothing and returns false.
		if (null != mSQL && null != fields && fields.size() > 0) {
			isOK = true;

			// Update FieldOrder
			for (int i = 0; i < fields.size(); i++) {
				int fieldOrder = i;
				CardFieldModel field = fields.get(i);
				boolean isOK2, isOK3;

				// Update WCCardField table
				if (field.mType == 100) {
					ContentValues cv = new ContentValues();
					cv.put("MainField", i == 0);
					cv.put("FieldOrder", fieldOrder);

					String title = field.mData[10];
					// Quotes are doubled because the title is put straight into the SQL text.
					title = title.replace("'", "''");

					// Type 100 rows are matched by their Data11 title alone, not by card. Rows on
					// other cards with the same title are updated too.
					isOK3 = (mSQL.update("WCCardField", cv, "Data11='" + title + "'", null) > 0);

					if (!isOK3) {
						isOK = false;
					}
				} else {
					ContentValues cv = new ContentValues();
					cv.put("MainField", i == 0);
					cv.put("FieldOrder", fieldOrder);

					isOK2 = (mSQL.update("WCCardField", cv, "FieldID='" + field.mID +
							"' AND CardID=?", new String[] { String.valueOf(field.mCardID) }) > 0);

					if (!isOK2) {
						isOK = false;
					}
				}
			}

			// Update WCCard table
			CardModel card;
			ContentValues cv;

			// Only the first field's type changes the card's display columns. The card's result
			// also depends on every field update above having succeeded.
			switch (fields.get(0).mType) {
				case 1:
					// A blank CardModel is filled from the new main name field, and only the name
					// columns are copied back.
					card = new CardModel();
					updateDisplayNameByNameField(context, card, fields.get(0), true);

					cv = new ContentValues();
					cv.put("DisplayName", card.mDisplayName);
					cv.put("FirstName", card.mFirstName);
					cv.put("LastName", card.mLastName);
					cv.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
					cv.put("LastNameSectionTitle", card.mLastNameSectionTitle);
					cv.put("ModifiedTime",
							DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
									"yyyy-MM-dd'T'HH:mm:ss'Z'"));

					isOK = (mSQL.update("WCCard", cv, "CardID=?", new String[] { String.valueOf(cardID) }) > 0) && isOK;
					break;

				case 3:
					cv = new ContentValues();
					// A new main address resets DisplayGPS to 0 and stores Data6 in Reserved2.
					cv.put("DisplayAddress", CardModelManager.getMapSearchableAddress(fields.get(0).mData));
					cv.put("DisplayGPS", 0);
					cv.put("Reserved1", 0);
					cv.put("Reserved2", fields.get(0).mData[5]);
					cv.put("ModifiedTime",
							DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
									"yyyy-MM-dd'T'HH:mm:ss'Z'"));

					isOK = (mSQL.update("WCCard", cv, "CardID=?", new String[] { String.valueOf(cardID) }) > 0) && isOK;
					break;

				case 100:
					card = new CardModel();
					updateDisplayCompanyByOrganizationField(context, card, fields.get(0));

					cv = new ContentValues();
					cv.put("DisplayCompany", card.mDisplayCompany);
					cv.put("DisplayJobTitle", card.mDisplayJobTitle);
					cv.put("CompanySectionTitle", card.mCompanySectionTitle);
					cv.put("ModifiedTime",
							DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
									"yyyy-MM-dd'T'HH:mm:ss'Z'"));

					isOK = (mSQL.update("WCCard", cv, "CardID=?", new String[] { String.valueOf(cardID) }) > 0) && isOK;
					break;
			}
		}

		return isOK;
	}
}
