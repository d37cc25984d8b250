/*
 * Tests saved journeys. Routes are found through SearchTest.results, then saved or removed either
 * with context menu items on ActivityRoutes or with the favorite button on ActivityRoute. The
 * saved ones are listed by opening ActivityRoutes with favorites set to true. With alerts enabled,
 * saving a route schedules an alarm; its intent, handed to Alert.onReceive, posts a notification
 * that opens the route. Each test starts WebServiceStub and waits for the stations before anything
 * else.
 */
package ro.lanteno.trenuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import ro.lanteno.trenuri.o.Route;
import ro.lanteno.trenuri.o.Ticket;

@RunWith(RobolectricTestRunner.class)
public class JourneysTest {
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		WebServiceStub.start();
		Wait.forStations();
	}

	/** Chooses a context menu item on the list row at position. */
	static void contextItem(ActivityRoutes routes, int id, int position) {
		// The item reports an AdapterContextMenuInfo with position as both row position and id and
		// no target view. onContextItemSelected must return true, meaning it handled the item.
		MenuItem item = new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, position, position);
			}
		};
		assertTrue(routes.onContextItemSelected(item));
	}

	static ActivityRoutes journeys() throws Exception {
		// With favorites true, the routes screen lists the saved journeys; results returns only
		// after its spinner has closed.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityRoutes.class).putExtra("favorites", true);
		return SearchTest.results(i);
	}

	@Test
	public void savedRouteStaysInTheJourneysAfterAnotherSearch() throws Exception {
		// Bucuresti Nord to Brasov: two direct trains, 531 and 1621
		ActivityRoutes found = SearchTest.results(SearchTest.search(1, 6, "16/12/2026", 0));
		// Route 0 of this search, train 531, is saved through the context menu.
		contextItem(found, ActivityRoutes.CONTEXTMENU_ADD_JOURNEY, 0);
		assertEquals(ctx.getString(R.string.route_saved), ShadowToast.getTextOfLatestToast());

		// The favorite button toggles: the first click saves route 1 and the second unsaves it
		// with the route_unsaved toast, so only route 0 stays saved.
		ActivityRoute detail = Robolectric.buildActivity(ActivityRoute.class,
				new Intent().putExtra("route_id", found.routes.get(1)._id)).setup().get();
		detail.findViewById(R.id.make_favorite).performClick();
		assertTrue(Route.get(ctx.getContentResolver(), found.routes.get(1)._id).favorite);
		detail.findViewById(R.id.make_favorite).performClick();
		assertEquals(ctx.getString(R.string.route_unsaved), ShadowToast.getTextOfLatestToast());

		// A later search for another pair leaves the saved route alone: the journeys list still
		// holds one route, on train 531.
		SearchTest.results(SearchTest.search(12, 6, "16/12/2026", 1));
		ActivityRoutes saved = journeys();
		assertEquals(ctx.getString(R.string.favorites_results),
				((android.widget.TextView) saved.findViewById(R.id.routes_title)).getText().toString());
		assertEquals(1, saved.routes.size());
		assertTrue(saved.routes.get(0).favorite);
		assertEquals(531, saved.routes.get(0).trains.get(0).train.no);
	}

	@Test
	public void removingOneAndAllEmptiesTheJourneys() throws Exception {
		ActivityRoutes found = SearchTest.results(SearchTest.search(1, 6, "16/12/2026", 0));
		contextItem(found, ActivityRoutes.CONTEXTMENU_ADD_JOURNEY, 0);
		contextItem(found, ActivityRoutes.CONTEXTMENU_ADD_JOURNEY, 1);
		ActivityRoutes saved = journeys();
		// Both saved routes show as two rows. Deleting row 0 updates this list at once, and a
		// freshly opened journeys list agrees.
		ListView list = (ListView) saved.findViewById(R.id.routes_list);
		assertEquals(2, list.getAdapter().getCount());

		contextItem(saved, ActivityRoutes.CONTEXTMENU_DELETE_JOURNEY, 0);
		assertEquals(ctx.getString(R.string.route_unsaved), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, journeys().routes.size());

		// Delete all, chosen on row 0, removes every saved route, so the reopened screen shows
		// no_result.
		contextItem(saved, ActivityRoutes.CONTEXTMENU_DELETE_ALL, 0);
		assertEquals(ctx.getString(R.string.route_unsaved_all), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, journeys().findViewById(R.id.no_result).getVisibility());
	}

	@Test
	public void savingSchedulesTheAlarmWhoseNotificationOpensTheRoute() throws Exception {
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Bucuresti Nord 06:00 on 531, 09:00 on 1621
		ActivityRoutes found = SearchTest.results(SearchTest.search(1, 6, "16/12/2030", 0));
		contextItem(found, ActivityRoutes.CONTEXTMENU_ADD_JOURNEY, 0);
		// Alerts are off by default, so saving route 0 schedules no alarm.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		// With alerts on and alerts_timer "2", saving route 1 (train 1621, 09:00 from Bucuresti
		// Nord) sets the alarm to 08:00 on 16 December 2030. GregorianCalendar counts months from
		// 0, so 11 is December.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("alerts_enabled", true)
				.putString("alerts_timer", "2").commit();
		Route route = found.routes.get(1);
		contextItem(found, ActivityRoutes.CONTEXTMENU_ADD_JOURNEY, 1);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(new GregorianCalendar(2030, 11, 16, 8, 0).getTimeInMillis(), alarm.triggerAtTime);

		// The alarm's saved intent is handed to Alert.onReceive by hand. The notification is
		// posted under the route's _id, and its text says the train leaves in an hour.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new Alert().onReceive(ctx, fired);
		NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(route._id);
		assertEquals("Bucuresti Nord - Brasov pleaca in o ora",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens ActivityRoute with the same route_id.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityRoute.class.getName(), open.getComponent().getClassName());
		assertEquals(route._id, open.getIntExtra("route_id", 0));

		// Firing again with another route_id must give that route's notification an intent of its
		// own, not the first route's.
		int other = found.routes.get(0)._id;
		new Alert().onReceive(ctx, new Intent(fired).putExtra("route_id", other));
		open = shadowOf(shadowOf(notifications).getNotification(other).contentIntent).getSavedIntent();
		assertEquals(other, open.getIntExtra("route_id", 0));
	}

	@Test
	public void alarmCountsFromTheStationWhereTheRouteBoards() throws Exception {
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("alerts_enabled", true)
				.putString("alerts_timer", "2").commit();
		// Ploiesti Vest to Brasov: 1621 leaves Bucuresti Nord at 09:00 and Ploiesti Vest at 09:52
		ActivityRoutes found = SearchTest.results(SearchTest.search(2, 6, "16/12/2030", 0));
		// the train's own screen stores all its stops, from Bucuresti Nord on
		Robolectric.buildActivity(ActivityTrain.class,
				new Intent().putExtra("train_no", 1621).putExtra("date", "16/12/2030")).setup();
		// Once the train screen has stored 1621's stops, saving route 1 sets the alarm to 08:52.
		// That is one hour before 09:52 at Ploiesti Vest, not before 09:00.
		Wait.forSpinner();
		ActivityRoute detail = Robolectric.buildActivity(ActivityRoute.class,
				new Intent().putExtra("route_id", found.routes.get(1)._id)).setup().get();
		detail.findViewById(R.id.make_favorite).performClick();
		assertEquals(new GregorianCalendar(2030, 11, 16, 8, 52).getTimeInMillis(),
				shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void savedRouteWithoutTrainsStillLoads() {
		// Built with true as its last argument, a route with a ticket but no trains is saved and
		// updated. It then loads with an empty train list and is the one route getFavorites
		// returns.
		Route empty = new Route(0, "16/12/2026", true);
		empty.setTicket(new Ticket(0, "RON"));
		empty.save(ctx.getContentResolver());
		empty.update(ctx.getContentResolver());
		assertEquals(0, Route.get(ctx.getContentResolver(), empty._id).trains.size());
		assertEquals(1, Route.getFavorites(ctx.getContentResolver()).length);
	}
}
