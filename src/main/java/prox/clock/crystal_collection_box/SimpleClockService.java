/*
 * Unbound service that keeps a TimeEventsReceiver registered for ACTION_TIME_TICK for as long as
 * the service lives. It also forces a full data refresh when it is created. onDestroy unregisters
 * the receiver and clears the field.
 */
package prox.clock.crystal_collection_box;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class SimpleClockService extends Service {
    static final String TAG = "Simple Clock Service:";

    /** receiver listen incoming events TIME_TICKS */
	private BroadcastReceiver receiver;
	
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate fired..");
		
		super.onCreate();
		Log.d(TAG, "receiver creating....");
		receiver = new TimeEventsReceiver(); 
   		// ACTION_TIME_TICK reaches only receivers registered in code, so ticks arrive only while
   		// this service exists.
   		registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
   		DataRefresher.getObject(getApplicationContext()).UpdateData(true);
   		Log.d(TAG, "onCreate done");
	}
	

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy fired..");
		// The guard skips unregistering when no receiver was set.
		if(receiver != null) {
   			unregisterReceiver(receiver);
		}
		receiver = null;
		Log.d(TAG, "receiver destroyed");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
