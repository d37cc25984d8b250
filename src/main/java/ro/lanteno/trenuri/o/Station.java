/*
 * Maps one row of the Stations provider table to an object with id, name and coordinates, plus an
 * in-memory train list that is never stored. get reads a row by id, and save writes it back,
 * inserting or updating depending on whether that id already exists.
 */
package ro.lanteno.trenuri.o;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import ro.lanteno.trenuri.db.MTDatabase;

public class Station{
	
	public static final String[] PROJECTION = new String[]{
		"name",
		"lat",
		"long"
	};
	
	public int id = 0;
	public String name = "";
	public double lat = 0d;
	public double lng = 0d;
	public ArrayList<Train> trains = new ArrayList<Train>();
	
	/**
	 * Latitude comes before longitude, as in the stored row and in the parsed "lat,lng" coords.
	 */
	public Station(int id, String name, double lat, double lng){
		this.id = id;
		this.name = name;
		this.lat = lat;
		this.lng = lng;
	}
	
	public void addTrain(Train train){
		trains.add(train);
	}
	
	/**
	 * Returns null when no row has this id. The id column is not in PROJECTION, so the result
	 * takes the id argument. The cursor is closed on both paths.
	 */
	public static Station get(ContentResolver cr, int id){
		Station station = null;
		Cursor cursor = cr.query(MTDatabase.Stations.CONTENT_URI, PROJECTION, "id==" + id, null, "name ASC");
		if(cursor.moveToFirst()){
			station = new Station(
					id, 
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getDouble(cursor.getColumnIndex("lat")),
					cursor.getDouble(cursor.getColumnIndex("long"))
					);
		}
		cursor.close();
		return station;
	}
	
	public void save(ContentResolver cr){
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("name", name);
		cv.put("lat", lat);
		cv.put("long", lng);
		// Runs a query through get first, so each save costs a read plus one insert or one update
		// keyed on id.
		if(get(cr, id) == null){
			cr.insert(MTDatabase.Stations.CONTENT_URI, cv);
		}else{
			cr.update(MTDatabase.Stations.CONTENT_URI, cv, "id == " + id, null);
		}
	}
	
	public String toString(){
		return name + " (" + lat + "," + lng + ")";
	}
}
