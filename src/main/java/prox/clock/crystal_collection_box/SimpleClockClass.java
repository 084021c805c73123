/*
 * Ties the clock service's lifetime to the widget instances. Each onUpdate refreshes data and
 * actions through DataRefresher. The service is stopped in onDisabled, or in onDeleted once no
 * instance of this provider is left.
 */
package prox.clock.crystal_collection_box;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SimpleClockClass  extends AppWidgetProvider {
	static final String TAG = "Simple Clock Class:";
	

	
	/**
	 * appWidgetIds is not used: one refresh covers all instances, not one per id.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "onUpdate fired..");
		

    	DataRefresher dtr = DataRefresher.getObject(context);
    	dtr.UpdateData(true);
    	dtr.UpdateActions();
		

	}

	/**
	 * This runs after the last instance is removed, so it overlaps the stop in onDeleted; stopping
	 * a service that is not running has no effect.
	 */
	@Override
	public void onDisabled(Context context){
		Log.d(TAG, "onDisabled fired..");
		context.stopService(new Intent(context, SimpleClockService.class));	
		Log.d(TAG, "service stopped");
		super.onDisabled(context);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d(TAG, "onDeleted fired..");
		// Runs for every removed instance, so the service stops only when no other instance remains.
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SimpleClockClass.class)).length == 0) {
			context.stopService(new Intent(context, SimpleClockService.class));
			Log.d(TAG, "service stopped");
		}
		super.onDeleted(context, appWidgetIds);
	}

}
