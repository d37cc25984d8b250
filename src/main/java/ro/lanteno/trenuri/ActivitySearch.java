/*
 * Collects a train search: origin, destination and an optional via station (autocompleted from
 * station names read through a content provider), a date, four time-window fields and a
 * connections spinner. Touching the date or a time field opens a picker dialog, and one shared
 * time callback writes into whichever field mEditedField names. The search button checks
 * connectivity and the web service, turns each typed station name into an id with a provider
 * query, and starts ActivityRoutes with the ids and the raw field texts in a Bundle. The options
 * menu opens the app's other activities.
 */
package ro.lanteno.trenuri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import ro.lanteno.trenuri.db.MTDatabase;

public class ActivitySearch extends Activity {
	
	/**
	 * Consecutive item ids from Menu.FIRST, matched against the selected item in
	 * onOptionsItemSelected.
	 */
	public static final int MENU_SEARCH = Menu.FIRST;
    public static final int MENU_JOURNEYS = Menu.FIRST + 1;
    public static final int MENU_SETTINGS = Menu.FIRST + 2;
    public static final int MENU_TRAIN = Menu.FIRST + 3;
    public static final int MENU_WIKI = Menu.FIRST + 4;
    
	private AutoCompleteTextView fromField;
	private AutoCompleteTextView toField;
	private AutoCompleteTextView viaField;
	private EditText dateField;
	private EditText leavingStartField;
	private EditText leavingEndField;
	private EditText arrivingStartField;
	private EditText arrivingEndField;
	private Spinner connectionsField;
	
	/**
	 * Picked date, with mMonth zero-based as Calendar returns it, so updateDate adds 1 before
	 * showing it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Never set in onCreate, so they start at 0; all four time fields share them, so they hold the
	 * last time picked in any of them.
	 */
	private int mHour;
	private int mMinute;
	
	/**
	 * Keys for showDialog; the four time ids also serve as values of mEditedField.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int LEAVING_START_DIALOG_ID = 1;
	private static final int LEAVING_END_DIALOG_ID = 2;
	private static final int ARRIVING_START_DIALOG_ID = 3;
	private static final int ARRIVING_END_DIALOG_ID = 4;
	
	/**
	 * Time field that the next onTimeSet result goes to; 0 matches no case in updateTime, so
	 * nothing would be written.
	 */
	private int mEditedField = 0;
	
