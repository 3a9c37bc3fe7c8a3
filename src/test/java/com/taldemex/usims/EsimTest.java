/*
 * Drives the eSIM flows end to end under Robolectric. Tests log in, set up server state through
 * SimStore, PaymentStore and a POST to the host's webhook/payment, then open MainActivity and
 * click through its screens, waiting with runWithClockUntil for the expected fragment or text. The
 * screens are read through big (the big_content container) and pop (the popup container). Store
 * replies come back through Replies as arrays whose slot 1 is read as success, slot 2 as a message
 * and slot 3 as a result list. An order stays unready until the webhook names its id, and download
 * outcomes are simulated by broadcasting the app's download_subscription callback with a result
 * code.
 */
package com.taldemex.usims;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.euicc.EuiccManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.host.AppHost;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.view.BottomMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying and installing an eSIM, the contact form; the eSIM order states. */
public class EsimTest extends UsimsTestBase {

    /**
     * Runs before every test so the phone reports eSIM support;
     * incompatiblePhoneGetsTheErrorAndNoDownload switches that off again only after the install
     * screen is open.
     */
    @Before
    public void esimPhone() {
        shadowOf(app().getSystemService(EuiccManager.class)).setIsEnabled(true);
        // Granted at install on a phone: the app's own signature permission guarding the download result.
        shadowOf(app()).grantPermissions(PurchaseEsimSuccessFragment.LPA_DECLARED_PERMISSION);
    }

    @Test
    public void settingsBuysEsimAndShowsItOncePaid() throws Exception {
        logIn(); // a user whose free eSIM is installed: settings then offers to buy one
        Replies replies = new Replies();
        // Allocating the free eSIM and activating its ICCID through the stores, not the UI, puts
        // the account in the installed state before MainActivity is opened.
        new SimStore(replies, app()).allocateFreeESIM(Constants.getfreeEsimID);
        Esim free = (Esim) list(replies.await(Constants.getfreeEsimID)).get(0);
        new PaymentStore(replies, app()).activateESim(Constants.activateESimID, free.getIccid());
        // Slot 1 of the activation reply is the success flag; the rest of the test depends on it
        // being true.
        assertTrue((boolean) replies.await(Constants.activateESimID)[1]);

        MainActivity main = openMain();
        main.findViewById(R.id.settings_fragment).performClick();
        main.findViewById(R.id.eSim_purchase).performClick();
        assertTrue(runWithClockUntil(() -> big(main) instanceof PopupEsimFragment));
        // The sheet's result is queued before the click on get, since the sheet opened by that
        // click answers with it.
        PaymentSheet.setNextResult(PaymentSheetResult.Completed.INSTANCE);
        big(main).requireView().findViewById(R.id.get).performClick();
        // A non-empty purchasedEsimOrderId pref shows the payment sheet reply was handled and its
        // order id saved.
        assertTrue(runWithClockUntil(() -> big(main) instanceof PurchaseESimFragment && !pref(Constants.purchasedEsimOrderId).isEmpty()));
        runWithClockUntil(() -> false, 2000); // unpaid: the status poll answers "Order not ready" and goes on
        assertTrue(big(main) instanceof PurchaseESimFragment);

        // Marks the saved order paid on the host, so the next status poll returns the eSIM and the
        // screen moves on to installation.
        AppHost.call("POST", "webhook/payment", "order_id=" + pref(Constants.purchasedEsimOrderId));
        assertTrue(runWithClockUntil(() -> big(main) instanceof PurchaseEsimSuccessFragment));
        assertEquals(main.getString(R.string.eSIM_awaiting_installation), text(big(main), R.id.title_status));
    }

