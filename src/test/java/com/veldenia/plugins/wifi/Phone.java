package com.veldenia.plugins.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The host's part and the phone's, under Robolectric: an activity with the bridge on it and
 * WiFiPlugin registered, and the answers that a phone and its user give to the plugin.
 */
class Phone {
    static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
    final Bridge bridge = new Bridge(activity.get());
    final WifiManager wifi = activity.get().getApplicationContext().getSystemService(WifiManager.class);
    final ConnectivityManager connectivity =
            activity.get().getApplicationContext().getSystemService(ConnectivityManager.class);
    String connected;
    private final Set<ConnectivityManager.NetworkCallback> served = new HashSet<>();
    private PermissionsRequest answered;
    private int nextNetId = 100;

    Phone() throws ReflectiveOperationException {
        bridge.registerPlugin(WiFiPlugin.class);
    }

    CompletableFuture<JSObject> call(String method, String args) throws JSONException {
        return bridge.callPluginMethod("WiFi", method, new JSObject(args));
    }

    /** What the web layer gets back: the resolved JSON, or the rejection's message. */
    static String outcome(CompletableFuture<JSObject> result) throws Exception {
        try {
            return "resolved " + result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return "rejected: " + e.getCause().getMessage();
        }
    }

    void setLocationGranted(boolean granted) {
        if (granted) {
            shadowOf(activity.get().getApplication()).grantPermissions(LOCATION);
        } else {
            shadowOf(activity.get().getApplication()).denyPermissions(LOCATION);
        }
    }

    /** Connects to ssid, which the phone then reports in quotes, or disconnects for null. */
    void connect(String ssid) {
        connect(ssid, ssid == null ? SupplicantState.DISCONNECTED : SupplicantState.COMPLETED);
    }

    void connect(String ssid, SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid == null ? "" : ssid);
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifi).setConnectionInfo(info);
        connected = ssid;
    }

    /** The permission request the user has not answered yet, or null. */
    PermissionsRequest pendingPrompt() {
        PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        return request == answered ? null : request;
    }

    /** Answers the plugin's permission prompt as the user, once the plugin has asked. */
    void answerPrompt(boolean grant) throws InterruptedException {
        answered = await(this::pendingPrompt);
        setLocationGranted(grant);
        int[] results = new int[answered.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.get().checkSelfPermission(answered.requestedPermissions[i]);
        }
        bridge.onRequestPermissionsResult(answered.requestCode, answered.requestedPermissions, results);
    }

    /** The network request the plugin registered and the phone has not answered yet, or null. */
    ConnectivityManager.NetworkCallback pendingRequest() {
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (served.add(callback)) {
                return callback;
            }
        }
        return null;
    }

    ConnectivityManager.NetworkCallback awaitRequest() throws InterruptedException {
        return await(this::pendingRequest);
    }

    /** Joins ssid and reports the new network available to the plugin's callback. */
    Network join(ConnectivityManager.NetworkCallback callback, String ssid) {
        connect(ssid);
        Network network = ShadowNetwork.newInstance(nextNetId++);
        callback.onAvailable(network);
        return network;
    }

    static <T> T await(Supplier<T> pending) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            T value = pending.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the plugin never asked");
    }
}
