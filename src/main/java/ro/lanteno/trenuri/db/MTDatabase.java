/*
 * Names the content provider's tables and columns as constants, so the model classes can build
 * queries and inserts without spelling out table or column names. The ten nested classes each give
 * one table's column names, its content URI (the shared authority plus one path segment), the
 * directory and single-item MIME types, and a default ORDER BY string. getIndex turns the URI
 * returned by an insert back into the new row's id.
 */
package ro.lanteno.trenuri.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MTDatabase {
	
	/**
	 * Every CONTENT_URI below is built from this value, so it must match the authority the
	 * provider is registered under, or no URI will resolve.
	 */
	public static final String AUTHORITY = "ro.lanteno.trenuri.db.MTDatabase";
	
	/**
	 * Station rows use their own "id" column as the key rather than the "_id" inherited from
	 * BaseColumns.
	 */
	public static final class Stations implements BaseColumns {
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String OWNER = "owner";
		public static final String OWNER_IMAGE = "owner_image";
		public static final String LAT = "lat";
		public static final String LONG = "long";
		public static final String COMPLETE = "complete";
		public static final String LARGE = "large";
		/**
		 * The URI is parsed once, when the class is first loaded, and shared by every caller.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/stations");
		/**
		 * The "dir" type describes a set of rows and the "item" type describes one row; every
		 * table below follows this pattern.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mersultrenurilor.stations";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mersultrenurilor.stations";
		/**
		 * Sort strings name columns literally, so renaming a column constant does not update the
		 * matching sort order.
		 */
		public static final String DEFAULT_SORT_ORDER = "name ASC";
	}

	public static final class Trains implements BaseColumns {
		/**
		 * NO is the train number, stored in the "id" column; with "id DESC" as the default order,
		 * higher numbers come first.
		 */
		public static final String NO = "id";
		public static final String RANK = "rank";
		public static final String OWNER = "owner";
		public static final String OWNER_IMAGE = "owner_image";
		public static final String SERVICES = "services";
		public static final String CONFIGURATION = "configuration";
		public static final String COMPLETE = "complete";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/trains");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mersultrenurilor.trains";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mersultrenurilor.trains";
		public static final String DEFAULT_SORT_ORDER = "id DESC";
	}

	/**
	 * The classes from here on redeclare _ID with the same "_id" value that BaseColumns already
	 * supplies.
	 */
	public static final class Waypoints implements BaseColumns {
		public static final String _ID = "_id";
		public static final String STATION_ID = "station_id";
		public static final String TRAIN_NO = "train_no";
		public static final String STATIONING = "stationing";
		public static final String DISTANCE = "distance";
		public static final String ARRIVING = "arriving";
		public static final String DEPARTING = "departing";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/waypoints");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mersultrenurilor.waypoints";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mersultrenurilor.waypoints";
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}

	/**
	 * Services are keyed in practice by their img value, which Service.get and Service.save match
	 * on.
	 */
	public static final class Services implements BaseColumns {
		public static final String NAME = "name";
		public static final String IMG = "img";
		public static final String _ID = "_id";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/services");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mersultrenurilor.services";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mersultrenurilor.services";
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}

	/**
	 * STATION ties a weather row to a station through the "station_id" column.
	 */
	public static final class Weather implements BaseColumns {
		public static final String DATE = "date";
		public static final String HIGH = "high";
		public static final String LOW = "low";
		public static final String IMAGE = "image";
		public static final String _ID = "_id";
		public static final String STATION = "station_id";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/weather");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mersultrenurilor.weather";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mersultrenurilor.weather";
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}

	public static final class Points implements BaseColumns {
		public static final String LAT = "lat";
		public static final String LONG = "long";
		public static final String _ID = "_id";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/points");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mersultrenurilor.points";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mersultrenurilor.points";
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}

	/**
	 * Connections store one row per point of the line between two stations, not one row per
	 * connection.
	 */
	public static final class Connections implements BaseColumns {
		public static final String FROM = "from_station";
		public static final String TO = "to_station";
		public static final String POINT_ID = "point_id";
		/**
		 * ORDER is the point's position along the connection, counting from 0.
		 */
		public static final String ORDER = "point_index";
		public static final String _ID = "_id";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/connections");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mersultrenurilor.connections";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mersultrenurilor.connections";
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}

	/**
	 * The path segment is "route_train" (singular), unlike the class name.
	 */
	public static final class RouteTrains implements BaseColumns {
		public static final String ROUTE_ID = "route_id";
		public static final String FROM = "from_station";
		public static final String TO = "to_station";
		public static final String TRAIN_NO = "train_no";
		/**
		 * ORDER is the leg's position in its route; the default sort is by _id, not by this
		 * column.
		 */
		public static final String ORDER = "route_index";
		public static final String _ID = "_id";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/route_train");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mersultrenurilor.route_train";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mersultrenurilor.route_train";
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}

	/**
	 * Routes sort newest row id first, so recently saved routes come before older ones.
	 */
	public static final class Routes implements BaseColumns {
		public static final String FROM = "from_station";
		public static final String TO = "to_station";
		public static final String VIA = "via_station";
		public static final String DATE = "date";
		public static final String PRICE = "price";
		/**
		 * FAVORITE is read back as an int, and only the value 1 counts as a favorite.
		 */
		public static final String FAVORITE = "favorite";
		public static final String _ID = "_id";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/routes");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mersultrenurilor.routes";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mersultrenurilor.routes";
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
	}

	public static final class Favorites implements BaseColumns {
		public static final String TYPE = "type";
		public static final String ID1 = "id1";
		public static final String ID2 = "id2";
		public static final String ID3 = "id3";
		public static final String NAME = "name";
		public static final String _ID = "_id";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/favorites");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mersultrenurilor.favorites";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mersultrenurilor.favorites";
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}

	/**
	 * Returns the last path segment, which for an inserted row is its id; callers parse it with
	 * Integer.parseInt, so a non-numeric segment throws NumberFormatException.
	 */
	public static String getIndex(Uri uri) {
		String[] paths = uri.getPath().split("/");
		return paths[paths.length - 1];
	}

}
