/*
 * Robolectric tests that drive ActivityWiki and ActivityWikiComment against the local web service
 * that WebServiceStub starts. Comments are seeded by calling MTApi directly, and the screens are
 * checked by reading their views and toasts. The service keeps its comments for the whole JVM, so
 * each test uses its own train number: 7101, 7102 or 7199. Votes, posts and searches run on the
 * app's threads, so each check first waits through Wait for a toast, a closed spinner or a
 * finishing activity.
 */
package ro.lanteno.trenuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WikiTest {
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// start returns at once when the port already answers, so every test after the first
		// reuses the same running service and its comments.
		WebServiceStub.start();
		// The screens send "device-7" as device_id. It differs from the seeding devices device-1
		// and device-2, so the screen's first vote on a comment is accepted.
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-7");
	}

	/**
	 * setup runs create, start and resume. The method returns only after the search's spinner
	 * closes, so the texts and the list are already filled.
	 */
	static ActivityController<ActivityWiki> wiki(int trainNo) throws Exception {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityWiki.class).putExtra("train_no", trainNo);
		ActivityController<ActivityWiki> wiki = Robolectric.buildActivity(ActivityWiki.class, open).setup();
		Wait.forSpinner();
		return wiki;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	@Test
	public void wikiListsTheCommentsAndTakesOneVotePerDevice() throws Exception {
		// The fourth argument is the delay and the fifth the grade. The averages (10+5)/2 = 7.5
		// and (4+5)/2 = 4.5 are shown as 7 and 4, without the fraction.
		MTApi api = new MTApi(ctx);
		api.getData(MTApi.getWikiAddCommentAddress(7101, "Ion", "1/12/2026", 10, 4, "Curat", "device-1"));
		api.getData(MTApi.getWikiAddCommentAddress(7101, "Ana", "2/12/2026", 5, 5, "La timp", "device-2"));
		ActivityController<ActivityWiki> controller = wiki(7101);
		ActivityWiki wiki = controller.get();
		assertEquals("Comentarii la trenul 7101", text(wiki, R.id.wiki_name));
		assertEquals("Intarziere medie: 7 minute", text(wiki, R.id.wiki_intarziere));
		assertEquals("Nota: 4", text(wiki, R.id.wiki_nota));
		ListView list = (ListView) wiki.findViewById(R.id.wiki_item_detailed_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ion a spus:", text(row, R.id.name_comment));
		assertEquals("0", text(row, R.id.vote_no));

		// Row 0 is Ion's comment, the first one posted.
		row.findViewById(R.id.vote_up_btn).performClick();
		// the vote goes out on its own thread, so the click returns before the answer
		assertNull(ShadowToast.getLatestToast());
		Wait.until(() -> "Vot trimis (cod 0)".equals(ShadowToast.getTextOfLatestToast()));
		// The same device voting the other way is refused with code 8. One device gets one vote
		// per comment, whatever the score.
		row.findViewById(R.id.vote_down_btn).performClick();
		Wait.until(() -> "Votul nu a fost primit (cod 8)".equals(ShadowToast.getTextOfLatestToast()));
		// Resuming runs the search again behind a new spinner. The reloaded row shows the accepted
		// up vote as "+1", with its sign.
		controller.pause().resume();
		Wait.forSpinner();
		assertEquals("+1", text(list.getAdapter().getView(0, null, list), R.id.vote_no));

		// The new screen gets the train number and the device id set in setUp.
		wiki.findViewById(R.id.add_comment).performClick();
		Intent add = shadowOf(wiki).getNextStartedActivity();
		assertEquals(ActivityWikiComment.class.getName(), add.getComponent().getClassName());
		assertEquals(7101, add.getIntExtra("train_no", 0));
		assertEquals("device-7", add.getStringExtra("device_id"));

		// Train 7199 has no comments, so the empty view is shown instead of rows.
		assertEquals(View.VISIBLE, wiki(7199).get().findViewById(R.id.no_result).getVisibility());
		// A negative train number makes the service answer with error code 1, which the screen
		// shows in a toast.
		wiki(-5);
		assertEquals("Eroare la cautare (cod 1)", ShadowToast.getTextOfLatestToast());

		// device-7 has already voted on this comment, so an answer from the service would carry
		// code 8. Code -1 is what the app reports with no active network.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		row.findViewById(R.id.vote_up_btn).performClick();
		Wait.until(() -> "Votul nu a fost primit (cod -1)".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void wikiWithoutTrainNumberAsksAndCancelCloses() throws Exception {
		// Without the train_no extra, the screen opens a dialog asking for the number.
		ActivityWiki wiki = Robolectric.buildActivity(ActivityWiki.class).setup().get();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Cancelling finishes the screen, possibly through posted work, so the test waits.
		Wait.until(wiki::isFinishing);
	}

	@Test
	public void addingACommentNeedsAGradeAndShowsItInTheWiki() throws Exception {
		ActivityController<ActivityWiki> wiki = wiki(7102);
		wiki.get().findViewById(R.id.add_comment).performClick();
		Intent add = shadowOf(wiki.get()).getNextStartedActivity();
		ActivityWikiComment form = Robolectric.buildActivity(ActivityWikiComment.class, add).setup().get();
		assertEquals("Comentariu la trenul 7102", text(form, R.id.train_no_route));
		((TextView) form.findViewById(R.id.comment_name)).setText("Maria");
		((TextView) form.findViewById(R.id.comment_text)).setText("Vagoane calde");
		// No grade has been picked yet. The form refuses with a toast, and the direct query
		// confirms that nothing reached train 7102.
		form.findViewById(R.id.add_wiki_comment).performClick();
		assertEquals(ctx.getString(R.string.wiki_add_no_grade), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new MTApi(ctx).getData(MTApi.getWikiSearchAddress(7102)).comments.size());

		// Picking grade 3 after grade 2 shows 3 as pressed and puts 2 back to its plain image, so
		// only the last grade picked stays selected.
		form.findViewById(R.id.nota2).performClick();
		form.findViewById(R.id.nota3).performClick();
		assertEquals(R.drawable.nota_3_pressed,
				shadowOf(((ImageButton) form.findViewById(R.id.nota3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.nota2_v,
				shadowOf(((ImageButton) form.findViewById(R.id.nota2)).getDrawable()).getCreatedFromResId());
		((TextView) form.findViewById(R.id.comment_delay)).setText("15");
		form.findViewById(R.id.add_wiki_comment).performClick();
		// sent on its own thread: the form is still open when the click returns
		assertFalse(form.isFinishing());
		Wait.until(form::isFinishing);
		assertEquals(ctx.getString(R.string.wiki_add_comment_success), ShadowToast.getTextOfLatestToast());
		// A successful post stores the author's name in the default preferences under "name".
		assertEquals("Maria", PreferenceManager.getDefaultSharedPreferences(ctx).getString("name", null));

		// Resuming reloads the list. The new comment is the only one for 7102, so the average
		// delay is its own 15.
		wiki.pause().resume();
		Wait.forSpinner();
		ListView list = (ListView) wiki.get().findViewById(R.id.wiki_item_detailed_list);
		assertEquals("Vagoane calde", text(list.getAdapter().getView(0, null, list), R.id.comment));
		assertEquals("Intarziere medie: 15 minute", text(wiki.get(), R.id.wiki_intarziere));
	}
}
