/*
 * Exposes a local SQLite database of trains, stations, waypoints, routes, services, points,
 * connections, favorites and weather through Android's ContentProvider interface, with one table
 * per URI path. The static block fills a shared UriMatcher and one projection map per table.
 * query, getType, insert, delete and update each match the incoming URI to a table code and run
 * the matching SQLiteDatabase call. The nested DatabaseHelper creates the ten tables the first
 * time the database is opened. It then starts a thread that reads the stations raw resource into
 * the stations table, counts rows in the public static loaded field and finally sets the
 * "initialized" preference. Writes notify the content resolver so that cursors returned by query
 * can refresh.
 */
package ro.lanteno.trenuri.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import ro.lanteno.trenuri.R;

public class MTProvider extends ContentProvider {

	/**
	 * Progress counter read by other code. The loader thread adds one for each station row it
	 * inserts and one more after its transaction ends, so three non-empty lines, starting from 0,
	 * leave it at 4. Being static, it is not reset when a new provider or helper is created.
	 */
	public static int loaded = 0;
	
	private static final String TAG = "MTProvider";

	private static final String DATABASE_NAME = "MersulTrenurilor.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, which drops and
	 * rebuilds every table.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Each table name is also the URI path segment registered in the static block, so renaming one
	 * changes both the SQL table and the URIs clients must use.
	 */
	private static final String TRAINS_TABLE_NAME = "trains";
	private static final String STATIONS_TABLE_NAME = "stations";
	private static final String WAYPOINTS_TABLE_NAME = "waypoints";
	private static final String ROUTES_TABLE_NAME = "routes";
	private static final String ROUTE_TRAIN_TABLE_NAME = "route_train";
	private static final String SERVICES_TABLE_NAME = "services";
	private static final String POINTS_TABLE_NAME = "points";
	private static final String CONNECTIONS_TABLE_NAME = "connections";
	private static final String FAVORITES_TABLE_NAME = "favorites";
	private static final String WEATHER_TABLE_NAME = "weather";

	/**
	 * All of these are filled in the static block as identity maps from column name to the same
	 * name. SQLiteQueryBuilder uses a map to expand a null projection into every listed column and
	 * rejects requested columns that are not listed. A column added to a CREATE TABLE must
	 * therefore also be added to its map before it can be queried.
	 */
	private static HashMap<String, String> sTrainsProjectionMap;
	private static HashMap<String, String> sStationsProjectionMap;
	private static HashMap<String, String> sWaypointsProjectionMap;
	private static HashMap<String, String> sRoutesProjectionMap;
	private static HashMap<String, String> sRouteTrainProjectionMap;
	private static HashMap<String, String> sServicesProjectionMap;
	private static HashMap<String, String> sPointsProjectionMap;
	private static HashMap<String, String> sConnectionsProjectionMap;
	private static HashMap<String, String> sFavoritesProjectionMap;
	private static HashMap<String, String> sWeatherProjectionMap;

	/**
	 * Odd codes stand for a whole table; the next even code stands for that table path followed by
	 * a numeric id. Only the odd codes are handled by the provider methods. An even code reaches
	 * their default branch and raises IllegalArgumentException.
	 */
	private static final int TRAIN = 1;
	private static final int TRAIN_ID = 2;
	private static final int STN = 3;
	private static final int STN_ID = 4;
	private static final int WPT = 5;
	private static final int WPT_ID = 6;
	private static final int ROUTE = 7;
	private static final int ROUTE_ID = 8;
	private static final int RTTN = 9;
	private static final int RTTN_ID = 10;
	private static final int SRV = 11;
	private static final int SRV_ID = 12;
	private static final int PNT = 13;
	private static final int PNT_ID = 14;
	private static final int CONN = 15;
	private static final int CONN_ID = 16;
	private static final int FAV = 17;
	private static final int FAV_ID = 18;
	private static final int WTH = 19;
	private static final int WTH_ID = 20;

	/**
	 * Built once in the static block. It returns UriMatcher.NO_MATCH (-1) for any unregistered
	 * URI, and every method treats that as unknown.
	 */
	private static final UriMatcher sUriMatcher;

