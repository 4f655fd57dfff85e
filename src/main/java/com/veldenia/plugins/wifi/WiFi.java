/*
 * Logs the given string at info level under the tag "Echo" and returns it unchanged.
 */
package com.veldenia.plugins.wifi;

import android.util.Log;

public class WiFi {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
