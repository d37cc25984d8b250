/*
 * Drives the start sequence on Robolectric's main-looper clock. The launcher activity is looked up
 * through the package manager, and its timed hand-off to the home screen is checked at 1900 and
 * 2000 ms. The home screen's button labels are then printed and compared. The second test checks
 * that stopping the splash holds the hand-off back.
 */
package ro.lanteno.trenuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would: the manifest's launcher activity, its splash, then the home
 * screen, whose buttons it prints. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	@SuppressWarnings("unchecked")
	public void launcherShowsSplashThenHome() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ro.lanteno.trenuri");
		Activity splash = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		assertEquals(ActivitySplash.class, splash.getClass());
		System.out.println("Splash screen shown");

		// Nothing is started at 1900 ms. 100 ms more, 2000 ms in all, starts ActivityHome and
		// finishes the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityHome.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		Activity home = Robolectric.buildActivity(ActivityHome.class, next).setup().get();
		// Every child of the search button's parent is cast to Button and read in layout order, so
		// a child of another type would fail the cast.
		ViewGroup root = (ViewGroup) home.findViewById(R.id.menu_search_button).getParent();
		StringBuilder shown = new StringBuilder("Home screen:");
		for (int i = 0; i < root.getChildCount(); i++) {
			shown.append(" [").append(((Button) root.getChildAt(i)).getText()).append("]");
		}
		System.out.println(shown);
		assertEquals("Home screen: [Cautare] [Calatorii] [Info tren] [Wiki] [Setari]", shown.toString());
	}

	@Test
	public void leavingTheSplashStopsItsWaitUntilItComesBack() {
		ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
		// While stopped, the splash starts nothing even after 3 seconds; once resumed, a full 2
		// seconds pass before ActivityHome starts.
		splash.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		splash.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ActivityHome.class.getName(),
				shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
