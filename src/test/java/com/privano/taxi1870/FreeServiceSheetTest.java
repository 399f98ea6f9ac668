/*
 * Tests the free-service offer end to end. A node server process per test pushes socket events
 * through StandIn.emit, RobolectricHost runs the app, and each test checks the overlay or
 * FreeServiceAlertActivity, sounds, notifications and toasts. A StandIn.post to
 * accept-free-service as uid 7 with token t7 makes another driver take service 77.
 */
package com.privano.taxi1870;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FreeServiceSheetTest {

    /**
     * Body the app is expected to build from the address, destination and amount that offer sends.
     */
    private static final String TEXT = "مبدا: ونک\nمقصد: پونک\nکرایه: 120000 تومان";

    private StandIn standIn;
    private RobolectricHost host;

    @Before
    public void goOnline() throws Exception {
        standIn = new StandIn();
        host = new RobolectricHost("driver_status", "active", "uid", "42", "token", "t42",
                "socket_url", standIn.url(), "api_url", standIn.url() + "/api");
        host.launch();
        // Tests emit only after the server reports the join, so the socket is in room 42 first.
        assertTrue(standIn.printed("joined room 42", 10));
    }

    @After
    public void stop() {
        host.stop();
        standIn.close();
    }

    /**
     * room is spliced in raw, so "null" sends JSON null and "42" a number, while target goes in as
     * a string; the data always describes service 77.
     */
    private void offer(String room, String target) throws Exception {
        standIn.emit("{\"action\":\"new_free_service\",\"room\":" + room + ",\"target_driver_id\":\"" + target
                + "\",\"data\":{\"service_id\":77,\"address\":\"ونک\",\"destination\":\"پونک\",\"amount\":120000}}");
    }

    /**
     * Callers must allow overlays first; otherwise the offer opens the activity and this wait
     * fails after 10 seconds.
     */
    private View overlay() throws Exception {
        offer("null", "42");
        assertTrue(host.await(() -> host.overlays().size() == 1, 10));
        return host.overlays().get(0);
    }

    /**
     * Needs overlays not allowed in the test, so the offer arrives as FreeServiceAlertActivity.
     */
    private FreeServiceAlertActivity sheetActivity() throws Exception {
        offer("null", "42");
        assertTrue(host.await(() -> host.sheetActivity() != null, 10));
        return host.sheetActivity();
    }

    private void tap(View sheet, int button, String toast) throws Exception {
        sheet.findViewById(button).performClick();
        // The accept answer comes back asynchronously, so the wait is on the latest toast's text.
        assertTrue(host.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10));
    }

    @Test
    public void freeServiceShowsOverlayWhereAllowed() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);

        View sheet = overlay();

        assertEquals("سرویس آزاد جدید", ((TextView) sheet.findViewById(R.id.free_title)).getText().toString());
        assertEquals(TEXT, ((TextView) sheet.findViewById(R.id.free_body)).getText().toString());
        assertEquals(RobolectricHost.sound(R.raw.free), host.lastSound());
        assertNull(host.sheetActivity());
    }

    @Test
    public void acceptOnSheetActivityTakesTheService() throws Exception {
        FreeServiceAlertActivity activity = sheetActivity();
        assertEquals(TEXT, activity.getIntent().getStringExtra("body"));
        assertEquals("77", activity.getIntent().getStringExtra("ride_id"));

        tap(activity.getWindow().getDecorView(), R.id.free_accept, "سرویس به شما واگذار شد");

        // Success closes the sheet and stops the alert sound, through the close and
        // STOP_ALERT_SOUND steps in bind.
        assertTrue(activity.isFinishing());
        assertTrue(host.soundStopped());
        assertTrue(standIn.printed("free service 77 accepted by 42", 5));
    }

    @Test
    public void dismissStopsSoundAndClosesOverlay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        View sheet = overlay();

        sheet.findViewById(R.id.free_dismiss).performClick();
        // pump runs the posted window removal and hands DISMISS_FREE_NOTIF to the service, which
        // must stay alive afterwards.
        host.pump();

        assertTrue(host.overlays().isEmpty());
        assertTrue(host.soundStopped());
        assertNotNull(host.service);
    }

    @Test
    public void serviceTakenElsewhereClosesSheetActivity() throws Exception {
        FreeServiceAlertActivity activity = sheetActivity();

        standIn.post("/api/accept-free-service", "{\"service_id\":77,\"uid\":7}", "t7");

        assertTrue(host.await(activity::isFinishing, 10));
        assertTrue(host.soundStopped());
    }

    @Test
    public void freeServiceInBackgroundWithoutOverlayIsNotified() throws Exception {
        // The app's process is reported as cached and overlays are off, so the offer must become a
        // notification, not an activity.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.processName = host.app.getPackageName();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(host.app.getSystemService(ActivityManager.class)).setProcesses(List.of(background));

        offer("null", "42");

        assertTrue(host.await(() -> host.notifications().size() == 1, 10));
        assertEquals("سرویس آزاد جدید: " + TEXT, RobolectricHost.text(host.notifications().get(0)));
        assertNull(host.sheetActivity());

        // The same takeover by driver 7 must withdraw that notification.
        standIn.post("/api/accept-free-service", "{\"service_id\":77,\"uid\":7}", "t7");
        assertTrue(host.await(() -> host.notifications().isEmpty(), 10));
    }

    @Test
    public void noSheetForAnotherTargetOrBusyDriver() throws Exception {
        // Three events are sent: an offer for driver 7, an offer while open_service is busy, and a
        // message. Only the message may notify, and a single player in all shows that neither
        // offer sounded.
        offer("42", "7");
        host.prefs().edit().putString("open_service", "busy").commit();
        offer("null", "42");
        standIn.emit("{\"action\":\"new_message\",\"room\":42,\"data\":{\"content\":\"z\"}}");

        assertTrue(host.await(() -> host.notifications().size() == 1, 10));
        assertNull(host.sheetActivity());
        assertEquals(RobolectricHost.sound(R.raw.message), host.lastSound());
        assertEquals(1, host.players.size());
    }

    @Test
    public void acceptShowsRefusalAndUnreachableServer() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        View sheet = overlay();
        // Driver 7 takes the service before the tap, so accept is refused and the overlay stays.
        standIn.post("/api/accept-free-service", "{\"service_id\":77,\"uid\":7}", "t7");

        tap(sheet, R.id.free_accept, "این سرویس توسط راننده دیگری پذیرفته شد");
        assertEquals(1, host.overlays().size());

        // Port 1 is expected to refuse connections, so the next tap, which reads api_url again,
        // cannot reach the server.
        host.prefs().edit().putString("api_url", "http://127.0.0.1:1/api").commit();
        tap(sheet, R.id.free_accept, "ارتباط با سرور برقرار نشد");
        assertFalse(host.overlays().isEmpty());
    }
}
