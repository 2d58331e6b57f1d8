/*
 * Tests the nearby-contacts screen reached from the right drawer. The device is placed by a
 * simulated GPS fix, and each card already has stored Baidu coordinates, so no address lookup is
 * needed. Helpers save cards, open the screen through the drawer entry, and read each list row as
 * name and distance after forcing a layout. The tests check ordering by distance in miles or
 * kilometres, opening a card in the viewer, leaving out and marking a card without an address, and
 * locating again with the location button after a lost fix.
 */
package com.zenvetia.nearbycontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.mapmanager.MapDefs;
import com.zenvetia.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Nearby contacts from the right drawer: the device has no Play services, so the Baidu map and location run. */
@RunWith(RobolectricTestRunner.class)
public class NearbyContactsActivityTest {
	private MainActivity main;

	@Before
	public void setUp() {
		AppHost.prepare();
		// Async tasks run on the calling thread instead of an executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppHost.openData();
		// the device stands at Taipei 101
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager location = shadowOf(AppHost.app().getSystemService(LocationManager.class));
		location.setLocationEnabled(true);
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Latitude 25.0340, longitude 121.5645. Every test card shares this longitude, so each
		// distance comes from the latitude difference alone.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0340);
		here.setLongitude(121.5645);
		here.setTime(System.currentTimeMillis());
		location.simulateLocation(here);
	}

	@After
	public void tearDown() {
		DatabaseBase.closeDatabase();
	}

	@Test
	public void nearerContactIsListedFirstInTheUnitOfTheSettings() {
		card("Far", "25.0790,121.5645");
		card("Near", "25.0430,121.5645");
		AppPreferenceManager.getInstance().setNearbyContactsDistanceUnit(AppHost.app(), 0);

		// From 25.0340, Near is 0.009 degrees of latitude away, about 1.0 km or 0.6 mi, and Far is
		// 0.045 degrees away, about 5.0 km or 3.1 mi. Unit 0 shows miles, and the nearer row comes
		// first.
		assertEquals(List.of("Near 0.6 mi", "Far 3.1 mi"), rows(open()));
	}

	@Test
	public void tappingTheContactOpensItInTheViewer() {
		card("Near", "25.0430,121.5645");
		NearbyContactsActivity nearby = open();

		// Taps the action area of the first row, which starts the card viewer for a result.
		list(nearby).getChildAt(0).findViewById(R.id.relativeLayout_Action).performClick();
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(nearby).getNextStartedActivityForResult().intent;
		CardViewerActivity viewer = Robolectric.buildActivity(CardViewerActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		ViewPager pager = viewer.findViewById(R.id.viewPager_CardViewer);
		CardViewerPagerFragment pagerFragment = (CardViewerPagerFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.frameLayout_CardViewerFragment);
		// Instantiates the pager's current page so the name it shows can be read.
		View page = ((Fragment) pagerFragment.mCardViewerPagerAdapter.instantiateItem(pager, pager.getCurrentItem())).getView();
		assertEquals("Near", ((TextView) page.findViewById(R.id.textView_Name)).getText().toString());
	}

	@Test
	public void cardWithoutAddressIsLeftOutAndMarked() {
		card("Near", "25.0430,121.5645");
		CardModel none = card("Nowhere", null);
		AppPreferenceManager.getInstance().setNearbyContactsDistanceUnit(AppHost.app(), 1);

		// Unit 1 shows kilometres, and the card without an address gets no row.
		assertEquals(List.of("Near 1.0 km"), rows(open()));
		// status 1 (no address) is stored, so the card is not looked up again
		assertEquals("1", Card.querySimpleCard(AppHost.app(), none.mID).mReserved1);
	}

	@Test
	public void afterALocatingThatFailsTheLocationButtonLocatesAgain() {
		card("Near", "25.0430,121.5645");
		card("Far", "25.0790,121.5645");
		AppPreferenceManager.getInstance().setNearbyContactsDistanceUnit(AppHost.app(), 1);
		NearbyContactsActivity nearby = open();
		assertEquals(List.of("Near 1.0 km", "Far 5.0 km"), rows(nearby));

		// the device loses its fix: the list stays as it was
		ShadowLocationManager location = shadowOf(AppHost.app().getSystemService(LocationManager.class));
		// With no last known location, the location button leaves both rows and their distances as
		// they were.
		location.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		locate(nearby);
		assertEquals(List.of("Near 1.0 km", "Far 5.0 km"), rows(nearby));

		// it has a fix again, beside "Far": the button locates it anew
		Location there = new Location(LocationManager.GPS_PROVIDER);
		there.setLatitude(25.0790);
		there.setLongitude(121.5645);
		there.setTime(System.currentTimeMillis());
		location.simulateLocation(there);
		locate(nearby);
		// From 25.0790, Far is 0 km away and Near is 0.036 degrees away, about 4.0 km, so the
		// order flips.
		assertEquals(List.of("Far 0.0 km", "Near 4.0 km"), rows(nearby));
	}

	/** Taps the location button in the toolbar and lets the map locate the device. */
	private static void locate(NearbyContactsActivity nearby) {
		// The click must be handled. Five looper passes then let the chained location and list
		// updates run.
		assertTrue(nearby.findViewById(R.id.frameLayout_MyLocationButton).performClick());
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
		}
	}

