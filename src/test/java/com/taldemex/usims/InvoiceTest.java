/*
 * Tests the invoice list in settings and the paging of PaymentStore.getPayments under Robolectric.
 * Invoices are created by paidInvoices, which requests a plan payment sheet and posts the host's
 * payment webhook for each order, then reads every id back; tests compare those ids with
 * PaymentFragment.payments or a store reply. Screens are reached through settings, the payment
 * entry and the popup container, and waits run through runWithClockUntil. Downloads are judged by
 * the started ACTION_VIEW intent, the file provider's answer for its URI and the PDF file in
 * external storage.
 */
package com.taldemex.usims;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.Object.Payment;
import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.Object.SimOrder;
import com.taldemex.usims.host.AppHost;
import com.taldemex.usims.store.PaymentStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The invoices in settings (list, more on scroll, PDF, remove) and the paging of getPayments. */
public class InvoiceTest extends UsimsTestBase {

    @Test
    public void invoicesListAndLoadMoreOnScroll() throws Exception {
        logIn();
        // Thirteen invoices against a page of twelve leave exactly one for the second page.
        List<String> invoices = paidInvoices(13);
        PaymentFragment screen = openInvoices(openMain());
        RecyclerView rows = screen.requireView().findViewById(R.id.recycler_plan);
        assertTrue(runWithClockUntil(() -> ids(screen.payments).equals(invoices.subList(0, 12))));

        // Scrolling to index 11, the twelfth and last loaded row, is what should fetch the next
        // page.
        rows.scrollToPosition(11);
        assertTrue(runWithClockUntil(() -> screen.payments.size() > 12));
        // A further second lets any extra page or duplicate rows arrive before the exact list and
        // count are checked.
        runWithClockUntil(() -> false, 1000);
        assertEquals(invoices, ids(screen.payments));
        assertEquals(13, rows.getAdapter().getItemCount());
    }

