/*
 * Models a planned journey as an ordered list of legs (RouteTrain), each a train ridden between
 * two stations, plus a date, a favorite flag and a ticket price. Loading reads the route row, then
 * its leg rows through RouteTrain.get; saving writes the route row first, so its id exists, then
 * deletes and rewrites the legs. Departure and arrival come from the first and last legs. addAlert
 * and removeAlert compute the same alarm time and PendingIntent from the settings, so the alarm
 * scheduled for a route can later be cancelled.
 */
package ro.lanteno.trenuri.o;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import ro.lanteno.trenuri.Alert;
import ro.lanteno.trenuri.R;
import ro.lanteno.trenuri.db.MTDatabase;

public class Route {

	public int _id = 0;
	public String date = "";
	public boolean favorite = false;
	public Ticket ticket = null;
	/**
	 * Legs must be in travel order, because the first and last entries supply the departure time,
	 * the arrival time and the alert's station names.
	 */
	public ArrayList<RouteTrain> trains = new ArrayList<RouteTrain>();

	public static final String[] PROJECTION = new String[] {
        MTDatabase.Routes._ID,
        MTDatabase.Routes.DATE,
        MTDatabase.Routes.PRICE,
        MTDatabase.Routes.FAVORITE
	};
	
	public Route(int id, String date, boolean favorite) {
		this._id = id;
		this.date = date;
		this.favorite = favorite;
	}
	
	public void addTrain(RouteTrain t) {
		trains.add(t);
	}

	public void setTicket(Ticket t) {
		ticket = t;
	}

	/**
	 * Returns "" when there are no legs; otherwise the first leg's departure time.
	 */
	public String getLeaveTime() {
		String time = "";
		if (trains.size() > 0) {
			time = trains.get(0).getLeaveTime();
		}
		return time;
	}

	public String getArrivalTime() {
		String time = "";
		if (trains.size() > 0) {
			time = trains.get(trains.size() - 1).getArrivalTime();
		}
		return time;
	}

	/**
	 * The price column becomes a Ticket in RON; returns null when no row has this id.
	 */
	public static Route get(ContentResolver cRes, int id) {
		Route route = null;
		RouteTrain[] rts = null;
		Cursor c = null;
		c = cRes.query(MTDatabase.Routes.CONTENT_URI,
                Route.PROJECTION, 
                MTDatabase.Routes._ID+"=="+id, 
                null,
                MTDatabase.Routes.DEFAULT_SORT_ORDER);		
		if (c.moveToFirst()) {
			// FAVORITE is true only when the stored value is exactly 1.
			route = new Route(id, c.getString(c.getColumnIndex(MTDatabase.Routes.DATE)), c.getInt(c.getColumnIndex(MTDatabase.Routes.FAVORITE)) == 1);
			route.setTicket(new Ticket(c.getDouble(c.getColumnIndex(MTDatabase.Routes.PRICE)), "RON", 0, 0, 0));
		}
		c.close();
		// Legs are loaded only after the route cursor is closed.
		rts = RouteTrain.get(cRes, route);
		// A route without stored legs keeps an empty trains list.
		if (rts != null) {
			for (int i=0; i<rts.length; i++) {
				route.addTrain(rts[i]);
			}
		}
		return route;
	}

	/**
	 * Returns the saved routes only; null, not an empty array, when there is none.
	 */
	public static Route[] getFavorites(ContentResolver cRes) {
		// Works in two passes: first every matching row is copied into the array and the cursor is
		// closed, then the legs of each route are loaded with separate queries.
		Route[] rts = null;
		RouteTrain[] rtts = null;
		Cursor c = null;
		c = cRes.query(MTDatabase.Routes.CONTENT_URI,
                Route.PROJECTION, 
                MTDatabase.Routes.FAVORITE+"==1",
                null,
                MTDatabase.Routes.DEFAULT_SORT_ORDER);		
		if (c.moveToFirst()) {
			int i = 0;
			rts = new Route[c.getCount()];
			do {		
				// favorite is set to true here without reading the column, because the query
				// already kept only rows with favorite 1.
				Route route = new Route(c.getInt(c.getColumnIndex(MTDatabase.Routes._ID)), c.getString(c.getColumnIndex(MTDatabase.Routes.DATE)), true);
				route.setTicket(new Ticket(c.getDouble(c.getColumnIndex(MTDatabase.Routes.PRICE)), "RON", 0, 0, 0));
				rts[i] = route;
				i++;
			} while(c.moveToNext());
		}
		c.close();
		if (rts != null) {
			for (int i=0; i<rts.length; i++) {
				rtts = RouteTrain.get(cRes, rts[i]);
				if (rtts != null) {
					for (int j=0; j<rtts.length; j++) {
						rts[i].addTrain(rtts[j]);
					}
				}
			}
		}
		return rts;
	}

	/**
	 * Always inserts a new row, even when _id is already set, and does not write FAVORITE; a
	 * missing ticket is stored as price 0.
	 */
	public void save(ContentResolver cRes) {
		ContentValues v = new ContentValues();
		v.put(MTDatabase.Routes.DATE, date);
		if (ticket != null) {
			v.put(MTDatabase.Routes.PRICE, ticket.cost);
		} else {
			v.put(MTDatabase.Routes.PRICE, 0);
		}
		Uri _uri = cRes.insert(MTDatabase.Routes.CONTENT_URI, v);
		// _id must be set before saveRouteTrains, because each leg writes its route's _id into its
		// row.
		this._id = Integer.parseInt(MTDatabase.getIndex(_uri));
		saveRouteTrains(cRes);
	}