	/** A card in Taiwan with its Baidu coordinates already stored, or one without an address. */
	private static CardModel card(String name, String gps) {
		CardModel card = new CardModel();
		card.mID = CardModelManager.createUniqueID(10);
		CardFieldModel field = CardModelManager.createDefaultNormalizedField(0);
		field.mData[1] = name;
		card.mNormalizedFields.get(0).add(field);
		// Only cards given coordinates get an address field; passing null gives the no-address
		// case.
		if (gps != null) {
			CardFieldModel address = CardModelManager.createDefaultNormalizedField(4);
			address.mData[0] = "7 Xinyi Rd";
			address.mData[1] = "Taipei";
			address.mData[5] = "TW";
			card.mNormalizedFields.get(4).add(address);
		}
		GroupModel group = new GroupModel();
		group.mID = 100;
		card.mGroups.add(group);
		assertTrue(Card.insertCompletedCard(AppHost.app(), card, false, false, false));
		if (gps != null) {
			// Stores the coordinates as a "latitude,longitude" string under the Baidu provider,
			// the map this test's device uses.
			assertTrue(Card.updateGPSOfCard(card.mID, MapDefs.ServiceProvider.BAIDU_MAPS, gps));
		}
		return card;
	}

	/** Starts the app, taps "Nearby contacts" in the right drawer and lets the map locate the device. */
	private NearbyContactsActivity open() {
		main = AppHost.launch().get();
		RecyclerView drawer = layout(main.findViewById(R.id.recyclerView_RightDrawer));
		RightDrawerAdapter adapter = (RightDrawerAdapter) drawer.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Clicks the drawer entry at position 5 among entries; the view-type check skips rows
			// that are not entries. The asserts below confirm the started screen is the
			// nearby-contacts screen.
			if (adapter.getItemViewType(i) == RightDrawerAdapter.TYPE_ENTRY && adapter.positionToTypePosition(i) == 5) {
				assertTrue(((RightDrawerAdapter.ViewHolder) drawer.findViewHolderForAdapterPosition(i)).mContainer.performClick());
			}
		}
		ShadowLooper.idleMainLooper();
		// The screen is started for a result, so its intent is read from that list.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(NearbyContactsActivity.class.getName(), intent.getComponent().getClassName());
		NearbyContactsActivity nearby = Robolectric.buildActivity(NearbyContactsActivity.class, intent).setup().get();
		// Five passes let the map locate the device and the list fill before any rows are read.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
		}
		return nearby;
	}

	private static RecyclerView list(NearbyContactsActivity nearby) {
		return layout(nearby.findViewById(R.id.listView_ContactsInfo));
	}

	/** "name distance" of each row, top to bottom. */
	private static List<String> rows(NearbyContactsActivity nearby) {
		// Reads laid-out children rather than adapter items, so only rows that fit in the
		// 1600-pixel height appear.
		RecyclerView list = list(nearby);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.textView_PrimaryText)).getText() + " " + ((TextView) row.findViewById(R.id.textView_Distance)).getText());
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V layout(View view) {
		// A RecyclerView creates row views only when it is laid out. Measuring and laying it out
		// at 480 by 1600 gives rows to read without a window layout pass.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 1600);
		return (V) view;
	}
}
