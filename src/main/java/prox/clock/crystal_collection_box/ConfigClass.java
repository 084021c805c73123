/*
 * Drives the widget's settings screen: it loads the preferences from R.xml.config, fills the
 * clock-action list with every launcher activity on the device, and writes style and color picks
 * into the private "BoxProConfig" store. The activity begins with a cancelled result. It switches
 * to RESULT_OK, carrying the widget id, when it is left by stopping, by the save menu item or by
 * the Back key. Each of those exits then calls UpdateData(true) and UpdateActions on the
 * DataRefresher singleton, starts SimpleClockService and finishes. Two preference stores are in
 * play: the default shared preferences hold clockActivity, while ClockStyle and ClockColor live in
 * "BoxProConfig".
 */
package prox.clock.crystal_collection_box;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ConfigClass extends PreferenceActivity {
    static final String TAG = "Config Class:";

    /**
     * Name of the private preferences file that the style and color click handlers write to. It is
     * kept apart from the default shared preferences used for clockActivity.
     */
    String MY_FILE_CONFIG = "BoxProConfig";
    TextView tvPick;
    DialogInterface.OnClickListener radioListener;

    Context ownerContext = null;
    /** Stays INVALID_APPWIDGET_ID unless the intent's extras give the id. */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * appLabels, appPackages and appActivities are parallel. The same index holds one launcher
     * activity's label, package name and activity class name.
     */
    String []appLabels;
    String []appPackages;
    String []appActivities;
    
    /**
     * The preference XML must be added first, because every listener below is attached to a
     * preference looked up from it by key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate fired..");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.config);
        // Extras are absent when the screen is opened without a widget request, and then the id
        // keeps its default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
            AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Set early so that if the screen is left by any path not handled below, the widget host
        // receives RESULT_CANCELED and does not add the widget.
        setResult(RESULT_CANCELED);

        // Final so the clockAction listener can write clockActivity into these default
        // preferences.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		ListPreference listClockActions = (ListPreference) findPreference("clockAction");
		ListPreference listDateActions = (ListPreference) findPreference("dateAction");
		
		// collect launchable activities: labels, package names and activity class names
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The order of this list becomes the order of the entries in the clock-action list, and
		// its size fixes the length of all three arrays.
		List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities( mainIntent, 0);
	
		appLabels = new String[pkgAppsList.size()];
		appPackages = new String[pkgAppsList.size()];
		appActivities = new String[pkgAppsList.size()];
				
		// cnt is raised only on the last of the three writes, so all values from one ResolveInfo
		// share an index. For example, the third ResolveInfo fills index 2 in each array before
		// cnt becomes 3.
		int cnt = 0;
		
		PackageManager _pm = getPackageManager();
		for(ResolveInfo ri : pkgAppsList){
			appLabels[cnt] = ri.loadLabel(_pm).toString(); 
			appPackages[cnt] = ri.activityInfo.packageName; 
			appActivities[cnt++] = ri.activityInfo.name; 
		}
		
		// The entries show labels, but the stored value is the package name, so the persisted
		// clockAction alone cannot tell which activity was picked; the listener below records
		// clockActivity for that.
		listClockActions.setEntries(appLabels);
		listClockActions.setEntryValues(appPackages);

		listClockActions.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				ListPreference lp = (ListPreference) pref;
				String str = newValue.toString();
				// Maps the chosen package back to its position in appActivities. If several launcher
				// activities share a package, the first match is used.
				int c = lp.findIndexOfValue(str);
				// clockActivity goes into the default preferences beside clockAction. The
				// ListPreference saves clockAction itself only after this listener returns true.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("clockActivity", appActivities[c]);
				editor.commit();
				return true;
			 }
		});
        
		Log.d(TAG, "Config activity prepared.");

		// Each style and color entry is a plain click target: a click writes one fixed value to
		// "BoxProConfig" and shows a toast, and the current choice is never read back here.
		Preference Style_analog = findPreference("Style_analog");
		Style_analog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences mySharedPreferences = getBaseContext().getSharedPreferences(MY_FILE_CONFIG, Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = mySharedPreferences.edit();

				// Styles are stored as string codes: "1" here, "2" for digital and "3" for flip.
				editor.putString("ClockStyle", "1");
				editor.commit();
				Toast.makeText (getBaseContext(), "Analog style. Ok." , Toast.LENGTH_SHORT).show();
	         return true;
			}
		});
		Preference Style_digital = findPreference("Style_digital");
		Style_digital.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences mySharedPreferences = getBaseContext().getSharedPreferences(MY_FILE_CONFIG, Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = mySharedPreferences.edit();

				editor.putString("ClockStyle", "2");
				editor.commit();
				Toast.makeText (getBaseContext(), "Digital style. Ok." ,Toast.LENGTH_SHORT).show();
	         return true;
			}
		});
		Preference Style_flip = findPreference("Style_flip");
		Style_flip.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences mySharedPreferences = getBaseContext().getSharedPreferences(MY_FILE_CONFIG, Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = mySharedPreferences.edit();

				editor.putString("ClockStyle", "3");
				editor.commit();
				Toast.makeText (getBaseContext(), "Flip style. Ok."  , Toast.LENGTH_SHORT).show();
	         return true;
			}
		});

		Preference Color_White = findPreference("Color_White");
		Color_White.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences mySharedPreferences = getBaseContext().getSharedPreferences(MY_FILE_CONFIG, Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = mySharedPreferences.edit();

				// Colors are stored by name: White, Blue or Black.
				editor.putString("ClockColor", "White");
				editor.commit();
				Toast.makeText (getBaseContext(), "White. Ok."  , Toast.LENGTH_SHORT).show();
	         return true;
			}
		});
		Preference Color_Blue = findPreference("Color_Blue");
		Color_Blue.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences mySharedPreferences = getBaseContext().getSharedPreferences(MY_FILE_CONFIG, Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = mySharedPreferences.edit();

				editor.putString("ClockColor", "Blue");
				editor.commit();
				Toast.makeText (getBaseContext(), "Blue. Ok." ,Toast.LENGTH_SHORT).show();
	         return true;
			}
		});
		Preference Color_Black = findPreference("Color_Black");
		Color_Black.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences mySharedPreferences = getBaseContext().getSharedPreferences(MY_FILE_CONFIG, Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = mySharedPreferences.edit();

				editor.putString("ClockColor", "Black");
				editor.commit();
				Toast.makeText (getBaseContext(), "Black. Ok."  , Toast.LENGTH_SHORT).show();
	         return true;
			}
			
		});
		
		
		Preference GoPageLight = findPreference("GoPageLight");
		GoPageLight.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			@Override
			public boolean onPreferenceClick(Preference preference) {
				GoGooglePlay_ThisVersion();

				
	         return true;
			}
		});
		
    }

    /**
     * Any stop counts as a save, so switching away from the screen also reports success, refreshes
     * the data, starts the service and closes the screen.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	
		Intent resultValue = new Intent();
		// The host matches the result to its widget through this extra. If the id never arrived,
		// the extra carries INVALID_APPWIDGET_ID.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
    	Log.d(TAG, "succ result sent..");
    	
    	DataRefresher dtr = DataRefresher.getObject(getApplicationContext());
    	// The same sequence runs on boot, on screen-on and on widget update: UpdateData(true)
    	// first, then UpdateActions.
    	dtr.UpdateData(true);
    	dtr.UpdateActions();
		
		Context ctx = getApplicationContext();
		// Starting a service that is already running does not create a second instance, so its
		// onCreate, which registers the tick receiver, runs only once.
		ctx.startService(new Intent(ctx, SimpleClockService.class));
		Log.d(TAG, "service started..");
		finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        
        Log.d(TAG, "onMenuItem fired..");
        switch (item.getItemId()) {
        case R.id.save_settings:
    		Intent resultValue = new Intent();
    		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    		setResult(RESULT_OK, resultValue);
        	Log.d(TAG, "succ result sent..");
        	
        	DataRefresher dtr = DataRefresher.getObject(getApplicationContext());
        	dtr.UpdateData(true);
        	dtr.UpdateActions();
    		
			Context ctx = getApplicationContext();
			ctx.startService(new Intent(ctx, SimpleClockService.class));
			Log.d(TAG, "service started..");
        	finish();
            break;
        // Reset restores only two preferences: clockAction becomes an empty value and timeFormat
        // becomes checked. clockActivity and the style and color values in "BoxProConfig" are left
        // unchanged.
        case R.id.reset_settings:
        	
		    ListPreference clockAction = (ListPreference)findPreference("clockAction");
		    clockAction.setValue("");

		    CheckBoxPreference checkValue = (CheckBoxPreference)findPreference("timeFormat");
		    checkValue.setChecked(true);
        	
            Log.d(TAG, "initiav settings restored.");
        	break;
        default:
            // Unknown items go to the base class, and its result is returned.
            retval = super.onOptionsItemSelected(item);
            break;
        }
        return retval;
    }
    

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean retval;
    	// Back runs the save sequence and returns true, so the default Back handling does not also
    	// run; all other keys go to the base class.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Intent resultValue = new Intent();
    		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    		setResult(RESULT_OK, resultValue);
        	Log.d(TAG, "succ result sent..");
        	
        	DataRefresher dtr = DataRefresher.getObject(getApplicationContext());
        	dtr.UpdateData(true);
        	dtr.UpdateActions();
    		
			Context ctx = getApplicationContext();
			ctx.startService(new Intent(ctx, SimpleClockService.class));
			Log.d(TAG, "service started..");
        	finish();
    		
    		
    		retval = true;
    	} else {
    		retval = super.onKeyDown(keyCode, event);
    	}
		return retval;
    }
    
    /**
     * Opens the app's store page with an ACTION_VIEW intent, and the system chooses which app
     * handles the https address.
     */
    void GoGooglePlay_ThisVersion(){
 		Intent intent2Market = new Intent(Intent.ACTION_VIEW);
		intent2Market.setData(Uri.parse("https://play.google.com/store/apps/details?id=prox.clock.crystal_collection_box"));
		startActivity(intent2Market);    
		}
    
    /**
     * Id passed to Light_Go_Pro to select the PRO-only dialog.
     */
    static final int DIALOG_ALERT = 1;
    
    /**
     * Builds and shows the dialog at once for DIALOG_ALERT; setCancelable(false) keeps Back from
     * closing it. OK only closes the dialog, while Go PRO opens the same store page as
     * GoGooglePlay_ThisVersion. Any other number goes to super.onCreateDialog.
     */
    protected Dialog Light_Go_Pro(int DialogNumber) {
    	    Dialog dialog1 = null;
    	         
    	      switch(DialogNumber) {
    	        case DIALOG_ALERT:
    	        	ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.myStyle );
     	        	AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
     	        	builder.setMessage("This style is available only in the PRO version.").setTitle("Message").setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener()
     	        	  {
     	        	   @Override
     	        	   public void onClick(DialogInterface dialog, int whichButton) {
     	        	  
     	        	   }} ).setPositiveButton("Go PRO", new DialogInterface.OnClickListener() {
     	        	    @Override
     	        	    public void onClick(DialogInterface dialog, int whichButton) {	
     			   	         	      		Intent intent2Market = new Intent(Intent.ACTION_VIEW);
     			 	         		       intent2Market.setData(Uri.parse("https://play.google.com/store/apps/details?id=prox.clock.crystal_collection_box"));
     			 	         		       startActivity(intent2Market);
      	        	    }});
     	        	        	    
      				dialog1 = builder.create();
      				dialog1.show();
   	       }    
   	          
   	       if (dialog1 == null) dialog1 = super.onCreateDialog(DialogNumber);
			  	    
			  	    return dialog1;
    }
}
