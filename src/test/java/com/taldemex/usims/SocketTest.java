/*
 * Drives the app's socket-fed popups under Robolectric and checks what their buttons lead to. Each
 * test logs in a fresh phone or starts logged out, sets any preferences before building the
 * activity, and waits for a popup in the R.id.popup container by type and header text. It then
 * clicks a button whose label it checks first and polls until a fragment, view or preference shows
 * the result. The pay helper makes an order through PaymentStore and confirms it with a webhook
 * call to the replacement server, which should change what an open Main shows.
 */
package com.taldemex.usims;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.euicc.EuiccManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.host.AppHost;
import com.taldemex.usims.store.PaymentStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The socket: authenticate/join, appTrigger -> popupdata -> dynamic popups and their buttons, purchase events. */
public class SocketTest extends UsimsTestBase {

    @Test
    public void newUserGetsWelcomeImagePopupWhoseActivateGivesFreeEsim() throws Exception {
        // The login is stored before Main is built, so Main starts as a logged-in screen.
        logIn();
        // Robolectric's EuiccManager shadow reports eSIM support as enabled before any screen
        // reads it.
        shadowOf((EuiccManager) app().getSystemService(Context.EUICC_SERVICE)).setIsEnabled(true);
        MainActivity main = startMain();
        DynamicImagePopupFragment popup = popup(main, DynamicImagePopupFragment.class, "Welcome to USIMS");
        assertEquals("Got it", text(popup, R.id.leftActionText));
        click(popup, R.id.rightActionText, "Activate");
        // Polls for up to 15 seconds until the success screen fills the big_content container.
        assertTrue(AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.big_content) instanceof PurchaseEsimSuccessFragment, 15000));
        closed(main);
    }

    @Test
    public void returningUserGetsPlainPopupThatGotItCloses() throws Exception {
        logIn();
        // Both preferences are written before startMain, because the screen reads them as it
        // starts.
        SharedPrefsHelper.updateSharedPrefs(app(), Constants.newUser, "false");
        SharedPrefsHelper.updateSharedPrefs(app(), Constants.shouldSend5, "true");
        MainActivity main = startMain();
        DynamicPopupFragment popup = popup(main, DynamicPopupFragment.class, "Welcome back");
        click(popup, R.id.leftActionText, "Got it");
        closed(main);
        // Closing the popup must have reset shouldSend5 to "false".
        assertEquals("false", SharedPrefsHelper.getStringPrefsValue(app(), Constants.shouldSend5));
    }

    @Test
    public void deleteAccountTriggerShowMeHowOpensChat() throws Exception {
        logIn();
        MainActivity main = settings();
        main.findViewById(R.id.removeaccount).performClick();
        DynamicPopupFragment popup = popup(main, DynamicPopupFragment.class, "Before you go");
        click(popup, R.id.rightActionText, "Show me how");
        // Moves the looper clock 600 ms so delayed work posted by the click runs before polling
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.popup) instanceof WebviewFragment, 5000));
    }

    @Test
    public void esimPurchaseTriggerPurchaseOpensEsimPurchase() throws Exception {
        logIn();
        shadowOf((EuiccManager) app().getSystemService(Context.EUICC_SERVICE)).setIsEnabled(true);
        MainActivity main = settings();
        main.findViewById(R.id.eSim_purchase).performClick();
        DynamicImagePopupFragment popup = popup(main, DynamicImagePopupFragment.class, "Get an eSIM");
        // The lifecycle callback is registered only after purchase_status is attached, so the list
        // below holds only fragments attached after the click.
        assertTrue(AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("purchase_status") != null, 15000));
        List<Fragment> opened = new ArrayList<>();
        // With false, only fragments attached directly to Main's own manager are recorded, not
        // nested ones.
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager manager, Fragment fragment, Context context) {
                opened.add(fragment);
            }
        }, false);
        click(popup, R.id.rightActionText, "Purchase");
        // Checking every recorded attachment, not the current fragment, still passes if the
        // purchase screen is replaced before the next poll.
        assertTrue(AppHost.runUntil(() -> opened.stream().anyMatch(PurchaseESimFragment.class::isInstance), 5000));
    }

    @Test
    public void paidPlanOrderRefreshesCurrentPlans() throws Exception {
        logIn();
        MainActivity main = startMain();
        popup(main, DynamicImagePopupFragment.class, "Welcome to USIMS");
        View plans = main.findViewById(R.id.current_plans);
        // The plans panel starts hidden; the paid "P101" order must make it visible within 15
        // seconds.
        assertEquals(View.GONE, plans.getVisibility());
        pay(main, "P101");
        assertTrue(AppHost.runUntil(() -> plans.getVisibility() == View.VISIBLE, 15000));
    }

    @Test
    public void paidEsimOrderShowsItsInstallPopup() throws Exception {
        logIn();
        // Clears the install-page flag before Main starts.
        SharedPrefsHelper.updateSharedPrefs(app(), Constants.isEsimInstallPageOpen, "false");
        MainActivity main = startMain();
        popup(main, DynamicImagePopupFragment.class, "Welcome to USIMS");
        pay(main, "ESIM");
        assertTrue(AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.popup) instanceof PopupBasicFragment, 15000));
    }

    @Test
    public void landingTriggerImagePopupActivateGoesToLogin() {
        // No logIn here: the base class has logged the user out, so Landing opens as a new
        // visitor.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        DynamicImagePopupFragment popup = popup(landing, DynamicImagePopupFragment.class, "Free eSIM");
        click(popup, R.id.rightActionText, "Activate");
        // launchNext builds whatever activity the click started, which must be LoginActivity.
        assertEquals(LoginActivity.class, AppHost.launchNext(5000).getClass());
        assertEquals("true", SharedPrefsHelper.getStringPrefsValue(app(), "fromActivate"));
    }

    @Test
    public void landingActivateForUserLoggedInMeanwhileWithNoPendingEsim() throws Exception {
        logIn();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        DynamicImagePopupFragment popup = popup(landing, DynamicImagePopupFragment.class, "Free eSIM");
        // The login flag is set only after the popup is up, so the Activate click sees a user who
        // logged in while the popup was open.
        SharedPrefsHelper.updateSharedPrefs(app(), "isUserLoggedIn", "true"); // logged in from Landing, which stayed beneath
        click(popup, R.id.rightActionText, "Activate");
        // The condition is always false, so this only moves the clock in 250 ms steps for 3
        // seconds of real time.
        runWithClockUntil(() -> false, 3000); // the pending-eSIM lookup answers: none
        assertFalse(popup.isAdded());
    }

    @Test
    public void landingHelpButtonOpensChatForUserLoggedInMeanwhile() throws Exception {
        logIn();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        popup(landing, DynamicImagePopupFragment.class, "Free eSIM");
        SharedPrefsHelper.updateSharedPrefs(app(), "isUserLoggedIn", "true");
        // Both popup kinds get the same header and a "Show me how" right button; the loop shows
        // each in turn and expects each to open the chat.
        DynamicImagePopupFragment image = new DynamicImagePopupFragment();
        image.initializeView("Need help?", "Our assistant answers.", "", "Show me how", "");
        DynamicPopupFragment plain = new DynamicPopupFragment();
        plain.initializeView("Need help?", "Our assistant answers.", "", "Show me how", "", "");
        for (Fragment help : new Fragment[]{image, plain}) {
            // Each pass adds the hand-made popup to the container; the previous pass left the
            // WebviewFragment there.
            landing.addFragmentpop(help, "popup", true, false);
            click(popup(landing, help.getClass(), "Need help?"), R.id.rightActionText, "Show me how");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertTrue(AppHost.runUntil(() -> landing.getSupportFragmentManager().findFragmentById(R.id.popup) instanceof WebviewFragment, 5000));
        }
    }

    /** Main as the landing login leads to it ("fromActivate" false), after its socket's delayed start. */
    private static MainActivity startMain() {
        // "fromActivate" is written before the activity is built, so Main takes its normal path
        // and not the Activate one.
        SharedPrefsHelper.updateSharedPrefs(app(), "fromActivate", "false");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 600 ms of looper clock lets Main's delayed socket start run before the caller polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return main;
    }

    /** The settings tab once the welcome popup showed that the socket joined its room. */
    private static MainActivity settings() {
        MainActivity main = startMain();
        // Waiting for the welcome popup shows that the socket has joined before the tab switch.
        popup(main, DynamicImagePopupFragment.class, "Welcome to USIMS");
        main.findViewById(R.id.settings_fragment).performClick();
        // The settings view is inflated asynchronously, so the caller waits until the
        // removeaccount button exists.
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.removeaccount) != null, 5000));
        return main;
    }

    /** Waits for the socket's popup of that type and title in the popup container. */
    private static <T extends Fragment> T popup(FragmentActivity activity, Class<T> type, String title) {
        // A one-element array lets the lambda keep the fragment it found.
        Fragment[] shown = new Fragment[1];
        // Each poll reassigns shown[0], so the fragment returned is the one that met every check.
        // It needs a view and a matching header, and the title is the failure message.
        assertTrue(title, AppHost.runUntil(() -> type.isInstance(shown[0] = activity.getSupportFragmentManager().findFragmentById(R.id.popup))
                && shown[0].getView() != null && title.equals(text(shown[0], R.id.header)), 15000));
        return type.cast(shown[0]);
    }

    private static String text(Fragment fragment, int id) {
        // Throws if the fragment has no view or the id is not a TextView.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static void click(Fragment fragment, int id, String label) {
        // The label is checked first, so a wrong button fails with the expected and actual text.
        assertEquals(label, text(fragment, id));
        fragment.getView().findViewById(id).performClick();
    }

    private static void closed(FragmentActivity activity) {
        // Two seconds of looper clock let dismiss animations and delayed steps finish. The 200 ms
        // real-time loop then lets network replies land; its result is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.runUntil(() -> false, 200);
        Fragment left = activity.getSupportFragmentManager().findFragmentById(R.id.popup);
        // An empty container passes, since null is no instance of either popup type.
        assertTrue(String.valueOf(left), !(left instanceof DynamicPopupFragment || left instanceof DynamicImagePopupFragment));
    }

    /** Creates an order through the app's store and pays it with the provider's webhook. */
    private static void pay(Activity activity, String product) throws Exception {
        Replies replies = new Replies();
        // The store hands its reply to Replies; await then takes the reply for the payment-sheet
        // id.
        new PaymentStore(replies, activity).getPaymentSheet(Constants.getPaymentSheetID, product, 1, "");
        // Element 3 of the reply is the result list, and its first item is the order's sheet.
        PaymentSheetResponse sheet = (PaymentSheetResponse) ((List<?>) replies.await(Constants.getPaymentSheetID)[3]).get(0);
        // The host's webhook call confirms the order by its id, as a payment provider would.
        AppHost.call("POST", "webhook/payment", "order_id=" + sheet.getOrderId());
    }
}
