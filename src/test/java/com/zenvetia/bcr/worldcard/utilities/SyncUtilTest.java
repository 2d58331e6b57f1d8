/*
 * Checks SyncUtil's conversion between a card and a Google contact in both directions, and its
 * choice of sync direction for one contact. The round trip builds a card with name, company,
 * title, phone, e-mail, address and two categories. It converts that card to a contact against a
 * list of linked group rows, then converts it back. The second test gives doSyncStatus a local row
 * and Google's row, then reads the status and action it writes into the local row.
 */
package com.zenvetia.bcr.worldcard.utilities;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.api.services.contact.ContactInfo;
import com.google.api.services.model.SyncEntry;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A card as a Google contact and back, and which side of a change wins. */
@RunWith(RobolectricTestRunner.class)
public class SyncUtilTest {
	private static final String FRIENDS = "https://www.google.com/m8/feeds/groups/x/base/6";

	/**
	 * Adds a default field of the given kind to the card. The ordinal selects both the field type
	 * and its list in mNormalizedFields; as the asserts read them, 0 is the name, 1 phone, 2
	 * e-mail, 3 company and 4 address.
	 */
	private static CardFieldModel field(CardModel card, int ordinal) {
		CardFieldModel field = CardModelManager.createDefaultNormalizedField(ordinal);
		card.mNormalizedFields.get(ordinal).add(field);
		return field;
	}

	private static GroupModel group(int id) {
		GroupModel group = new GroupModel();
		group.mID = id;
		return group;
	}

	@Test
	public void cardBecomesAContactAndComesBackWithItsFieldsAndSyncedCategories() {
		Application app = AppHost.app();
		FileManager.createDirs(app);
		CardModel card = new CardModel();
		card.mID = "card000001";
		card.mModifiedTime = "2024-01-02 03:04:05";
		CardFieldModel name = field(card, 0);
		name.mData[1] = "Ada";
		name.mData[3] = "Lovelace";
		CardFieldModel org = field(card, 3);
		org.mData[1] = "Analytical Engines";
		org.mData[6] = "Programmer";
		field(card, 1).mValue = "+44 20 7946 0000";
		field(card, 2).mValue = "ada@example.com";
		CardFieldModel address = field(card, 4);
		address.mData[0] = "12 St James's Square";
		address.mData[1] = "London";
		card.mGroups.add(group(5)); // Friends, linked to Google
		card.mGroups.add(group(2)); // Favourites stay on the device
		// Only category 5 has a row linking it to a Google group, so only it can appear among the
		// contact's memberships.
		SyncEntry friends = new SyncEntry();
		friends.mLocalID = "5";
		friends.mGoogleID = FRIENDS;
		friends.mName = "Friends";
		ArrayList<SyncEntry> groups = new ArrayList<SyncEntry>();
		groups.add(friends);

		ContactInfo contact = SyncUtil.convertToContactInfo(app, card, groups);
		// Category 2 has no group row and is dropped, leaving one membership: the Google ID of
		// Friends.
		assertEquals(1, contact.getGroupMembership().size());
		assertEquals(FRIENDS, contact.getGroupMembership().get(0));

		CardModel back = SyncUtil.convertToCardModel(app, contact, groups);
		assertEquals(card.mID, back.mID);
		assertEquals("Ada", back.mFirstName);
		assertEquals("Lovelace", back.mLastName);
		assertEquals("Analytical Engines", back.mDisplayCompany);
		assertEquals("Programmer", back.mNormalizedFields.get(3).get(0).mData[6]);
		assertEquals("+44 20 7946 0000", back.mNormalizedFields.get(1).get(0).mValue);
		assertEquals(card.mNormalizedFields.get(1).get(0).mSubtype, back.mNormalizedFields.get(1).get(0).mSubtype);
		assertEquals("ada@example.com", back.mNormalizedFields.get(2).get(0).mValue);
		assertEquals("London", back.mNormalizedFields.get(4).get(0).mData[1]);
		assertEquals(1, back.mGroups.size());
		// The Google group ID is mapped back through the same rows to local category 5.
		assertEquals(5, back.mGroups.get(0).mID);
	}

	/**
	 * Builds a row with just the three fields doSyncStatus compares.
	 */
	private static SyncEntry row(int status, String eTag, String modified) {
		SyncEntry entry = new SyncEntry();
		entry.mStatus = status;
		entry.mETag = eTag;
		entry.mModifiedTime = modified;
		return entry;
	}

	@Test
	public void aLocalChangeIsUploadedUnlessGoogleChangedTheContactLater() {
		SyncEntry google = row(0, "b", "2024-01-02T10:00:00Z");
		SyncEntry newerHere = row(1, "a", "2024-01-02T11:00:00Z");
		// Status 1 means the contact changed here, and the ETags differ, so the times decide.
		// 11:00 here is later than Google's 10:00, so the row stays status 1 with action 1.
		SyncUtil.doSyncStatus(newerHere, google);
		assertEquals(1, newerHere.mStatus); // upload
		assertEquals(1, newerHere.mAction);

		SyncEntry olderHere = row(1, "a", "2024-01-02T09:00:00Z");
		SyncUtil.doSyncStatus(olderHere, google);
		// With the local change at 09:00, before Google's 10:00, Google's version wins and the
		// status becomes 2.
		assertEquals(2, olderHere.mStatus); // download

		SyncEntry unchanged = row(0, "b", "2024-01-01T00:00:00Z");
		SyncUtil.doSyncStatus(unchanged, google);
		// Status 0 with the same ETag on both sides needs no transfer.
		assertEquals(0, unchanged.mStatus); // same ETag: nothing to do

		SyncEntry changedThere = row(0, "a", "2024-01-01T00:00:00Z");
		SyncUtil.doSyncStatus(changedThere, google);
		// Nothing changed here, but the ETag differs from Google's, so the contact is fetched:
		// status 2.
		assertEquals(2, changedThere.mStatus);
	}
}
