package com.taldemex.usims;

import android.app.Activity;
import android.os.Looper;

import com.taldemex.usims.Object.RequestToken;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.HelperUtil;
import com.taldemex.usims.host.AppHost;
import com.taldemex.usims.user.UserStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the replacement server and does the phone's part before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class UsimsTestBase {
    /**
     * Seeded from the clock so each JVM run starts at a different number. For example, a clock of
     * 1700000000123 gives 123, and the first number is "336100000124".
     */
    private static final AtomicLong phones = new AtomicLong(System.currentTimeMillis() % 100000000L);

    static {
        try {
            // This runs once per test class, but startServer returns early once a server is
            // running, so there is one server per JVM.
            AppHost.startServer();
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startHost() {
        AppHost.startProviders();
        // Every test starts logged out; tests that need a user call logIn.
        UserStore.logoutUser(app());
    }

    /** A phone number the replacement server has not seen yet (routed to SMS). */
    protected static String newPhone() {
        // The % keeps the count to eight digits, so after 99999999 it wraps to "00000000".
        return "3361" + String.format("%08d", phones.incrementAndGet() % 100000000L);
    }

    /** Replies that a store hands to its listener. */
    protected static class Replies implements ResponseListener {
        public final List<Object[]> all = new ArrayList<>();

        @Override
        public void responseReady(int requestId, boolean success, String message, List<Object> list) {
            // The reply has the form {requestId, success, message, payload}; await's callers read
            // [1] and [3].
            all.add(new Object[]{requestId, success, message, list});
        }

        @Override
        public void stringReady(int requestId, boolean success, String message, String result) {
            all.add(new Object[]{requestId, success, message, result});
        }

        @Override
        public void authError(int requestId) {
            // The payload is null here, so callers that cast [3] fail on an auth error.
            all.add(new Object[]{requestId, false, "authError", null});
        }

        /** Waits for the reply to a request id. */
        public Object[] await(int requestId) {
            Object[][] found = new Object[1][];
            AppHost.runUntil(() -> {
                for (Object[] reply : all) {
                    if ((int) reply[0] == requestId) {
                        found[0] = reply;
                        return true;
                    }
                }
                return false;
            }, 15000);
            // runUntil's false result goes unchecked; this assertion names the request that got no
            // reply.
            assertTrue("no reply to request " + requestId, found[0] != null);
            // The reply is removed, so a later await for the same id waits for a new one.
            all.remove(found[0]);
            return found[0];
        }
    }

    /** Logs a new phone in through the app's own SMS-code calls, as LoginActivity and ActivationActivity do. */
    protected static String logIn() throws Exception {
        String phone = newPhone();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Replies replies = new Replies();
        UserStore store = new UserStore(replies, activity);
        store.requestPermissionToken(Constants.RequestTokenReq, "1", phone);
        RequestToken token = (RequestToken) ((List<?>) replies.await(Constants.RequestTokenReq)[3]).get(0);
        // The decrypted token is the code that both the SMS request and the login take.
        String code = new String(HelperUtil.decrypt(token.getToken()));
        store.requestSMSCode(Constants.requestSMSCode, phone, code);
        // The SMS reply is awaited only to keep the order; its success is not checked.
        replies.await(Constants.requestSMSCode);
        store.loginFromCode(Constants.loginCodeReq, code, phone);
        assertTrue((boolean) replies.await(Constants.loginCodeReq)[1]);
        return phone;
    }

    /** Runs the looper with its clock moving, so the app's delayed polls and animations run. */
    protected static boolean runWithClockUntil(BooleanSupplier condition) {
        return runWithClockUntil(condition, 20000);
    }

    protected static boolean runWithClockUntil(BooleanSupplier condition, long millis) {
        return AppHost.runUntil(() -> {
            // Each pass moves the clock 250 ms, while millis is wall time, so clock and budget do
            // not match one to one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        }, millis);
    }

    /** Main as the user sees it a second after it opened (its socket is set up after half a second). */
    protected static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second covers the socket's half-second delayed setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
