/*
 * Writes one debug line under log tag AGENT_DEBUG, joining hypothesis id, location, message and
 * data with spaces.
 */
package com.privano.taxi1870;

import android.util.Log;

public class AgentDebug {

    public static void log(
            String hypothesisId,
            String location,
            String message,
            String dataJson
    ) {
        Log.d("AGENT_DEBUG", "[" + hypothesisId + "] " + location + " " + message + " " + dataJson);
    }
}
