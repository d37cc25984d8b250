/*
 * Tests ActivityTrain and ActivityMap against WebServiceStub's answers for train 1581. The train
 * screen asks for a number in an AlertDialog, which enterTrainNo fills in; it then shows the stops
 * and links to the map and the wiki. The map screen draws the stations into a bitmap, and with
 * gps_enabled it shows the speed from location updates. Each test waits for the stations to load
 * first.
 */
package ro.lanteno.trenuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrainTest {
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		WebServiceStub.start();
		Wait.forStations();
	}

	/** Types the train number into the dialog that asks for it and presses Ok. */
	static void enterTrainNo(String number) throws Exception {
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// The number field is the second child of the dialog's view. The wait ends once a dialog
		// other than this one is the latest, so the caller sees whatever follows.
		EditText field = (EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(1);
		field.setText(number);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(() -> ShadowDialog.getLatestDialog() != ask);
	}

	@Test
	public void trainScreenAsksForTheNumberAndShowsTheStops() throws Exception {
		ActivityTrain screen = Robolectric.buildActivity(ActivityTrain.class).setup().get();
		// A non-numeric entry gives the invalid-number toast and a new AlertDialog that asks
		// again.
		enterTrainNo("IR");
		assertEquals(ctx.getString(R.string.wiki_invalid_train_no), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

		enterTrainNo("1581");
		Wait.forSpinner();
		assertEquals("ACCELERAT 1581: Bucuresti Nord - Constanta",
				((TextView) screen.findViewById(R.id.train_no_route)).getText().toString());
		assertEquals("02:55", ((TextView) screen.findViewById(R.id.train_duration)).getText().toString());
		assertEquals("Distanta: 225 km", ((TextView) screen.findViewById(R.id.train_distance)).getText().toString());
		TableLayout stops = (TableLayout) screen.findViewById(R.id.stations_table);
		// the header and four stops, each followed by a separator
		assertEquals(10, stops.getChildCount());
		// Child 4 is the second stop: the header is at 0, its separator at 1, the first stop at 2
		// and its separator at 3.
		View fetesti = stops.getChildAt(4);
		assertEquals("Fetesti", ((TextView) fetesti.findViewById(R.id.waypoint_station_name)).getText().toString());
		assertEquals("17:55", ((TextView) fetesti.findViewById(R.id.waypoint_departing)).getText().toString());

		// Both the map and wiki links pass train_no; the map's date may have a one-digit day and
		// month.
		screen.findViewById(R.id.go_map).performClick();
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
		assertEquals(1581, map.getIntExtra("train_no", 0));
		assertTrue(map.getStringExtra("date").matches("\\d+/\\d+/\\d{4}"));
		screen.findViewById(R.id.go_wiki).performClick();
		Intent wiki = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityWiki.class.getName(), wiki.getComponent().getClassName());
		assertEquals(1581, wiki.getIntExtra("train_no", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mapDrawsTheStationsAndShowsTheSpeedBetweenTwo() throws Exception {
		// With gps_enabled on, the speed panel speed_bg is visible once the map is set up.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("gps_enabled", true).commit();
		Intent open = new Intent(ctx, ActivityMap.class).putExtra("train_no", 1581).putExtra("date", "16/12/2026");
		ActivityMap screen = Robolectric.buildActivity(ActivityMap.class, open).setup().get();
		ImageView map = (ImageView) screen.findViewById(R.id.train_map);
		Bitmap drawn = ((BitmapDrawable) map.getDrawable()).getBitmap();
		// each station is a white circle on the line down the middle
		int circles = 0;
		boolean inCircle = false;
		for (int y = 0; y < drawn.getHeight(); y++) {
			boolean white = drawn.getPixel(drawn.getWidth() / 2, y) == Color.WHITE;
			if (white && !inCircle) {
				circles++;
			}
			inCircle = white;
		}
		assertEquals(4, circles);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.speed_bg).getVisibility());

		// between Fetesti and Medgidia, at 25 m/s
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(44.3);
		here.setLongitude(28.0);
		here.setSpeed(25);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Wait.until(() -> "90".equals(((TextView) screen.findViewById(R.id.train_speed)).getText().toString()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "hdpi")
	public void mapDrawnAgainOnResumeIsTheSame() throws Exception {
		Intent open = new Intent(ctx, ActivityMap.class).putExtra("train_no", 1581).putExtra("date", "16/12/2026");
		ActivityController<ActivityMap> screen = Robolectric.buildActivity(ActivityMap.class, open).setup();
		ImageView map = (ImageView) screen.get().findViewById(R.id.train_map);
		Bitmap first = ((BitmapDrawable) map.getDrawable()).getBitmap();
		// Pausing and resuming draws the map again; sameAs compares the pixels, which must match
		// the first drawing.
		screen.pause().resume();
		assertTrue(first.sameAs(((BitmapDrawable) map.getDrawable()).getBitmap()));

		// offline, the map stays as it was
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.pause().resume();
		assertEquals("Eroare la cautare (cod -1)", ShadowToast.getTextOfLatestToast());
		assertTrue(first.sameAs(((BitmapDrawable) map.getDrawable()).getBitmap()));
		// A new map screen must still set up offline without throwing.
		Robolectric.buildActivity(ActivityMap.class, open).setup();
	}
}