	/**
	 * ticket must not be null here. Legs are rewritten before the route row is updated, and the
	 * result is the number of route rows changed.
	 */
	public int update(ContentResolver cRes) {
		ContentValues v = new ContentValues();
		v.put(MTDatabase.Routes.DATE, date);
		v.put(MTDatabase.Routes.PRICE, ticket.cost);
		v.put(MTDatabase.Routes.FAVORITE, favorite);
		saveRouteTrains(cRes);
		return cRes.update(MTDatabase.Routes.CONTENT_URI, v, MTDatabase.Routes._ID+"=="+_id, null);
	}

	/**
	 * Deletes every stored leg of this route, then inserts the current list, so the table ends up
	 * matching the trains list exactly.
	 */
	private void saveRouteTrains(ContentResolver cRes) {
		cRes.delete(MTDatabase.RouteTrains.CONTENT_URI,
				MTDatabase.RouteTrains.ROUTE_ID+"=="+_id, 
                null);
		// Each RouteTrain writes r.route._id, so its route field must point to this route for its
		// rows to land under this id.
		for (RouteTrain r : trains) {
			r.save(cRes);
		}
	}

	public String toString() {
		return "Route "+_id;
	}
	
	/**
	 * The "alerts_timer" value "20", which is also the default, means no alert; alerts also need
	 * "alerts_enabled" to be on.
	 */
	public void addAlert(Context _context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
		boolean alerts = settings.getBoolean("alerts_enabled", false);
		String timerString = settings.getString("alerts_timer", "20");
		int timer = Integer.parseInt(timerString);
		if (alerts && timer != 20) {
			Resources res = _context.getResources();
			String[] timerNames = res.getStringArray(R.array.alerts_timers);
			String[] timerValues = res.getStringArray(R.array.alerts_timers_values);
			// Turns timer from the setting's value into its index in the values array, which then
			// gives the matching display name.
			for (int i=0; i<timerValues.length; i++) {
				if (timerValues[i].equals(timerString)) {
					timer = i;
					break;
				}
			}
			int timerValue = Integer.parseInt(timerValues[timer]);
			timerString = timerNames[timer];

			// Set the alarm here.
			String[] date = this.date.split("/");
			// Departure is the first leg's, from the station where it is boarded, in "HH:mm" form.
			String[] time = getLeaveTime().split(":");
			GregorianCalendar cal = new GregorianCalendar(
					Integer.parseInt(date[2]), 
					Integer.parseInt(date[1])-1, 
					Integer.parseInt(date[0]), 
					Integer.parseInt(time[0]), 
					Integer.parseInt(time[1]));
			// Each step of timerValue is 30 minutes; for example, timerValue 2 gives 2*30*60*1000
			// = 3,600,000 ms, an alert one hour before departure.
			long alertTime = cal.getTimeInMillis() - timerValue*30*60*1000;
			// No alarm is set if the alert moment has already passed.
			if (alertTime > System.currentTimeMillis()) {
				String route = this.trains.get(0).from.name+" - "+this.trains.get(this.trains.size() - 1).to.name;
				Intent intent = new Intent(_context, Alert.class);
				intent.putExtra("route_id", _id);
				intent.putExtra("route", route);
				intent.putExtra("time", timerString);
				// The route's id is the request code, so each route has its own alarm; removeAlert
				// must build the same PendingIntent, or cancel will not match it.
				PendingIntent sender = PendingIntent.getBroadcast(_context, _id, intent, 0);
				AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
				am.set(AlarmManager.RTC_WAKEUP, alertTime, sender);
			}
		}
	}
	
	/**
	 * Rebuilds the PendingIntent just as addAlert does and cancels it. It does not check
	 * "alerts_enabled", and only cancels when the computed alert time is still ahead.
	 */
	public void removeAlert(Context _context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
		String timerString = settings.getString("alerts_timer", "20");
		int timer = Integer.parseInt(timerString);
		if (timer != 20) {
			Resources res = _context.getResources();
			String[] timerNames = res.getStringArray(R.array.alerts_timers);
			String[] timerValues = res.getStringArray(R.array.alerts_timers_values);
			for (int i=0; i<timerValues.length; i++) {
				if (timerValues[i].equals(timerString)) {
					timer = i;
					break;
				}
			}
			int timerValue = Integer.parseInt(timerValues[timer]);
			timerString = timerNames[timer];

			// Remove the alarm here.
			String[] date = this.date.split("/");
			String[] time = getLeaveTime().split(":");
			GregorianCalendar cal = new GregorianCalendar(
					Integer.parseInt(date[2]), 
					Integer.parseInt(date[1])-1, 
					Integer.parseInt(date[0]), 
					Integer.parseInt(time[0]), 
					Integer.parseInt(time[1]));
			long alertTime = cal.getTimeInMillis() - timerValue*30*60*1000;
			if (alertTime > System.currentTimeMillis()) {
				String route = this.trains.get(0).from.name+" - "+this.trains.get(this.trains.size() - 1).to.name;
				Intent intent = new Intent(_context, Alert.class);
				intent.putExtra("route_id", _id);
				intent.putExtra("route", route);
				intent.putExtra("time", timerString);
				// Cancel matches on the request code and the intent's component, not on its
				// extras, so the _id and the Alert class are what must match addAlert.
				PendingIntent sender = PendingIntent.getBroadcast(_context, _id, intent, 0);
				AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(sender);
			}
		}
	}
	
}
