/*
 * Exposes Wi-Fi control to a Capacitor app: reading the connected SSID, remembering an original
 * network, switching to a network by exact SSID or SSID prefix, and going back to the original
 * network. A change stores the call's ssid, pw and prefix in fields, builds a network callback
 * kept in netCb, and then blocks the calling thread on a lock condition until that callback
 * signals or 15 seconds pass. Below API 29 it writes a saved WifiConfiguration profile and enables
 * it. On API 29+ it issues a NetworkRequest with a WifiNetworkSpecifier and keeps that request
 * registered after success, until restoreOriginalNetwork or the next change unregisters netCb. The
 * SSID read and the network changes check the location permission first.
 */
package com.veldenia.plugins.wifi;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Looper;
import android.os.PatternMatcher;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The alias "location" stands for ACCESS_FINE_LOCATION; getPermissionState and
 * requestPermissionForAlias both refer to the permission by this alias.
 */
@CapacitorPlugin(
        name = "WiFi",
        permissions = {
                @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION })
        }
)
public class WiFiPlugin extends Plugin {
    private static final String TAG = "WiFi";
    // Read once when the class loads; the branches below compare it with M (23) for process
    // binding and with Q (29) for choosing the connection method.
    private static final int API_LVL = Build.VERSION.SDK_INT;
    private WiFi implementation = new WiFi();

    // ssid, pw and prefix hold the parameters of the latest change call; the network callback
    // reads them when it fires, so a newer call replaces what it compares against.
    private String ssid = null;
    private String pw = null;
    private boolean prefix = false;

    // True while a change is waiting; a callback sets it false to end the wait, and the wait's
    // finally block sets it back to true.
    private boolean spuriousWakeup = true;
    // The result the callback reports, read after the wait ends; it is reset to false at the start
    // of each change.
    private boolean success = false;

    // Set only by setOriginalNetwork, and only while it is null or empty, so the first SSID that
    // was read successfully stays in place.
    private String ssidOriginal = null;
    // Null when this plugin holds no registered callback; otherwise the callback of the latest
    // change, which still has to be unregistered.
    ConnectivityManager.NetworkCallback netCb;

    @Override
    public void load() {}

    @Override
    protected void handleOnResume() {
        Log.d(TAG, "OnResume");
    }

