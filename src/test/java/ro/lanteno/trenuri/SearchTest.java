/*
 * Tests the search form, the results list and the route detail screen. search builds the Intent
 * that ActivitySearch sends to ActivityRoutes, and results opens that screen and waits for its
 * spinner; JourneysTest reuses both. Each route found gets an _id, which ActivityRoute then loads
 * by route_id alone. For Constanta to Brasov with one connection, WebServiceStub answers with one
 * route of two trains.
 */
package ro.lanteno.trenuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() throws Exception {
		WebServiceStub.start();
		Wait.forStations();
	}

	/**
	 * from, to and via are station ids. connections is put as a long, the type the form sends and
	 * which is read back with getLongExtra below. The hour windows cover the whole day.
	 */
	static Intent search(int from, int to, String date, long connections) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityRoutes.class);
		i.putExtra("from", from).putExtra("to", to).putExtra("via", 0).putExtra("date", date);
		i.putExtra("connections", connections).putExtra("leaving_start", "00:00").putExtra("leaving_end", "23:59");
		i.putExtra("arriving_start", "00:00").putExtra("arriving_end", "23:59");
		return i;
	}

	/** Opens the results of a search and waits until its spinner has closed. */
	static ActivityRoutes results(Intent search) throws Exception {
		ActivityRoutes routes = Robolectric.buildActivity(ActivityRoutes.class, search).setup().get();
		Wait.forSpinner();
		return routes;
	}

	@Test
	public void formRefusesUnknownStationsAndOpensTheResults() {
		// A name no station has is refused with the wrong_from toast, and no activity is started.
		ActivitySearch form = Robolectric.buildActivity(ActivitySearch.class).setup().get();
		((TextView) form.findViewById(R.id.from_field)).setText("Nowhere");
		form.findViewById(R.id.do_search_button).performClick();
		assertEquals(form.getString(R.string.wrong_from), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());

		((TextView) form.findViewById(R.id.from_field)).setText("Constanta");
		((TextView) form.findViewById(R.id.to_field)).setText("Brasov");
		((TextView) form.findViewById(R.id.via_field)).setText("Fetesti");
		// The advanced button shows the options, and choosing the second entry of max_connections
		// sends 1 connection.
		form.findViewById(R.id.advanced_search_button).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.advanced_options).getVisibility());
		((Spinner) form.findViewById(R.id.max_connections_field)).setSelection(1);
		form.findViewById(R.id.do_search_button).performClick();
		Intent started = shadowOf(form).getNextStartedActivity();
		assertEquals(ActivityRoutes.class.getName(), started.getComponent().getClassName());
		assertEquals(12, started.getIntExtra("from", 0));
		assertEquals(6, started.getIntExtra("to", 0));
		assertEquals(10, started.getIntExtra("via", 0));
		assertEquals(1L, started.getLongExtra("connections", -1));
		// Untouched hour fields keep their defaults, such as arriving_end "23:59". The date is
		// sent with a two-digit day and month and a four-digit year.
		assertEquals("23:59", started.getStringExtra("arriving_end"));
		assertTrue(started.getStringExtra("date").matches("\\d\\d/\\d\\d/\\d{4}"));
	}

	@Test
	public void timePickerWritesTheFieldLastTouched() {
		ActivitySearch form = Robolectric.buildActivity(ActivitySearch.class).setup().get();
		// Touches leaving_start, then leaving_end, then leaving_start again, cancelling each
		// picker before the next touch; the last picker must write only to leaving_start.
		int[] fields = { R.id.leaving_start_field, R.id.leaving_end_field, R.id.leaving_start_field };
		for (int field : fields) {
			if (ShadowDialog.getLatestDialog() != null) {
				ShadowDialog.getLatestDialog().cancel();
			}
			form.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Setting 7:30 and pressing the positive button gives the zero-padded "07:30", while
		// leaving_end keeps "23:59".
		picker.updateTime(7, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("07:30", ((TextView) form.findViewById(R.id.leaving_start_field)).getText().toString());
		assertEquals("23:59", ((TextView) form.findViewById(R.id.leaving_end_field)).getText().toString());
	}

	@Test
	public void resultsListTheRoutesWithPriceAndTrains() throws Exception {
		// With one connection, the Constanta to Brasov search gives one route and shows the
		// change_settings toast.
		ActivityRoutes routes = results(search(12, 6, "16/12/2026", 1));
		assertEquals(routes.getString(R.string.change_settings), ShadowToast.getTextOfLatestToast());
		assertEquals("Constanta - Brasov", ((TextView) routes.findViewById(R.id.routes_route)).getText().toString());
		ListView list = (ListView) routes.findViewById(R.id.routes_list);
		assertEquals(1, list.getAdapter().getCount());
		// Row 0 is built through the adapter. The price reads "Pret: " plus cost and currency, and
		// there is one child per train. The second leg's route is cut to "Bucuresti Nord - Bra..."
		// and its hours read 09:00 - 12:05.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Pret: 117.3RON", ((TextView) row.findViewById(R.id.route_ticket_price)).getText().toString());
		LinearLayout trains = (LinearLayout) row.findViewById(R.id.route_trains_list);
		assertEquals(2, trains.getChildCount());
		assertEquals("Bucuresti Nord - Bra...",
				((TextView) trains.getChildAt(1).findViewById(R.id.route_train_route)).getText().toString());
		assertEquals("09:00 - 12:05",
				((TextView) trains.getChildAt(1).findViewById(R.id.route_train_hours)).getText().toString());

		// Clicking a row's selector opens ActivityRoute with that route's _id.
		row.findViewById(R.id.route_selector).performClick();
		Intent detail = shadowOf(routes).getNextStartedActivity();
		assertEquals(ActivityRoute.class.getName(), detail.getComponent().getClassName());
		assertEquals(routes.routes.get(0)._id, detail.getIntExtra("route_id", 0));

		// The retour button searches the way back, with from and to swapped to 6 and 12.
		routes.findViewById(R.id.retour_button).performClick();
		Intent back = shadowOf(routes).getNextStartedActivity();
		assertEquals(6, back.getIntExtra("from", 0));
		assertEquals(12, back.getIntExtra("to", 0));
	}

	@Test
	public void searchWithoutAnswerOrWithAnErrorShowsNoResult() throws Exception {
		// With no connections allowed, no route is found and no_result shows. An impossible date
		// makes WebServiceStub answer with error 2; the code is shown in a toast and no_result
		// shows again.
		ActivityRoutes routes = results(search(12, 6, "16/12/2026", 0));
		assertEquals(View.VISIBLE, routes.findViewById(R.id.no_result).getVisibility());

		routes = results(search(12, 6, "31/02/2026", 1));
		assertTrue(ShadowToast.showedToast("Eroare la cautare (cod 2)"));
		assertEquals(View.VISIBLE, routes.findViewById(R.id.no_result).getVisibility());
	}

	@Test
	public void routeDetailListsItsTrainsAndOpensOne() throws Exception {
		int routeId = results(search(12, 6, "16/12/2026", 1)).routes.get(0)._id;
		ActivityRoute route = Robolectric.buildActivity(ActivityRoute.class,
				new Intent().putExtra("route_id", routeId)).setup().get();
		assertEquals("Constanta - Brasov", ((TextView) route.findViewById(R.id.route_name)).getText().toString());
		ListView list = (ListView) route.findViewById(R.id.route_item_detailed_list);
		assertEquals(2, list.getAdapter().getCount());
		// The second row shows the long rank in capitals and the number, and its duration 03:05 is
		// 12:05 minus 09:00.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("INTERREGIO 1621", ((TextView) row.findViewById(R.id.route_detailed_train_no)).getText().toString());
		assertEquals("03:05", ((TextView) row.findViewById(R.id.route_detailed_duration)).getText().toString());

		// Clicking a train opens ActivityTrain with its number and the route's date.
		list.performItemClick(row, 1, 1);
		Intent train = shadowOf(route).getNextStartedActivity();
		assertEquals(ActivityTrain.class.getName(), train.getComponent().getClassName());
		assertEquals(1621, train.getIntExtra("train_no", 0));
		assertEquals("16/12/2026", train.getStringExtra("date"));

		// Without route_id the screen shows unknown_route. Its retour item is still handled but
		// starts nothing, and the screen must then be destroyed without an exception.
		ActivityController<ActivityRoute> unknown = Robolectric.buildActivity(ActivityRoute.class).setup();
		assertEquals(route.getString(R.string.unknown_route), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(unknown.get()).clickMenuItem(ActivityRoute.MENU_RETOUR));
		assertNull(shadowOf(unknown.get()).getNextStartedActivity());
		unknown.destroy();
	}

	@Test
	public void optionsMenuOpensWhatItsItemsName() throws Exception {
		int routeId = results(search(12, 6, "16/12/2026", 1)).routes.get(0)._id;
		Activity route = Robolectric.buildActivity(ActivityRoute.class, new Intent().putExtra("route_id", routeId))
				.setup().get();
		// Items and screens pair by index, and both journeys and retour open ActivityRoutes. Each
		// click starts exactly one activity, so none is left after the loop.
		int[] items = { ActivityRoute.MENU_SEARCH, ActivityRoute.MENU_JOURNEYS, ActivityRoute.MENU_SETTINGS,
				ActivityRoute.MENU_TRAIN, ActivityRoute.MENU_WIKI, ActivityRoute.MENU_RETOUR };
		Class<?>[] screens = { ActivitySearch.class, ActivityRoutes.class, ActivitySettings.class, ActivityTrain.class,
				ActivityWiki.class, ActivityRoutes.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(route).clickMenuItem(items[i]));
			Intent started = shadowOf(route).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		Intent retour = shadowOf(route).getNextStartedActivity();
		assertNull(retour);
	}
}
