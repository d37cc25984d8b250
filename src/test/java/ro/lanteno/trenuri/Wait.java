package ro.lanteno.trenuri;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ro.lanteno.trenuri.db.MTDatabase;

/** Waits, as the tests' host, for the app's own threads: the station load and the searches. */
final class Wait {

	/** Runs the main looper's posted work until the condition holds, for 20 seconds at most. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits until the latest dialog, a search's spinner, has closed. */
	static void forSpinner() throws InterruptedException {
		Dialog spinner = ShadowDialog.getLatestDialog();
		until(() -> !spinner.isShowing());
	}

	/** Creates the database, as the home screen's first query does, and waits for its stations. */
	static void forStations() throws InterruptedException {
		Context ctx = RuntimeEnvironment.getApplication();
		int stations = ctx.getResources().getInteger(R.integer.stations_total) - 1;
		until(() -> {
			Cursor c = ctx.getContentResolver().query(MTDatabase.Stations.CONTENT_URI, null, null, null, null);
			int count = c.getCount();
			c.close();
			return count == stations;
		});
	}
}
