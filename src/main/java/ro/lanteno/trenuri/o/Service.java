/*
 * Stores a train service as a display name keyed by an image name. get finds the name for an image
 * key, and save keeps a single row per key by deleting any existing row before inserting.
 */
package ro.lanteno.trenuri.o;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import ro.lanteno.trenuri.db.MTDatabase;

public class Service {
	
	public String name = "";
	public String img = "";

	public static final String[] PROJECTION = new String[] {
        MTDatabase.Services.NAME,
        MTDatabase.Services.IMG
	};
	
	public Service(String name, String img) {
		this.name = name;
		this.img = img;
	}

	/**
	 * LIKE treats the img argument as a pattern, so "%" and "_" in it act as wildcards, and SQLite
	 * matches ASCII letters regardless of case; returns null when nothing matches.
	 */
	public static Service get(ContentResolver cRes, String img) {
		Service service = null;
		Cursor c = null;
		c = cRes.query(MTDatabase.Services.CONTENT_URI,
                Service.PROJECTION, 
                MTDatabase.Services.IMG+" LIKE ?", 
                new String[] { img },
                MTDatabase.Services.DEFAULT_SORT_ORDER);		
		if (c.moveToFirst()) {
			service = new Service(c.getString(c.getColumnIndex(MTDatabase.Services.NAME)), img);
		}
		c.close();
		return service;
	}
	
	public void save(ContentResolver cRes) {
		// The delete matches img exactly with "=", unlike the LIKE in get, so the insert below
		// replaces only a row with exactly this key.
		cRes.delete(MTDatabase.Services.CONTENT_URI,
                MTDatabase.Services.IMG+"=?", 
                new String[] { img });
		ContentValues v = new ContentValues();
		v.put(MTDatabase.Services.NAME, name);
		v.put(MTDatabase.Services.IMG, img);
		cRes.insert(MTDatabase.Services.CONTENT_URI, v);
	}

	public String toString() {
		return name;
	}

}