    @Test
    public void freeEsimAtStartInstallsAndActivates() throws Exception {
        logIn();
        // With fromActivate set to "true" before MainActivity opens, Main goes straight to the
        // install screen, as it does after the free eSIM is activated.
        SharedPrefsHelper.updateSharedPrefs(app(), "fromActivate", "true");
        MainActivity main = openMain();
        assertTrue(runWithClockUntil(() -> big(main) instanceof PurchaseEsimSuccessFragment));
        // One second of clock time passes before the install button is pressed.
        runWithClockUntil(() -> false, 1000);

        Fragment screen = big(main);
        screen.requireView().findViewById(R.id.getbutton).performClick();
        downloadResult(main, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK);
        // The installation status pref reaching "3" is what this test waits for after an OK
        // result; the title and finish button are checked after that.
        assertTrue(runWithClockUntil(() -> "3".equals(pref(Constants.Esim_installation_status))));
        assertEquals("eSIM activation completed", text(screen, R.id.title_status));
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.finishbutton).getVisibility());
    }

    @Test
    public void pendingEsimAtStartPopsUpAndFailedInstallOffersContactForm() throws Exception {
        logIn();
        // Leaves a paid, uninstalled eSIM on the server, which MainActivity reports at start with
        // the pending-installation popup.
        paidEsimOrder(new Replies());
        MainActivity main = openMain();
        assertTrue(runWithClockUntil(() -> pop(main) instanceof PopupBasicFragment));
        assertEquals(main.getString(R.string.pending_installation_esim), text(pop(main), R.id.description));
        // buttondiv is the popup's action button; clicking it is expected to open the install
        // screen in big_content.
        pop(main).requireView().findViewById(R.id.buttondiv).performClick();
        assertTrue(runWithClockUntil(() -> big(main) instanceof PurchaseEsimSuccessFragment));

        Fragment screen = big(main);
        screen.requireView().findViewById(R.id.getbutton).performClick();
        downloadResult(main, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR);
        // The contact_us view is fetched once and then polled, so the same view object must become
        // visible after the ERROR result.
        View contact = screen.requireView().findViewById(R.id.contact_us);
        assertTrue(runWithClockUntil(() -> contact.getVisibility() == View.VISIBLE));
        assertEquals(main.getString(R.string.sim_activation_failed), text(screen, R.id.title_status));

        contact.performClick();
        assertTrue(runWithClockUntil(() -> pop(main) instanceof ContactFragment));
        View form = pop(main).requireView();
        ((EditText) form.findViewById(R.id.email)).setText("traveller@example.com");
        ((EditText) form.findViewById(R.id.subject)).setText("eSIM install");
        ((EditText) form.findViewById(R.id.description)).setText("The download failed.");
        form.findViewById(R.id.submitButton).performClick();
        // Success is judged by the latest toast text, and then the form must leave the popup
        // container.
        assertTrue(runWithClockUntil(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(runWithClockUntil(() -> !(pop(main) instanceof ContactFragment)));
    }

    /**
     * Walks one order through its server states with PaymentStore alone: an unknown id, a fresh
     * unpaid order, the same order after the webhook, and a second payment-sheet request.
     */
    @Test
    public void esimOrderStatusGoesFromNotFoundToNotReadyToReady() throws Exception {
        logIn();
        Replies replies = new Replies();
        PaymentStore store = new PaymentStore(replies, app());
        store.getPurchaseESimStatus(Constants.purchaseESimStatusID, "ORD0");
        // Slot 2 holds the reply's message text.
        assertEquals("Order not found", replies.await(Constants.purchaseESimStatusID)[2]);

        store.getESimPaymentSheet(Constants.getPaymentSheetID);
        String order = ((PaymentSheetResponse) list(replies.await(Constants.getPaymentSheetID)).get(0)).getOrderId();
        store.getPurchaseESimStatus(Constants.purchaseESimStatusID, order);
        Object[] notReady = replies.await(Constants.purchaseESimStatusID);
        assertFalse((boolean) notReady[1]);
        assertEquals("Order not ready", notReady[2]);

        AppHost.call("POST", "webhook/payment", "order_id=" + order);
        store.getPurchaseESimStatus(Constants.purchaseESimStatusID, order);
        Object[] ready = replies.await(Constants.purchaseESimStatusID);
        assertTrue((boolean) ready[1]);
        Esim esim = (Esim) list(ready).get(0);
        assertTrue(esim.getIccid().startsWith("89"));
        assertTrue(esim.getActivation_code().startsWith("LPA:1$"));

        // While a paid eSIM waits for installation, a new payment sheet is refused with a failure
        // flag and a message.
        store.getESimPaymentSheet(Constants.getPaymentSheetID);
        Object[] refused = replies.await(Constants.getPaymentSheetID);
        assertFalse((boolean) refused[1]);
        assertEquals("You have an eSIM waiting for installation", refused[2]);
    }

    @Test
    public void pendingEsimPopupComesBackWhenMainIsRecreated() throws Exception {
        logIn();
        paidEsimOrder(new Replies());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(runWithClockUntil(() -> pop(controller.get()) instanceof PopupBasicFragment));
        // recreate destroys and rebuilds the activity; the popup is read from the new instance
        // without waiting, so it must come back with the restored fragment state.
        MainActivity main = controller.recreate().get();
        assertEquals(main.getString(R.string.pending_installation_esim), text(pop(main), R.id.description));
        pop(main).requireView().findViewById(R.id.buttondiv).performClick();
        assertTrue(runWithClockUntil(() -> big(main) instanceof PurchaseEsimSuccessFragment));
    }

    @Test
    public void incompatiblePhoneGetsTheErrorAndNoDownload() throws Exception {
        Fragment screen = installScreen();
        // Support is turned off after the screen opened, so the check must happen when getbutton
        // is clicked, not at start.
        shadowOf(app().getSystemService(EuiccManager.class)).setIsEnabled(false);
        screen.requireView().findViewById(R.id.getbutton).performClick();
        // Button still visible and loading view gone: no download started and the user can press
        // again.
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.getbutton).getVisibility());
        assertEquals(View.GONE, screen.requireView().findViewById(R.id.loading).getVisibility());
        assertTrue(runWithClockUntil(() -> pop((MainActivity) screen.requireActivity()) instanceof PopupErrorFragment));
    }

    @Test
    public void unresolvedErrorIsRetriedOnceThenShown() throws Exception {
        Fragment screen = installScreen();
        MainActivity main = (MainActivity) screen.requireActivity();
        screen.requireView().findViewById(R.id.getbutton).performClick();
        downloadResult(main, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR);
        runWithClockUntil(() -> false, 1000); // the resolution cannot start: the download runs again, with the same result
        // A second RESOLVABLE_ERROR answers the repeated download; after it the screen must show
        // the failure title and keep getbutton visible instead of retrying again.
        downloadResult(main, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR);
        assertTrue(runWithClockUntil(() -> main.getString(R.string.sim_activation_failed).equals(text(screen, R.id.title_status))));
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.getbutton).getVisibility());
    }

    @Test
    public void installScreenClosedWithoutEsimReleasesItsReceiver() throws Exception {
        logIn();
        MainActivity main = openMain();
        // Opened by hand on an account with no eSIM; the test expects the getbutton click to close
        // the screen rather than start a download.
        PurchaseEsimSuccessFragment screen = new PurchaseEsimSuccessFragment();
        main.addFragmentmain(screen, "purchase_status", true, false);
        assertTrue(runWithClockUntil(() -> screen.getView() != null));
        screen.requireView().findViewById(R.id.getbutton).performClick();
        assertTrue(runWithClockUntil(() -> !screen.isAdded()));
        // None of the receivers still registered with the application may be the closed screen's
        // receiver field.
        for (ShadowApplication.Wrapper registered : shadowOf(app()).getRegisteredReceivers()) {
            assertFalse(registered.getBroadcastReceiver() == screen.receiver);
        }
    }

    @Test
    public void leavingEsimPurchaseStopsItsStatusPoll() throws Exception {
        userWithInstalledEsim();
        MainActivity main = openMain();
        PurchaseESimFragment screen = (PurchaseESimFragment) esimPurchase(main, PaymentSheetResult.Completed.INSTANCE);
        main.onBackPressed();
        assertTrue(runWithClockUntil(() -> !(big(main) instanceof PurchaseESimFragment)));
        // The order is paid only after the user left; the wait that follows gives any remaining
        // status poll time to reach the old screen.
        AppHost.call("POST", "webhook/payment", "order_id=" + pref(Constants.purchasedEsimOrderId));
        runWithClockUntil(() -> false, 3000);
        assertTrue(screen.pending); // no status reply reached the screen the user left
    }

    /**
     * Passes if recreating the activity with the purchase screen shown does not throw.
     */
    @Test
    public void esimPurchaseScreenCanBeRecreated() throws Exception {
        userWithInstalledEsim();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runWithClockUntil(() -> false, 1000);
        esimPurchase(controller.get(), PaymentSheetResult.Completed.INSTANCE);
        controller.recreate(); // the system brings the purchase screen back with its no-argument constructor
    }

    @Test
    public void failedEsimPaymentShowsUnsuccessfulPayment() throws Exception {
        userWithInstalledEsim();
        MainActivity main = openMain();
        // A Failed sheet result, whatever exception it carries, must end on PopupErrorFragment in
        // big_content.
        esimPurchase(main, new PaymentSheetResult.Failed(new Exception("card declined")));
        assertTrue(runWithClockUntil(() -> big(main) instanceof PopupErrorFragment));
    }

    /** Logs in and opens the free eSIM's install screen, as Main does at start after activation. */
    private static Fragment installScreen() throws Exception {
        logIn();
        SharedPrefsHelper.updateSharedPrefs(app(), "fromActivate", "true");
        MainActivity main = openMain();
        assertTrue(runWithClockUntil(() -> big(main) instanceof PurchaseEsimSuccessFragment));
        runWithClockUntil(() -> false, 1000);
        return big(main);
    }

    /** A user whose free eSIM is installed: settings then offers to buy one. */
    private static void userWithInstalledEsim() throws Exception {
        logIn();
        Replies replies = new Replies();
        new SimStore(replies, app()).allocateFreeESIM(Constants.getfreeEsimID);
        Esim free = (Esim) list(replies.await(Constants.getfreeEsimID)).get(0);
        new PaymentStore(replies, app()).activateESim(Constants.activateESimID, free.getIccid());
        assertTrue((boolean) replies.await(Constants.activateESimID)[1]);
    }

    /** Buys an eSIM from settings; the payment sheet answers the given result. Returns the screen then shown. */
    private static Fragment esimPurchase(MainActivity main, PaymentSheetResult result) {
        // One second of clock time passes before settings is opened.
        runWithClockUntil(() -> false, 1000);
        main.findViewById(R.id.settings_fragment).performClick();
        main.findViewById(R.id.eSim_purchase).performClick();
        assertTrue(runWithClockUntil(() -> big(main) instanceof PopupEsimFragment));
        PaymentSheet.setNextResult(result);
        big(main).requireView().findViewById(R.id.get).performClick();
        // Waits only for the saved order id, so the returned fragment is whatever big_content
        // holds then, PurchaseESimFragment after a completed sheet in
        // leavingEsimPurchaseStopsItsStatusPoll.
        assertTrue(runWithClockUntil(() -> !pref(Constants.purchasedEsimOrderId).isEmpty()));
        return big(main);
    }

    /** An eSIM bought and paid through the app's own payment calls, not yet installed. */
    private static void paidEsimOrder(Replies replies) throws Exception {
        new PaymentStore(replies, app()).getESimPaymentSheet(Constants.getPaymentSheetID);
        String order = ((PaymentSheetResponse) list(replies.await(Constants.getPaymentSheetID)).get(0)).getOrderId();
        // Nothing is returned: the app finds this pending order again through the server.
        AppHost.call("POST", "webhook/payment", "order_id=" + order);
    }

    /** What the eSIM service does when a download ends: it sends the app's callback with the result code. */
    private static void downloadResult(MainActivity main, int code) throws Exception {
        // The action and package are what the install screen's receiver is expected to listen for;
        // send delivers code as the broadcast's result code, read as the download outcome, and the
        // permission granted in esimPhone lets it through.
        Intent callback = new Intent("download_subscription").setPackage(main.getPackageName());
        // FLAG_MUTABLE is given because the platform requires an explicit mutability flag on
        // PendingIntents from Android 12 on.
        PendingIntent.getBroadcast(main, 0, callback, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                .send(main, code, null);
    }

    private static Fragment big(MainActivity main) {
        // May return null while nothing is in big_content, which instanceof checks in the waits
        // tolerate.
        return main.getSupportFragmentManager().findFragmentById(R.id.big_content);
    }

    private static Fragment pop(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.popup);
    }

    private static String text(Fragment fragment, int id) {
        // Throws ClassCastException if the id is not a TextView, and fails if the fragment has no
        // view yet.
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private static String pref(String key) {
        return SharedPrefsHelper.getStringPrefsValue(app(), key);
    }

    private static List<?> list(Object[] reply) {
        // Slot 3 of a reply is cast to a list; callers then cast its elements to the model type
        // they expect.
        return (List<?>) reply[3];
    }

    @Test
    public void esimRepliesKeepTheActivationCodeOutOfTheLog() throws Exception {
        logIn();
        Replies replies = new Replies();
        PaymentStore store = new PaymentStore(replies, app());
        store.getESimPaymentSheet(Constants.getPaymentSheetID);
        String order = ((PaymentSheetResponse) list(replies.await(Constants.getPaymentSheetID)).get(0)).getOrderId();
        AppHost.call("POST", "webhook/payment", "order_id=" + order);
        // The log is cleared after setup, so only messages from the status and pending-eSIM calls
        // are checked.
        ShadowLog.clear();
        store.getPurchaseESimStatus(Constants.purchaseESimStatusID, order);
        String code = ((Esim) list(replies.await(Constants.purchaseESimStatusID)).get(0)).getActivation_code();
        new SimStore(replies, app()).getPendingeSIM(Constants.getPendingeSIMID);
        // getPendingeSIM must return the same activation code as the status reply, so the code
        // being searched for is known to pass through both calls.
        assertEquals(code, ((Esim) list(replies.await(Constants.getPendingeSIMID)).get(0)).getActivation_code());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every log message is checked, with the message itself as the failure text.
            assertFalse(item.msg, String.valueOf(item.msg).contains(code));
        }
    }

    @Test
    public void bannerClickReportsTheTypeItShows() {
        BottomMessage banner = new BottomMessage(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        List<Integer> clicks = new ArrayList<>();
        banner.setListener(clicks::add);
        // init gives the banner its type; one click on its text must report that same type once to
        // the listener.
        banner.init(BottomMessage.ESIM_INSTALL, "Install your eSIM");
        banner.findViewById(R.id.text).performClick();
        assertEquals(Arrays.asList(BottomMessage.ESIM_INSTALL), clicks);
    }
}
