/*
 * Checks where SplashActivity sends the user for each stored login and network state, and that
 * screens stop hearing network changes once closed. The routing tests build Splash and compare the
 * class that AppHost.launchNext starts from the next started intent. The callback tests close a
 * screen, then count or fire the callbacks left on the ConnectivityManager shadow.
 */
package com.taldemex.usims;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start routes by the stored login and the network. */
public class SplashRoutingTest extends UsimsTestBase {

    @Test
    public void withoutStoredPhoneGoesToLanding() {
        // The base class logged the user out, so no phone is stored.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(LandingActivity.class, AppHost.launchNext(15000).getClass());
    }

    @Test
    public void storedLoginGoesToMain() throws Exception {
        logIn();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class, AppHost.launchNext(15000).getClass());
    }

    @Test
    public void refusedRefreshGoesToLanding() {
        // A stored phone with an unknown ID and a stale refresh token; the server refuses the
        // refresh, and Splash must fall back to Landing.
        SharedPrefsHelper.updateSharedPrefs(app(), Constants.userPhoneNumber, newPhone());
        SharedPrefsHelper.updateSharedPrefs(app(), "ID", "unknown");
        SharedPrefsHelper.updateSharedPrefs(app(), "refresh_token", "stale");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(LandingActivity.class, AppHost.launchNext(15000).getClass());
    }

    @Test
    public void offlineShowsRetryThatRoutesOnceOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // While the network reads as disconnected, runUntil notifies no network callback.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One second of real-time polling lets Splash decide it is offline.
        AppHost.runUntil(() -> false, 1000);
        View retry = splash.findViewById(R.id.refresh);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Once the network reads as connected, the retry click must route on to Landing.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        retry.performClick();
        assertEquals(LandingActivity.class, AppHost.launchNext(15000).getClass());
    }

    // The screens' default-network callbacks end with the screen.

    @Test
    public void reconnectAfterSplashClosedOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // launchNext takes the Landing intent off the queue, so the final check sees only what
        // starts later.
        assertEquals(LandingActivity.class, AppHost.launchNext(15000).getClass());
        splash.pause().stop().destroy();
        // A copy is iterated, since a callback may unregister itself while it is being called.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity()).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(2));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No activity may start after Splash is destroyed.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void closedLandingLeavesNoNetworkCallback() {
        closeLoaded(Robolectric.buildActivity(LandingActivity.class).setup());
        // Zero callbacks must remain after the screen is destroyed.
        assertEquals(0, shadowOf(connectivity()).getNetworkCallbacks().size());
    }

    @Test
    public void closedMainLeavesNoNetworkCallback() throws Exception {
        logIn();
        closeLoaded(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals(0, shadowOf(connectivity()).getNetworkCallbacks().size());
    }

    /** Closes the screen once its catalogue has loaded and its first replies are in. */
    private static void closeLoaded(ActivityController<? extends Activity> screen) {
        // Loading has finished once the country list exists and has an adapter.
        assertTrue(AppHost.runUntil(() -> screen.get().findViewById(R.id.country_list) != null
                && ((RecyclerView) screen.get().findViewById(R.id.country_list)).getAdapter() != null, 15000));
        // One more second lets the first network replies arrive, so any callback they register
        // exists before the close.
        AppHost.runUntil(() -> false, 1000);
        // Walks the lifecycle in order, as closing a screen on a phone would.
        screen.pause().stop().destroy();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
