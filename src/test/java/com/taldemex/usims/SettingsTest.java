/*
 * Drives MainActivity's settings tab end to end under Robolectric against the app host, which the
 * tests also call directly. It covers profile editing, help pages in a WebviewFragment, account
 * deletion, logout, and the proxy those pages use once the user owns a covering plan. settings()
 * logs in, waits for the data tab's country list to get an adapter, then opens the settings tab.
 * The helpers shown and page poll the fragment manager until the wanted fragment has a view. The
 * proxy lives in JVM system properties and the default Authenticator, so dropProxy clears them
 * after every test.
 */
package com.taldemex.usims;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.euicc.EuiccManager;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.host.AppHost;
import com.taldemex.usims.listener.NetworkChangeReceiver;
import com.taldemex.usims.receiver.InstallReferrerReceiver;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.user.UserStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.Authenticator;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, web pages through the data-bundle proxy, manifest receivers and provider. */
public class SettingsTest extends UsimsTestBase {
    /**
     * The help page URL the FAQ entry loads, whether directly or through the proxy.
     */
    private static final String FAQ = "https://www.carrier-app.example/faq";

    @After
    public void dropProxy() {
        // These proxy keys are process-wide, so each one is cleared after every test to keep a
        // later test from inheriting it.
        for (String key : "http.proxyHost http.proxyPort https.proxyHost https.proxyPort http.proxyUser http.proxyPassword https.proxyUser https.proxyPassword".split(" ")) {
            System.clearProperty(key);
        }
        // Clears the process-wide Authenticator too, which holds the proxy login.
        Authenticator.setDefault(null);
    }

