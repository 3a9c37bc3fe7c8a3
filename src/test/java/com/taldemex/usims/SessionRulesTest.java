package com.taldemex.usims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldemex.usims.Object.StringResult;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.user.UserStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The session rules the logins rest on: login routing, token refresh, the WSSE header. */
public class SessionRulesTest extends UsimsTestBase {

    private final Replies replies = new Replies();

    private UserStore store() {
        return new UserStore(replies, Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void routeLoginParsesSmsWhatsappAndRefusal() {
        String sms = newPhone();
        store().routeLoginCall(Constants.routeLoginCode, sms);
        StringResult route = route();
        assertEquals("sms", route.getResult());
        assertEquals(sms, route.getPhone_number());

        String whatsapp = "55" + newPhone().substring(2);
        store().routeLoginCall(Constants.routeLoginCode, whatsapp);
        route = route();
        assertEquals("whatsapp", route.getResult());
        assertEquals("15550100100", route.getAdditional_value());
        assertTrue(route.getLink().startsWith("https://wa.me/15550100100?text="));
        assertEquals(whatsapp, route.getPhone_number());

        store().routeLoginCall(Constants.routeLoginCode, "12");
        Object[] refused = replies.await(Constants.routeLoginCode);
        assertFalse((boolean) refused[1]);
        assertEquals("Invalid phone number", refused[2]);
        assertNull(refused[3]);
    }

    @Test
    public void refreshSavesNewPairAndOldRefreshTokenIsRefused() throws Exception {
        logIn();
        String oldAccess = SharedPrefsHelper.getStringPrefsValue(app(), "token");
        String oldRefresh = SharedPrefsHelper.getStringPrefsValue(app(), "refresh_token");
        store().refreshToken(app());
        assertTrue((boolean) replies.await(Constants.refreshTokenID)[1]);
        assertNotEquals(oldAccess, SharedPrefsHelper.getStringPrefsValue(app(), "token"));
        assertNotEquals(oldRefresh, SharedPrefsHelper.getStringPrefsValue(app(), "refresh_token"));
        assertEquals(SharedPrefsHelper.getStringPrefsValue(app(), "token"), UserStore.getCurrentUser().getToken());
        store().checkWsse();
        assertTrue((boolean) replies.await(Constants.checkWsseID)[1]);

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
        assertTrue(unauthorized.isEmpty());

        UserStore.getCurrentUser().setToken(UserStore.getCurrentUser().getToken() + "x");
        store().checkWsse();
        Object[] refused = replies.await(Constants.checkWsseID);
        assertFalse((boolean) refused[1]);
        assertEquals("User not logged in", refused[2]);
        assertEquals(List.of(1), unauthorized);
    }

    private StringResult route() {
        Object[] reply = replies.await(Constants.routeLoginCode);
        assertTrue((boolean) reply[1]);
        return (StringResult) ((List<?>) reply[3]).get(0);
    }
}
