/*
 * Tests the user-session rules under Robolectric. It covers which channel the login route call
 * picks for a phone number, how a token refresh replaces the stored pair, how a reused refresh
 * token logs the user out, and how the WSSE check treats a valid or altered token. Each store call
 * answers through the shared Replies collector, and a test reads that answer by call id with
 * await. In the answer array, index 1 is the success flag, index 2 the message and index 3 the
 * result list. Smaller tests cover the network flag, time slots, EsimDetails lists, the view
 * models' static LiveData, and ConnectionHelper's HTTP methods reached by reflection.
 */
package com.taldemex.usims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.taldemex.usims.Object.EsimDetails;
import com.taldemex.usims.Object.StringResult;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.helpers.TimeIntervalHelper;
import com.taldemex.usims.listener.CheckNetwork;
import com.taldemex.usims.user.UserStore;
import com.taldemex.usims.viewmodel.NotificationViewModel;
import com.taldemex.usims.viewmodel.PaymentViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session rules the logins rest on: login routing, token refresh, the WSSE header. */
public class SessionRulesTest extends UsimsTestBase {

    /**
     * Collects the answers of every UserStore built by store(), so a test can await each call's
     * answer by its id.
     */
    private final Replies replies = new Replies();

    /**
     * Each call builds a new UserStore bound to a freshly set-up Robolectric Activity, but every
     * one of them reports to the same replies collector.
     */
    private UserStore store() {
        return new UserStore(replies, Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void routeLoginParsesSmsWhatsappAndRefusal() {
        // The number from newPhone is expected to route to SMS and to come back unchanged as the
        // reply's phone number.
        String sms = newPhone();
        store().routeLoginCall(Constants.routeLoginCode, sms);
        StringResult route = route();
        assertEquals("sms", route.getResult());
        assertEquals(sms, route.getPhone_number());

        // Replacing the first two digits with "55" gives a number answered by WhatsApp: the
        // contact number comes back as the additional value, with a wa.me link carrying a
        // prefilled text.
        String whatsapp = "55" + newPhone().substring(2);
        store().routeLoginCall(Constants.routeLoginCode, whatsapp);
        route = route();
        assertEquals("whatsapp", route.getResult());
        assertEquals("15550100100", route.getAdditional_value());
        assertTrue(route.getLink().startsWith("https://wa.me/15550100100?text="));
        assertEquals(whatsapp, route.getPhone_number());

        // A two-digit number is refused with a false flag, a message and a null result instead of
        // a list.
        store().routeLoginCall(Constants.routeLoginCode, "12");
        Object[] refused = replies.await(Constants.routeLoginCode);
        assertFalse((boolean) refused[1]);
        assertEquals("Invalid phone number", refused[2]);
        assertNull(refused[3]);
    }

    @Test
    public void refreshSavesNewPairAndOldRefreshTokenIsRefused() throws Exception {
        logIn();
        // Keeps the pair saved at login so the refresh can be shown to replace both tokens.
        String oldAccess = SharedPrefsHelper.getStringPrefsValue(app(), "token");
        String oldRefresh = SharedPrefsHelper.getStringPrefsValue(app(), "refresh_token");
        store().refreshToken(app());
        assertTrue((boolean) replies.await(Constants.refreshTokenID)[1]);
        assertNotEquals(oldAccess, SharedPrefsHelper.getStringPrefsValue(app(), "token"));
        assertNotEquals(oldRefresh, SharedPrefsHelper.getStringPrefsValue(app(), "refresh_token"));
        // The in-memory current user must hold the same new access token as the prefs, and the
        // WSSE check that follows depends on it.
        assertEquals(SharedPrefsHelper.getStringPrefsValue(app(), "token"), UserStore.getCurrentUser().getToken());
        store().checkWsse();
        assertTrue((boolean) replies.await(Constants.checkWsseID)[1]);

        // Putting the used refresh token back replays it; the refusal also clears the saved ID and
        // refresh token to empty strings.
        SharedPrefsHelper.updateSharedPrefs(app(), "refresh_token", oldRefresh);
        store().refreshToken(app());
        Object[] refused = replies.await(Constants.refreshTokenID);
        assertFalse((boolean) refused[1]);
        assertEquals("Invalid refresh token", refused[2]);
        assertEquals("", SharedPrefsHelper.getStringPrefsValue(app(), "ID"));
        assertEquals("", SharedPrefsHelper.getStringPrefsValue(app(), "refresh_token"));
    }

    @Test
    public void wsseAcceptedWithTokenAndRefusedWhenTampered() throws Exception {
        logIn();
        // Records the status extra of each local MESSAGE_TO_ACTIVITY broadcast, or -1 if the extra
        // is missing, so the test sees whether the store told the activity the user is
        // unauthorized.
        List<Integer> unauthorized = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unauthorized.add(intent.getIntExtra("status", -1));
            }
        }, new IntentFilter("MESSAGE_TO_ACTIVITY"));
        store().checkWsse();
        Object[] accepted = replies.await(Constants.checkWsseID);
        assertTrue((boolean) accepted[1]);
        assertEquals("Valid", accepted[2]);
        // A valid header sends no broadcast at all.
        assertTrue(unauthorized.isEmpty());

