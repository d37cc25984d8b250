/*
 * Shows a list of train journeys, either fresh search results or the user's saved journeys, and
 * lets the user open, save or unsave them. On a first resume, showing the progress dialog makes
 * onCreateDialog start a background thread. That thread runs doSearch, which fills routes and the
 * station ids, then posts a "quit" message to the handler. The handler closes the dialog on the UI
 * thread and calls populateList. populateList and refreshList turn routes into adapter rows drawn
 * by RoutesListBinder, and the context menu handlers change that same routes list.
 */
package ro.lanteno.trenuri;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import ro.lanteno.trenuri.db.MTDatabase;
import ro.lanteno.trenuri.o.Route;
import ro.lanteno.trenuri.o.RouteTrain;
import ro.lanteno.trenuri.o.Station;
import ro.lanteno.trenuri.o.Train;
import ro.lanteno.trenuri.parser.DataCollector;

public class ActivityRoutes extends Activity {
	/**
	 * Id shared by showDialog, onCreateDialog and removeDialog for the search spinner.
	 */
	public final static int PROGRESS_DIALOG=0;
	// Menu constants
	public final static int MENU_SEARCH=1;
	public final static int MENU_JOURNEYS=2;
	public final static int MENU_SETTINGS=3;
	public final static int MENU_TRAIN=4;
	public final static int MENU_WIKI=5;
	
	/**
	 * Item ids for the list's long-press menu, read back in onContextItemSelected.
	 */
	protected final static int CONTEXTMENU_ADD_JOURNEY=0;
	protected final static int CONTEXTMENU_DELETE_JOURNEY=1;
	protected final static int CONTEXTMENU_DELETE_ALL=2;
	
	Resources res=null;
	/**
	 * Routes on screen, in adapter order; positions from item clicks and context menus index into
	 * it, so it must stay the list the adapter was last built from.
	 */
	ArrayList<Route> routes=null;
	boolean ok=false;
	boolean favorites=false;
	boolean isRetour=false;
	/**
	 * Station ids of the last search, set in doSearch and used by populateList for the header; a
	 * via id of 0 means no via station.
	 */
	int stationFrom=0,stationTo=0,stationVia=0;
	
	ListView list=null;
	ProgressDialog progressDialog;
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch views,
	 * which the search thread must not.
	 */
	final Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b=msg.getData();
			// Only "quit" is ever sent; removeDialog discards the dialog so that a later
			// showDialog builds a new one and starts a new search thread.
			if(b.getString("message").equals("quit")) {
				progressDialog.dismiss();
				removeDialog(PROGRESS_DIALOG);
				populateList();
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routes);
        res=getResources();
        
