/*
 * Shows the free-service sheet as an activity whose buttons finish it. The sheet is filled from
 * the launching intent's title, body, ride_id and notif_id extras. A volatile static field holds
 * the live instance so that closeIfOpen can reach it from another thread.
 */
package com.privano.taxi1870;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FreeServiceAlertActivity extends Activity {

    private static volatile FreeServiceAlertActivity open;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_service_sheet);
        open = this;
        showSheet();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // showSheet reads getIntent, so without this a repeated offer would refill the sheet with
        // the first intent's extras.
        setIntent(intent);
        showSheet();
    }

    @Override
    protected void onDestroy() {
        // Cleared only while it still points here, so an older instance's teardown does not hide a
        // newer one.
        if (open == this) {
            open = null;
        }
        super.onDestroy();
    }

    private void showSheet() {
        Intent intent = getIntent();
        FreeServiceOverlay.bind(
                findViewById(android.R.id.content),
                intent.getStringExtra("title"),
                intent.getStringExtra("body"),
                intent.getStringExtra("ride_id"),
                intent.getIntExtra("notif_id", -1),
                this::finish
        );
    }

    /** Called from the socket's thread when the free service is no longer open to this driver. */
    public static void closeIfOpen() {
        FreeServiceAlertActivity activity = open;
        if (activity != null) {
            activity.runOnUiThread(activity::finish);
        }
    }
}
