/*
 * Checks the sync bookkeeping tables against a database opened for each test: a contact row's
 * status and action as its card is saved, synced, edited and deleted; a category row as it is
 * added, linked, renamed and deleted; and image rows kept per card side. Each test calls Sync in
 * the order the app would and reads the rows back. Later asserts depend on the state that earlier
 * steps in the same test left behind.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.api.services.model.PicasaInfo;
import com.google.api.services.model.SyncEntry;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the GoogleContactSync, GoogleGroupSync and PicasaSync tables record between syncs. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private static final String CONTACT = "https://www.google.com/m8/feeds/contacts/x/full/1";
	private static final String GROUP = "https://www.google.com/m8/feeds/groups/x/base/6";
	private Application app;

	@Before
	public void setUp() {
		app = AppHost.app();
		DatabaseBase.closeDatabase(); // a new app process opens its own database
		// Reopens after the close above, so each test works on a database of its own and not one a
		// previous test left open.
		AppHost.openData();
	}

	@After
	public void tearDown() {
		DatabaseBase.closeDatabase();
	}

	/**
	 * Stores a card with only a first name through the app's own insert. The assert stops the test
	 * at once if the insert is refused, since a sync row for a card that is not stored is
	 * rejected, as the last steps of the first test show.
	 */
	private CardModel savedCard(String first) {
		CardModel card = new CardModel();
		card.mID = CardModelManager.createUniqueID(10);
		CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
		name.mData[1] = first;
		card.mNormalizedFields.get(0).add(name);
		assertTrue(Card.insertCompletedCard(app, card, false, false, false));
		return card;
	}

	/**
	 * Reads the card's contact row. When no row exists, the field access throws a
	 * NullPointerException rather than failing an assertion.
	 */
	private static void assertRow(String cardID, int status, int action) {
		SyncEntry row = Sync.querySyncContact(cardID);
		assertEquals(status, row.mStatus);
		assertEquals(action, row.mAction);
	}

	@Test
	public void aCardWaitsForUploadWhenAddedChangedOrDeletedAndNotOnceSynced() {
		String id = savedCard("Ann").mID;
		Sync.insertSyncContact(id); // saved by an import or the recogniser
		// A new row waits as status 1 with action 2, and it is the only row counted for upload.
		assertRow(id, 1, 2);
		assertEquals(1, Sync.querySyncUploadContact());

		// the sync created it on Google
		SyncEntry synced = Sync.querySyncContact(id);
		synced.mGoogleID = CONTACT;
		synced.mETag = "etag";
		synced.mPhotoETag = "photo";
		synced.mFrontETag = "front";
		synced.mStatus = 0;
		synced.mAction = 0;
		// Status 0 and action 0 mark the row as matching Google, which takes it out of the upload
		// count.
		Sync.updateSyncContact(synced);
		assertEquals(0, Sync.querySyncUploadContact());

		Sync.updateSyncContact(id, true); // edited, with a new photo
		// An edit after a sync queues action 1. The true argument clears the photo ETag so the
		// photo is sent again, while the front-image ETag is kept until updateSyncContactImage
		// clears it.
		assertRow(id, 1, 1);
		assertEquals("", Sync.querySyncContact(id).mPhotoETag);
		assertEquals("front", Sync.querySyncContact(id).mFrontETag);
		Sync.updateSyncContactImage(id, true); // front image retaken
		assertEquals("", Sync.querySyncContact(id).mFrontETag);

		Card.deleteCompletedCard(id);
		Sync.deleteSyncContact(id); // kept so the contact is deleted on Google
		// A row that reached Google moves to action 3 instead of being removed, so the upload
		// count is 1 again.
		assertRow(id, 1, 3);
		assertEquals(1, Sync.querySyncUploadContact());

		String local = savedCard("Bob").mID;
		Sync.insertSyncContact(local);
		Card.deleteCompletedCard(local);
		Sync.deleteSyncContact(local); // never reached Google: forgotten
		assertNull(Sync.querySyncContact(local));

		SyncEntry stale = new SyncEntry();
		stale.mLocalID = "gone000001";
		stale.mStatus = 1;
		stale.mAction = 2;
		// The entry names a card that was never stored, so the insert returns -1. The count stays
		// 1, and that one row is the deleted first card.
		assertEquals(-1, Sync.insertSyncContact(stale)); // a card deleted meanwhile is not queued
		assertEquals(1, Sync.querySyncUploadContact());
	}

	/**
	 * Searches every category row by local ID and returns null when none matches.
	 */
	private static SyncEntry groupRow(String groupID) {
		for (SyncEntry row : Sync.querySyncGroup()) {
			if (groupID.equals(row.mLocalID)) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void categoriesAndCardImagesKeepTheirGoogleLinksUntilChanged() {
		Sync.insertGroupSync("20", 1, 2); // a category added in the editor
		assertEquals(2, groupRow("20").mAction);
		String now = DateTimeUtil.getSyncNowDate();
		// A category deleted before its first sync loses its row entirely instead of keeping
		// action 3.
		Sync.updateGroupSyncByLocal(20, now, 3); // deleted before it reached Google
		assertNull(groupRow("20"));

		// Links local category 5 to a Google group with its ETag and update time, as a finished
		// sync would.
		Sync.updateGroupSyncByLocal("5", GROUP, "etag", "2024-01-02T03:04:05Z");
		Sync.updateGroupSyncByLocal(5, now, 1); // renamed
		SyncEntry renamed = groupRow("5");
		assertEquals(1, renamed.mStatus);
		assertEquals(1, renamed.mAction);
		// Renaming a linked category sets status 1 and action 1 and clears the ETag.
		assertEquals("", renamed.mETag);
		Sync.updateGroupSyncByLocal(5, now, 3); // deleted: Google's group goes too
		assertEquals(3, groupRow("5").mAction);

		PicasaInfo front = new PicasaInfo();
		front.mCardID = "card000001";
		front.mPhotoID = "drive-front";
		front.mExt1 = "1";
		Sync.insertSyncPicasa(front);
		PicasaInfo rear = new PicasaInfo();
		rear.mCardID = "card000001";
		rear.mPhotoID = "drive-rear";
		rear.mSide = 2;
		Sync.insertSyncPicasa(rear);
		// Rows are keyed by card and side. Side 1 finds the front row, and deleting side 1 leaves
		// the side 2 rear row in place.
		assertEquals("drive-front", Sync.querySyncPicasa("card000001", 1).mPhotoID);
		Sync.deleteSyncPicasa("card000001", 1);
		assertNull(Sync.querySyncPicasa("card000001", 1));
		assertEquals("drive-rear", Sync.querySyncPicasa("card000001", 2).mPhotoID);
	}
}
