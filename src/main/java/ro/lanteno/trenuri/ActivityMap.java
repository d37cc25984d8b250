/*
 * Draws one train's route as a vertical strip of stations and, when GPS is enabled, marks the
 * current position on it along with the speed. drawMap fetches the train for the intent's number
 * and date, then sizes stations by their count and calls initDrawData to fill the shared static
 * sizes and paints. It places each waypoint at a y proportional to its cumulative straight-line
 * coordinate distance and renders everything into a base bitmap. Location updates feed
 * redrawPointer, which copies that bitmap and draws the pointer on the segment whose bounding box
 * contains the position. drawMap must run before redrawPointer, because the pointer needs the base
 * bitmap and the scale values.
 */
package ro.lanteno.trenuri;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ro.lanteno.trenuri.o.Train;
import ro.lanteno.trenuri.o.Waypoint;
import ro.lanteno.trenuri.parser.DataCollector;

public class ActivityMap extends Activity implements LocationListener {

	/** screen data */
	private static int width = 320, height = 480, originalHeight = 480;
	/** map data */
	private static double vGlobalScale = 1, vScreenScale = 1;
	/** limits */
	private static int marginTop = 20, marginBottom = 20;
	/** station data */
	private static float smallStation = 4.0f, smallerStation = 5.0f,
			pointerRadius = 5.0f;
	/** station data */
	private static float largeStation = 7.0f, strokeWidth = 5.0f, 
			density = 1.0f;
	/** station data */
	private static float screenCenter = 160, timeLength = 80;
	/**
	 * Gap between a station circle and its label; it is also added to the measured time-text
	 * width.
	 */
	private static final float SPACING = 7.0f;
	/**
	 * drawMap sets these from the station count before initDrawData multiplies the sizes by them.
	 */
	private static float stationScale = 1.0f,
			textScale = 1.0f;

	/**
	 * The paints stay null until initDrawData creates them, so nothing may draw before it runs.
	 */
	private static Paint fill = null, fillBlack = null, stroke = null, pointer = null, pointerS = null,
			largeText = null, smallText = null, timeText = null;

	/** update vars */
	private static double currentLng = 0, currentLat = 0;
	private static float currentSpd = 0;

	/** used for the train pointer */
	private static Bitmap map = null;
	private static Resources res;

	/** saved prefs */
	private static SharedPreferences settings = null;
	/** train and map data */
	Train train;
	/**
	 * Station ids that get the larger circle and text; isImportantStation checks them with a
	 * linear scan.
	 */
	private int[] largeStations = null;
	/** map data */
	private double length = 0;
	/**
	 * Holds the y of the most recently drawn waypoint.
	 */
	float lastY = 0;

	/** GPS */
	LocationManager lm = null;
	int[] inlines = null;
	TextView speedField = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get content from map.xml
		setContentView(R.layout.map);

		// get resources
		res = getResources();
		largeStations = res.getIntArray(R.array.large_stations);

