/*
 * Drives the login screens end to end under Robolectric against the server that AppHost.call
 * reaches, whose outbox endpoint lists the codes and links sent to each phone. Each test starts an
 * activity, acts on its views, then uses next() to launch whatever activity the app started, so
 * flows chain from Landing to Login to Activation to Main. Helpers read the outbox, type codes box
 * by box and wait on toasts with a timeout. A permission grant before each test and a locale reset
 * after it keep the tests from affecting one another.
 */
package com.taldemex.usims;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hbb20.CountryCodePicker;
import com.taldemex.usims.Object.RequestToken;
import com.taldemex.usims.helpers.LocaleHelper;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.host.AppHost;
import com.taldemex.usims.user.UserStore;
import com.taldemex.usims.view.Optcode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logins by SMS, WhatsApp and magic link, the language picker and the help button. */
public class LoginTest extends UsimsTestBase {

    /**
     * Runs before each test so any READ_PHONE_STATE check in the login screens finds the
     * permission granted.
     */
    @Before
    public void phoneStateAllowed() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The language test changes the default locale; resetting it to US after every test keeps
     * later tests reading English texts and toasts.
     */
    @After
    public void resetLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void smsLoginRefusesWrongCodeThenOpensMain() throws Exception {
        String phone = newPhone();
        openLoginAndContinue("33", phone);
        Activity activation = next();
        assertEquals(ActivationActivity.class, activation.getClass());
        assertEquals(phone, ((TextView) activation.findViewById(R.id.phone_number)).getText().toString());
        // The server's outbox holds the code sent to this phone, and the newest SMS entry is the
        // one the activation screen expects.
        String code = lastMessage(phone, "sms").getString("code");

        StringBuilder wrong = new StringBuilder();
        // Shifts every digit by one modulo ten so each position differs from the real code, e.g.
        // "4096" becomes "5107", which makes the refusal certain.
        for (char c : code.toCharArray()) wrong.append((c - '0' + 1) % 10);
        type(activation, wrong.toString());
        assertToast("Wrong code. Please try again.");
        // The boxes are emptied after a refusal, and the next type call relies on this because it
        // starts again from the first box.
        assertEquals("", ((Optcode) activation.findViewById(R.id.optcode)).getCode());

        type(activation, code);
        assertEquals(MainActivity.class, next().getClass());
        // Reaching Main is not enough: the phone must also be saved in preferences and the user
        // must hold WSSE credentials.
        assertEquals(phone, SharedPrefsHelper.getStringPrefsValue(app(), Constants.userPhoneNumber));
        assertTrue(UserStore.canUseWSSE());
    }

    @Test
    public void whatsappRouteAndButtonOpenActivationAndWhatsapp() throws Exception {
        // Registers a WhatsApp conversation activity that handles https links on wa.me, so the app
        // finds somewhere to send its WhatsApp intent.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("wa.me", null);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(whatsapp, filter);

        // Swaps the number's first two characters for 55, keeping its length under that country
        // code, which this test expects to be routed through WhatsApp.
        String phone = "55" + newPhone().substring(2);
        Activity login = openLoginAndContinue("55", phone);
        // The Continue tap must send one WhatsApp message; the button tap then adds a second, so
        // the outbox count goes from 1 to 2.
        assertWhatsappOpened(phone, 1);
        login.findViewById(R.id.whatsappButton).performClick();
        assertWhatsappOpened(phone, 2);
    }

    @Test
    public void magicLinkLogsInOnce() throws Exception {
        String phone = newPhone();
        Replies replies = new Replies();
        // Asks for a login token directly through UserStore, with a plain activity as context and
        // no login screen; the reply lands in Replies.
        new UserStore(replies, Robolectric.buildActivity(Activity.class).setup().get())
                .requestPermissionToken(Constants.RequestTokenReq, "0", phone);
        // Index 1 of a reply holds the success flag, matching the order of responseReady's
        // arguments.
        assertTrue((boolean) replies.await(Constants.RequestTokenReq)[1]);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(lastMessage(phone, "whatsapp").getString("link")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the manifest routes a browsable view of this link to LoginActivity, as a
        // browser tap would.
        assertEquals(LoginActivity.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Robolectric.buildActivity(LoginActivity.class, link).setup();
        assertEquals(MainActivity.class, next().getClass());
        assertEquals(phone, SharedPrefsHelper.getStringPrefsValue(app(), Constants.userPhoneNumber));

        // Opening the same link a second time must fail, so a token works only once.
        Robolectric.buildActivity(LoginActivity.class, link).setup();
        assertToast("Invalid token. Please try again");
    }

    @Test
    public void languagePickChangesLocale() throws Exception {
        logIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.currency_language).performClick();
        // A one-element array lets the polling lambda hand the found list out, because lambdas may
        // only capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        AppHost.runUntil(() -> {
            Fragment popup = main.get().getSupportFragmentManager().findFragmentById(R.id.popup);
            list[0] = popup instanceof CountryCurrencyListFragment ? ((CountryCurrencyListFragment) popup).recycler : null;
            // Waits until the popup's list has laid out its four language rows.
            return list[0] != null && list[0].getChildCount() == 4;
        }, 15000);
        View french = null;
        for (int i = 0; i < list[0].getChildCount(); i++) {
            // Rows are matched by the text in their iso view, not by position.
            if ("Français".equals(((TextView) list[0].getChildAt(i).findViewById(R.id.iso)).getText().toString())) {
                french = list[0].getChildAt(i);
            }
        }
        assertNotNull(french);
        MainActivity before = main.get();
        french.performClick();
        // Picking a language recreates MainActivity, so the test waits until the controller holds
        // a new instance before it reads resources.
        AppHost.runUntil(() -> main.get() != before, 5000);

