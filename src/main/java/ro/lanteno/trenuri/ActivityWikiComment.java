/*
 * Form for adding a wiki comment on the train passed in by the launching intent. onResume wires
 * the five grade buttons, which share the grade field, and the add button, which calls
 * sendComment. sendComment checks the fields, saves the name to the default preferences, builds
 * the request from the form, today's date and the intent's train number and device id, and sends
 * it on its own thread; only a reply with error code 0 closes the screen.
 */
package ro.lanteno.trenuri;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import ro.lanteno.trenuri.parser.DataCollector;

public class ActivityWikiComment extends Activity {
	public static final int MENU_SEARCH = Menu.FIRST;
	public static final int MENU_JOURNEYS = Menu.FIRST + 1;
	public static final int MENU_SETTINGS = Menu.FIRST + 2;

	public static final int MENU_TRAIN = Menu.FIRST + 3;
	public static final int MENU_WIKI = Menu.FIRST + 4;

	Button addComment;
	EditText name;
	EditText comment;
	EditText delay;
	ImageButton nota1;
	ImageButton nota2;
	ImageButton nota3;
	ImageButton nota4;
	ImageButton nota5;
	/**
	 * -1 until a grade button is pressed; then 1 to 5.
	 */
	int grade = -1;
	/**
	 * Holds the last name entered, restored into the name field on resume.
	 */
	SharedPreferences settings = null;
	Resources res = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wiki_add_comment);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		res = getResources();
	}

	@Override
	protected void onResume() {
		super.onResume();

		addComment = (Button) findViewById(R.id.add_wiki_comment);
		name = (EditText) findViewById(R.id.comment_name);
		comment = (EditText) findViewById(R.id.comment_text);
		delay = (EditText) findViewById(R.id.comment_delay);

		nota1 = (ImageButton) findViewById(R.id.nota1);
		nota2 = (ImageButton) findViewById(R.id.nota2);
		nota3 = (ImageButton) findViewById(R.id.nota3);
		nota4 = (ImageButton) findViewById(R.id.nota4);
		nota5 = (ImageButton) findViewById(R.id.nota5);

		// Listeners are set again on each resume; setting one replaces the previous one.
		addComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});

		nota1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each grade button first restores all five unpressed images, so only the latest
				// choice looks pressed.
				resetGrades();

				grade = 1;
				nota1.setImageResource(R.drawable.nota_1_pressed);
			}
		});

		nota2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetGrades();

				grade = 2;
				nota2.setImageResource(R.drawable.nota_2_pressed);
			}
		});

		nota3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetGrades();

				grade = 3;
				nota3.setImageResource(R.drawable.nota_3_pressed);
			}
		});

		nota4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetGrades();

				grade = 4;
				nota4.setImageResource(R.drawable.nota_4_pressed);
			}
		});

		nota5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetGrades();

				grade = 5;
				nota5.setImageResource(R.drawable.nota_5_pressed);
			}
		});

		// Get the data passed in
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// Assumes extras were passed, as ActivityWiki does with train_no and device_id.
		int trainNo = b.getInt("train_no");

		TextView tv = (TextView) findViewById(R.id.train_no_route);
		tv.setText(String.format(res.getString(R.string.wiki_add_comment),
				trainNo));

		// Prefilled with the name saved by sendComment; empty the first time.
		name.setText(settings.getString("name", ""));
	}

	private void sendComment() {
		boolean ok = true;
		int delayValue = 0;

		// Only the first missing field among name, text and grade gets a toast, because these
		// checks are chained.
		if (name.getText().length() == 0) {
			ok = false;
			Toast.makeText(this, getString(R.string.wiki_add_no_name),
					Toast.LENGTH_SHORT).show();
		} else if (comment.getText().length() == 0) {
			ok = false;
			Toast.makeText(this, getString(R.string.wiki_add_no_comment),
					Toast.LENGTH_SHORT).show();
		} else if (grade < 0) {
			ok = false;
			Toast.makeText(this, getString(R.string.wiki_add_no_grade),
					Toast.LENGTH_SHORT).show();
		}

		// The delay is checked on its own and is optional: empty counts as 0, while text that is
		// not a whole number clears ok and can add a second toast.
		if (delay.getText().length() == 0) {
			delayValue = 0;
		} else {
			try {
				delayValue = Integer.parseInt(delay.getText().toString());
			} catch (NumberFormatException e) {
				ok = false;
				Toast.makeText(this, getString(R.string.wiki_add_bad_delay),
						Toast.LENGTH_SHORT).show();
			}
		}

		// The name is saved before ok is checked, so it is kept even when the comment is not sent.
		settings.edit().putString("name", name.getText().toString()).commit();

		if (ok) {
			// Get the current date
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH counts from 0, hence the +1; fields are not padded, so day 5 of month
			// index 2 begins "5/3/".
			String data = c.get(Calendar.DAY_OF_MONTH) + "/"
					+ (c.get(Calendar.MONTH) + 1) + "/"
					+ c.get(Calendar.YEAR);

			// Get the train number and device id passed in
			Intent i = getIntent();
			Bundle b = i.getExtras();
			int trainNo = b.getInt("train_no");
			// Device id read by ActivityWiki and passed through the intent.
			String imei = b.getString("device_id");

			final String url = MTApi.getWikiAddCommentAddress(trainNo, name.getText()
					.toString(), data, delayValue, grade, comment.getText()
					.toString(), imei);
			Log.i("Wiki Add comment", url);

			// Call the API
			final MTApi api = new MTApi(this);
			// The request runs on its own thread, so the screen does not freeze, and the result
			// goes through the UI thread. A null result is shown as the no-service message.
			Thread t = new Thread() {
				public void run() {
					final DataCollector collector = api.getData(url);
					Log.i("MTParser", "Parsing was ok");

					runOnUiThread(new Runnable() {
						public void run() {
							if (collector == null) {
								Toast.makeText(ActivityWikiComment.this,
										R.string.no_service, Toast.LENGTH_SHORT).show();
							} else if (collector.errorCode != 0) {
								Toast.makeText(ActivityWikiComment.this,
										R.string.wiki_add_comment_error,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ActivityWikiComment.this,
										R.string.wiki_add_comment_success,
										Toast.LENGTH_SHORT).show();
								// Only a successful post closes the screen; on errors the form
								// stays filled so the user can send again.
								finish();
							}
						}
					});
				}
			};
			t.start();
		}
	}

	/**
	 * Shows the unpressed image on all five grade buttons; grade itself is left as it is.
	 */
	private void resetGrades() {
		nota1.setImageResource(R.drawable.nota1_v);
		nota2.setImageResource(R.drawable.nota2_v);
		nota3.setImageResource(R.drawable.nota3_v);
		nota4.setImageResource(R.drawable.nota4_v);
		nota5.setImageResource(R.drawable.nota5_v);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Same menu as ActivityWiki: two groups, ordered within each group.
		menu.add(0, MENU_SEARCH, 0, R.string.menu_new_search).setIcon(
				R.drawable.search_icon);
		menu.add(0, MENU_JOURNEYS, 1, R.string.menu_journeys).setIcon(
				R.drawable.calatorii_icon);
		menu.add(0, MENU_SETTINGS, 2, R.string.menu_settings).setIcon(
				R.drawable.settings_icon);

		menu.add(1, MENU_TRAIN, 0, R.string.menu_train).setIcon(
				R.drawable.train_icon);
		menu.add(1, MENU_WIKI, 1, R.string.menu_wiki).setIcon(
				R.drawable.wiki_icon);

		return true;
	}

	/**
	 * Options menu click handler
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			// Only new search closes this screen; the other items open on top of it.
			startActivity(new Intent(this, ActivitySearch.class));
			finish();
			break;

		case MENU_SETTINGS:
			startActivity(new Intent(this, ActivitySettings.class));
			break;

		case MENU_JOURNEYS:
			Intent i = new Intent(this, ActivityRoutes.class);
			i.putExtra("favorites", true);
			startActivity(i);
			break;
		case MENU_TRAIN:
			startActivity(new Intent(this, ActivityTrain.class));
			break;

		case MENU_WIKI:
			startActivity(new Intent(this, ActivityWiki.class));
			break;
		}

		return true;
	}
}
