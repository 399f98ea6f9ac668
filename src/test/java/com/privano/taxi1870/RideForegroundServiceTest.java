/*
 * Tests how RideForegroundService handles socket events and its own lifecycle. It covers joining
 * the driver's room, the notification, sound and open_service state each action leaves, the intent
 * of a tapped alert, teardown, keeping one socket after a reconnect, and refusal for an inactive
 * driver or a uid that is not digits. Each test gets a fresh node server process, then the app
 * with no token stored.
 */
package com.privano.taxi1870;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RideForegroundServiceTest {

    private StandIn standIn;
    private RobolectricHost host;

    @Before
    public void startStandIn() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
        standIn.close();
    }

    private void online(String status, String uid) throws Exception {
        host = new RobolectricHost("driver_status", status, "uid", uid,
                "socket_url", standIn.url(), "api_url", standIn.url() + "/api");
        host.launch();
        // Only the active driver 42 is expected to join room 42; the other tests check their own
        // outcome.
        if ("active".equals(status) && "42".equals(uid)) {
            assertTrue(standIn.printed("joined room 42", 10));
        }
    }

    /** Pushes an event and waits for the count of posted notifications to reach the given one. */
    private Notification push(String json, int notifications) throws Exception {
        standIn.emit(json);
        // Waits for at least the count, so extra alerts do not fail the wait; tests needing the
        // exact total check it themselves.
        assertTrue(host.await(() -> host.notifications().size() >= notifications, 10));
        return host.notifications().get(notifications - 1);
    }

    @Test
    public void activeDriverGoesOnlineAndJoinsRoom() throws Exception {
        online("active", "42");

        // The foreground notification uses the silent channel, while the alert channel that
        // notifications() filters on must already exist.
        Notification foreground = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("taxi_driver_silent_v3", foreground.getChannelId());
        assertNotNull(host.app.getSystemService(NotificationManager.class)
                .getNotificationChannel("taxi_driver_alerts_v4"));
    }

    @Test
    public void newMessageSoundsAndNotifies() throws Exception {
        online("active", "42");

        Notification alert = push("{\"action\":\"new_message\",\"room\":42,\"data\":{\"content\":\"سلام\"}}", 1);

        assertEquals("پیام جدید: سلام", RobolectricHost.text(alert));
        assertEquals(RobolectricHost.sound(R.raw.message), host.lastSound());
    }

    @Test
    public void privateServiceForThisDriverMarksBusy() throws Exception {
        online("active", "42");

        // room and amount go as strings here; "42" still matches this driver's room.
        Notification alert = push("{\"action\":\"new_service\",\"room\":\"42\",\"data\":"
                + "{\"address\":\"میدان آزادی\",\"destination\":\"تجریش\",\"amount\":\"85000\"}}", 1);

        assertEquals("سرویس اختصاصی جدید: مبدا: میدان آزادی\nمقصد: تجریش\nکرایه: 85000 تومان",
                RobolectricHost.text(alert));
        assertEquals("busy", host.prefs().getString("open_service", ""));
        assertEquals(RobolectricHost.sound(R.raw.service), host.lastSound());
    }

    @Test
    public void cancelledRideFreesTheDriver() throws Exception {
        online("active", "42");
        // Preset to busy so the test proves cancel_service sets it to free.
        host.prefs().edit().putString("open_service", "busy").commit();

        Notification alert = push("{\"action\":\"cancel_service\",\"room\":42,\"data\":{}}", 1);

        assertEquals("انصراف از سرویس: سرویس شما توسط مسافر کنسل گردید", RobolectricHost.text(alert));
        assertEquals("free", host.prefs().getString("open_service", ""));
        assertEquals(RobolectricHost.sound(R.raw.cancel), host.lastSound());
    }

    @Test
    public void paymentChangeSoundsAndNotifies() throws Exception {
        online("active", "42");

        Notification alert = push("{\"action\":\"customer_changed_payement_method\",\"room\":42,\"data\":{}}", 1);

        assertEquals("پرداخت آنلاین سرویس: هزینه سرویس به صورت آنلاین واریز گردید",
                RobolectricHost.text(alert));
        assertEquals(RobolectricHost.sound(R.raw.pay), host.lastSound());
    }

    @Test
    public void tappedAlertOpensMainActivityAndDestroyReleasesAll() throws Exception {
        online("active", "42");
        Notification alert = push("{\"action\":\"new_message\",\"room\":42,\"data\":{\"content\":\"x\"}}", 1);

        // Sending the content intent records an activity start that pump then builds; ride_id "0"
        // is what a chat alert carries.
        alert.contentIntent.send();
        host.pump();
        Intent opened = host.activities.get(host.activities.size() - 1).getIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("0", opened.getStringExtra("ride_id"));

        // Destroying the service must stop the sound and leave room 42 on the server.
        host.stop();
        assertTrue(host.soundStopped());
        assertTrue(standIn.printed("left room 42", 10));
    }

    @Test
    public void startCommandAfterNetworkDropKeepsOneSocket() throws Exception {
        online("active", "42");
        // Closing the server drops the socket; the wait is for the service's DISCONNECTED log.
        standIn.close();
        assertTrue(host.await(() -> ShadowLog.getLogsForTag("TAXI_SERVICE").stream()
                .anyMatch(log -> log.msg.equals("DISCONNECTED")), 10));

        // A start command after the drop; the rest of the test shows it does not leave a second
        // socket behind.
        host.app.startService(new Intent(host.app, RideForegroundService.class));
        host.pump();
        // Restarted on the old port, where the app's socket reconnects.
        standIn = new StandIn(standIn.port);

        assertTrue(standIn.printed("joined room 42", 15));
        // time for a second socket, if one is left, to reconnect too
        host.await(() -> ShadowLog.getLogsForTag("TEST_APP").stream()
                .filter(log -> log.msg.equals("NATIVE SOCKET CONNECTED")).count() > 2, 6);
        push("{\"action\":\"new_message\",\"data\":{\"content\":\"x\"}}", 1); // to every socket
        // Two players within 2 seconds would mean a second socket also handled the message.
        assertFalse(host.await(() -> host.players.size() > 1, 2));
    }

    @Test
    public void eventsForOtherRoomsAreIgnored() throws Exception {
        online("active", "42");

        // sent to every driver: its room is not this driver's
        standIn.emit("{\"action\":\"new_service\",\"room\":null,\"data\":{\"address\":\"x\"}}");
        // An event with no room is ignored like a foreign one: no alert, and open_service stays
        // unset.
        standIn.emit("{\"action\":\"cancel_service\",\"data\":{}}");
        // Sent last, so its alert marks the point after which the two earlier events had their
        // chance to act.
        Notification last = push("{\"action\":\"new_message\",\"room\":42,\"data\":{\"content\":\"y\"}}", 1);

        assertEquals(1, host.notifications().size());
        assertEquals("پیام جدید: y", RobolectricHost.text(last));
        assertEquals("", host.prefs().getString("open_service", ""));
    }

    @Test
    public void inactiveDriverStopsTheService() throws Exception {
        online("inactive", "42");

        // The service stopped itself on its first start, so pump destroyed it and cleared
        // host.service.
        assertNull(host.service);
        assertFalse(standIn.printed("joined room 42", 1));
    }

    @Test
    public void uidThatIsNotDigitsJoinsNoRoom() throws Exception {
        online("active", "abc");

        assertTrue(host.await(() -> ShadowLog.getLogsForTag("TEST_APP").stream()
                .anyMatch(log -> log.msg.equals("NATIVE JOIN FAILED: INVALID UID => abc")), 10));
        assertFalse(standIn.lines.stream().anyMatch(line -> line.startsWith("joined room")));
    }
}
