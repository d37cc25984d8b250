/*
 * Shows one stored route: onResume reads a "route_id" extra, loads the Route through the content
 * resolver, and fills in the ticket price, a list of the route's trains, a favorite toggle and a
 * title. getRouteTrainsList turns each train into a map of display values, and
 * RouteTrainsListBinder turns those values into a button, an image, texts and a services grid.
 * Tapping a row or its selector button opens that train for the route's date. The options menu
 * opens other screens or searches the reverse journey. The route field is shared by the listeners,
 * the binder and the menu, so they rely on it being loaded first.
 */
package ro.lanteno.trenuri;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import ro.lanteno.trenuri.o.Route;
import ro.lanteno.trenuri.o.RouteTrain;

public class ActivityRoute extends Activity 
{
	/**
	 * Reset on every resume; 0 means no id was passed in the extras.
	 */
	int routeId = 0;
	/**
	 * Stays set across resumes once loaded, so a later resume without an id keeps showing the same
	 * route.
	 */
	private Route route = null;

	Resources res = null;
	SharedPreferences settings = null;
	
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        setContentView(R.layout.route);
        res = getResources();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        Intent i = getIntent();
        Bundle b = i.getExtras();
        
        // Cleared first so an id read on an earlier resume is not reused.
        routeId = 0;
        if (b != null)
        	routeId = b.getInt("route_id", 0);
        
        // The toast appears only when there is no id and nothing was loaded before; with no extras
        // but a loaded route, nothing is redrawn and the existing views stay as they are.
        if (routeId == 0 && route == null)
        	Toast.makeText(this, R.string.unknown_route, Toast.LENGTH_SHORT).show();
        else if (b != null)
        {
        	// The id is taken off the intent so a later resume, such as returning from a train
        	// screen, does not read it again.
        	i.removeExtra("route_id");
        	
        	route = Route.get(getContentResolver(), routeId);
        	
        	TextView ticketPrice = (TextView) findViewById(R.id.route_detailed_ticket_price); 
        	// Cost and currency are joined with a space before going into the price string, e.g.
        	// cost 12 and currency "EUR" give "12 EUR".
        	ticketPrice.setText(String.format(res.getString(R.string.price), route.ticket.cost + " " + route.ticket.currency));
        	
        	// Each key feeds the view id at the same index, e.g. "rank" feeds the type image and
        	// "services" feeds the grid; RouteTrainsListBinder binds every one of these views.
        	SimpleAdapter adapter = new SimpleAdapter(	this, 
        												getRouteTrainsList(route),
        												R.layout.rt_detailed_item,
        												new String[] {"train_no", "rank", "id", "from_station", "distance", "departing", "arriving", "stationing", "services"},
        												new int[] {R.id.train_selector, R.id.route_detailed_train_type, R.id.route_detailed_train_no, R.id.route_detailed_train_route, R.id.route_detailed_distance, R.id.route_detailed_leaving, R.id.route_detailed_arriving, R.id.route_detailed_duration, R.id.route_detailed_services_list});
        	adapter.setViewBinder(new RouteTrainsListBinder());
        	
        	ListView list = (ListView) findViewById(R.id.route_item_detailed_list);
        	list.setAdapter(adapter);
        	list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        	{
        	    @Override
        	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
        	    {
        	    	// The position can index route.trains directly because the adapter rows were
        	    	// built from this same list in the same order.
        	    	RouteTrain rt = route.trains.get(position);

            		Intent i = new Intent(ActivityRoute.this, ActivityTrain.class);
            		i.putExtra("train_no", rt.train.no);
            		i.putExtra("date", route.date);
            		startActivity(i);
        	    }
        	});   
        	
