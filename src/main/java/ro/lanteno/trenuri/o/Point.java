package ro.lanteno.trenuri.o;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ro.lanteno.trenuri.db.MTDatabase;

/**
 * _id is the provider row index; 0 until loaded or saved.
 */
public class Point {

	public int _id = 0;
	public double lat = 0.0;
	public double lng = 0.0;
	
	public static final String[] PROJECTION = new String[] {
        MTDatabase.Points.LAT,
        MTDatabase.Points.LONG
	};
	
	public Point(int _id, double _lat, double _lng) {
		this._id = _id;
		this.lat = _lat;
		this.lng = _lng;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static Point get(ContentResolver cRes, int id) {
		Cursor c = null;
		Point point = null;
		c = cRes.query(MTDatabase.Points.CONTENT_URI,
                PROJECTION, 
                MTDatabase.Points._ID+"=="+id, 
                null,
                MTDatabase.Points.DEFAULT_SORT_ORDER);		
		if (c.moveToFirst()) {
			// The id is taken from the argument because PROJECTION holds no _id column.
			point = new Point(id, c.getDouble(c.getColumnIndex(MTDatabase.Points.LAT)),c.getDouble(c.getColumnIndex(MTDatabase.Points.LONG)));
		}
		c.close();
		return point;
	}
	
	/**
	 * First looks for a row with exactly the same coordinates and takes its _id, so a save never
	 * leaves a duplicate of this point and the connections that use that row keep a valid id.
	 * Only an exact match counts.
	 */
	public void save(ContentResolver cRes) {
		Cursor c = cRes.query(MTDatabase.Points.CONTENT_URI,
                new String[] { MTDatabase.Points._ID },
                MTDatabase.Points.LAT+"==? AND "+MTDatabase.Points.LONG+"==?", 
                new String[] { ""+lat, ""+lng },
                MTDatabase.Points.DEFAULT_SORT_ORDER);
		if (c.moveToFirst()) {
			this._id = c.getInt(c.getColumnIndex(MTDatabase.Points._ID));
		} else {
			ContentValues v = new ContentValues();
			v.put(MTDatabase.Points.LAT, lat);
			v.put(MTDatabase.Points.LONG, lng);
			// A new point is inserted, and _id is the new row index taken from the returned URI.
			Uri _uri = cRes.insert(MTDatabase.Points.CONTENT_URI, v);
			this._id = Integer.parseInt(MTDatabase.getIndex(_uri));
		}
		c.close();
	}

	public String toString() {
		return lat+","+lng;
	}

}
