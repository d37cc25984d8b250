package ro.lanteno.trenuri;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class ActivitySplash extends Activity {
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	private Handler handler = new Handler();
	private Runnable launch = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.splash);
	    Log.w("Splash Screen", "Start splash");
	    
	    // The Handler is created on the main thread, so run executes there after the delay.
	    launch = new Runnable(){
	        public void run() {
	        	Log.w("Splash Screen", "Start app");
		        
				// Launch App
		        Intent mainIntent = new Intent(ActivitySplash.this, ActivityHome.class);
		        ActivitySplash.this.startActivity(mainIntent);
	            // Finishing removes the splash so Back from the home screen does not return to it.
	            ActivitySplash.this.finish();
	        }
	    };
	    handler.postDelayed(launch, SPLASH_DISPLAY_LENGHT);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the splash, by Back or for another app, cancels the pending start of the app.
		handler.removeCallbacks(launch);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to the splash waits the whole delay again.
		handler.postDelayed(launch, SPLASH_DISPLAY_LENGHT);
	}
}
