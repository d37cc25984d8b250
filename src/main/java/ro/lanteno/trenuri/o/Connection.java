/*
 * Stores the ordered list of points that make up the line between two stations. Points are
 * gathered in memory with addPoint, and then save replaces every stored row for that station pair.
 */
package ro.lanteno.trenuri.o;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.ArrayList;

import ro.lanteno.trenuri.db.MTDatabase;

public class Connection {

	public Station from = null;
	public Station to = null;
	/**
	 * List order is the drawing order; save writes each point's position in this list as its
	 * stored index.
	 */
	public ArrayList<Point> points = new ArrayList<Point>();
	
	public static final String[] PROJECTION = new String[] {
        MTDatabase.Connections.FROM,
        MTDatabase.Connections.TO,
        MTDatabase.Connections.POINT_ID,
        MTDatabase.Connections.ORDER
	};
	
	public Connection(Station _from, Station _to) {
		this.from = _from;
		this.to = _to;
	}
	
	public void addPoint(Point _point) {
		points.add(_point);
	}

	/**
	 * Returns a new connection with an empty point list.
	 */
	public static Connection get(ContentResolver cRes, Station from, Station to) {
		Connection connection = new Connection(from, to);
		return connection;
	}
	
	/**
	 * Each point must already have a database id, which Point.save assigns, because only p._id is
	 * written.
	 */
	public void save(ContentResolver cRes) {
		// Deleting first keeps exactly one set of rows per station pair; an empty point list just
		// leaves the pair with no rows.
		cRes.delete(MTDatabase.Connections.CONTENT_URI,
                MTDatabase.Connections.FROM+"=="+from.id+" AND "+MTDatabase.Connections.TO+"=="+to.id, 
                null);
		// A single ContentValues is reused: FROM and TO stay fixed, while POINT_ID and ORDER are
		// overwritten before each insert.
		ContentValues v = new ContentValues();
		v.put(MTDatabase.Connections.FROM, from.id);
		v.put(MTDatabase.Connections.TO, to.id);
		int index = -1;
		for (Point p : points) {
			index++;
			v.put(MTDatabase.Connections.POINT_ID, p._id);
			v.put(MTDatabase.Connections.ORDER, index);
			cRes.insert(MTDatabase.Connections.CONTENT_URI, v);
		}
	}

	/**
	 * There is no separate update path; this rewrites all rows, just as save does.
	 */
	public void update(ContentResolver cRes) {
		save(cRes);
	}

	public String toString() {
		return "Connection "+from+" - "+to;
	}

}
