/*
 * Shows the timetable of one train. The train number comes from the starting intent or from a
 * number dialog. The data is fetched through MTApi on a background thread, saved, and shown on a
 * details screen with route, times, distance, services and a table of stops. onResume decides once
 * per intent whether to search. startSearch shows either the number dialog or the progress dialog,
 * and building the progress dialog is what starts the worker thread running doSearch. The worker
 * posts a "quit" message to handler, which closes the dialog on the UI thread and calls
 * populateList to read the train, ok and date fields that doSearch wrote.
 */
package ro.lanteno.trenuri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import ro.lanteno.trenuri.o.Train;
import ro.lanteno.trenuri.o.Waypoint;
import ro.lanteno.trenuri.parser.DataCollector;

/**
 * Clasa ActivityTrain reprezinta activitatea prin care se afiseaza mersul unui tren.
 */
public class ActivityTrain extends Activity {

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; handler removes each
	 * dialog by the same id.
	 */
	public static final int PROGRESS_DIALOG = 0;
	public static final int TRAIN_DIALOG = 1;
	
	// 1: search
	// 2: routes
	// 3: settings
	// 4: train
	// 5: wiki
	public static final int MENU_SEARCH = Menu.FIRST, 
							 MENU_JOURNEYS = Menu.FIRST + 1,
							 MENU_SETTINGS = Menu.FIRST + 2,				 
							 MENU_TRAIN = Menu.FIRST + 3,
							 MENU_WIKI = Menu.FIRST + 4;
	
