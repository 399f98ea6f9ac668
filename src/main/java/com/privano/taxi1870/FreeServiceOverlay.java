/*
 * Builds the free-service offer sheet and wires its buttons, either in an overlay window over
 * other apps (show) or in a view that another host owns (bind). Accept sends the stored uid, token
 * and api_url to RideForegroundService.acceptFreeServiceAsync and toasts the answer. Only on
 * success does it ask the service to stop the alert sound and close the sheet. Dismiss asks the
 * service to drop the notification and closes the sheet at once.
 */
package com.privano.taxi1870;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/** The free-service sheet drawn over other apps; {@link #bind} serves the overlay and FreeServiceAlertActivity. */
public class FreeServiceOverlay {

    /**
     * Returns false without doing anything when overlays are not allowed; true only means the
     * window was queued, because it is added later on the main thread.
     */
    public static boolean show(
            Context context,
            String title,
            String text,
            String rideId,
            int notifId
    ) {
        if (!Settings.canDrawOverlays(context)) {
            return false;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            WindowManager wm =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            View sheet =
                    LayoutInflater.from(context).inflate(R.layout.free_service_sheet, null);

            // Full width and as tall as its content, anchored at the bottom; FLAG_NOT_TOUCH_MODAL
            // lets touches outside the sheet reach the windows behind.
            WindowManager.LayoutParams params =
                    new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT
                    );
            params.gravity = Gravity.BOTTOM;

            bind(sheet, title, text, rideId, notifId, () -> {
                // Close may run after the view is already gone, so removeView is called only while
                // it is attached.
                if (sheet.isAttachedToWindow()) {
                    wm.removeView(sheet);
                }
            });
            wm.addView(sheet, params);
        });

        return true;
    }

    static void bind(
            View sheet,
            String title,
            String text,
            String rideId,
            int notifId,
            Runnable close
    ) {
        Context context = sheet.getContext();

        ((TextView) sheet.findViewById(R.id.free_title)).setText(title);
        ((TextView) sheet.findViewById(R.id.free_body)).setText(text);

        sheet.findViewById(R.id.free_accept).setOnClickListener(v -> {
            SharedPreferences prefs =
                    context.getSharedPreferences("app", Context.MODE_PRIVATE);

            // Prefs are read at tap time, so a changed api_url applies to the next tap, and absent
            // keys go as empty strings. On failure the sheet stays open for another try.
            RideForegroundService.acceptFreeServiceAsync(
                    rideId,
                    prefs.getString("uid", ""),
                    prefs.getString("token", ""),
                    prefs.getString("api_url", ""),
                    (ok, message) -> {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        if (ok) {
                            tellService(context, "STOP_ALERT_SOUND", notifId);
                            close.run();
                        }
                    }
            );
        });

        sheet.findViewById(R.id.free_dismiss).setOnClickListener(v -> {
            tellService(context, "DISMISS_FREE_NOTIF", notifId);
            close.run();
        });
    }

    /**
     * Reaches the service as a start command carrying notif_id, which is -1 from
     * FreeServiceAlertActivity when its intent had none.
     */
    private static void tellService(Context context, String action, int notifId) {
        context.startService(
                new Intent(context, RideForegroundService.class)
                        .setAction(action)
                        .putExtra("notif_id", notifId)
        );
    }
}
