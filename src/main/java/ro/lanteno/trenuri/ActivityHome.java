/*
 * Home screen that sends each of its five menu buttons to another activity and, on a first run,
 * shows a non-cancelable progress bar while station data loads. When the "initialized" preference
 * is absent or false, onCreate calls showDialog, which builds the dialog in onCreateDialog and
 * starts a polling thread. The thread reads MTProvider.loaded every two seconds and posts it to
 * the handler, which runs on the UI thread and is the only code touching the dialog. A final
 * "quit" message dismisses the dialog and discards it.
 */
package ro.lanteno.trenuri;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import ro.lanteno.trenuri.db.MTDatabase;
import ro.lanteno.trenuri.db.MTProvider;

public class ActivityHome extends Activity {
	
	/**
	 * Dialog id shared by showDialog, onCreateDialog and removeDialog.
	 */
	public static final int PROGRESS_DIALOG = 0;
	ProgressDialog progressDialog;
	
	
	/** Preferences management */
	SharedPreferences settings = null;
	/** String publisher */
	Resources res = null;
	
	/** Update status */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message carries a "message" string and an int "value"; any text other than
			// "quit" is treated as a progress tick.
			String message = msg.getData().getString("message");
			int val = msg.getData().getInt("value");
			
			if (!message.equals("quit")) {
				progressDialog.setProgress(val);
			} else {
				progressDialog.dismiss();
				// Discarding the cached dialog means a later showDialog runs onCreateDialog again,
				// which also starts a new polling thread.
				ActivityHome.this.removeDialog(PROGRESS_DIALOG);
			}
		}
	};
		
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// get content from main.xml
		setContentView(R.layout.main);
		// create listeners for button click
		createListeners();
	
		// get the shared preferences
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Only a missing or false "initialized" flag triggers the progress dialog and the station
		// query.
		if(!settings.getBoolean("initialized", false)) {
			// preview check stations
			showDialog(PROGRESS_DIALOG);
			// test if the content provider was well-initialized
			String[] projection = {
			        "name"
			};
			// The query against the stations URI matters only for its side effect of reaching the
			// provider; its rows are never read.
			Cursor cursor = getContentResolver().query(MTDatabase.Stations.CONTENT_URI, projection, "id==0", null,
					"name ASC");
			cursor.close();
		}
	}
	
	private void createListeners() {
		Button settingsButton = (Button) findViewById(R.id.menu_settings_button);
		settingsButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), ActivitySettings.class);
				startActivity(i);
			}
		});
		Button searchButton = (Button) findViewById(R.id.menu_search_button);
		searchButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), ActivitySearch.class);
				startActivity(i);
			}
		});
		Button trainButton = (Button) findViewById(R.id.menu_train_button);
		trainButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), ActivityWiki.class);
				startActivity(i);
			}
		});
		Button journiesButton = (Button) findViewById(R.id.menu_journies_button);
		journiesButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), ActivityRoutes.class);
				// ActivityRoutes is started with a "favorites" extra set to true.
				i.putExtra("favorites", true);
				startActivity(i);
			}
		});
		Button stationButton = (Button) findViewById(R.id.menu_station_button);
		stationButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), ActivityTrain.class);
				Bundle b = new Bundle();
				b.putInt("train_no", 871);
				startActivity(i);
			}
		});
	}
	
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		res = getResources();
		
		switch (id) {
		case PROGRESS_DIALOG:
			// The stations_total resource is the progress maximum and the value that ends polling.
			final int total = res.getInteger(R.integer.stations_total);
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(res.getString(R.string.initializing));
			progressDialog.setMax(total);
			progressDialog.setCancelable(false);

			Thread thread = new Thread() {
				@Override
				public void run() {
					// keep polling until all stations are loaded
					boolean ok = true;
					Message msg = handler.obtainMessage();
					// Each pass posts the current count, then stops once the count equals total.
					// For example, with a total of 500, the tick that reads 500 is sent, the loop
					// ends, and "quit" follows. An interrupt during the sleep also ends the loop,
					// and "quit" is still sent.
					while(ok) {
						msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("value", MTProvider.loaded);
						b.putString("message", "");

						if (MTProvider.loaded == total) {
							ok = false;
						}
						
						msg.setData(b);
						handler.sendMessage(msg);
						
						try {
							// Sleep for 2 seconds.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							ok = false;
						}	

					}
					
					// The closing message reports the full total with "quit", so the handler
					// dismisses the dialog.
					msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("value", total);
					b.putString("message", "quit");
					msg.setData(b);
					handler.sendMessage(msg);
				}
			};
			
			thread.start();
			dialog = progressDialog;
			break;
		default:
			dialog = null;
		}

		return dialog;
	}


}