        assertEquals("fr", LocaleHelper.getLanguage(app()));
        assertEquals("fr", main.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The header shows the language code in upper case, here FR.
        assertEquals("FR", ((TextView) main.get().findViewById(R.id.language_currency_text)).getText().toString());
    }

    @Test
    public void helpButtonOpensChatAndTriggersPopup() throws Exception {
        String phone = logIn();
        SharedPrefsHelper.updateSharedPrefs(app(), "fromActivate", "false");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets Main's short startup delays run before polling for the help button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View help = main.findViewById(R.id.helpButton);
        // The new user's welcome popup shows that the socket joined its room.
        assertTrue(AppHost.runUntil(() -> help.getVisibility() == View.VISIBLE
                && main.getSupportFragmentManager().findFragmentById(R.id.popup) instanceof DynamicImagePopupFragment, 15000));

        help.performClick();
        // Waits for the chat popup's title before checking which fragments fill the popup and
        // content containers.
        AppHost.runUntil(() -> AppHost.visibleTexts(main).contains("Chat with us"), 15000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.popup) instanceof DynamicPopupFragment);
        assertTrue(AppHost.visibleTexts(main).contains("Chat with us"));
        Fragment chat = main.getSupportFragmentManager().findFragmentById(R.id.big_content);
        assertTrue(chat instanceof WebviewFragment);
        WebView web = chat.getView().findViewById(R.id.webview);
        AppHost.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 15000);
        // The chat page URL must carry the logged-in phone number.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("phone=" + phone));
    }

    @Test
    public void continueWorksAgainWhenTokenRequestFailsOrIsEmpty() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_value)).setText(newPhone().substring(2));
        View go = login.findViewById(R.id.continueButton);
        go.performClick();
        // Feeds LoginActivity a failed token reply directly, as if the request had returned, with
        // no server call.
        login.responseReady(Constants.RequestTokenReq, false, "Service unavailable", null);
        assertTrue(go.isClickable());
        go.performClick();
        // A successful reply whose token is empty must also leave the user able to try again.
        login.responseReady(Constants.RequestTokenReq, true, "", new ArrayList<>(List.of(new RequestToken(""))));
        assertTrue(go.isClickable());
        // The loading indicator must be hidden once either reply is handled.
        assertEquals(View.GONE, login.findViewById(R.id.loading_login).getVisibility());
    }

    /** Opens LoginActivity from Landing's login button, types the phone and continues. */
    private static Activity openLoginAndContinue(String countryCode, String phone) {
        // Starting from Landing also checks that its login button leads to LoginActivity.
        Robolectric.buildActivity(LandingActivity.class).setup().get().findViewById(R.id.login_button).performClick();
        Activity login = next();
        assertEquals(LoginActivity.class, login.getClass());
        ((CountryCodePicker) login.findViewById(R.id.ccp)).setCountryForPhoneCode(Integer.parseInt(countryCode));
        ((EditText) login.findViewById(R.id.phone_value)).setText(phone.substring(countryCode.length()));
        // By now the picker holds the country code and the field the rest of the number: "33" with
        // "33612345678" gives +33 and "612345678".
        login.findViewById(R.id.continueButton).performClick();
        return login;
    }

    private static void assertWhatsappOpened(String phone, int messages) throws Exception {
        // Waits for the app to start something, then pops the first started intent, which must be
        // the WhatsApp view.
        AppHost.runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 15000);
        Intent next = shadowOf(app()).getNextStartedActivity();
        // The next queued launch must be the activation screen, so the app starts both.
        assertEquals(ActivationActivity.class, AppHost.launchNext(0).getClass());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("com.whatsapp", next.getPackage());
        assertTrue(next.getDataString().startsWith("https://wa.me/15550100100?text="));
        // The outbox lists every message sent to the phone in order, so the newest one sits at
        // index messages - 1.
        JSONArray outbox = new JSONArray(AppHost.call("GET", "outbox?phone=" + phone, null));
        assertEquals(messages, outbox.length());
        assertEquals("whatsapp", outbox.getJSONObject(messages - 1).getString("channel"));
    }

    /** Launches the activity the app starts next, letting the app's short delays pass. */
    private static Activity next() {
        AppHost.runUntil(() -> {
            // Each poll advances the main looper by 100 ms so delayed startActivity calls get to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(app()).peekNextStartedActivity() != null;
        }, 15000);
        return AppHost.launchNext(0);
    }

    private static void assertToast(String text) {
        assertTrue(text, AppHost.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000));
    }

    private static JSONObject lastMessage(String phone, String channel) throws Exception {
        JSONArray outbox = new JSONArray(AppHost.call("GET", "outbox?phone=" + phone, null));
        // Walks from the end so the newest message on that channel is returned.
        for (int i = outbox.length() - 1; i >= 0; i--) {
            if (channel.equals(outbox.getJSONObject(i).getString("channel"))) {
                return outbox.getJSONObject(i);
            }
        }
        // Fails the test instead of returning null when the server sent nothing on that channel.
        throw new AssertionError("no " + channel + " message to " + phone);
    }

    /** Taps the first box, then types a code one character at a time, as a person does. */
    private static void type(Activity activity, String code) {
        activity.findViewById(R.id.code1).requestFocus();
        // Each character goes to whichever box holds focus, so this relies on the code view moving
        // focus to the next box after each digit; only the first box is focused by hand.
        for (char c : code.toCharArray()) {
            ((EditText) activity.getWindow().getDecorView().findFocus()).append(String.valueOf(c));
        }
    }
}