    /** MainActivity of a freshly logged-in user, on the settings tab once the data tab has loaded. */
    private static MainActivity settings() throws Exception {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of main looper time lets delayed startup work run before polling begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The data tab counts as loaded once its country list exists and has an adapter; only then
        // is the settings tab clicked.
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.country_list) != null
                && ((RecyclerView) main.findViewById(R.id.country_list)).getAdapter() != null, 15000));
        main.findViewById(R.id.settings_fragment).performClick();
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.profile) != null, 5000));
        return main;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(MainActivity main, int container, Class<T> type) {
        // A one-element array lets the polling lambda hand the found fragment back.
        Fragment[] found = new Fragment[1];
        // Polls for up to 15 seconds until the container holds an instance of the type with a
        // created view; the class name is the failure message.
        assertTrue(type.getSimpleName(), AppHost.runUntil(() -> type.isInstance(found[0] = main.getSupportFragmentManager().findFragmentById(container))
                && found[0].getView() != null, 15000));
        return (T) found[0];
    }

    /** The web view of the page opened in the container, once the page is loading. */
    private static WebView page(MainActivity main, int container) {
        // Waits for a WebviewFragment in the container, then for its web view to have a last
        // loaded URL.
        WebView web = shown(main, container, WebviewFragment.class).getView().findViewById(R.id.webview);
        assertTrue(AppHost.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 15000));
        return web;
    }

    @Test
    public void profileEditRefusesBadEmailThenSaves() throws Exception {
        MainActivity main = settings();
        main.findViewById(R.id.profile).performClick();
        View profile = shown(main, R.id.popup, ProfileFragment.class).getView();
        ((EditText) profile.findViewById(R.id.email)).setText("not-an-email");
        profile.findViewById(R.id.getbutton).performClick();
        assertTrue(AppHost.runUntil(() -> "Invalid e-mail address".equals(ShadowToast.getTextOfLatestToast()), 15000));

        ((EditText) profile.findViewById(R.id.fullname)).setText("Ana Lima");
        ((EditText) profile.findViewById(R.id.email)).setText("ana@example.com");
        profile.findViewById(R.id.getbutton).performClick();
        assertTrue(AppHost.runUntil(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The new name and email must show on the in-memory user, and the profile popup must then
        // close.
        assertEquals("Ana Lima", UserStore.getCurrentUser().getFirstName());
        assertEquals("ana@example.com", UserStore.getCurrentUser().getEmail());
        assertTrue(AppHost.runUntil(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.popup) instanceof ProfileFragment), 5000));
    }

    @Test
    public void faqPageThenChatPurchaseLinkOpensPlan() throws Exception {
        MainActivity main = settings();
        main.findViewById(R.id.faq).performClick();
        WebView faq = page(main, R.id.popup);
        assertEquals(FAQ, shadowOf(faq).getLastLoadedUrl());
        // Without a covering plan no proxy host property is set.
        assertNull(System.getProperty("http.proxyHost"));
        ((View) faq.getParent().getParent()).findViewById(R.id.click_done).performClick();
        // The result is not asserted; this only waits for the popup to leave before the next
        // click.
        AppHost.runUntil(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.popup) instanceof WebviewFragment), 5000);

        main.findViewById(R.id.contact).performClick();
        WebView chat = page(main, R.id.big_content);
        String phone = SharedPrefsHelper.getStringPrefsValue(app(), Constants.userPhoneNumber);
        // The chat URL must carry the saved phone number in braces as phone=<number>.
        assertTrue(shadowOf(chat).getLastLoadedUrl().contains("{phone=" + phone + "}"));
        // Fetches the chat page from the host directly to take its purchase link for plan P101.
        Matcher link = Pattern.compile("href=\"(https://www\\.simstore\\.example/dhgB\\?planId=P101)\"").matcher(AppHost.call("GET", "pages/chat", null));
        assertTrue(link.find());
        // With eUICC enabled, the chat client takes over the purchase link (returns true) and
        // opens PopupPlanFragment for that plan in the big content area.
        shadowOf((EuiccManager) app().getSystemService(Context.EUICC_SERVICE)).setIsEnabled(true);
        assertTrue(shadowOf(chat).getWebViewClient().shouldOverrideUrlLoading(chat, link.group(1)));
        assertEquals("P101", shown(main, R.id.big_content, PopupPlanFragment.class).dataplan.getDataplanId());
    }

    @Test
    public void deleteAccountNeedsTheTick() throws Exception {
        MainActivity main = settings();
        main.findViewById(R.id.removeaccount).performClick();
        View delete = shown(main, R.id.big_content, DeleteAccountFragment.class).getView();
        TextView message = delete.findViewById(R.id.message).findViewById(R.id.text);
        delete.findViewById(R.id.delete_button).performClick();
        // Without the tick the refusal shows in the message text and the loading view stays gone.
        assertEquals("You must agree to the terms before proceeding", message.getText().toString());
        assertEquals(View.GONE, delete.findViewById(R.id.loading).getVisibility());

        delete.findViewById(R.id.agreecheck).performClick();
        delete.findViewById(R.id.delete_button).performClick();
        assertTrue(AppHost.runUntil(() -> "Account deleted".equals(message.getText().toString()), 15000));
        // After "Account deleted", two seconds of looper time let the move to LandingActivity
        // happen; the saved phone number is then empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LandingActivity.class, AppHost.launchNext(5000).getClass());
        assertEquals("", SharedPrefsHelper.getStringPrefsValue(app(), Constants.userPhoneNumber));
    }

    @Test
    public void logoutOnlyAfterConfirm() throws Exception {
        MainActivity main = settings();
        main.findViewById(R.id.logout).performClick();
        // Logout first opens a confirmation popup titled with the log-out message.
        View popup = shown(main, R.id.popup, PopupSimpleMessageFragment.class).getView();
        assertEquals(main.getString(R.string.log_out_message), ((TextView) popup.findViewById(R.id.title)).getText().toString());
        popup.findViewById(R.id.close_message).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Closing the popup leaves a fragment tagged "remove" in the popup container, and the user
        // can still sign WSSE headers.
        assertEquals("remove", main.getSupportFragmentManager().findFragmentById(R.id.popup).getTag());
        assertTrue(UserStore.canUseWSSE());

        main.findViewById(R.id.logout).performClick();
        // Confirming with the get button starts LandingActivity, finishes MainActivity and clears
        // the saved phone number.
        shown(main, R.id.popup, PopupSimpleMessageFragment.class).getView().findViewById(R.id.get).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LandingActivity.class, AppHost.launchNext(5000).getClass());
        assertTrue(main.isFinishing());
        assertEquals("", SharedPrefsHelper.getStringPrefsValue(app(), Constants.userPhoneNumber));
    }

    @Test
    public void pageGoesThroughProxyWhenUserOwnsCoveringPlan() throws Exception {
        MainActivity main = settings();
        // Once the covering plan is bought and paid, the same FAQ entry loads through the proxy.
        ownCoveringPlan(main);

        main.findViewById(R.id.faq).performClick();
        WebView faq = page(main, R.id.popup);
        // The proxy host must equal the usims.proxy property, with port 3128. The page still loads
        // the plain FAQ URL, now with the proxy-login web client.
        assertEquals(System.getProperty("usims.proxy"), System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertEquals(FAQ, shadowOf(faq).getLastLoadedUrl());
        assertTrue(shadowOf(faq).getWebViewClient() instanceof WebviewFragment.ProxyAuthWebViewClient);
    }

    @Test
    public void fileProviderServesInvoiceFile() throws Exception {
        // Creates the provider so the content resolver can reach it by its authority.
        Robolectric.buildContentProvider(GenericFileProvider.class).create();
        // The invoice goes to external storage; getUriForFile accepts a file only under a path the
        // provider is configured for.
        File pdf = new File(Environment.getExternalStorageDirectory(), "INV1001.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 invoice".getBytes(StandardCharsets.UTF_8));
        // The authority is the package name plus ".provider". The resolver reports the type from
        // the file's extension and serves the bytes written.
        Uri uri = FileProvider.getUriForFile(app(), app().getPackageName() + ".provider", pdf);
        assertEquals("com.taldemex.usims.provider", uri.getAuthority());
        assertEquals("application/pdf", app().getContentResolver().getType(uri));
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            assertEquals("%PDF-1.4 invoice", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void declaredReceiversHandleTheirBroadcasts() {
        // Each action must resolve, within this package, to the receiver class declared for it in
        // the manifest.
        assertDeclared("download_subscription", UsimsBroadcastReceiver.class);
        assertDeclared("com.android.vending.INSTALL_REFERRER", InstallReferrerReceiver.class);
        assertDeclared(ConnectivityManager.CONNECTIVITY_ACTION, NetworkChangeReceiver.class);

        // The download broadcast is sent with MainActivity's declared permission. After the looper
        // idles, the latest toast must name the action and the network receiver's last log line
        // must be Online.
        app().sendBroadcast(new Intent("download_subscription"), MainActivity.LPA_DECLARED_PERMISSION);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
        app().sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Action: download_subscription"));
        List<ShadowLog.LogItem> network = ShadowLog.getLogsForTag("network state");
        assertEquals("Online", network.get(network.size() - 1).msg);
        // For the referrer, the test checks that the intent resolves to an
        // InstallReferrerReceiver.
        assertTrue(shadowOf(app()).getReceiversForIntent(referrer).stream().anyMatch(r -> r instanceof InstallReferrerReceiver));
    }

    // The web page's logins and rights: proxy login only for the proxy, location only if the user allows.

    @Test
    public void proxyLoginGoesOnlyToProxyAndPurchaseLinkStillOpensPlan() throws Exception {
        MainActivity main = settings();
        ownCoveringPlan(main);
        main.findViewById(R.id.faq).performClick();
        WebView faq = page(main, R.id.popup);
        // The proxy credentials from the usims properties must appear in the standard JVM proxy
        // user and password properties.
        assertEquals(System.getProperty("usims.proxyUser"), System.getProperty("http.proxyUser"));
        assertEquals(System.getProperty("usims.proxyPassword"), System.getProperty("https.proxyPassword"));

        WebViewClient client = shadowOf(faq).getWebViewClient();
        // A link within the help site is taken over (true), yet it ends up as the last loaded URL,
        // so the client loads it in the same web view.
        assertTrue(client.shouldOverrideUrlLoading(faq, FAQ + "/esim"));
        List<String> answers = new ArrayList<>();
        // Records each answer the client gives to a login request: "user:password" when it
        // proceeds, "cancel" when it refuses.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // A login asked by another host is cancelled; only the request from the proxy host gets
        // the proxy credentials, in that order.
        client.onReceivedHttpAuthRequest(faq, handler, "www.other.example", "Members");
        client.onReceivedHttpAuthRequest(faq, handler, System.getProperty("usims.proxy"), "Proxy");
        assertEquals(List.of("cancel", System.getProperty("usims.proxyUser") + ":" + System.getProperty("usims.proxyPassword")), answers);
        assertEquals(FAQ + "/esim", shadowOf(faq).getLastLoadedUrl());

        // Purchase links must still open the plan popup while the proxy client is in place.
        shadowOf((EuiccManager) app().getSystemService(Context.EUICC_SERVICE)).setIsEnabled(true);
        assertTrue(client.shouldOverrideUrlLoading(faq, "https://www.simstore.example/dhgB?planId=P101"));
        assertEquals("P101", shown(main, R.id.big_content, PopupPlanFragment.class).dataplan.getDataplanId());
    }

    @Test
    public void pageGetsLocationOnlyWhenUserAllows() throws Exception {
        MainActivity main = settings();
        main.findViewById(R.id.faq).performClick();
        WebView faq = page(main, R.id.popup);
        List<String> answers = new ArrayList<>();
        shadowOf(faq).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.carrier-app.example/",
                (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertTrue(answers.isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("https://www.carrier-app.example/ false"), answers);
    }

    @Test
    public void logoutConfirmRecreatedWithMainClosesAndKeepsTheUser() throws Exception {
        logIn();
        // Keeps the controller so the activity can be recreated while the logout confirmation is
        // open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppHost.runUntil(() -> controller.get().findViewById(R.id.country_list) != null
                && ((RecyclerView) controller.get().findViewById(R.id.country_list)).getAdapter() != null, 15000));
        controller.get().findViewById(R.id.settings_fragment).performClick();
        assertTrue(AppHost.runUntil(() -> controller.get().findViewById(R.id.logout) != null, 5000));
        controller.get().findViewById(R.id.logout).performClick();
        shown(controller.get(), R.id.popup, PopupSimpleMessageFragment.class);
        // After recreation the popup container holds the "remove" fragment and the user is still
        // logged in, so a restored confirmation logs nobody out.
        MainActivity main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("remove", main.getSupportFragmentManager().findFragmentById(R.id.popup).getTag());
        assertTrue(UserStore.canUseWSSE());
    }

    /** Buys and pays the plan that covers the help pages, so they open through the proxy. */
    private static void ownCoveringPlan(MainActivity main) throws Exception {
        // Requests a payment sheet for plan P201, then posts the host's payment webhook with its
        // order id so the order counts as paid without the payment screen.
        Replies replies = new Replies();
        new PaymentStore(replies, main).getPaymentSheet(Constants.getPaymentSheetID, "P201", 1, "");
        PaymentSheetResponse sheet = (PaymentSheetResponse) ((List<?>) replies.await(Constants.getPaymentSheetID)[3]).get(0);
        AppHost.call("POST", "webhook/payment", "order_id=" + sheet.getOrderId());
    }

    private static void assertDeclared(String action, Class<?> type) {
        // Setting the package limits the query to this app's own receivers; the action is the
        // failure message.
        List<ResolveInfo> found = app().getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app().getPackageName()), 0);
        assertTrue(action, found.stream().anyMatch(r -> r.activityInfo.name.equals(type.getName())));
    }

    @Test
    public void profileNameWithAmpersandAndAccentIsSavedWhole() throws Exception {
        logIn();
        Replies replies = new Replies();
        // An ampersand and a non-ASCII letter must reach the server intact, since the stored first
        // name must equal the whole value.
        new UserStore(replies, app()).editProfile(Constants.editProfileID, "Zoë & Ana", "zoe@example.com");
        assertTrue((boolean) replies.await(Constants.editProfileID)[1]);
        assertEquals("Zoë & Ana", UserStore.getCurrentUser().getFirstName());
    }
}
