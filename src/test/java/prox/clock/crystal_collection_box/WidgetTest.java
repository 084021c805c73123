/*
 * Checks the widget through broadcasts, the clock service and the preference stores, with no
 * settings screen involved. clockAt and save set the clock and the settings before placeWidget or
 * a broadcast makes the app redraw. describe then reads the face back as one string of resource
 * names, date and tap target. The tests show which events reread the settings (placing, boot and
 * wake-ups) and which keep the held ones (time ticks). They also show that the service owns the
 * tick receiver, and which widget removals stop the service.
 */
package prox.clock.crystal_collection_box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prox.clock.crystal_collection_box.HomeScreen.describe;
import static prox.clock.crystal_collection_box.HomeScreen.placeWidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** The widget as the manifest joins SimpleClockClass, the service, the receivers and DataRefresher. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    Application app;

    @Before
    public void setUp() {
        app = HomeScreen.installNotes();
    }

    /** Sets the phone's wall clock to hour:minute:00 now. */
    static void clockAt(int hour, int minute) {
        // UTC is set first so that the current UTC time of day can serve as the base of the shift.
        TimeZone.setDefault(new SimpleTimeZone(0, "UTC"));
        // The shift is the target time of day minus the current UTC time of day; at 13:00 UTC,
        // clockAt(15, 7) shifts by 7,620,000 ms, so local time reads 15:07. The shift stays within
        // one day either way, so the local date stays the UTC date.
        HomeScreen.moveClock((hour * 60 + minute) * 60000L - System.currentTimeMillis() % 86400000L);
    }

    static String today() {
        // Formatted like DataRefresher's date and in the same default zone, so it matches the
        // face.
        return ", date " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
    }

    void save(String style, String color, boolean timeFormat) {
        app.getSharedPreferences("BoxProConfig", Context.MODE_PRIVATE).edit()
                .putString("ClockStyle", style).putString("ClockColor", color).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("timeFormat", timeFormat).commit();
    }

    void broadcast(Intent intent) {
        // Limiting the broadcast to the app's package delivers it to the app's receivers; idling
        // runs them.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placedWidgetShowsSavedFaceAndCurrentTime() {
        // Flip, blue and 24-hour: 15:07 gives the digits 1, 5, 0 and 7.
        save("3", "Blue", true);
        clockAt(15, 7);
        placeWidget(app);
        assertEquals("flip_bg flip_blue_1 flip_blue_5 dooble_blue flip_blue_0 flip_blue_7" + today() + ", tap starts nothing",
                describe(app));
    }

    @Test
    public void unsetSettingsShowWhiteAnalogClock() {
        // With nothing saved, the defaults give style 1 and White, hence the white analog layout.
        placeWidget(app);
        assertEquals("analog_white_all" + today() + ", tap starts nothing", describe(app));
    }

    @Test
    public void tapOnClockStartsChosenActivityInNewTask() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("clockAction", "org.example.notes").putString("clockActivity", "org.example.notes.NotesActivity").commit();
        placeWidget(app);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(HomeScreen.WIDGET_ID).findViewById(R.id.btnTime).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.notes/.NotesActivity", started.getComponent().flattenToShortString());
        // The start comes from outside an activity, so the new-task flag must be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void serviceRedrawsOnTicksWithHeldSettingsUntilDestroyed() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("clockAction", "org.example.notes").putString("clockActivity", "org.example.notes.NotesActivity").commit();
        save("2", "White", true);
        clockAt(9, 59);
        placeWidget(app);
        ServiceController<SimpleClockService> service = Robolectric.buildService(SimpleClockService.class).create();
        // Creating the service registers exactly one tick receiver.
        assertEquals(1, tickReceivers());
        String tap = ", tap starts org.example.notes/.NotesActivity";
        assertEquals("digital_bg digital_white_0 digital_white_9 dooble_white digital_white_5 digital_white_9" + today() + tap,
                describe(app));

        // Settings saved after the service started are not read on a tick: the face below stays
        // white digital, showing only the new time 10:00.
        save("3", "Black", true);
        clockAt(10, 0);
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals("digital_bg digital_white_1 digital_white_0 dooble_white digital_white_0 digital_white_0" + today() + tap,
                describe(app));

        // Destroying the service must unregister its tick receiver.
        service.destroy();
        assertEquals(0, tickReceivers());
    }

    int tickReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // TIME_TICK reaches only receivers registered at run time, so only the registered list
            // is counted.
            if (wrapper.getBroadcastReceiver() instanceof TimeEventsReceiver && wrapper.getIntentFilter().hasAction(Intent.ACTION_TIME_TICK)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void bootStartsServiceAndWakeUpsRedrawWithNewSettings() {
        placeWidget(app);
        save("3", "White", true);
        // Boot both starts the service and redraws with the settings saved after placement.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SimpleClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(describe(app).startsWith("flip_bg flip_white_"));

        String[] wakeUps = {Intent.ACTION_WALLPAPER_CHANGED, Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_ON};
        String[] colors = {"Blue", "Black", "White"};
        // Each wake-up event must reread the settings, since each round saves a new colour before
        // sending it.
        for (int i = 0; i < wakeUps.length; i++) {
            save("2", colors[i], true);
            broadcast(new Intent(wakeUps[i]));
            assertTrue(wakeUps[i], describe(app).startsWith("digital_bg digital_" + colors[i].toLowerCase() + "_"));
        }
        // Wake-ups redraw without starting the service again; the boot start was already consumed
        // above.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void removingWidgetStopsService() {
        // With no widget placed, both deleting the widget and disabling the provider must stop the
        // service.
        for (String action : new String[] {AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.ACTION_APPWIDGET_DISABLED}) {
            broadcast(new Intent(action).setClass(app, SimpleClockClass.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, HomeScreen.WIDGET_ID));
            assertEquals(action, SimpleClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
        // With a widget bound, deleting a different id must leave the service running.
        placeWidget(app);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, SimpleClockClass.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, HomeScreen.WIDGET_ID + 1));
        assertNull("another widget remains", shadowOf(app).getNextStoppedService());
    }
}
