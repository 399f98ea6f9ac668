/*
 * Runs the whole app against a running server and prints each new sound, sound stop, notification,
 * activity, sheet, closed sheet and toast as a '>> ' line. Each loop pumps the main thread through
 * RobolectricHost, reports only objects not already in the identity sets of things seen, and
 * sleeps 100 ms. As a result each item is printed once and each sheet is tapped at most once.
 */
package com.privano.taxi1870;

import android.app.Notification;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test (mvn test leaves it out): runs the app under Robolectric for -Dseconds,
 * with the driver's stored state from -Ddriver_status, -Duid, -Dtoken, -Dsocket_url, -Dapi_url.
 * -Doverlay=true lets the app draw overlays; -Dtap=accept or -Dtap=dismiss presses that button on
 * each free-service sheet. Prints the app's log and what the driver sees and hears.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        // Defaults point to a local server on port 8787. System properties are appended after
        // them, and because the constructor writes pairs in order, the later value for a key wins.
        List<String> prefs = new ArrayList<>(List.of(
                "socket_url", "http://127.0.0.1:8787", "api_url", "http://127.0.0.1:8787/api"));
        for (String key : new String[]{"driver_status", "uid", "token", "socket_url", "api_url"}) {
            if (System.getProperty(key) != null) {
                prefs.add(key);
                prefs.add(System.getProperty(key));
            }
        }
        // Boolean.getBoolean reads the system property, so only -Doverlay=true allows overlays;
        // otherwise offers come as FreeServiceAlertActivity.
        ShadowSettings.setCanDrawOverlays(Boolean.getBoolean("overlay"));
        String tap = System.getProperty("tap", "");

        RobolectricHost host = new RobolectricHost(prefs.toArray(new String[0]));
        host.launch();

        // Identity sets, so two equal-looking objects are each reported while one object is never
        // reported twice.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<ShadowMediaPlayer> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
        List<View> shown = new ArrayList<>();
        int toasts = 0;
        long end = System.nanoTime() + (long) (Double.parseDouble(System.getProperty("seconds", "60")) * 1e9);
        while (System.nanoTime() < end) {
            host.pump();
            for (ShadowMediaPlayer player : new ArrayList<>(host.players)) {
                // A player counts once its data source is set; one created but not yet given a
                // source is checked again next loop.
                if (player.getDataSource() != null && seen.add(player)) {
                    System.out.println(">> SOUND " + soundName(player));
                }
                if (player.getState() == ShadowMediaPlayer.State.END && stopped.add(player)) {
                    System.out.println(">> SOUND " + soundName(player) + " stopped");
                }
            }
            for (Notification notification : host.notifications()) {
                if (seen.add(notification)) {
                    System.out.println(">> NOTIFICATION " + RobolectricHost.text(notification));
                }
            }
            // Overlay windows and open FreeServiceAlertActivity decor views are gathered alike, so
            // both ways of showing an offer are reported and tapped.
            List<View> sheets = new ArrayList<>(host.overlays());
            for (ActivityController<?> activity : host.activities) {
                if (seen.add(activity.get())) {
                    System.out.println(">> ACTIVITY " + activity.get().getClass().getSimpleName()
                            + " " + activity.getIntent().getExtras());
                }
                if (activity.get() instanceof FreeServiceAlertActivity) {
                    sheets.add(activity.get().getWindow().getDecorView());
                }
            }
            for (View sheet : sheets) {
                if (seen.add(sheet)) {
                    System.out.println(">> SHEET " + ((TextView) sheet.findViewById(R.id.free_title)).getText()
                            + ": " + ((TextView) sheet.findViewById(R.id.free_body)).getText());
                    if (!tap.isEmpty()) {
                        System.out.println(">> TAP " + tap);
                        // Any tap value other than accept presses dismiss.
                        sheet.findViewById("accept".equals(tap) ? R.id.free_accept : R.id.free_dismiss).performClick();
                    }
                }
            }
            // A sheet seen last loop but absent from this one was removed, or its activity was
            // destroyed by pump.
            for (View sheet : shown) {
                if (!sheets.contains(sheet)) {
                    System.out.println(">> SHEET CLOSED");
                }
            }
            shown = sheets;
            // Only the latest toast text is printed, so when two toasts appear within one loop the
            // first goes unreported.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println(">> TOAST " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(100);
        }
        host.stop();
    }

    /**
     * Scans R.raw fields reflectively for the resource whose URI equals the player's source; '?'
     * when none matches.
     */
    private static String soundName(ShadowMediaPlayer player) throws IllegalAccessException {
        for (Field raw : R.raw.class.getFields()) {
            if (RobolectricHost.sound(raw.getInt(null)).equals(player.getDataSource())) {
                return raw.getName();
            }
        }
        return "?";
    }
}
