/*
 * Builds one RemoteViews face from the stored settings and the current time, and sends it to every
 * placed SimpleClockClass widget. getObject hands out one shared object per application context.
 * UpdateData reads the style, colour, 24-hour flag and tap action from two preference stores and
 * holds them in fields; later calls reuse them unless asked to reload. UpdateActions rereads only
 * the tap action through readActions before redrawing. The colour index taken from COLORS selects
 * a row in every resource table, so all four tables must keep COLORS' order.
 */
package prox.clock.crystal_collection_box;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Draws the widget face for the current time in the chosen style and colour, and pushes it to
 * every placed widget of SimpleClockClass. One object serves the app.
 */
public class DataRefresher {
    static final String TAG = "DataRefresher:";

    /** Colours as ConfigClass saves them; an index into the tables below. */
    private static final List<String> COLORS = Arrays.asList("White", "Blue", "Black");
    /**
     * One layout per colour, in COLORS order; the analog face takes all its drawing from the
     * chosen layout, and no digits are set on it.
     */
    private static final int[] ANALOG = {R.layout.analog_white_all, R.layout.analog_blue_all, R.layout.analog_black_all};
    /**
     * Separator image between hours and minutes on the digital and flip faces, one per colour.
     */
    private static final int[] DOOBLE = {R.drawable.dooble_white, R.drawable.dooble_blue, R.drawable.dooble_black};
    /** Digits 0 to 9 of each colour. */
    private static final int[][] DIGITAL = {
            {R.drawable.digital_white_0, R.drawable.digital_white_1, R.drawable.digital_white_2, R.drawable.digital_white_3, R.drawable.digital_white_4,
             R.drawable.digital_white_5, R.drawable.digital_white_6, R.drawable.digital_white_7, R.drawable.digital_white_8, R.drawable.digital_white_9},
            {R.drawable.digital_blue_0, R.drawable.digital_blue_1, R.drawable.digital_blue_2, R.drawable.digital_blue_3, R.drawable.digital_blue_4,
             R.drawable.digital_blue_5, R.drawable.digital_blue_6, R.drawable.digital_blue_7, R.drawable.digital_blue_8, R.drawable.digital_blue_9},
            {R.drawable.digital_black_0, R.drawable.digital_black_1, R.drawable.digital_black_2, R.drawable.digital_black_3, R.drawable.digital_black_4,
             R.drawable.digital_black_5, R.drawable.digital_black_6, R.drawable.digital_black_7, R.drawable.digital_black_8, R.drawable.digital_black_9}};
    /**
     * Flip-style digits, laid out like DIGITAL: the row is the colour and the column is the digit
     * value.
     */
    private static final int[][] FLIP = {
            {R.drawable.flip_white_0, R.drawable.flip_white_1, R.drawable.flip_white_2, R.drawable.flip_white_3, R.drawable.flip_white_4,
             R.drawable.flip_white_5, R.drawable.flip_white_6, R.drawable.flip_white_7, R.drawable.flip_white_8, R.drawable.flip_white_9},
            {R.drawable.flip_blue_0, R.drawable.flip_blue_1, R.drawable.flip_blue_2, R.drawable.flip_blue_3, R.drawable.flip_blue_4,
             R.drawable.flip_blue_5, R.drawable.flip_blue_6, R.drawable.flip_blue_7, R.drawable.flip_blue_8, R.drawable.flip_blue_9},
            {R.drawable.flip_black_0, R.drawable.flip_black_1, R.drawable.flip_black_2, R.drawable.flip_black_3, R.drawable.flip_black_4,
             R.drawable.flip_black_5, R.drawable.flip_black_6, R.drawable.flip_black_7, R.drawable.flip_black_8, R.drawable.flip_black_9}};

    /**
     * Shared object; getObject replaces it when the application context changes.
     */
    private static DataRefresher object;

    private final Context context;
    /** Held settings; clockStyle is null until they are read. */
    private String clockStyle;
    /**
     * Row into the resource tables: 0 White, 1 Blue, 2 Black, following COLORS.
     */
    private int clockColor;
    /**
     * True shows hours 0 to 23; false shows 1 to 12.
     */
    private boolean timeFormat24;
    /** Tap action; null when a tap opens nothing. */
    private PendingIntent clockIntent;

    private DataRefresher(Context context) {
        this.context = context;
    }