	/**
	 * Replaced by loadStations on each onCreate; the autocomplete adapter wraps whatever array is
	 * here when createListeners runs.
	 */
	private static String[] stations = new String[1];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.search);
	    
	    // Must come before createListeners, because the adapter is built from the stations array
	    // at that moment.
	    loadStations();
	    
	    //define vars
	    fromField = (AutoCompleteTextView) findViewById(R.id.from_field);
	    toField = (AutoCompleteTextView) findViewById(R.id.to_field);
	    viaField = (AutoCompleteTextView) findViewById(R.id.via_field);
	    dateField = (EditText) findViewById(R.id.date_field);
	    leavingStartField = (EditText) findViewById(R.id.leaving_start_field);
	    leavingEndField = (EditText) findViewById(R.id.leaving_end_field);
	    arrivingStartField = (EditText) findViewById(R.id.arriving_start_field);
	    arrivingEndField = (EditText) findViewById(R.id.arriving_end_field);
	    connectionsField = (Spinner) findViewById(R.id.max_connections_field);
	    
	    //call methods
	    createListeners();
	    
	    //populate some fields by default
	    final Calendar c = Calendar.getInstance();
        // The date defaults to today and each time window to the whole day.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        updateDate();
        leavingStartField.setText("00:00");
        leavingEndField.setText("23:59");
        arrivingStartField.setText("00:00");
        arrivingEndField.setText("23:59");
	}
	
	private void createListeners() {
		Button searchButton = (Button) findViewById(R.id.do_search_button);
		final Button button_advanced = (Button) findViewById(R.id.advanced_search_button);
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trySearch();
			}
		});
		
		final LinearLayout advancedOptions = (LinearLayout) findViewById(R.id.advanced_options);
		button_advanced.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the advanced panel between GONE and VISIBLE and swaps the button
				// background to match the new state.
				advancedOptions.setVisibility(advancedOptions.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				if (advancedOptions.getVisibility() == View.VISIBLE) {
					button_advanced.setBackgroundResource(R.drawable.cautare_av_pressed);
				} else {
					button_advanced.setBackgroundResource(R.drawable.cautare_avansata_btn);
				}
			}
		});
		
		// One adapter shared by the three station fields, so all offer the same list in
		// loadStations order.
		ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, stations);
	    fromField.setAdapter(arrAdapter);
	    toField.setAdapter(arrAdapter);
	    viaField.setAdapter(arrAdapter);
	    
	    // Returning true consumes the touch so the field never handles it itself; onTouch runs for
	    // every motion event of a gesture, and showDialog shows the single dialog kept for the id.
	    dateField.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		showDialog(DATE_DIALOG_ID);
            	return true;
	    	}     
	    }); 
	    
	    leavingStartField.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {	    		
	    		// Set before showDialog because a reused picker does not pass through
	    		// onCreateDialog, and the shared callback reads this value.
	    		mEditedField = LEAVING_START_DIALOG_ID;
	    		showDialog(LEAVING_START_DIALOG_ID);
            	return true;
	    	}     
	    }); 
	    
	    leavingEndField.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		mEditedField = LEAVING_END_DIALOG_ID;
	    		showDialog(LEAVING_END_DIALOG_ID);
            	return true;
	    	}     
	    }); 
	    
	    arrivingStartField.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		mEditedField = ARRIVING_START_DIALOG_ID;
	    		showDialog(ARRIVING_START_DIALOG_ID);
            	return true;
	    	}     
	    }); 
	    
	    arrivingEndField.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		mEditedField = ARRIVING_END_DIALOG_ID;
	    		showDialog(ARRIVING_END_DIALOG_ID);
            	return true;
	    	}     
	    }); 
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		// Stays null for an id not listed below.
		AlertDialog dialog = null;
        switch (id) {
        case DATE_DIALOG_ID:
            // Seeded with the stored date only when first created; afterwards the same dialog is
            // shown again.
            dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
            break;
        case LEAVING_START_DIALOG_ID:
        case LEAVING_END_DIALOG_ID:
        case ARRIVING_START_DIALOG_ID:
        case ARRIVING_END_DIALOG_ID:
        	// Records which of the four time fields the picker belongs to, because all of them
        	// share mTimeSetListener and updateTime picks the field by this value. A picker is
        	// created once and then reused, so each field's touch listener records it as well.
        	mEditedField = id;
        	// The true flag selects 24-hour mode; the start time is whatever mHour/mMinute hold
        	// when this picker is first built.
        	dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
            break;
        }
        return dialog;
    }
	
	// the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                // Stores the picked date, then redraws the date field from it.
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDate();
                }
            };
            
    // the callback received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
    	
                // Stores the time, then updateTime writes it to the field chosen by mEditedField.
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    mHour = hourOfDay;
                    mMinute = minute;
                    updateTime();
                }
            };
	
    /**
     * Builds dd/MM/yyyy with zero padding; the month test is mMonth<9 because mMonth+1 is shown,
     * e.g. mDay 7 and mMonth 8 give "07/09/" then the year, while mMonth 9 gives "10" unpadded.
     */
    private void updateDate() {
    	StringBuilder temp = new StringBuilder();
    	
    	if (mDay<10) {
    		temp.append("0");
    	}
    	temp.append(mDay).append("/");
    	
    	if (mMonth<9) {
    		temp.append("0");
    	}
    	temp.append(mMonth+1).append("/").append(mYear);
    	
    	dateField.setText(temp);
    }
    
    /**
     * Builds HH:mm, e.g. hour 9 and minute 5 give "09:05", then writes it to one of the four time
     * fields.
     */
    private void updateTime() {
    	StringBuilder temp = new StringBuilder();
    	
    	if (mHour<10) {
    		temp.append("0");
    	}
    	temp.append(mHour).append(":");
    	
    	if (mMinute<10) {
    		temp.append("0");
    	}
    	temp.append(mMinute);
    	
    	switch(mEditedField) {
    	case LEAVING_START_DIALOG_ID:
    		leavingStartField.setText(temp);
    		break;
    	case LEAVING_END_DIALOG_ID:
    		leavingEndField.setText(temp);
    		break;
    	case ARRIVING_START_DIALOG_ID:
    		arrivingStartField.setText(temp);
    		break;
    	case ARRIVING_END_DIALOG_ID:
    		arrivingEndField.setText(temp);
    		break;
    	}
    }
    
    /**
     * Reads every station name, ordered by the large column descending and then by name, into the
     * static stations array.
     */
    private void loadStations() {
    	String[] projection = new String[] {
    			"name"
        };

        Cursor c = this.getContentResolver().query(MTDatabase.Stations.CONTENT_URI, projection, null, null, "large DESC, name ASC");
        // Sized to the row count, so every slot is filled in cursor order; with no rows the array
        // is empty and a warning is logged.
        stations = new String[c.getCount()];
        int i = 0;
        if (c.moveToFirst()) {
        	do {
        		stations[i] = c.getString(c.getColumnIndex("name"));
        		i++;
            } while (c.moveToNext());
        } else {
            Log.w("ActivitySearch", "Could not get stations from db!");
        }
        c.close();
    }
    
    /**
     * Finds a station id by a LIKE match on the typed text, taking the first row in name order;
     * returns 0 when nothing matches, which callers treat as an unknown station.
     */
    private int getStationId(String name) {
    	String[] projection = new String[] {
    			"id"
        };

        Cursor c = this.getContentResolver().query(MTDatabase.Stations.CONTENT_URI, projection, "name LIKE ?", new String[] { name }, "name ASC");
        
        int id = 0;
        if (c.moveToFirst()) {
        	id = c.getInt(c.getColumnIndex("id"));
        }
        
        c.close();
        
        return id;
    }
    
    /**
     * Connectivity is checked before the web service and each failure only shows a toast; a bad
     * station name stops the search early with focus and selection on that field.
     */
    private void trySearch() {
    	MTApi api = new MTApi(this);
    	if (!api.hasConnectivity()) {
    		Toast.makeText(this, this.getText(R.string.no_connection), Toast.LENGTH_SHORT).show();
    	} else if (!api.webserviceWorks()) {
    		Toast.makeText(this, this.getText(R.string.no_service), Toast.LENGTH_SHORT).show();
    	} else {
	    	Intent i = new Intent(this, ActivityRoutes.class);
	    	Bundle b = new Bundle();
	    	
	    	String temp = fromField.getText().toString();
	    	int id = getStationId(temp);
	    	if (id == 0) {
	    		Toast.makeText(this, this.getText(R.string.wrong_from), Toast.LENGTH_SHORT).show();
	    		fromField.requestFocus();
	    		fromField.selectAll();
	    		return;
	    	}
	    	b.putInt("from", id);
	    	
	    	temp = toField.getText().toString();
	    	id = getStationId(temp);
	    	if (id == 0) {
	    		Toast.makeText(this, this.getText(R.string.wrong_to), Toast.LENGTH_SHORT).show();
	    		toField.requestFocus();
	    		toField.selectAll();
	    		return;
	    	}
	    	b.putInt("to", id);
	    	
	    	temp = viaField.getText().toString();
	    	// Via is optional, but a non-empty unknown name is rejected the same way as from and
	    	// to.
	    	if (!temp.equals("")) {
		    	id = getStationId(temp);
		    	if (id == 0) {
		    		Toast.makeText(this, this.getText(R.string.wrong_via), Toast.LENGTH_SHORT).show();
		    		viaField.requestFocus();
		    		viaField.selectAll();
		    		return;
		    	}
	    	} else {
	    		// Needed because id still holds the destination id here; 0 is the value
	    		// getStationId returns for no match.
	    		id = 0;
	    	}
	    	b.putInt("via", id);
	    	
	    	// Sent as the dd/MM/yyyy text that updateDate produced.
	    	b.putString("date", dateField.getText().toString());
	    	
	    	// Sends the spinner's selected item id as a long, not its displayed label.
	    	b.putLong("connections", connectionsField.getSelectedItemId());
	    	
	    	// The times go as the HH:mm text shown in each field.
	    	b.putString("leaving_start", leavingStartField.getText().toString());
	    	b.putString("leaving_end", leavingEndField.getText().toString());
	    	b.putString("arriving_start", arrivingStartField.getText().toString());
	    	b.putString("arriving_end", arrivingEndField.getText().toString());
	    	
	    	i.putExtras(b);
	    	
	    	startActivity(i);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Arguments are group, item id, order and title; the first two sit in group Menu.NONE and
        // the last two in group Menu.FIRST, each with its own order.
        menu.add(Menu.NONE, MENU_JOURNEYS, Menu.FIRST, R.string.menu_journeys).setIcon(R.drawable.calatorii_icon);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.FIRST + 1, R.string.menu_settings).setIcon(R.drawable.settings_icon);
        menu.add(Menu.FIRST, MENU_TRAIN, Menu.NONE, R.string.menu_train).setIcon(R.drawable.train_icon);
        menu.add(Menu.FIRST, MENU_WIKI, Menu.FIRST, R.string.menu_wiki).setIcon(R.drawable.wiki_icon);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		case MENU_SEARCH:
			// Starts a new search screen and finishes this one, so the form returns to its
			// defaults.
			intent = new Intent(this, ActivitySearch.class);
			this.startActivity(intent);
			finish();
			break;
		case MENU_JOURNEYS:
			intent = new Intent(this, ActivityRoutes.class);
			// Opens ActivityRoutes with favorites set to true instead of search parameters.
			intent.putExtra("favorites", true);
			this.startActivity(intent);
			break;
		case MENU_SETTINGS:
			intent = new Intent(this, ActivitySettings.class);
			this.startActivity(intent);
			break;
		case MENU_TRAIN:
			intent = new Intent(this, ActivityTrain.class);
			this.startActivity(intent);
			break;
		case MENU_WIKI:
			intent = new Intent(this, ActivityWiki.class);
			this.startActivity(intent);
			break;
		}
		
		// Reports every item as handled, including ids not matched above.
		return true;
	}
}
