/*
 * Drives the app as Android would inside Robolectric. The constructor seeds SharedPreferences
 * "app" and records each media player created, and launch builds MainActivity. pump, which every
 * wait goes through, drains the main looper, feeds recorded service starts to a single
 * ServiceController, builds recorded activity starts and destroys finishing activities. The query
 * methods read Robolectric's shadows for alerts, overlay windows, the sheet activity and sounds.
 */
package com.privano.taxi1870;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the app under Robolectric: writes the driver's stored state, launches
 * MainActivity and hands each service or activity intent that the app starts on, as Android would.
 */
class RobolectricHost {

    final Application app = RuntimeEnvironment.getApplication();
    /** The app's media players (its sounds), in order. */
    final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    /**
     * Live activities in launch order; pump drops each once it is finishing.
     */
    final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Null before the first start, and again after the service stops itself or stop runs.
     */
    ServiceController<RideForegroundService> service;
    /**
     * Keeps rising across services, so every start command gets a new id.
     */
    private int startId;

    /** prefs: key, value pairs for SharedPreferences "app". */
    RobolectricHost(String... prefs) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i + 1 < prefs.length; i += 2) {
            editor.putString(prefs[i], prefs[i + 1]);
        }
        editor.commit();
        ShadowLog.stream = System.out;
        // Every source gets media info, 1000 ms long with no preparation delay, so the shadow
        // players accept any sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /** The last sound played, as its raw resource's DataSource, or null. */
    DataSource lastSound() {
        return players.isEmpty() ? null : players.get(players.size() - 1).getDataSource();
    }

    /**
     * Needs at least one player; only the newest is checked.
     */
    boolean soundStopped() {
        return players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.END;
    }

    /**
     * Must equal the android.resource URI the app sets as a source, since tests compare it to
     * players' data sources.
     */
    static DataSource sound(int rawId) {
        return DataSource.toDataSource("android.resource://com.privano.taxi1870/" + rawId);
    }

    void launch() {
        activities.add(Robolectric.buildActivity(MainActivity.class).setup());
        pump();
    }

    /** Runs what is posted to the main thread and hands on what the app started. */
    void pump() {
        shadowMainLooper().idle();
        // Intents Android would deliver are handed on here: the first creates the service, and
        // each one runs onStartCommand on it.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(RideForegroundService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that called stopSelf is destroyed at once, so the next start intent
            // creates a fresh one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Finishing activities go through pause, stop and destroy, so their onDestroy runs. They
        // also leave the list, so sheetActivity no longer sees them.
        for (Iterator<ActivityController<?>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<?> activity = it.next();
            if (activity.get().isFinishing()) {
                activity.pause().stop().destroy();
                it.remove();
            }
        }
        shadowMainLooper().idle();
    }

    /** Pumps until the condition holds, false after the given seconds. */
    boolean await(BooleanSupplier condition, double seconds) throws InterruptedException {
        // Checked after each pump, so 0 seconds still gives one pump and one check; the last check
        // may come after the deadline.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** The alerts posted (the foreground notification left out). */
    List<Notification> notifications() {
        List<Notification> alerts = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Alerts are picked by channel id, not by notification id.
            if ("taxi_driver_alerts_v4".equals(n.getChannelId())) {
                alerts.add(n);
            }
        }
        return alerts;
    }

    /**
     * A missing title or text shows as "null" in the result.
     */
    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> sheets = new ArrayList<>();
        for (View view : windows.getViews()) {
            // FreeServiceOverlay.show adds its sheet with this type; activity windows have other
            // types and are left out.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                sheets.add(view);
            }
        }
        return sheets;
    }

    /** The open FreeServiceAlertActivity, or null. */
    FreeServiceAlertActivity sheetActivity() {
        // Newest first, so the latest sheet activity is returned when several are open.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get() instanceof FreeServiceAlertActivity) {
                return (FreeServiceAlertActivity) activities.get(i).get();
            }
        }
        return null;
    }

    void stop() {
        // Destroys only the service; activities stay, and a second call does nothing.
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}
