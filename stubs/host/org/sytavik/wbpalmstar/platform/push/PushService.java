// Stand-in for the widget engine's push service: keeps the push state it is started with
// (extra "type": 1 on, 0 off) and pushes nothing.
package org.sytavik.wbpalmstar.platform.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

	public static int pushState = -1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			pushState = intent.getIntExtra("type", 0);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
