/*
 * Covers ActivityHome's first-start loading of the stations, its menu buttons, the keys the
 * settings screen stores, Point's reuse of a saved row and MTProvider's refusal of an unknown URI.
 * The first test reads the loaded stations back through the content resolver and Station.get. The
 * other tests preset or read the default shared preferences directly.
 */
package ro.lanteno.trenuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ro.lanteno.trenuri.db.MTDatabase;
import ro.lanteno.trenuri.db.MTProvider;
import ro.lanteno.trenuri.o.Point;
import ro.lanteno.trenuri.o.Station;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void firstStartLoadsTheStationsBehindTheDialog() throws Exception {
		// With MTProvider.loaded at 0 before the home screen is built, this run is a first start,
		// and the screen opens a ProgressDialog while the stations load.
		MTProvider.loaded = 0;
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());

		// The dialog closes through main-looper work, so the loop idles the looper and sleeps 50
		// ms between checks. It gives up after 20 seconds, so the assertion below fails instead of
		// hanging.
		long end = System.currentTimeMillis() + 20000;
		while (dialog.isShowing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertFalse(dialog.isShowing());
		// Six stations are marked large, and sorted by name the first is Brasov; their complete
		// column stays null after loading.
		Cursor c = home.getContentResolver().query(MTDatabase.Stations.CONTENT_URI, new String[] { "name" },
				"large==1", null, "name ASC");
		assertEquals(6, c.getCount());
		c.moveToFirst();
		assertEquals("Brasov", c.getString(0));
		c.close();
		c = home.getContentResolver().query(MTDatabase.Stations.CONTENT_URI, new String[] { "complete" }, "large==1",
				null, null);
		c.moveToFirst();
		assertTrue(c.isNull(0));
		c.close();
		// stations file: id, long, lat
		Station constanta = Station.get(home.getContentResolver(), 12);
		assertEquals(44.1633, constanta.lat, 1e-6);
		assertEquals(28.6203, constanta.lng, 1e-6);
		// Loading sets the initialized preference. With it set, a second home screen opens no new
		// dialog, so the latest dialog is still the first one.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("initialized", false));

		Robolectric.buildActivity(ActivityHome.class).setup();
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void eachHomeButtonOpensItsScreen() {
		// Presets initialized as a finished first start leaves it, so the clicks below are checked
		// only against the next started activity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("initialized", true).commit();
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		int[] buttons = { R.id.menu_search_button, R.id.menu_journies_button, R.id.menu_station_button,
				R.id.menu_train_button, R.id.menu_settings_button };
		Class<?>[] screens = { ActivitySearch.class, ActivityRoutes.class, ActivityTrain.class, ActivityWiki.class,
				ActivitySettings.class };
		// Buttons and screens pair by index: the station button opens ActivityTrain and the train
		// button opens ActivityWiki. Only the journeys button sets favorites to true; every other
		// button leaves it false.
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(buttons[i] == R.id.menu_journies_button, started.getBooleanExtra("favorites", false));
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsStoreTheChosenValuesUnderTheKeysTheCodeReads() {
		// All six keys must exist in preferences.xml, since other screens read them by these
		// names.
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		for (String key : new String[] { "ticket_type", "ticket_class", "ticket_reservation", "alerts_enabled",
				"alerts_timer", "gps_enabled" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		// ticket_type starts with no value, and choosing its second entry stores "1" in the
		// default shared preferences. alerts_timer already holds "20" before anything is chosen.
		ListPreference type = (ListPreference) settings.findPreference("ticket_type");
		assertNull(type.getValue());
		type.setValue(type.getEntryValues()[1].toString());
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(settings).getString("ticket_type", null));
		assertEquals("20", ((ListPreference) settings.findPreference("alerts_timer")).getValue());
	}

	@Test
	public void savingAPointAgainKeepsItsRow() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Saving a point with the same coordinates again, even after another point was saved,
		// gives back the first point's _id instead of a new row.
		Point point = new Point(0, 44.4467, 26.0744);
		point.save(cr);
		new Point(0, 45.6617, 25.6153).save(cr);
		Point again = new Point(0, 44.4467, 26.0744);
		again.save(cr);
		assertEquals(point._id, again._id);
		assertNotNull(Point.get(cr, point._id));
	}

	@Test
	public void providerRefusesAnUnknownUri() {
		// The authority is right but the path matches no table, so delete throws an
		// IllegalArgumentException whose message holds "Unknown URI".
		Uri unknown = Uri.parse("content://" + MTDatabase.AUTHORITY + "/timetables");
		try {
			RuntimeEnvironment.getApplication().getContentResolver().delete(unknown, null, null);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Unknown URI"));
		}
	}
}
