/*
 * Reacts to four system broadcasts: boot completed, wallpaper changed, user present and screen on.
 * Each one runs UpdateData(true) and then UpdateActions on DataRefresher. Only boot first starts
 * SimpleClockService, which registers the minute tick receiver again after a restart. Each if
 * compares against a different action, so at most one branch runs for a given intent.
 */
package prox.clock.crystal_collection_box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if( Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ) {
			Intent i = new Intent(context, SimpleClockService.class);
			context.startService(i);	  
			Log.v(getClass().getName(), "Service loaded while device boot.");

	    	DataRefresher dtr = DataRefresher.getObject(context);
	    	dtr.UpdateData(true);
	    	dtr.UpdateActions();
		}
		
		if( Intent.ACTION_WALLPAPER_CHANGED.equals(intent.getAction()) ) {
			Log.v("OnBootReceiver", "intent.WALLPAPER_CHANGED");
	    	DataRefresher dtr = DataRefresher.getObject(context);
	    	dtr.UpdateData(true);
	    	dtr.UpdateActions();
		}
		
		
		if( Intent.ACTION_USER_PRESENT.equals(intent.getAction()) ) {
			Log.v("OnBootReceiver", "intent.USER_PRESENT");
	    	DataRefresher dtr = DataRefresher.getObject(context);
	    	dtr.UpdateData(true);
	    	dtr.UpdateActions();
		}
		
		if( Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ) {
			Log.v("OnBootReceiver", "intent.SCREEN_ON");
	    	DataRefresher dtr = DataRefresher.getObject(context);
	    	dtr.UpdateData(true);
	    	dtr.UpdateActions();
		}
	}

}
