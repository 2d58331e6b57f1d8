/*
 * Exports business-card records from the app's own database into the Android contacts provider,
 * either as new raw contacts or as fresh data rows on a raw contact that already exists.
 * exportContactAPI first resolves each card to an existing raw contact, using the card's saved
 * SYNC1 value, its stored raw id or the mapping table. For new contacts it picks the account
 * columns from a device model guessed from Build.MODEL and the installed account types, then hands
 * the card to doExportContact, which appends one Data row per exported field. Operations are
 * applied in batches of MAX_PER_BATCH cards, or sooner once the shared counter notWithYieldAllowed
 * passes 300. After each batch the resulting raw ids are written back to the card table or the
 * mapping table. Both export methods update that static counter, and exportContactAPI resets it at
 * the start of each run and of each batch.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Has only static members; the single piece of mutable state is notWithYieldAllowed, which
 * exportContactAPI and doExportContact both update while one export runs.
 */
public class Contact_IO {
	/**
	 * The column order here must match the positions in GROUP_INDEX, because
	 * getMotoDroidExchangeID, getMotoBlurLocalID and getMotoDefyGroupID read cursor columns by
	 * those fixed indexes; getMotoDroidGroupID reads DELETED by name but ACCOUNT_TYPE and _ID by
	 * index.
	 */
	private static final String[]	GROUP_PROJECTION				= new String[] { ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.DELETED,
			ContactsContract.Groups.TITLE, ContactsContract.Groups._ID, ContactsContract.Groups.SYNC1, ContactsContract.Groups.SYNC3														};
	/**
	 * Label written with TYPE_CUSTOM on address, email and phone rows whose subtype matches no
	 * case, and only for GOOGLE exports; under EXCHANGE such rows are dropped.
	 */
	private static final String		UNKNOW_LABEL									= "Unknow";
	/**
	 * Incremented once per Data row that doExportContact or exportContactAPI builds, including
	 * rows later dropped by a per-type cap, so it can run ahead of the number of rows actually
	 * queued; a value above 300 forces the current batch to be applied.
	 */
	private static int				notWithYieldAllowed								= 0;
	/**
	 * Account-type strings matched against AccountManager accounts and group rows;
	 * getMotoDroidExchangeCount compares MOTO_BLUR_TYPE case-sensitively while the export branch
	 * compares it ignoring case.
	 */
	private static final String		MOTO_BLUR_TYPE					= "com.motorola.blur";
	private static final String		MOTO_DROIDX_EXCHANGE				= "com.motorola.blur.provider.activesync";
	private static final String		MOTO_DROIDX_LOCAL					= "com.motorola.android.buacontactadapter";
	private static final String		MOTO_DROID_TYPE					= "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE";
	/**
	 * SPECIAL_MODEL_TYPE1 is compared with Build.MODEL ignoring case; SPECIAL_MODEL_TYPE2 and
	 * SPECIAL_MODEL_TYPE3 are compared with account types, and TYPE3 is the same string as
	 * MOTO_DROIDX_LOCAL.
	 */
	private static final String		SPECIAL_MODEL_TYPE1					= "DROID PRO";
	private static final String		SPECIAL_MODEL_TYPE2					= "com.motorola.blur.contacts.DEBLUR_ACCOUNT";
	private static final String		SPECIAL_MODEL_TYPE3					= "com.motorola.android.buacontactadapter";
	/**
	 * Chooses the filtering rules in doExportContact: GOOGLE keeps every subtype and adds IM,
	 * birthday and anniversary rows, while EXCHANGE caps rows per type and drops subtypes it has
	 * no case for.
	 */
	private static final class EXPORT_TYPE {
		public static final int	GOOGLE		= 0;
		public static final int	EXCHANGE		= 1;
	}
	/**
	 * Column positions into GROUP_PROJECTION; TITLE and _ID are used by the group lookups, and
	 * SYNC3 and ACCOUNT_NAME are projected but not read through these indexes.
	 */
	private static final class GROUP_INDEX {
		public static final int	ACCOUNT_TYPE	= 0;
		public static final int	ACCOUNT_NAME	= 1;
		public static final int	DELETED	= 2;
		public static final int	TITLE			= 3;
		public static final int	_ID				= 4;
		public static final int	SYNC1			= 5;
		public static final int	SYNC3			= 6;
	}
	/**
	 * Values returned by getDeviceModel; exportContactAPI uses them to decide which account
	 * columns a new raw contact gets.
	 */
	private static final class DEVICE_MODEL_TYPE {
		public static final int	MODEL_GENERAL	= 0;
		public static final int	MODEL_MOTO_DEFY		= 1;
		public static final int	MODEL_MOTO_DROID		= 2;
		public static final int	MODEL_MOTO_DROID_PRO		= 3;
	}

	/**
	 * Used as Message.what for the progress message sent after each successfully applied batch,
	 * with arg1 counting batches from 1.
	 */
	public static int		MESSAGE_CONTACT_STEP_COUNT						= 2000;
	/**
	 * Sizes the four per-batch arrays and ends a batch after this many cards, so a batch index
	 * into those arrays stays below it.
	 */
	private static int				MAX_PER_BATCH		= 100;
	 
