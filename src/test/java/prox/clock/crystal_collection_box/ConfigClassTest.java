/*
 * Drives the widget's settings screen the way a home screen would. setUp installs a launcher app,
 * places a widget and opens ConfigClass for that widget id, all through HomeScreen. Tests click
 * preferences, pick from the options menu or press back. They then check the two preference
 * stores, the toasts, the activity result and the face that describe reads back from the placed
 * widget. assertLeftWithResult holds what every way of leaving must do: return RESULT_OK with the
 * widget id, start SimpleClockService and finish.
 */
package prox.clock.crystal_collection_box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prox.clock.crystal_collection_box.HomeScreen.click;
import static prox.clock.crystal_collection_box.HomeScreen.describe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened by the widget host with a widget id. */
@RunWith(RobolectricTestRunner.class)
public class ConfigClassTest {
    /**
     * Store page that both the GoPageLight preference and the dialog's positive button must open.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=prox.clock.crystal_collection_box";

    Application app;
    ActivityController<ConfigClass> controller;
    ConfigClass config;

    @Before
    public void setUp() {
        app = HomeScreen.installNotes();
        HomeScreen.placeWidget(app);
        controller = HomeScreen.openConfig(app);
        config = controller.get();
    }

    /**
     * Store for style and colour, the same one DataRefresher reads them from.
     */
    SharedPreferences boxProConfig() {
        return app.getSharedPreferences("BoxProConfig", Context.MODE_PRIVATE);
    }

