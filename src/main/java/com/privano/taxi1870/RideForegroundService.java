/*
 * Keeps a driver's device connected to a Socket.IO server from a foreground service, and turns the
 * server's "api_service" events into alert sounds, brief screen wake-ups and notifications or a
 * free-service sheet. onCreate creates the notification channels, enters the foreground and
 * connects if the driver is active. onStartCommand re-checks the "driver_status" preference,
 * reconnects, or handles the stop and dismiss actions. connectSocket registers handlers that call
 * joinRoom, playSound, wakeUpScreen and showRideNotification. Shared state is the socket, the
 * single MediaPlayer, the isConnecting flag, lastFreeNotifId and the "app" preferences keys uid,
 * driver_status, open_service and socket_url; the static acceptFreeServiceAsync posts an accept
 * request off the main thread and reports back on it.
 */
package com.privano.taxi1870;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * A started, not bound, service: onBind returns null, so all control comes through start intents
 * and socket events.
 */
public class RideForegroundService extends Service {

    /**
     * Only some logs use this tag; most use the literal "TEST_APP", so both tags are needed when
     * filtering the log.
     */
    private static final String TAG = "TAXI_SERVICE";

    /**
     * Id of the ongoing foreground notification. Alert ids come from showRideNotification's
     * 9000–9899 range, so an alert never replaces this one.
     */
    private static final int FOREGROUND_ID = 5001;

    /**
     * Android keeps a channel's sound, importance and vibration once it exists, and
     * createNotificationChannels only creates missing channels, so a settings change only takes
     * effect under a new channel id.
     */
    private static final String CHANNEL_SILENT = "taxi_driver_silent_v3";
    private static final String CHANNEL_ALERT = "taxi_driver_alerts_v4";

    /**
     * The one Socket.IO client shared by connectSocket, joinRoom, onStartCommand and onDestroy;
     * null before the first connect and after onDestroy.
     */
    private Socket socket;
    /**
     * At most one alert sound exists at a time. playSound, its completion listener, stopAlertSound
     * and onDestroy each release the player and then set this field to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set before a client is built and cleared by the connect and disconnect handlers or a URI
     * error. While it is set, repeated connectSocket calls return instead of building a second
     * client.
     */
    private boolean isConnecting = false;
    /** آخرین id نوتیفیکیشن سرویس آزاد برای حذف در dismiss */
    private int lastFreeNotifId = -1;

    /**
     * Channels are created before startForeground because on Android O and later the foreground
     * notification is posted on CHANNEL_SILENT. Entering the foreground first also means the
     * service is already foreground before any network work starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannels();

        startForeground(
                FOREGROUND_ID,
                createForegroundNotification()
        );

        // All settings come from the private "app" preferences. The uid and driver_status read
        // here decide whether a socket is opened at all.
        SharedPreferences prefs =
                getSharedPreferences("app", MODE_PRIVATE);

        String driverStatus =
                prefs.getString("driver_status", "inactive");

        String uid =
                prefs.getString("uid", "");

        /*
         |--------------------------------------------------------------------------
         | فقط رانندگان فعال
         |--------------------------------------------------------------------------
        */