	/**
	 * Loaded in onCreate and loaded again in onCreateDialog.
	 */
	Resources res = null;
	Train train = null;
	/**
	 * Set true by doSearch only after a train with at least two waypoints was saved; populateList
	 * shows the details only when it is true.
	 */
	boolean ok = false;
	/**
	 * Filled by doSearch from the intent and passed on to the map screen.
	 */
	String date = null;
	/**
	 * The activity itself, used for the toast shown from the number dialog's click listener.
	 */
	Context ctx = null;
	TextView tv = null;  // no result
	ScrollView sv = null;	// details
	Button wiki = null, map = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.train);
        res = getResources(); 
        ctx = this;
    }
    
    protected void onResume(){
    	super.onResume();
    	// Views are looked up again on every resume, before any branch below uses them.
    	tv = (TextView) findViewById(R.id.no_result);
    	sv = (ScrollView) findViewById(R.id.train_details);
    	wiki = (Button) findViewById(R.id.go_wiki);
    	map = (Button) findViewById(R.id.go_map);
    	Intent i = getIntent();
    	Bundle extras = i.getExtras();
		int searched = 0;
		int trainNo = 0;
		if(extras != null){
			// Both extras default to 0 when missing; a 0 train number later makes startSearch ask
			// for one.
			searched = extras.getInt("searched", 0);
			trainNo = extras.getInt("train_no", 0);
		}
		// Cautarea se face o singura data pentru acest intent; la revenire
		// se pastreaza rezultatul afisat.
    	if(searched == 0){
    		// The flag is written into this activity's own intent before the checks, so a failed
    		// connectivity or service check is not retried on a later resume; the screen keeps
    		// showing the no-result text.
    		i.putExtra("searched", 1);
    		MTApi api = new MTApi(this);
    		// Device connectivity is checked first, then whether the web service answers; the
    		// search starts only when both pass.
    		if (!api.hasConnectivity()){
    			Toast.makeText(ActivityTrain.this, getText(R.string.no_connection), Toast.LENGTH_SHORT).show();
    			tv.setVisibility(View.VISIBLE);
    			sv.setVisibility(View.GONE);
    			wiki.setVisibility(View.GONE);
    			map.setVisibility(View.GONE);
    			
    		}
    		else if (!api.webserviceWorks()){
    			Toast.makeText(ActivityTrain.this, getText(R.string.no_service), Toast.LENGTH_SHORT).show();
    			tv.setVisibility(View.VISIBLE);
    			sv.setVisibility(View.GONE);
    			wiki.setVisibility(View.GONE);
    			map.setVisibility(View.GONE);
    		}
    		else{
    			// All four views are hidden while searching; populateList later makes either the
    			// details or the no-result text visible.
    			startSearch(trainNo);
    			tv.setVisibility(View.GONE);
    			sv.setVisibility(View.GONE);
    			wiki.setVisibility(View.GONE);
    			map.setVisibility(View.GONE);
    		}
    	}
    	else{
    		// The views keep whatever the checks or populateList last set.
    		Log.i("ActivityTrain", "Displaying old search");
    	}
    }
    
    /**
     * A zero number means no train is known yet, so it asks for one instead of searching.
     */
    private void startSearch(int trainNo){
    	// Daca trainNo == 0, se cere numarul trenului printr-un dialog,
    	// iar data cautarii devine data curenta
    	Intent i = getIntent();
    	Bundle extras = i.getExtras();
		if(trainNo != 0){
			// The extras are put back with setIntent so that doSearch, running later on another
			// thread, reads the same number and date through getIntent.
			extras.putInt("train_no", trainNo);
			i.putExtras(extras);
			setIntent(i);
			// Afiseaza dialogul de asteptare
			showDialog(PROGRESS_DIALOG);
		}
    	else{
    		Calendar calendar = Calendar.getInstance();
    		// Builds day/month/year without zero padding, and Calendar.MONTH counts from zero,
    		// hence the +1. The date is stored before the number dialog, so when handler calls
    		// this method again with the entered number the date is already in the intent.
    		String data = ""+ calendar.get(Calendar.DAY_OF_MONTH) + '/' + (calendar.get(Calendar.MONTH) + 1) + '/' + calendar.get(Calendar.YEAR);
    		extras.putString("date", data);
    		i.putExtras(extras);
    		setIntent(i);	
    		// The dialog's OK button sends the entered number to handler, which calls startSearch
    		// again.
    		showDialog(TRAIN_DIALOG);
    	}
    	
    }
    
    /**
     * Cauta trenul cu numarul si data din intent.
     * Seteaza variabilele date, train si ok daca s-a putut face cautarea;
     * daca nu s-au primit date, eroarea afisata are codul -1.
     */
    private void doSearch(){
    		// Runs on the worker thread started in onCreateDialog, so every toast here goes
    		// through runOnUiThread.
    		Intent i = getIntent();
    		Bundle extras = i.getExtras();
    		int trainNo = extras.getInt("train_no");
    		date = extras.getString("date");
    		
    		Log.w("int", ""+ trainNo);
    		Log.w("date", ""+ date);
    		
    		// The query URL is built from the train number and the date.
    		String url = MTApi.getTrainAddress(trainNo, date);
    		
    		Log.i("Train Search Query", url); // debug
    		
    		MTApi api = new MTApi(this);
    		
    		DataCollector result = api.getData(url);
        	
			Log.i("MTParser", "Parsing was ok"); // debug
    		
    		if(result != null){
    			// Error code 0 marks success; any other code is shown in the search_error toast.
    			if (result.errorCode == 0)
    			{
    				Log.i("doSearch", "Saving data");
    				
    				train = result.train;
    				if(train != null){
    					// With fewer than two waypoints the method returns with ok still false, so
    					// populateList shows the no-result text and no toast appears; populateList
    					// reads the first and last waypoints.
    					if(train.waypoints.size() <= 1)
    						return;
        				// The train is saved through the content resolver before ok is set.
        				train.save(getContentResolver());
    					ok = true;
    				}
    			}
    				
    			else {
    				// Copied into a final local so the anonymous Runnable can read it.
    				final int errorCode = result.errorCode;
    				this.runOnUiThread(new Runnable(){

    					public void run() {
    						Toast.makeText(ActivityTrain.this, String.format(ActivityTrain.this.getString(R.string.search_error),errorCode), Toast.LENGTH_SHORT).show();
    					}
    					
    				});
    			}
    		} else {
    			this.runOnUiThread(new Runnable(){

    				public void run() {
    					Toast.makeText(ActivityTrain.this, String.format(ActivityTrain.this.getString(R.string.search_error),-1), Toast.LENGTH_SHORT).show();
    				}
    				
    			});
    		}
    	
    }
    
    /**
     * Called on the UI thread by handler after the worker has finished, so train and ok already
     * hold doSearch's result.
     */
    private void populateList(){
    	if (ok) 
    	{ 			    				
    		// Asta a reusit!
    		// Facem vizibile toate chestiile.
    		sv.setVisibility(View.VISIBLE);
    		wiki.setVisibility(View.VISIBLE);
    		map.setVisibility(View.VISIBLE);
    		
			// Titlul listei: rangul, numarul si ruta trenului
			TextView tv = (TextView) findViewById(R.id.train_no_route);
			// Inside this branch a local tv shadows the no-result field, while the else branch
			// uses the field. The title is HTML built from train_title with the rank, number, and
			// first and last station names.
			tv.setText(Html.fromHtml(String.format(res.getString(R.string.train_title),
					MTUtils.getLongTrainRank(train.rank).toUpperCase(),train.no,
					train.waypoints.get(0).station.name,
					train.waypoints.get(train.waypoints.size()-1).station.name)));
			
    		ImageView iv = (ImageView) findViewById(R.id.train_detail_type);
    		iv.setImageResource(MTUtils.getTrainRankImageResourceId(train.rank));
    		
    		tv = (TextView) findViewById(R.id.train_detail_no);
    		tv.setText(MTUtils.getLongTrainRank(train.rank).toUpperCase()+" "+train.no);
    		
    		tv = (TextView) findViewById(R.id.train_detail_route);
    		tv.setText(train.waypoints.get(0).station.name+" - "+train.waypoints.get(train.waypoints.size()-1).station.name);
    		
    		tv = (TextView) findViewById(R.id.train_leaving);
    		tv.setText(train.waypoints.get(0).departing);
    		
    		tv = (TextView) findViewById(R.id.train_arriving);
    		tv.setText(train.waypoints.get(train.waypoints.size()-1).arriving);
    		    		
    		tv = (TextView) findViewById(R.id.train_duration);
    		// Duration is the last stop's arrival minus the first stop's departure, both taken as
    		// the strings the waypoints carry.
    		tv.setText(MTUtils.subtractTimes(
    				train.waypoints.get(train.waypoints.size()-1).arriving,
    				train.waypoints.get(0).departing));
    		
    		tv = (TextView) findViewById(R.id.train_distance);
    		// The distance shown is the last waypoint's distance, with the unit string appended.
    		tv.setText(Html.fromHtml(String.format(res.getString(R.string.distance),
    				train.waypoints.get(train.waypoints.size()-1).distance + " " + res.getString(R.string.distance_measurement))));
    		
    		// Use the GridView XML layout grid
    		GridView gv = (GridView) findViewById(R.id.train_services_list);

    		// Set the Adaptor to the GridView
            gv.setAdapter(new ServiceImageAdapter(ActivityTrain.this, train.getServices()));   		
            
            // Waypoint list    		
    		TableLayout tl = (TableLayout) this.findViewById(R.id.stations_table);
    		// Clearing first keeps rows from piling up if the list is filled again; the table gets
    		// a header, then each stop row followed by its own separator.
    		tl.removeAllViews();		
    		View v = getLayoutInflater().inflate(R.layout.waypoints_header, null); 
    		View separator = getLayoutInflater().inflate(R.layout.waypoint_separator, null);
    		tl.addView(v);
    		tl.addView(separator);
    		
    		for (Waypoint w : train.waypoints)
    			{
        			v = getLayoutInflater().inflate(R.layout.waypoint, null);
        			TextView tv1 = (TextView) v.findViewById(R.id.waypoint_station_name);
        			// A 20-character name is replaced just below by its first 14 characters plus
        			// "...", 17 characters in all.
        			tv1.setText(w.station.name);

        			// Numele lungi de statii se trunchiaza la 14 caractere
        			if(w.station.name.length() > 14)
        				tv1.setText(w.station.name.substring(0,14) + "...");
        				
        			tv1 = (TextView) v.findViewById(R.id.waypoint_arriving);
        			tv1.setText(w.arriving);
        			tv1 = (TextView) v.findViewById(R.id.waypoint_departing);
        			tv1.setText(w.departing);
        			tv1 = (TextView) v.findViewById(R.id.waypoint_distance);
        			tv1.setText(Integer.toString(w.distance));
        			            		        		
            		tl.addView(v);
        			separator = getLayoutInflater().inflate(R.layout.waypoint_separator, null);
            		tl.addView(separator);
            		
            		}
    		
    		// Map navigation
    		Button button = (Button) findViewById(R.id.go_map);

    		// The listeners read train and date when the button is clicked, not when the listener
    		// is set.
    		button.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View v) {
    				// Perform action on click
    				// GO GO GO ActivityMap
    				Intent i = new Intent(v.getContext(), ActivityMap.class);
    				// The map screen gets both the number and the date; the wiki screen below gets
    				// only the number.
    				i.putExtra("train_no", train.no);
    				i.putExtra("date", date);
    				startActivity(i);
    			}
    		});
    		
    		// Wikipedia navigation
    		button = (Button) findViewById(R.id.go_wiki);

    		button.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View v) {
    				// Perform action on click
    				// GO GO GO ActivityWiki
    				Intent i = new Intent(v.getContext(), ActivityWiki.class);
    				i.putExtra("train_no", train.no);
    				startActivity(i);
    			}
    		});    		
    	} 
        else
    	{ 			    				
    		// Here tv is the field, the no-result text.
    		tv.setVisibility(View.VISIBLE);
			sv.setVisibility(View.GONE);
			wiki.setVisibility(View.GONE);
			map.setVisibility(View.GONE);
    	}
    }

    /**
     * Kept in a field so handler can dismiss it once the worker finishes.
     */
    ProgressDialog progressDialog;
    /**
     * Android calls this only the first time an id is shown, or again after removeDialog, so a
     * search thread starts only when the progress dialog is built.
     */
    protected Dialog onCreateDialog(int id) {
     	AlertDialog alert = null;
     	res = getResources();
        switch(id) {
        case PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(res.getString(R.string.searching_train));
            // Not cancelable, so the user waits until the worker's "quit" message closes it.
            progressDialog.setCancelable(false);
            // thread that runs the search while the progress dialog is shown
            Thread th = new Thread() {
                public void run() {
                    doSearch();
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("message", "quit");
                    msg.setData(b);
                    // The message goes through handler to the UI thread, where populateList may
                    // touch the views.
                    handler.sendMessage(msg);
                }
            };
           th.start();
           alert = progressDialog;
               break;
        case TRAIN_DIALOG:
        	LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.wiki_alert, null);
            AlertDialog.Builder alertb = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.info_tren_dialog_title)
            .setView(textEntryView)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {
                    int trainNo;
                    // Expects the inflated wiki_alert root to be a LinearLayout whose second child
                    // is the number field.
                    EditText ed = (EditText) ((LinearLayout) textEntryView).getChildAt(1);
                    ed.setInputType(InputType.TYPE_CLASS_NUMBER);
                    try{
                        // Empty or non-numeric text throws and lands in the catch.
                        trainNo = Integer.parseInt(ed.getText().toString());
                    }catch(Exception e){
                         // Zero goes through the handler to startSearch(0), which shows the
                         // number dialog again.
                         trainNo = 0;
                         Toast.makeText(ctx, ctx.getString(R.string.wiki_invalid_train_no), Toast.LENGTH_SHORT).show();
                    }
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("message","trainNo");
                    b.putInt("trainNo", trainNo);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    }   
                })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            	public void onClick(DialogInterface dialog, int whichButton){
            		// Cancel closes the screen without searching.
            		ActivityTrain.this.finish();
            	}
            });

            alert = alertb.create();

               break;
        default:
        	break;
        }
        return alert;
    }

   /**
    * Created while the activity is constructed, so it uses the main thread's looper and handles
    * its messages on the UI thread. It receives "quit" from the search thread and "trainNo" from
    * the number dialog.
    */
   final Handler handler = new Handler() {
           public void handleMessage(Message msg) {
                  String message = msg.getData().getString("message");
                  if (message.equals("quit")) {
                      progressDialog.dismiss();
                      // Removing the dialog makes the next showDialog(PROGRESS_DIALOG) build it
                      // again, and building it is what starts a new search thread.
                      removeDialog(PROGRESS_DIALOG);
                      populateList();
                   }
                  if(message.equals("trainNo")){
                  	// Removing TRAIN_DIALOG makes the next request inflate a fresh dialog instead
                  	// of reusing this one.
                  	removeDialog(TRAIN_DIALOG);
                    int trainNo = msg.getData().getInt("trainNo");
                    startSearch(trainNo);
                  }
           }
    };
    
    public boolean onCreateOptionsMenu(Menu menu) {
		// Group 0 holds search, journeys and settings in orders 0 to 2; group 1 holds train and
		// wiki in orders 0 and 1.
		menu.add(0, MENU_SEARCH, 0, R.string.menu_new_search)
			.setIcon(R.drawable.search_icon);
		menu.add(0, MENU_JOURNEYS, 1, R.string.menu_journeys)
			.setIcon(R.drawable.calatorii_icon);
		menu.add(0, MENU_SETTINGS, 2, R.string.menu_settings)
			.setIcon(R.drawable.settings_icon);
		menu.add(1, MENU_TRAIN, 0, R.string.menu_train)
			.setIcon(R.drawable.train_icon);
		menu.add(1, MENU_WIKI, 1, R.string.menu_wiki)
			.setIcon(R.drawable.wiki_icon);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			startActivity(new Intent(this, ActivitySearch.class));
			// This screen finishes, so the new search replaces it.
			this.finish();
			break;
		case MENU_JOURNEYS:
			Intent i = new Intent(this, ActivityRoutes.class);
			i.putExtra("favorites", true);
			startActivity(i);
			break;
		case MENU_SETTINGS:
			startActivity(new Intent(this, ActivitySettings.class));
			break;
		case MENU_TRAIN:
			// Starts a new train screen with no extras, so once its connectivity checks pass it
			// asks for a number.
			startActivity(new Intent(this, ActivityTrain.class));
			break;
		case MENU_WIKI:
			startActivity(new Intent(this, ActivityWiki.class));
			break;
		}
		// Returns true for every item, including ids not matched above.
		return true;
	}
    
}