    /** The object of the current application context. */
    static synchronized DataRefresher getObject(Context context) {
        // The application context lives as long as the app, so holding it in the shared object
        // keeps no activity or service alive.
        Context app = context.getApplicationContext();
        // A different application context gets a fresh object, so held settings never carry over
        // to it; synchronized keeps two callers from making two objects.
        if (object == null || object.context != app) {
            object = new DataRefresher(app);
        }
        return object;
    }

    /**
     * Redraws the widget. reload reads the settings afresh; otherwise the held ones are used,
     * read once when none are held yet.
     */
    void UpdateData(boolean reload) {
        Log.d(TAG, "UpdateData fired..");
        // Settings are read on first use even without reload; readActions runs first so the tap
        // action is fresh whenever the rest is.
        if (reload || clockStyle == null) {
            readActions();
            SharedPreferences config = context.getSharedPreferences("BoxProConfig", Context.MODE_PRIVATE);
            // Style is a string code: "2" is digital, "3" is flip, and anything else, including
            // the default "1", is analog.
            clockStyle = config.getString("ClockStyle", "1");
            // The saved colour name becomes its position in COLORS; an unset colour gives White,
            // index 0.
            clockColor = COLORS.indexOf(config.getString("ClockColor", "White"));
            // The time format lives in the default preferences, not in BoxProConfig, and defaults
            // to 24 hours.
            timeFormat24 = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("timeFormat", true);
        }

        Calendar now = Calendar.getInstance();
        boolean digital = "2".equals(clockStyle);
        RemoteViews views;
        if (digital || "3".equals(clockStyle)) {
            // Both digit faces share this path; only the digit table and the background layout
            // differ.
            int[] digits = (digital ? DIGITAL : FLIP)[clockColor];
            views = new RemoteViews(context.getPackageName(), digital ? R.layout.digital_bg : R.layout.flip_bg);
            // HOUR gives 0 to 11, so midnight and noon both read 0, and the next step shows them
            // as 12; HOUR_OF_DAY gives 0 to 23.
            int hours = now.get(timeFormat24 ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
            if (!timeFormat24 && hours == 0) {
                hours = 12;
            }
            int minutes = now.get(Calendar.MINUTE);
            // Each value is split into tens and units to pick two digit images; for example, 9:59
            // in 24-hour mode gives h_10 0, h_1 9, m_10 5, m_1 9.
            views.setImageViewResource(R.id.h_10, digits[hours / 10]);
            views.setImageViewResource(R.id.h_1, digits[hours % 10]);
            views.setImageViewResource(R.id.m_10, digits[minutes / 10]);
            views.setImageViewResource(R.id.m_1, digits[minutes % 10]);
            views.setImageViewResource(R.id.dooble, DOOBLE[clockColor]);
        } else {
            // The analog face is the layout alone; only the date and the tap action are added
            // below.
            views = new RemoteViews(context.getPackageName(), ANALOG[clockColor]);
        }
        // Date in the default locale's medium style, set on every face.
        views.setTextViewText(R.id.date, DateFormat.getDateInstance(DateFormat.MEDIUM).format(now.getTime()));
        // When no app is chosen, clockIntent is null and is passed as it is.
        views.setOnClickPendingIntent(R.id.btnTime, clockIntent);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The same views go to every placed widget id of the provider, so all widgets show one
        // face.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, SimpleClockClass.class)), views);
        Log.d(TAG, "widget updated: style " + clockStyle + ", colour " + COLORS.get(clockColor));
    }

    /** Reads the app that a tap on the clock opens and redraws the widget with it. */
    void UpdateActions() {
        Log.d(TAG, "UpdateActions fired..");
        // Only the tap action is reread; UpdateData(false) then keeps the held style, colour and
        // format, or reads them all if none are held yet.
        readActions();
        UpdateData(false);
    }

    /**
     * Builds clockIntent from the chosen package and activity names; an empty package leaves it
     * null, so a tap opens nothing.
     */
    private void readActions() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pkg = prefs.getString("clockAction", "");
        clockIntent = null;
        if (pkg.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // The activity name is stored apart from the package; together they form the explicit
            // component that a tap starts.
            intent.setClassName(pkg, prefs.getString("clockActivity", ""));
            // The start comes from the widget rather than from an activity, so it needs a new
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent;
            // FLAG_IMMUTABLE stops the host from filling in the intent.
            clockIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }
}