	/**
	 * Creates and upgrades the database
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		
		/**
		 * Kept so the loader thread can open the raw stations resource and the default shared
		 * preferences.
		 */
		Context ctx = null;

		DatabaseHelper(Context context) {
			// Only records the name and version. The file is created or upgraded lazily, on the
			// first getReadableDatabase or getWritableDatabase call.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			ctx = context;
		}

		/**
		 * Called by SQLiteOpenHelper when the database file does not yet exist, and by onUpgrade
		 * after the drops. It creates all ten tables, then hands off to insertData, so the
		 * stations table may still be empty or only partly filled when this returns.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// trains and stations use id as their key rather than _id. Declared types such as
			// CHARACTER(2) and BOOLEAN only give SQLite a column affinity; they do not limit
			// length or values.
			db.execSQL("CREATE TABLE " + TRAINS_TABLE_NAME 
					+ " (id INTEGER PRIMARY KEY," 
					+ "rank CHARACTER(2)," 
					+ "services TEXT,"
					+ "configuration TEXT," 
					+ "complete BOOLEAN,"
					+ "owner TEXT,"
					+ "owner_image TEXT"
					+ ");");

			db.execSQL("CREATE TABLE " + STATIONS_TABLE_NAME 
					+ " (id INTEGER PRIMARY KEY," 
					+ "name TEXT,"
					+ "lat DOUBLE," 
					+ "long DOUBLE,"
					+ "large BOOLEAN,"
					+ "complete BOOLEAN,"
					+ "owner TEXT,"
					+ "owner_image TEXT"
					+ ");");

			// The REFERENCES clauses declare ON DELETE CASCADE, which SQLite applies only while
			// foreign key enforcement is switched on for the connection.
			db.execSQL("CREATE TABLE " + WAYPOINTS_TABLE_NAME 
					+ " (_id INTEGER PRIMARY KEY,"
					+ "train_no INTEGER REFERENCES " + TRAINS_TABLE_NAME + "(id) ON DELETE CASCADE," 
					+ "station_id INTEGER REFERENCES " + STATIONS_TABLE_NAME + "(id) ON DELETE CASCADE," 
					+ "arriving CHARACTER(5),"
					+ "stationing CHARACTER(5)," 
					+ "departing CHARACTER(5)," 
					+ "distance INTEGER"
					+ ");");

			db.execSQL("CREATE TABLE " + ROUTES_TABLE_NAME 
					+ " (_id INTEGER PRIMARY KEY," 
					+ "date DATE," 
					+ "price DOUBLE,"
					+ "favorite BOOLEAN DEFAULT 0,"
					+ "from_station INTEGER REFERENCES " + STATIONS_TABLE_NAME + "(id) ON DELETE CASCADE,"
					+ "to_station INTEGER REFERENCES " + STATIONS_TABLE_NAME + "(id) ON DELETE CASCADE,"
					+ "via_station INTEGER REFERENCES " + STATIONS_TABLE_NAME + "(id) ON DELETE CASCADE"
					+ ");");

			// route_index is a plain integer column. query applies no default order for this
			// table, so callers that need rows in index order must pass it in sortOrder.
			db.execSQL("CREATE TABLE " + ROUTE_TRAIN_TABLE_NAME 
					+ " (_id INTEGER PRIMARY KEY,"
					+ "route_id INTEGER REFERENCES " + ROUTES_TABLE_NAME + "(_id) ON DELETE CASCADE,"
					+ "train_no INTEGER REFERENCES " + TRAINS_TABLE_NAME + "(id) ON DELETE CASCADE,"
					+ "from_station INTEGER REFERENCES " + STATIONS_TABLE_NAME + "(id) ON DELETE CASCADE,"
					+ "to_station INTEGER REFERENCES " + STATIONS_TABLE_NAME + "(id) ON DELETE CASCADE,"
					+ "route_index INTEGER"
					+ ");");

			db.execSQL("CREATE TABLE " + SERVICES_TABLE_NAME 
					+ " (_id INTEGER PRIMARY KEY,"
					+ "name TEXT," 
					+ "img TEXT"
					+ ");");

			db.execSQL("CREATE TABLE " + POINTS_TABLE_NAME 
					+ " (_id INTEGER PRIMARY KEY,"
					+ "lat DOUBLE," 
					+ "long DOUBLE"
					+ ");");

			// point_id refers to a points row and point_index is an integer callers can sort on.
			// No default ordering is applied to this table.
			db.execSQL("CREATE TABLE " + CONNECTIONS_TABLE_NAME 
					+ " (_id INTEGER PRIMARY KEY,"
					+ "from_station INTEGER REFERENCES " + STATIONS_TABLE_NAME + "(id) ON DELETE CASCADE,"
					+ "to_station INTEGER REFERENCES " + STATIONS_TABLE_NAME + "(id) ON DELETE CASCADE,"
					+ "point_id INTEGER REFERENCES " + POINTS_TABLE_NAME + "(_id) ON DELETE CASCADE,"
					+ "point_index INTEGER"
					+ ");");
			
			// id1 to id3 are plain integers with no REFERENCES clause, so no cascade ever removes
			// favorites rows.
			db.execSQL("CREATE TABLE " + FAVORITES_TABLE_NAME 
					+ " (_id INTEGER PRIMARY KEY,"
					+ "type INTEGER," 
					+ "name TEXT," 
					+ "id1 INTEGER,"  
					+ "id2 INTEGER," 
					+ "id3 INTEGER"
					+ ");");
			
			db.execSQL("CREATE TABLE " + WEATHER_TABLE_NAME 
					+ " (_id INTEGER PRIMARY KEY,"
					+ "station_id INTEGER REFERENCES " + STATIONS_TABLE_NAME + "(id) ON DELETE CASCADE,"
					+ "date DATE," 
					+ "low INTEGER," 
					+ "high INTEGER,"
					+ "image TEXT"
					+ ");");
			
			
			// Runs after every CREATE TABLE so the stations table exists before the loader thread
			// starts writing to it.
			insertData(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion
					+ ", which will destroy all old data");
			if(newVersion>oldVersion){
				db.execSQL("DROP TABLE IF EXISTS " + TRAINS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + STATIONS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + WAYPOINTS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + ROUTES_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + ROUTE_TRAIN_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + SERVICES_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + POINTS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + CONNECTIONS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + WEATHER_TABLE_NAME);
				// Recreating through onCreate also starts a fresh station-loading thread.
				onCreate(db);
			}
		}


		/**
		 * Loads the stations from the raw resource into the database on a background thread
		 * @param db database
		 */
		private void insertData(final SQLiteDatabase db) {
			// Loading runs off the caller's thread, so the first database open returns before the
			// stations are present. Readers can check loaded or the "initialized" preference to
			// see progress.
			Thread t = new Thread(){
				@Override
				public void run() {
					InputStream is = ctx.getResources().openRawResource(R.raw.stations);
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader reader = new BufferedReader(isr);
					String line = "";
					String[] parts = null;
					Log.i(TAG, "Loading stations into the db");
					// Every station insert shares one transaction, so the rows become visible
					// together when endTransaction commits. If an IOException skips
					// setTransactionSuccessful, endTransaction rolls back every row inserted so
					// far.
					db.beginTransaction();
					try {
						// One ContentValues is reused for every line and cleared before each row.
						ContentValues v = new ContentValues();
						while ((line = reader.readLine()) != null) {
							// Blank lines are skipped and are not counted in loaded.
							if(!line.equals("")){
								// Each line needs at least five comma-separated fields, in the
								// order id, long, lat, name, large. For example,
								// "7,25.5,45.1,Name,1" inserts id 7 with long 25.5 and lat 45.1.
								// Fewer fields raise ArrayIndexOutOfBoundsException, which the
								// IOException handler does not catch.
								parts = line.split(",");
								v.clear();
								// Values are stored as strings. The INTEGER and DOUBLE column
								// affinities convert numeric text on insert, so "7" is stored as
								// the integer 7.
								v.put("id", parts[0]);
								v.put("long", parts[1]);
								v.put("lat", parts[2]);
								v.put("name", parts[3]);
								v.put("large", parts[4]);
								db.insert(STATIONS_TABLE_NAME, null, v);
								loaded++;	
							}
						}
						reader.close();
						db.setTransactionSuccessful();
					} catch (IOException e) {
						Log.e(TAG, "Could not read stations.txt");
					}
					db.endTransaction();
					// This increment happens whether or not reading succeeded, and marks the end
					// of the load.
					loaded++;
					Log.i(TAG, "Finished loading stations");
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
					// The flag is set to true even after an IOException rollback. commit writes it
					// synchronously on the loader thread.
					prefs.edit().putBoolean("initialized", true).commit();
				}};
			t.start();
		}

	}

	/**
	 * Created in onCreate and shared by every provider method. The helper caches the open
	 * database, so repeated get*Database calls reuse one connection.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Constructing the helper does not open the file. Table creation and the station load wait
		// for the first query or write.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The builder is set to a single table by the match below. No id filter is ever added, so
		// callers pick rows only through selection and selectionArgs.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case TRAIN:
			qb.setTables(TRAINS_TABLE_NAME);
			qb.setProjectionMap(sTrainsProjectionMap);
			break;
		case STN:
			qb.setTables(STATIONS_TABLE_NAME);
			qb.setProjectionMap(sStationsProjectionMap);
			break;
		case WPT:
			qb.setTables(WAYPOINTS_TABLE_NAME);
			qb.setProjectionMap(sWaypointsProjectionMap);
			break;
		case ROUTE:
			qb.setTables(ROUTES_TABLE_NAME);
			qb.setProjectionMap(sRoutesProjectionMap);
			break;
		case RTTN:
			qb.setTables(ROUTE_TRAIN_TABLE_NAME);
			qb.setProjectionMap(sRouteTrainProjectionMap);
			break;
		case SRV:
			qb.setTables(SERVICES_TABLE_NAME);
			qb.setProjectionMap(sServicesProjectionMap);
			break;
		case PNT:
			qb.setTables(POINTS_TABLE_NAME);
			qb.setProjectionMap(sPointsProjectionMap);
			break;
		case CONN:
			qb.setTables(CONNECTIONS_TABLE_NAME);
			qb.setProjectionMap(sConnectionsProjectionMap);
			break;
		case FAV:
			qb.setTables(FAVORITES_TABLE_NAME);
			qb.setProjectionMap(sFavoritesProjectionMap);
			break;
		case WTH:
			qb.setTables(WEATHER_TABLE_NAME);
			qb.setProjectionMap(sWeatherProjectionMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy = null;
		// Only the trains table has a default order: descending id, so ids 3, 1, 2 come back as 3,
		// 2, 1. Every other table returns rows in SQLite's unspecified order when sortOrder is
		// null or empty.
		if (TextUtils.isEmpty(sortOrder)) {
			if (sUriMatcher.match(uri) == TRAIN) {
				orderBy = "id DESC";
			}
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// No GROUP BY or HAVING is applied. Each projection column must be a key of the table's
		// projection map, or the builder throws IllegalArgumentException.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its
		// source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Every handled code is a collection, so each type is the vnd.android.cursor.dir/ prefix
		// followed by a per-table subtype. Item URIs get no type and throw.
		String s = "vnd.android.cursor.dir/";
		switch (sUriMatcher.match(uri)) {
		case TRAIN:
			s += "vnd.mersultrenurilor.trains";
			break;
		case STN:
			s += "vnd.mersultrenurilor.stations";
			break;
		case WPT:
			s += "vnd.mersultrenurilor.waypoints";
			break;
		case ROUTE:
			s += "vnd.mersultrenurilor.routes";
			break;
		case RTTN:
			s += "vnd.mersultrenurilor.route_train";
			break;
		case SRV:
			s += "vnd.mersultrenurilor.services";
			break;
		case PNT:
			s += "vnd.mersultrenurilor.points";
			break;
		case CONN:
			s += "vnd.mersultrenurilor.connections";
			break;
		case FAV:
			s += "vnd.mersultrenurilor.favorites";
			break;
		case WTH:
			s += "vnd.mersultrenurilor.weather";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return s;
	}

	/**
	 * Accepts only the ten table-level URIs; the explicit check throws before the database is
	 * opened. The caller's values are copied into a new ContentValues, and null values become an
	 * empty set.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if ((sUriMatcher.match(uri) != TRAIN) &&
				(sUriMatcher.match(uri) != STN) &&
				(sUriMatcher.match(uri) != WPT) &&
				(sUriMatcher.match(uri) != ROUTE) &&
				(sUriMatcher.match(uri) != RTTN) &&
				(sUriMatcher.match(uri) != SRV) &&
				(sUriMatcher.match(uri) != PNT) &&
				(sUriMatcher.match(uri) != CONN) &&
				(sUriMatcher.match(uri) != FAV) &&
				(sUriMatcher.match(uri) != WTH)
				) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = 0;
		Uri contactUri = null;
		if (sUriMatcher.match(uri) == TRAIN) {
			// The second argument is SQLite's null-column hack: with empty values, the insert sets
			// id to NULL, and SQLite then assigns the next row id to the INTEGER PRIMARY KEY.
			// db.insert returns -1 on failure. Either -1 or a row id of 0 skips the return and
			// falls through to the SQLException at the end.
			rowId = db.insert(TRAINS_TABLE_NAME, "id", values);
			if (rowId > 0) {
				contactUri = ContentUris.withAppendedId(
						MTDatabase.Trains.CONTENT_URI, rowId);
				// The notification goes to the new item URI built from MTDatabase's CONTENT_URI,
				// not to the uri argument.
				getContext().getContentResolver().notifyChange(contactUri, null);
				return contactUri;
			}
		} 
		else if (sUriMatcher.match(uri) == STN) {
			rowId = db.insert(STATIONS_TABLE_NAME, "id", values);
			if (rowId > 0) {
				contactUri = ContentUris.withAppendedId(
						MTDatabase.Stations.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(contactUri, null);
				return contactUri;
			}
		}
		else if (sUriMatcher.match(uri) == WPT) {
			rowId = db.insert(WAYPOINTS_TABLE_NAME, "_id", values);
			if (rowId > 0) {
				contactUri = ContentUris.withAppendedId(
						MTDatabase.Waypoints.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(contactUri, null);
				return contactUri;
			}
		}
		else if (sUriMatcher.match(uri) == ROUTE) {
			rowId = db.insert(ROUTES_TABLE_NAME, "_id", values);
			if (rowId > 0) {
				contactUri = ContentUris.withAppendedId(
						MTDatabase.Routes.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(contactUri, null);
				return contactUri;
			}
		}
		else if (sUriMatcher.match(uri) == RTTN) {
			rowId = db.insert(ROUTE_TRAIN_TABLE_NAME, "_id", values);
			if (rowId > 0) {
				contactUri = ContentUris.withAppendedId(
						MTDatabase.RouteTrains.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(contactUri, null);
				return contactUri;
			}
		}
		else if (sUriMatcher.match(uri) == SRV) {
			rowId = db.insert(SERVICES_TABLE_NAME, "_id", values);
			if (rowId > 0) {
				contactUri = ContentUris.withAppendedId(
						MTDatabase.Services.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(contactUri, null);
				return contactUri;
			}
		}
		else if (sUriMatcher.match(uri) == PNT) {
			rowId = db.insert(POINTS_TABLE_NAME, "_id", values);
			if (rowId > 0) {
				contactUri = ContentUris.withAppendedId(
						MTDatabase.Points.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(contactUri, null);
				return contactUri;
			}
		}
		else if (sUriMatcher.match(uri) == CONN) {
			rowId = db.insert(CONNECTIONS_TABLE_NAME, "_id", values);
			if (rowId > 0) {
				contactUri = ContentUris.withAppendedId(
						MTDatabase.Connections.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(contactUri, null);
				return contactUri;
			}
		}
		else if (sUriMatcher.match(uri) == FAV) {
			rowId = db.insert(FAVORITES_TABLE_NAME, "_id", values);
			if (rowId > 0) {
				contactUri = ContentUris.withAppendedId(
						MTDatabase.Favorites.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(contactUri, null);
				return contactUri;
			}
		}
		else if (sUriMatcher.match(uri) == WTH) {
			rowId = db.insert(WEATHER_TABLE_NAME, "_id", values);
			if (rowId > 0) {
				contactUri = ContentUris.withAppendedId(
						MTDatabase.Weather.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(contactUri, null);
				return contactUri;
			}
		}
		// Reached when the insert failed or returned a row id that is not positive.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// A null where deletes every row of the table. The returned count is the one
		// SQLiteDatabase reports.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case TRAIN:
			count = db.delete(TRAINS_TABLE_NAME, where, whereArgs);
			break;
		case STN:
			count = db.delete(STATIONS_TABLE_NAME, where, whereArgs);
			break;
		case WPT:
			count = db.delete(WAYPOINTS_TABLE_NAME, where, whereArgs);
			break;
		case ROUTE:
			count = db.delete(ROUTES_TABLE_NAME, where, whereArgs);
			break;
		case RTTN:
			count = db.delete(ROUTE_TRAIN_TABLE_NAME, where, whereArgs);
			break;
		case SRV:
			count = db.delete(SERVICES_TABLE_NAME, where, whereArgs);
			break;
		case PNT:
			count = db.delete(POINTS_TABLE_NAME, where, whereArgs);
			break;
		case CONN:
			count = db.delete(CONNECTIONS_TABLE_NAME, where, whereArgs);
			break;
		case FAV:
			count = db.delete(FAVORITES_TABLE_NAME, where, whereArgs);
			break;
		case WTH:
			count = db.delete(WEATHER_TABLE_NAME, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the given uri are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		// Uses the same table dispatch as delete. Keys in values must name existing columns,
		// otherwise db.update raises an SQLite exception.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case TRAIN:
			count = db.update(TRAINS_TABLE_NAME, values, where, whereArgs);
			break;
		case STN:
			count = db.update(STATIONS_TABLE_NAME, values, where, whereArgs);
			break;
		case WPT:
			count = db.update(WAYPOINTS_TABLE_NAME, values, where, whereArgs);
			break;
		case ROUTE:
			count = db.update(ROUTES_TABLE_NAME, values, where, whereArgs);
			break;
		case RTTN:
			count = db.update(ROUTE_TRAIN_TABLE_NAME, values, where, whereArgs);
			break;
		case SRV:
			count = db.update(SERVICES_TABLE_NAME, values, where, whereArgs);
			break;
		case PNT:
			count = db.update(POINTS_TABLE_NAME, values, where, whereArgs);
			break;
		case CONN:
			count = db.update(CONNECTIONS_TABLE_NAME, values, where, whereArgs);
			break;
		case FAV:
			count = db.update(FAVORITES_TABLE_NAME, values, where, whereArgs);
			break;
		case WTH:
			count = db.update(WEATHER_TABLE_NAME, values, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// As with delete, the notification uses the request uri and fires whatever the row count
		// is.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	static {
		// Runs once when the class loads, before any provider instance exists, so the matcher and
		// maps are ready for the first call. Incoming URIs match only if they use this exact
		// authority string.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", TRAINS_TABLE_NAME, TRAIN);
		// "#" matches one path segment made of digits, which yields the _ID codes.
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", TRAINS_TABLE_NAME + "/#", TRAIN_ID);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", STATIONS_TABLE_NAME, STN);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", STATIONS_TABLE_NAME + "/#", STN_ID);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", WAYPOINTS_TABLE_NAME, WPT);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", WAYPOINTS_TABLE_NAME + "/#", WPT_ID);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", ROUTES_TABLE_NAME, ROUTE);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", ROUTES_TABLE_NAME + "/#", ROUTE_ID);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", ROUTE_TRAIN_TABLE_NAME, RTTN);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", ROUTE_TRAIN_TABLE_NAME + "/#", RTTN_ID);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", SERVICES_TABLE_NAME, SRV);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", SERVICES_TABLE_NAME + "/#", SRV_ID);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", POINTS_TABLE_NAME, PNT);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", POINTS_TABLE_NAME + "/#", PNT_ID);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", CONNECTIONS_TABLE_NAME, CONN);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", CONNECTIONS_TABLE_NAME + "/#", CONN_ID);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", FAVORITES_TABLE_NAME, FAV);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", FAVORITES_TABLE_NAME + "/#", FAV_ID);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", WEATHER_TABLE_NAME, WTH);
		sUriMatcher.addURI("ro.lanteno.trenuri.db.MTDatabase", WEATHER_TABLE_NAME + "/#", WTH_ID);

		// Keys are the column names clients may request; values are the SQL expressions
		// substituted for them, which here are always the same column names.
		sTrainsProjectionMap = new HashMap<String, String>();
		sTrainsProjectionMap.put("id", "id");
		sTrainsProjectionMap.put("rank", "rank");
		sTrainsProjectionMap.put("services", "services");
		sTrainsProjectionMap.put("configuration", "configuration");
		sTrainsProjectionMap.put("complete", "complete");
		sTrainsProjectionMap.put("owner", "owner");
		sTrainsProjectionMap.put("owner_image", "owner_image");

		sStationsProjectionMap = new HashMap<String, String>();
		sStationsProjectionMap.put("id", "id");
		sStationsProjectionMap.put("name", "name");
		sStationsProjectionMap.put("lat", "lat");
		sStationsProjectionMap.put("long", "long");
		sStationsProjectionMap.put("large", "large");
		sStationsProjectionMap.put("complete", "complete");
		sStationsProjectionMap.put("owner", "owner");
		sStationsProjectionMap.put("owner_image", "owner_image");

		sWaypointsProjectionMap = new HashMap<String, String>();
		sWaypointsProjectionMap.put("_id", "_id");
		sWaypointsProjectionMap.put("train_no", "train_no");
		sWaypointsProjectionMap.put("station_id", "station_id");
		sWaypointsProjectionMap.put("arriving", "arriving");
		sWaypointsProjectionMap.put("stationing", "stationing");
		sWaypointsProjectionMap.put("departing", "departing");
		sWaypointsProjectionMap.put("distance", "distance");

		sRoutesProjectionMap = new HashMap<String, String>();
		sRoutesProjectionMap.put("_id", "_id");
		sRoutesProjectionMap.put("date", "date");
		sRoutesProjectionMap.put("price", "price");
		sRoutesProjectionMap.put("favorite", "favorite");
		sRoutesProjectionMap.put("from_station", "from_station");
		sRoutesProjectionMap.put("to_station", "to_station");
		sRoutesProjectionMap.put("via_station", "via_station");

		sRouteTrainProjectionMap = new HashMap<String, String>();
		sRouteTrainProjectionMap.put("_id", "_id");
		sRouteTrainProjectionMap.put("route_id", "route_id");
		sRouteTrainProjectionMap.put("train_no", "train_no");
		sRouteTrainProjectionMap.put("from_station", "from_station");
		sRouteTrainProjectionMap.put("to_station", "to_station");
		sRouteTrainProjectionMap.put("route_index", "route_index");

		sServicesProjectionMap = new HashMap<String, String>();
		sServicesProjectionMap.put("_id", "_id");
		sServicesProjectionMap.put("name", "name");
		sServicesProjectionMap.put("img", "img");

		sPointsProjectionMap = new HashMap<String, String>();
		sPointsProjectionMap.put("_id", "_id");
		sPointsProjectionMap.put("lat", "lat");
		sPointsProjectionMap.put("long", "long");

		sConnectionsProjectionMap = new HashMap<String, String>();
		sConnectionsProjectionMap.put("_id", "_id");
		sConnectionsProjectionMap.put("from_station", "from_station");
		sConnectionsProjectionMap.put("to_station", "to_station");
		sConnectionsProjectionMap.put("point_id", "point_id");
		sConnectionsProjectionMap.put("point_index", "point_index");
		
		sFavoritesProjectionMap = new HashMap<String, String>();
		sFavoritesProjectionMap.put("_id", "_id");
		sFavoritesProjectionMap.put("type", "type");
		sFavoritesProjectionMap.put("name", "name");
		sFavoritesProjectionMap.put("id1", "id1");
		sFavoritesProjectionMap.put("id2", "id2");
		sFavoritesProjectionMap.put("id3", "id3");
		
		sWeatherProjectionMap = new HashMap<String, String>();
		sWeatherProjectionMap.put("_id", "_id");
		sWeatherProjectionMap.put("station_id", "station_id");
		sWeatherProjectionMap.put("date", "date");
		sWeatherProjectionMap.put("low", "low");
		sWeatherProjectionMap.put("high", "high");
		sWeatherProjectionMap.put("image", "image");
	}

}