    @Override
    protected void handleOnPause() {
        Log.d(TAG, "OnPause");
    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    @PluginMethod
    public void setOriginalNetwork(PluginCall call) {
        // If the read below returns null, the field stays null, so a later call tries again.
        if (ssidOriginal == null || ssidOriginal.isEmpty()) {
            ssidOriginal = getConnectedSSID();
            if (ssidOriginal == null || ssidOriginal.isEmpty()) {
                call.reject("Error setting original network. Couldn't get currently connected network.");
            } else {
                Log.d(TAG, "Set original network to: " + ssidOriginal);
                call.resolve();
            }
        } else {
            Log.d(TAG, "Original network was already set, so do nothing.");
            call.resolve();
        }
    }

    @PluginMethod
    public void isOnOriginalNetwork(PluginCall call) {
        String ssidCurrent = getConnectedSSID();
        boolean onOriginalNetwork;
        // A null current SSID (no permission, not connected, or a blank SSID) counts as not on the
        // original network, and so does an original network that was never set.
        if (ssidCurrent != null && ssidCurrent.equals(ssidOriginal)) {
            onOriginalNetwork = true;
        } else {
            onOriginalNetwork = false;
        }

        Log.d(TAG, "onOriginalNetwork: " + onOriginalNetwork);
        JSObject ret = new JSObject();
        ret.put("onOriginalNetwork", onOriginalNetwork);
        call.resolve(ret);
    }

    @PluginMethod
    public void restoreOriginalNetwork(PluginCall call) {
        boolean granted = getPermissionState("location") == PermissionState.GRANTED;
        if (!granted) {
            Log.d(TAG, "Error: Permissions have not yet been granted.");
            call.reject("Required permissions have not yet been granted. Obtain permissions first then try again.");
            return;
        }

        final Context context = getBridge().getContext().getApplicationContext();

        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        String ssidCurrent;
        // Clears any process binding that an earlier change made with bindProcessToNetwork or
        // setProcessDefaultNetwork, so app traffic uses the default network again.
        if (API_LVL >= android.os.Build.VERSION_CODES.M) {
            connMgr.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
        if (API_LVL < android.os.Build.VERSION_CODES.Q) {  //API version < 29
            ssidCurrent = getConnectedSSID();
            Log.d(TAG, "restoreOriginalNetwork API <29");

            // Nothing is done when no original network is known or when the device is already on
            // it; the call still resolves.
            if (ssidOriginal == null || ssidOriginal.isEmpty() || ssidOriginal.equals(ssidCurrent) || getPermissionState("location") != PermissionState.GRANTED) {
                Log.d(TAG, "Can't restore original network.");
            } else {
                Log.d(TAG, "Restoring original network.  Original ssid: " + ssidOriginal + ". Connected ssid: " + ssidCurrent);
                int netIdOriginal = -1;
                int netIdCurrent = -1;
                List<WifiConfiguration> wifiList = wifiMgr.getConfiguredNetworks();
                // The list is null while Wi-Fi is off; then no profile is found and nothing is touched.
                if (wifiList == null) {
                    wifiList = new ArrayList<WifiConfiguration>();
                }
                // Find the networkIds of the original and the current ssid
                for (WifiConfiguration wifiCfg : wifiList) {
                    if (wifiCfg.SSID != null && !wifiCfg.SSID.isEmpty()) {
                        // Saved profiles store the SSID in quotes, so a stored value of "Home"
                        // with its quotes becomes Home, which matches the unquoted form that
                        // getConnectedSSID returns.
                        String strippedSsid = wifiCfg.SSID;
                        if (strippedSsid.startsWith("\"") && strippedSsid.endsWith("\"")) {
                            strippedSsid = strippedSsid.substring(1, strippedSsid.length() - 1);
                        }
                        Log.d(TAG, "WifiCfg.SSID: " + strippedSsid);
                        if (strippedSsid.equals(ssidOriginal)) {
                            netIdOriginal = wifiCfg.networkId;
                            Log.d(TAG, "Found wifiCfg for original network. networkId: " + netIdOriginal);
                        }
                        if (strippedSsid.equals(ssidCurrent)) {
                            netIdCurrent = wifiCfg.networkId;
                            Log.d(TAG, "Found wifiCfg for current network. networkId: " + netIdCurrent);
                        }
                    }
                }

                // Acts only when a saved profile exists for the original SSID; without one, the
                // device stays where it is.
                if (netIdOriginal != -1) {
                    wifiMgr.disconnect();

                    // Remove the current network
                    if (netIdCurrent != -1) {
                        // Forgets the saved profile of the network that is being left, which may
                        // be the one that changeNetwork added earlier.
                        wifiMgr.removeNetwork(netIdCurrent);
                    }

                    //Initiate connection
                    wifiMgr.enableNetwork(netIdOriginal, true);
                }
            }
        } else {  // API version 29+
            // netCb is null until a change has been made, and again once its request is released.
            if (netCb != null) {
                connMgr.unregisterNetworkCallback(netCb);
                netCb = null;
            }
        }

        // Resolves whether or not a restore was started, so the caller learns the outcome only
        // from later checks such as isOnOriginalNetwork.
        call.resolve();
    }

    @PluginMethod
    public void testFunction(PluginCall call) {
        Double testValue1 = call.getDouble("testValue1");
        Double testValue2 = call.getDouble("testValue2");
        // The values are only logged, both through WiFi.echo and directly, and the call resolves
        // with no data.
        String logMsg = String.format("Android plugin. testValue1: %f. testValue2: %f.", testValue1, testValue2);

        implementation.echo(logMsg);
        Log.d(TAG, logMsg);

        call.resolve();
    }

    // Returns the unquoted SSID of a fully connected Wi-Fi network, or null when permission is
    // missing, the connection info is absent, the supplicant is not in COMPLETED, or the SSID is
    // one of the blank placeholders.
    private String getConnectedSSID() {
        boolean granted = getPermissionState("location") == PermissionState.GRANTED;
        if (!granted) {
            Log.d(TAG, "Error: Permissions have not yet been granted.");
            return null;
        }
        final WifiManager wifiMgr = (WifiManager)getBridge().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        if (wifiInfo == null) {
            Log.d(TAG, "Unable to read Wifi info");
            return null;
        }

        SupplicantState supState = wifiInfo.getSupplicantState();
        // COMPLETED is the supplicant state after association and authentication have finished;
        // any earlier state, such as scanning or associating, is treated as not connected.
        if (supState == null || !supState.equals(SupplicantState.COMPLETED)) {
            Log.d(TAG, "WiFi is not connected");
            return null;
        }

        String connectedSsid = wifiInfo.getSSID();
        Log.d(TAG, "SSID: " + connectedSsid);
        // Treat uninitialized SSIDs (0x, "", or <unknown ssid>) as blank
        if (connectedSsid == null || connectedSsid.isEmpty() || connectedSsid.equals("0x") || connectedSsid.equals("\"\"") || connectedSsid.equals("<unknown ssid>")) {
            Log.d(TAG, "SSID is blank");
            return null;
        }

        // Remove double-quotes from beginning/end of string if present
        if (connectedSsid.startsWith("\"") && connectedSsid.endsWith("\"")){
            // For example, a reported value of "Office" with its quotes becomes Office.
            connectedSsid = connectedSsid.substring(1, connectedSsid.length() - 1);
        }
        Log.i(TAG, "Connected SSID: " + connectedSsid);

        return connectedSsid;
    }

    @PluginMethod
    public void getConnectedSSID(PluginCall call) {
        String connectedSSID = getConnectedSSID();
        // Rejects instead of resolving with an empty value, so callers must handle the case with
        // no connection or no permission as an error.
        if (connectedSSID == null || connectedSSID.isEmpty()) {
            Log.d(TAG, "Error: Couldn't get connected SSID");
            call.reject("Couldn't get connected SSID");
        } else {
            JSObject ret = new JSObject();
            ret.put("ssid", connectedSSID);
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void isPrefixSupported(PluginCall call) {
        final JSObject ret = new JSObject();
        // Prefix matching relies on WifiNetworkSpecifier SSID patterns, which are used only on the
        // API 29+ path below.
        boolean prefixSupported = API_LVL >= android.os.Build.VERSION_CODES.Q;
        ret.put("supported", prefixSupported);
        call.resolve(ret);
    }

    @PluginMethod
    public void changeNetworkPrefix(PluginCall call) {
        if (API_LVL < android.os.Build.VERSION_CODES.Q) {
            call.reject("ERR_PREFIX_NOT_SUPPORTED");
        } else {
            changeNetwork(call, true);
        }
    }

    @PluginMethod
    public void changeNetwork(PluginCall call) {
        changeNetwork(call, false);
    }

    // The fields are written before validation, so even a rejected call replaces the stored ssid,
    // pw and prefix.
    private void changeNetwork(PluginCall call, boolean _prefix) {
        prefix = _prefix;
        this.ssid = call.getString("ssid");
        this.pw = call.getString("pw");

        if (this.ssid == null || this.ssid.isEmpty()) {
            Log.d(TAG, "Error: Cannot connect to empty SSID");
            call.reject("Cannot connect to empty ssid");
        } else {
            boolean granted = getPermissionState("location") == PermissionState.GRANTED;
            if (!granted) {
                Log.d(TAG, "Error: Permissions have not yet been granted.");
                call.reject("Required permissions have not yet been granted. Obtain permissions first then try again.");
            } else {
                changeNetworkPermissionsGranted(call);
            }
        }

        return;
    }

    private void removeNetworkSuggest(WifiManager wifiMgr, String ssid) {
        List<WifiNetworkSuggestion> suggestionRmList = new ArrayList<WifiNetworkSuggestion>();
        final WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(pw)
                .build();
        suggestionRmList.add(suggestion);
        wifiMgr.removeNetworkSuggestions(suggestionRmList);
    }

    //Once permissions are verified, change network
    private void changeNetworkPermissionsGranted(final PluginCall call) {
        Log.d(TAG, "Changing network to: " + this.ssid);
        final Context context = getBridge().getContext().getApplicationContext();
        final WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        final ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A new lock and condition for each call; the callback built below captures them, so it
        // signals only this call's wait.
        final ReentrantLock wifiLock = new ReentrantLock();
        final Condition wifiCondition = wifiLock.newCondition();

        // These must be reset before the callback is registered, because the callback may fire and
        // set them at any point after that.
        this.spuriousWakeup = true;
        this.success = false;

        //Check if this code is running on the UI thread.
        boolean isUIthread = (Looper.getMainLooper().getThread() == Thread.currentThread());
        if (isUIthread) {
            Log.d(TAG, "changeNetwork is running on the UI thread");
        } else {
            Log.d(TAG, "changeNetwork is NOT running on the UI thread");
        }

        boolean wifiEnabled = wifiMgr.isWifiEnabled();
        if (!wifiEnabled) {
            Log.d(TAG, "WiFi is disabled");
            call.reject("WiFi is disabled");
            return;
        }

        // On API 29+ the network that an earlier change asked for is released before a new request.
        if (netCb != null && API_LVL >= android.os.Build.VERSION_CODES.Q) {
            connMgr.unregisterNetworkCallback(netCb);
            netCb = null;
        }

        // The callback checks the SSID itself because, below API 29, registerNetworkCallback
        // reports any available Wi-Fi network. With ssid "Cam" and prefix set, "Cam_01" matches;
        // without prefix, only "Cam" matches.
        netCb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                String ssidAfterWait = getConnectedSSID();
                if (ssidAfterWait != null && !ssidAfterWait.isEmpty()
                        && (ssidAfterWait.equals(ssid) || (prefix && ssidAfterWait.startsWith(ssid)))) {
                    Log.d(TAG, "Connected to selected network!");

                    // Binds all networking requests from the current app to the given Network.
                    if (API_LVL >= android.os.Build.VERSION_CODES.M) {
                        // Binding sends this app's traffic over the joined network even though the
                        // request does not require internet access.
                        connMgr.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }

                    // success and spuriousWakeup are set under the lock before the signal, so the
                    // waiting thread sees both once it wakes.
                    wifiLock.lock();
                    try {
                        success = true;
                        spuriousWakeup = false;
                        wifiCondition.signal();
                    } finally {
                        wifiLock.unlock();
                    }
                } else {
                    Log.d(TAG, "Connected to a different network");
                }
            }

            @Override
            public void onUnavailable() {
                Log.d(TAG, "Network is not available");
                wifiLock.lock();
                try {
                    success = false;
                    spuriousWakeup = false;
                    wifiCondition.signal();
                } finally {
                    wifiLock.unlock();
                }
            }
        };

        if (API_LVL < android.os.Build.VERSION_CODES.Q) {  //API version < 29
            final NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI) //Specifies the required transports for the network (in this case Wi-Fi.)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) // Don't require internet access
                    .build();
            // The callback is registered before the profile is enabled, so a connection that
            // completes quickly is still reported.
            connMgr.registerNetworkCallback(request, netCb);

            WifiConfiguration wifiCfg = new WifiConfiguration();
            // WifiConfiguration expects the SSID and the pre-shared key wrapped in double quotes;
            // an SSID of Cam is stored as "Cam" with the quotes.
            wifiCfg.SSID = "\"" + this.ssid + "\"";   //please note the quotes. String should contain ssid in quotes
            wifiCfg.preSharedKey = "\"" + this.pw + "\"";

            //Check to see if the ssid is already in the saved profiles.  If it is, need to delete it before adding a new one
            List<WifiConfiguration> wifiList = wifiMgr.getConfiguredNetworks();
            // Only the first saved profile with the same quoted SSID is removed before the new
            // profile is added with the current password.
            for( WifiConfiguration cfg : wifiList ) {
                if(cfg.SSID != null && cfg.SSID.equals("\"" + this.ssid + "\"")) {
                    wifiMgr.removeNetwork(cfg.networkId);
                    break;
                }
            }

            // addNetwork returns -1 when it fails; then no connection is attempted, and the wait
            // below ends by timing out.
            int netId = wifiMgr.addNetwork(wifiCfg);

            if (netId >= 0) {
                // Disconnect from all networks before making a new connection
                wifiMgr.disconnect();

                //Initiate connection
                wifiMgr.enableNetwork(netId, true);
            }
        } else {
            // Connect to wifi network
            Log.d(TAG, "API 29+ connection. SSID: " + this.ssid);

            // With prefix, match all SSIDs that start with the given ssid
            WifiNetworkSpecifier wifiSpecifier;
            if (prefix) {
                // PATTERN_PREFIX matches every SSID that starts with the given text, so the system
                // may join any network in that group.
                PatternMatcher pattern = new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX);
                wifiSpecifier = new WifiNetworkSpecifier.Builder()
                        .setSsidPattern(pattern)
                        .setWpa2Passphrase(this.pw)
                        .build();
            } else {
                wifiSpecifier = new WifiNetworkSpecifier.Builder()
                        .setSsid(this.ssid)
                        .setWpa2Passphrase(this.pw)
                        .build();
            }

            final NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI) //Specifies the required transports for the network (in this case Wi-Fi.)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) // Don't require internet access
                    .setNetworkSpecifier(wifiSpecifier)
                    .build();

            // The request gives up after 15000 ms and calls onUnavailable, but not once onAvailable
            // has fired, so the wait below has its own limit too.
            connMgr.requestNetwork(request, netCb, 15000);
        }