        // One extra character in the token makes the header fail; the store answers "User not
        // logged in" and broadcasts exactly one status, 1.
        UserStore.getCurrentUser().setToken(UserStore.getCurrentUser().getToken() + "x");
        store().checkWsse();
        Object[] refused = replies.await(Constants.checkWsseID);
        assertFalse((boolean) refused[1]);
        assertEquals("User not logged in", refused[2]);
        assertEquals(List.of(1), unauthorized);
    }

    /**
     * Awaits the next route-login answer, requires it to succeed and returns the first
     * StringResult of its result list.
     */
    private StringResult route() {
        Object[] reply = replies.await(Constants.routeLoginCode);
        assertTrue((boolean) reply[1]);
        return (StringResult) ((List<?>) reply[3]).get(0);
    }

    @Test
    public void refusedRefreshAlsoDropsTheUserInMemory() throws Exception {
        logIn();
        // An unknown refresh token is refused like a replayed one, and afterwards canUseWSSE is
        // false, so the user held in memory is dropped as well as the prefs.
        SharedPrefsHelper.updateSharedPrefs(app(), "refresh_token", "stale");
        store().refreshToken(app());
        assertEquals("Invalid refresh token", replies.await(Constants.refreshTokenID)[2]);
        assertFalse(UserStore.canUseWSSE());
    }

    @Test
    public void networkFlagIsTrueWhenOnlineAtRegistration() {
        // Registering the callback while Robolectric reports the device online must set the static
        // Constants.isNetworkConnected flag by the time the call returns.
        new CheckNetwork(app()).registerNetworkCallback();
        assertTrue(Constants.isNetworkConnected);
    }

    @Test
    public void timeSlotsAcrossNoonInTheAfternoon() {
        // Saves the default zone so the finally block can restore it for later tests.
        TimeZone zone = TimeZone.getDefault();
        // Picks a GMT offset that puts local time at noon or later. For example, UTC hour 9 gives
        // GMT+3 (local 12), and from UTC hour 12 on the offset is 0.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (hour < 12 ? 12 - hour : 0)));
        try {
            ArrayList<String> slots = new ArrayList<>();
            // Starting from 11, the expected slots go in half-hour steps up to 1:00PM and cross
            // noon as 12:00PM and 12:30PM.
            TimeIntervalHelper.generateTimeInterval(slots, 11, 1);
            assertEquals(List.of("11:00AM", "11:30AM", "12:00PM", "12:30PM", "1:00PM"), slots);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void esimDetailsKeepTheirOwnLists() {
        // A second EsimDetails is built right after the first to show that building one does not
        // change the lists the first one returns.
        EsimDetails first = new EsimDetails(List.<Object>of("8901"), List.<Object>of("eSIM"));
        new EsimDetails(List.<Object>of("8902"), List.<Object>of("SIM"));
        assertEquals(List.of("8901"), first.getIccid());
        assertEquals(List.of("eSIM"), first.getSimType());
    }

    @Test
    public void viewModelsKeepAListSetFirstAndEveryPendingIncrement() {
        // The lists are static, so they are reset to null first; each setter must then store the
        // given list itself, and the getters must return that same instance.
        NotificationViewModel.notificationList = null;
        PaymentViewModel.paymentList = null;
        ArrayList<Object> items = new ArrayList<>(List.of("item"));
        new NotificationViewModel().setNotificationList(items);
        new PaymentViewModel().setPaymentList(items);
        assertSame(items, NotificationViewModel.getNotificationList().getValue());
        assertSame(items, PaymentViewModel.getPaymentList().getValue());

        // The counts are static LiveData. Starting from 3, both increments of each must land,
        // giving 5 once the main looper has been idled.
        NotificationViewModel.setCount(3);
        PaymentViewModel.setCount(3);
        for (int i = 0; i < 2; i++) {
            NotificationViewModel.incrementCount();
            PaymentViewModel.incrementCount();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(5), NotificationViewModel.count.getValue());
        assertEquals(Integer.valueOf(5), PaymentViewModel.count.getValue());
    }

    @Test
    public void imageAndMultipartUploadOverPlainHttp() throws Exception {
        HashMap<String, String> size = new HashMap<>();
        size.put("size", "small");
        // getImageFromServer is called with a relative image path and a size parameter; only a
        // non-null result is required.
        assertNotNull(connection("getImageFromServer", new Class<?>[]{String.class, HashMap.class, boolean.class},
                "images/flag-fr.png", size, false));

        // Holds the request body the local server captures, since the lambda cannot assign a local
        // variable.
        String[] body = new String[1];
        // Port 0 lets the system pick a free loopback port, which getAddress().getPort() reads
        // back for the URL.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            body[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Answers 200 with the two-byte body "{}", so the declared length matches the bytes
            // written.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        echo.start();
        try {
            Map<String, String> text = new HashMap<>();
            // A non-ASCII value checks that the text part is sent as UTF-8, framed by the part
            // header, a blank line and CRLF.
            text.put("note", "Zoë");
            assertEquals("{}", connection("loadWithImageMultiPart", new Class<?>[]{String.class, Map.class, Map.class, boolean.class},
                    "http://127.0.0.1:" + echo.getAddress().getPort() + "/upload", text, new HashMap<String, String>(), false));
            // The captured body serves as the failure message, so a mismatch shows what was
            // actually sent.
            assertTrue(body[0], body[0].contains("name=\"note\"\r\n\r\nZoë\r\n"));
        } finally {
            echo.stop(0);
        }
    }

    /** Calls a ConnectionHelper method, as the stores in its package do. */
    private static Object connection(String name, Class<?>[] types, Object... args) throws Exception {
        // The class is loaded by name, and setAccessible lets its constructor and method be called
        // whatever their declared access.
        Class<?> type = Class.forName("com.taldemex.usims.connexion.ConnectionHelper");
        Constructor<?> make = type.getDeclaredConstructor(Context.class);
        make.setAccessible(true);
        // getDeclaredMethod needs the exact parameter types, so each caller passes boolean.class,
        // HashMap.class or Map.class to match the declaration.
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(make.newInstance(app()), args);
        } catch (InvocationTargetException e) {
            // Rethrows the method's own exception instead of the reflection wrapper, so a failure
            // reads as it would in a direct call.
            throw (Exception) e.getCause();
        }
    }
}
