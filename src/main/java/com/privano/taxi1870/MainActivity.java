/*
 * Only starts RideForegroundService as a foreground service on create; it sets no layout and does
 * nothing else.
 */
package com.privano.taxi1870;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContextCompat.startForegroundService(
                this,
                new Intent(this, RideForegroundService.class)
        );
    }
}
