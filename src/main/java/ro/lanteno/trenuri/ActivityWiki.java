/*
 * Shows the wiki comments for one train and lets the user vote on them or open the screen for
 * adding one. onResume takes the train number from the intent and calls startSearch; when no
 * number is known, the train dialog asks for one and passes it back through the handler. Showing
 * the progress dialog makes onCreateDialog start a thread that runs doSearch and then posts "quit"
 * to the handler, which removes the dialog and fills the list through populateList. The comments
 * list, the ok flag and the device id are shared between these steps and the vote buttons.
 */
package ro.lanteno.trenuri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import ro.lanteno.trenuri.o.Comment;
import ro.lanteno.trenuri.parser.DataCollector;

public class ActivityWiki extends Activity {
	public static final int MENU_SEARCH = Menu.FIRST;
	public static final int MENU_JOURNEYS = Menu.FIRST + 1;
	public static final int MENU_SETTINGS = Menu.FIRST + 2;

	public static final int MENU_TRAIN = Menu.FIRST + 3;
	public static final int MENU_WIKI = Menu.FIRST + 4;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	public static final int PROGRESS_DIALOG = 0;
	public static final int TRAIN_DIALOG = 1;
	/**
	 * Created in onCreateDialog and dismissed by the handler when the search thread posts quit.
	 */
	ProgressDialog progressDialog;
	Resources res = null;
	/**
	 * Set by doSearch only after a search with error code 0; the handler fills the list only when
	 * it is set.
	 */
	boolean ok = false;
	/**
	 * Device id read in startSearch; sent with each vote and handed to the add-comment screen.
	 */
	String imei = null;
	Button button = null;
	/**
	 * Train being shown; 0 means none yet, which makes startSearch ask for one.
	 */
	int trainNo = 0;