        //Wait for the network callback to signal the result
        boolean timedOut = false;
        wifiLock.lock();   // lock before calling await()
        try{
            while(spuriousWakeup && !timedOut && API_LVL < android.os.Build.VERSION_CODES.Q) {  //API version < 29
                // await returns false when its 15 seconds run out; a wakeup without a signal
                // leaves spuriousWakeup true, so the loop waits again with a new 15-second limit.
                timedOut = !wifiCondition.await(15, TimeUnit.SECONDS);
                Log.d(TAG, "wifiCondition woke up.  Timed out: " + timedOut + ".  Spurious wakeup: " + spuriousWakeup);
            }
            // API 29+ waits as long as the request may search. If the network came but its SSID
            // never read as the one asked for, no callback signals and this wait times out.
            while (spuriousWakeup && !timedOut && API_LVL >= android.os.Build.VERSION_CODES.Q){  //API version 29+
                timedOut = !wifiCondition.await(15, TimeUnit.SECONDS);
                Log.d(TAG, "wifiCondition woke up.  Timed out: " + timedOut + ".  Spurious wakeup: " + spuriousWakeup);
            }
        } catch (Exception e) {
            Log.d(TAG, "Caught exception: " + e);
        } finally {
            // Set back to true so that no cleared flag is left over for the next wait.
            spuriousWakeup = true;
            wifiLock.unlock();
        }

