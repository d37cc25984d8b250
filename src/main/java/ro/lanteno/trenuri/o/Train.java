/*
 * Holds one train by number, with its rank, configuration, deduplicated services and ordered
 * waypoints, and moves it to and from the Trains and Waypoints provider tables. get rebuilds a
 * train from its row, pulls its waypoints through Waypoint.get and splits the stored service list.
 * save and update write the row and replace every waypoint row of the train.
 */
package ro.lanteno.trenuri.o;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

import ro.lanteno.trenuri.db.MTDatabase;

public class Train{
	
	public static final String[] PROJECTION = new String[]{
			"id",
			"rank",
			"services",
			"configuration"
		};
	
	public int no = 0;
	public String rank = "";
	public String configuration = "";
	public ArrayList<Service> services = new ArrayList<Service>();
	public ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
	
	public Train(int no, String rank, String configuration){
		this.no = no;
		this.rank = rank;
		this.configuration = configuration;
	}
	
	/**
	 * Skips a service whose img matches one already held, ignoring case, so "WiFi.png" after
	 * "wifi.png" is dropped.
	 */
	public void addService(Service p_service){
		for (Service s : services) {
			if(s.img.equalsIgnoreCase(p_service.img)){
				return;
			}
		}
		services.add(p_service);
	}
	
	public void addWaypoint(Waypoint waypoint){
		waypoints.add(waypoint);
	}
	
	public static Train get(ContentResolver cr, int no){
		Train result = null;
		Cursor cursor = cr.query(MTDatabase.Trains.CONTENT_URI, PROJECTION, "id==" + no, null, "id DESC");
		String services = "";
		if(cursor.moveToFirst()){
			result = new Train(
					no,
					cursor.getString(cursor.getColumnIndex("rank")),
					cursor.getString(cursor.getColumnIndex("configuration"))
					);
			services = cursor.getString(cursor.getColumnIndex("services"));
		}
		cursor.close();
		if(result != null){
			Waypoint[] waypoints = Waypoint.get(cr, result);
			if(waypoints != null){
				for(int i = 0; i < waypoints.length; i++){
					result.addWaypoint(waypoints[i]);
				}
			}
			
			// The stored list ends in a comma, but split drops trailing empty strings, so "a,b,"
			// yields two services.
			String[] imgs = services.split(",");
			for(int i = 0; i < imgs.length; i++){
				result.addService(new Service("", imgs[i]));
			}
		}
		return result;
	}
	
	public void save(ContentResolver cr){
		// Save replaces rather than merges: the old row is deleted before the insert.
		cr.delete(MTDatabase.Trains.CONTENT_URI, "id==" + no, null);
		String services = getServices();
		ContentValues cv = new ContentValues();
		cv.put("id", no);
		cv.put("rank", rank);
		cv.put("configuration", configuration);
		cv.put("services", services);
		cr.insert(MTDatabase.Trains.CONTENT_URI, cv);
		saveWaypoints(cr);
	}
	
	public int update(ContentResolver cr){
		String services = getServices();
		// Unlike save, this rewrites the waypoints before the row. It returns the provider's count
		// of updated train rows, which is 0 when no row has this number.
		saveWaypoints(cr);
		ContentValues cv = new ContentValues();
		cv.put("id", no);
		cv.put("rank", rank);
		cv.put("configuration", configuration);
		cv.put("services", services);
		return cr.update(MTDatabase.Trains.CONTENT_URI, cv, "id==" + no, null);
	}
	
	public String toString(){
		return rank + " " + no;
	}
	
	/**
	 * Puts a comma after every img, e.g. "a,b,"; with no services it returns an empty string.
	 */
	public String getServices(){
		String services = "";
		Iterator<Service> iterator = this.services.iterator();
		while(iterator.hasNext()){
			services += iterator.next().img + ",";
		}
		return services;
	}
	
	private void saveWaypoints(ContentResolver cr){
		// Deleting every waypoint of this train first keeps the reinserted rows from doubling on
		// repeated saves.
		cr.delete(MTDatabase.Waypoints.CONTENT_URI, "train_no==" + no, null);
		Iterator<Waypoint> iterator = waypoints.iterator();
		while(iterator.hasNext()){
			iterator.next().save(cr);
		}
	}
	
}