        if (
                "active".equals(driverStatus) &&
                        uid != null &&
                        !uid.trim().isEmpty()
        ) {

            // Connects only when the status is exactly "active" and uid is not blank. Otherwise
            // the service stays in the foreground without a socket; onStartCommand then stops it
            // when the status is not active.
            connectSocket();

            Log.e(
                    "TEST_APP",
                    "NATIVE SOCKET STARTED FOR DRIVER => " + uid
            );

        } else {

            // Records the status and uid that blocked the connection, which helps explain a silent
            // driver.
            Log.e(
                    "TEST_APP",
                    "NATIVE SOCKET BLOCKED: status="
                            + driverStatus
                            + " uid="
                            + uid
            );
        }
    }

    /**
     * Handles two kinds of start: action intents that stop the sound or dismiss a free alert, and
     * plain starts that check the driver's status and make sure the socket is up.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {

        // intent can be null when the system recreates a START_STICKY service, so both actions are
        // matched only on a non-null intent.
        if (
                intent != null &&
                        ("STOP_ALERT_SOUND".equals(
                                intent.getAction()
                        ) ||
                                "DISMISS_FREE_NOTIF".equals(
                                        intent.getAction()
                                ))
        ) {

            // Both actions stop any playing alert sound before the notification is removed.
            stopAlertSound();

            // The default of -1 means no id was sent, so the cancel below is skipped.
            int notifId =
                    intent.getIntExtra("notif_id", -1);

            if (notifId >= 0) {

                NotificationManager nm =
                        (NotificationManager) getSystemService(
                                NOTIFICATION_SERVICE
                        );

                if (nm != null) {
                    nm.cancel(notifId);
                }
            }

            SharedPreferences prefs =
                    getSharedPreferences("app", MODE_PRIVATE);

            String status =
                    prefs.getString(
                            "driver_status",
                            "inactive"
                    );

            // Even an action intent ends the service when the driver has since become inactive;
            // START_NOT_STICKY keeps the system from restarting it.
            if (!"active".equals(status)) {
                stopSelf();
                return START_NOT_STICKY;
            }

            // An action intent never triggers a reconnect; it only keeps the service alive and
            // sticky.
            return START_STICKY;
        }

        SharedPreferences prefs =
                getSharedPreferences("app", MODE_PRIVATE);

        String driver_status =
                prefs.getString("driver_status", "inactive");

        Log.e(
                "TEST_APP",
                "DRIVER STATUS => " + driver_status
        );

        // getString is given a default, so a missing key reads as "inactive" and stops the
        // service.
        if (!driver_status.equals("active")) {

            Log.e(
                    "TEST_APP",
                    "DRIVER INACTIVE"
            );

            stopSelf();

            return START_NOT_STICKY;
        }

        // Reconnects only when there is no connected client; connectSocket also returns early
        // while an attempt is already in progress.
        if (
                socket == null ||
                        !socket.connected()
        ) {

            connectSocket();
        }

        Log.e(
                "TEST_APP",
                "SERVICE onStartCommand"
        );

        String uid =
                prefs.getString("uid", "");

        Log.e(
                "TEST_APP",
                "SERVICE UID => " + uid
        );

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and this method with a null intent.
        return START_STICKY;
    }

    /**
     * Releases the player and the socket so no sound keeps playing and no event handler runs after
     * the service is gone.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        try {

            if (mediaPlayer != null) {

                if (
                        mediaPlayer.isPlaying()
                ) {

                    mediaPlayer.stop();
                }

                mediaPlayer.release();

                mediaPlayer = null;
            }

            if (socket != null) {

                // off() removes every listener first, so the disconnect that follows does not
                // reach the handlers registered in connectSocket.
                socket.off();

                socket.disconnect();

                socket.close();

                // Clearing the field means a later connectSocket in a recreated instance starts
                // from a fresh client.
                socket = null;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * No binding is offered, so callers must use start intents.
     */
    @Override
    public IBinder onBind(
            Intent intent
    ) {

        return null;
    }

    /*
     |--------------------------------------------------------------------------
     | PLAY SOUND
     |--------------------------------------------------------------------------
    */

    private void playSound(String type) {

        // Maps an event type to a raw sound resource and plays it once on the alarm stream. Any
        // current player is stopped and released first, so a new alert cuts off the previous one.
        // An unknown type returns after that release, so it still silences the previous sound.
        try {

            if (mediaPlayer != null) {

                if (
                        mediaPlayer.isPlaying()
                ) {

                    mediaPlayer.stop();
                }

                mediaPlayer.release();

                mediaPlayer = null;
            }

            // 0 serves as the "no sound" marker because generated resource ids are never 0.
            int soundRes = 0;

            // The keys are the same action strings that the "api_service" handler passes in,
            // including the payment key as it is spelled there.
            switch (type) {

                case "new_service":

                    soundRes = R.raw.service;

                    break;

                case "cancel_service":

                    soundRes = R.raw.cancel;

                    break;

                case "new_message":

                    soundRes = R.raw.message;

                    break;

                case "new_free_service":

                    soundRes = R.raw.free;

                    break;

                case "customer_changed_payement_method":


                    soundRes = R.raw.pay;

                    break;
            }

            if (soundRes == 0) {
                return;
            }

            // MediaPlayer.create returns an already prepared player, or null if the resource
            // cannot be opened; null leaves the field empty and plays nothing.
            mediaPlayer =
                    MediaPlayer.create(
                            this,
                            soundRes
                    );

            if (mediaPlayer == null) {
                return;
            }

            // USAGE_ALARM routes playback by alarm usage rather than notification or media usage,
            // so the volume and policy applied are those for alarms.
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(
                                    AudioAttributes.USAGE_ALARM
                            )
                            .setContentType(
                                    AudioAttributes.CONTENT_TYPE_SONIFICATION
                            )
                            .build()
            );

            // Each alert plays once; the completion listener below then frees the player.
            mediaPlayer.setLooping(false);

            // Releases the finished player, but clears the field only if it still points to this
            // player, so a newer sound started in the meantime keeps its reference.
            mediaPlayer.setOnCompletionListener(mp -> {

                mp.release();

                if (mediaPlayer == mp) {
                    mediaPlayer = null;
                }
            });

            mediaPlayer.start();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Turns the screen on and keeps it bright for about three seconds so an incoming alert is
     * visible. The lock is timed and never released by hand.
     */
    private void wakeUpScreen() {

        try {

            PowerManager pm =
                    (PowerManager) getSystemService(
                            POWER_SERVICE
                    );

            if (pm == null) {
                return;
            }

            // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, instead of only
            // keeping an already-lit screen from dimming.
            PowerManager.WakeLock wl =
                    pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "taxiapp:ALERT_WAKE"
                    );

            // Non-reference-counted, so this lock is held at most once no matter how it is
            // acquired.
            wl.setReferenceCounted(false);

            // The 3000 ms timeout releases the lock by itself; a new lock object is created on
            // each call.
            wl.acquire(3000);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /*
     |--------------------------------------------------------------------------
     | JOIN ROOM
     |--------------------------------------------------------------------------
    */

    private void joinRoom() {

        // Called from the connect handler; emitting on a disconnected client would be pointless,
        // so the call is skipped and logged.
        if (
                socket == null ||
                        !socket.connected()
        ) {

            Log.e(
                    "TEST_APP",
                    "NATIVE JOIN SKIPPED: SOCKET NOT CONNECTED"
            );

            return;
        }

        SharedPreferences prefs =
                getSharedPreferences("app", MODE_PRIVATE);

        String uid =
                prefs.getString("uid", "");

        // The trimmed uid must be a positive decimal with no leading zero. "42" and " 42 " pass
        // and send "42"; "0", "042", "" and "abc" are rejected and nothing is emitted.
        if (
                uid == null ||
                        uid.trim().isEmpty() ||
                        !uid.trim().matches("[1-9][0-9]*")
        ) {

            Log.e(
                    "TEST_APP",
                    "NATIVE JOIN FAILED: INVALID UID => " + uid
            );

            return;
        }

        try {

            JSONObject obj =
                    new JSONObject();

            obj.put(
                    "room",
                    uid.trim()
            );

            // Joins by emitting the event "connected" with a body like {"room":"42"}. Later room
            // checks in the event handler compare against this same uid.
            socket.emit(
                    "connected",
                    obj
            );

            Log.e(
                    "TEST_APP",
                    "NATIVE JOIN ROOM REQUEST => " + uid.trim()
            );

        } catch (Exception e) {

            Log.e(
                    "TEST_APP",
                    "NATIVE JOIN ROOM ERROR",
                    e
            );
        }
    }

    /*
     |--------------------------------------------------------------------------
     | CONNECT SOCKET
     |--------------------------------------------------------------------------
    */

    private synchronized void connectSocket() {

        // Synchronized together with isConnecting so that calls from onCreate, onStartCommand and
        // socket threads never build two clients at once. It returns early when an attempt is in
        // progress or a client is already connected.
        if (isConnecting) {
            return;
        }

        if (
                socket != null &&
                        socket.connected()
        ) {

            return;
        }

        try {

            isConnecting = true;

            IO.Options options =
                    new IO.Options();

            // Reconnection is effectively unlimited, with a delay that starts at 1 s and is capped
            // at 15 s; each connection attempt times out after 10 s.
            options.reconnection = true;

            options.reconnectionAttempts =
                    Integer.MAX_VALUE;

            options.reconnectionDelay =
                    1000;

            options.reconnectionDelayMax =
                    15000;

            options.timeout =
                    10000;

            // With forceNew false the client library may reuse a cached manager for the same URL
            // rather than open a separate connection.
            options.forceNew = false;

            // The old client's listeners are removed and the client is closed before it is
            // replaced, so its handlers cannot fire alongside the new ones.
            if (socket != null) {

                socket.off();

                socket.close();
            }

            // The server URL comes from the socket_url preference, with a built-in default when
            // the key is missing; a malformed value raises the URISyntaxException caught below.
            socket =
                    IO.socket(
                            getSharedPreferences("app", MODE_PRIVATE)
                                    .getString("socket_url", "http://203.0.113.10:8787"),
                            options
                    );

            /*
             |--------------------------------------------------------------------------
             | CONNECT
             |--------------------------------------------------------------------------
            */

            socket.on(
                    Socket.EVENT_CONNECT,
                    args -> {

                        // Runs on every EVENT_CONNECT, including after automatic reconnects.
                        // Clearing the flag and calling joinRoom each time means the room is
                        // joined again after every reconnect.
                        isConnecting = false;

                        Log.e(
                                "TEST_APP",
                                "NATIVE SOCKET CONNECTED"
                        );

                        joinRoom();
                    }
            );

            /*
             |--------------------------------------------------------------------------
             | CONNECT ERROR
             |--------------------------------------------------------------------------
            */

            socket.on(
                    Socket.EVENT_CONNECT_ERROR,
                    args -> {

                        // Errors are only logged; retrying is left to the reconnection options set
                        // above.
                        Log.e(
                                "TEST_APP",
                                "CONNECT ERROR"
                        );
                    }
            );

            /*
             |--------------------------------------------------------------------------
             | ERROR
             |--------------------------------------------------------------------------
            */

            socket.on(
                    "error",
                    args -> {

                        // Server-sent "error" events are logged only.
                        Log.e(
                                "TEST_APP",
                                "SOCKET ERROR"
                        );
                    }
            );

            /*
             |--------------------------------------------------------------------------
             | DISCONNECT
             |--------------------------------------------------------------------------
            */

            socket.on(
                    Socket.EVENT_DISCONNECT,
                    args -> {

                        Log.e(
                                TAG,
                                "DISCONNECTED"
                        );

                        // Clearing the flag on disconnect lets a later onStartCommand build a new
                        // client if automatic reconnection does not recover.
                        isConnecting = false;
                    }
            );

            /*
             |--------------------------------------------------------------------------
             | API SERVICE
             |--------------------------------------------------------------------------
            */

            socket.on(
                    "api_service",
                    args -> {

                        // Every server push arrives as one object with "action", "room" and
                        // "data". The branches below dispatch on action, and most of them act only
                        // for this driver.
                        try {

                            // An event with no arguments has nothing to read and is dropped.
                            if (args.length == 0) {
                                return;
                            }

                            // The first argument is cast to JSONObject; a payload of another type
                            // throws and is caught at the end of this handler.
                            JSONObject socketData =
                                    (JSONObject) args[0];

                            String action =
                                    socketData.optString(
                                            "action",
                                            ""
                                    );

                            // String.valueOf makes both forms of room comparable to the stored
                            // uid: a numeric room 42 becomes "42", and a missing room becomes
                            // "null", which never equals a valid uid.
                            String room =
                                    String.valueOf(
                                            socketData.opt("room")
                                    );

                            // data may be null; each branch then keeps empty strings or skips its
                            // work.
                            JSONObject data =
                                    socketData.optJSONObject("data");

                            Log.e(
                                    TAG,
                                    "ACTION => " + action +
                                            " ROOM => " + room
                            );

                            /*
                             |--------------------------------------------------------------------------
                             | NEW MESSAGE
                             |--------------------------------------------------------------------------
                            */

                            if (
                                    action.equals("new_message")
                            ) {

                                // Chat messages are not filtered by room: every new_message plays
                                // its sound, wakes the screen and is shown with ride id "0".
                                playSound(
                                        "new_message"
                                );

                                wakeUpScreen();

                                String message = "";

                                if (data != null) {

                                    message =
                                            data.optString(
                                                    "content",
                                                    ""
                                            );
                                }

                                showRideNotification(
                                        "پیام جدید",
                                        message,
                                        "0"
                                );
                            }

                            /*
                             |--------------------------------------------------------------------------
                             | NEW SERVICE
                             |--------------------------------------------------------------------------
                            */

                            else if (
                                    action.equals("new_service")
                            ) {

                                // Empty defaults keep the notification text well formed when data
                                // or a field is missing.
                                String address = "";
                                String destination = "";
                                String amount = "";

                                if (data != null) {

                                    address =
                                            data.optString(
                                                    "address",
                                                    ""
                                            );

                                    destination =
                                            data.optString(
                                                    "destination",
                                                    ""
                                            );

                                    amount =
                                            data.optString(
                                                    "amount",
                                                    ""
                                            );
                                }

                                SharedPreferences prefs =
                                        getSharedPreferences(
                                                "app",
                                                MODE_PRIVATE
                                        );

                                String uid =
                                        prefs.getString(
                                                "uid",
                                                ""
                                        );

                                Log.e(
                                        "TEST_APP",
                                        "UID => " + uid
                                );

                                Log.e(
                                        "TEST_APP",
                                        "ROOM => " + room
                                );

                                // A private service is shown only when room equals this driver's
                                // uid, for example room "42" with uid "42". Services for other
                                // rooms are logged and ignored.
                                if (
                                        room.trim().equals(
                                                uid.trim()
                                        )
                                ) {

                                    Log.e(
                                            "TEST_APP",
                                            "PRIVATE SERVICE MATCHED"
                                    );

                                    /*
                                     | ثبت سفر باز در SharedPreferences تا هشدار سرویس آزاد نادیده گرفته شود
                                     */
                                    prefs.edit().putString("open_service", "busy").apply();

                                    // Runs after open_service is marked "busy", so free-service
                                    // alarms are suppressed as soon as this alert plays.
                                    playSound(
                                            "new_service"
                                    );

                                    wakeUpScreen();

                                    // Three lines of pickup, destination and fare; BigTextStyle in
                                    // showRideNotification lets all of them show.
                                    String text =
                                            "مبدا: "
                                                    + address
                                                    + "\n"
                                                    + "مقصد: "
                                                    + destination
                                                    + "\n"
                                                    + "کرایه: "
                                                    + amount
                                                    + " تومان";

                                    // "0" is passed as the ride id for alerts that are not free
                                    // services.
                                    showRideNotification(
                                            "سرویس اختصاصی جدید",
                                            text,
                                            "0"
                                    );
                                }
                            }

                            else if (
                                    action.equals("free_service_status_changed")
                            ) {

                                // Free-service status changes are targeted by target_driver_id
                                // rather than by room. A match silences the alert and removes any
                                // free-service notification or sheet.
                                SharedPreferences prefs =
                                        getSharedPreferences("app", MODE_PRIVATE);

                                String currentUid =
                                        prefs.getString("uid", "");

                                String targetUid =
                                        socketData.optString("target_driver_id", "");

                                // An empty target never matches, so a broadcast without a target
                                // cannot clear every driver's alert.
                                if (
                                        currentUid != null &&
                                                !targetUid.isEmpty() &&
                                                targetUid.equals(currentUid.trim())
                                ) {

                                    Log.e(
                                            TAG,
                                            "FREE STATUS CHANGED FOR DRIVER => " + currentUid
                                    );

                                    // The sound is stopped before the visual alerts are removed,
                                    // so nothing keeps ringing after the sheet closes.
                                    stopAlertSound();
                                    cancelFreeServiceAlerts();

                                } else {

                                    Log.e(
                                            TAG,
                                            "FREE STATUS EVENT IGNORED: target="
                                                    + targetUid
                                                    + " current="
                                                    + currentUid
                                    );
                                }
                            }

                            else if (
                                    action.equals("new_free_service")
                            ) {

                                // Uses the same targeting as the status event; the return below
                                // leaves only this event's handler, and the socket keeps
                                // listening.
                                SharedPreferences prefs =
                                        getSharedPreferences("app", MODE_PRIVATE);

                                String currentUid =
                                        prefs.getString("uid", "");

                                String targetUid =
                                        socketData.optString("target_driver_id", "");

                                if (
                                        currentUid == null ||
                                                targetUid.isEmpty() ||
                                                !targetUid.equals(currentUid.trim())
                                ) {

                                    Log.e(
                                            TAG,
                                            "FREE SERVICE IGNORED: target=" + targetUid + " current=" + currentUid
                                    );

                                    return;
                                }

                                String address = "";
                                String destination = "";
                                String amount = "";

                                if (data != null) {

                                    address =
                                            data.optString(
                                                    "address",
                                                    ""
                                            );

                                    destination =
                                            data.optString(
                                                    "destination",
                                                    ""
                                            );

                                    amount =
                                            data.optString(
                                                    "amount",
                                                    ""
                                            );
                                }

                                // open_service defaults to "free". A matched new_service sets it
                                // to "busy" and a matched cancel_service sets it back to "free".
                                // While it is busy, free-service offers are logged and dropped
                                // with no sound.
                                String openStatus =
                                        prefs.getString(
                                                "open_service",
                                                "free"
                                        );

                                Log.e(
                                        "TEST_APP",
                                        "FREE SERVICE OPEN_STATUS => " + openStatus
                                );

                                if ("busy".equals(openStatus)) {

                                    Log.e(
                                            "TEST_APP",
                                            "SKIP FREE ALARM - DRIVER HAS OPEN SERVICE"
                                    );

                                } else {

                                    playSound(
                                            "new_free_service"
                                    );

                                    wakeUpScreen();

                                    // Prefers service_id and falls back to id. jsonField turns
                                    // numbers into strings and JSON null or "null" into "", so
                                    // data {"id":17} gives "17".
                                    String serviceId =
                                            jsonField(data, "service_id");

                                    if (serviceId.isEmpty()) {
                                        serviceId =
                                                jsonField(data, "id");
                                    }

                                    Log.e(
                                            "TEST_APP",
                                            "FREE SERVICE ID => " + serviceId
                                    );

                                    String text =
                                            "مبدا: "
                                                    + address
                                                    + "\n"
                                                    + "مقصد: "
                                                    + destination
                                                    + "\n"
                                                    + "کرایه: "
                                                    + amount
                                                    + " تومان";

                                    // The fourth argument selects the free-service route, which
                                    // can show an overlay or in-app sheet instead of a plain
                                    // notification.
                                    showRideNotification(
                                            "سرویس آزاد جدید",
                                            text,
                                            serviceId,
                                            true
                                    );
                                }
                            }

                            /*
                             |--------------------------------------------------------------------------
                             | CANCEL
                             |--------------------------------------------------------------------------
                            */

                            else if (
                                    action.equals("cancel_service")
                            ) {

                                // A cancel with a null data object is ignored even though only
                                // room is compared.
                                if (data != null) {

                                    SharedPreferences prefs =
                                            getSharedPreferences(
                                                    "app",
                                                    MODE_PRIVATE
                                            );

                                    String uid =
                                            prefs.getString(
                                                    "uid",
                                                    ""
                                            );

                                    if (
                                            room.trim().equals(
                                                    uid.trim()
                                            )
                                    ) {

                                        // آزاد کردن وضعیت سفر در SharedPreferences
                                        prefs.edit().putString("open_service", "free").apply();


                                        // Follows the reset to "free", so free-service offers can
                                        // alert again right after a cancellation.
                                        playSound(
                                                "cancel_service"
                                        );

                                        wakeUpScreen();

                                        showRideNotification(
                                                "انصراف از سرویس",
                                                "سرویس شما توسط مسافر کنسل گردید",
                                                "0"
                                        );
                                    }
                                }
                            }

                            /*
                             |--------------------------------------------------------------------------
                             | PAYMENT
                             |--------------------------------------------------------------------------
                            */

                            else if (
                                    action.equals(
                                            "customer_changed_payement_method"
                                    )
                            ) {

                                // Same room check as a cancellation, but open_service is left
                                // unchanged.
                                if (data != null) {

                                    SharedPreferences prefs =
                                            getSharedPreferences(
                                                    "app",
                                                    MODE_PRIVATE
                                            );

                                    String uid =
                                            prefs.getString(
                                                    "uid",
                                                    ""
                                            );

                                    if (
                                            room.trim().equals(
                                                    uid.trim()
                                            )
                                    ) {

                                        playSound(
                                                "customer_changed_payement_method"
                                        );

                                        wakeUpScreen();

                                        showRideNotification(
                                                "پرداخت آنلاین سرویس",
                                                "هزینه سرویس به صورت آنلاین واریز گردید",
                                                "0"
                                        );
                                    }
                                }
                            }

                            else {

                                // Unrecognised actions are logged so new server actions can be
                                // spotted.
                                Log.e(
                                        TAG,
                                        "UNKNOWN ACTION => " + action
                                );
                            }

                        } catch (Exception e) {

                            // Any exception inside a branch is printed and swallowed, so one bad
                            // payload leaves the listener registered for later events.
                            e.printStackTrace();
                        }
                    }
            );

            Log.e(
                    "TEST_APP",
                    "TRY SOCKET CONNECT"
            );

            // connect() is asynchronous, so isConnecting stays true until the connect or
            // disconnect handler clears it.
            socket.connect();

        } catch (URISyntaxException e) {

            // Only a bad URL lands here; clearing the flag lets a later start intent try again.
            isConnecting = false;

            e.printStackTrace();
        }
    }

    /*
     |--------------------------------------------------------------------------
     | NOTIFICATION CHANNELS
     |--------------------------------------------------------------------------
    */

    private void createNotificationChannels() {

        // Notification channels exist only on Android O and later; older releases use the
        // per-notification settings in showRideNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager nm =
                getSystemService(
                        NotificationManager.class
                );

        if (nm == null) return;

        // Each channel is created only when missing, so settings the user changed on an existing
        // channel are kept.
        if (
                nm.getNotificationChannel(CHANNEL_SILENT) == null
        ) {

            // Minimum importance with no sound, vibration or badge, because this channel carries
            // only the ongoing foreground notification.
            NotificationChannel silent =
                    new NotificationChannel(
                            CHANNEL_SILENT,
                            "وضعیت آنلاین راننده",
                            NotificationManager.IMPORTANCE_MIN
                    );

            silent.setDescription(
                    "نوتیفیکیشن پایدار سرویس پس\u200cزمینه"
            );

            silent.enableVibration(false);

            silent.setSound(null, null);

            silent.setShowBadge(false);

            nm.createNotificationChannel(silent);
        }

        if (
                nm.getNotificationChannel(CHANNEL_ALERT) == null
        ) {

            // The alert channel uses the default notification sound. This sound comes from the
            // notification itself and plays in addition to playSound's alarm-stream clip.
            Uri sound =
                    RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION
                    );

            AudioAttributes attrs =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setContentType(
                                    AudioAttributes.CONTENT_TYPE_SONIFICATION
                            )
                            .build();

            NotificationChannel alert =
                    new NotificationChannel(
                            CHANNEL_ALERT,
                            "هشدار سفر و پیام",
                            NotificationManager.IMPORTANCE_HIGH
                    );

            alert.setDescription(
                    "سرویس جدید، آزاد، پیام و کنسل"
            );

            alert.enableVibration(true);

            // No initial delay, then 400 ms on, 200 ms off, 400 ms on; showRideNotification sets
            // the same pattern for pre-O devices.
            alert.setVibrationPattern(
                    new long[]{
                            0,
                            400,
                            200,
                            400
                    }
            );

            alert.setSound(
                    sound,
                    attrs
            );

            alert.setLockscreenVisibility(
                    Notification.VISIBILITY_PUBLIC
            );

            // Alerts still follow Do Not Disturb; only the alarm-stream clip from playSound is
            // subject to the alarm rules instead.
            alert.setBypassDnd(false);

            nm.createNotificationChannel(alert);
        }
    }

    /*
     |--------------------------------------------------------------------------
     | FOREGROUND
     |--------------------------------------------------------------------------
    */

    private Notification createForegroundNotification() {

        // Tapping the foreground notification opens the app's launcher activity, or MainActivity
        // when no launch intent is found.
        Intent launchIntent =
                getPackageManager()
                        .getLaunchIntentForPackage(
                                getPackageName()
                        );

        if (launchIntent == null) {

            launchIntent =
                    new Intent(
                            this,
                            MainActivity.class
                    );
        }

        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP brings an
        // existing instance forward instead of stacking a new one.
        launchIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        // Request code 100 stays apart from the 9000–9899 codes of alert intents, so their
        // PendingIntents never overwrite each other. FLAG_IMMUTABLE is mandatory on Android 12 and
        // later.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        100,
                        launchIntent,
                        PendingIntent.FLAG_IMMUTABLE |
                                PendingIntent.FLAG_UPDATE_CURRENT
                );

        // Minimum priority, silent, ongoing, and hidden on the lock screen: it only keeps the
        // service in the foreground.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        this,
                        CHANNEL_SILENT
                )
                        .setContentTitle("آماده سرویس دهی")
                        .setContentText("در حال دریافت سفرهای جدید")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setPriority(
                                NotificationCompat.PRIORITY_MIN
                        )
                        .setCategory(
                                NotificationCompat.CATEGORY_SERVICE
                        )
                        .setVisibility(
                                NotificationCompat.VISIBILITY_SECRET
                        )
                        .setOngoing(true)
                        .setSilent(true)
                        .setContentIntent(
                                pendingIntent
                        );

        // On Android 12 and later, deferred behaviour lets the system hold back showing the
        // notification briefly after the service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            builder.setForegroundServiceBehavior(
                    NotificationCompat.FOREGROUND_SERVICE_DEFERRED
            );
        }

        return builder.build();
    }

    /*
     |--------------------------------------------------------------------------
     | ALERT NOTIFICATION
     |--------------------------------------------------------------------------
    */

    private void showRideNotification(
            String title,
            String text,
            String rideId
    ) {
        // Regular alerts go through the full method with the free-service route turned off.
        showRideNotification(title, text, rideId, false);
    }

    private void showRideNotification(
            String title,
            String text,
            String rideId,
            boolean freeServiceSheet
    ) {

        // The id is 9000 plus currentTimeMillis modulo 900, so a remainder of 123 gives 9123; ids
        // always fall in 9000–9899. The same value is the PendingIntent request code, so each
        // alert keeps its own ride_id extra despite FLAG_UPDATE_CURRENT.
        int id =
                (int)(System.currentTimeMillis() % 900) + 9000;

        int openFlags =
                PendingIntent.FLAG_IMMUTABLE |
                        PendingIntent.FLAG_UPDATE_CURRENT;

        Intent openIntent =
                new Intent(this, MainActivity.class);

        // The ride id travels with the tap intent; regular alerts carry "0" and free services
        // carry the resolved service id.
        openIntent.putExtra("ride_id", rideId);

        // SINGLE_TOP together with CLEAR_TOP delivers the tap to an existing MainActivity at the
        // top instead of creating another one.
        openIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        PendingIntent openPending =
                PendingIntent.getActivity(
                        this,
                        id,
                        openIntent,
                        openFlags
                );

        // Free-service alerts get high priority and the call category, which makes them more
        // prominent than status alerts on devices that honour these hints.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        this,
                        CHANNEL_ALERT
                )
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setPriority(
                                freeServiceSheet
                                        ? NotificationCompat.PRIORITY_HIGH
                                        : NotificationCompat.PRIORITY_DEFAULT
                        )
                        .setCategory(
                                freeServiceSheet
                                        ? NotificationCompat.CATEGORY_CALL
                                        : NotificationCompat.CATEGORY_STATUS
                        )
                        .setVisibility(
                                NotificationCompat.VISIBILITY_PUBLIC
                        )
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setOnlyAlertOnce(false)
                        .setContentIntent(openPending)
                        .setDefaults(
                                NotificationCompat.DEFAULT_LIGHTS
                        )
                        .setVibrate(
                                new long[]{
                                        0,
                                        400,
                                        200,
                                        400
                                }
                        );

        // Before O there are no channels, so the sound has to be set on each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            builder.setSound(
                    RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION
                    )
            );
        }

        // Free-service alerts replace the previous one: the last posted free notification is
        // cancelled first, so at most one is ever tracked.
        if (freeServiceSheet) {

            if (lastFreeNotifId >= 0) {
                NotificationManager nmOld =
                        (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE
                        );
                if (nmOld != null) {
                    nmOld.cancel(lastFreeNotifId);
                }
                lastFreeNotifId = -1;
            }

            // Foreground state is read before the overlay is tried, and both values go into the
            // debug record below.
            boolean inApp = isAppForeground();
            boolean canOverlay =
                    Settings.canDrawOverlays(this);

            // The overlay is tried first; its boolean result decides whether the in-app sheet or a
            // notification follows.
            boolean overlayShown =
                    FreeServiceOverlay.show(
                            this,
                            title,
                            text,
                            rideId,
                            id
                    );

            // #region agent log
            AgentDebug.log(
                    "A",
                    "RideForegroundService.java:showRideNotification",
                    "free sheet route",
                    "{\"inApp\":" + inApp
                            + ",\"canDraw\":" + canOverlay
                            + ",\"overlay\":" + overlayShown
                            + ",\"notificationPosted\":" + (!overlayShown && !inApp) + "}"
            );
            // #endregion

            if (!overlayShown && inApp) {
                // Used only when no overlay appeared and the app is visible. The sheet receives
                // the title, body, ride id and the alert id as notif_id.
                Intent sheetIntent =
                        new Intent(this, FreeServiceAlertActivity.class);

                sheetIntent.putExtra("title", title);
                sheetIntent.putExtra("body", text);
                sheetIntent.putExtra("ride_id", rideId);
                sheetIntent.putExtra("notif_id", id);

                sheetIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                );

                // Starting an activity from a service can be refused by the system; the refusal is
                // logged and no notification is posted in its place.
                try {
                    startActivity(sheetIntent);
                } catch (Exception e) {
                    Log.e(TAG, "FREE_ALERT_START_BLOCKED " + e.getMessage());
                }
            }

            // Outcome table: overlay shown, stop; no overlay but app visible, the sheet was
            // attempted, stop; neither, fall through and post a notification.
            if (overlayShown || inApp) {
                return;
            }

            // Only ids of notifications actually posted are remembered, for
            // cancelFreeServiceAlerts and for the next free alert.
            lastFreeNotifId = id;
        }

        // The expanded style shows the multi-line text, which a collapsed notification would cut
        // to one line.
        builder.setStyle(
                new NotificationCompat.BigTextStyle()
                        .bigText(text)
                        .setBigContentTitle(title)
        );

        NotificationManager nm =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE
                );

        if (nm != null) {
            nm.notify(id, builder.build());
        }
    }

    /**
     * Looks for the process whose name equals the package name and treats it as foreground when
     * its importance is FOREGROUND or VISIBLE. A missing service, a null list or no matching
     * process all count as not foreground.
     */
    private boolean isAppForeground() {
        ActivityManager am =
                (ActivityManager) getSystemService(
                        Context.ACTIVITY_SERVICE
                );
        if (am == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> procs =
                am.getRunningAppProcesses();
        if (procs == null) {
            return false;
        }

        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo proc : procs) {
            if (packageName.equals(proc.processName)) {
                return proc.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || proc.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        }
        return false;
    }

    /**
     * The same stop-release-null sequence used in playSound, so a later playSound starts from an
     * empty field.
     */
    private void stopAlertSound() {

        try {

            if (mediaPlayer != null) {

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                mediaPlayer = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the tracked free notification and resets the id, then closes the sheet if it is
     * open; overlays are not touched here.
     */
    private void cancelFreeServiceAlerts() {
        NotificationManager nm =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE
                );
        if (nm == null) {
            return;
        }
        if (lastFreeNotifId >= 0) {
            nm.cancel(lastFreeNotifId);
            lastFreeNotifId = -1;
        }
        FreeServiceAlertActivity.closeIfOpen();
    }

    /**
     * Receives the accept result and a message for the driver. acceptFreeServiceAsync always calls
     * it on the main thread.
     */
    public interface FreeAcceptCallback {
        void onResult(boolean ok, String message);
    }

    /**
     * Static, so screens can accept a free service without the service instance. Every path,
     * whether network error, bad response or success, ends in exactly one callback with a message.
     */
    public static void acceptFreeServiceAsync(
            String serviceId,
            String uid,
            String token,
            String baseUrl,
            FreeAcceptCallback callback
    ) {
        new Thread(() -> {
            boolean ok = false;
            String message = "ارتباط با سرور برقرار نشد";
            HttpURLConnection conn = null;
            try {
                // A blank or null baseUrl falls back to the built-in API base. A trailing slash is
                // dropped so that a base ending in "/api/" gives ".../api/accept-free-service" and
                // not a double slash.
                String base =
                        baseUrl == null || baseUrl.trim().isEmpty()
                                ? "https://203.0.113.20/api"
                                : baseUrl.trim();
                if (base.endsWith("/")) {
                    base = base.substring(
                            0,
                            base.length() - 1
                    );
                }

                URL acceptUrl = new URL(
                        base + "/accept-free-service"
                );
                conn =
                        (HttpURLConnection) acceptUrl
                                .openConnection();
                conn.setRequestMethod("POST");
                // Connection is limited to 10 s and reading to 15 s, so a stalled server ends in
                // the catch block and its error message.
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(15_000);
                conn.setDoOutput(true);
                conn.setRequestProperty(
                        "Content-Type",
                        "application/json; charset=UTF-8"
                );
                conn.setRequestProperty(
                        "Accept",
                        "application/json"
                );
                // The Authorization header is sent only for a non-empty token.
                if (token != null
                        && !token.isEmpty()) {
                    conn.setRequestProperty(
                            "Authorization",
                            "Bearer " + token
                    );
                }

                JSONObject body =
                        new JSONObject();
                // putId sends numeric ids as JSON numbers, so a service_id "17" goes out as 17
                // rather than "17".
                putId(
                        body,
                        "service_id",
                        serviceId
                );
                putId(
                        body,
                        "uid",
                        uid
                );

                byte[] payload =
                        body.toString()
                                .getBytes(
                                        StandardCharsets.UTF_8
                                );
                // The body is written before getResponseCode, which sends the request and waits
                // for the status line.
                OutputStream os =
                        conn.getOutputStream();
                os.write(payload);
                os.flush();
                os.close();

                int code =
                        conn.getResponseCode();
                // Non-2xx replies are read from the error stream so a JSON error message can still
                // be shown; readStream turns a null stream into "".
                InputStream is =
                        code >= 200 && code < 300
                                ? conn.getInputStream()
                                : conn.getErrorStream();
                String resp =
                        readStream(is);
                Log.e(
                        "TEST_APP",
                        "ACCEPT FREE HTTP " + code + " => " + resp
                );

                // Only a body that starts with "{" is parsed. Success requires result to read as
                // "1", so both {"result":1} and {"result":"1"} count, while true or 2 do not.
                if (resp != null
                        && resp.trim().startsWith(
                        "{"
                )) {
                    JSONObject json =
                            new JSONObject(resp);
                    message =
                            json.optString(
                                    "msg",
                                    ""
                            );
                    ok =
                            "1".equals(
                                    String.valueOf(
                                            json.opt(
                                                    "result"
                                            )
                                    )
                            );
                    // A failure without a server message gets a generic text so the callback never
                    // receives an empty message on failure.
                    if (!ok
                            && message.isEmpty()) {
                        message =
                                "تایید سرویس آزاد انجام نشد";
                    }
                } else {
                    message =
                            "پاسخ سرور نامعتبر است";
                }
            } catch (Exception e) {
                Log.e(
                        "TEST_APP",
                        "ACCEPT FREE ERROR => " + e.getMessage()
                );
                // Any exception, including a response that starts with "{" but fails to parse,
                // ends with the connection-failure text and ok false.
                message =
                        "ارتباط با سرور برقرار نشد";
            } finally {
                // The connection is always released, even when the request threw.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Effectively final copies are required for use inside the posted lambda.
            boolean finalOk = ok;
            String finalMessage = message;
            // Posting to the main looper lets the callback update the UI directly; a null callback
            // is allowed and simply gets no result.
            new Handler(
                    Looper.getMainLooper()
            ).post(() -> {
                if (callback != null) {
                    callback.onResult(finalOk, finalMessage);
                }
            });
        }).start();
    }

    /**
     * Strings of digits only become JSON numbers, for example "17" becomes 17. "-5", "17a" and ""
     * stay strings, and null becomes "". A digit string too long for a long makes parseLong throw,
     * and the caller then reports a connection failure.
     */
    private static void putId(
            JSONObject body,
            String key,
            String value
    ) throws Exception {
        if (value != null
                && value.matches("\\d+")) {
            body.put(
                    key,
                    Long.parseLong(value)
            );
        } else {
            body.put(
                    key,
                    value == null ? "" : value
            );
        }
    }

    /**
     * Reads the whole stream as UTF-8 and joins the lines without separators, which is enough for
     * a JSON body; a null stream gives "".
     */
    private static String readStream(
            InputStream is
    ) throws Exception {
        if (is == null) {
            return "";
        }
        BufferedReader br =
                new BufferedReader(
                        new InputStreamReader(
                                is,
                                StandardCharsets.UTF_8
                        )
                );
        StringBuilder sb =
                new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Normalises a field to a trimmed string. A null object, a missing key, JSON null, a blank
     * value or the text "null" all give "", so callers only need to test isEmpty.
     */
    private static String jsonField(
            JSONObject data,
            String key
    ) {
        if (data == null
                || !data.has(key)
                || data.isNull(key)) {
            return "";
        }
        Object v = data.opt(key);
        if (v == null) {
            return "";
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()
                || "null".equals(s)) {
            return "";
        }
        return s;
    }
}
