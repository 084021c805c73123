/*
 * Hosts the app inside Robolectric as a home screen and phone would, and holds the helpers the
 * other tests share. run places a widget and applies on the settings screen the picks named in the
 * pick system property. It then leaves the screen, starts the clock service from the recorded
 * start request and prints the face. Last, it moves the wall clock one minute, sends a time tick
 * and prints the face again. installNotes must come before any app pick, and placeWidget before
 * openConfig and describe, since both use the WIDGET_ID bound there.
 */
package prox.clock.crystal_collection_box;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;

/**
 * The start: plays the home screen and the phone around the app, and prints what the widget shows.
 * mvn -B test -Dtest=HomeScreen -Dpick=Style_digital,Color_Blue,timeFormat,clockAction=Notes
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    /**
     * The one widget id that placeWidget binds and that is passed to the settings screen.
     */
    static final int WIDGET_ID = 1;

    @Test
    public void run() {
        Application app = installNotes();
        placeWidget(app);
        ActivityController<ConfigClass> config = openConfig(app);
        // An unset property splits into one empty key, which the length check skips; keys of the
        // form clockAction=Label pick an app by its label, and other keys click a preference.
        for (String key : System.getProperty("pick", "").split(",")) {
            if (key.startsWith("clockAction=")) {
                pickApp(config.get(), key.substring("clockAction=".length()));
            } else if (key.length() > 0) {
                click(config.get(), key);
            }
        }
        pressBack(config.get());
        // The service is built from the intent that leaving the screen recorded, then created, so
        // its start-up redraw runs.
        Robolectric.buildService(SimpleClockService.class, shadowOf(app).getNextStartedService()).create();
        System.out.println("Widget at " + Calendar.getInstance().getTime() + ": " + describe(app));

        // Shifts local time by one minute so that the tick redraw shows a new minute.
        moveClock(60 * 1000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Broadcasts are delivered on the main looper, so idling runs the receivers before the
        // face is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("After a tick, at " + Calendar.getInstance().getTime() + ": " + describe(app));
    }

    /** Puts a launcher app labelled Notes on the phone. */
    static Application installNotes() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo notes = new ActivityInfo();
        notes.packageName = "org.example.notes";
        notes.name = "org.example.notes.NotesActivity";
        notes.nonLocalizedLabel = "Notes";
        // The activity gets a MAIN/LAUNCHER filter below, so a package query for launcher
        // activities lists it under the label Notes.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(notes.packageName, notes.name), launcher);
        return app;
    }

    /** Binds a widget of SimpleClockClass and sends it APPWIDGET_UPDATE, as a home screen does. */
    static void placeWidget(Context app) {
        ComponentName provider = new ComponentName(app, SimpleClockClass.class);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(WIDGET_ID, provider);
        // The update broadcast goes to the provider only and carries the bound id, as a host sends
        // it on placement.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings screen with the widget id, as the host does. */
    static ActivityController<ConfigClass> openConfig(Context app) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ConfigClass.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
        // setup runs create, start and resume, leaving the screen visible and ready for clicks.
        return Robolectric.buildActivity(ConfigClass.class, intent).setup();
    }

    /** Clicks the preference with this key in the screen's list. */
    static void click(ConfigClass config, String key) {
        Preference preference = config.findPreference(key);
        // Preferences are matched by identity against the list's items; a key that is not in the
        // list clicks nothing.
        for (int i = 0; i < config.getListView().getCount(); i++) {
            if (config.getListView().getItemAtPosition(i) == preference) {
                config.getListView().performItemClick(null, i, i);
            }
        }
        // Click handlers may post toasts, dialogs or saves; idling runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the app list and picks the app with this label. */
    static void pickApp(ConfigClass config, String label) {
        click(config, "clockAction");
        // The latest dialog is taken to be the app list that the clockAction click opened; its
        // items are matched by their text.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (label.equals(list.getListView().getItemAtPosition(i).toString())) {
                list.getListView().performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressBack(ConfigClass config) {
        config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Moves the phone's wall clock by this much from where it stands now. */
    static void moveClock(long millis) {
        TimeZone zone = TimeZone.getDefault();
        // The instant itself is untouched; the default zone is swapped for a fixed one whose
        // offset is larger by millis, so local fields read later, one minute later for 60000. The
        // new zone has no daylight-saving rules.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + (int) millis, "moved"));
    }

    /** The face's layout, its digits, its date and what a tap on the clock starts. */
    static String describe(Application app) {
        // Robolectric inflates the last RemoteViews sent for this id into a real view.
        View face = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(WIDGET_ID);
        StringBuilder out = new StringBuilder(name(face.getSourceLayoutResId()));
        // Views absent from the layout, as on the analog face, are skipped, so an analog
        // description holds no digit names.
        for (int id : new int[] {R.id.h_10, R.id.h_1, R.id.dooble, R.id.m_10, R.id.m_1}) {
            ImageView digit = face.findViewById(id);
            if (digit != null) {
                // The drawable records the resource it was made from, which name turns into text
                // such as digital_white_0.
                out.append(' ').append(name(((ShadowDrawable) Shadow.extract(digit.getDrawable())).getCreatedFromResId()));
            }
        }
        out.append(", date ").append(((TextView) face.findViewById(R.id.date)).getText());
        // Clicking fires the tap PendingIntent; the start it records is read, and so consumed,
        // next.
        face.findViewById(R.id.btnTime).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // flattenToShortString writes the class with a leading dot when it begins with the package
        // name.
        out.append(", tap starts ").append(started == null ? "nothing" : started.getComponent().flattenToShortString());
        return out.toString();
    }

    static String name(int resId) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resId);
    }
}