        Log.d(TAG, "Finished waiting.  Success: " + success);

        if (API_LVL < android.os.Build.VERSION_CODES.Q) {  //API version < 29
            Log.d(TAG, "Unregistering the network callback");
            // On API 29+ a successful request stays registered, which keeps the network until
            // restoreOriginalNetwork or the next change releases it.
            connMgr.unregisterNetworkCallback(netCb);
        }

        // A timeout or an onUnavailable report both mean failure; on API 29+ the request is then
        // released and netCb is cleared, so restoreOriginalNetwork does not unregister it again.
        if (timedOut || !success) {
            if (API_LVL >= android.os.Build.VERSION_CODES.Q) {
                Log.d(TAG, "Unregistering the network callback API 29+");
                connMgr.unregisterNetworkCallback(netCb);
                netCb = null;
            }
            Log.d(TAG, "Failed to change network to: " + this.ssid + ".  Rejecting call");
            call.reject("Failed to change network to " + this.ssid);
        } else {
            Log.d(TAG, "Resolving call");
            // On API 29+, netCb stays registered here, which keeps the requested network and the
            // process binding in place.
            call.resolve();
        }
    }


    //Check if permissions are granted
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports the current state of the location alias, for example granted, denied or prompt.
        ret.put("location", getPermissionState("location"));
        call.resolve(ret);
    }


    //Resolve right away if already granted, otherwise request the permission
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        boolean granted = getPermissionState("location") == PermissionState.GRANTED;
        if (granted) {
            Log.d(TAG, "Location permissions already granted");
            JSObject ret = new JSObject();
            ret.put("location", PermissionState.GRANTED);
            call.resolve(ret);
        } else {
            Log.d(TAG, "Location permissions not yet granted, so request permission now");
            // Shows the system prompt; when it closes, Capacitor calls getPermissionsCb, found by
            // this name, with the same call.
            requestPermissionForAlias("location", call, "getPermissionsCb");
        }
    }

    //Called by requestPermissions
    @PermissionCallback
    private void getPermissionsCb(PluginCall call) {
        // The state is read again after the prompt, so a grant resolves the call and anything else
        // rejects it.
        boolean granted = getPermissionState("location") == PermissionState.GRANTED;
        JSObject ret = new JSObject();
        if (granted) {
            Log.d(TAG, "Location permissions granted");
            ret.put("location", PermissionState.GRANTED);
            call.resolve(ret);
        } else {
            Log.d(TAG, "Location permissions denied by user");
            call.reject("User denied location permission that is required for WiFi handling.");
        }
    }
}
