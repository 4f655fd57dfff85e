/*
 * Checks each WiFiPlugin method through the bridge and compares the text Phone.outcome gives:
 * "resolved" plus the JSON, or "rejected:" plus the message. Every test starts from the state
 * setUp leaves: location granted, connected to Home, and strict unregistration on. Tests that need
 * the phone or user to answer make the call first, since it runs on the bridge's thread. They
 * answer with answerPrompt, awaitRequest or join, and only then read the outcome. Reading it first
 * would block for the 30-second limit, because nothing could answer meanwhile.
 */
package com.veldenia.plugins.wifi;

import static com.veldenia.plugins.wifi.Phone.outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CompletableFuture;

/** Each plugin method through the bridge, as the web layer calls it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WiFiPluginTest {
    /**
     * The JSON parser accepts single quotes and unquoted keys, so these strings parse to ordinary
     * objects.
     */
    private static final String CHANGE = "{ssid: 'Lab', pw: 'password1'}";
    /**
     * The expected text for any method rejected because location permission is missing, prefix
     * included.
     */
    private static final String NO_PERMISSION =
            "rejected: Required permissions have not yet been granted. Obtain permissions first then try again.";
    /**
     * Each test gets a new Phone, so no permission, connection or registered callback carries over
     * between tests.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.setLocationGranted(true);
        phone.connect("Home");
        // Unregistering a callback that was already unregistered then leaves a log line, as a phone would throw.
        shadowOf(phone.connectivity).setStrictUnregistration(true);
    }

    /**
     * Called after a test's last release step, so that any second unregistering has been logged by
     * the time this check reads the log.
     */
    private void assertNothingReleasedTwice() {
        assertTrue(ShadowLog.getLogsForTag("ShadowConnectivityManager").isEmpty());
    }

    /**
     * Calls with no arguments and waits for the outcome. It suits only methods that settle without
     * the phone or user answering.
     */
    private String call(String method) throws Exception {
        return outcome(phone.call(method, "{}"));
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been logged under the tag.
     */
    private String lastLog(String tag) {
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    @Test
    public void echoLogsAndReturnsTheValue() throws Exception {
        assertEquals("resolved {\"value\":\"hi\"}", outcome(phone.call("echo", "{value: 'hi'}")));
        assertEquals("hi", lastLog("Echo"));
    }

    @Test
    public void testFunctionLogsBothValues() throws Exception {
        assertEquals("resolved {}", outcome(phone.call("testFunction", "{testValue1: 1.5, testValue2: 2}")));
        // Both numbers print as doubles with six decimals, so the integer 2 shows as 2.000000.
        assertEquals("Android plugin. testValue1: 1.500000. testValue2: 2.000000.", lastLog("Echo"));
    }

    @Test
    public void permissionsArePromptedGrantedOrDenied() throws Exception {
        // With permission already held, requestPermissions settles without a prompt. pendingPrompt
        // stays null because the activity never got a request.
        assertEquals("resolved {\"location\":\"granted\"}", call("checkPermissions"));
        assertEquals("resolved {\"location\":\"granted\"}", call("requestPermissions"));
        assertNull(phone.pendingPrompt());

        // The user never refused, so the revoked permission reads as "prompt" rather than
        // "denied".
        phone.setLocationGranted(false);
        assertEquals("resolved {\"location\":\"prompt\"}", call("checkPermissions"));
        // Stays pending until answerPrompt grants, after which the checkPermissions callback
        // reports "granted".
        CompletableFuture<JSObject> granted = phone.call("requestPermissions", "{}");
        phone.answerPrompt(true);
        assertEquals("resolved {\"location\":\"granted\"}", outcome(granted));

        phone.setLocationGranted(false);
        CompletableFuture<JSObject> denied = phone.call("requestPermissions", "{}");
        phone.answerPrompt(false);
        // The refusal is remembered, so the next checkPermissions gives "denied" instead of
        // "prompt".
        assertEquals("rejected: User denied location permission that is required for WiFi handling.", outcome(denied));
        assertEquals("resolved {\"location\":\"denied\"}", call("checkPermissions"));
    }

    @Test
    public void getConnectedSSIDGivesItWithoutQuotes() throws Exception {
        // The phone reports the SSID in quotes, and the plugin strips them to give Home.
        assertEquals("resolved {\"ssid\":\"Home\"}", call("getConnectedSSID"));
    }

    @Test
    public void noSSIDWithoutPermissionOrCompletedConnectionOrForAPlaceholder() throws Exception {
        // The SSID is Home, but the supplicant state is not COMPLETED, so there is no SSID to
        // give.
        phone.connect("Home", SupplicantState.ASSOCIATING);
        assertEquals("rejected: Couldn't get connected SSID", call("getConnectedSSID"));
        for (String placeholder : new String[] {"0x", "\"\"", "<unknown ssid>"}) {
            // The subclass returns the placeholder exactly as written, so each one reaches the
            // plugin unchanged with a completed connection.
            WifiInfo info = new WifiInfo() {
                @Override
                public String getSSID() {
                    return placeholder;
                }
            };
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(phone.wifi).setConnectionInfo(info);
            assertEquals(placeholder, "rejected: Couldn't get connected SSID", call("getConnectedSSID"));
        }
        phone.connect("Home");
        // A completed connection without permission gives the same message as no connection, not
        // NO_PERMISSION.
        phone.setLocationGranted(false);
        assertEquals("rejected: Couldn't get connected SSID", call("getConnectedSSID"));
    }

    @Test
    public void originalNetworkIsSetOnceAndCompared() throws Exception {
        phone.connect(null);
        assertEquals("rejected: Error setting original network. Couldn't get currently connected network.",
                call("setOriginalNetwork"));
        phone.connect("Home");
        // The first successful call stores Home.
        assertEquals("resolved {}", call("setOriginalNetwork"));
        assertEquals("resolved {\"onOriginalNetwork\":true}", call("isOnOriginalNetwork"));
        phone.connect("Cafe");
        // This second call resolves but keeps Home, so Cafe compares as not the original.
        assertEquals("resolved {}", call("setOriginalNetwork"));
        assertEquals("resolved {\"onOriginalNetwork\":false}", call("isOnOriginalNetwork"));
    }

    @Test
    public void prefixIsSupportedFromApi29() throws Exception {
        assertEquals("resolved {\"supported\":true}", call("isPrefixSupported"));
    }

    @Test
    public void changeNetworkBindsTheAppAndRestoreReleasesIt() throws Exception {
        CompletableFuture<JSObject> cafe = phone.call("changeNetwork", "{ssid: 'Cafe', pw: 'password1'}");
        phone.join(phone.awaitRequest(), "Cafe");
        assertEquals("resolved {}", outcome(cafe));
        // The second change replaces the first: only its callback stays registered, and the
        // process is bound to the Lab network.
        CompletableFuture<JSObject> change = phone.call("changeNetwork", CHANGE);
        Network lab = phone.join(phone.awaitRequest(), "Lab");
        assertEquals("resolved {}", outcome(change));
        assertEquals(lab, phone.connectivity.getBoundNetworkForProcess());
        assertEquals(1, shadowOf(phone.connectivity).getNetworkCallbacks().size());

        // Restoring unbinds the process and unregisters the callback. A second restore must still
        // resolve without unregistering again.
        assertEquals("resolved {}", call("restoreOriginalNetwork"));
        assertNull(phone.connectivity.getBoundNetworkForProcess());
        assertTrue(shadowOf(phone.connectivity).getNetworkCallbacks().isEmpty());
        assertEquals("resolved {}", call("restoreOriginalNetwork"));
        assertNothingReleasedTwice();
    }

    @Test
    public void restoreNeedsPermission() throws Exception {
        phone.setLocationGranted(false);
        // Restoring checks permission before touching any network.
        assertEquals(NO_PERMISSION, call("restoreOriginalNetwork"));
    }

    /** The plugin waits on through a network it did not ask for, and binds the app to the one it did. */
    private void waitsThroughOtherThenJoins(String method, String other, String wanted) throws Exception {
        CompletableFuture<JSObject> change = phone.call(method, CHANGE);
        ConnectivityManager.NetworkCallback request = phone.awaitRequest();
        phone.join(request, other);
        // Gives the plugin thread time to settle or bind wrongly on the other network before the
        // checks below.
        Thread.sleep(200);
        assertFalse(change.isDone());
        assertNull(phone.connectivity.getBoundNetworkForProcess());
        // The same callback now gets the wanted network. The call resolves only because this
        // network's SSID fits.
        Network network = phone.join(request, wanted);
        assertEquals("resolved {}", outcome(change));
        assertEquals(network, phone.connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void changeNetworkPrefixJoinsANetworkStartingWithTheSSID() throws Exception {
        // "XLab" contains Lab but does not start with it, so the wait goes on. "Lab-2" starts with
        // Lab and is taken.
        waitsThroughOtherThenJoins("changeNetworkPrefix", "XLab", "Lab-2");
    }

    @Test
    public void changeNetworkWaitsThroughANetworkThatOnlyStartsWithTheSSID() throws Exception {
        // An exact match is needed, so "Lab-2" is passed over and "Lab" is taken.
        waitsThroughOtherThenJoins("changeNetwork", "Lab-2", "Lab");
    }

    @Test
    public void changeNetworkRejectsWhatItCannotJoin() throws Exception {
        phone.setLocationGranted(false);
        // Permission is off, yet the empty SSID is what gets reported, so the SSID is checked
        // first.
        assertEquals("rejected: Cannot connect to empty ssid", outcome(phone.call("changeNetwork", "{ssid: ''}")));
        assertEquals(NO_PERMISSION, outcome(phone.call("changeNetwork", CHANGE)));

        phone.setLocationGranted(true);
        phone.wifi.setWifiEnabled(false);
        // Disabled WiFi rejects before any network request is registered.
        assertEquals("rejected: WiFi is disabled", outcome(phone.call("changeNetwork", CHANGE)));
        assertTrue(shadowOf(phone.connectivity).getNetworkCallbacks().isEmpty());

        phone.wifi.setWifiEnabled(true);
        CompletableFuture<JSObject> change = phone.call("changeNetwork", CHANGE);
        // An unavailable network rejects the call and leaves no callback registered.
        phone.awaitRequest().onUnavailable();
        assertEquals("rejected: Failed to change network to Lab", outcome(change));
        assertTrue(shadowOf(phone.connectivity).getNetworkCallbacks().isEmpty());

        // The network came, but its SSID never reads as the one asked for: the wait ends at its limit.
        change = phone.call("changeNetwork", CHANGE);
        // Joining with null disconnects the phone, so the network arrives with an empty SSID.
        phone.join(phone.awaitRequest(), null);
        assertEquals("rejected: Failed to change network to Lab", outcome(change));
        assertTrue(shadowOf(phone.connectivity).getNetworkCallbacks().isEmpty());
        // The plugin already unregistered on failure, so this restore must not unregister the
        // callback a second time.
        assertEquals("resolved {}", call("restoreOriginalNetwork"));
        assertNothingReleasedTwice();
    }

    @Test
    public void hostLifeCycleReachesThePlugin() {
        // The bridge forwards the activity's resume and pause to the plugin, which logs OnResume
        // and OnPause under the WiFi tag.
        phone.activity.start().resume();
        assertEquals("OnResume", lastLog("WiFi"));
        phone.activity.pause();
        assertEquals("OnPause", lastLog("WiFi"));
    }
}
