/*
 * Describes one leg of a route: a train boarded at one station and left at another, with its
 * position in the route. Times and distance come from scanning the train's waypoints for those two
 * stations. get loads every leg of a route, resolving train and stations through their own
 * queries, and save inserts one leg row.
 */
package ro.lanteno.trenuri.o;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import ro.lanteno.trenuri.db.MTDatabase;

public class RouteTrain {
	
	public Route route = null;
	public Train train = null;
	public Station from = null;
	public Station to = null;
	public int order = 0;
	
	public static final String[] PROJECTION = new String[] {
        MTDatabase.RouteTrains.TRAIN_NO,
        MTDatabase.RouteTrains.FROM,
        MTDatabase.RouteTrains.TO,
        MTDatabase.RouteTrains.ORDER
	};
	
	public RouteTrain(Route route, Train train, Station from, Station to, int order) {
		this.route = route;
		this.train = train;
		this.from = from;
		this.to = to;
		this.order = order;
	}
	
	/**
	 * Returns the departure time at the first waypoint whose station id matches from, or "" if
	 * none matches.
	 */
	public String getLeaveTime() {
		String time = "";
		if (train.waypoints.size() > 0) {
			for (Waypoint w : train.waypoints) {
				if (w.station.id == from.id) {
					time = w.departing;
					break;
				}			
			}
		}
		return time;
	}

	/**
	 * Returns the arrival time at the first waypoint matching to, or "" if none matches.
	 */
	public String getArrivalTime() {
		String time = "";
		if (train.waypoints.size() > 0) {
			for (Waypoint w : train.waypoints) {
				if (w.station.id == to.id) {
					time = w.arriving;
					break;
				}			
			}
		}
		return time;
	}

	/**
	 * Subtracts the boarding waypoint's distance and adds the alighting one's, stopping at to; for
	 * example, from at 40 and to at 115 gives -40 + 115 = 75.
	 */
	public int getDistance() {
		int distance = 0;
		if (train.waypoints.size() > 0) {
			for (Waypoint w : train.waypoints) {
				if (w.station.id == from.id) {
					distance -= w.distance;
				}
				if (w.station.id == to.id) {
					distance += w.distance;
					break;
				}			
			}
		}
		return distance;
	}

	/**
	 * Rows come in _id order, meaning insertion order, which saveRouteTrains writes in list order;
	 * returns null rather than an empty array when the route has no legs.
	 */
	public static RouteTrain[] get(ContentResolver cRes, Route route) {
		RouteTrain[] rts = null;
		Cursor c = null;
		c = cRes.query(MTDatabase.RouteTrains.CONTENT_URI,
                RouteTrain.PROJECTION, 
                MTDatabase.RouteTrains.ROUTE_ID+"=="+route._id, 
                null,
                MTDatabase.RouteTrains.DEFAULT_SORT_ORDER);		
		if (c.moveToFirst()) {
			int i = 0;
			rts = new RouteTrain[c.getCount()];
			do {
				// Each row triggers further Train.get and Station.get queries while this cursor is
				// still open.
				RouteTrain r = new RouteTrain(
						route, 
						Train.get(cRes, c.getInt(c.getColumnIndex(MTDatabase.RouteTrains.TRAIN_NO))),
						Station.get(cRes, c.getInt(c.getColumnIndex(MTDatabase.RouteTrains.FROM))),
						Station.get(cRes, c.getInt(c.getColumnIndex(MTDatabase.RouteTrains.TO))),
						c.getInt(c.getColumnIndex(MTDatabase.RouteTrains.ORDER))
						);
				rts[i] = r;
				i++;
			} while(c.moveToNext());
		}
		c.close();
		return rts;
	}

	/**
	 * route._id must already hold the saved route's id, or the row is stored under the wrong
	 * route.
	 */
	public void save(ContentResolver cRes) {
		ContentValues v = new ContentValues();
		v.put(MTDatabase.RouteTrains.ROUTE_ID, route._id);
		v.put(MTDatabase.RouteTrains.TRAIN_NO, train.no);
		v.put(MTDatabase.RouteTrains.FROM, from.id);
		v.put(MTDatabase.RouteTrains.TO, to.id);
		v.put(MTDatabase.RouteTrains.ORDER, order);
		cRes.insert(MTDatabase.RouteTrains.CONTENT_URI, v);
	}

	public String toString() {
		return route+" "+train+" "+from+" - "+to;
	}

}
