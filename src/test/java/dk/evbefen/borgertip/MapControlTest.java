/*
 * Drives LocationActivity's map view under Robolectric against the stub server's map service. It
 * checks both the HTML page the view builds and the javascript: URLs it hands the WebView. open()
 * starts the activity, waits for a page load and keeps the activity, GIS34MapView and WebView in
 * fields that the tests then use. js() runs a map call on a separate thread and drains the main
 * looper to collect each URL that is loaded. requests() reads the stub's per-operation counters,
 * so tests compare counts before and after an action. initialize() runs before each test so that a
 * unique id and data dictionary 1 are in place.
 */
package dk.evbefen.borgertip;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.evbefen.borgertip.activity.LocationActivity;
import dk.evbefen.gismo.data.FeatureCircle;
import dk.evbefen.gismo.data.FeatureLine;
import dk.evbefen.gismo.data.FeaturePoint;
import dk.evbefen.gismo.data.LayerInfo;
import dk.evbefen.gismo.data.FeaturePolygon;
import dk.evbefen.gismo.data.GIS34DataAccess;
import dk.evbefen.openlayers.GIS34LocationService;
import dk.evbefen.openlayers.GIS34MapCallback;
import dk.evbefen.openlayers.GIS34MapView;
import dk.evbefen.openlayers.Utils;
import dk.evbefen.stub.Host;
import dk.evbefen.stub.MapService;
import dk.evbefen.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map control in LocationActivity against the stub's map service. */
@RunWith(RobolectricTestRunner.class)
public class MapControlTest {

	/**
	 * The exact WMS GetMap request for one 256 by 256 skaermkort tile in EPSG:25832; the caching
	 * test both intercepts it and looks it up in the tile cache by this exact string.
	 */
	private static final String TILE = "https://mobile.mapservice.example/MobileService/wms?LAYERS=skaermkort&FORMAT=image%2Fpng"
			+ "&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&STYLES=&SRS=EPSG%3A25832&BBOX=691200%2C6148800%2C716800%2C6174400&WIDTH=256&HEIGHT=256";

	private Application app;
	private DataAccess da;
	private WebView web;
	private GIS34MapView map;
	private LocationActivity loc;

