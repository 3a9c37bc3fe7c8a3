/*
 * Tests MainActivity's SIM tab under Robolectric against the app host. It covers the stored SIM
 * code and its refresh, activation by serial after a warning popup, filling the serial from a
 * scanned QR image, and ordering, paying, tracking and listing a physical SIM. UI tests build
 * MainActivity and switch tabs with simTab. They then poll the fragment manager with the await
 * helpers until the wanted fragment has a view. Store tests call SimStore directly and read its
 * replies. Payments skip the payment screen by posting the host's payment webhook with the order
 * id.
 */
package com.taldemex.usims;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.Object.Product;
import com.taldemex.usims.Object.SimOrder;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.host.AppHost;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SIM tab (SIM code, activation by serial or QR scan, physical SIM order, track and history). */
public class SimTabTest extends UsimsTestBase {
    /**
     * Serial prefix shared by the activation tests; each test appends two digits to form a full
     * serial.
     */
    private static final String STOCK = "89331501000000000";

    @Test
    public void storedSimCodeShownThenRefreshedFromServer() throws Exception {
        logIn();
        // A code saved before the tab opens is shown first; the server's answer then replaces it
        // with "No SIM" and clears the saved code.
        SharedPrefsHelper.updateSharedPrefs(app(), Constants.simCode, "8933150199999999999");
        MainActivity main = simTab();
        TextView serial = sim(main).serial;
        assertEquals("8933150199999999999", serial.getText().toString());
        assertTrue(AppHost.runUntil(() -> "No SIM".contentEquals(serial.getText()), 15000));
        assertEquals("", SharedPrefsHelper.getStringPrefsValue(app(), Constants.simCode));
    }

    @Test
    public void serialActivatedAfterWarningAndWrongOneRefused() throws Exception {
        logIn();
        Replies replies = new Replies();
        // Activates one serial through the store first, so the tab opens with a SIM that the
        // second activation replaces.
        new UserStore(replies, app()).activateSim(Constants.activateSimID, STOCK + "11");
        assertTrue((boolean) replies.await(Constants.activateSimID)[1]);
        SharedPrefsHelper.updateSharedPrefs(app(), "firsttime", "false");
        MainActivity main = simTab();
        TextView serial = sim(main).serial;
        assertTrue(AppHost.runUntil(() -> (STOCK + "11").contentEquals(serial.getText()), 15000));

        // A second serial is shown once active, a success toast appears and the activation screen
        // closes.
        activate(main, STOCK + "29");
        assertTrue(AppHost.runUntil(() -> (STOCK + "29").contentEquals(serial.getText()), 15000));
        assertEquals("The sim was successfully activated.", ShadowToast.getTextOfLatestToast());
        assertFalse(big(main) instanceof SimActivationFragment);

        // A three-digit serial is refused, and the reason shows in the activation fragment's text
        // view.
        TextView message = activate(main, "123").getView().findViewById(R.id.text);
        assertTrue(AppHost.runUntil(() -> "Sim invalid or already active".contentEquals(message.getText()), 15000));
    }

    @Test
    public void qrScanFillsSerial() throws Exception {
        logIn();
        // Camera permission is granted up front so that tapping scan starts the scanner activity
        // for a result.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = simTab();
        SimActivationFragment activation = await(main, R.id.big_content, SimActivationFragment.class);
        activation.qrscan.performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QrCodeScanner.class.getName(), scan.getComponent().getClassName());

