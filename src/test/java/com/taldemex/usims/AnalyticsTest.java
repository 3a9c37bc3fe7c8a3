/*
 * Checks the app's analytics: that SeldeVelClass turns an identify and a screen call into request
 * JSON with the expected fields, that the Moshi adapter reads full and partial requests and
 * refuses ones without ids, and that a launch from the splash screen reaches MainActivity with no
 * stack frame of the attribution or measurement SDKs on standard error.
 */
package com.taldemex.usims;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.seldevel.Seldevel;
import com.seldevel.data.MoshiConfiguration;
import com.seldevel.data.remote.seldevel.request.ActivityRequest;
import com.seldevel.data.remote.seldevel.request.ActivityRequestJsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.taldemex.usims.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Analytics: Seldevel requests through the project's adapter; Adjust, AppsFlyer and Firebase calls at a start. */
public class AnalyticsTest extends UsimsTestBase {
    /**
     * One adapter on the shared Moshi instance serves every test, both for reading requests the
     * app built and for hand-written JSON.
     */
    private final ActivityRequestJsonAdapter adapter = new ActivityRequestJsonAdapter(MoshiConfiguration.INSTANCE.getMoshi());

    @Test
    public void identifyAndScreenBecomeRequestJsonThatParsesBack() throws Exception {
        // The identify is sent before the screen, so request 0 is the identify and request 1 the
        // screen.
        SeldeVelClass analytics = new SeldeVelClass();
        Seldevel seldevel = analytics.getInstance(app());
        analytics.identifyUser(app(), "42");
        HashMap<String, String> properties = new HashMap<>();
        properties.put("from", "test");
        analytics.trackScreen(app(), Constants.SELDEVEL_MAIN_SCREEN, properties);
        assertEquals(2, seldevel.getRequests().size());
        // A second SeldeVelClass sends a screen too, and the first request its Seldevel holds
        // still carries user id 42.
        SeldeVelClass nextScreen = new SeldeVelClass();
        nextScreen.trackScreen(app(), Constants.SELDEVEL_MAIN_SCREEN, properties);
        assertEquals("42", new JSONObject(nextScreen.getInstance(app()).getRequests().get(0)).getString("user_id"));

        JSONObject identify = new JSONObject(seldevel.getRequests().get(0));
        // fromString throws on malformed text, so this line alone asserts that request_id is a
        // UUID.
        UUID.fromString(identify.getString("request_id"));
        assertEquals("42", identify.getString("user_id"));
        assertEquals(Constants.SELDEVEL_ACCOUNT_ID, identify.getString("account_id"));
        // An identify carries an empty profile update and an explicit null group_id, and leaves
        // the event and group-update keys out.
        assertEquals(0, identify.getJSONObject("profile_update").length());
        // has and isNull together tell an explicit JSON null apart from an absent key.
        assertTrue(identify.has("group_id") && identify.isNull("group_id"));
        assertFalse(identify.has("events") || identify.has("group_update"));

        JSONObject screen = new JSONObject(seldevel.getRequests().get(1));
        JSONObject event = screen.getJSONArray("events").getJSONObject(0);
        assertEquals("screen", event.getString("type"));
        assertEquals(Constants.SELDEVEL_MAIN_SCREEN, event.getString("name"));
        assertEquals(Constants.SELDEVEL_APPLICATION_ID, event.getString("application_id"));
        assertEquals("test", event.getJSONObject("properties").getString("from"));
        assertEquals("42", screen.getString("user_id"));
        assertTrue(screen.isNull("group_id"));
        // Each request gets its own id.
        assertNotEquals(identify.getString("request_id"), screen.getString("request_id"));

        // Reading the sent JSON back through the adapter checks that both sides agree on field
        // names and types.
        ActivityRequest parsed = adapter.fromJson(seldevel.getRequests().get(1));
        assertEquals(screen.getString("request_id"), parsed.getRequestId().toString());
        assertEquals(1, parsed.getEvents().size());
        assertEquals("42", parsed.getUserId());
        assertNull(parsed.getGroupId());
    }

    @Test
    public void adapterReadsFullAndPartialRequestsAndRefusesMissingIds() throws Exception {
        String id = UUID.randomUUID().toString();
        // The unknown key "other" is skipped rather than refused.
        ActivityRequest full = adapter.fromJson("{\"request_id\":\"" + id + "\",\"events\":[],\"profile_update\":{\"a\":1},"
                + "\"user_id\":\"7\",\"account_id\":\"acc\",\"group_id\":\"g\",\"group_update\":{\"b\":\"c\"},\"other\":[1]}");
        assertEquals(id, full.getRequestId().toString());
        assertEquals(0, full.getEvents().size());
        // Numbers inside the maps come back as Double, so 1 reads as 1.0.
        assertEquals(1.0, full.getProfileUpdate().get("a"));
        assertEquals("g", full.getGroupId());
        assertEquals("c", full.getGroupUpdate().get("b"));

        // An absent request_id and sent_at are filled in by the adapter, while an absent events
        // list stays null.
        ActivityRequest partial = adapter.fromJson("{\"user_id\":\"7\",\"account_id\":\"acc\",\"group_id\":null}");
        assertNotNull(partial.getRequestId());
        assertNotNull(partial.getSentAt());
        assertNull(partial.getEvents());
        assertNull(partial.getGroupId());
        assertEquals("acc", partial.getAccountId());

        // A missing user_id, or request_id given as an explicit null, must throw
        // JsonDataException; fail is reached only if parsing succeeds.
        for (String bad : new String[]{"{\"account_id\":\"acc\"}", "{\"user_id\":\"7\",\"account_id\":\"acc\",\"request_id\":null}"}) {
            try {
                adapter.fromJson(bad);
                fail(bad);
            } catch (JsonDataException expected) {
            }
        }
    }

    @Test
    public void startMakesAdjustAppsFlyerAndFirebaseCallsWithoutAnException() throws Exception {
        logIn();
        // Standard error is captured during the launch so the SDK stack frames checked below can
        // be searched for.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            assertEquals(MainActivity.class, AppHost.launchNext(15000).getClass());
        } finally {
            // Restoring in finally keeps later tests from writing into the buffer even when the
            // launch fails.
            System.setErr(err);
        }
        // A frame prefix from any of the four SDK packages fails the test, with the whole captured
        // text as the message.
        for (String sdk : new String[]{"at com.adjust.", "at com.appsflyer.", "at com.google.firebase.analytics.", "at com.google.android.gms.measurement."}) {
            assertFalse(printed.toString(), printed.toString().contains(sdk));
        }
        // After the start Adjust reports itself enabled and AppsFlyer hands out an id.
        assertTrue(Adjust.isEnabled());
        assertNotNull(AppsFlyerLib.getInstance().getAppsFlyerUID(app()));
    }
}