	/**
	 * Filled by doSearch from the collector; list rows and vote buttons look comments up by their
	 * position here.
	 */
	public ArrayList<Comment> comments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wiki);
		res = getResources();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Get the data passed in
		Intent i = getIntent();
		Bundle b = i.getExtras();
		if (b != null) {
			// getInt yields 0 when the key is missing, for example when the menu's wiki item opens
			// this screen, so the train dialog is shown.
			trainNo = b.getInt("train_no");
		}

		// Looked up before startSearch, which sets its click listener and whose train dialog uses
		// its context for toasts.
		button = (Button) findViewById(R.id.add_comment);
		// Runs on every resume, so returning from the add-comment screen searches again.
		startSearch(trainNo);
	}

	/**
	 * Start sending the request to the server and then populate the
	 * interface form with the necessary information
	 * 
	 * @param train
	 */
	private void startSearch(int train) {
		MTApi api = new MTApi(this);

		// With no connection or no working web service, the empty-result text replaces the list
		// and no search starts.
		if (!api.hasConnectivity()) {
			Toast.makeText(this, getText(R.string.no_connection),
					Toast.LENGTH_SHORT).show();
			TextView tv = (TextView) findViewById(R.id.no_result);
			ListView list = (ListView) findViewById(R.id.wiki_item_detailed_list);

			tv.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else if (!api.webserviceWorks()) {
			Toast.makeText(this, getText(R.string.no_service),
					Toast.LENGTH_SHORT).show();
			TextView tv = (TextView) findViewById(R.id.no_result);
			ListView list = (ListView) findViewById(R.id.wiki_item_detailed_list);

			tv.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else {

			// Check if the train number is valid or not
			if (train == 0) {
				showDialog(TRAIN_DIALOG);
				return;
			}

			trainNo = train;

			// Showing this dialog is what starts the search: onCreateDialog builds it and launches
			// the thread that calls doSearch.
			showDialog(PROGRESS_DIALOG);

			// Get the device id of the user's phone.
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			imei = mTelephonyMgr.getDeviceId(); // Requires
												// READ_PHONE_STATE

			TextView tv = (TextView) findViewById(R.id.wiki_name);
			tv.setText(String.format(
					res.getString(R.string.wiki_comments_on_train), trainNo));

			// The listener reads trainNo and imei when clicked, so it passes the values current at
			// that time.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(button.getContext(),
							ActivityWikiComment.class);
					Bundle b = new Bundle();

					b.putInt("train_no", trainNo);
					b.putString("device_id", imei);

					i.putExtras(b);
					startActivity(i);
				}
			});
		}
	}

	/**
	 * Populate the list with the results
	 */
	private void populateList() {
		// Sums of the per-comment grade and delay strings, divided by the comment count below for
		// the averages.
		int grade = 0;
		int delay = 0;
		TextView tv = (TextView) findViewById(R.id.no_result);
		ListView list = (ListView) findViewById(R.id.wiki_item_detailed_list);

		// An empty result shows the no-result text and leaves the averages untouched; this also
		// keeps the divisions below from dividing by zero.
		if (comments.size() != 0) {
			tv.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			return;
		}

		// Create the item mapping
		// The comment index is used by the vote buttons to find the comment
		String[] from = new String[] { Comment.COMMENT_NAME,
				Comment.COMMENT_DATE, Comment.COMMENT_TEXT,
				Comment.COMMENT_VOTES, Comment.COMMENT_ID, Comment.COMMENT_ID };
		// COMMENT_ID feeds both vote buttons, so WikiSearchListBinder receives the same row index
		// for each.
		int[] to = new int[] { R.id.name_comment, R.id.date_comment,
				R.id.comment, R.id.vote_no, R.id.vote_up_btn, R.id.vote_down_btn };

		// Now create an array adapter and set it to display using our row
		SimpleAdapter adapter = new SimpleAdapter(this,
				getWikiSearchList(), R.layout.wiki_item, from, to);
		adapter.setViewBinder(new WikiSearchListBinder());
		list.setAdapter(adapter);

		// Integer division truncates the averages: delays 10, 25 and 0 sum to 35, and 35 / 3 shows
		// as 11.
		for (Comment c : comments) {
			grade += Integer.parseInt(c.grade);
			delay += Integer.parseInt(c.delay);
		}

		TextView tv1 = (TextView) findViewById(R.id.wiki_intarziere);
		tv1.setText(Html.fromHtml(String.format(
				res.getString(R.string.average_delay), delay
						/ comments.size())));

		TextView tv2 = (TextView) findViewById(R.id.wiki_nota);
		tv2.setText(Html.fromHtml(String.format(res.getString(R.string.grade),
				grade / comments.size())));
	}

	/**
	 * Send a vote to the Wiki
	 * 
	 * @param comment_id
	 * @param vote
	 */
	private void sendVote(String comment_id, int vote) {
		// Build the vote request
		final String url = MTApi.getWikiVoteAddress(comment_id, vote, imei);
		Log.i("Wiki Vote Query", url);

		// Call the API
		final MTApi api = new MTApi(this);
		// Called from a vote button's click listener, so the request runs on its own thread and
		// the toast goes through the UI thread. A null collector is reported as error code -1.
		Thread t = new Thread() {
			public void run() {
				DataCollector collector = api.getData(url);
				final int errorCode = collector == null ? -1 : collector.errorCode;

				runOnUiThread(new Runnable() {
					public void run() {
						if (errorCode != 0) {
							Toast.makeText(
									ActivityWiki.this,
									String.format(getString(R.string.wiki_vote_error),
											errorCode), Toast.LENGTH_SHORT).show();
						} else {
							// Reached only when errorCode is 0, so the success string is formatted
							// with 0.
							Toast.makeText(
									ActivityWiki.this,
									String.format(getString(R.string.wiki_vote_success),
											errorCode), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};
		t.start();
	}

	/**
	 * The actual search
	 */
	private void doSearch() {
		// Build the search request for the train
		String url = MTApi.getWikiSearchAddress(trainNo);
		Log.i("Wiki Search Query", url);

		// Call the API
		MTApi api = new MTApi(this);
		// Blocks until the request finishes; this runs on the thread started in onCreateDialog,
		// not on the UI thread.
		DataCollector collector = api.getData(url);
		Log.i("MTParser", "Parsing was ok");

		// A null collector is reported as error code -1. The toast goes through the UI thread,
		// since this runs on the search thread.
		if (collector == null || collector.errorCode != 0) {
			final int errorCode = collector == null ? -1 : collector.errorCode;
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ActivityWiki.this,
							String.format(getString(R.string.search_error),
									errorCode), Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// Stored before the thread posts quit, so the handler sees these values when it calls
			// populateList.
			comments = collector.comments;
			ok = true;
		}
	}

	/**
	 * Turns comments into the row maps SimpleAdapter binds; COMMENT_ID gets the row position
	 * rather than the comment's own id, so the third comment gets 2 and its vote buttons later
	 * read comments.get(2).id.
	 */
	private ArrayList<HashMap<String, Object>> getWikiSearchList() {
		ArrayList<HashMap<String, Object>> commentsList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> comment;
		int i = 0;

		for (Comment c : comments) {
			comment = new HashMap<String, Object>();
			comment.put(Comment.COMMENT_NAME, c.name);
			comment.put(Comment.COMMENT_DATE, c.date);
			comment.put(Comment.COMMENT_TEXT, c.text);
			comment.put(Comment.COMMENT_VOTES, c.votes);
			comment.put(Comment.COMMENT_ID, i);
			commentsList.add(comment);

			i++;
		}
		return commentsList;
	}

	/**
	 * Runs when showDialog is called for an id with no stored dialog; the handler removes both
	 * dialogs after use, so each later showDialog builds them again.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		res = getResources();

		switch (id) {
		case TRAIN_DIALOG:
			// Create an AlertDialog with a text entry view
			final View textEntryView = LayoutInflater.from(this).inflate(
					R.layout.wiki_alert, null);
			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_info).setTitle(
					R.string.wiki_alert_dialog_title).setView(textEntryView)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									LinearLayout ll = (LinearLayout) textEntryView;
									// The entry field must be the second child of the inflated
									// layout's root, which must be a LinearLayout.
									EditText ed = (EditText) ll.getChildAt(1);
									int trainNo;

									try {
										trainNo = Integer.parseInt(ed.getText()
												.toString());
									} catch (Exception e) {
										// An unparsable number becomes 0, which makes
										// startSearch show this dialog again.
										trainNo = 0;
										Toast.makeText(
												button.getContext(),
												button.getContext()
														.getString(
																R.string.wiki_invalid_train_no),
												Toast.LENGTH_SHORT).show();
									}

									// Pass the train number on to the handler.
									Message msg = handler.obtainMessage();
									// The handler removes this dialog, so the next time it is
									// shown it is built afresh from the layout.
									Bundle b = new Bundle();
									b.putString("message", "trainNo");
									b.putInt("trainNo", trainNo);
									msg.setData(b);
									handler.sendMessage(msg);
								}
							}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked cancel so close the screen */
									finish();
								}
							}).create();
			break;
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(ActivityWiki.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(res.getString(R.string.searching_train));
			// Not cancelable, so the user waits until the search thread posts quit.
			progressDialog.setCancelable(false);

			// Start lengthy operation in a background thread
			Thread t = new Thread() {
				public void run() {
					doSearch();
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("message", "quit");
					msg.setData(b);
					handler.sendMessage(msg);
				}
			};
			t.start();
			dialog = progressDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 0 holds search, journeys and settings, group 1 the train and wiki screens; the
		// order argument sorts items within a group.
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
			// New search replaces this screen; the other items open on top of it.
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
			// Opens a fresh wiki screen without a train number, so it asks for one.
			startActivity(new Intent(this, ActivityWiki.class));
			break;
		}

		return true;
	}

	/**
	 * Binds the comment data to the list item views
	 */
	public class WikiSearchListBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			// Returning false leaves the view to SimpleAdapter's own binding; every id handled
			// here returns true.
			boolean ret = false;

			switch (view.getId()) {
			case R.id.name_comment:
				TextView tv = (TextView) view;

				tv.setText(String.format("%s a spus:", data.toString()));
				ret = true;

				break;
			case R.id.date_comment:
				tv = (TextView) view;

				tv.setText(data.toString());
				ret = true;

				break;

			case R.id.comment:
				tv = (TextView) view;

				tv.setText(data.toString());
				ret = true;

				break;
			case R.id.vote_no:
				tv = (TextView) view;

				int i = Integer.parseInt(data.toString());
				// Positive counts get a plus sign: 3 shows as +3, while 0 and -2 show unchanged.
				tv.setText(i > 0 ? "+" + data.toString() : data.toString());

				ret = true;

				break;
			case R.id.vote_up_btn:
				// data is the row position put under COMMENT_ID by getWikiSearchList; the listener
				// reads comments only when clicked.
				final int index = (Integer) data;
				ImageButton b = (ImageButton) view;
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Comment c = comments.get(index);
						// Up vote sends +1 with the comment's own id.
						sendVote(c.id, 1);
					}
				});

				ret = true;
				break;
			case R.id.vote_down_btn:
				final int index2 = (Integer) data;
				ImageButton b2 = (ImageButton) view;
				b2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Comment c = comments.get(index2);
						// Down vote sends -1 with the comment's own id.
						sendVote(c.id, -1);
					}
				});

				ret = true;
				break;
			}

			return ret;
		}
	}

	/**
	 * If we need to update something in the interface after the parsing is done
	 */
	final Handler handler = new Handler() {
		// Created on the UI thread with the activity, so messages from the search thread and from
		// the dialog's Ok button are handled on the UI thread; the "message" string in the data
		// picks the action.
		@Override
		public void handleMessage(Message msg) {
			String message = msg.getData().getString("message");

			if (message.equals("quit")) {
				progressDialog.dismiss();
				// Removing the dialog makes the next showDialog call onCreateDialog again, which
				// starts a new search thread.
				removeDialog(PROGRESS_DIALOG);

				// ok is set only by a successful doSearch; a failed search has already shown its
				// error toast.
				if (ok)
					populateList();
			}

			// The train dialog's Ok button sends the parsed number here. A 0 reopens the dialog
			// through startSearch.
			if (message.equals("trainNo")) {
				removeDialog(TRAIN_DIALOG);
				int trainNo = msg.getData().getInt("trainNo");
				startSearch(trainNo);
			}
		}
	};

}
