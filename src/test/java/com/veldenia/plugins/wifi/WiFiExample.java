/*
 * Runs WiFiPlugin end to end from a JSON script and prints each web-layer call with its outcome.
 * It reads the phone's state and a list of calls, sets up a Phone to match, and takes the activity
 * through resume and pause. While each call is pending, the loop plays the phone and its user. It
 * answers any prompt with grantOnPrompt. It answers any network request by joining the first
 * in-range SSID that fits, or by reporting the network unavailable. The variables before and
 * joined carry over between calls, so that once the plugin drops the joined callback, the phone
 * goes back to the SSID it had before.
 */
package com.veldenia.plugins.wifi;

import android.net.ConnectivityManager;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part: puts the bridge on an activity, registers WiFiPlugin and makes the web
 * layer's calls listed in example/calls.json (or -Dcalls=FILE), printing each with its outcome,
 * while the phone answers as the file says. Run: mvn -q test -Dtest=WiFiExample
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiExample {

    @Test
    public void run() throws Exception {
        // The path is resolved against the working directory. The file must hold "phone" and
        // "calls". Missing keys read with getJSONObject, getJSONArray or getBoolean throw
        // JSONException, so the run fails before any call is made.
        JSONObject file = new JSONObject(Files.readString(Path.of(System.getProperty("calls", "example/calls.json"))));
        JSONObject state = file.getJSONObject("phone");
        JSONArray inRange = state.getJSONArray("ssidsInRange");
        Phone phone = new Phone();
        phone.setLocationGranted(state.getBoolean("locationGranted"));
        phone.wifi.setWifiEnabled(state.getBoolean("wifiEnabled"));
        // A missing connectedSsid gives null, which Phone.connect turns into a disconnected phone.
        phone.connect(state.optString("connectedSsid", null));

        phone.activity.start().resume();
        phone.activity.pause();
        System.out.println("host resumed and paused the activity; plugin logged: " + lifeCycleLogs());

        // These keep their values across calls. joined is the callback the plugin was given a
        // network on, and before is the SSID to go back to once that callback is gone.
        ConnectivityManager.NetworkCallback joined = null;
        String before = null;
        JSONArray calls = file.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            String method = calls.getJSONObject(i).getString("method");
            JSObject args = new JSObject(calls.getJSONObject(i).getJSONObject("args").toString());
            System.out.println("> " + method + "(" + args + ")");
            CompletableFuture<JSObject> result = phone.bridge.callPluginMethod("WiFi", method, args);
            // The plugin runs on the bridge's own thread, so this thread must act as the phone
            // until the call settles. The loop has no time limit of its own.
            while (!result.isDone()) {
                if (phone.pendingPrompt() != null) {
                    phone.answerPrompt(state.getBoolean("grantOnPrompt"));
                }
                ConnectivityManager.NetworkCallback request = phone.pendingRequest();
                if (request != null) {
                    // The args are read for "ssid" only when the plugin has registered a request.
                    // With ssidsInRange ["Lab-2", "Lab"] and ssid "Lab", changeNetwork gets "Lab",
                    // while changeNetworkPrefix gets "Lab-2", the first entry starting with "Lab".
                    String match = firstMatch(inRange, args.getString("ssid"), method.equals("changeNetworkPrefix"));
                    if (match == null) {
                        request.onUnavailable();
                    } else {
                        before = phone.connected;
                        joined = request;
                        phone.join(request, match);
                    }
                }
                Thread.sleep(10);
            }
            System.out.println("  " + Phone.outcome(result));
            // The plugin released the network it asked for: the phone goes back to where it was.
            if (joined != null && !shadowOf(phone.connectivity).getNetworkCallbacks().contains(joined)) {
                // When before is null, the phone goes back to being disconnected.
                phone.connect(before);
                joined = null;
            }
        }
    }

    /**
     * The order of ssidsInRange decides which network wins. A null result makes the loop report
     * the request unavailable.
     */
    private static String firstMatch(JSONArray inRange, String ssid, boolean prefix) throws Exception {
        for (int i = 0; i < inRange.length(); i++) {
            String candidate = inRange.getString(i);
            if (prefix ? candidate.startsWith(ssid) : candidate.equals(ssid)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Joins the messages logged under the WiFi tag with single spaces, for example "OnResume
     * OnPause". It gives an empty string when nothing was logged.
     */
    private static String lifeCycleLogs() {
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WiFi")) {
            logs.append(item.msg).append(' ');
        }
        return logs.toString().trim();
    }
}
