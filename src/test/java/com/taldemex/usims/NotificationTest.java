/*
 * Tests the notification list, its unread badge and push handling against the server that AppHost
 * reaches, and calls NotificationStore directly through Replies. A freshly logged-in user starts
 * with two unread notifications, one of them the welcome text, and paidOrder adds one more per
 * order paid through the server's payment webhook. UI tests open MainActivity, wait for the badge
 * and the static NotificationViewModel values to match the server, then open the list and act on
 * it with clicks and synthetic touches. Store tests read each reply's list at index 3 and the
 * unread count from the getCountNotifications reply.
 */
package com.taldemex.usims;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.taldemex.usims.Object.Notification;
import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.host.AppHost;
import com.taldemex.usims.store.NotificationStore;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.viewmodel.NotificationViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification list, its badge and push messages; NotificationStore's rules. */
public class NotificationTest extends UsimsTestBase {

    /** MainActivity of a freshly logged-in user, once its badge shows the server's unread count. */
    private static MainActivity main(String count) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets one second of Main's startup work run before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView badge = main.findViewById(R.id.notif_count);
        // The badge text and the view model's shared count must both equal the expected number, so
        // the view and the LiveData are checked together.
        assertTrue(AppHost.runUntil(() -> count.equals(badge.getText().toString())
                && Integer.valueOf(count).equals(NotificationViewModel.count.getValue()), 15000));
        return main;
    }

    private static RecyclerView openList(MainActivity main, int items) {
        // Tapping language_title is what opens NotificationFragment in the content container.
        main.findViewById(R.id.language_title).performClick();
        AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.big_content) instanceof NotificationFragment, 5000);
        RecyclerView list = main.findViewById(R.id.recycler_plan);
        // The list must hold exactly the given number of items, the page the first load brings in.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() == items, 15000));
        return list;
    }

    private static List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Reads the shared view model list in display order, so index 0 is the row at the top.
        for (Object n : NotificationViewModel.getNotificationList().getValue()) {
            texts.add(((Notification) n).getText());
        }
        return texts;
    }

    private static void paidOrder(Activity activity, String plan) throws Exception {
        Replies replies = new Replies();
        // Requests a payment sheet for one unit of the plan; the sheet response carries the order
        // id.
        new PaymentStore(replies, activity).getPaymentSheet(Constants.getPaymentSheetID, plan, 1, "");
        PaymentSheetResponse sheet = (PaymentSheetResponse) ((List<?>) replies.await(Constants.getPaymentSheetID)[3]).get(0);
        // Posting the order id to the payment webhook marks the order paid on the server, which
        // adds a notification for the user.
        AppHost.call("POST", "webhook/payment", "order_id=" + sheet.getOrderId());
    }

    @Test
    public void listShowsNotificationsAndClearsBadge() throws Exception {
        logIn();
        MainActivity main = main("2");
        View badge = main.findViewById(R.id.notif_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        openList(main, 2);
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(main).contains("Welcome to USIMS! Your account is ready."), 5000));
        assertTrue(AppHost.runUntil(() -> badge.getVisibility() == View.GONE, 5000));
    }

    @Test
    public void pullToRefreshThenMoreOnScroll() throws Exception {
        logIn();
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // Eleven paid orders plus the two starting notifications make 13 unread, one more than the
        // 12-item first page.
        for (int i = 0; i < 11; i++) {
            paidOrder(plain, "P101");
        }
        MainActivity main = main("13");
        // The list shows 12 of the 13, leaving one item for the scroll to load.
        RecyclerView list = openList(main, 12);
        // One more paid order after the list is open gives the refresh something new, bringing the
        // server to 14.
        paidOrder(plain, "P105");

        SwipeRefreshLayout pull = main.findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 down to 1000 in 60 px steps pulls far past the refresh distance.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1000; y += 60) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(pull.isRefreshing());
        // The host draws no frames, so the spinner animation that ends in the listener never runs.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // The refreshed first page must start with the new Japan payment and still hold 12 items,
        // the page size.
        assertTrue(AppHost.runUntil(() -> texts().get(0).startsWith("Payment received: Japan 3GB"), 15000));
        assertEquals(12, list.getAdapter().getItemCount());
        // Refreshing has ended once the list reloaded.
        assertFalse(pull.isRefreshing());

        // one swipe up to the end of the list
        list.scrollToPosition(11);
        // Idling lets the scroll lay out the last rows before the swipe.
        shadowOf(Looper.getMainLooper()).idle();
        t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // The finger moves up from y 300 to 100 in 40 px steps, scrolling past the last item so
        // the next page is requested.
        for (int y = 260; y >= 100; y -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The oldest notification, the welcome text, only arrives with that next page.
        assertTrue(AppHost.runUntil(() -> texts().contains("Welcome to USIMS! Your account is ready."), 15000));
        // Waits a further second on a condition that never holds, so any extra load would have
        // landed before the size is checked.
        AppHost.runUntil(() -> false, 1000);
        // 12 from the refresh plus the 2 left on the server make 14, so no page was added twice.
        assertEquals(14, texts().size());
    }

    @Test
    public void editAndRemoveTickedNotification() throws Exception {
        logIn();
        MainActivity main = main("2");
        RecyclerView list = openList(main, 2);
        String removed = texts().get(0);
        // Edit mode adds a checkbox to each row; the wait below lets the rows rebind before the
        // first one is ticked.
        main.findViewById(R.id.edit).performClick();
        AppHost.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkBox) != null, 5000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkBox).performClick();
        main.findViewById(R.id.remove).performClick();
        // After Remove the screen leaves edit mode and the Edit button shows again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit).getVisibility());
        assertTrue(AppHost.runUntil(() -> texts().size() == 1, 15000));
        assertFalse(texts().contains(removed));
    }

    @Test
    public void pushMessageShowsNotificationBadgeAndRefresh() throws Exception {
        logIn();
        MainActivity main = main("2");
        // The gcm.n.* keys give RemoteMessage a notification title and body, while to-update and
        // picture_url travel as plain data.
        RemoteMessage message = new RemoteMessage.Builder("x").addData("gcm.n.e", "1")
                .addData("gcm.n.title", "Plan ready").addData("gcm.n.body", "Europe 10GB is active")
                .addData("to-update", "plans").addData("picture_url", System.getProperty("usims.server") + "images/notif-europe.png").build();
        // Calls the service's handler directly, as the messaging library would on delivery.
        Robolectric.setupService(FirebaseNotificationService.class).onMessageReceived(message);

        NotificationManager manager = app().getSystemService(NotificationManager.class);
        android.app.Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Plan ready", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Europe 10GB is active", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The image at picture_url must be fetched and attached as the big picture.
        assertNotNull(shown.extras.get(android.app.Notification.EXTRA_PICTURE));
        assertNotNull(manager.getNotificationChannel("3131"));
        TextView badge = main.findViewById(R.id.notif_count);
        // The push raises the unread badge from 2 to 3.
        assertTrue(AppHost.runUntil(() -> "3".equals(badge.getText().toString()), 5000));
        // The service also broadcasts FBR-IMAGE with the to-update value as its action extra, and
        // MainActivity's receiver must be registered for it.
        Intent refresh = shadowOf(app()).getBroadcastIntents().stream().filter(i -> "FBR-IMAGE".equals(i.getAction())).findFirst().get();
        assertEquals("plans", refresh.getStringExtra("action"));
        assertTrue(shadowOf(app()).getReceiversForIntent(refresh).contains(main.myReceiver));
    }

    @Test
    public void storeCountsUnreadAndPagesByOffset() throws Exception {
        logIn();
        Replies replies = new Replies();
        NotificationStore store = new NotificationStore(replies, Robolectric.buildActivity(Activity.class).setup().get());
        // With the flag true the store replies twice: the unread count under getCountNotifications
        // and the list under the request id.
        store.getNotifications(Constants.getNotifications, true, 12, 0);
        assertEquals("2", replies.await(Constants.getCountNotifications)[3]);
        List<?> first = new ArrayList<>((List<?>) replies.await(Constants.getNotifications)[3]);
        assertEquals(2, first.size());
        // Each notification arrives with its date parsed.
        assertNotNull(((Notification) first.get(0)).getDate());

        // An offset of 1 skips one item, so this page starts at the first page's second
        // notification.
        store.getNotifications(Constants.getMoreNotifications, true, 12, 1);
        List<?> more = (List<?>) replies.await(Constants.getMoreNotifications)[3];
        assertEquals(1, more.size());
        assertEquals(((Notification) first.get(1)).getId(), ((Notification) more.get(0)).getId());
        store.getNotifications(Constants.getNotifications, false, 12, 0);
        // Takes the newest stored reply directly, since an earlier getNotifications reply is still
        // in replies.all; with the flag false the first page holds a single notification.
        assertEquals(1, ((List<?>) replies.all.remove(replies.all.size() - 1)[3]).size());

        // Clearing the stored replies makes the next awaits see only replies sent after the
        // refresh.
        replies.all.clear();
        store.refreshNotification(Constants.refreshNotifications);
        replies.await(Constants.refreshNotifications);
        store.getNotifications(Constants.getNotifications, true, 12, 0);
        // After the refresh no notification is unread, so the count is 0.
        assertEquals("0", replies.await(Constants.getCountNotifications)[3]);
    }

    @Test
    public void removeNotificationTakesJsonArrayOfIds() throws Exception {
        logIn();
        Replies replies = new Replies();
        NotificationStore store = new NotificationStore(replies, Robolectric.buildActivity(Activity.class).setup().get());
        store.getNotifications(Constants.getNotifications, true, 12, 0);
        List<String> ids = new ArrayList<>();
        for (Object n : (List<?>) replies.await(Constants.getNotifications)[3]) {
            ids.add(((Notification) n).getId());
        }
        // An empty ids string still gets a success reply but removes nothing, as the next fetch
        // still returns 2.
        store.removeNotification(Constants.removeNotifications, "");
        assertTrue((boolean) replies.await(Constants.removeNotifications)[1]);
        store.getNotifications(Constants.getNotifications, true, 12, 0);
        assertEquals(2, ((List<?>) replies.await(Constants.getNotifications)[3]).size());

        // The ids go as one JSON array string such as ["id1","id2"].
        store.removeNotification(Constants.removeNotifications, new Gson().toJson(ids));
        assertTrue((boolean) replies.await(Constants.removeNotifications)[1]);
        replies.all.clear();
        store.getNotifications(Constants.getNotifications, true, 12, 0);
        // Once every id is removed the list reply is empty and the unread count is 0.
        assertEquals(Arrays.asList(), replies.await(Constants.getNotifications)[3]);
        assertEquals("0", replies.await(Constants.getCountNotifications)[3]);
    }

    @Test
    public void dataOnlyPushRefreshesWithoutNotification() {
        // Carries only data, with no gcm.n.* keys.
        RemoteMessage message = new RemoteMessage.Builder("x").addData("to-update", "plans").build();
        Robolectric.setupService(FirebaseNotificationService.class).onMessageReceived(message);
        assertEquals("plans", shadowOf(app()).getBroadcastIntents().stream().filter(i -> "FBR-IMAGE".equals(i.getAction())).findFirst().get().getStringExtra("action"));
        // Such a message still triggers the refresh broadcast but posts no system notification.
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }
}