        	final Button fav = (Button) findViewById(R.id.make_favorite);
        	// The background is set only for favorites; otherwise the button keeps its layout
        	// default.
        	if (route.favorite)
        		fav.setBackgroundResource(R.drawable.remove_calatorie_v);
        	fav.setOnClickListener(new View.OnClickListener() 
    		{
    			@Override
    			public void onClick(View v) 
    			{
    				// The toggle is saved before the alert is added or removed, so the stored flag
    				// matches what the button shows.
    				route.favorite = !route.favorite;
    				route.update(getContentResolver());
    				
    				if (route.favorite)
    				{
    					fav.setBackgroundResource(R.drawable.remove_calatorie_v);
        	        	Toast.makeText(ActivityRoute.this, R.string.route_saved, Toast.LENGTH_SHORT).show();

    		        	route.addAlert(ActivityRoute.this);
    				}
    				else
    				{
    					fav.setBackgroundResource(R.drawable.add_calatorie_v);
        	        	Toast.makeText(ActivityRoute.this, R.string.route_unsaved, Toast.LENGTH_SHORT).show();

    		        	route.removeAlert(ActivityRoute.this);
    				}
    			}
    		});
        	
        	// The title runs from the first train's departure station to the last train's arrival
        	// station; get(0) throws if the route has no trains.
        	final String title = route.trains.get(0).from.name + " - " + route.trains.get(route.trains.size() - 1).to.name;
        	TextView tv = (TextView) findViewById(R.id.route_name);
        	tv.setText(title);
        }
    }
    
    /**
     * Builds one map per train, in route order. "distance" comes from the train's last waypoint,
     * so it is the whole train's distance, not just this leg. "stationing" is the arrival time
     * minus the leave time, computed by MTUtils.subtractTimes.
     */
    private ArrayList<HashMap<String, Object>> getRouteTrainsList(Route p)
    {
    	ArrayList<HashMap<String, Object>> routeTrainsList = new ArrayList<HashMap<String,Object>>();
    	
    	for (RouteTrain t : p.trains)
    	{
        	HashMap<String, Object> routeTrain = new HashMap<String, Object>();
        	
        	routeTrain.put("train_no", t.train.no);
        	routeTrain.put("rank", t.train.rank);
        	// The full rank name is upper-cased and followed by the train number, with a space
        	// between them.
        	routeTrain.put("id", MTUtils.getLongTrainRank(t.train.rank).toUpperCase() + " " + t.train.no);
        	routeTrain.put("from_station", t.from.name + " - " + t.to.name);
        	routeTrain.put("distance", t.train.waypoints.get(t.train.waypoints.size() - 1).distance + " km");
        	routeTrain.put("departing", t.getLeaveTime());
        	routeTrain.put("arriving", t.getArrivalTime());
        	routeTrain.put("stationing", MTUtils.subtractTimes(t.getArrivalTime(), t.getLeaveTime()));
        	routeTrain.put("services", t.train.getServices());
        	
        	routeTrainsList.add(routeTrain);
    	}
    	
    	return routeTrainsList;
    }
    
	protected static final int MENU_SEARCH = 1;
	protected static final int MENU_JOURNEYS = 2;
	protected static final int MENU_SETTINGS = 3;
	protected static final int MENU_TRAIN = 4;
	protected static final int MENU_WIKI = 5;
	protected static final int MENU_RETOUR = 6;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The fourth argument sets display order, from 0 for retour to 5 for wiki; the first three
		// items are in group 0 and the rest in group 1.
		menu.add(0, MENU_RETOUR, 0, R.string.retour).setIcon(R.drawable.menu_retur);
    	menu.add(0, MENU_SEARCH, 1, R.string.menu_new_search).setIcon(R.drawable.search_icon);
    	menu.add(0, MENU_TRAIN, 2, R.string.menu_train).setIcon(R.drawable.train_icon);
    	menu.add(1, MENU_JOURNEYS, 3, R.string.menu_journeys).setIcon(R.drawable.calatorii_icon);
    	menu.add(1, MENU_SETTINGS, 4, R.string.menu_settings).setIcon(R.drawable.settings_icon);
		menu.add(1, MENU_WIKI, 5, R.string.menu_wiki).setIcon(R.drawable.wiki_icon);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
    	switch (item.getItemId())
    	{
	    	case MENU_SEARCH:
	    		startActivity(new Intent(this, ActivitySearch.class));
	    		// Only a new search finishes this screen, so Back will not return here; the other
	    		// entries keep it on the stack.
	    		finish();
	    		break;
    	
    		case MENU_JOURNEYS:
    			Intent i = new Intent(this, ActivityRoutes.class);
    			
    			// The "favorites" flag asks the routes screen to list saved journeys.
    			i.putExtra("favorites", true);
    			
        		startActivity(i);
    			break;
	    		
	    	case MENU_SETTINGS:
	    		startActivity(new Intent(this, ActivitySettings.class));
	    		break;
	    		
	    	case MENU_TRAIN:
	    		startActivity(new Intent(this, ActivityTrain.class));
	    		break;
	    		
	    	case MENU_WIKI:
	    		startActivity(new Intent(this, ActivityWiki.class));
	    		break;
	    		
	    	case MENU_RETOUR:
	    		// Without a loaded route there are no ends to swap.
	    		if (route == null)
	    			break;
	    		Intent in = new Intent(this, ActivityRoutes.class);
	    		
	    		// The ends are swapped: the last train's arrival station becomes the start and the
	    		// first train's departure station becomes the end, on the same date, with 0
	    		// connections and full-day time windows.
	    		in.putExtra("from", route.trains.get(route.trains.size() - 1).to.id);
	    		in.putExtra("to", route.trains.get(0).from.id);
	    		in.putExtra("date", route.date);
	    		in.putExtra("connections", 0);
	    		in.putExtra("leaving_start", "00:00");
	    		in.putExtra("leaving_end", "23:59");
	    		in.putExtra("arriving_start", "00:00");
	    		in.putExtra("arriving_end", "23:59");
	    		
	    		startActivity(in);
	    		break;
    	}
    	
    	// Returns true for every item, including ids this switch does not handle.
    	return true;
	}
	
	/**
	 * Returns true for each view id it binds, so SimpleAdapter skips its own binding. For any
	 * other id it returns false.
	 */
	public class RouteTrainsListBinder implements SimpleAdapter.ViewBinder
	{	
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) 
		{	
			boolean ret = false;
			TextView tv = null;

			switch(view.getId())
			{
				case R.id.train_selector:
					// data is the "train_no" Integer; each bind sets a new listener that captures
					// this number, replacing any listener left on a reused row view.
					final int trainNo = (Integer) data;
					
					Button b = (Button) view;
					b.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
		            		Intent i = new Intent(ActivityRoute.this, ActivityTrain.class);
		            		i.putExtra("train_no", trainNo);
		            		i.putExtra("date", route.date);
		            		startActivity(i);
						}
					});
					
					ret = true;
					break;
					
				case R.id.route_detailed_train_type:
					ImageView im = (ImageView) view;
					String type = (String) data;
					
					im.setImageResource(MTUtils.getTrainRankImageResourceId(type));
					ret = true;
					break;
					
				case R.id.route_detailed_distance:
					tv = (TextView) view;
					// The distance text, e.g. "123 km", is put into the distance string and parsed
					// as HTML.
					tv.setText(Html.fromHtml(String.format(res.getString(R.string.distance), (String) data)));

					ret = true;
					break;
					
				case R.id.route_detailed_train_no:
				case R.id.route_detailed_train_route:
				case R.id.route_detailed_leaving:
				case R.id.route_detailed_arriving:
				case R.id.route_detailed_duration:
					tv = (TextView) view;
					tv.setText((String) data);
					
					ret = true;
					break;
					
				case R.id.route_detailed_services_list:
					GridView gv = (GridView) view;
					
					gv.setAdapter(new ServiceImageAdapter(ActivityRoute.this, (String) data));
    				// The grid is made non-focusable so it does not take focus from the row, which
    				// would block the list's item click.
    				gv.setFocusable(false);
					
					ret = true;
					break;
			}
			
			return ret;
		}
	}
}