	/**
	 * Reads the target account name, type and category id from preferences and delegates with
	 * isPreserve set to true, so device-specific branches may overwrite the stored category id;
	 * isInsert is passed on as the isExchange flag.
	 */
	public static int exportContact(Activity context, ArrayList<String> card_IDs, Handler msgHandler, boolean isInsert) {
		Long targetAccountCategoryID = AppPreferenceManager.getInstance().getTargetAccountCategoryID(context);
		boolean isPreserve = true;
		String targetAccountType = AppPreferenceManager.getInstance().getTargetAccountType(context);
		String targetAccountName = AppPreferenceManager.getInstance().getTargetAccountName(context);
		return exportContactAPI(context, card_IDs, targetAccountName, targetAccountType, targetAccountCategoryID, msgHandler, isInsert,isPreserve);
	}

	
	/**
	 * Returns -1 when the group query is refused or when no batch was applied successfully, 0 once
	 * at least one batch was applied, and -2 when no card could be loaded. With isPreserve true,
	 * some device branches store a category id in preferences. card_IDs is walked twice: once to
	 * count exportable cards and once to export them.
	 */
	public static int exportContactAPI(Activity context, ArrayList<String> card_IDs, String targetAccountName, String targetAccountType, Long targetAccountCategoryID, Handler msgHandler, 
		boolean isExchange, boolean isPreserve) {

		LogUtil.writeToLogFile(context, "exportContactAPI Start\n");
	
		Cursor c;
		try
		{
			// Finds a group titled 'My Contacts' in any account; its id is used as the fallback
			// membership group and in the delete selection for existing contacts.
			c = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups._ID }, ContactsContract.Groups.TITLE + "='My Contacts'", null,
				null);
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
			return -1;
		}
			
		// Stays -1 when no such group exists, and that -1 is then written as the group id of
		// fallback membership rows.
		int MyContactsId = -1;
		if (c.moveToFirst()) {
			// Only the first matching group is used; the id is read as a string and parsed, so a
			// non-numeric value would throw NumberFormatException.
			MyContactsId = Integer.valueOf(c.getString(0)).intValue();
		}
		ArrayList<ContentProviderOperation> ops;
		// Parallel arrays indexed by a card's position in the current batch: rawId holds the index
		// in ops of the card's first operation (its RawContacts insert, used for back references
		// and to read its result URI), cardType holds 1 for new and 2 for existing, sugarRawId the
		// existing raw id, and sugarCardId the card id.
		int rawId[] = new int[MAX_PER_BATCH];
		int cardType[] = new int[MAX_PER_BATCH];
		String sugarRawId[] = new String[MAX_PER_BATCH];
		String sugarCardId[] = new String[MAX_PER_BATCH];
		// Cleared per run, because the counter is static and would otherwise carry over from an
		// earlier export.
		notWithYieldAllowed = 0;

		ops = new ArrayList<ContentProviderOperation>();
		int msgSeq = 1;
		int exportedCardCount = 0;
		int exportedContactCount = 0;
		int exportedCount = 0;
		int msg = -1;
		ContentProviderOperation.Builder builder = null;
		// Counts cards that exist so the loop can recognise the last one and apply the final
		// partial batch; with 250 cards, batches are applied after card 100, card 200 and, because
		// exportableCount equals exportedCount, card 250.
		int exportableCount = 0;
		for (String card_ID : card_IDs) {
			// queryCompletedCard never returns null, so an existing card is always exported.
			if (DBManager.mCard.queryCardExist(card_ID, 1))
				exportableCount++;
		}
		for (String card_ID : card_IDs) {
			// Same existence check as the counting loop, so both loops agree on which cards count
			// toward exportableCount.
			if (DBManager.mCard.queryCardExist(card_ID, 1)) {
				CardModel cardObject = DBManager.mCard.queryCompletedCard(context, card_ID);
				// A card that cannot be loaded is skipped without touching exportedCardCount or
				// the batch arrays.
				if ((cardObject == null))
					continue;
				// Used only to choose the -2 return when nothing could be loaded.
				exportedCardCount = exportedCardCount + 1;
				boolean isStarred = false;
				// A card is starred when any of its groups has id 2; the flag sets STARRED on new
				// contacts and triggers the starred-group membership row below.
				for (GroupModel groupObject : cardObject.mGroups) {
					if (groupObject.mID == 2) {
						isStarred = true;
						break;
					}
				}
				// Type 1 means a new raw contact must be inserted; the lookups below switch it to
				// 2 and fill mRawId when an existing raw contact is found.
				cardObject.mType = 1;
				// When the target account equals the setting stored under key 100, an existing
				// contact is found through the card's own sync1 and raw id; for any other account,
				// through the mapping table.
				if (!targetAccountName.equals("") && MySetting.queryData(100).equals(targetAccountName) == true) {
					// Query by raw id
					if (cardObject.mType == 1) {
						if (!cardObject.mSync1.equals("")) {
							// Matches raw contacts whose SYNC1 ends with the last '/'-separated
							// segment of the card's mSync1; for mSync1 "a/b/c123" the argument is
							// "%c123".
							Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.SYNC1
								+ " LIKE ?", new String[] { "%" + cardObject.mSync1.split("/")[cardObject.mSync1.split("/").length - 1] }, null);
							
							// The first matching raw contact wins.
							if (cursor.moveToFirst()) {
								cardObject.mRawId = cursor.getString(0);
								cardObject.mType = 2;
							}
							cursor.close();
						}
					}
						
					// Runs only when the sync1 lookup found nothing and the card carries a stored
					// raw id, checking that this raw contact still exists.
					if (cardObject.mType == 1 && !cardObject.mRawId.equals("")) {

						ContentResolver cr = context.getContentResolver();
						// Without a sync1 value any raw contact with this id matches; otherwise only one whose sync1 is still empty
						if (cardObject.mSync1.equals("")) {
							Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts._ID + " =?", new String[] { cardObject.mRawId },
								null);
								

							if (cursor.moveToFirst()) {
								cardObject.mRawId = cursor.getString(0);
								cardObject.mType = 2;
							}
							cursor.close();
						}
						else {
							Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts._ID + " =? AND "
								+ ContactsContract.RawContacts.SYNC1 + "=''", new String[] { cardObject.mRawId }, null);

							if (cursor.moveToFirst()) {
								cardObject.mRawId = cursor.getString(0);
								cardObject.mType = 2;
							}
							cursor.close();
						}
					}
				}
				else {
					// Query by mapping table
					String[] rawIDList = DBManager.mMapping.queryRawId(card_ID, targetAccountName, context);
					// Uses the first mapped raw id whose raw contact still exists and is not
					// flagged DELETED; mapping entries whose raw contact is gone are removed, so
					// later exports do not try them again.
					for (String rawID : rawIDList) {
						if (rawID != null && !rawID.equals("")) {
							Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID },
								ContactsContract.RawContacts._ID + " =? AND " + ContactsContract.RawContacts.DELETED + "!=1", new String[] { rawID }, null);
																
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									cardObject.mRawId = cursor.getString(0);
									cardObject.mType = 2;
									// Closed here because the break skips the close call that
									// follows the if.
									cursor.close();
									break;
								}
								else {
									DBManager.mMapping.deleteRawId(rawID, context);
								}
								cursor.close();
							}
						}
					}
				}
				// Start a new batch when the previous one is full
				if ((notWithYieldAllowed > 300) || (exportedContactCount% MAX_PER_BATCH == 0)) {
					exportedContactCount = 0;
						
					rawId = new int[MAX_PER_BATCH];
					cardType = new int[MAX_PER_BATCH];
					sugarRawId = new String[MAX_PER_BATCH];
					sugarCardId = new String[MAX_PER_BATCH];
					notWithYieldAllowed = 0;
					ops.clear();
					ops = new ArrayList<ContentProviderOperation>();
					// The first card of a batch always starts at ops index 0.
					rawId[0] = 0;

				}
				else {
					// Records the index its first operation will take in ops, which Data rows
					// back-reference and which later selects this card's entry in the batch
					// results.
					rawId[exportedContactCount] = ops.size();
				}
				// Built for every card but replaced by a delete operation when the card maps to an
				// existing raw contact.
				builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);

				// New contact: STARRED is set and the account columns are chosen per device model.
				if (cardObject.mType == 1) {
					builder.withValue(ContactsContract.RawContacts.STARRED, isStarred ? 1 : 0);
					 // Evaluated per card, so account changes during a long export can change the
					 // branch taken.
					 int model = getDeviceModel(context);
					if (model == DEVICE_MODEL_TYPE.MODEL_MOTO_DEFY) {
							
						boolean isMotoBlurExport = false;
						// The account at index 0 of AccountManager's list is used whenever the
						// export goes through the blur path on this model.
						Account motoAccount = getMotoModelAccount(context, 0);
						// The blur path is taken for every isExchange export and for targets whose
						// type equals MOTO_BLUR_TYPE ignoring case.
						if (isExchange == true || targetAccountType.compareToIgnoreCase(MOTO_BLUR_TYPE) == 0) {
							isMotoBlurExport = true;
						}
							
						if (isMotoBlurExport == true) {
							if (isExchange == true) {
								builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, motoAccount.type);
								builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, motoAccount.name);
								// Looks up a group by the target account type; a negative result
								// means none was found and no sync columns are written.
								Long groupID = getMotoBlurLocalID(context, targetAccountType);
								if (groupID >= 0) {
									builder.withValue(ContactsContract.RawContacts.SYNC1, groupID);
									builder.withValue(ContactsContract.RawContacts.SYNC3, "blur");
								}
								if (isPreserve == true) {
									// Stores the id, including -1, as the preferred category for
									// later exportContact calls; this run keeps using the
									// targetAccountCategoryID it was given.
									AppPreferenceManager.getInstance().setTargetAccountCategoryID(context, groupID);
								}
							}
							else {
								// Targets of type "com.google" keep their own account even on this
								// model.
								if (targetAccountType.compareToIgnoreCase("com.google") == 0) {
									builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, targetAccountType);
									builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, targetAccountName);
								} 
								else {
									builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, motoAccount.type);
									builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, motoAccount.name);
									// Any other target goes under the account at index 0, tagged
									// with the group whose title is the prefix of the target name
									// before ':'.
									Long groupID = getMotoDefyGroupID(context, targetAccountName);
									if (groupID >= 0) {
										builder.withValue(ContactsContract.RawContacts.SYNC1, groupID);
										// For group id 5 SYNC3 becomes "EAS:5".
										builder.withValue(ContactsContract.RawContacts.SYNC3, "EAS:" + groupID);
									}
									if (isPreserve == true)
										AppPreferenceManager.getInstance().setTargetAccountCategoryID(context, groupID);
								}

							}
								
						}else { 
							// Outside the blur path the chosen target account is written as is.
							builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, targetAccountType);
							builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, targetAccountName);
						}
					} else if (model == DEVICE_MODEL_TYPE.MODEL_MOTO_DROID || model == DEVICE_MODEL_TYPE.MODEL_MOTO_DROID_PRO) {
						if (isExchange == true) {
							// Index into getAccounts of the first account of type
							// MOTO_DROIDX_LOCAL, falling back to index 0 when none exists.
							int accountId = findMotoAccount(context, MOTO_DROIDX_LOCAL);
							if (accountId == -1)
								accountId = 0;
							Account motoAccount = getMotoModelAccount(context, accountId);
							builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, motoAccount.type);
							builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, motoAccount.name);
						}
						else {
							if (targetAccountType.compareToIgnoreCase("com.google") == 0) {
								builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, targetAccountType);
								builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, targetAccountName);
							} 
							else {
								// Index of the first MOTO_DROIDX_EXCHANGE account, falling back to
								// index 1, which requires at least two accounts.
								int accountId = findMotoAccount(context, MOTO_DROIDX_EXCHANGE);
								if (accountId == -1)
									accountId = 1;
								Account motoAccount = getMotoModelAccount(context, accountId);
									builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, motoAccount.type);
								builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, motoAccount.name);
	
								// With exactly one MOTO_BLUR_TYPE account the id comes from the
								// groups table; otherwise from the saved EAS slots and, failing
								// that, from the account's position in the account list.
								Long groupID = (long) -1;

								if (getMotoDroidExchangeCount(context) == 1)
									groupID = getMotoDroidExchangeID(context);
								else{
									groupID = getMotoDroidAccountID(context, targetAccountName, targetAccountType, true);
									if(groupID == -1)
										groupID = getMotoDroidAccountID(context, targetAccountName, targetAccountType, false);
								}
									// Written even when no id was found, in which case SYNC1 is -1
									// and SYNC3 is "EAS:-1".
									builder.withValue(ContactsContract.RawContacts.SYNC1, groupID);
								builder.withValue(ContactsContract.RawContacts.SYNC3, "EAS:" + groupID);
	
								// Category taken from the first non-deleted group of the chosen
								// account's type, and stored only when isPreserve is set.
								Long categoryID = getMotoDroidGroupID(context, motoAccount.type); 
								if (isPreserve == true) {
									AppPreferenceManager.getInstance().setTargetAccountCategoryID(context, categoryID);
								}
	
							}
						}
					} else if (model == DEVICE_MODEL_TYPE.MODEL_GENERAL) {
						// Uses the target account except for an isExchange export with an empty
						// account name, where both columns are null; for example isExchange true
						// with name "" stores the contact with no account.
						if (!(isExchange == true && (targetAccountName != null && targetAccountName.length() == 0))) {
							builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, targetAccountType);
							builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, targetAccountName);

						} else {
							builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
							builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
						}
					}
					// This insert lands at ops index rawId[exportedContactCount], the index its
					// Data rows back-reference.
					ops.add(builder.build());
				} else {
					// For an existing contact, its old rows of the listed kinds are deleted first,
					// so re-exporting replaces fields instead of duplicating them. Because AND
					// binds tighter than OR, the final clause removes only membership rows in the
					// My Contacts group, while the other eleven mime types are removed whole.
					builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
						.withSelection(ContactsContract.Data.RAW_CONTACT_ID 
						+ " =? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND ("
							+ ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=? OR "
							+ ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=? OR "
							+ ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=? OR "
							+ ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?)",
							new String[] { cardObject.mRawId, targetAccountName,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(MyContactsId) });
					ops.add(builder.build());
				}
				// Catches the checked exceptions doExportContact declares; such a card is skipped
				// without its batch bookkeeping being updated.
				try {

					boolean isSuccess = false;
					// GOOGLE rules apply to "com.google" targets and to every isExchange export;
					// every other target gets the capped EXCHANGE rules.
					if (targetAccountType.compareToIgnoreCase("com.google") == 0 || isExchange == true) {
						isSuccess = doExportContact(context, cardObject, ops, builder, rawId[exportedContactCount], EXPORT_TYPE.GOOGLE);
					} 
					else {
						isSuccess = doExportContact(context, cardObject, ops, builder, rawId[exportedContactCount], EXPORT_TYPE.EXCHANGE);
					}
					// In the code shown doExportContact returns true whenever it does not throw.
					if (isSuccess == true) {
						// The starred-group membership row is added only on SDK 14 or later, for
						// non-isExchange exports of starred cards.
						if( getSDKVersionNumber() >= 14){
							if (isExchange == false && isStarred == true) {
								long groupId = getGmailStarredID( context, targetAccountType, targetAccountName );
								// -1 means no matching group was found, and no membership row is
								// added.
								if( groupId != -1 ){
									// New contacts get a membership insert back-referencing their
									// raw contact; existing ones have every GroupMembership row of
									// their raw contact repointed at this group.
									if (cardObject.mType == 1) {//insert
										builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
										builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId[exportedContactCount]);
										builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
									} else {//update
										builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(
											ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + "=?",
											new String[] { cardObject.mRawId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE });	
									}
									notWithYieldAllowed++;
									builder.withValue(ContactsContract.Data.DATA1, groupId );
									ops.add( builder.build() );
								}
							}
						}
						// Write the contact to the group chosen by the user
						if(targetAccountCategoryID != -1 )
						{
							// Both branches insert a membership row; new contacts reference the
							// raw contact inserted in this same batch, existing ones use the
							// stored id directly.
							if (cardObject.mType == 1) {//insert
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId[exportedContactCount]);
							} else {//update
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
							}
							builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
							notWithYieldAllowed++;
							builder.withValue(ContactsContract.Data.DATA1, targetAccountCategoryID);
							ops.add(builder.build());
						}
						else
						{
							// Without a chosen category (-1), the contact joins the My Contacts
							// group found at the start, which may itself be -1.
							if (cardObject.mType == 1) {//insert
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId[exportedContactCount]);
							} else {//update
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
							}
							builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
							notWithYieldAllowed++;
							builder.withValue(ContactsContract.Data.DATA1, MyContactsId);
							ops.add(builder.build());
						}
							
						// Recorded only after the card's operations were queued, so index i in
						// these arrays always refers to a card present in ops.
						sugarRawId[exportedContactCount] = cardObject.mRawId;
						cardType[exportedContactCount] = cardObject.mType;
						sugarCardId[exportedContactCount] = card_ID;
						exportedContactCount = exportedContactCount + 1;
						exportedCount++;
							 
						// Apply the batch when it is full or the last card has been added
						 if ((notWithYieldAllowed > 300) || (exportedContactCount % MAX_PER_BATCH == 0) || exportableCount == exportedCount) {
							ContentProviderResult[] results;
							try {
								// applyBatch runs all queued operations and returns one result per
								// operation in ops order, which is why rawId[i] can index results.
								results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
								for (int x = 0; x < exportedContactCount; x++) {
									int len = ops.get(x).toString().length();
								}
								// Any single successful batch makes the run report 0.
								msg = 0;
								
								// Same setting as the key-100 check at the start of the card loop,
								// re-read for each batch.
								String seletedAccountName = MySetting.queryData(100);

								for (int i = 0; i < exportedContactCount; i++) {											
									// For that account the raw id goes into the card table; a new
									// contact's id is the last segment of its insert URI, e.g. a
									// URI ending in "/raw_contacts/512" yields 512.
									if (!targetAccountName.equals("") && seletedAccountName.equals(targetAccountName) == true) {
										if (cardType[i] == 2) {
											DBManager.mCard.updateRawId(Integer.valueOf(sugarRawId[i]), sugarCardId[i], context);
										} else {
											DBManager.mCard.updateRawId(
											Integer.valueOf(results[rawId[i]].uri.getLastPathSegment()), sugarCardId[i], context);
										}
									}
									else {
										// For other accounts only new contacts are recorded in the
										// mapping table, since existing ones were found through it
										// already.
										if (cardType[i] != 2){
											DBManager.mMapping.insertMappingTable(sugarCardId[i], results[rawId[i]].uri.getLastPathSegment(), "", targetAccountName, context);
										}
									}
								}
								if(msgHandler != null){
									// One message per applied batch, with the batch sequence in
									// arg1.
									msgHandler.obtainMessage(MESSAGE_CONTACT_STEP_COUNT, msgSeq++, 0).sendToTarget();
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							} catch (OperationApplicationException e) {
								e.printStackTrace();
							} catch (SQLiteException e) {
								e.printStackTrace();
							}
						}
					}
				}
				catch (RemoteException e) {
					e.printStackTrace();
				}
				catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		}
		// Overrides any earlier code when no card could be loaded at all.
		if (exportedCardCount == 0) {
			msg = -2;
		}
		LogUtil.writeToLogFile(context, "exportContactAPI End\n");
		return msg;
	}

	/**
	 * Returns the position in getAccounts of the first account whose type equals the argument
	 * ignoring case, or -1; the position is later passed to getMotoModelAccount.
	 */
	private static int findMotoAccount(Context context, String motoAccountName){
		AccountManager am = AccountManager.get(context);
		Account[] accMan = am.getAccounts();
		for (int x = 0; x < accMan.length; x++) {
			if (accMan[x].type.equalsIgnoreCase(motoAccountName))
				return x;
		}
		return -1;
	}
	/**
	 * Fetches the account list again and indexes it, so the index must be below the account count,
	 * and the list must be in the same order as when the index was found.
	 */
	private static Account getMotoModelAccount(Context context, int accountIdx) {
		AccountManager am = AccountManager.get(context);
		return am.getAccounts()[accountIdx];
	}
	
	/**
	 * Counts accounts whose type equals MOTO_BLUR_TYPE exactly, case included; returns 0 when no
	 * AccountManager is available.
	 */
	private static int getMotoDroidExchangeCount(Context context){
		
		AccountManager manager = AccountManager.get(context);
		if(manager != null){
			int count = 0;
			Account[] accounts = manager.getAccounts();
		    for (Account account : accounts) {
		        if( account.type.compareTo(MOTO_BLUR_TYPE) == 0 ){
		        	count ++;
		        }
	        }
		    return count;
		}
		return 0;
	}
	
	/**
	 * Scans all groups ordered by _ID and returns the SYNC1 of the last MOTO_DROID_TYPE group that
	 * has one, parsed as a number; defaults to 1 when none exists.
	 */
	private static Long getMotoDroidExchangeID(Context context){
		
		Long id = (long) 1;
		Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, GROUP_PROJECTION, null, null, ContactsContract.Groups._ID);
		if (cursor != null) {
			while (cursor.moveToNext()) {

				String groupType = cursor.getString(GROUP_INDEX.ACCOUNT_TYPE);

				if( groupType != null && groupType.compareToIgnoreCase(MOTO_DROID_TYPE) == 0){
					if( cursor.getString(GROUP_INDEX.SYNC1) != null )
						id = Long.valueOf( cursor.getString(GROUP_INDEX.SYNC1) );
				}
			
			}
			cursor.close();

		}
		return id;
	}
	
	/**
	 * In saved mode, returns the stored id of the first of eight EAS slots whose name equals the
	 * account name ignoring case, or -1. Otherwise it walks the account list, adding one for each
	 * account after the first MOTO_DROID_TYPE account: for [P, TYPE, X, target] it returns 1. With
	 * no match it returns the last count, -1 if TYPE was never seen.
	 */
	private static Long getMotoDroidAccountID(Context context, String accountName, String accountType, boolean isEASInfoSaved){
		int cntEASAccount = 0;
		Long groupId = (long) -1;
		
		if(isEASInfoSaved == false){
			AccountManager manager = AccountManager.get(context);
			if(manager != null){
				Account[] accounts = manager.getAccounts();
			    boolean isFind = false;
			    for (Account acc : accounts) {
			    	if(isFind)
			    		groupId++;
			    	if( acc.type.compareToIgnoreCase(MOTO_DROID_TYPE) == 0 ) {
			    		isFind = true;
			        }
			    	if ( acc.type.compareTo(accountType) == 0 && acc.name.compareTo(accountName) == 0) 
			    		return groupId;
			    }
			}
		}else
		{
			// Checks slots 0 through 7; a null slot name is skipped.
			while(cntEASAccount < 8){				
				if(	AppPreferenceManager.getInstance().getEASAccountName(context, cntEASAccount) != null &&
						accountName.compareToIgnoreCase( AppPreferenceManager.getInstance().getEASAccountName(context, cntEASAccount)) == 0 )
				{
					return AppPreferenceManager.getInstance().getEASAccountID(context, cntEASAccount);
				}
				cntEASAccount++;
			}
		}
		return groupId;
	}
	
	/**
	 * Returns SYNC1 of the first group of the given account type whose SYNC1 reads as 0, so the
	 * result is either 0 or -1.
	 */
	private static Long getMotoBlurLocalID(Context context, String motoAccountId) {
		Long groupId = (long) -1;
		Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, GROUP_PROJECTION, null, null, ContactsContract.Groups._ID);
		if (cursor != null) {
			while (cursor.moveToNext()) {

				String groupName = cursor.getString(GROUP_INDEX.ACCOUNT_TYPE);

				if (groupName != null && groupName.compareTo(motoAccountId) == 0) {
					if (cursor.getLong(GROUP_INDEX.SYNC1) == 0) {
						groupId = cursor.getLong(GROUP_INDEX.SYNC1);
						break;
					}
				}
			}
			cursor.close();
		}
		return groupId;
	}
	
	/**
	 * Returns the _ID of the first non-deleted group, in _ID order, whose account type equals the
	 * argument exactly, or -1.
	 */
	private static Long getMotoDroidGroupID(Context context, String motoAccountId) {
		Long groupId = (long) -1;
		Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, GROUP_PROJECTION, null, null, ContactsContract.Groups._ID);
		if (cursor != null) {
			while (cursor.moveToNext()) {

				String groupName = null;
				if (cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups.DELETED)) == 0) {
					groupName = cursor.getString(GROUP_INDEX.ACCOUNT_TYPE);
				}
				if (groupName != null && motoAccountId.compareTo(groupName) == 0) {
					groupId = cursor.getLong(GROUP_INDEX._ID);
					break;
				}
			}
			cursor.close();
		}
		return groupId;
	}
	
	/**
	 * Returns SYNC1 of a non-deleted group whose title followed by ':' starts the account name;
	 * e.g. title "Work" matches "Work:abc". No break is used, so the last match in _ID order wins;
	 * -1 when none matches.
	 */
	private static Long getMotoDefyGroupID(Context context, String emailAccountName) {
		Long groupId = (long) -1;
		Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, GROUP_PROJECTION, null, null, ContactsContract.Groups._ID);
		if (cursor != null) {
			while (cursor.moveToNext()) {

				String keyTitle = null;
				if (cursor.getLong(GROUP_INDEX.DELETED) == 0) {
					keyTitle = cursor.getString(GROUP_INDEX.TITLE);
				}
				if (keyTitle != null && emailAccountName.startsWith(keyTitle + ":")) {
					groupId = cursor.getLong(GROUP_INDEX.SYNC1);
				}
			}
			cursor.close();
		}
		return groupId;
	}
		
	/**
	 * Returns Build.VERSION.SDK_INT.
	 */
	private static int getSDKVersionNumber() {

		int sdkNum = 0;

		try {
			sdkNum = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
 

		} catch (NumberFormatException e) {
		}

		return sdkNum;
	}
	
	/**
	 * Only runs when the second argument is exactly "com.google". Returns the _ID of the first
	 * group, ordered by account type, whose account name equals the first argument and whose title
	 * is non-null and differs from GroupDefs.STARRED_IN_ANDROID; -1 otherwise.
	 */
	private static long getGmailStarredID(Context context, String targetAccountName, String targetAccountType) 
	{
		String[] GG_GROUP_PROJECTION = new String[] { ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.ACCOUNT_NAME, 
				ContactsContract.Groups.TITLE, ContactsContract.Groups._ID };
		long groupId = -1;
		if( targetAccountType.compareTo( "com.google" )== 0 ){
			Cursor cursor = context.getContentResolver().query( ContactsContract.Groups.CONTENT_URI, GG_GROUP_PROJECTION, null, null, ContactsContract.Groups.ACCOUNT_TYPE );
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Columns are read by name, since this four-column projection differs from
					// GROUP_PROJECTION.
					String groupAccountName = cursor.getString( cursor.getColumnIndex( ContactsContract.Groups.ACCOUNT_NAME ) );
					String groupTitle = cursor.getString( cursor.getColumnIndex( ContactsContract.Groups.TITLE ) );

					if( groupAccountName != null && groupAccountName.compareTo( targetAccountName ) == 0 ){
						if( groupTitle != null && groupTitle.compareTo( GroupDefs.STARRED_IN_ANDROID ) != 0 ){
							if(cursor.getString( cursor.getColumnIndex( ContactsContract.Groups._ID ) ) != null ) {
								groupId = cursor.getLong( cursor.getColumnIndex( ContactsContract.Groups._ID ) );
								break;
							}
						}
					}
				}
				cursor.close();
			}
		}
		return groupId;
	}
	
	/**
	 * A "DROID PRO" model name wins; otherwise the first account whose type matches
	 * SPECIAL_MODEL_TYPE2 or SPECIAL_MODEL_TYPE3 decides, in account-list order, and anything else
	 * is general.
	 */
	private static int getDeviceModel(Context context){
		if( android.os.Build.MODEL.compareToIgnoreCase( SPECIAL_MODEL_TYPE1 )==0 ){
			return DEVICE_MODEL_TYPE.MODEL_MOTO_DROID_PRO;
		}
		else{
			AccountManager manager = AccountManager.get(context);
			if(manager != null){
				Account[] accounts = manager.getAccounts();
				if (accounts != null) {
				    for (Account acc : accounts) {
				    	if( acc.type.compareToIgnoreCase(SPECIAL_MODEL_TYPE2) == 0 ){
				    		return DEVICE_MODEL_TYPE.MODEL_MOTO_DEFY;
				        }
				    	if( acc.type.compareToIgnoreCase(SPECIAL_MODEL_TYPE3) == 0 ){
				    		return DEVICE_MODEL_TYPE.MODEL_MOTO_DROID;
				        }
				        
				    }
				}
			}
		}
		return DEVICE_MODEL_TYPE.MODEL_GENERAL;
	}

	 /**
	  * Appends one Data insert per exported field to ops; for a new contact (mType 1) each row
	  * back-references ops index rawId, for an existing one it carries mRawId. mNormalizedFields
	  * is indexed by field kind (0 name, 1 phone, 2 email, 3 company, 4 address, 5 website, 6 IM,
	  * 7 birthday, 8 anniversary, 9 nickname, 10 registration number, 11 memo). The builder
	  * argument's value is never used; each row starts a new builder.
	  */
	 public static boolean doExportContact(Context context, CardModel cardObject, ArrayList<ContentProviderOperation> ops, ContentProviderOperation.Builder builder,int rawId, int exportType )
			throws RemoteException, OperationApplicationException 
	{

		// Without a valid license only the photo, the first name, the first company and at most
		// one phone are exported; every other loop stops at once.
		boolean vipCheck = ProtectionUtil.checkLicense(context);
		// A photo row is added only when the card's profile image file exists.
		String uriProfileString = ImageManager.getProfileImagePath(cardObject.mID);
		if (uriProfileString != null && uriProfileString.length() > 0)
		{
			File file = new File(uriProfileString);
			if (file.exists()) {
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				if (cardObject.mType == 1) {
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				} else {
					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
				}
				// Marks the photo as the super-primary photo of the aggregated contact.
				builder.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				// photo
				notWithYieldAllowed++;
				try {

					// Reads the whole file into a buffer sized by available(); on an IOException
					// the row is still added, but without photo bytes.
					FileInputStream fis = new FileInputStream(file);
					int photo_len = fis.available();

					byte[] photoBuffer = new byte[photo_len];
					while (fis.available() > 0 && fis.read(photoBuffer) != -1)
						;
					builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBuffer);
					fis.close();

				} catch (IOException e) {

					e.printStackTrace();
				}
				ops.add(builder.build());
			}

		}

		String m_com_Other = context.getResources().getString(R.string.Com_Other);
		// Person name field
		if (cardObject.mNormalizedFields.get(0).size() > 0) {
			// Only the first name field is exported.
			int maxAllow = 1;
			int loop = 0;
			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(0)) {

				if (loop >= maxAllow) {
					break;
				}
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

				if (cardObject.mType == 1) {
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				}
				else {

					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
				}
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				notWithYieldAllowed++;
				// mData holds 0 prefix, 1 given, 2 middle, 3 family and 4 suffix; 5 and 7 are
				// phonetic given and family names, written only for GOOGLE.
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, sourceField.mData[1]);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, sourceField.mData[3]);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, sourceField.mData[2]);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, sourceField.mData[0]);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, sourceField.mData[4]);
				if (exportType == EXPORT_TYPE.GOOGLE) {
					builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, sourceField.mData[7]);
					builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, sourceField.mData[5]);
				}

				ops.add(builder.build());
				loop++;
			}
		}
		// Nickname name
		if (cardObject.mNormalizedFields.get(9).size() > 0) {
			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(9)) {
				// Nicknames need a license, and empty values are skipped.
				if (vipCheck == false)
					break;

				String content = sourceField.mValue;
				if ((content == null) || (content.length() <= 0)) {
					continue;
				}
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

				if (cardObject.mType == 1) {
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				}
				else {
					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
				}
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
				notWithYieldAllowed++;
				builder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, content);
				builder.withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT);
				ops.add(builder.build());

			}
		}
		// Address field
		if (cardObject.mNormalizedFields.get(4).size() > 0) {
			// EXCHANGE keeps at most one home, one work and one other address and drops unknown
			// subtypes; GOOGLE keeps all. For example, two 302 addresses under EXCHANGE yield one
			// row.
			int addWorkLimit = 1;
			int addHomeLimit = 1;
			int addOtherLimit= 1;
			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(4)) {
				if (vipCheck == false)
					break;
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

				if (cardObject.mType == 1) {
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				}
				else {
					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
				}

				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				notWithYieldAllowed++;
				// mData holds 0 street, 1 city, 2 region, 3 postcode and 4 country.
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, sourceField.mData[0]);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, sourceField.mData[4]);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, sourceField.mData[1]);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, sourceField.mData[2]);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, sourceField.mData[3]);
				switch (sourceField.mSubtype) {

					case 302:
					{
						builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && addHomeLimit > 0) {
								ops.add(builder.build());
								addHomeLimit--;
							}
						}
					}
					break;

				case 301:
					{
						builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());

						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && addWorkLimit > 0) {
								ops.add(builder.build());
								addWorkLimit--;
							}
						}

					}
					break;

				case 303:
					{
						builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
						builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, m_com_Other);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && addOtherLimit > 0) {
								ops.add(builder.build());
								addOtherLimit--;
							}
						}
					}
					break;
				default:
					{
						if (exportType == EXPORT_TYPE.GOOGLE) {
							builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, UNKNOW_LABEL);
							builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);

							ops.add(builder.build());
						}
					}
					break;
				}

			}
		}

		// Company field, only the first one is exported
		if (cardObject.mNormalizedFields.get(3).size() > 0) {
			// Written regardless of license; mData 1 is the company, 4 the department and 6 the
			// title, and the break keeps only the first field.
			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(3)) {
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

				if (cardObject.mType == 1) {
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				}
				else {
					// Update need contact id
					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
				}
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				notWithYieldAllowed++;
				builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, sourceField.mData[4]);
				builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, sourceField.mData[1]);
				builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, sourceField.mData[6]);
				builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);

				ops.add(builder.build());
				break;

			}
		}
		// Email field
		if (cardObject.mNormalizedFields.get(2).size() > 0) {
			// Same caps as addresses: under EXCHANGE one each of home, work and other email,
			// unknown subtypes dropped.
			int emailHomeLimit = 1;
			int emailWorkLimit = 1;
			int emailOtherLimit = 1;
			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(2)) {
				if (vipCheck == false)
					break;
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

				if (cardObject.mType == 1) {
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				}
				else {
					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
				}

				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				notWithYieldAllowed++;

				builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, sourceField.mValue);
				switch (sourceField.mSubtype) {
					case 702:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
						if (exportType == EXPORT_TYPE.GOOGLE) {

							ops.add(builder.build());
						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && emailHomeLimit > 0) {
								ops.add(builder.build());
								emailHomeLimit--;
							}
						}
					}
					break;

				case 701:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && emailWorkLimit > 0) {
								ops.add(builder.build());
								emailWorkLimit--;
							}
						}
					}
					break;
				case 703:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && emailOtherLimit > 0) {
								ops.add(builder.build());
								emailOtherLimit--;
							}
						}
					}
					break;

				default:
					{
						if (exportType == EXPORT_TYPE.GOOGLE) {

							builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, UNKNOW_LABEL);
							builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
							ops.add(builder.build());
						}

					}
					break;
				}

			}
		}
		// Telephone field
		if (cardObject.mNormalizedFields.get(1).size() > 0) {

			// EXCHANGE caps: one each of work fax, home fax, pager and mobile, two each of work
			// and home; 604, 611, 605, 609 and unknown subtypes are GOOGLE-only. phoneCounter
			// counts rows actually added, so unlicensed exports stop after the first added phone;
			// a 604 phone under EXCHANGE adds nothing, so the loop continues to the next field.
			int phoneFaxHomeLimit = 1;
			int phoneFaxWorkLimit = 1;
			int phonePagerLimit = 1;
			int phoneMobileLimit = 1;
			int phoneWorkLimit = 2;
			int phoneHomeLimit = 2;
			int phoneCounter = 0;
			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(1)) {
				if (vipCheck == false && phoneCounter >= 1)
					break;
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

				if (cardObject.mType == 1) {
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				}
				else {
					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
				}
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				notWithYieldAllowed++;
				builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, sourceField.mValue);

				switch (sourceField.mSubtype) {

					case 607:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
							phoneCounter++;
						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && phoneFaxWorkLimit > 0) {
								ops.add(builder.build());
								phoneFaxWorkLimit--;
								phoneCounter ++;
							}
						}
					}
					break;

				case 608:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);

						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
							phoneCounter ++;
						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && phoneFaxHomeLimit > 0) {
								ops.add(builder.build());
								phoneFaxHomeLimit--;
								phoneCounter ++;
							}
						}
					}
					break;

				case 606:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
							phoneCounter ++;
						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && phonePagerLimit > 0) {
								ops.add(builder.build());
								phonePagerLimit--;
								phoneCounter ++;
							}
						}
					}
					break;

				case 603:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
							phoneCounter ++;
						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && phoneMobileLimit > 0) {
								ops.add(builder.build());
								phoneMobileLimit--;
								phoneCounter ++;
							}
						}
					}
					break;
				case 604:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
							phoneCounter ++;
						}
					}
					break;
				case 611:
					{
						if (exportType == EXPORT_TYPE.GOOGLE) {

							// Labeled custom types take their label text from app resources.
							builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, context.getResources().getString(R.string.Com_FieldSubType_GoogleVoice));
							builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
							ops.add(builder.build());
							phoneCounter ++;
						}
					}
					break;
				case 605:
					{
						if (exportType == EXPORT_TYPE.GOOGLE) {
							builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, context.getResources().getString(R.string.Com_FieldSubType_IPhone));
							builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);

							ops.add(builder.build());
							phoneCounter ++;
						}
					}
					break;
				case 602:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
							phoneCounter ++;

						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && phoneHomeLimit > 0) {
								ops.add(builder.build());
								phoneHomeLimit--;
								phoneCounter ++;
							}
						}
					}
					break;
				case 601:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
							phoneCounter ++;
						}
						else {
							if (exportType == EXPORT_TYPE.EXCHANGE && phoneWorkLimit > 0) {
								ops.add(builder.build());
								phoneWorkLimit--;
								phoneCounter ++;
							}
						}
					}
					break;

				case 609:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);

						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
							phoneCounter ++;
						}
					}
					break;

				default:
					if (exportType == EXPORT_TYPE.GOOGLE) {
						builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, UNKNOW_LABEL);

						builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);

						ops.add(builder.build());
						phoneCounter ++;
					}
					break;
				}
					

			}
		}
		// Web site field
		if (cardObject.mNormalizedFields.get(5).size() > 0) {

			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(5)) {
				if (vipCheck == false)
					break;

				// Subtypes 801, 809 and 810 are exported for both types; 802, 803 and any other
				// subtype only for GOOGLE.
				if ((cardObject.mType == 1)) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
					builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				}
				else {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				}
				notWithYieldAllowed++;
				builder.withValue(ContactsContract.CommonDataKinds.Website.URL, sourceField.mValue);

				switch (sourceField.mSubtype) {

					case 801:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);

						ops.add(builder.build());
					}
					break;

				case 802:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());

						}

					}
					break;

				case 803:

					{
						builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());

						}

					}
					break;

				case 809:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_BLOG);
						ops.add(builder.build());
					}
					break;

				case 810:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_PROFILE);
						ops.add(builder.build());
					}
					break;

				default:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_OTHER);
						if (exportType == EXPORT_TYPE.GOOGLE) {
							ops.add(builder.build());
						}
					}
					break;
				}
			}
		}
		// IM field
		if (exportType == EXPORT_TYPE.GOOGLE && cardObject.mNormalizedFields.get(6).size() > 0) {
			// The IM, birthday and anniversary blocks run only for GOOGLE and need a license.
			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(6)) {
				if (vipCheck == false)
					break;
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

				if (cardObject.mType == 1) {
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				}
				else {
					// Update need contact id
					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
				}
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
				notWithYieldAllowed++;

				builder.withValue(ContactsContract.CommonDataKinds.Im.DATA, sourceField.mValue);
				switch (sourceField.mSubtype) {
					case 902:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN);

						ops.add(builder.build());
					}
					break;

				case 907:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);

						ops.add(builder.build());
					}
					break;

				case 908:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM);
						ops.add(builder.build());
					}
					break;

				case 906:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);
						ops.add(builder.build());
					}
					break;
				case 904:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ);
						ops.add(builder.build());
					}
					break;

				case 905:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ);
						ops.add(builder.build());
					}
					break;
				case 903:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO);
						ops.add(builder.build());
					}
					break;
				case 901:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE);
						ops.add(builder.build());
					}
					break;
				default:
					{
						// Unmatched IM subtypes are stored as TYPE_OTHER with the resource label
						// Com_Other.
						builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
						builder.withValue(ContactsContract.CommonDataKinds.Im.LABEL, m_com_Other);
						builder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, -1);
						ops.add(builder.build());
					}
					break;
				}// switch end

			}
		}
		// Birthday field
		if (exportType == EXPORT_TYPE.GOOGLE && cardObject.mNormalizedFields.get(7).size() > 0) {

			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(7)) {
				if (vipCheck == false )
					break;
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				if (cardObject.mType == 1) {
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				}
				else {
					// Update need contact id
					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
				}
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
				notWithYieldAllowed++;
				// The stored value is converted by DateTimeUtil before becoming START_DATE.
				builder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, DateTimeUtil.convertSystemContactDateToString(sourceField.mValue));
				builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
				ops.add(builder.build());

			}
		}
		// Anniversary field
		if (exportType == EXPORT_TYPE.GOOGLE && cardObject.mNormalizedFields.get(8).size() > 0) {

			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(8)) {
				if (vipCheck == false )
					break;
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				if (cardObject.mType == 1) {
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				}
				else {

					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
				}
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
				notWithYieldAllowed++;
				builder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, DateTimeUtil.convertSystemContactDateToString(sourceField.mValue));
				// Only subtypes 1002 and 1003 produce a row; others are built and dropped.
				switch (sourceField.mSubtype) {
					case 1002:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
						ops.add(builder.build());
					}
					break;
				case 1003:
					{
						builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_OTHER);
						ops.add(builder.build());
					}
					break;
				}
			}
		}
		// Note field
		String finalNote = "";
		// Registration number field
		if (cardObject.mNormalizedFields.get(10).size() > 0) {

			// Each registration number becomes "<label>: value" plus a newline in the shared note
			// text.
			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(10)) {
				if (vipCheck == false)
					break;

				String noteContent = sourceField.mValue;

				if (noteContent != null && noteContent.length() > 0) {
					finalNote += context.getResources().getString(R.string.Com_FieldType_CompanyRegistrationNumber) + ": ";
					finalNote += noteContent + "\n";

				}

			}
		}
		// Memo field
		if (cardObject.mNormalizedFields.get(11).size() > 0) {

			// Memos are appended with no separator; registration "123" and memo "Met at fair" give
			// "<label>: 123\nMet at fair".
			for (CardFieldModel sourceField : cardObject.mNormalizedFields.get(11)) {
				if (vipCheck == false)
					break;
				String noteContent = sourceField.mValue;

				if (noteContent != null && noteContent.length() > 0) {
					finalNote += noteContent;
				}

			}
		}
		// Update note
		if (finalNote.length() > 0) {
			// Both fields end up in a single note row, written only when the combined text is
			// non-empty.
			notWithYieldAllowed++;

			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			if (cardObject.mType == 1) {
				builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
			}
			else {

				builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, cardObject.mRawId);
			}
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, finalNote);

			ops.add(builder.build());

		}

		// Reached on every path that does not throw, so callers always see true here.
		return true;
	}

}
