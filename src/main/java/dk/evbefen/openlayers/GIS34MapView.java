/*
 * Builds an OpenLayers map page from raw resources, injects layer and control JavaScript into its
 * placeholders, loads the page into an embedded WebView, and then steers the map by sending
 * javascript: URLs. The map setup comes either from fixed layer scripts or from map-info JSON
 * fetched through WebAccess and cached in GIS34DataAccess for m_CacheTime; when that fails, the
 * fixed setup is used instead. After init, every call that loads into or clears the WebView goes
 * through WebViewWrapper, which posts the call to the UI thread. A Handler moves progress-bar,
 * crosshair and location changes onto the thread that built the view. Position fixes arrive as
 * broadcasts and are kept as the last location, but they are drawn only after setIsReady(true) and
 * startTracking(). BaseLayers and OverLayers are rebuilt on each page load and are read by the
 * toggle button and by redrawLayer.
 */
package dk.evbefen.openlayers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import dk.evbefen.gismo.data.FeatureCircle;
import dk.evbefen.gismo.data.FeatureLine;
import dk.evbefen.gismo.data.FeaturePoint;
import dk.evbefen.gismo.data.FeaturePolygon;
import dk.evbefen.gismo.data.GIS34CacheItem;
import dk.evbefen.gismo.data.GIS34DataAccess;
import dk.evbefen.gismo.data.LayerInfo;
import dk.evbefen.gismo.data.MapInfo;
import dk.evbefen.openlayers.http.GIS34ObjectParser;
import dk.evbefen.openlayers.http.WebAccess;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class GIS34MapView extends RelativeLayout {

	public static String DatabaseLock = "Lock";

	private Context m_Context = null;
	private RelativeLayout m_Layout = null;

	private WebViewWrapper m_WebView = null;
	private WebView m_actualWebView = null;
	private ProgressBar m_ProgressBar = null;
	private LinearLayout m_LayoutZoom = null;
	private LinearLayout m_LayoutTools = null;
	private ImageButton m_ButtonMinus = null;
	private ImageButton m_ButtonPlus = null;
	private ImageButton m_ButtonToggle = null;
	private ImageButton m_ButtonCenter = null;
	private ImageView m_ImageCrosshairs = null;
	private GIS34WebViewClient m_GIS34WebViewClient = null;
	
	private GIS34MapCallback m_GIS34MapCallback = null;

	private PowerManager m_PowerManager = null;
	private PowerManager.WakeLock m_WakeLock = null;
	
	private long m_MinimumGPSTime = 1000;
	private float m_MinimumGPSDistance = 0;
	/**
	 * Maximum age of a cached map-info entry, in milliseconds. 60 * 60 * 1000 = 3,600,000, which
	 * is one hour; setCacheTime changes it.
	 */
	private long m_CacheTime = 60 * 60 * 1000;

	private boolean m_DoCache = false;

	/**
	 * Set by startTracking and cleared by stopTracking. The broadcast receiver draws fixes only
	 * while both this flag and m_IsReady are true.
	 */
	private boolean m_IsTracking = false;
	/**
	 * True after hideTracking and false after either show method. The center button reads it to
	 * choose between hiding and showing the marker.
	 */
	private boolean m_IsHideTracking = false;
	/**
	 * While true, the center button ignores taps and each received fix is also handed to
	 * m_LocationUpdateListener.
	 */
	private boolean m_IsFollowMe = false;
	/**
	 * The flag returned by isSeeding. Only startCaching sets it; stopCaching and forceStopCaching
	 * clear it.
	 */
	private boolean m_IsSeeding = false;
	/**
	 * Passed as the last argument of every setLocation call the view makes on its own, so the page
	 * decides per fix whether to recenter. The built-in center-button handler turns it back on.
	 */
	private boolean m_SetAsCenter = true;

	/**
	 * Base layers of the page currently loaded, in registration order. loadHtml clears the list
	 * and whichever loader built the page refills it. toggleBaseLayer cycles through it and
	 * redrawLayer searches it.
	 */
	public ArrayList<LayerInfo> BaseLayers = new ArrayList<LayerInfo>();
	/**
	 * Non-base layers of the current page, cleared and refilled together with BaseLayers.
	 * redrawLayer searches this list only after BaseLayers.
	 */
	public ArrayList<LayerInfo> OverLayers = new ArrayList<LayerInfo>();
	/**
	 * Position in BaseLayers of the layer last chosen by toggleBaseLayer. loadHtml resets it to 0,
	 * the first registered base layer.
	 */
	public int m_CurrentLayerIndex = 0;

	/**
	 * Set only from outside, through setIsReady. Until it is true, received fixes are stored but
	 * not drawn.
	 */
	private boolean m_IsReady = false;

	/**
	 * Listener set by setLocationToDbListener. The broadcast receiver calls it only while
	 * follow-me is on.
	 */
	private GIS34LocationUpdateListener m_LocationUpdateListener = null;
	/**
	 * When set, a tap on the center button calls this listener instead of running the built-in
	 * tracking toggle.
	 */
	private GIS34CenterClickListener m_CenterClickListener = null;
	
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs the view, and messages from the JavaScript bridge or other threads are handled
	 * there. arg1 selects the target (0 for the progress bar, 1 for the crosshairs, 3 for a
	 * location) and arg2 equal to 1 means show.
	 */
	private Handler m_Handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.arg1) {
			
				case 0:
					// arg2 equal to 1 shows the bar; any other value hides it. That includes the 0
					// that Message.obtain leaves in arg2 when removeProgressBar sets only arg1.
					if (msg.arg2 == 1) {
						
						m_ProgressBar.setVisibility(View.VISIBLE);
					} else {
						m_ProgressBar.setVisibility(View.GONE);
					}
					
					break;
					
				case 1:
					
					if (msg.arg2 == 1) {
						m_ImageCrosshairs.setVisibility(View.VISIBLE);
					} else {
						m_ImageCrosshairs.setVisibility(View.GONE);
					}
					
					break;
				
				case 3:
					
					// The sender must put a Location in obj, because it is cast and read without a
					// null check. The current m_SetAsCenter decides whether the map recenters.
					Location location = (Location) msg.obj;
					
					setLocation(location.getLongitude(), location.getLatitude(), location.getAccuracy(), location.getSpeed(), location.getTime(), location.getAltitude(), m_SetAsCenter);
					
					break;
					
				default:
					break;
			}
			
		}
	};
	
	/**
	 * Most recent fix from the broadcast receiver, null until the first one arrives. startTracking
	 * and showTracking replay it, and zoomToExtendIncludeLastLocation includes it in the extent.
	 */
	private Location m_LastLocation = null;
	
	/**
	 * Receives the broadcasts registered by registerLocationReceiver. Each intent is rebuilt into
	 * a Location, stored, and drawn only when the map is ready and tracking is on.
	 */
	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Missing extras default to 0, so an intent without coordinates becomes a fix at
			// longitude 0, latitude 0 instead of being rejected.
			double longitude = intent.getDoubleExtra("LONGITUDE", 0);
			double latitude = intent.getDoubleExtra("LATITUDE", 0);
			float accuracy = intent.getFloatExtra("ACCURACY", 0);
			float speed = intent.getFloatExtra("SPEED", 0);
			long time = intent.getLongExtra("TIME", 0);
			double altitude = intent.getDoubleExtra("ALTITUDE", 0);
			
			// Rebuilt as a Location so it can be stored in m_LastLocation and passed to the
			// follow-me listener; the provider name only serves as a label.
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setAccuracy(accuracy);
			location.setAltitude(altitude);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setSpeed(speed);
			location.setTime(time);
			
			// Stored before any flag is checked, so a fix received before the map is ready or
			// before tracking starts is still replayed later by startTracking or showTracking.
			m_LastLocation = location;
			
			if (m_IsFollowMe) {
				
				Utils.log("UPDATE");
				
				if (m_LocationUpdateListener != null) {
					
					m_LocationUpdateListener.locationUpdate(location);
				}
			}
			
			// The first drawn fix after startTracking hides the progress bar that startTracking or
			// the center button showed.
			if (m_IsReady && m_IsTracking) {
				
				if (m_ProgressBar != null && m_ProgressBar.isShown()) {
					
					hideProgressBar();
				}
    			
    			setLocation(longitude, latitude, accuracy, speed, time, altitude, m_SetAsCenter);
			}
		}
	};

	/**
	 * Each of the three constructors goes through init, so a view created in code and one inflated
	 * from XML are wired the same way.
	 */
	public GIS34MapView(Context context) {
		super(context);

		init(context);
	}

	public GIS34MapView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public GIS34MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	/**
	 * The JSON text is spliced into the script unquoted, so it must be a valid JavaScript object
	 * literal. The layer name goes inside single quotes as it is.
	 */
	public void mergeNewParamsOnLayer(String layer_name, String json) {
		
		m_WebView.loadUrl("javascript:mergeNewParamsOnLayer('" + layer_name + "'," + json + ");");
	}

	/**
	 * Only marks seeding active and asks the page to seed between the two zoom levels. Tile
	 * capture in the WebView client is switched on later, by doCaching.
	 */
	public void startCaching(int minZoomLevel, int maxZoomLevel) {
		
		m_IsSeeding = true;
		m_WebView.loadUrl("javascript:startSeeding(" + minZoomLevel + "," + maxZoomLevel + ");");
	}

	/**
	 * Clears the WebView cache, including disk files, and enables caching in GIS34WebViewClient
	 * before asking the page to seed, so requests started by doSeeding already see caching on.
	 */
	public void doCaching() {

		m_WebView.clearCache(true);

		m_GIS34WebViewClient.setDoCaching(true);

		m_WebView.loadUrl("javascript:doSeeding();");
	}
	

	/**
	 * Unlike forceStopCaching, this sends nothing to the page; only the flag and the client's
	 * caching switch change.
	 */
	public void stopCaching() {

		m_IsSeeding = false;

		m_GIS34WebViewClient.setDoCaching(false);
	}

	public void clearWebView() {
		
		m_WebView.clearCache(true);
	}
	
	/**
	 * Stops the client side first and then tells the page to stop seeding. It clears the same two
	 * switches as stopCaching.
	 */
	public void forceStopCaching() {

		m_IsSeeding = false;

		m_GIS34WebViewClient.forceStopCaching();
		m_GIS34WebViewClient.setDoCaching(false);

		m_WebView.loadUrl("javascript:stopSeeding();");
	}

	public boolean isSeeding() {

		return m_IsSeeding;
	}

	public void setCacheTime(long msek) {

		m_CacheTime = msek;
	}

	public void setMinimumGPSTime(long msek) {
		
		m_MinimumGPSTime = msek;
	}

	public void setMinimumGPSDistance(int distance) {
		
		m_MinimumGPSDistance = distance;
	}

	public void setCachingUrls(ArrayList<String> urls) {

		m_GIS34WebViewClient.setCachingUrls(urls);
	}

	/**
	 * The answer comes from isAllTilesDownloaded on a fresh GIS34DataAccess; the flag from
	 * isSeeding plays no part in it.
	 */
	public boolean isSeedingOk() {

		GIS34DataAccess da = new GIS34DataAccess(getContext());

		return da.isAllTilesDownloaded();
	}

	/**
	 * Calls deleteAllData, the same call the token and Borgertip loaders make before storing new
	 * map info.
	 */
	public void clearMapInfoCache() {

		GIS34DataAccess da = new GIS34DataAccess(getContext());

		da.deleteAllData();
	}

	public void clearTileCache() {

		GIS34DataAccess da = new GIS34DataAccess(getContext());

		da.deleteTileData();
	}
	
	/**
	 * Takes effect with the next fix that the receiver, showTracking or startTracking sends to the
	 * page.
	 */
	public void SetAsCenter(boolean setAsCenter) {
		
		m_SetAsCenter = setAsCenter;
	}
	
	public void redrawLayerByName(String layer_name) {
		
		m_WebView.loadUrl("javascript:redrawLayer('" + layer_name + "');");
	}
	
	/**
	 * Searches BaseLayers first, then OverLayers, and redraws only the first layer whose
	 * WFSTFeatureType equals wfst_id. After initMap both base layers carry -1, so redrawLayer(-1)
	 * redraws Layer_1892 and stops. An id with no match sends nothing.
	 */
	public void redrawLayer(int wfst_id) {
		
		boolean found = false;
		
		for (LayerInfo li : BaseLayers) {

			if (li.WFSTFeatureType == wfst_id) {

				found = true;
				
				m_WebView.loadUrl("javascript:redrawLayer('" + li.Name + "');");
				
				break;
			}
		}

		// found is set only in the base-layer loop, so overlays are searched only when no base
		// layer matched.
		if (!found) {

			for (LayerInfo li : OverLayers) {

				if (li.WFSTFeatureType == wfst_id) {

					m_WebView.loadUrl("javascript:redrawLayer('" + li.Name + "');");
					
					break;
				}
			}
		}
		
	}
	
	/**
	 * Gates the drawing of received fixes in the broadcast receiver; nothing in this class sets it
	 * by itself.
	 */
	public void setIsReady(boolean ready) {
		
		m_IsReady = ready;
	}
	
	public boolean isReady() {
		return m_IsReady;
	}

	/**
	 * Inflates the layout into this view once, looks up the child views, enables JavaScript and
	 * DOM storage for the page, and installs the WebView client and both JavaScript bridges before
	 * wiring the buttons. Every other method relies on the fields assigned here.
	 */
	private void init(Context context) {

		m_Context = context;

		m_PowerManager = (PowerManager) m_Context.getSystemService(Context.POWER_SERVICE);

		// With attachToRoot set to true, inflate adds the layout to this view and returns this
		// view as the root. That is why the cast to RelativeLayout holds and m_Layout refers to
		// this view.
		if (m_Layout == null) {

			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			m_Layout = (RelativeLayout) li.inflate(R.layout.gis34mapview, this, true);
		}


		
		
		m_actualWebView = (WebView) m_Layout.findViewById(R.id.webView);

		// The wrapper forces a software layer on the WebView and posts every later load or cache
		// call to the UI thread.
		m_WebView = new WebViewWrapper(m_actualWebView);
		
		m_ProgressBar = (ProgressBar) m_Layout.findViewById(R.id.progressBar_gis34);
		
		m_LayoutZoom = (LinearLayout) m_Layout.findViewById(R.id.layout_zoom_gis34);
		m_LayoutTools = (LinearLayout) m_Layout.findViewById(R.id.layout_tools_gis34);
		
		m_ButtonPlus = (ImageButton) m_Layout.findViewById(R.id.image_button_plus_gis34);
		m_ButtonMinus = (ImageButton) m_Layout.findViewById(R.id.image_button_minus_gis34);
		m_ButtonToggle = (ImageButton) m_Layout.findViewById(R.id.image_button_toggle_gis34);
		m_ButtonCenter = (ImageButton) m_Layout.findViewById(R.id.image_button_center_gis34);
		
		m_ImageCrosshairs = (ImageView) m_Layout.findViewById(R.id.image_crosshairs_gis34);
		
		// The map page is built entirely from script, so without JavaScript nothing would render.
		// DOM storage is enabled for the page's own scripts.
		m_actualWebView.getSettings().setJavaScriptEnabled(true);
		m_actualWebView.getSettings().setDomStorageEnabled(true);
		
		m_GIS34WebViewClient = new GIS34WebViewClient(getContext());
		
		m_actualWebView.setWebViewClient(m_GIS34WebViewClient);

		m_GIS34MapCallback = new GIS34MapCallback(this);
		
		// Exposes this view to page script as the global wrapper and the callback object as
		// callback. On current platform levels only methods annotated with @JavascriptInterface
		// can be called that way; in this class that is removeProgressBar.
		m_actualWebView.addJavascriptInterface(this, "wrapper");
		m_actualWebView.addJavascriptInterface(m_GIS34MapCallback, "callback");
		m_actualWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		m_ButtonToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				toggleBaseLayer();
			}
		});
		
		m_ButtonCenter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// While follow-me is on, taps on the center button do nothing.
				if (!m_IsFollowMe) {
					
					if (m_CenterClickListener != null) {
						
						m_CenterClickListener.click();
					} else {

						// force records that this tap has just switched centering back on.
						// Example: tracking is on, the marker is shown and centering is off. The
						// tap turns centering on and shows the progress bar, then skips
						// hideTracking, so it recenters instead of hiding the marker.
						boolean force = false;
						
						if (!m_SetAsCenter) {
							
							force = true;
							
							SetAsCenter(true);
						}
						
						showProgressBar();
						
						// The first tap starts tracking. Later taps alternate between hideTracking
						// and showTracking, and showTracking replays the last fix at once.
						if (!isTracking()) {
							
							startTracking();
						} else {
						
							if (!isHideTracking()) {
						
								if (!force) {
									
									hideTracking();
								}
							} else {
								
								showTracking();
							}
						}
					}
				}
			}
		});
		
		// The zoom buttons call zoomIn and zoomOut on the map object that the page script assigns
		// to the global map.
		m_ButtonPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Utils.log("Zoom in");	
				m_WebView.loadUrl("javascript:map.zoomIn();");
			}
		});
		
		
		m_ButtonMinus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Utils.log("Zoom out");
				m_WebView.loadUrl("javascript:map.zoomOut();");
			}
		});
	}
	
	/**
	 * Adds margin to zoom layout.
	 *
	 * @param left the left
	 * @param top the top
	 * @param right the right
	 * @param bottom the bottom
	 */
	public void addMarginToZoomLayout (int left, int top, int right, int bottom) {
		
		// The cast requires the zoom layout's parent to be a RelativeLayout. setMargins replaces
		// the previous margins; it does not add to them.
		RelativeLayout.LayoutParams lp = (LayoutParams) m_LayoutZoom.getLayoutParams();
		lp.setMargins(left, top, right, bottom);
		m_LayoutZoom.setLayoutParams(lp);
	}
	
	/**
	 * Adds margin to tools layout.
	 *
	 * @param left the left
	 * @param top the top
	 * @param right the right
	 * @param bottom the bottom
	 */
	public void addMarginToToolsLayout (int left, int top, int right, int bottom) {
		
		// Works the same way as addMarginToZoomLayout, for the tools layout.
		RelativeLayout.LayoutParams lp = (LayoutParams) m_LayoutTools.getLayoutParams();
		lp.setMargins(left, top, right, bottom);
		m_LayoutTools.setLayoutParams(lp);
	}
	
	/**
	 * Toggle base layer.
	 */
	public void toggleBaseLayer() {
		
		// Example: with three base layers and index 2, the index wraps to 0. With one base layer,
		// it stays at 0 and the same layer is set again. An empty list returns before the index
		// changes.
		int len = BaseLayers.size();
		
		// No map loaded yet: there is no base layer to toggle to
		if (len == 0) {
			
			return;
		}
		
		if (m_CurrentLayerIndex < len - 1) {
			
			m_CurrentLayerIndex++;
		} else {
			
			m_CurrentLayerIndex = 0;
		}
		
		// Sends the Name field of the chosen LayerInfo, so the page must know the layer by that
		// exact string.
		m_WebView.loadUrl("javascript:setBaseLayer('" + BaseLayers.get(m_CurrentLayerIndex).Name + "');");
	}
	
	public void setLayerVisible(String layer_name, boolean visible) {

		
		// visible is concatenated as the JavaScript literal true or false.
		m_WebView.loadUrl("javascript:setVisible('" + layer_name + "', " + visible + ");");
	}
	
	/**
	 * Example: values [3, 7] produce {"items":[3,7]}, with the numbers unquoted. This call also
	 * passes a trailing true that the string version leaves out. An empty list produces
	 * {"items":[]}.
	 */
	public void setFiltersOnLayerInteger(String layer_name, String property, ArrayList<Integer> values) {

		StringBuilder vals = new StringBuilder();

		int i = 0;

		for (Integer val : values) {

			if (i > 0) {
				vals.append(",");
			}

			vals.append(val);

			i++;
		}

		m_WebView.loadUrl("javascript:setFiltersOnLayer('" + layer_name + "', '" + property + "', {\"items\":[" + vals.toString() + "]}, true);");
	}

	/**
	 * Example: values ["a", "b"] produce {"items":['a','b']}, with each value placed inside single
	 * quotes as it is. The comma goes in front of every value except the first.
	 */
	public void setFiltersOnLayer(String layer_name, String property, ArrayList<String> values) {
		
		StringBuilder vals = new StringBuilder();
		
		int i = 0;
		
		for (String val : values) {
			
			if (i > 0) {
				vals.append(",");
			}
			
			vals.append("'" + val + "'");
			
			i++;
		}
		
		m_WebView.loadUrl("javascript:setFiltersOnLayer('" + layer_name + "', '" + property + "', {\"items\":[" + vals.toString() + "]});");
	}
	
	public void setFilterOnLayer(String layer_name, String property, String value) {
		
		m_WebView.loadUrl("javascript:setFilterOnLayer('" + layer_name + "', '" + property + "', '" + value + "');");
	}

	public void deleteFilterOnLayer(String layer_name) {

		m_WebView.loadUrl("javascript:deleteFilterOnLayer('" + layer_name + "');");
	}
	
	/**
	 * With no fix received yet, this falls back to zoomToExtend with the same four numbers, so the
	 * map still zooms.
	 */
	public void zoomToExtendIncludeLastLocation(double ll_lon, double ll_lat, double ur_lon, double ur_lat) {

		if (m_LastLocation != null) {

			m_WebView.loadUrl("javascript:zoomToExtendIncludeLastLocation(" + ll_lon + "," + ll_lat + "," + ur_lon + ","
					+ ur_lat + "," + m_LastLocation.getLongitude() + "," + m_LastLocation.getLatitude() + ");");
		} else {

			zoomToExtend(ll_lon, ll_lat, ur_lon, ur_lat);
		}
	}

	/**
	 * The four numbers are passed in argument order, formatted by Java's string conversion.
	 */
	public void zoomToExtend(double ll_lon, double ll_lat, double ur_lon, double ur_lat) {

		m_WebView.loadUrl("javascript:zoomToExtend(" + ll_lon + "," + ll_lat + "," + ur_lon + "," + ur_lat + ");");
	}
	
	public void clearCurrentPolygon() {
		
		Utils.log("clearCurrentPolygon");
		
		m_WebView.loadUrl("javascript:clearCurrentPolygon();");
	}
	
	public void clearCurrentLine() {
		
		Utils.log("clearCurrentLine");
		
		m_WebView.loadUrl("javascript:clearCurrentLine();");
	}
	
	public void addPointToCurrentLine(double lon, double lat) {
		
		Utils.log("adding point to line");
		m_WebView.loadUrl("javascript:addPointToCurrentLine(" + lon + ", " + lat + ");");
	}
	
	public void addPointToCurrentPolygon(double lon, double lat) {
		
		Utils.log("adding point to polygon");
		m_WebView.loadUrl("javascript:addPointToCurrentPolygon(" + lon + ", " + lat + ");");
	}
	
	/**
	 * Clears all points first and then sends one addPoint per element, so the list replaces what
	 * is shown and an empty list only clears. Each call is a separate UI-thread task, and the
	 * tasks run in call order.
	 */
	public void drawPoints(ArrayList<FeaturePoint> points) {
		
		Utils.log("drawPoints()");
		
		m_WebView.loadUrl("javascript:removeAllPoints();");
		
		for (FeaturePoint fp : points) {
			
			m_WebView.loadUrl("javascript:addPoint(" + fp.Longitude + ", " + fp.Latitude + ", '" + fp.Color + "', " + fp.Upload + "," + fp.Radius + ");");
		}
	}
	
	/**
	 * Uses the same clear-then-add pattern for circles; colors are quoted and the numbers are
	 * inserted as they are.
	 */
	public void drawCircles(ArrayList<FeatureCircle> circles) {
		
		Utils.log("drawCircles()");
		m_WebView.loadUrl("javascript:removeAllCircles();");
		for (FeatureCircle cfp : circles) {
			
			m_WebView.loadUrl("javascript:addCircle(" + cfp.Longitude + ", " + cfp.Latitude + ", " + cfp.Radius + ",'" + cfp.FillColor + "',"
					+ cfp.FillOpacity + ", '" + cfp.StrokeColor + "' ," + cfp.StrokeWidth + ");");
		}
	}
	
	public void removeAllPoints() {
		
		m_WebView.loadUrl("javascript:removeAllPoints();");
	}
	
	public void removeAllCircles() {
		
		m_WebView.loadUrl("javascript:removeAllCircles();");
	}
	
	public void removeAllPolygons() {
		
		m_WebView.loadUrl("javascript:removeAllPolygons();");
	}
	
	public void removeAllLines() {
		
		m_WebView.loadUrl("javascript:removeAllLines();");
	}
	
	/**
	 * Each polygon's points become an array of {"x":lon,"y":lat} objects. Example: points (10, 55)
	 * and (11, 56) give [{"x":10.0,"y":55.0},{"x":11.0,"y":56.0}], which is passed to addPolygon
	 * after all polygons are cleared.
	 */
	public void drawPolygons(ArrayList<FeaturePolygon> polygons) {
		
		Utils.log("drawPolygons()");
		m_WebView.loadUrl("javascript:removeAllPolygons();");
		
		for (FeaturePolygon fpoly : polygons) {
			
			StringBuilder points = new StringBuilder();
			
			points.append("[");
			
			
			
			for (FeaturePoint fp : fpoly.Points) {
				
				// A length greater than 1 means at least one point follows the opening "[", so a
				// comma is needed before the next point.
				if (points.length() > 1) {
					points.append(",");
				}
				
				points.append("{\"x\":" + fp.Longitude + ",\"y\":" + fp.Latitude + "}");
			}
			
			points.append("]");
			
				
					m_WebView.loadUrl("javascript:addPolygon(" + points.toString() + ", '" + fpoly.Color + "', " + fpoly.Upload + ");");
		}
	}
	
	/**
	 * Builds each line's point array the same way as drawPolygons and sends it to addLine after
	 * clearing all lines.
	 */
	public void drawLines(ArrayList<FeatureLine> lines) {
		
		Utils.log("drawLines()");
		m_WebView.loadUrl("javascript:removeAllLines();");
		for (FeatureLine fline : lines) {
			
			StringBuilder points = new StringBuilder();
			
			points.append("[");
			
			
			
			for (FeaturePoint fp : fline.Points) {
				
				if (points.length() > 1) {
					points.append(",");
				}
				
				points.append("{\"x\":" + fp.Longitude + ",\"y\":" + fp.Latitude + "}");
			}
			
			points.append("]");
			
				
					m_WebView.loadUrl("javascript:addLine(" + points.toString() + ", '" + fline.Color + "', " + fline.Upload + ");");
		}
	}
	
	/**
	 * Reads a raw resource in one go: the buffer is sized from available(), filled by readFully
	 * and decoded with the platform default charset. On any exception the method logs and returns
	 * an empty result, so the matching placeholder is replaced with nothing.
	 */
	private String readRawFile(int r) {
		
		String content = "";
		
		try {
			
			Resources res = getResources();
			InputStream in_s = res.openRawResource(r);

			byte[] b = new byte[in_s.available()];
			
			new DataInputStream(in_s).readFully(b);
			
			in_s.close();
			
			content = new String(b);
		} catch (Exception e) {
			
			Utils.log(e.toString());
		}
		
		return content;
	}
	
	/**
	 * Builds the page template by inlining each script resource in place of its HTML comment
	 * marker; all selects the full OpenLayers build over the mobile one. The map, layer and
	 * add-layer placeholders are left for the caller to fill.
	 */
	private String loadHtml(boolean all) {

		// Each new page lists its own layers, the first base layer shown
		BaseLayers.clear();
		OverLayers.clear();
		m_CurrentLayerIndex = 0;

		// The index resource is the template. Each marker string below must match it exactly, or
		// that script stays out of the page.
		String content = readRawFile(R.raw.index);
		
		String temp = readRawFile(R.raw.epsg25832);
		content = content.replace("<!-- EPSG25832.js -->", temp);
		
		temp = readRawFile(R.raw.epsg900913);
		content = content.replace("<!-- EPSG900913.js -->", temp);
		
		if (all) {
			
			temp = readRawFile(R.raw.openlayers_2_13_1);
		} else {
			
			temp = readRawFile(R.raw.openlayers_mobile);
		}
		
		content = content.replace("<!-- OpenLayers.all.js -->", temp);
		
		temp = readRawFile(R.raw.open_street_map);
		content = content.replace("<!-- OpenStreetMap.js -->", temp);
		
		temp = readRawFile(R.raw.proj4js_compressed);
		content = content.replace("<!-- proj4js-compressed.js -->", temp);
		
		temp = readRawFile(R.raw.jquery172);
		content = content.replace("<!-- jquery-1.7.2.js -->", temp);
		
		return content;
	}

	/**
	 * Loads the fixed two-base-layer map. The license and token loaders also use it as their
	 * fallback.
	 */
	public void loadMap() {
		
		String content = loadHtml(true);
		
		initMap(content);
		
	}
	
	/**
	 * Fills the three script placeholders with fixed content: map options in the EPSG:25832
	 * projection with touch navigation, two WMS base layers, and an addLayers call. It then loads
	 * the page with the asset folder as base URL.
	 */
	private void initMap(String content) {
		
		StringBuilder script = new StringBuilder();
		
		script.append("var mapOptions = { ");
		script.append("        projection: 'EPSG:25832', ");
		script.append("        units: 'm', ");
		script.append("          maxExtent: new OpenLayers.Bounds(100000,6000000,1000000,6500000), ");
		script.append("\t    minResolution: 0.05, ");
		script.append("\t    maxResolution: 1638.40, ");
		script.append("\t    restrictedExtent: new OpenLayers.Bounds(100000,6000000,1000000,6500000), ");
		script.append("        controls: [new OpenLayers.Control.Attribution(), ");
		script.append("            new OpenLayers.Control.TouchNavigation({ ");
		script.append("\tdragPanOptions: { ");
		script.append("\t\t                     enableKinetic: true ");
		script.append("                } ");
		script.append("            }) ");
		script.append("        ] }; ");
		// Assigned without var, so outside strict mode the page's other functions reach it as the
		// global map.
		script.append("  map = new OpenLayers.Map('map', mapOptions); ");
		
		content = content.replace("/* INSERT MAP HERE */", script.toString());
		
		StringBuilder script2 = new StringBuilder();
		
		script2.append("  var Layer_1892 = new OpenLayers.Layer.WMS( ");
		script2.append("\t\t        'Ortofoto (KMS)', ");
		script2.append("        ['http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'] ");
		script2.append("        , { ");
		script2.append("            version: '1.1.1', ");
		script2.append("\t\t            password: 'YOUR_PASSWORD', ");
		script2.append("\t\t\t\t\tlogin: 'YOUR_LOGIN', ");
		script2.append("            srs: 'EPSG:25832', ");
		script2.append("            servicename: 'orto_foraar', ");
		script2.append("            service: 'WMS', ");
		script2.append("            request: 'GetMap', ");
		script2.append("            format: 'image/jpeg', ");
		script2.append("            bgcolor: '0xFFFFFF', ");
		script2.append("            layers: 'orto_foraar' ");
		script2.append("        } ");
		script2.append("        , { ");
		script2.append("            isBaseLayer: true, ");
		script2.append("            displayInLayerSwitcher: true, ");
		script2.append("            buffer: 1, ");
		script2.append("            displayOutsideMaxExtent: true, ");
		script2.append("            visibility: true ");
		script2.append("        } ");
		script2.append("    ); ");
		
		// Registered in the same order as in addLayers. Following the pattern in loadMapToWebView,
		// the fifth argument is true for base layers and the sixth is true only for the first base
		// layer.
		this.BaseLayers.add(new LayerInfo("Layer_1892", "Ortofoto (KMS)", -1, script2.toString(), true, true, "'http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'"));
		
		StringBuilder script3 = new StringBuilder();
		
		script3.append("var Layer_1894 = new OpenLayers.Layer.WMS( ");
		script3.append("        'Skærmkort (KMS)', ");
		script3.append("        ['http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'] ");
		script3.append("        , { ");
		script3.append("            version: '1.1.1', ");
		script3.append("\t\t            password: 'YOUR_PASSWORD', ");
		script3.append("\t\t\t\t\tlogin: 'YOUR_LOGIN', ");
		script3.append("            srs: 'EPSG:25832', ");
		script3.append("\t\t            servicename: 'topo_skaermkort', ");
		script3.append("            service: 'WMS', ");
		script3.append("            request: 'GetMap', ");
		script3.append("            format: 'image/jpeg', ");
		script3.append("            layers: 'dtk_skaermkort', ");
		script3.append("\t\t          tiled: true, ");
		script3.append("\t\t            tilesOrigin: '100000,6000000' ");
		script3.append("\t\t        } ");
		script3.append("        , { ");
		script3.append("\t\t            isBaseLayer: true, ");
		script3.append("\t\t            displayInLayerSwitcher: true, ");
		script3.append("\t\t           buffer: 1, ");
		script3.append("            transitionEffect: 'resize', ");
		script3.append("\t\t            displayOutsideMaxExtent: true, ");
		script3.append("            visibility: true ");
		script3.append("\t\t       } ");
		script3.append("\t\t    ); ");
		
		this.BaseLayers.add(new LayerInfo("Layer_1894", "Skærmkort (KMS)", -1, script3.toString(), true, false, "'http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'"));
		
		// Both layer scripts go into the single layer placeholder, ahead of the addLayers call
		// that references their variables.
		content = content.replace("/* INSERT LAYER HERE */", script2.toString() + script3.toString());
		
		StringBuilder script4 = new StringBuilder();
		
		// The drawing layers are listed after the map layers, so in OpenLayers the vector layers
		// stack above the imagery.
		script4.append("map.addLayers([Layer_1892,Layer_1894, lineLayer, lineUploadedLayer, pointsLayer, pointsUploadedLayer, polygonLayer, polygonUploadedLayer, circleLayer, drawingPolygonLayer, drawingLineLayer, followMelineLayer, vector]);");
		
		content = content.replace("/* INSERT ADD LAYER HERE */", script4.toString());
		
		// loadDataWithBaseURL resolves the page's relative references against the app's www asset
		// folder.
		m_WebView.loadDataWithBaseURL("file:///android_asset/www/", content, "text/html", "UTF-8", "");
	}
	
	/**
	 * Works like initMap but with three base layers and four overlays, each registered by display
	 * name only. toggleBaseLayer follows BaseLayers order, which does not match the addLayers
	 * order.
	 */
	public void loadMapRamboll() {

		String content = loadHtml(true);

		StringBuilder script = new StringBuilder();

		script.append("var mapOptions = { ");
		script.append("        projection: 'EPSG:25832', ");
		script.append("        units: 'm', ");
		script.append("          maxExtent: new OpenLayers.Bounds(100000,6000000,1000000,6500000), ");
		script.append("\t    minResolution: 0.05, ");
		script.append("\t    maxResolution: 1638.40, ");
		script.append("\t    restrictedExtent: new OpenLayers.Bounds(100000,6000000,1000000,6500000), ");
		script.append("        controls: [new OpenLayers.Control.Attribution(), ");
		script.append("            new OpenLayers.Control.TouchNavigation({ ");
		script.append("\tdragPanOptions: { ");
		script.append("\t\t                     enableKinetic: true ");
		script.append("                } ");
		script.append("            }) ");
		script.append("        ] }; ");
		script.append("  map = new OpenLayers.Map('map', mapOptions); ");

		content = content.replace("/* INSERT MAP HERE */", script.toString());

		StringBuilder script2 = new StringBuilder();
		
		// Skærmkort
		script2.append("var Layer_1894 = new OpenLayers.Layer.WMS( ");
		script2.append("        'Skærmkort (KMS)', ");
		script2.append("        ['http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'] ");
		script2.append("        , { ");
		script2.append("            version: '1.1.1', ");
		script2.append("\t\t            password: 'YOUR_PASSWORD', ");
		script2.append("\t\t\t\t\tlogin: 'YOUR_LOGIN', ");
		script2.append("            srs: 'EPSG:25832', ");
		script2.append("\t\t            servicename: 'topo_skaermkort', ");
		script2.append("            service: 'WMS', ");
		script2.append("            request: 'GetMap', ");
		script2.append("            format: 'image/jpeg', ");
		script2.append("            layers: 'dtk_skaermkort', ");
		script2.append("\t\t          tiled: true, ");
		script2.append("\t\t            tilesOrigin: '100000,6000000' ");
		script2.append("\t\t        } ");
		script2.append("        , { ");
		script2.append("\t\t            isBaseLayer: true, ");
		script2.append("\t\t            displayInLayerSwitcher: true, ");
		script2.append("\t\t           buffer: 1, ");
		script2.append("            transitionEffect: 'resize', ");
		script2.append("\t\t            displayOutsideMaxExtent: true, ");
		script2.append("            visibility: true ");
		script2.append("\t\t       } ");
		script2.append("\t\t    ); ");

		this.BaseLayers.add(new LayerInfo("Skærmkort (KMS)"));
		
		// Ortofoto
		script2.append("  var Layer_1892 = new OpenLayers.Layer.WMS( ");
		script2.append("\t\t        'Ortofoto (KMS)', ");
		script2.append("        ['http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'] ");
		script2.append("        , { ");
		script2.append("            version: '1.1.1', ");
		script2.append("\t\t            password: 'YOUR_PASSWORD', ");
		script2.append("\t\t\t\t\tlogin: 'YOUR_LOGIN', ");
		script2.append("            srs: 'EPSG:25832', ");
		script2.append("            servicename: 'orto_foraar', ");
		script2.append("            service: 'WMS', ");
		script2.append("            request: 'GetMap', ");
		script2.append("            format: 'image/jpeg', ");
		script2.append("            bgcolor: '0xFFFFFF', ");
		script2.append("            layers: 'orto_foraar' ");
		script2.append("        } ");
		script2.append("        , { ");
		script2.append("            isBaseLayer: true, ");
		script2.append("            displayInLayerSwitcher: true, ");
		script2.append("            buffer: 1, ");
		script2.append("            displayOutsideMaxExtent: true, ");
		script2.append("            visibility: true ");
		script2.append("        } ");
		script2.append("    ); ");

		this.BaseLayers.add(new LayerInfo("Ortofoto (KMS)"));
		
		// DDO-Land 2010
		script2.append(" var Layer_41 = new OpenLayers.Layer.WMS( ");
		script2.append("\t\t'DDOland 2010', ");
		script2.append("        'http://wms.gis-hotel.dk/proxy/wms/WmsProxyHandler.ashx' ");
		script2.append("        , { ");
		script2.append("            layers: 'DK-DDOland2010_125mm_UTM32ETRS89', ");
		script2.append("            format: 'image/jpeg', ");
		script2.append("            password: 'YOUR_PASSWORD', ");
		script2.append("            request: 'GetMap', ");
		script2.append("            service: 'wms', ");
		script2.append("            srs: 'EPSG:25832', ");
		script2.append("            username: 'YOUR_USERNAME', ");
		script2.append("            version: '1.1.1' ");
		script2.append("        } ");
		script2.append("        , { ");
		script2.append("            buffer: 1, ");
		script2.append("            displayInLayerSwitcher: true, ");
		script2.append("            isBaseLayer: true, ");
		script2.append("            displayOutsideMaxExtent: true ");
		script2.append("        } ");
		script2.append("    ); ");

		this.BaseLayers.add(new LayerInfo("DDOland 2010"));
		
		// Pumpestationer og Bassiner
		script2.append(" var Layer_2667 = new OpenLayers.Layer.WMS( ");
		script2.append("        'Pumpestationer og Bassiner', ");
		script2.append("        'http://wms.mapprovider.example/wms4.ashx' ");
		script2.append("        , { ");
		script2.append("            layers: 'ramboell:bassiner_pumpestationer', ");
		script2.append("            transparent: true, ");
		script2.append("            format: 'image/png', ");
		script2.append("            format_options: 'ANTIALIAS:NONE' ");
		script2.append("        } ");
		script2.append("        , { ");
		script2.append("            isBaseLayer: false, ");
		script2.append("            transitionEffect: 'resize', ");
		script2.append("            ratio: 1, ");
		script2.append("            singleTile: true, ");
		script2.append("            displayOutsideMaxExtent: false, ");
		script2.append("            displayInLayerSwitcher: true, ");
		script2.append("            visibility: true ");
		script2.append("        } ");
		script2.append("    ); ");

		this.OverLayers.add(new LayerInfo("Pumpestationer og Bassiner"));
		
		// Områdeafgrænsninger - Del1
		script2.append("  var Layer_4016 = new OpenLayers.Layer.WMS( ");
		script2.append(" \t\t'Områdeafgrænsninger-Del1', ");
		script2.append("         'http://wms.mapprovider.example/wms4.ashx' ");
		script2.append("         , { ");
		script2.append("             layers: 'ramboell:omraadeafgraensninger_del1', ");
		script2.append("             format_options: 'ANTIALIAS:NONE', ");
		script2.append("             format: 'image/png', ");
		script2.append("             transparent: true ");
		script2.append("         } ");
		script2.append("         , { ");
		script2.append("             visibility: true, ");
		script2.append("             displayInLayerSwitcher: true, ");
		script2.append("             displayOutsideMaxExtent: false, ");
		script2.append("             singleTile: true, ");
		script2.append("             ratio: 1, ");
		script2.append("             transitionEffect: 'resize', ");
		script2.append(" \t\t    legend: 'http://wms.mapprovider.example/wms4.ashx?REQUEST=GetLegendGraphic&VERSION=1.0.0&FORMAT=image/png&WIDTH=16&HEIGHT=16&LAYER=ramboell:omraadeafgraensninger_del1&TRANSPARENT=true&LEGEND_OPTIONS=forceLabels:off', ");
		script2.append("             isBaseLayer: false ");
		script2.append("         } ");
		script2.append("     ); ");
		
		this.OverLayers.add(new LayerInfo("Områdeafgrænsninger-Del1"));
		
		// Områdeafgrænsninger - Del2
		script2.append(" var Layer_6457 = new OpenLayers.Layer.WMS( ");
		script2.append("        'Områdeafgrænsninger-Del2', ");
		script2.append("        'http://wms.mapprovider.example/wms4.ashx' ");
		script2.append("        , { ");
		script2.append("            layers: 'ramboell:omraadeafgraensning', ");
		script2.append("            format_options: 'ANTIALIAS:NONE', ");
		script2.append("            format: 'image/png', ");
		script2.append("            transparent: true ");
		script2.append("        } ");
		script2.append(" , { ");
		script2.append("            isBaseLayer: false, ");
		script2.append("            legend: 'http://wms.mapprovider.example/wms4.ashx?REQUEST=GetLegendGraphic&VERSION=1.0.0&FORMAT=image/png&WIDTH=16&HEIGHT=16&LAYER=ramboell:omraadeafgraensning&TRANSPARENT=true&LEGEND_OPTIONS=forceLabels:off', ");
		script2.append("            transitionEffect: 'resize', ");
		script2.append("            ratio: 1, ");
		script2.append("            singleTile: true, ");
		script2.append("            displayOutsideMaxExtent: false, ");
		script2.append("            displayInLayerSwitcher: true, ");
		script2.append("            visibility: true ");
		script2.append("        } ");
		script2.append("    ); ");

		this.OverLayers.add(new LayerInfo("Områdeafgrænsninger-Del2"));
		
		// Boringer
		script2.append("     var Layer_4015 = new OpenLayers.Layer.WMS( ");
		script2.append("         'Boringer', ");
		script2.append("         'http://wms.mapprovider.example/wms4.ashx' ");
		script2.append("         , { ");
		script2.append("             layers: 'ramboell:boringer', ");
		script2.append("             format_options: 'ANTIALIAS:NONE', ");
		script2.append("             format: 'image/png', ");
		script2.append("             transparent: true ");
		script2.append("         } ");
		script2.append("         , { ");
		script2.append("             visibility: true, ");
		script2.append("             displayInLayerSwitcher: true, ");
		script2.append("             displayOutsideMaxExtent: false, ");
		script2.append("             singleTile: true, ");
		script2.append("             ratio: 1, ");
		script2.append("             transitionEffect: 'resize', ");
		script2.append("             legend: 'http://wms.mapprovider.example/wms4.ashx?REQUEST=GetLegendGraphic&VERSION=1.0.0&FORMAT=image/png&WIDTH=16&HEIGHT=16&LAYER=ramboell:boringer&TRANSPARENT=true&LEGEND_OPTIONS=forceLabels:off', ");
		script2.append("             isBaseLayer: false ");
		script2.append("         } ");
		script2.append("     ); ");

		this.OverLayers.add(new LayerInfo("Boringer"));
		
		// All seven layer scripts are accumulated in one builder and replace the single layer
		// placeholder.
		content = content.replace("/* INSERT LAYER HERE */", script2.toString());

		StringBuilder script4 = new StringBuilder();
		
		// In OpenLayers the first base layer added becomes the map's base layer, so Layer_41 shows
		// first even though BaseLayers starts with a different entry.
		script4.append("map.addLayers([Layer_41,Layer_1892,Layer_1894, Layer_2667, Layer_4016, Layer_6457, Layer_4015 , lineLayer, lineUploadedLayer, pointsLayer, pointsUploadedLayer, polygonLayer,polygonUploadedLayer, circleLayer, drawingPolygonLayer, drawingLineLayer, followMelineLayer, vector]);");
		
		content = content.replace("/* INSERT ADD LAYER HERE */", script4.toString());
		
		m_WebView.loadDataWithBaseURL("file:///android_asset/www/", content, "text/html", "UTF-8", "");
	}

	/**
	 * Calls the token loader with use_google set to true.
	 */
	public void loadMap(String token, String email, int data_dictionary_id) {

		loadMap(token, email, data_dictionary_id, true);
	}
	
	/**
	 * Serves the map-info JSON from the cache while it is younger than m_CacheTime and fetches it
	 * again otherwise. An expired entry is kept as a fallback when the fetch fails. Any error that
	 * still escapes ends in the fixed map built with the mobile OpenLayers build.
	 */
	public void loadMapBorgertip(String unique_id, int customer_id, int data_dictionary_id) {
		
		try {
			
			WebAccess web = new WebAccess(m_Context);
			
			GIS34DataAccess da = new GIS34DataAccess(m_Context);
			
			// The cache key joins the id and the dictionary id with an underscore; for example,
			// unique_id "abc" and 12 give "abc_12".
			GIS34CacheItem cacheItem = da.getData(unique_id + "_" + data_dictionary_id);
			
			boolean renew = false;
			
			if (cacheItem == null) {
			
				// No cache

				renew = true;
			} else {
				
				// Example with the default one hour: an entry stored at 10:00 is reused until
				// 11:00 and renewed by any call after that.
				if (cacheItem.Time.getTimeInMillis() + this.m_CacheTime < Calendar.getInstance().getTimeInMillis()) {
				
					// Renew the cache

					renew = true;
				}
			}
			
			String json = null;
			
			if (renew) {
				
				Utils.log("Renew mapinfo");
				
				try {

					json = web.getMapInfoBorgertip(unique_id, customer_id, data_dictionary_id);
					
					// Clearing all data before storing leaves only this entry cached, so a later
					// load with another id or dictionary finds no entry and fetches.
					da.deleteAllData();
					
					da.addOrUpdateData(unique_id + "_" + data_dictionary_id, json);
				} catch (Exception ex) {
					
					// String.valueOf turns a null message into "null", so startsWith cannot throw.
					// A message starting with 808 skips the expired entry and goes straight to the
					// fallback map.
					if (String.valueOf(ex.getMessage()).startsWith("808")) {
						
						throw ex;
					} else {
					
						// Any other failure uses the expired entry when there is one; with no
						// entry at all, the error propagates to the outer catch.
						if (cacheItem == null) {
							
							throw ex;
						} else {
							
							Utils.log("Cache contains information");
							
							json = cacheItem.Json;
						}
					}
				}
			} else {
				
				Utils.log("Dont renew mapinfo");
				json = cacheItem.Json;
			}
			
			// Renaming the result key lets the shared parser read this response the same way it
			// reads the token loader's map info.
			json = json.replace("GetMapInfoBorgertipResult", "GetMapInfoResult");
			
			loadMapToWebView(json);

		} catch (Exception e) {
			
			Utils.log(e.toString());
			
			// The fallback loads the fixed map from initMap with the mobile OpenLayers build (all
			// is false). The token and license loaders fall back to loadMap(), which uses the full
			// build.
			String content = loadHtml(false);
			
			initMap(content);
		}
		
	}

	/**
	 * Uses the same cache flow as loadMapBorgertip. use_google only sets a minimum, because
	 * loadMapToWebView also turns it on for any layer whose display name contains "google".
	 */
	public void loadMap(String token, String email, int data_dictionary_id, boolean use_google) {

		try {

			WebAccess web = new WebAccess(m_Context);

			GIS34DataAccess da = new GIS34DataAccess(m_Context);

			// Keyed by email rather than token, so a new token for the same email and dictionary
			// still reuses the entry.
			GIS34CacheItem cacheItem = da.getData(email + "_" + data_dictionary_id);

			boolean renew = false;

			if (cacheItem == null) {

				// No cache

				renew = true;
			} else {

				if (cacheItem.Time.getTimeInMillis() + m_CacheTime < Calendar.getInstance().getTimeInMillis()) {

					// Renew the cache

					renew = true;
				}
			}

			String json = null;

			if (renew) {

				Utils.log("Renew mapinfo");

				try {

					json = web.getMapInfo(token, data_dictionary_id);

					// As in loadMapBorgertip, only this entry remains cached after a successful
					// fetch.
					da.deleteAllData();

					da.addOrUpdateData(email + "_" + data_dictionary_id, json);
				} catch (Exception ex) {

					if (String.valueOf(ex.getMessage()).startsWith("808")) {

						throw ex;
					} else {

						if (cacheItem == null) {

							throw ex;
						} else {

							Utils.log("Cache contains information");

							json = cacheItem.Json;
						}
					}
				}
			} else {

				Utils.log("Dont renew mapinfo");
				json = cacheItem.Json;
			}

			loadMapToWebView(json, use_google);
		} catch (Exception e) {

			Utils.log(e.toString());

			// A refused token (808) and any other failure alike fall back to the built-in map
			loadMap();
		}
	}
	
	/**
	 * Uses the same flow keyed by license, but stores without deleteAllData first, so entries for
	 * other licenses or dictionaries stay cached side by side.
	 */
	public void loadMap(String license, int data_dictionary_id, String email) {

		try {
			
			WebAccess web = new WebAccess(m_Context);
			
			GIS34DataAccess da = new GIS34DataAccess(m_Context);
			
			GIS34CacheItem cacheItem = da.getData(license + "_" + data_dictionary_id);
			
			boolean renew = false;
			
			if (cacheItem == null) {
			
				// No cache

				renew = true;
			} else {
				
				if (cacheItem.Time.getTimeInMillis() + this.m_CacheTime < Calendar.getInstance().getTimeInMillis()) {
				
					// Renew the cache

					renew = true;
				}
			}
			
			String json = null;
			
			if (renew) {
				
				Utils.log("Renew mapinfo");
				
				try {

					// email is sent with the request but is not part of the cache key.
					json = web.getMapInfo(license, data_dictionary_id, email);
					
					da.addOrUpdateData(license + "_" + data_dictionary_id, json);
				} catch (Exception ex) {
					
					if (String.valueOf(ex.getMessage()).startsWith("808")) {
						
						throw ex;
					} else {
					
						if (cacheItem == null) {
							
							throw ex;
						} else {
							
							Utils.log("Cache contains information");
							
							json = cacheItem.Json;
						}
					}
				}
			} else {
				
				Utils.log("Dont renew mapinfo");
				json = cacheItem.Json;
			}
			
			loadMapToWebView(json);

		} catch (Exception e) {
			
			Utils.log(e.toString());
			
			// A refused licence (808) and any other failure alike fall back to the built-in map
			loadMap();
		}
	}

	/**
	 * Delegates with useGoogle set to true, so its callers always get the full OpenLayers build
	 * and the Google script tag.
	 */
	private void loadMapToWebView(String json) throws Exception {
		
		loadMapToWebView(json, true);
	}
	
	private void loadMapToWebView(String json, boolean useGoogle) throws Exception {
		
		// Parse errors and missing JSON keys throw here or below and reach the caller's catch,
		// which loads a fallback map instead.
		MapInfo mapInfo = GIS34ObjectParser.parseMapInfo(json);
		
		StringBuilder script = new StringBuilder();
		
		String jsonLayer = mapInfo.Layers;
		
		JSONArray layers = new JSONArray(jsonLayer);
		
		for (int i = 0; i < layers.length(); i++) {
			
			JSONObject item = layers.getJSONObject(i);
			
			// Any layer whose display name contains "google", in any case, forces useGoogle
			// whatever the caller passed.
			if (item.getString("DisplayName").toLowerCase().contains("google")) {
				
				useGoogle = true;
			}
			
			script.append(item.getString("JavaScript") + "\n\n");
		}
		
		// Must run before BaseLayers and OverLayers are filled below, because loadHtml clears both
		// lists.
		String content = loadHtml(useGoogle);
		
		content = content.replace("/* INSERT LAYER HERE */", script.toString());
		
		script = new StringBuilder();
		
		String jsonControls = mapInfo.Controls;
		
		JSONArray controls = new JSONArray(jsonControls);
		
		for (int i = 0; i < controls.length(); i++) {
			
			JSONObject control = controls.getJSONObject(i);
			
			// Control scripts go into the map placeholder, which initMap fills with the map
			// options and the map construction.
			script.append(control.getString("JavaScript") + "\n\n");
		}
		
		content = content.replace("/* INSERT MAP HERE */", script.toString());
		
		// A map created with an empty target is pointed at the element id map, the same id initMap
		// uses.
		String content2 = content.replace("OpenLayers.Map('', mapOptions)", "OpenLayers.Map('map', mapOptions)");
		
		script = new StringBuilder();
		
		script.append("map.addLayers([");
		
		// Example: layers A (base), B (base) and C (overlay, Visible false) give
		// map.addLayers([A,B,lineLayer, …]) with C also listed. BaseLayers then holds A marked
		// first and B, and OverLayers holds C with false.
		for (int i = 0; i < layers.length(); i++) {
			
			JSONObject item = layers.getJSONObject(i);
			
			if (i > 0) {
				script.append(",");
			}
			
			script.append(item.getString("Name"));
			
			if (item.getBoolean("IsBaseLayer")) {
				
				// Only the first base layer gets true as the sixth argument; overlays take that
				// argument from their Visible flag.
				if (this.BaseLayers.size() == 0) {
				
					BaseLayers.add(new LayerInfo(item.getString("Name"), item.getString("DisplayName"), item.getInt("WFSServiceFeatureType"), item.getString("JavaScript"), true, true, item.getString("URL")));
				} else {
					
					BaseLayers.add(new LayerInfo(item.getString("Name"), item.getString("DisplayName"), item.getInt("WFSServiceFeatureType"), item.getString("JavaScript"), true, false, item.getString("URL")));
				}
			} else {
				
				OverLayers.add(new LayerInfo(item.getString("Name"), item.getString("DisplayName"), item.getInt("WFSServiceFeatureType"), item.getString("JavaScript"), false, item.getBoolean("Visible"), item.getString("URL")));
			}
		}
		
		// The comma between the map layers and the drawing layers is added only when at least one
		// map layer exists. An empty list therefore yields map.addLayers([lineLayer, …]).
		if (layers.length() > 0) {
			script.append(",");
		}
		
		script.append("lineLayer, lineUploadedLayer, pointsLayer, pointsUploadedLayer, polygonLayer,polygonUploadedLayer, circleLayer, drawingPolygonLayer, drawingLineLayer, followMelineLayer, vector]);\n\n");
		
		content2 = content2.replace("/* INSERT ADD LAYER HERE */", script.toString());
		
		// The Google Maps API script tag replaces its marker only when needed; otherwise the
		// marker stays in the page as a comment.
		if (useGoogle) {
			
			String googlePlaceholder = "<!-- USING GOOGLE -->";
			String googleCode = "<script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?v=3&amp;sensor=false\"></script>";
			content2 = content2.replace(googlePlaceholder, googleCode);
		}
		
		m_WebView.loadDataWithBaseURL("file:///android_asset/www/", content2, "text/html", "UTF-8", "");
	}
	
	/**
	 * Reads an asset file in 1024-character chunks decoded as ISO-8859-1. On any exception the
	 * method logs and returns an empty result.
	 */
	private String readFile(String filename) {

		String content = "";

		try {

			InputStream is = m_Context.getAssets().open(filename);

			InputStreamReader stream = new InputStreamReader(is, "iso-8859-1");

			StringBuilder c = new StringBuilder();

			char[] data = new char[1024];

			int nRead;

			while ((nRead = stream.read(data, 0, data.length)) != -1) {

				for (int i = 0; i < nRead; i++) {

					c.append(data[i]);
				}
			}

			content = c.toString();

			stream.close();
		} catch (Exception e) {

			Utils.log(e.toString());
		}

		return content;
	}
	
	/**
	 * Uses GONE rather than INVISIBLE, so a hidden control also gives up its space in the layout;
	 * the two methods below follow the same rule.
	 */
	public void displayCenter(boolean visible) {
		
		if (visible) {
			
			m_ButtonCenter.setVisibility(View.VISIBLE);
		} else {
				
			m_ButtonCenter.setVisibility(View.GONE);
		}
	}
	
	public void displayToggler(boolean visible) {
		
		if (visible) {
			
			m_ButtonToggle.setVisibility(View.VISIBLE);
		} else {
				
			m_ButtonToggle.setVisibility(View.GONE);
		}
	}
	
	public void displayZoom(boolean visible) {
		
		if (visible) {
			
			m_LayoutZoom.setVisibility(View.VISIBLE);
		} else {
				
			m_LayoutZoom.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called from page script through the wrapper bridge on a WebView background thread, so it
	 * posts to m_Handler instead of touching the view. arg2 stays 0, which hides the bar.
	 */
	@JavascriptInterface
	public void removeProgressBar() {
		
		Message m = Message.obtain();
		
		m.arg1 = 0;
		
		m_Handler.sendMessage(m);
	}
	
	/**
	 * Posted through m_Handler rather than applied directly, so it may be called from any thread.
	 * The change happens when the handler's thread runs the message.
	 */
	public void showProgressBar() {
		
		Message m = Message.obtain();
		
		m.arg1 = 0;
		m.arg2 = 1;
		
		m_Handler.sendMessage(m);
	}
	
	public void hideProgressBar() {
		
		Message m = Message.obtain();
		
		m.arg1 = 0;
		m.arg2 = 0;
		
		m_Handler.sendMessage(m);
	}
	
	public boolean isHideTracking() {
		
		return this.m_IsHideTracking;
	}
	
	public boolean isTracking() {
		
		return this.m_IsTracking;
	}
	
	/**
	 * arg1 equal to 1 routes the message to the crosshairs branch of m_Handler; hideCrosshairs
	 * below differs only in arg2.
	 */
	public void showCrosshairs() {
		
		Message m = Message.obtain();
		
		m.arg1 = 1;
		m.arg2 = 1;
		
		m_Handler.sendMessage(m);
	}
	
	public void hideCrosshairs() {
		
		Message m = Message.obtain();
		
		m.arg1 = 1;
		m.arg2 = 0;
		
		m_Handler.sendMessage(m);
	}
	
	/**
	 * Changes only the flag and the page's display; the receiver keeps sending fixes to the page
	 * while tracking is on.
	 */
	public void hideTracking() {
		
		this.m_IsHideTracking = true;
		
		m_WebView.loadUrl("javascript:hideTracking();");
	}
	
	/**
	 * Unlike showTracking, this does not replay m_LastLocation, so the marker waits for the next
	 * broadcast.
	 */
	public void showTrackingNoGPSLoad() {
		
		this.m_IsHideTracking = false;
		
		m_WebView.loadUrl("javascript:showTracking();");
	}
	
	/**
	 * Replays the stored fix before telling the page to show tracking, so the marker appears at
	 * once when a fix is known.
	 */
	public void showTracking() {
		
		this.m_IsHideTracking = false;
		
		if (m_LastLocation != null) {
			
			setLocation(m_LastLocation.getLongitude(), m_LastLocation.getLatitude(), m_LastLocation.getAccuracy(), m_LastLocation.getSpeed(), m_LastLocation.getTime(), m_LastLocation.getAltitude(), this.m_SetAsCenter);
		}
		
		m_WebView.loadUrl("javascript:showTracking();");
	}
	
	/**
	 * After this, the receiver still stores fixes in m_LastLocation but no longer draws them.
	 */
	public void stopTracking() {
		
		this.m_IsTracking = false;
		
		m_WebView.loadUrl("javascript:stopTracking();");
	}
	
	/**
	 * A partial wake lock keeps the CPU running while following. A new lock is created only when
	 * none is held, so repeated calls do not stack acquisitions.
	 */
	public void startFollowMe() {
		
		if (m_WakeLock == null || !m_WakeLock.isHeld()) {
			
			m_WakeLock = m_PowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MapView");
			
			m_WakeLock.acquire();
		}
		
		m_IsFollowMe = true;
		
		Utils.log("Wake lock aquired");
		
		m_WebView.loadUrl("javascript:setFollowMe(true);");
	}
	
	/**
	 * Releases the lock only while it is held, so calling this twice or without a prior start
	 * never calls release on an unheld lock.
	 */
	public void stopFollowMe() {
		
		this.m_IsFollowMe = false;
		
		if (m_WakeLock != null) {
			
			if (m_WakeLock.isHeld()) {
				
				m_WakeLock.release();
			}
		}
		
		m_WebView.loadUrl("javascript:setFollowMe(false);");
	}
	
	public void clearFollowMeLine() {
		
		Utils.log("clearFollowMeLine()");
		
		m_WebView.loadUrl("javascript:clearFollowMeLine();");
	}
	
	/**
	 * The first call shows the progress bar, hides the crosshairs, sets the flag and replays the
	 * last fix. A call while already tracking only shows the progress bar again, and the next
	 * received fix hides it.
	 */
	public void startTracking() {
		
		if (!m_IsTracking) {
			
			showProgressBar();
			hideCrosshairs();
			
			this.m_IsTracking = true;
			
			if (m_LastLocation != null) {
				
				setLocation(m_LastLocation.getLongitude(), m_LastLocation.getLatitude(), m_LastLocation.getAccuracy(), m_LastLocation.getSpeed(), m_LastLocation.getTime(), m_LastLocation.getAltitude(), this.m_SetAsCenter);
			}
		} else {
			
			showProgressBar();
		}
	}
	
	public Location getLastLocation() {
		
		return m_LastLocation;
	}
	
	/**
	 * Sets the listener the receiver calls during follow-me. It is separate from the one passed to
	 * setLocationUpdateListener, which goes to the map callback.
	 */
	public void setLocationToDbListener(GIS34LocationUpdateListener listener) {
		
		m_LocationUpdateListener = listener;
	}
	
	public void setCenterClickListener(GIS34CenterClickListener listener) {
		
		m_CenterClickListener = listener;
	}
	
	public void setTimeSwipe(int msek) {
		
		m_WebView.loadUrl("javascript:setTimeSwipe(" + msek + ");");
	}
	
	public void zoomTo(int zoom) {
		
		m_WebView.loadUrl("javascript:setZoomTo(" + zoom + ");");
	}

	public void setCenter(double lon, double lat) {

		m_WebView.loadUrl("javascript:setCenter(" + lon + "," + lat + ");");
	}

	public void setCenter(double lon, double lat, int zoom_to) {

		m_WebView.loadUrl("javascript:setCenter(" + lon + "," + lat + "," + zoom_to + ");");
	}
	
	/**
	 * Each number goes into the script in Java's string form, and setAsCenter becomes the literal
	 * true or false.
	 */
	public void setLocation(double lon, double lat, double accuracy, double speed, long time, double altitude, boolean setAsCenter) {
	
		m_WebView.loadUrl("javascript:setLocation(" + lon + "," + lat + "," + accuracy + "," + speed + "," + time +"," + altitude + "," + setAsCenter + ");");
	}

	/**
	 * When the wrapper exists, the page switches base layer. Otherwise the method only looks up
	 * the WebView again and sends nothing.
	 */
	public void setBaseLayer(String layer) {

		if (m_WebView != null) {

			m_WebView.loadUrl("javascript:setBaseLayer('" + layer + "');");
		} else if (m_Layout != null) {

			m_actualWebView = (WebView) m_Layout.findViewById(R.id.webView);
		}
	}

	/**
	 * This listener and the four below are stored in GIS34MapCallback, the object exposed to the
	 * page as callback.
	 */
	public void setOnClickListener(GIS34ClickListener listener) {

		m_GIS34MapCallback.setClickListener(listener);
	}

	public void setOnReadyListener(GIS34ReadyListener listener) {

		m_GIS34MapCallback.setReadyListener(listener);
	}

	public void setMoveListener(GIS34MoveListener listener) {

		m_GIS34MapCallback.setMoveListener(listener);
	}
	
	public void setLocationUpdateListener(GIS34LocationUpdateListener listener) {

		m_GIS34MapCallback.setLocationUpdateListener(listener);
	}
	
	public void setSeedingListener(GIS34SeedingListener listener) {

		m_GIS34MapCallback.setSeedingListener(listener);
	}
	
	/**
	 * Listens on m_Context for the custom action dk.evbefen.openlayers.LOCATION_UPDATE; each
	 * registration must be balanced by unRegisterLocationReceiver.
	 */
	public void registerLocationReceiver() {
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("dk.evbefen.openlayers.LOCATION_UPDATE");

		m_Context.registerReceiver(this.m_Receiver, filter);
	}
	
	public void unRegisterLocationReceiver() {
		
		try {
			
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; here that case is logged instead of propagating.
			m_Context.unregisterReceiver(m_Receiver);
		} catch (Exception e) {
			
			Utils.log("Failed unregister receiver");
		}
	}
	
	/**
	 * Routes each WebView call through runOnUiThread, which runs the call at once on the UI thread
	 * and posts it from any other thread, so calls keep their order. The cast requires
	 * getContext() to be an Activity.
	 */
	class WebViewWrapper {
		
		WebView webView;
		
		public WebViewWrapper (WebView webView) {
		
			this.webView = webView;
			
			// Forces software rendering for the map WebView for as long as the wrapper is used.
			this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		public void loadUrl(final String url) {
			
			((Activity) getContext()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					webView.loadUrl(url);
				}
			});
		}
		
		public void clearCache(final boolean includeDiskFiles) {
			
			((Activity) getContext()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					webView.clearCache(includeDiskFiles);
				}
			});
		}
		
		public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
			
			((Activity) getContext()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
				}
			});
		}
	}
}