        // The scanner is built from the captured intent and asks for a camera picture. Receiving a
        // QR bitmap in the "data" extra makes it finish with a result.
        QrCodeScanner scanner = Robolectric.buildActivity(QrCodeScanner.class, scan).setup().get();
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", qr(STOCK + "37")));
        assertTrue(scanner.isFinishing());
        // Hands the scanner's result code and intent back to MainActivity for its original
        // request.
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Gives pending main-thread work a brief turn before the field is read.
        AppHost.runUntil(() -> true, 100);
        assertEquals(STOCK + "37", activation.barcode_value.getText().toString());
    }

    @Test
    public void physicalSimOrderedPaidThenTrackedAndInHistory() throws Exception {
        logIn();
        SharedPrefsHelper.updateSharedPrefs(app(), "firsttime", "false");
        MainActivity main = simTab();
        main.findViewById(R.id.simpurchase).performClick();
        SimPurchaseFragment form = await(main, R.id.big_content, SimPurchaseFragment.class);
        Spinner country = form.spinnerCountry;
        // Waits for the server's country list, whose first entry must be France.
        assertTrue(AppHost.runUntil(() -> country.getCount() > 1, 15000));
        assertEquals("France", country.getItemAtPosition(0));

        // Submitting an empty form shows a toast and gives the first-name box the red-bordered
        // background.
        form.getButton.performClick();
        assertEquals("Please provide all the necessary fields", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.background_round_whiteback_redborder, shadowOf(form.firstnameback.getBackground()).getCreatedFromResId());
        String[] values = {"Ana", "Lima", "ana@example.com", "1 Rue Test", "Paris", "IDF", "75001"};
        EditText[] fields = {form.firstname, form.lastname, form.email, form.street, form.city, form.state, form.postalcode};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(values[i]);
        }
        form.getButton.performClick();
        // With all seven fields filled, the border returns to the plain background and the order
        // summary opens.
        assertEquals(R.drawable.background_round_whiteback, shadowOf(form.firstnameback.getBackground()).getCreatedFromResId());
        OrderSummaryFragment summary = await(main, R.id.big_content, OrderSummaryFragment.class);
        assertTrue(AppHost.visibleTexts(main).containsAll(Arrays.asList("Ana", "Paris", "France", "Usims DATASIM")));

        // The first summary click returns to the form, so the form is submitted again to reach a
        // summary whose payment completes.
        summary.get.performClick();
        assertTrue(AppHost.runUntil(() -> big(main) instanceof SimPurchaseFragment, 15000));
        form.getButton.performClick();
        OrderSummaryFragment paid = await(main, R.id.big_content, OrderSummaryFragment.class);
        // Sets the next PaymentSheet result to Completed before paying.
        PaymentSheet.setNextResult(PaymentSheetResult.Completed.INSTANCE);
        paid.get.performClick();
        await(main, R.id.big_content, PurchaseStatusFragment.class);
        Field secret = OrderSummaryFragment.class.getDeclaredField("paymentIntentClientSecret");
        secret.setAccessible(true);
        // The order id is the second underscore-separated part of the private client secret; for
        // example, "pi_42_x" gives "42".
        String orderId = ((String) secret.get(paid)).split("_")[1];
        // Posting the webhook marks the order paid, and the answer must name it a sim order.
        assertTrue(AppHost.call("POST", "webhook/payment", "order_id=" + orderId).contains("\"kind\":\"sim\""));

        // Leaving the status screen and reopening SIM purchase now shows the orders screen: the
        // order is Processing in the track tab and Success in the history tab.
        big(main).getView().findViewById(R.id.getbutton).performClick();
        main.findViewById(R.id.simpurchase).performClick();
        SimOrderMainFragment orders = await(main, R.id.big_content, SimOrderMainFragment.class);
        assertTrue(AppHost.runUntil(() -> orders.loading.getVisibility() == View.GONE, 15000));
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(main).containsAll(Arrays.asList(orderId, "Processing")), 5000));
        orders.tabLayout.getTabAt(1).select();
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(main).containsAll(Arrays.asList(orderId, "Success")), 5000));
    }

    @Test
    public void getSimsParseKeepsSerialsTrimsTypesAndServesCache() throws Exception {
        Replies replies = new Replies();
        SimStore store = new SimStore(replies, app());
        // One parse sends three answers: the serial list under the getSims id, the types under
        // 11111 with " 1 " trimmed to "1", and a list holding only "1" under 22222.
        store.parseResponse(Constants.getSimsID, "{\"Status\":true,\"Message\":\"Success\",\"Result\":[\"A1\",\"B2\"],\"simType\":[\" 1 \",\"2\"],\"flag\":1}");
        assertEquals(Arrays.asList("A1", "B2"), replies.await(Constants.getSimsID)[3]);
        assertEquals(Arrays.asList("1"), replies.await(22222)[3]);
        assertEquals(Arrays.asList("1", "2"), replies.await(11111)[3]);

        // A later getSims with false answers from the serials parsed above, and the reply list
        // then holds that single entry.
        store.getSims(Constants.getSimsID, false);
        assertEquals(1, replies.all.size());
        assertEquals(Arrays.asList("A1", "B2"), replies.all.get(0)[3]);
    }

    @Test
    public void productPriceParsedAndFailureGivesEmptyMessage() throws Exception {
        logIn();
        Replies replies = new Replies();
        SimStore store = new SimStore(replies, app());
        // Product 1 parses with id "1" and a price value of 10.
        store.getProductPrice(Constants.getProductPrice, 1);
        Object[] reply = replies.await(Constants.getProductPrice);
        Product product = (Product) ((List<?>) reply[3]).get(0);
        assertEquals("1", product.getId());
        assertEquals(10, product.getPrice().value);

        // Product 9 fails with an empty message and an empty list rather than null.
        store.getProductPrice(Constants.getProductPrice, 9);
        reply = replies.await(Constants.getProductPrice);
        assertEquals(false, reply[1]);
        assertEquals("", reply[2]);
        assertTrue(((List<?>) reply[3]).isEmpty());
    }

    @Test
    public void orderTrackAndHistoryEmptiedByAnEmptyReply() throws Exception {
        SimOrderMainFragment orders = simOrders();
        MainActivity main = (MainActivity) orders.requireActivity();
        // The reply ids of the track and history tabs, indexed by tab position.
        int[] ids = {Constants.getSimOrderID, Constants.getSimOrderHistoryID};
        for (int tab = 0; tab < 2; tab++) {
            orders.tabLayout.getTabAt(tab).select();
            // Each tab page is found by its tag, "f0" or "f1".
            Fragment page = await(main, "f" + tab);
            RecyclerView rows = page.getView().findViewById(R.id.recycler_plan);
            // Each tab first shows the one paid order; an empty success reply handed straight to
            // the page must then clear its list.
            assertTrue(runWithClockUntil(() -> rows.getChildCount() == 1, 5000));
            ((ResponseListener) page).responseReady(ids[tab], true, "Success", new ArrayList<>());
            assertTrue(runWithClockUntil(() -> rows.getChildCount() == 0, 3000));
        }
    }

    @Test
    public void simOrdersLeftBeforeTheirReplyStayClosed() throws Exception {
        SimOrderMainFragment orders = simOrders();
        MainActivity main = (MainActivity) orders.requireActivity();
        assertTrue(AppHost.runUntil(() -> orders.loading.getVisibility() == View.GONE, 15000));
        orders.getbutton.performClick(); // asks for the user's SIMs
        // Leaving before the SIM list arrives must not open the purchase form once the reply lands
        // within the three seconds run afterwards.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        runWithClockUntil(() -> false, 3000);
        assertFalse(big(main) instanceof SimPurchaseFragment);
    }

    /** A user with a paid physical SIM order, at the SIM orders screen. */
    private SimOrderMainFragment simOrders() throws Exception {
        logIn();
        Replies replies = new Replies();
        // Pays a SIM order through the store and the webhook, so the orders screen has a paid
        // order to show.
        new PaymentStore(replies, app()).getSIMPaymentSheet(Constants.getPaymentSheetID,
                new SimOrder("Ana", "Lima", "ana@example.com", "1 Rue Test", "Paris", "IDF", "France", "75001", "10", new HashMap<>()));
        String order = ((PaymentSheetResponse) ((List<?>) replies.await(Constants.getPaymentSheetID)[3]).get(0)).getOrderId();
        AppHost.call("POST", "webhook/payment", "order_id=" + order);
        SharedPrefsHelper.updateSharedPrefs(app(), "firsttime", "false");
        MainActivity main = simTab();
        main.findViewById(R.id.simpurchase).performClick();
        return await(main, R.id.big_content, SimOrderMainFragment.class);
    }

    private MainActivity simTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets startup work run for up to half a second before the tab is switched.
        AppHost.runUntil(() -> false, 500);
        main.findViewById(R.id.sim_fragment).performClick();
        assertTrue(sim(main) != null);
        return main;
    }

    private static SimFragment sim(MainActivity main) {
        // The SIM tab lives in main_content; its sub-screens open in big_content and warnings in
        // popup.
        return (SimFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static SimActivationFragment activate(MainActivity main, String serial) {
        main.findViewById(R.id.simactivation).performClick();
        // Activation asks for the warning to be accepted both before the form opens and after the
        // serial is submitted.
        accept(main);
        SimActivationFragment activation = await(main, R.id.big_content, SimActivationFragment.class);
        activation.barcode_value.setText(serial);
        activation.getView().findViewById(R.id.get).performClick();
        accept(main);
        return activation;
    }

    private static void accept(MainActivity main) {
        // Ticks the box and confirms, then lets two seconds of looper time pass so the popup
        // closes and the next step runs.
        PopupWarningFragment warning = await(main, R.id.popup, PopupWarningFragment.class);
        ((CheckBox) warning.getView().findViewById(R.id.checkBox)).setChecked(true);
        warning.getView().findViewById(R.id.get).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Fragment big(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.big_content);
    }

    private static Fragment await(MainActivity main, String tag) {
        Fragment[] found = new Fragment[1];
        // Polls by tag until the fragment exists and has a view; unlike the typed helper, it does
        // not check the class.
        AppHost.runUntil(() -> (found[0] = main.getSupportFragmentManager().findFragmentByTag(tag)) != null && found[0].getView() != null, 15000);
        assertTrue("no " + tag, found[0] != null);
        return found[0];
    }

    private static <T> T await(MainActivity main, int container, Class<T> type) {
        Fragment[] found = new Fragment[1];
        // Both helpers ignore runUntil's result and assert afterwards, so the failure names the
        // missing fragment.
        AppHost.runUntil(() -> type.isInstance(found[0] = main.getSupportFragmentManager().findFragmentById(container))
                && found[0].getView() != null, 15000);
        assertTrue("no " + type.getSimpleName(), type.isInstance(found[0]));
        return type.cast(found[0]);
    }

    private static Bitmap qr(String text) throws Exception {
        // Encodes the text as a 200x200 QR matrix and copies it into ARGB pixels row by row. Pixel
        // i is column i%200 of row i/200, black when set and opaque white otherwise; for example,
        // i=201 is column 1 of row 1.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
    }
}