	/** A user with a unique id from the tip service and the standard data dictionary selected. */
	@Before
	public void initialize() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		da = new DataAccess(app);
		// A fresh unique id for each test; the map cache key checked below is this id joined with
		// the selected data dictionary.
		da.updateSavedUniqueId();
		da.setSelectedDataDictionary(1);
	}

	@Test
	public void borgertipMapIsFetchedCachedAnHourThenRenewed() throws Exception {
		// The stub's counters are static and not reset here, so each test compares against the
		// count it reads first.
		int fetched = requests("GetMapInfoBorgertip");
		String html = open().data;
		assertEquals(fetched + 1, requests("GetMapInfoBorgertip"));
		assertTrue(html.contains("var Layer_11 = new OpenLayers.Layer.WMS('Skærmkort', 'https://mobile.mapservice.example/MobileService/wms'"));
		assertTrue(html.contains("map = new OpenLayers.Map('map', mapOptions);"));
		assertTrue(html.contains("map.addLayers([Layer_11,Layer_12,Layer_13,lineLayer, lineUploadedLayer, pointsLayer,"));
		// No template placeholder may remain anywhere in the built page.
		assertFalse(html.contains("/* INSERT") || html.contains("<!-- EPSG") || html.contains("<!-- OpenLayers"));
		String key = da.getSavedUniqueId() + "_1";
		assertTrue(new GIS34DataAccess(app).getData(key).Json.contains("GetMapInfoBorgertipResult"));

		// A second map within the hour is built from the cache
		assertEquals(html, open().data);
		assertEquals(fetched + 1, requests("GetMapInfoBorgertip"));

		// An hour later it is fetched again and stamped anew
		SQLiteDatabase db = app.openOrCreateDatabase("gis34.db", Context.MODE_PRIVATE, null);
		// Back-dates every cached row by 61 minutes (3,660,000 ms), just past the one-hour
		// lifetime, so the next open must fetch again.
		db.execSQL("update json_cache set tid = ?", new Object[] { Utils.getCurrentTime(System.currentTimeMillis() - 61 * 60 * 1000) });
		db.close();
		open();
		assertEquals(fetched + 2, requests("GetMapInfoBorgertip"));
		// Time is the row's stored stamp; an age under a minute shows the refetch rewrote it
		// rather than leaving the back-dated value.
		long age = System.currentTimeMillis() - new GIS34DataAccess(app).getData(key).Time.getTimeInMillis();
		assertTrue(age < 60 * 1000);
	}

	@Test
	public void refusedLicenceTokenAndMissingMapFallBackToTheBuiltInMap() throws Exception {
		int token = requests("Gismo3 GetMapInfo"), licence = requests("Gismo2 GetMapInfo");
		open();
		ShadowWebView page = shadowOf(web);
		// The two overloads differ by argument order: (String, String, int) requests with a token
		// and (String, int, String) with a licence, and each must fall back to the built-in map.
		for (Runnable call : new Runnable[] { () -> map.loadMap("token", "borger@example.dk", 1), () -> map.loadMap("licens", 1, "borger@example.dk") }) {
			ShadowWebView.LoadDataWithBaseURL before = page.getLastLoadDataWithBaseURL();
			js(call);
			// Comparing object identity with the previous load shows that a new page was loaded,
			// not the one left by open().
			assertNotSame(before, page.getLastLoadDataWithBaseURL());
			assertBuiltIn(page.getLastLoadDataWithBaseURL().data);
		}
		// Each refused request is made exactly once, with no retry.
		assertEquals(token + 1, requests("Gismo3 GetMapInfo"));
		assertEquals(licence + 1, requests("Gismo2 GetMapInfo"));

		// The map service unreachable and nothing cached: the built-in map too
		StubServer.start().setMapServiceUp(false);
		// StubServer.start() hands back the stub so its map service can be switched off, and the
		// finally switches it back on for later steps and tests.
		try {
			ShadowWebView.LoadDataWithBaseURL before = page.getLastLoadDataWithBaseURL();
			js(() -> map.loadMap("token", "ny@example.dk", 1));
			assertNotSame(before, page.getLastLoadDataWithBaseURL());
			assertBuiltIn(page.getLastLoadDataWithBaseURL().data);
		} finally {
			StubServer.start().setMapServiceUp(true);
		}

		// No map for the data dictionary: the Borgertip map falls back too
		da.setSelectedDataDictionary(9);
		assertBuiltIn(open().data);

		// The built-in maps name each overlay as its page layer is titled
		for (Runnable load : new Runnable[] { map::loadMap, map::loadMapRamboll }) {
			// Both built-in loaders run in turn; OverLayers then holds the overlays of the page
			// just loaded, and each name must appear quoted in that page's HTML.
			js(load);
			for (LayerInfo layer : map.OverLayers) {
				assertTrue(layer.Name, shadowOf(web).getLastLoadDataWithBaseURL().data.contains("'" + layer.Name + "'"));
			}
		}
	}

	@Test
	public void drawingSendsThePageItsFeatures() throws Exception {
		open();
		FeaturePoint a = new FeaturePoint(11.5, 54.8, "#ff0000", false, 6), b = new FeaturePoint(11.6, 54.9, "#00ff00", true, 8);
		// drawPoints first clears the page's points, then sends one addPoint per point in list
		// order; the radius follows its comma without a space.
		assertEquals(Arrays.asList("javascript:removeAllPoints();", "javascript:addPoint(11.5, 54.8, '#ff0000', false,6);",
				"javascript:addPoint(11.6, 54.9, '#00ff00', true,8);"), js(() -> map.drawPoints(new ArrayList<>(Arrays.asList(a, b)))));
		FeatureLine line = new FeatureLine("#0000ff", true);
		line.Points.addAll(Arrays.asList(a, b));
		// Line points go out as a JSON array of objects with x as longitude and y as latitude.
		assertEquals(Arrays.asList("javascript:removeAllLines();", "javascript:addLine([{\"x\":11.5,\"y\":54.8},{\"x\":11.6,\"y\":54.9}], '#0000ff', true);"),
				js(() -> map.drawLines(new ArrayList<>(Arrays.asList(line)))));
		FeaturePolygon polygon = new FeaturePolygon("#ffff00", false);
		// The points go out exactly as listed, so a closing point, like the repeated a here, must
		// come from the caller.
		polygon.Points.addAll(Arrays.asList(a, b, a));
		assertEquals(Arrays.asList("javascript:removeAllPolygons();",
				"javascript:addPolygon([{\"x\":11.5,\"y\":54.8},{\"x\":11.6,\"y\":54.9},{\"x\":11.5,\"y\":54.8}], '#ffff00', false);"),
				js(() -> map.drawPolygons(new ArrayList<>(Arrays.asList(polygon)))));
		// The int 25 given as the radius is stored in a double field and prints as 25.0; opacity
		// 0.3 and stroke width 2 pass through unchanged.
		assertEquals(Arrays.asList("javascript:removeAllCircles();", "javascript:addCircle(11.5, 54.8, 25.0,'#ff0000',0.3, '#000000' ,2);"),
				js(() -> map.drawCircles(new ArrayList<>(Arrays.asList(new FeatureCircle(11.5, 54.8, 25, "#ff0000", 0.3, "#000000", 2))))));
		// Each current-line and current-polygon call maps to exactly one page function, in call
		// order.
		assertEquals(Arrays.asList("javascript:addPointToCurrentLine(11.5, 54.8);", "javascript:clearCurrentLine();",
				"javascript:addPointToCurrentPolygon(11.6, 54.9);", "javascript:clearCurrentPolygon();"), js(() -> {
					map.addPointToCurrentLine(11.5, 54.8);
					map.clearCurrentLine();
					map.addPointToCurrentPolygon(11.6, 54.9);
					map.clearCurrentPolygon();
				}));
	}

	@Test
	public void layerAndViewCallsNameTheConfiguredLayers() throws Exception {
		open();
		// Tapped before any map has loaded, the toggle has no base layer to go to
		new GIS34MapView(loc).findViewById(R.id.image_button_toggle_gis34).performClick();
		// Before this, a second map view on the same activity, with no map loaded, takes the
		// toggle tap. Toggling then alternates from Skærmkort to Luftfoto and back.
		assertEquals(Arrays.asList("javascript:setBaseLayer('Luftfoto');", "javascript:setBaseLayer('Skærmkort');"), js(() -> {
			map.toggleBaseLayer();
			map.toggleBaseLayer();
		}));
		// String filter values are quoted in the items array while integer ones are not, and the
		// integer variant adds a trailing true argument.
		assertEquals(Arrays.asList("javascript:setVisible('Vejnet', false);", "javascript:redrawLayer('Vejnet');",
				"javascript:setFiltersOnLayer('Vejnet', 'vejtype', {\"items\":['sti','vej']});",
				"javascript:setFiltersOnLayer('Vejnet', 'klasse', {\"items\":[1,2]}, true);",
				"javascript:setFilterOnLayer('Vejnet', 'vejtype', 'sti');", "javascript:deleteFilterOnLayer('Vejnet');",
				"javascript:mergeNewParamsOnLayer('Vejnet',{\"STYLES\":\"\"});"), js(() -> {
					map.setLayerVisible("Vejnet", false);
					// redrawLayer takes a numeric id, here 31, which the configured layers resolve
					// to the name Vejnet.
					map.redrawLayer(31);
					map.setFiltersOnLayer("Vejnet", "vejtype", new ArrayList<>(Arrays.asList("sti", "vej")));
					map.setFiltersOnLayerInteger("Vejnet", "klasse", new ArrayList<>(Arrays.asList(1, 2)));
					map.setFilterOnLayer("Vejnet", "vejtype", "sti");
					map.deleteFilterOnLayer("Vejnet");
					map.mergeNewParamsOnLayer("Vejnet", "{\"STYLES\":\"\"}");
				}));
		assertEquals(Arrays.asList("javascript:setZoomTo(9);", "javascript:setCenter(11.5,54.8);", "javascript:setCenter(11.5,54.8,12);",
				"javascript:zoomToExtend(11.4,54.7,11.6,54.9);", "javascript:map.zoomIn();"), js(() -> {
					map.zoomTo(9);
					map.setCenter(11.5, 54.8);
					map.setCenter(11.5, 54.8, 12);
					// without a GPS fix the extent is the given one
					map.zoomToExtendIncludeLastLocation(11.4, 54.7, 11.6, 54.9);
					// The plus button on the map view sends map.zoomIn() to the page.
					map.findViewById(R.id.image_button_plus_gis34).performClick();
				}));
	}

	@Test
	public void readyTracksTheGpsFixAndMapMoveTakesOverThePosition() throws Exception {
		open();
		da.addAttributeValue(1011, "beskrivelse", "text", "Hul");
		// Following also takes a wake lock, which is asserted held here and released after
		// stopFollowMe.
		List<String> followMe = js(map::startFollowMe);
		assertEquals(Arrays.asList("javascript:setFollowMe(true);"), followMe);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// A fix before the page is ready is kept and drawn once it is
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(11.5);
		fix.setLatitude(54.8);
		fix.setAccuracy(12);
		fix.setTime(1000);
		// The service is built directly and fed the fix, with no real location provider involved.
		GIS34LocationService gps = Robolectric.buildService(GIS34LocationService.class).create().get();
		gps.onLocationChanged(fix);
		shadowOf(Looper.getMainLooper()).idle();
		GIS34MapCallback page = (GIS34MapCallback) shadowOf(web).getJavascriptInterface("callback");
		// Traced: longitude 11.5, latitude 54.8, accuracy 12 as 12.0, unset speed 0.0, time 1000
		// and unset altitude 0.0 become setLocation's arguments, sent after a zoom to 12.
		assertEquals(Arrays.asList("javascript:setZoomTo(12);", "javascript:setLocation(11.5,54.8,12.0,0.0,1000,0.0,true);"), js(page::ready));
		assertTrue(map.isReady() && map.isTracking());
		// Fixes are drawn while tracking, and not once it stops
		assertEquals(Arrays.asList("javascript:setLocation(11.5,54.8,12.0,0.0,1000,0.0,true);"), js(() -> gps.onLocationChanged(fix)));
		js(map::stopTracking);
		// After stopTracking, a new fix loads no URL at all.
		assertEquals(Arrays.asList(), js(() -> gps.onLocationChanged(fix)));
		js(map::startTracking);
		// With a fix known, the extent call also carries the last longitude and latitude so the
		// page can include them.
		assertEquals(Arrays.asList("javascript:zoomToExtendIncludeLastLocation(11.4,54.7,11.6,54.9,11.5,54.8);"),
				js(() -> map.zoomToExtendIncludeLastLocation(11.4, 54.7, 11.6, 54.9)));
		// The page's own location report sets the position a submit carries; the accuracy travels
		// as text, so 12 becomes "12.0".
		page.locationUpdate(11.5, 54.8, 12, 0, 1000, 0);
		assertArrayEquals(new Object[] { 11.5, 54.8, "12.0" }, submitted());

		// The user moves the map: the position is the map's, tracking is hidden behind crosshairs
		assertEquals(Arrays.asList("javascript:hideTracking();"), js(() -> page.mapMove(11.49, 54.77)));
		assertEquals(View.VISIBLE, map.findViewById(R.id.image_crosshairs_gis34).getVisibility());
		// After the map has been moved, the submit carries the moved centre, with the text Klik på
		// kort in place of an accuracy.
		assertArrayEquals(new Object[] { 11.49, 54.77, "Klik på kort" }, submitted());

		// showTracking first re-sends the last fix and then unhides the tracking.
		assertEquals(Arrays.asList("javascript:setLocation(11.5,54.8,12.0,0.0,1000,0.0,true);", "javascript:showTracking();",
				"javascript:stopTracking();", "javascript:clearFollowMeLine();", "javascript:setFollowMe(false);"), js(() -> {
					map.showTracking();
					map.stopTracking();
					map.clearFollowMeLine();
					map.stopFollowMe();
				}));
		// stopFollowMe releases the wake lock that startFollowMe took.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void cachingStoresMatchingTilesAndServesThemFromTheCache() throws Exception {
		open();
		WebViewClient client = shadowOf(web).getWebViewClient();
		GIS34DataAccess tiles = new GIS34DataAccess(app);
		int rendered = requests("wms");

		// Without caching the page goes online for the tile
		assertNull(client.shouldInterceptRequest(web, TILE));
		assertNull(tiles.getTile(TILE));

		// The first base layer's URLs become the set that a request must match to be cached.
		map.setCachingUrls(map.BaseLayers.get(0).Urls);
		assertEquals(Arrays.asList("javascript:startSeeding(8,10);"), js(() -> map.startCaching(8, 10)));
		GIS34MapCallback page = (GIS34MapCallback) shadowOf(web).getJavascriptInterface("callback");
		// Seeding takes two steps: startCaching asks the page to start, and the page's
		// readyForSeeding callback tells it to go ahead.
		assertEquals(Arrays.asList("javascript:doSeeding();"), js(page::readyForSeeding));
		assertTrue(map.isSeeding());
		// While seeding, a matching tile is still left to the network, but it is fetched and
		// stored in the background, as the wait below shows; the unlisted URL is never stored.
		assertNull(client.shouldInterceptRequest(web, TILE));
		assertNull(client.shouldInterceptRequest(web, "https://maps.example.org/tile.png"));
		assertTrue(Host.idleUntil(() -> tiles.getTile(TILE) != null && tiles.getTile(TILE).length > 0 && map.isSeedingOk(), 10000));
		// Exactly one more WMS request shows that the stored tile came from a single background
		// fetch.
		assertEquals(rendered + 1, requests("wms"));
		// A request the map service fails leaves no empty tile in the cache
		String legend = TILE.substring(0, TILE.indexOf('?')) + "?REQUEST=GetLegendGraphic&LAYER=skaermkort";
		assertNull(client.shouldInterceptRequest(web, legend));
		assertTrue(Host.idleUntil(() -> requests("wms") == rendered + 2 && tiles.getTile(legend) == null, 10000));
		assertNull(tiles.getTile("https://maps.example.org/tile.png"));
		// The progress is broadcast after the tile is stored
		List<String> progress = new ArrayList<>();
		assertTrue(Host.idleUntil(() -> {
			progress.clear();
			for (Intent i : shadowOf(app).getBroadcastIntents()) {
				// Only seeding broadcasts count, and each carries its text in INFO.
				if ("dk.le34.gismo.SEEDING_INFO".equals(i.getAction())) progress.add(i.getStringExtra("INFO"));
			}
			return !progress.isEmpty();
		}, 10000));
		// One stored tile gives exactly one progress message.
		assertEquals(Arrays.asList("Gemmer kort 1"), progress);

		// A stored tile is answered from the cache, until caching is forced to stop
		WebResourceResponse stored = client.shouldInterceptRequest(web, TILE);
		assertNotNull(stored);
		// The bytes of the intercepted response are the cached bytes.
		assertArrayEquals(tiles.getTile(TILE), readAll(stored.getData()));
		assertEquals(Arrays.asList("javascript:stopSeeding();"), js(map::forceStopCaching));
		assertNull(client.shouldInterceptRequest(web, TILE));
	}

	/** Opens LocationActivity and waits for its map page; remembers it, its map view and WebView. */
	private ShadowWebView.LoadDataWithBaseURL open() throws Exception {
		// setup() takes the activity from creation to resumed, which starts the map page load.
		loc = Robolectric.buildActivity(LocationActivity.class).setup().get();
		map = loc.findViewById(R.id.web_map);
		web = loc.findViewById(R.id.webView);
		// Waits up to ten seconds, because the page loads asynchronously.
		assertTrue(Host.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
		return shadowOf(web).getLastLoadDataWithBaseURL();
	}

	/**
	 * Makes a map call off the main thread, as the app's threads and the page do, and returns the
	 * javascript: URLs it hands the WebView: each task that loads one leaves a new URL object.
	 */
	private List<String> js(Runnable call) throws Exception {
		// Joining first means every task the call posted is queued before the looper is drained.
		Thread t = new Thread(call);
		t.start();
		t.join();
		List<String> urls = new ArrayList<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Tasks run one at a time so that each load is seen; a task that loads two URLs records
		// only its last.
		while (!looper.isIdle()) {
			String last = shadowOf(web).getLastLoadedUrl();
			looper.runOneTask();
			if (shadowOf(web).getLastLoadedUrl() != last) urls.add(shadowOf(web).getLastLoadedUrl());
		}
		return urls;
	}

	/** Sends the tip from the map screen and returns the position the submit carries. */
	private Object[] submitted() throws Exception {
		((ViewGroup) loc.findViewById(R.id.fab_send)).getChildAt(0).performClick();
		// Confirms the send dialog; idling the main looper then lets the submit service start.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent submit = null;
		// Drains every started service and keeps the last one with the SUBMIT category.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.hasCategory("dk.evbefen.borgertip.SUBMIT")) submit = i;
		}
		return new Object[] { submit.getDoubleExtra("LONGITUDE", 0), submit.getDoubleExtra("LATITUDE", 0), submit.getStringExtra("ACCURACY") };
	}

	private static void assertBuiltIn(String html) {
		// The built-in map is recognised by its orthophoto layer title and its two fixed layers.
		assertTrue(html.contains("'Ortofoto (KMS)'"));
		assertTrue(html.contains("map.addLayers([Layer_1892,Layer_1894, lineLayer, lineUploadedLayer,"));
	}

	private static int requests(String name) {
		// Operations the stub never saw count as 0.
		return MapService.requests.getOrDefault(name, 0);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Copies in 8 KB chunks until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
		return out.toByteArray();
	}
}
