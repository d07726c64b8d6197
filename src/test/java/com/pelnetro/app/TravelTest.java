/*
 * Robolectric tests of the travel-package and service-outlet screens. Each test starts from
 * launch(), picks a tile of card_business_grid (6 for travel, 3 for outlets), opens the activity
 * of the Intent that tap starts, and waits for its lists to fill from HttpStub. The expected
 * counts, names and coordinates are the ones the stub answers with. A test that needs another
 * answer edits HttpStub.state() or goes offline before the request it targets. Activity and map
 * internals (viewList, mapStatus, overlays) are read by reflection through field(), so renaming
 * those fields breaks these tests.
 */
package com.pelnetro.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.pelnetro.app.activity.BusinessTravelCardActivity;
import com.pelnetro.app.activity.NetPointActivity;
import com.pelnetro.app.activity.NetPointListActivity;
import com.pelnetro.app.activity.ServicePointDetailActivity;
import com.pelnetro.app.activity.ServicePointListActivity;
import com.pelnetro.app.activity.ServicePointMapActivity;
import com.pelnetro.app.activity.TravelActivity;
import com.pelnetro.app.activity.TravelPlaceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import stubs.HttpStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TravelTest extends JobTest {

	@Test
	public void travelTileShowsBothPackagesAndBuysTheShownOne() {
		TravelActivity travel = travel();
		// Once travel() has seen both adapters set, the first grid holds 4 places and
		// place_b_list_view holds 5.
		assertEquals(4, grid(travel, R.id.place_list_view).getCount());
		assertEquals(5, grid(travel, R.id.place_b_list_view).getCount());
		assertTrue(((ImageView) travel.findViewById(R.id.package_image)).getDrawable() instanceof BitmapDrawable);
		// getFileStreamPath names a file in the app's private files directory. File.length() gives
		// 0 for a missing file, so a positive length proves the app wrote the picture there.
		assertTrue(app.getFileStreamPath("TravelPlaceB4.jpg").length() > 0);
		// No package tile has been tapped yet, so buying sends package 1. A 0 here would be
		// getIntExtra's default, meaning the extra was missing.
		click(travel, R.id.travel_buy_btn);
		assertEquals(1, started().getIntExtra("packageId", 0));
		// Tapping the second package tile before buy changes the packageId that the buy button
		// sends, here to 2.
		click(travel, R.id.travel_package_2);
		click(travel, R.id.travel_buy_btn);
		Intent buy = started();
		assertEquals(BusinessTravelCardActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(2, buy.getIntExtra("packageId", 0));
	}

	@Test
	public void failedDownloadSaysSo() {
		// Offline is set before the screen opens so that its first download fails. travelScreen()
		// is used instead of travel() because the grids never get adapters, and travel() would
		// wait for them.
		HttpStub.setOffline(true);
		travelScreen();
		assertEquals("网络错误，请检查网络连接~", toast());
	}

	@Test
	public void placeFillsItsPagesAndCentresTheMapAndLeavingKeepsThePackagePage() throws Exception {
		TravelActivity travel = travel();
		// The Intent comes from tapping cell 0 of the first grid. setup() runs create, start and
		// resume, and the controller is kept so the test can drive pause, stop and destroy at the
		// end.
		ActivityController<TravelPlaceActivity> controller = Robolectric.buildActivity(TravelPlaceActivity.class,
				place(travel, R.id.place_list_view, 0)).setup();
		TravelPlaceActivity place = controller.get();
		assertEquals("牛鱼嘴", text(place, R.id.activity_title));
		List<View> pages = pages(place);
		// Page 0 is loaded with loadDataWithBaseURL, which lets a relative path such as upload/…
		// in its HTML resolve against a base URL. Pages 2 and 3 use plain loadData.
		String info = shadowOf(web(pages, 0)).getLastLoadDataWithBaseURL().data;
		assertTrue(info.contains("牛鱼嘴原始生态风景区") && info.contains("upload/20160526/20160526161239OW13I.jpg"));
		assertTrue(shadowOf(web(pages, 2)).getLastLoadData().data.contains("开放时间：08:30-17:30"));
		assertTrue(shadowOf(web(pages, 3)).getLastLoadData().data.contains("每张套餐含一次入园"));
		// Page 1 holds the map. Both its camera target (mapStatus.target) and its first overlay's
		// position must equal 23.7915, 113.1320 within 1e-9, so the place is both centred and
		// marked.
		Object map = ((MapView) pages.get(1).findViewById(R.id.mapView)).getMap();
		assertAt(23.7915, 113.1320, field(field(map, "mapStatus"), "target"));
		assertAt(23.7915, 113.1320, field(((List<?>) field(map, "overlays")).get(0), "position"));

		// Finishing the place screen and destroying it through its controller checks that leaving
		// does not also finish the package screen or empty its first grid, which still has 4
		// cells.
		place.finish();
		controller.pause().stop().destroy();
		assertFalse(travel.isFinishing());
		assertEquals(4, grid(travel, R.id.place_list_view).getCount());
	}

	@Test
	public void unknownPlaceAndLostConnectionShowTheMessageOnEachPage() throws Exception {
		TravelActivity travel = travel();
		// The change is made after travel() has filled the grids, so only the place request that
		// follows sees it. placeInfo answers code 0 with 暂无该景点的信息 for a name it cannot find, and
		// the test expects that for B-grid cell 0.
		HttpStub.state().getJSONArray("places").remove(4);
		assertMessageOnEachPage(open(TravelPlaceActivity.class, place(travel, R.id.place_b_list_view, 0)), "暂无该景点的信息");
		// Going offline only now keeps the grids filled while the next place request fails, so
		// cell 1 shows the connection message on its pages instead.
		HttpStub.setOffline(true);
		assertMessageOnEachPage(open(TravelPlaceActivity.class, place(travel, R.id.place_b_list_view, 1)), "网络连接错误，请检查~");
	}

	@Test
	public void outletButtonsListTheirTypeAndARowShowsTheOutletOnTheMap() throws Exception {
		NetPointActivity points = outlets();
		// The default of -1 tells a missing extra apart from type 0, which the stub's netPoints
		// treats as all types.
		click(points, R.id.cz_btn);
		assertEquals(1, started().getIntExtra("type", -1));
		AdapterView<?> rows = nearby(points);
		assertEquals(6, rows.getCount());
		View row = rows.getAdapter().getView(2, null, rows);
		assertEquals("清城区市民卡服务中心", text(row, R.id.name));
		assertEquals("营业厅", text(row, R.id.type));
		// The stub formats each distance with one decimal, and the row wraps it in 约…km. The
		// number itself depends on where the phone is, so only its form is checked.
		assertTrue(text(row, R.id.distance).matches("约\\d+\\.\\dkm"));

		// performItemClick with a null view runs the list's item-click listener for position 2, id
		// 2. It returns true only if a listener is set.
		assertTrue(rows.performItemClick(null, 2, 2));
		// The expected point is what Baidu's CoordinateConverter makes of 23.6820, 113.0560 taken
		// as COMMON coordinates. The map must show the converted point, not the raw pair.
		LatLng point = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON).coord(new LatLng(23.6820, 113.0560)).convert();
		assertOnMap(started(), point.latitude, point.longitude, "清城区市民卡服务中心");
	}

	@Test
	public void nearbyOutletsFollowThePhonesLastLocationOnlyWithThePermission() {
		NetPointActivity points = outlets();
		// This fix is set before the tap, yet without the location permission the type-1 list is
		// asked for at latitude 23.696068, not at 23.7340.
		located(LocationManager.NETWORK_PROVIDER, 23.7340, 113.0150);
		click(points, R.id.cz_btn);
		assertEquals(23.696068, started().getDoubleExtra("lat", 0), 1e-9);
		// Each nearby() call after the grant opens a new list activity. Its rows therefore reflect
		// the location and permission at that moment: the nearest outlet is about 0.0 km from the
		// network fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertEquals("约0.0km", first(nearby(points), R.id.distance));
		assertEquals("清新区市民卡服务中心", first(nearby(points), R.id.name));
		// No network fix: the GPS one
		located(LocationManager.NETWORK_PROVIDER, null, null);
		located(LocationManager.GPS_PROVIDER, 23.7010, 113.0670);
		assertEquals("清远万达广场", first(nearby(points), R.id.name));
	}

	@Test
	public void outletListTellsALostConnection() {
		// The list is opened directly with the type extra that cz_btn would send, so the outlets
		// screen is not needed to reach it.
		HttpStub.setOffline(true);
		open(NetPointListActivity.class, new Intent().putExtra("type", 1));
		assertEquals("获取数据失败，请检查网络设置~", toast());
	}

	@Test
	public void serviceHallShowsAddressHoursAndServicesAndItsAddressOpensTheMap() throws Exception {
		click(outlets(), R.id.yet_btn);
		Intent toHalls = started();
		assertEquals(ServicePointListActivity.class.getName(), toHalls.getComponent().getClassName());
		ServicePointListActivity halls = open(ServicePointListActivity.class, toHalls);
		assertEquals(3, grid(halls, R.id.service_point_list).getCount());
		pick(halls, R.id.service_point_list, 1);
		ServicePointDetailActivity hall = open(ServicePointDetailActivity.class, started());
		assertEquals("名都营业厅", text(hall, R.id.service_point_name));
		assertEquals("示例二路2号 （示例广场旁）", text(hall, R.id.service_point_address));
		assertTrue(text(hall, R.id.service_point_open_time).contains("周一至周五：8:30—12:00"));
		assertTrue(text(hall, R.id.service_point_info).contains("市民卡挂失补办"));
		// Tapping the address opens the same map screen as an outlet row. Here it is expected at
		// 23.715059, 113.031308, with the hall's name as the label overlay.
		click(hall, R.id.service_point_address);
		assertOnMap(started(), 23.715059, 113.031308, "名都营业厅");
	}

	/** Home tile 3: the outlets screen. */
	private NetPointActivity outlets() {
		pick(launch(), R.id.card_business_grid, 3);
		// Under Robolectric a started activity is only recorded, not run, so the Intent from
		// started() is opened here as an activity of its own.
		return open(NetPointActivity.class, started());
	}

	/** The outlet list that 附近网点 opens, once filled. */
	private AdapterView<?> nearby(NetPointActivity points) {
		// Each call taps 附近网点 again and opens a fresh list. Tests call this repeatedly to see the
		// rows follow location and permission changes.
		click(points, R.id.fj_btn);
		NetPointListActivity list = open(NetPointListActivity.class, started());
		AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.list_view);
		// Rows are read only after the list has an adapter, because getAdapter() is null before
		// that.
		waitFor(() -> rows.getAdapter() != null);
		return rows;
	}

	/**
	 * getView(0, null, rows) builds a new view for row 0 from the adapter, so no layout pass of
	 * the list is needed to read its texts.
	 */
	private static String first(AdapterView<?> rows, int id) {
		return text(rows.getAdapter().getView(0, null, rows), id);
	}

	/** The phone's last known position from provider (null: none). */
	private void located(String provider, Double lat, Double lng) {
		Location here = null;
		// A null lat clears the provider's fix by passing null to setLastKnownLocation. lng is
		// unboxed only when lat is set, so it must not be null then.
		if (lat != null) {
			here = new Location(provider);
			here.setLatitude(lat);
			here.setLongitude(lng);
		}
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, here);
	}

	/**
	 * Opens the travel screen without waiting for its grids, for tests in which its download is
	 * meant to fail.
	 */
	private TravelActivity travelScreen() {
		pick(launch(), R.id.card_business_grid, 6);
		return open(TravelActivity.class, started());
	}

	private TravelActivity travel() {
		TravelActivity travel = travelScreen();
		// Both package grids must have adapters before a test counts or taps their cells.
		waitFor(() -> grid(travel, R.id.place_list_view) != null && grid(travel, R.id.place_b_list_view) != null);
		return travel;
	}

	private static ListAdapter grid(Activity screen, int id) {
		// Gives null until the activity has set an adapter, which is exactly what travel()'s wait
		// checks for.
		return ((AdapterView<ListAdapter>) screen.findViewById(id)).getAdapter();
	}

	/** Taps a place's cell in a package grid; returns the Intent the app starts. */
	private Intent place(TravelActivity travel, int gridId, int position) {
		ViewGroup grid = (ViewGroup) travel.findViewById(gridId);
		// getView builds the cell, and performClick returns true only when the cell has a click
		// listener. The assert therefore also fails when the tap would do nothing.
		assertTrue(grid(travel, gridId).getView(position, null, grid).performClick());
		return started();
	}

	/**
	 * Checks the map screen that an Intent opens. The camera target and overlay 0 must be at lat,
	 * lng within 1e-9, and overlay 1 must carry the name as its text, so the overlay order is part
	 * of the check.
	 */
	private void assertOnMap(Intent intent, double lat, double lng, String name) throws Exception {
		assertEquals(ServicePointMapActivity.class.getName(), intent.getComponent().getClassName());
		ServicePointMapActivity screen = open(ServicePointMapActivity.class, intent);
		Object map = ((MapView) screen.findViewById(R.id.mapView)).getMap();
		assertAt(lat, lng, field(field(map, "mapStatus"), "target"));
		List<?> overlays = (List<?>) field(map, "overlays");
		assertAt(lat, lng, field(overlays.get(0), "position"));
		assertEquals(name, field(overlays.get(1), "text"));
	}

	private static void assertMessageOnEachPage(TravelPlaceActivity place, String message) throws Exception {
		List<View> pages = pages(place);
		// Pages 0, 2 and 3 are web pages; page 1 is the map and carries no message. On failure
		// page 0 is also loaded with loadData, not with loadDataWithBaseURL as on success.
		for (int i : new int[] { 0, 2, 3 }) {
			assertTrue(shadowOf(web(pages, i)).getLastLoadData().data.contains(message));
		}
	}

	private static List<View> pages(TravelPlaceActivity place) throws Exception {
		List<View> pages = (List<View>) field(place, "viewList");
		// Waits until page 0 has a child, since web() reads child 0 of each page.
		waitFor(() -> ((ViewGroup) pages.get(0)).getChildCount() > 0);
		return pages;
	}

	private static WebView web(List<View> pages, int page) {
		return (WebView) ((ViewGroup) pages.get(page)).getChildAt(0);
	}

	private static void assertAt(double lat, double lng, Object latLng) {
		assertNotNull(latLng);
		// With a 1e-9 tolerance, coordinates given to six decimals must match exactly.
		assertEquals(lat, ((LatLng) latLng).latitude, 1e-9);
		assertEquals(lng, ((LatLng) latLng).longitude, 1e-9);
	}

	/** Reads a field the app or the map stand-in keeps to itself. */
	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared by owner's own class, not inherited ones, and
		// throws NoSuchFieldException for an absent name.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
