/*
 * Receives the once-a-minute time tick and asks DataRefresher for an update, passing false where
 * every other caller shown passes true.
 */
package prox.clock.crystal_collection_box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimeEventsReceiver extends BroadcastReceiver {

    static final String TAG = "TimeEventsReceiver:";
	
	@Override
	public void onReceive(Context context, Intent intent){
		// на каждый тик обновляем данные
		Log.d(TAG, "onReceive fired..");
		DataRefresher.getObject(context).UpdateData(false);
		Log.d(TAG, "date/time values updated.");

	}

}
