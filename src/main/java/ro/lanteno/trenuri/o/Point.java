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
	 * First removes rows with exactly the same coordinates, so a save never leaves a duplicate of
	 * this point. Double.toString goes into the SQL text, so only an exact match is removed.
	 */
	public void save(ContentResolver cRes) {
		cRes.delete(MTDatabase.Points.CONTENT_URI, 
                MTDatabase.Points.LAT+"=="+lat+" AND "+MTDatabase.Points.LONG+"=="+lng, 
                null);
		ContentValues v = new ContentValues();
		v.put(MTDatabase.Points.LAT, lat);
		v.put(MTDatabase.Points.LONG, lng);
		// Each save is a fresh insert, so _id is reassigned to the new row index taken from the
		// returned URI.
		Uri _uri = cRes.insert(MTDatabase.Points.CONTENT_URI, v);
		this._id = Integer.parseInt(MTDatabase.getIndex(_uri));
	}

	public String toString() {
		return lat+","+lng;
	}

}