    @Test
    public void invoiceDownloadsAndOpensAsPdf() throws Exception {
        logIn();
        String invoice = paidInvoices(1).get(0);
        RecyclerView rows = downloadableInvoices(openMain());
        rows.getChildAt(0).findViewById(R.id.download_text).performClick();

        Intent[] viewer = new Intent[1];
        // Started activities are drained until an ACTION_VIEW one appears; the one-slot array lets
        // the lambda keep the intent it found.
        assertTrue(runWithClockUntil(() -> (viewer[0] = shadowOf(app()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(viewer[0].getAction())));
        assertEquals("application/pdf", viewer[0].getType());
        Uri pdf = viewer[0].getData();
        // The URI must use the app's provider authority, and the read grant flag lets an outside
        // viewer open it.
        assertEquals("content://com.taldemex.usims.provider", pdf.getScheme() + "://" + pdf.getAuthority());
        assertTrue((viewer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // What the PDF viewer asks the app's file provider (started as the phone would), and the file behind it.
        Robolectric.buildContentProvider(GenericFileProvider.class).create();
        // The file is expected in external storage, named after the invoice id.
        File file = new File(Environment.getExternalStorageDirectory(), invoice + ".pdf");
        try (Cursor row = app().getContentResolver().query(pdf, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(file.getName(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        // ISO_8859_1 maps each byte to one char, so binary PDF content still becomes a string to
        // search for the header and title.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("USIMS invoice " + invoice));
    }

    @Test
    public void removedInvoiceIsGoneAfterTheListRefreshes() throws Exception {
        logIn();
        List<String> invoices = paidInvoices(12);
        PaymentFragment screen = openInvoices(openMain());
        RecyclerView rows = screen.requireView().findViewById(R.id.recycler_plan);
        assertTrue(runWithClockUntil(() -> ids(screen.payments).equals(invoices)));

        screen.requireView().findViewById(R.id.edit).performClick();
        // Edit mode should show a checkbox in each row; the test waits until the first row has one
        // before ticking it.
        assertTrue(runWithClockUntil(() -> rows.getChildCount() > 0 && rows.getChildAt(0).findViewById(R.id.checkBox) != null));
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.checkBox)).performClick();
        // Paid after the list loaded, so only a new read from the server can bring this invoice
        // onto the screen.
        String paidMeanwhile = paidInvoices(1).get(0);
        screen.requireView().findViewById(R.id.remove).performClick();
        // The removal's reply refreshes the list from the server: the removed one is gone, a newer one shows.
        List<String> expected = new ArrayList<>(invoices);
        // Index 0 was the newest and the one removed; the refreshed page of twelve starts with the
        // new invoice and keeps the other eleven in order.
        expected.set(0, paidMeanwhile);
        assertTrue(runWithClockUntil(() -> ids(screen.payments).equals(expected)));
    }

    @Test
    public void invoicePagesFollowLimitAndOffset() throws Exception {
        logIn();
        List<String> invoices = paidInvoices(13);
        Replies replies = new Replies();
        PaymentStore store = new PaymentStore(replies, app());
        // Arguments after the boolean are the limit and offset: 12 from 0 is the first page, whose
        // ids must match the twelve newest.
        store.getPayments(Constants.getPayments, true, 12, 0);
        List<?> first = list(replies.await(Constants.getPayments));
        assertEquals(invoices.subList(0, 12), ids(first));
        Payment top = (Payment) first.get(0);
        // Each payment carries an invoice URL ending in /invoices/ plus its own id plus .pdf.
        assertTrue(top.getInvoiceURL().endsWith("/invoices/" + top.getId() + ".pdf"));
        assertEquals("9.99 EUR", top.getAmount() + " " + top.getCurrency());

        store.getPayments(Constants.getmorePayments, true, 12, 12);
        assertEquals(invoices.subList(12, 13), ids(list(replies.await(Constants.getmorePayments))));
        // An offset equal to the number of invoices, 13, gives an empty list rather than a
        // failure.
        store.getPayments(Constants.getmorePayments, true, 12, 13);
        assertEquals(0, list(replies.await(Constants.getmorePayments)).size());
    }

    @Test
    public void invoiceThatFailsToDownloadIsNotOpened() throws Exception {
        logIn();
        String invoice = paidInvoices(1).get(0);
        RecyclerView rows = downloadableInvoices(openMain());
        Replies replies = new Replies();
        // The ids to remove are passed as a JSON array string.
        new PaymentStore(replies, app()).removePayment(Constants.removePaymentId, "[\"" + invoice + "\"]");
        replies.await(Constants.removePaymentId); // removed elsewhere: its PDF is now answered 404
        rows.getChildAt(0).findViewById(R.id.download_text).performClick();
        assertTrue(runWithClockUntil(() -> "The invoice could not be downloaded".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(viewerOpened());
    }

    @Test
    public void invoiceDownloadEndingAfterTheUserLeftOpensNothing() throws Exception {
        logIn();
        paidInvoices(1);
        MainActivity main = openMain();
        RecyclerView rows = downloadableInvoices(main);
        rows.getChildAt(0).findViewById(R.id.download_text).performClick();
        // Back is pressed right after the download click; two seconds later no viewer may have
        // been started.
        main.onBackPressed();
        runWithClockUntil(() -> false, 2000);
        assertFalse(viewerOpened());
    }

    /** Pays n plan orders through the app's payment calls and the provider's webhook; all invoice ids, newest first. */
    private static List<String> paidInvoices(int n) throws Exception {
        Replies replies = new Replies();
        PaymentStore store = new PaymentStore(replies, app());
        for (int i = 0; i < n; i++) {
            // Each pass creates one plan order and pays it through the webhook, so n payments
            // exist once the loop ends.
            store.getPaymentSheet(Constants.getPaymentSheetID, "P101", 1, "");
            String order = ((PaymentSheetResponse) list(replies.await(Constants.getPaymentSheetID)).get(0)).getOrderId();
            AppHost.call("POST", "webhook/payment", "order_id=" + order);
        }
        // A limit of 100 from offset 0 covers every invoice these tests create, thirteen at most.
        store.getPayments(Constants.getPayments, true, 100, 0);
        return ids(list(replies.await(Constants.getPayments)));
    }

    private static boolean viewerOpened() {
        // Drains the started-activity queue, so a later call sees only activities started after
        // this one; it stops at the first ACTION_VIEW.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static PaymentFragment openInvoices(MainActivity main) {
        main.findViewById(R.id.settings_fragment).performClick();
        main.findViewById(R.id.payment).performClick();
        Fragment[] screen = new Fragment[1];
        // The one-slot array keeps the fragment found inside the lambda so it can be returned
        // after the wait.
        assertTrue(runWithClockUntil(() -> (screen[0] = main.getSupportFragmentManager().findFragmentById(R.id.popup)) instanceof PaymentFragment));
        return (PaymentFragment) screen[0];
    }

    /** The invoice list with its rows shown, on a phone that lets the app write the downloads. */
    private static RecyclerView downloadableInvoices(MainActivity main) {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView rows = openInvoices(main).requireView().findViewById(R.id.recycler_plan);
        // Waits until at least one row has been laid out, since callers click into the first
        // child.
        assertTrue(runWithClockUntil(() -> rows.getChildCount() > 0));
        return rows;
    }

    private static List<String> ids(List<?> payments) {
        List<String> ids = new ArrayList<>();
        for (Object payment : payments) {
            ids.add(((Payment) payment).getId());
        }
        return ids;
    }

    private static List<?> list(Object[] reply) {
        return (List<?>) reply[3];
    }

    @Test
    public void simPurchaseLeavesTheCachedInvoicesAlone() throws Exception {
        logIn();
        List<String> invoices = paidInvoices(1);
        Replies replies = new Replies();
        PaymentStore store = new PaymentStore(replies, app());
        // Buys a physical SIM with a payment token and a shipping order; only the success flag of
        // that reply is checked.
        store.purchaseSim(Constants.purchaseSimID, "gpay-token", new SimOrder("Ana", "Lima", "ana@example.com",
                "1 Rua Augusta", "Lisbon", "", "Portugal", "1100-048", "4.99", null));
        assertTrue((boolean) replies.await(Constants.purchaseSimID)[1]);
        // Here the boolean is false, unlike the other getPayments calls; the list must still equal
        // the invoices read before the SIM purchase.
        store.getPayments(Constants.getPayments, false, 12, 0);
        assertEquals(invoices, ids(list(replies.await(Constants.getPayments))));
    }
}