    /**
     * Store for the time format and the tap action.
     */
    SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    void assertLeftWithResult() {
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(HomeScreen.WIDGET_ID, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // getNextStartedService consumes the recorded start, so each call checks a start made
        // since the last check.
        assertEquals(SimpleClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(config.isFinishing());
    }

    /** Opens the options menu that the screen makes and picks this item. */
    void pickMenuItem(int id) {
        // The PopupMenu only supplies an empty Menu for the screen to fill; with its null anchor
        // it is never shown.
        PopupMenu menu = new PopupMenu(config, null);
        config.onCreateOptionsMenu(menu.getMenu());
        config.onOptionsItemSelected(menu.getMenu().findItem(id));
    }

    @Test
    public void opensCanceledUntilLeft() {
        // Until the user leaves, the result stays canceled, which a widget host treats as the
        // placement being abandoned.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        // Reading with a default of false proves that the screen itself stored true on opening.
        assertTrue(defaults().getBoolean("timeFormat", false));
        HomeScreen.pressBack(config);
        assertLeftWithResult();
    }

    @Test
    public void pickedAppIsSavedWithItsActivity() {
        HomeScreen.pickApp(config, "Notes");
        assertEquals("org.example.notes", defaults().getString("clockAction", null));
        assertEquals("org.example.notes.NotesActivity", defaults().getString("clockActivity", null));
    }

    @Test
    public void stylePreferencesSaveStyleAndToast() {
        // Each row holds the preference key, the saved style code and the expected toast.
        String[][] styles = {{"Style_analog", "1", "Analog style. Ok."}, {"Style_digital", "2", "Digital style. Ok."},
                {"Style_flip", "3", "Flip style. Ok."}};
        for (String[] style : styles) {
            click(config, style[0]);
            assertEquals(style[1], boxProConfig().getString("ClockStyle", null));
            assertEquals(style[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void colorPreferencesSaveColorAndToast() {
        for (String color : new String[] {"White", "Blue", "Black"}) {
            click(config, "Color_" + color);
            assertEquals(color, boxProConfig().getString("ClockColor", null));
            assertEquals(color + ". Ok.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void timeFormatCheckboxSwitchesFaceToHoursOneToTwelve() {
        click(config, "Style_digital");
        // The checkbox starts checked, so one click turns the 24-hour format off.
        click(config, "timeFormat");
        assertFalse(defaults().getBoolean("timeFormat", true));
        // At 14:30 a 12-hour face shows 02:30, because HOUR gives 2, which splits into the digits
        // 0 and 2.
        WidgetTest.clockAt(14, 30);
        HomeScreen.pressBack(config);
        assertTrue(describe(app).startsWith("digital_bg digital_white_0 digital_white_2 dooble_white digital_white_3 digital_white_0"));
        WidgetTest.clockAt(0, 5);
        // A newly created service redraws after the clock moves to 00:05; HOUR gives 0 there,
        // which the face shows as 12, so the digits are 1 and 2.
        Robolectric.buildService(SimpleClockService.class).create();
        assertTrue(describe(app).startsWith("digital_bg digital_white_1 digital_white_2 dooble_white digital_white_0 digital_white_5"));
    }

    @Test
    public void saveBackAndStopEachLeaveWithResultAndRedraw() {
        // Expected layout for each way of leaving, matching the style clicked in the same round.
        String[] faces = {"digital_bg", "flip_bg", "analog_white_all"};
        for (int way = 0; way < 3; way++) {
            // Later rounds need a fresh screen, because the previous one has finished.
            if (way > 0) {
                controller = HomeScreen.openConfig(app);
                config = controller.get();
            }
            HomeScreen.pickApp(config, "Notes");
            click(config, new String[] {"Style_digital", "Style_flip", "Style_analog"}[way]);
            if (way == 0) {
                pickMenuItem(R.id.save_settings);
            } else if (way == 1) {
                HomeScreen.pressBack(config);
            } else {
                // Leaving by pause and stop, without back or save, must still set the result and
                // redraw.
                controller.pause().stop();
            }
            assertLeftWithResult();
            String face = describe(app);
            // Passing face as the message prints the whole description on failure.
            assertTrue(face, face.startsWith(faces[way]) && face.endsWith("tap starts org.example.notes/.NotesActivity"));
        }
    }

    @Test
    public void resetEmptiesTapActionAndChecksTimeFormatOnly() {
        HomeScreen.pickApp(config, "Notes");
        click(config, "Style_flip");
        HomeScreen.pressBack(config);
        // A second screen opens on the settings saved by the first.
        config = HomeScreen.openConfig(app).get();
        // Unchecks 24-hour so that the reset can be seen checking it again.
        click(config, "timeFormat");
        click(config, "Color_Black");
        pickMenuItem(R.id.reset_settings);
        // Reset empties the tap package but leaves the activity name; with no package, readActions
        // builds no tap action.
        assertEquals("", defaults().getString("clockAction", null));
        assertTrue(defaults().getBoolean("timeFormat", false));
        assertEquals("org.example.notes.NotesActivity", defaults().getString("clockActivity", null));
        HomeScreen.pressBack(config);
        String face = describe(app);
        // Flip style and black colour survive the reset; only the tap action and the time format
        // change.
        assertTrue(face, face.startsWith("flip_bg flip_black_") && face.endsWith("tap starts nothing"));
    }

    @Test
    public void goPageLightOpensStorePage() {
        click(config, "GoPageLight");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(STORE, started.getDataString());
    }

    @Test
    public void proNoticeIsShownUncancellableOkDismissesAndGoProOpensStore() {
        // DIALOG_ALERT yields a dialog that is already showing and cannot be cancelled by back or
        // by touching outside it.
        AlertDialog dialog = (AlertDialog) config.Light_Go_Pro(ConfigClass.DIALOG_ALERT);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // The dialog's theme resource must exist under this name.
        assertEquals("myStyle", app.getResources().getResourceEntryName(R.style.myStyle));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Button clicks post their handling to the main looper, so it is run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The negative button only dismisses; nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        dialog = (AlertDialog) config.Light_Go_Pro(ConfigClass.DIALOG_ALERT);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORE, shadowOf(app).getNextStartedActivity().getDataString());

        // Clearing the latest dialog lets the next check prove that an unknown id shows no dialog
        // at all.
        ShadowDialog.reset();
        assertNull(config.Light_Go_Pro(2));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