        list=(ListView)findViewById(R.id.routes_list);
    }
    
	@Override
    protected void onResume() {
		super.onResume();
		
		Intent i = getIntent();
        Bundle b=i.getExtras();
        // The "searched" flag is written back into this activity's intent, so later resumes, such
        // as returning from a route, don't search again; only a value of 0 starts the dialog and
        // the search.
        int searched=b.getInt("searched",0);
        favorites=b.getBoolean("favorites",false);
        if(searched==0) {
        	Log.i("ActivityRoutes","New search");
        	// Showing the dialog is what starts the search, from inside onCreateDialog.
        	showDialog(PROGRESS_DIALOG);
        	i.putExtra("searched",1);
        } else {
        	Log.i("ActivityRoutes","Displaying old search");
        }
    }
	
    /**
     * Runs on the background search thread; fills routes either from saved favorites or from a
     * remote search whose results are first stored through the content resolver.
     */
    private void doSearch() {
    	if(favorites) {
    		Route[] favoriteRoutes=Route.getFavorites(getContentResolver());
    		routes=new ArrayList<Route>();
    		// getFavorites may give null; routes then stays empty and populateList shows the
    		// no-result view.
    		if(favoriteRoutes!=null)
	    		for(int i=0;i<favoriteRoutes.length;i++) {
	    			routes.add(favoriteRoutes[i]);
	    		}
    		ok=true;
    	} else {    	
	    	Intent i = getIntent();
	    	Bundle b=i.getExtras();
	    	// via defaults to 0 when the caller gave none.
	    	int from=b.getInt("from"),to=b.getInt("to"),via=b.getInt("via",0);
	    	String date=b.getString("date");
	    	long connections=b.getLong("connections");
	    	String leavingStart=b.getString("leaving_start");
	    	String leavingEnd=b.getString("leaving_end");
	    	String arrivingStart=b.getString("arriving_start");
	    	String arrivingEnd=b.getString("arriving_end");
	    	
	    	stationFrom=from;
	    	stationTo=to;
	    	stationVia=via;
	    	
	    	SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
	    	// Unset preferences default to type 0, class 2 and reservation 0; Integer.parseInt
	    	// throws NumberFormatException on a stored value that is not a number.
	    	String ticketTypeValue=settings.getString("ticket_type","0");
	    	
	    	int ticketType=Integer.parseInt(ticketTypeValue);
	    	int ticketClass=Integer.parseInt(settings.getString("ticket_class","2"));
	    	int ticketReservation=Integer.parseInt(settings.getString("ticket_reservation","0"));
	    	
	    	MTApi api=new MTApi(this);
	    	String url=MTApi.getSearchAddress(from,to,via,date,(int)connections,leavingStart,leavingEnd,arrivingStart,arrivingEnd,ticketType,ticketClass,ticketReservation);
	    	
	    	Log.i("Route Search Query",url);
	    	
	    	DataCollector collector=api.getData(url);
	    	Log.i("MTParser","Parsing was ok");
	    	
	    	// A failed search ends on the no-result view; the toast goes through the UI thread,
	    	// since this runs on the search thread.
	    	routes=new ArrayList<Route>();
	    	if(collector==null||collector.errorCode!=0) {
	    		// A null collector is reported as error code -1, formatted into the search_error
	    		// text.
	    		final int errorCode=collector==null?-1:collector.errorCode;
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				Toast.makeText(ActivityRoutes.this,String.format(getString(R.string.search_error),errorCode),Toast.LENGTH_SHORT).show();
	    			}
	    		});
	    	}
	    	else {
	    		Log.i("doSearch","Saving data");
	    		// Trains and stations are saved before the routes that refer to them.
	    		for(Train t: collector.trains)
	    			t.save(getContentResolver());
	    		for(Station t: collector.stations)
	    			t.save(getContentResolver());
    		
	    		
	    		// The unsaved routes of the last search make room for this one's; saved journeys stay.
	    		getContentResolver().delete(MTDatabase.Routes.CONTENT_URI,MTDatabase.Routes.FAVORITE+"==0",null);
	    		for(Route t: collector.routes) {
	    			// Each route is stamped with the searched date, which the retour button later
	    			// reuses.
	    			t.date=date;
	    			t.save(getContentResolver());
	    		}
	    		// routes now refers to the collector's own list, so later removals from routes act
	    		// on it.
	    		routes=collector.routes;
	    		ok=true;
	    	}
    	}
    }
    
    /**
     * Runs on the UI thread once the search thread is done; sets the header, then shows either the
     * no-result text or the filled list.
     */
    private void populateList() {
    	TextView tv=(TextView)findViewById(R.id.routes_title);
    	if(favorites) {
    		tv.setText(R.string.favorites_results);
    		tv=(TextView)findViewById(R.id.routes_route);
    		tv.setText("");
    	} else {
	    	tv.setText(R.string.search_results);
	    	tv=(TextView)findViewById(R.id.routes_route);
	    	StringBuilder sb=new StringBuilder();
	    	sb.append(Station.get(getContentResolver(),stationFrom).name).append(" - ").append(Station.get(getContentResolver(),stationTo).name);
	    	if(stationVia>0) {
	    		sb.append(" via ").append(Station.get(getContentResolver(),stationVia).name);
	    	}
	    	tv.setText(sb.toString());
			
	    	SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
	    	// The default "a" here, unlike "0" in doSearch, tells apart a ticket type never set:
	    	// the search then ran with type 0 and the user is asked to change settings.
	    	String ticketTypeValue=settings.getString("ticket_type","a");
	    	
	    	if(ticketTypeValue.equals("a"))
	    		Toast.makeText(this,R.string.change_settings,Toast.LENGTH_LONG).show();
    	} 
	    tv=(TextView)findViewById(R.id.no_result);
    	// With no routes the list is hidden, and no item, context menu or retour listeners are set
    	// up.
    	if(routes.size()==0) {
    		tv.setVisibility(TextView.VISIBLE);
    		list.setVisibility(ListView.GONE);
    	} else {
    		tv.setVisibility(TextView.GONE);
    		list.setVisibility(ListView.VISIBLE);
    		refreshList();
	    	
	    	list.setClickable(true);
	    	list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	Intent i=new Intent(ActivityRoutes.this,ActivityRoute.class);        	
		        	// position indexes routes directly, since the adapter was built from that list
		        	// in the same order.
		        	i.putExtra("route_id",routes.get(position)._id);
		        	startActivity(i);
				}
			});
	    	list.setOnCreateContextMenuListener(this);
	    	
	    	Button retour=(Button)findViewById(R.id.retour_button);
	    	// Only search results make the retour button visible; in the favorites view its layout
	    	// visibility stays as it is.
	    	if(!favorites)
	    		retour.setVisibility(Button.VISIBLE);
	    	retour.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The return trip starts where the first route's last train arrives and ends
					// where its first train departs, on the same date, with connections 0 and
					// full-day time windows; finish closes this screen so the new search replaces
					// it.
					Route route=routes.get(0);
					Intent in=new Intent(ActivityRoutes.this,ActivityRoutes.class);
					in.putExtra("from",route.trains.get(route.trains.size()-1).to.id);
					in.putExtra("to",route.trains.get(0).from.id);
					in.putExtra("date",route.date);
					in.putExtra("connections",0);
					in.putExtra("leaving_start","00:00");
					in.putExtra("leaving_end","23:59");
					in.putExtra("arriving_start","00:00");
					in.putExtra("arriving_end","23:59");
					in.putExtra("retour",true);
					startActivity(in);
					finish();
				}
			});
    	}
    }
    
    /**
     * Rebuilt in full after every change to routes; the keys price, TRAINS and id fill the three
     * views of route_item, each drawn by RoutesListBinder.
     */
    private void refreshList() {
    	SimpleAdapter adapter=new SimpleAdapter(this,
        		getRoutesList(routes),
        		R.layout.route_item,
            	new String[] {"price","TRAINS","id"},
        		new int[] {R.id.route_ticket_price,R.id.route_trains_list,R.id.route_selector});
    	adapter.setViewBinder(new RoutesListBinder());
    	list.setAdapter(adapter);    	
    }
    
    private ArrayList<HashMap<String,Object>> getRoutesList(ArrayList<Route> inputRoutes) {
    	ArrayList<HashMap<String,Object>> routesList=new ArrayList<HashMap<String,Object>>();
    	
    	for(Route t: inputRoutes ) {
    		HashMap<String,Object> route=new HashMap<String,Object>();
    		// The currency is appended straight after the cost, with no space.
    		route.put("price",t.ticket.cost+t.ticket.currency);
    		route.put("TRAINS",t.trains);
    		// Boxed so that the binder's (Integer) cast gets the id back.
    		route.put("id",new Integer(t._id));
    	
    		routesList.add(route);
    	}
    	
    	return routesList;
    }
    
    /**
     * Builds one row map per train leg: rank, the leg's station names, the distance at the train's
     * last waypoint, and the leg's leave and arrival times.
     */
    private ArrayList<HashMap<String,Object>> getRouteTrainsList(ArrayList<RouteTrain> routeTrains) {
    	ArrayList<HashMap<String,Object>> routeTrainsList=new ArrayList<HashMap<String,Object>>();
    	
    	for(RouteTrain t: routeTrains ) {
    		HashMap<String,Object> routeTrain=new HashMap<String,Object>();
    		routeTrain.put("rank",t.train.rank);
    		routeTrain.put("from_station",t.from.name+" - "+t.to.name);
    		routeTrain.put("distance",t.train.waypoints.get(t.train.waypoints.size()-1).distance+" km");
    		routeTrain.put("arriving",t.getLeaveTime()+" - "+t.getArrivalTime());
    		
    		routeTrainsList.add(routeTrain);
    	}
    	
    	return routeTrainsList;
    }
    
    /**
     * Draws the three views of a row; returning true marks a view as handled, false lets
     * SimpleAdapter bind it the default way.
     */
    public class RoutesListBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean ret=true;
			switch(view.getId()) {
			case R.id.route_ticket_price:
				TextView tv=(TextView)view;
				tv.setText(String.format(res.getString(R.string.price),(String)data));
				break;
			case R.id.route_trains_list:
				LinearLayout lv=((LinearLayout)view);
				// A row view may be reused, so earlier train views are cleared before this route's
				// legs are added.
				lv.removeAllViews();
				for(RouteTrain t: (ArrayList<RouteTrain>)data) {
					View v=getLayoutInflater().inflate(R.layout.route_train_item,null);
					ImageView im=(ImageView)v.findViewById(R.id.route_train_type);
					im.setImageResource(MTUtils.getTrainRankImageResourceId(t.train.rank));
					
					String routeName=t.from.name+" - "+t.to.name;
					// Names over 20 characters are cut to 20 plus "...", so a 25-character name
					// shows as 23 characters.
					if(routeName.length()>20)
						routeName=routeName.substring(0,20)+"...";
					TextView tv1=(TextView)v.findViewById(R.id.route_train_route);
					tv1.setText(routeName);
					
					tv1=(TextView)v.findViewById(R.id.route_train_distance);
					// Distance comes from the train's last waypoint, so it covers the whole train
					// run, not just this leg.
					tv1.setText("Distanta: "+t.train.waypoints.get(t.train.waypoints.size()-1).distance+" km");
					
					tv1=(TextView)v.findViewById(R.id.route_train_hours);
					// Hours span the train's first waypoint departure to its last waypoint
					// arrival.
					tv1.setText(t.train.waypoints.get(0).departing+" - "+t.train.waypoints.get(t.train.waypoints.size()-1).arriving);
					
					GridView gv=(GridView)v.findViewById(R.id.route_train_services_list);
					gv.setAdapter(new ServiceImageAdapter(ActivityRoutes.this,t.train.getServices()));
					// Not focusable, so the grid inside a row does not take focus from the list
					// row.
					gv.setFocusable(false);
					
					lv.addView(v);
				}
				break;
			case R.id.route_selector:
				// getRoutesList stored the id as an Integer.
				final int routeId=(Integer)data;
				Button b=(Button)view;
				b.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i=new Intent(ActivityRoutes.this,ActivityRoute.class);
						i.putExtra("route_id",routeId);
						startActivity(i);
					}
				});
				break;
			default:
				ret=false;
			}
			return ret;
		}
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
    	// Only the routes list gets a menu; info.position indexes routes.
    	if(view==list) {
    		Route route=null;
    		try {
    			AdapterContextMenuInfo info=(AdapterContextMenuInfo)menuInfo;
    			route=routes.get(info.position);
    		} catch(ClassCastException e) {
    			Log.e("ActivityRoutes/onCreateContextMenu","bad menuInfo",e);
    			return;
    		}
    		
	    	menu.clearHeader();
	    	// Offers save or remove depending on the route's current favorite flag; remove-all is
	    	// offered only in the favorites view.
	    	if(!route.favorite)
	    		menu.add(0,CONTEXTMENU_ADD_JOURNEY,0,R.string.save_journey);
	    	else
	    		menu.add(0,CONTEXTMENU_DELETE_JOURNEY,0,R.string.remove_journey);
	    	if(favorites)
	    		menu.add(0,CONTEXTMENU_DELETE_ALL,1,R.string.remove_all_journeys);
    	}
	}
    
    @Override  
    public boolean onContextItemSelected(MenuItem item) {  
    	Route route=null;
    	
    	try {
    		AdapterContextMenuInfo menuInfo=(AdapterContextMenuInfo) item.getMenuInfo();
    		// Uses the same position mapping as onCreateContextMenu.
    		route=routes.get(menuInfo.position);
    	} catch (ClassCastException e) {
    		Log.e("ActivityRoutes/onContextItemSelected","bad menuInfo",e);
    		return false;
    	}
    	
    	switch (item.getItemId()) {
    	case CONTEXTMENU_ADD_JOURNEY:
    		route.favorite=true;
    		route.update(getContentResolver());
    		// Saving sets the flag, stores it and adds an alert; removing undoes all three.
    		route.addAlert(this);
    		Toast.makeText(this,R.string.route_saved,Toast.LENGTH_SHORT).show();
    		return true;
    	case CONTEXTMENU_DELETE_JOURNEY:
    		route.favorite=false;
    		route.update(getContentResolver());
    		route.removeAlert(this);
    		Toast.makeText(this,R.string.route_unsaved,Toast.LENGTH_SHORT).show();
    		// In the favorites view the unsaved route leaves the list; in search results it stays,
    		// now unsaved.
    		if(favorites) {
    			routes.remove(route);
    			refreshList();
    		}
    		return true;
    	case CONTEXTMENU_DELETE_ALL:
    		// In the favorites view routes holds every shown saved journey, so each one is unsaved
    		// and its alert removed.
    		if(favorites) {
    			for(Route t: routes) {
    				t.favorite=false;
    				t.update(getContentResolver());
    				t.removeAlert(this);
    			}
    			routes.clear();
    			refreshList();
    		}
    		Toast.makeText(this,R.string.route_unsaved_all,Toast.LENGTH_SHORT).show();
    		return true;
    	}
    	return false;
    }
    
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
    	// Group 0 holds search, journeys and settings, group 1 holds train and wiki; the third
    	// argument orders items within a group.
    	menu.add(0,MENU_SEARCH,0,R.string.menu_new_search).setIcon(R.drawable.search_icon);
    	menu.add(0,MENU_JOURNEYS,1,R.string.menu_journeys).setIcon(R.drawable.calatorii_icon);
    	menu.add(0,MENU_SETTINGS,2,R.string.menu_settings).setIcon(R.drawable.settings_icon);
    	menu.add(1,MENU_TRAIN,0,R.string.menu_train).setIcon(R.drawable.train_icon);
    	menu.add(1,MENU_WIKI,1,R.string.menu_wiki).setIcon(R.drawable.wiki_icon);
        return true;  
    }
    
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
    	Intent i;
        switch(item.getItemId()) {  
	        case MENU_SEARCH:
	        	i=new Intent(this,ActivitySearch.class);
	        	startActivity(i);
	        	// A new search replaces this screen; the other items open on top of it.
	        	finish();
	        	break;
	        case MENU_JOURNEYS:
	        	i=new Intent(this,ActivityRoutes.class);
	        	i.putExtra("favorites",true);
	        	startActivity(i);
	        	break;
	        case MENU_SETTINGS:
	        	i=new Intent(this,ActivitySettings.class);
	        	startActivity(i);
	        	break;
	        case MENU_TRAIN:
	        	i=new Intent(this,ActivityTrain.class);
	        	startActivity(i);
	        	break;
	        case MENU_WIKI:
	        	i=new Intent(this,ActivityWiki.class);
	        	startActivity(i);
	        	break;
        }  
        // Returns true for any item, including ids not handled above.
        return true;  
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		res=getResources();
		switch(id) {
		case PROGRESS_DIALOG:
			// Not cancelable, so the spinner stays until the handler dismisses it.
			progressDialog=new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(res.getString(R.string.search_journey));
			progressDialog.setCancelable(false);
			// Search runs in the background; the handler fills the list when done
			Thread t1=new Thread() {
				@Override
				public void run() {
					doSearch();
					Message msg=handler.obtainMessage();
					Bundle b=new Bundle();
					b.putString("message","quit");
					msg.setData(b);
					handler.sendMessage(msg);
				}
			};
	        t1.start();
			dialog=progressDialog;
			break;
		}
		return dialog;
	}

}
