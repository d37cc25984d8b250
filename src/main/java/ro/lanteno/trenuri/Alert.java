/*
 * Posts a notification when a route alarm broadcast arrives, with the route and time from the
 * extras in its text; tapping it opens ActivityRoute for that route.
 */
package ro.lanteno.trenuri;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

public class Alert extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Resources res = context.getResources();

		Bundle b = intent.getExtras();

		NotificationManager manger = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon,
				"Alarma tren", System.currentTimeMillis());

		Intent i = new Intent(context, ActivityRoute.class);
		i.putExtra("route_id", b.getInt("route_id"));
		// The route's id is the request code, so each route's notification opens its own route.
		PendingIntent contentIntent = PendingIntent.getActivity(context, b.getInt("route_id"), i,
				0);

		notification.setLatestEventInfo(context, res
				.getString(R.string.alert_title), String.format(res
				.getString(R.string.alert_text), b.getString("route"), b
				.getString("time")), contentIntent);

		// Insistent: the sound repeats until the notification is cancelled or the notification
		// window is opened; assigning replaces any earlier flags.
		notification.flags = Notification.FLAG_INSISTENT;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		// The route id is also the notification id, so a new alarm for the same route replaces the
		// one shown.
		manger.notify(b.getInt("route_id"), notification);
	}
}
