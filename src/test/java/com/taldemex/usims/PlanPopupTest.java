/*
 * Tests the plan popup opened from the catalogue, reusing CatalogueTest's helpers to tap plans and
 * wait. Logged-out tests start from LandingActivity after a logout; logged-in tests first take the
 * user's free eSIM and mark the device eSIM capable, then buy the Japan plan from MainActivity
 * with the payment sheet set to complete. The popup and the payment status screen both live in the
 * big_content container that content() reads.
 */
package com.taldemex.usims;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.host.AppHost;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The plan popup's quantity, pricing and Get. */
public class PlanPopupTest extends UsimsTestBase {

    @Test
    public void quantityButtonsShowBundlePricing() {
        View popup = landingPopup("France 5GB");
        // Each tap on plus adds one unit and raises the discount by five points: 2 units give 5%,
        // 3 units 10%.
        click(popup, R.id.plus_amount_control, "Discount: 5.0%");
        click(popup, R.id.plus_amount_control, "Discount: 10.0%");
        // Three units of 5 GB make 15.0 GB, and the total fits a unit price of 9.99: 3 × 9.99 ×
        // 0.9 = 26.97.
        assertEquals(Arrays.asList("Total: 26.97", "15.0 GB"), Arrays.asList(text(popup, R.id.totalPrice).trim(), text(popup, R.id.dataAmount)));
        click(popup, R.id.minus_amount_control, "Discount: 5.0%");
        // Back at two units: 10.0 GB, and 2 × 9.99 × 0.95 = 18.981, shown as 18.98.
        assertEquals(Arrays.asList("Total: 18.98", "10.0 GB"), Arrays.asList(text(popup, R.id.totalPrice).trim(), text(popup, R.id.dataAmount)));
    }

    @Test
    public void getWhileLoggedOutLogsInThenReopensThePlan() throws Exception {
        landingPopup("Spain 10GB").findViewById(R.id.get).performClick();
        // Lets the popup's short delay pass before the next started activity is launched.
        CatalogueTest.pass(300);
        assertEquals(LoginActivity.class, AppHost.launchNext(15000).getClass());
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After login Main reopens the plan chosen while logged out.
        assertEquals("Spain 10GB", CatalogueTest.popupTitle(main));
    }

    @Test
    public void getWhileLoggedInPaysThroughTheSheet() throws Exception {
        logIn();
        takeFreeESim();
        CatalogueTest.esimCapable();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This first Get runs with no completed result queued, and the popup must still leave the
        // content area.
        getJapanPlan(main, 1);
        assertFalse(content(main) instanceof PopupPlanFragment);

        View status = buyJapanPlan(main, 1);
        // The status screen names the plan and shows its size and price.
        assertEquals(Arrays.asList("Purchase Complete", "Japan 3GB", "3.0 GB - 7.99 €"),
                Arrays.asList(text(status, R.id.substatus), text(status, R.id.name), text(status, R.id.sizeprice)));
        status.findViewById(R.id.cancel).performClick();
        // After a second purchase at quantity 2, tapping the plan again must still open its popup
        // with the 3.0 GB unit.
        buyJapanPlan(main, 2).findViewById(R.id.cancel).performClick();
        CatalogueTest.tapPlan(main, 0, "Japan 3GB");
        assertEquals("Japan 3GB", CatalogueTest.popupTitle(main));
        assertEquals("3.0 GB", text(content(main).getView(), R.id.unitData));
    }

    @Test
    public void statusScreenKeepsItsPlanWhenRecreated() throws Exception {
        logIn();
        takeFreeESim();
        CatalogueTest.esimCapable();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        buyJapanPlan(controller.get(), 1);
        // Recreation rebuilds the activity, and the status screen must come back with the same
        // purchase.
        controller.recreate();
        View status = content(controller.get()).getView();
        assertEquals(Arrays.asList("Purchase Complete", "Japan 3GB", "3.0 GB - 7.99 €"),
                Arrays.asList(text(status, R.id.substatus), text(status, R.id.name), text(status, R.id.sizeprice)));
    }

    /** Buys the Japan plan at a quantity through a completed payment sheet; returns the status screen. */
    private static View buyJapanPlan(MainActivity main, int quantity) {
        // Queues a completed result so the next payment sheet finishes as paid.
        PaymentSheet.setNextResult(PaymentSheetResult.Completed.INSTANCE);
        getJapanPlan(main, quantity);
        // Waits until the status fragment has a view, since its texts are read right after.
        CatalogueTest.waitFor(() -> content(main) instanceof PaymentStatusFragment && content(main).getView() != null);
        assertTrue(content(main) instanceof PaymentStatusFragment);
        return content(main).getView();
    }

    /** The user's free eSIM is taken and installed beforehand, so Get is a plain plan purchase. */
    private static void takeFreeESim() {
        Replies replies = new Replies();
        new SimStore(replies, app()).allocateFreeESIM(Constants.getfreeEsimID);
        List<?> free = (List<?>) replies.await(Constants.getfreeEsimID)[3];
        // Null or empty means no free eSIM was given, so there is nothing to activate.
        if (free != null && !free.isEmpty()) {
            // Activating by ICCID installs the eSIM, so later Gets are plain plan purchases.
            new PaymentStore(replies, app()).activateESim(Constants.activateESimID, ((Esim) free.get(0)).getIccid());
            replies.await(Constants.activateESimID);
        }
    }

    private static View landingPopup(String plan) {
        // Logging out first makes Get take the logged-out path.
        UserStore.logoutUser(app());
        CatalogueTest.esimCapable();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        CatalogueTest.tapPlan(landing, 0, plan);
        assertEquals(plan, CatalogueTest.popupTitle(landing));
        return content(landing).getView();
    }

    /** Taps Get in the Japan plan's popup at a quantity of 1 or 2 and lets the payment sheet answer. */
    private static void getJapanPlan(MainActivity main, int quantity) {
        CatalogueTest.tapPlan(main, 0, "Japan 3GB");
        assertEquals("Japan 3GB", CatalogueTest.popupTitle(main));
        if (quantity == 2) {
            // One tap on plus raises the quantity to 2, confirmed by the 5% discount.
            click(content(main).getView(), R.id.plus_amount_control, "Discount: 5.0%");
        }
        View get = content(main).getView().findViewById(R.id.get);
        get.performClick();
        // Get shows again once the payment attempt has been handled; a further 2000 ms then pass
        // for what follows it.
        CatalogueTest.waitFor(() -> get.getVisibility() == View.VISIBLE);
        CatalogueTest.pass(2000);
    }

    private static void click(View popup, int id, String discount) {
        popup.findViewById(id).performClick();
        // Waits for the discount text, which changes once the popup has recomputed after the tap.
        CatalogueTest.waitFor(() -> discount.equals(text(popup, R.id.discounttxt)));
        assertEquals(discount, text(popup, R.id.discounttxt));
    }

    private static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.big_content);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
