/*
 * Links one train to one station with arrival, stationing and departure strings and a distance,
 * and reads and writes these links in the Waypoints provider table, keyed by train number and
 * station id.
 */
package ro.lanteno.trenuri.o;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import ro.lanteno.trenuri.db.MTDatabase;

public class Waypoint {
	
	public static final String[] PROJECTION = new String[]{
		"station_id",
		"arriving",
		"stationing",
		"departing",
		"distance"
	};
	
	public Train train = null;
	public Station station = null;
	public String arriving = "";
	public String stationing = ""; 
	public String departing = "";
	public int distance = 0;
	
	public Waypoint(Train train, Station station, String arr, String sta, String dep, int dis){
		this.train = train;
		this.station = station;
		this.arriving = arr;
		this.stationing = sta;
		this.departing = dep;
		this.distance = dis;
	}
	
	/**
	 * Returns null, not an empty array, when the train has no rows. Rows come back in _id order,
	 * the order saveWaypoints inserted them. Each row runs its own Station.get, so a station
	 * missing from its table gives a waypoint with a null station.
	 */
	public static Waypoint[] get(ContentResolver cr, Train train){
		Waypoint[] waypoints = null;
		Cursor c = cr.query(MTDatabase.Waypoints.CONTENT_URI, PROJECTION, "train_no==" + train.no, null, "_id ASC");
		if(c.moveToFirst()){
			waypoints = new Waypoint[c.getCount()];
			int i = 0;
			do{
				Waypoint waypoint = new Waypoint(train, 
						Station.get(cr, c.getInt(c.getColumnIndex("station_id"))),
						c.getString(c.getColumnIndex("arriving")),
						c.getString(c.getColumnIndex("stationing")),
						c.getString(c.getColumnIndex("departing")),
						c.getInt(c.getColumnIndex("distance"))
						);
				waypoints[i++] = waypoint;
			}while(c.moveToNext());
		}
		c.close();
		return waypoints;
	}
	
	/**
	 * Needs a non-null train and station, since both are dereferenced. It only inserts, so old
	 * rows must be cleared by the caller.
	 */
	public void save(ContentResolver cr){
		ContentValues cv = new ContentValues();
		cv.put("train_no", train.no);
		cv.put("station_id", station.id);
		cv.put("arriving", arriving);
		cv.put("stationing", stationing);
		cv.put("departing", departing);
		cv.put("distance", distance);
		cr.insert(MTDatabase.Waypoints.CONTENT_URI, cv);
	}
	
	public String toString(){
		return train + " " + station + " km " + distance;
	}
}