		// get the shared preferences
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		// get GPS
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		speedField = (TextView) findViewById(R.id.train_speed);
	}

	private void initDrawData() {
		Display display = getWindowManager().getDefaultDisplay();

		// screen variables
		width = display.getWidth();
		height = display.getHeight() - 20;
		density = res.getDisplayMetrics().density;
		// Integer division: with an odd width such as 481, the centre is 240.
		screenCenter = width / 2;
		// Remembers the starting height so the bitmap-growth loop in drawMap can cap at twice this
		// value.
		originalHeight = height;

		// apply the density
		smallStation = 4.0f * density * stationScale;
		smallerStation = 5.0f * density * stationScale;
		pointerRadius = 5.0f * density * stationScale;
		largeStation = 7.0f * density * stationScale;
		strokeWidth = 5.0f * density * stationScale;

		fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setARGB(255, 255, 255, 255);
		fill.setStyle(Paint.Style.FILL);
		
		pointer = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointer.setARGB(255, 33, 33, 33);
		pointer.setStyle(Paint.Style.FILL);
		
		fillBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillBlack.setARGB(255, 171, 14, 14);
		fillBlack.setStyle(Paint.Style.FILL);
		
		stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setARGB(255, 171, 14, 14);
		stroke.setStyle(Paint.Style.FILL);

		pointerS = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointerS.setARGB(255, 239, 191, 62);
		pointerS.setStyle(Paint.Style.FILL);

		largeText = new Paint(Paint.ANTI_ALIAS_FLAG);
		largeText.setARGB(255, 255, 255, 255);
		largeText.setTextSize(14 * density * textScale);

		smallText = new Paint(Paint.ANTI_ALIAS_FLAG);
		smallText.setARGB(255, 28, 82, 71);
		smallText.setTextSize(12 * density * textScale);

		timeText = new Paint(Paint.ANTI_ALIAS_FLAG);
		timeText.setARGB(255, 255, 255, 255);
		timeText.setTextSize(12 * density * textScale);

		// get time text width
		Rect bounds = new Rect();
		// The time width is measured on a seven-character "(00:00)" sample, then SPACING is added.
		timeText.getTextBounds("(00:00)", 0, 7, bounds);
		timeLength = bounds.width() + SPACING;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Updates arrive at most every 1000 ms and 100 m, and the speed views appear only when GPS
		// is enabled.
		if (settings.getBoolean("gps_enabled", false)) { 
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, this);	
			speedField.setVisibility(TextView.VISIBLE);
			findViewById(R.id.train_speed_measurement).setVisibility(TextView.VISIBLE);
			findViewById(R.id.speed_bg).setVisibility(View.VISIBLE);
		}
				
		// The base map is rebuilt first because redrawPointer copies it.
		drawMap();
		redrawPointer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		lm.removeUpdates(this);
	}

	private void drawMap() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		// These defaults apply when the intent has no extras, and the date default also applies
		// when only "date" is missing.
		int trainNo = 1632; String date = "31/05/2010";
		if (bundle != null) {
			trainNo = bundle.getInt("train_no", trainNo);
			date = bundle.getString("date");
			if (date == null) {
				date = "31/05/2010";
			}
		}
		
		Log.i("Train Search Query", MTApi.getTrainAddress(trainNo, date));
		MTApi mt = new MTApi(this);
		DataCollector dc = mt.getData(MTApi.getTrainAddress(trainNo, date));
		Log.i("MTParser", "Parsing was ok");
		// Without an answer, as when offline, or with an error, the map stays as it was.
		if (dc == null || dc.train == null) {
			Toast.makeText(this, String.format(getString(R.string.search_error),
					dc == null ? -1 : dc.errorCode), Toast.LENGTH_SHORT).show();
			return;
		}
		train = dc.train;

		// set default station density
		int stations = train.waypoints.size();

		// More stations give smaller circles and text; for example, 20 stations fall in the "< 26"
		// band and get 0.75 and 0.85.
		if (stations < 12) {
			stationScale = 1.0f;
			textScale = 1.0f;
		} else if (stations < 18) {
			stationScale = 0.875f;
			textScale = 0.9f;
		} else if (stations < 26) {
			stationScale = 0.75f;
			textScale = 0.85f;
		} else {
			stationScale = 0.675f;
			textScale = 0.80f;
		}

		// initialize real drawing data
		initDrawData();

		// waypoints iteration
		Waypoint old = null;

		// smallest starts at 1000 so the first real gap replaces it; length sums all consecutive
		// gaps.
		double smallest = 1000;
		length = 0;
		for (Waypoint w : train.waypoints) {
			if (old != null) {
				double distance = Math.sqrt((old.station.lat - w.station.lat)
						* (old.station.lat - w.station.lat)
						+ (old.station.lng - w.station.lng)
						* (old.station.lng - w.station.lng));
				if (distance < smallest)
					smallest = distance;
				length += distance;
			}
			old = w;
		}

		// get correct station propotions
		marginTop = 20 + (int) (smallStation / 2);
		marginBottom = 20 + (int) (smallStation / 2);
		vScreenScale = (height - marginTop - marginBottom) * 1.0f;
		// Grow the bitmap by 20 pixels at a time until the shortest gap, in pixels, reaches six
		// large-station radii. Height stops at twice the screen height.
		while (vScreenScale * smallest / length < largeStation * 6
				&& height < originalHeight * 2) {
			// Each step adds 20 px to both the height and the drawable span. For example, with
			// span 400, smallest 0.05 and length 2, the gap is 10 px, which is below 6 * 7 = 42,
			// so it keeps growing until it reaches 42 or the height cap.
			height += 20;
			vScreenScale += 20;
		}

		// create a bitmap on which to draw the train
		map = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(map);

		// add the selector
		c.drawBitmap(BitmapFactory.decodeResource(res,
				R.drawable.map_train_selector), 0.5f * (width - 30), 1.0f
				* (height - 15), fill);

		// add the route line
		c.drawRect(screenCenter - smallStation, 1.0f * marginTop
				- smallStation, screenCenter + smallStation, 1.0f * height
				- marginBottom + smallStation, fillBlack);

		// draw each station
		double pos = 0;
		int i = 0;
		// nr is the last index, so the first and last waypoints get ends = true.
		int nr = train.waypoints.size() - 1;
		old = null;

		for (Waypoint w : train.waypoints) {
			if (old != null) {
				pos += Math.sqrt((old.station.lat - w.station.lat)
						* (old.station.lat - w.station.lat)
						+ (old.station.lng - w.station.lng)
						* (old.station.lng - w.station.lng));
			}
			// Java evaluates arguments left to right, so the ends test sees i before the increment
			// and the parity test uses the same i. Labels then alternate: index 0 on the right,
			// index 1 on the left.
			drawWaypoint(c, w, pos, (i == 0 || i == nr), (i++) % 2 == 1);
			old = w;
		}

		// display the map
		ImageView im = (ImageView) findViewById(R.id.train_map);
		im.setImageBitmap(map);
		
		// move to current location if possible
		try {
			// getLastKnownLocation may return null; the resulting exception inside
			// onLocationChanged is caught and logged below.
			if (settings.getBoolean("gps_enabled", false)) { 
				onLocationChanged(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));		
			}
		} catch(Exception e) {
			Log.d("ActivityMap", "No last known location", e);
		}
	}

	private void redrawPointer() {
		// nothing to point at before a train is drawn
		if (train == null)
			return;
		// copy the map
		Bitmap b = Bitmap.createBitmap(map);
		Canvas c = new Canvas(b);

		// check the station bounds
		Waypoint old = null;
		double pos = 0;
		// Whole segment lengths are added until the first segment whose box holds the position;
		// then only the distance from that segment's start is added and the pointer is drawn. When
		// no segment matches, the unmarked copy is shown.
		for (Waypoint w : train.waypoints) {
			if (old != null) {
				if (isBetweenStations(currentLat, currentLng, old, w)) {
					pos += Math.sqrt((old.station.lat - currentLat)
							* (old.station.lat - currentLat)
							+ (old.station.lng - currentLng)
							* (old.station.lng - currentLng));
					Log.i("ActivityMap", "Sunt intre statia " +
							old.station.name + " si " + w.station.name);
					drawPointer(c, pos);
					break;
				} else {
					pos += Math.sqrt((old.station.lat - w.station.lat)
							* (old.station.lat - w.station.lat)
							+ (old.station.lng - w.station.lng)
							* (old.station.lng - w.station.lng));
				}
			}
			old = w;
		}

		// set the drawed map to ImageView
		ImageView im = (ImageView) findViewById(R.id.train_map);
		im.setImageBitmap(b);
	}

	private boolean isImportantStation(int id) {
		for (int i = 0; i < largeStations.length; i++)
			if (id == largeStations[i])
				return true;
		return false;
	}

	private void drawWaypoint(Canvas c, Waypoint w, double pos, boolean ends,
			boolean left) {
		float x = screenCenter;
		// Uses the same y mapping as drawPointer, so a pointer at equal pos lines up with the
		// station.
		float y = marginTop + (float) (vScreenScale * pos / length);
		float radius = smallStation;
		Paint paint;

		// important stations get a larger circle and larger text
		if (isImportantStation(w.station.id)) {
			radius = largeStation;
			paint = largeText;
		} else {
			paint = timeText;
		}

		// The radius is doubled, and the red circle of strokeWidth + radius drawn under the white
		// one leaves a ring of width strokeWidth.
		radius *= 2f;
		c.drawCircle(x, y, strokeWidth + radius, stroke);
		c.drawCircle(x, y, radius, fill);

		if (!left)
			c.drawText(w.station.name + " (" + w.arriving + ")", smallStation
					+ radius + SPACING + x, y, paint);
		else {
			// The left label reads "(time) name" and is measured so its right edge ends SPACING +
			// radius + smallStation before the centre.
			Rect bounds = new Rect();
			String text = "(" + w.arriving + ") " + w.station.name;
			paint.getTextBounds(text, 0, text.length(), bounds);
			c.drawText(text, x - bounds.width() - smallStation
					- radius - SPACING, y, paint);
		}

		lastY = y;
	}

	private boolean isBetweenStations(double lat, double lng, Waypoint w1,
			Waypoint w2) {
		// The box is normalised so either station order works, and its edges count as inside. For
		// example, stations at lat 45 and 44 with lng 26 and 27 contain (44.5, 26.5).
		double topLat = w1.station.lat;
		double bottomLat = w2.station.lat;
		double leftLng = w1.station.lng;
		double rightLng = w2.station.lng;
		if (topLat < bottomLat) {
			topLat = w2.station.lat;
			bottomLat = w1.station.lat;
		}
		if (leftLng > rightLng) {
			leftLng = w2.station.lng;
			rightLng = w1.station.lng;
		}
		return lat >= bottomLat && lat <= topLat && lng >= leftLng
				&& lng <= rightLng;
	}

	private double[] getEstimatedPosition(double lat, double lng, Waypoint w1,
			Waypoint w2) {
		// Projects the point onto the line from w1 to w2. Heron's formula gives the triangle's
		// area s, then h = 2s/c is the distance to the line and d = sqrt(a² - h²) is the distance
		// along it from w1. For example, with w1 at (0,0), w2 at (0,4) and the point at (3,3), h
		// is 3 and d is 3, giving (0,3).
		double a = Math.sqrt((lat - w1.station.lat) * (lat - w1.station.lat)
				+ (lng - w1.station.lng) * (lng - w1.station.lng));
		double b = Math.sqrt((lat - w2.station.lat) * (lat - w2.station.lat)
				+ (lng - w2.station.lng) * (lng - w2.station.lng));
		double c = Math.sqrt((w2.station.lat - w1.station.lat)
				* (w2.station.lat - w1.station.lat)
				+ (w2.station.lng - w1.station.lng)
				* (w2.station.lng - w1.station.lng));

		double p = (a + b + c) / 2;
		// compute heron
		double s = Math.sqrt((p - a) * p * (p - b) * (p - c));

		// compute height
		double h = 2 * s / c;

		// compute real distance
		double d = Math.sqrt(a * a - h * h);

		// computation of the vector sinus & cosinus
		double sinus = (w2.station.lat - w1.station.lat) / c;
		double cosinus = (w2.station.lng - w1.station.lng) / c;

		// return coordinates
		return new double[] { w1.station.lat + d * sinus,
				w1.station.lng + d * cosinus };
	}

	private void drawPointer(Canvas c, double pos) {
		float x = screenCenter;
		float y = marginTop + (float) (vScreenScale * pos / length);
		float radius = pointerRadius;
		c.drawCircle(x, y, strokeWidth + radius, pointerS);
		c.drawCircle(x, y, radius, pointer);

		// display the current speed
		speedField.setText("" + (int) currentSpd);
	}

	@Override
	public void onLocationChanged(Location loc) {
		currentLat = loc.getLatitude();
		currentLng = loc.getLongitude();
		// Location speed is in m/s, and multiplying by 3.6 gives km/h; for example, 20 m/s becomes
		// 72.
		currentSpd = loc.getSpeed() * 3.6f;

		redrawPointer();
		Log.i("GPS", "location changed: lat=" + currentLat + ", lon=" + currentLng + ", spd: " + currentSpd);
	}

	/**
	 * Provider state changes need no handling; only position updates drive the map.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
