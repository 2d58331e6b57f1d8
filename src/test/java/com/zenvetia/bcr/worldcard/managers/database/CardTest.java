/*
 * Exercises the card data layer directly, opened by AppHost.openData without any activity. It
 * covers insert, update and delete, display names under the name-order preference, index letters,
 * favourites order, duplicate and substring search, address display, moving cards when a group is
 * removed, and field filtering. newCard builds a CardModel with a name, an optional company and
 * one group, and insert stores it and asserts success. Normalized field lists are picked by index:
 * here 0 is the name, 3 the company, 4 the address and 9 the nickname. setUp resets the singleton
 * name-order preference, and tearDown closes the database.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedList;

/** The data layer as the app's start opens it: cards in categories, names, sections, favourites. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
	private Application app;

	@Before
	public void setUp() {
		app = AppHost.app();
		// Opens the database layer as the app's start does, with no MainActivity.
		AppHost.openData();
		// the preference manager is a process-wide singleton: start each test from the default order
		AppPreferenceManager.getInstance().setWesternNameOrder(app, 0);
	}

	@After
	public void tearDown() {
		// Closes the static database so the next setUp opens it afresh.
		DatabaseBase.closeDatabase();
	}

	static CardModel newCard(String first, String last, String company, int groupID) {
		CardModel card = new CardModel();
		card.mID = CardModelManager.createUniqueID(10);
		// List 0 is the name field; mData[1] and mData[3] take the first and last name.
		CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
		name.mData[1] = first;
		name.mData[3] = last;
		card.mNormalizedFields.get(0).add(name);
		if (company != null) {
			// The company goes into mData[0] of a field in list 3.
			CardFieldModel org = CardModelManager.createDefaultNormalizedField(3);
			org.mData[0] = company;
			card.mNormalizedFields.get(3).add(org);
		}
		GroupModel group = new GroupModel();
		group.mID = groupID;
		card.mGroups.add(group);
		return card;
	}

	private CardModel insert(String first, String last, int groupID) {
		CardModel card = newCard(first, last, null, groupID);
		assertTrue(Card.insertCompletedCard(app, card, false, false, false));
		return card;
	}

	private static ArrayList<String> names(LinkedList<CardModel> cards) {
		ArrayList<String> names = new ArrayList<String>();
		for (CardModel card : cards) {
			names.add(card.mDisplayName);
		}
		return names;
	}

	@Test
	public void unpaidCardIsListedInItsCategoryUpdatedAndDeleted() {
		CardModel card = insert("John", "Smith", 100);
		// Querying group 1 returns the card as well.
		assertEquals("[John Smith]", names(Card.querySimpleCardList(app, 100, true)).toString());
		assertEquals(1, Card.querySimpleCardList(app, 1, true).size());

		CardModel stored = Card.queryCompletedCard(app, card.mID);
		// Edits the stored copy's first name; the listed display name follows only after
		// updateCompletedCard.
		stored.mNormalizedFields.get(0).get(0).mData[1] = "Jack";
		assertTrue(Card.updateCompletedCard(app, stored));
		assertEquals("[Jack Smith]", names(Card.querySimpleCardList(app, 100, true)).toString());

		// Once deleted, the card no longer appears in group 100.
		assertTrue(Card.deleteCompletedCard(card.mID));
		assertTrue(Card.querySimpleCardList(app, 100, true).isEmpty());
	}

	@Test
	public void aClearedNicknameStaysClearedAfterTheUpdate() {
		CardModel card = newCard("Otto", "Bell", null, 100);
		CardFieldModel nickname = CardModelManager.createDefaultNormalizedField(9);
		nickname.mValue = "Ottie";
		card.mNormalizedFields.get(9).add(nickname);
		assertTrue(Card.insertCompletedCard(app, card, false, false, false));
		CardModel stored = Card.queryCompletedCard(app, card.mID);
		assertEquals("Ottie", stored.mNormalizedFields.get(9).get(0).mValue);

		// Emptying the field list, rather than blanking its value, must still remove the stored
		// nickname on update.
		stored.mNormalizedFields.get(9).clear();
		assertTrue(Card.updateCompletedCard(app, stored));
		assertTrue(Card.queryCompletedCard(app, card.mID).mNormalizedFields.get(9).isEmpty());
	}

	@Test
	public void nameOrderPreferenceAndCjkNamesDecideTheDisplayName() {
		insert("John", "Smith", 100);
		// The CJK name shows surname then given name without a space ("王小明"), while "John Smith"
		// follows the default order.
		insert("小明", "王", 100);
		assertTrue(names(Card.querySimpleCardList(app, 100, true)).containsAll(java.util.Arrays.asList("John Smith", "王小明")));
		// Order 1 turns "John Smith" into "Smith John".
		AppPreferenceManager.getInstance().setWesternNameOrder(app, 1);
		assertTrue(names(Card.querySimpleCardList(app, 100, true)).contains("Smith John"));
	}

	@Test
	public void listIsSortedIntoIndexSectionsWithNamelessCardsUnderHash() {
		insert("Zoe", "Adams", 100);
		insert("Bob", "Young", 100);
		insert("", "", 100);
		// Group 1 returns all three cards, sorted into index sections.
		LinkedList<CardModel> cards = Card.querySimpleCardList(app, 1, true);
		ArrayList<String> letters = new ArrayList<String>();
		for (CardModel card : cards) {
			letters.add(card.mLetter);
		}
		// Letters follow the display name's first letter: Bob Young gives B, Zoe Adams gives Z,
		// and the nameless card goes last under #.
		assertEquals("[B, Z, #]", letters.toString());
	}

	@Test
	public void favouritesKeepTheStoredOrder() {
		// Filing in group 2 makes both cards favourites, as queryFavoritesInOrder returns them.
		CardModel a = insert("Ann", "One", 2);
		CardModel b = insert("Ben", "Two", 2);
		LinkedList<CardModel> order = Card.queryFavoritesInOrder(app);
		assertEquals(2, order.size());
		LinkedList<CardModel> reversed = new LinkedList<CardModel>();
		reversed.add(order.get(1));
		reversed.add(order.get(0));
		// Stores the reversed order; the former second card must now come first.
		assertTrue(Card.updateFavoritesOrder(reversed));
		assertEquals(reversed.get(0).mID, Card.queryFavoritesInOrder(app).get(0).mID);
		// The IDs differ, so the order check above compares two distinct cards.
		assertFalse(a.mID.equals(b.mID));
	}

	@Test
	public void sameNamedCardsAreFoundAsDuplicatesAndSearchMatchesPartOfAName() {
		insert("John", "Smith", 100);
		insert("john", "smith", 100);
		insert("Mary", "Major", 100);
		// Names match regardless of case, so John Smith and john smith form one group of two; Mary
		// Major has no match.
		ArrayList<ArrayList<CardModel>> duplicates = Card.queryDuplicatedNameCardList(app);
		assertEquals(1, duplicates.size());
		assertEquals(2, duplicates.get(0).size());
		// "ajo" is found only inside "Major".
		assertEquals(1, Card.querySearchedCardList(app, "ajo", "ajo").size());
	}

	@Test
	public void addressPartsAreJoinedForDisplayThroughTheAddressLibrary() {
		CardModel card = newCard("Ann", "Lee", null, 100);
		// List 4 is the address: street in mData[0], city in mData[1] and country in mData[5],
		// joined with ", ".
		CardFieldModel address = CardModelManager.createDefaultNormalizedField(4);
		address.mData[0] = "1 Main St";
		address.mData[1] = "Springfield";
		address.mData[5] = "US";
		card.mNormalizedFields.get(4).add(address);
		assertTrue(Card.insertCompletedCard(app, card, false, false, false));
		assertEquals("1 Main St, Springfield, US", Card.querySimpleCard(app, card.mID).mDisplayAddress);
	}

	@Test
	public void removingACategoryRefilesTheCardsThatHadOnlyIt() {
		// Ann is filed in groups 101 and 102; Ben, inserted next, only in 101.
		CardModel both = newCard("Ann", "One", null, 101);
		GroupModel other = new GroupModel();
		other.mID = 102;
		both.mGroups.add(other);
		assertTrue(Card.insertCompletedCard(app, both, false, false, false));
		CardModel only = insert("Ben", "Two", 101);

		// Removes group 101 from every card that has it.
		Card.deleteGroupOfCardByGroupID(101);

		ArrayList<GroupModel> groups = Card.queryGroupsOfCard(only.mID);
		assertEquals(1, groups.size());
		// Ben had no other group, so he is moved to group 100; Ann keeps just 102.
		assertEquals(100, groups.get(0).mID);
		assertEquals(1, Card.queryGroupsOfCard(both.mID).size());
	}

	@Test
	public void twoDifferentFreeTextAddressesAreBothKept() {
		CardModel card = newCard("Ann", "Lee", null, 100);
		CardFieldModel office = CardModelManager.createDefaultNormalizedField(4);
		office.mValue = "Unit 5, Harbour Plaza";
		CardFieldModel home = CardModelManager.createDefaultNormalizedField(4);
		home.mValue = "12 Hill Road";
		card.mNormalizedFields.get(4).add(office);
		card.mNormalizedFields.get(4).add(home);

		// The two values differ and neither is empty, so neither counts as empty or duplicate.
		CardModelManager.filterEmptyOrDuplicateFields(card.mNormalizedFields);

		assertEquals(2, card.mNormalizedFields.get(4).size());
	}
}
