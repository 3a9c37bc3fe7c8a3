/*
 * Runs the signed-out landing screen. It clears preference data through UserStore, puts a
 * DataFragment marked as logged out into main_content, requests the supported languages, and
 * fetches a plan when one was saved under Constants.openbundle. Store replies come back through
 * responseReady, which routes by request id to the language refresh, the product price constants,
 * or a plan or eSIM error popup. A socket session uses a random temporary id and chains connect,
 * authenticate, joinRoom and appTrigger events; a popupdata reply is matched against the request
 * id saved in shared preferences before a popup fragment is shown. Fragments go into three
 * containers, main_content, big_content and popup, and back presses unwind popup first, then
 * big_content.
 */
package com.taldemex.usims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.euicc.EuiccManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.Object.Language;
import com.taldemex.usims.Object.Message;
import com.taldemex.usims.Object.Product;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.HelperUtil;
import com.taldemex.usims.helpers.LocaleHelper;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.interf.LoadingControler;
import com.taldemex.usims.listener.BottomMessageListener;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.store.NotificationStore;
import com.taldemex.usims.store.OtherStore;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;
import com.taldemex.usims.view.BottomMessage;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to the stores as their response listener, to callers as a loading controller that
 * toggles loadingpage, and to the bottom message view as its click listener.
 */
public class LandingActivity extends BaseActivity implements ResponseListener, LoadingControler, BottomMessageListener {

    private static final String TAG = "landingactivity";
    BottomMessage bottomMessage;
    LanguageCurrencyFragment languageCurrencyFragment;
    TextView notif_count;
    TextView language_currency_text;
    NotificationStore notificationsstore;
    DataStore dataStore;
    OtherStore otherStore;
    ImageView language_icon;
    SimStore simStore;
    UserStore userStore;
    ImageView notification;
    ImageView settings;
    FloatingActionButton helpButton;
    ImageView logo;
    ConstraintLayout currency_language;
    ConstraintLayout login_button;
    public RelativeLayout loadingpage;
    ImageView badge_back;
    FirebaseAnalytics mFirebaseAnalytics;
    EuiccManager mgr;

    AlertDialog alertDialog;


    /**
     * Set at the start of onBackPressed and cleared at its end, so a back press that arrives while
     * one is still being handled is ignored.
     */
    boolean block = false;

    /**
     * Registered for "FBR-IMAGE" in onResume and unregistered in onPause, so it only receives
     * broadcasts while the activity is in the foreground. Each broadcast refreshes the data
     * fragment, and any exception is printed and swallowed.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.d("actiontodo", intent.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                dataFragment.onRefresh();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Assigned in onCreate, which runs before onResume registers the receiver, so it is set by the
     * time onReceive uses it.
     */
    DataFragment dataFragment;
    /**
     * Kept in a field so onDestroy can unregister the same callback instance that onCreate
     * registered.
     */
    ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FirebaseNotificationService firebaseNotificationService = new FirebaseNotificationService();
        UserStore userStore = new UserStore(this, this);
        // The pending plan id is copied into a local before the preference data is cleared on the
        // next line, so it stays available for the getPlanById request further down.
        String plan = SharedPrefsHelper.getStringPrefsValue(LandingActivity.this, Constants.openbundle);
        userStore.clearAllPreferenceData(this);
        ConnectivityManager connectivityManager =
                getSystemService(ConnectivityManager.class);
        SharedPrefsHelper.updateSharedPrefs(this, "fromLandingScreen", "Landing");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // Screen tracking failures are caught here so they cannot stop the rest of onCreate.
        try {
            final SeldeVelClass seldeVelClass = new SeldeVelClass();
            seldeVelClass.getInstance(getApplicationContext());
            HashMap<String, String> data = new HashMap<String, String>();
            seldeVelClass.trackScreen(getApplicationContext(), Constants.SELDEVEL_LANDING_SCREEN, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the Adjust event and the Firebase "landing_page" event; any exception is printed
        // and setup continues.
        try {
            Adjust.trackEvent(new AdjustEvent("3y7lsd"));
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("landing_page", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        language_icon = findViewById(R.id.language_icon);
        login_button = findViewById(R.id.login_button);
        // The compatibility check runs for its Adjust report only, since its return value is
        // ignored here. fromActivate is then set to "false" and LoginActivity opens after the 200
        // ms delay in goToLoginActivity.
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkeSIMCompatibility();
                SharedPrefsHelper.updateSharedPrefs(
                        getApplicationContext(),
                        "fromActivate", "false"
                );
                goToLoginActivity();
            }
        });

        bottomMessage = findViewById(R.id.bottommessage);
        bottomMessage.setListener(this);

        helpButton = findViewById(R.id.helpButton);
        loadingpage = findViewById(R.id.loadingpage);
        // Collects the display language name of every available locale, one entry per locale, so a
        // name repeats when several locales share a language.
        String[] Languages;
        Locale[] availableLocales = Locale.getAvailableLocales();
        List<String> languageList = new ArrayList<>();
        for (int i = 0; i < availableLocales.length; i++) {
            String str = availableLocales[i].getDisplayLanguage();
            Log.d("localstring", str);
            languageList.add(str);
        }
        Languages = new String[languageList.size()];
        Languages = languageList.toArray(Languages);
        language_currency_text = findViewById(R.id.language_currency_text);
        // Shows the current language code in upper case, so "en" becomes "EN".
        language_currency_text.setText(LocaleHelper.getLanguage(getApplicationContext()).toUpperCase());
        currency_language = findViewById(R.id.currency_language);
        // The selector stays in the layout but is hidden. Its listener opens
        // CountryCurrencyListFragment in "Language" mode in big_content, with a back stack entry.
        currency_language.setVisibility(View.INVISIBLE);
        currency_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CountryCurrencyListFragment countryCurrencyListFragment = new CountryCurrencyListFragment();
                countryCurrencyListFragment.currencyOrLanguage = "Language";
                addFragmentmain(countryCurrencyListFragment, "popup", true, false);
            }
        });
        // The data fragment is cleared and marked as logged out through both its arguments and the
        // "isUserLoggedIn" preference. The socket "joined" handler later checks that preference.
        // The fragment is added to main_content without a back stack entry.
        dataFragment = new DataFragment();
        dataFragment.clearData();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isUserLoggedIn", false);
        SharedPrefsHelper.updateSharedPrefs(getApplicationContext(), "isUserLoggedIn", "false");
        dataFragment.setArguments(bundle);
        addFragment(dataFragment, "Data Fragment", false, false);
        dataStore = new DataStore(this, this);
        otherStore = new OtherStore(this, this);
        // The reply, tagged getSupportedLanguagesId, reaches responseReady, which calls
        // refreshLanguageCurrency on success.
        otherStore.getLanguages(Constants.getSupportedLanguagesId, false);
        // When a plan id was pending, the preference is reset to "" first so the plan opens only
        // once. The getPlanById reply is then handled under getPlanByIdID in responseReady.
        if (!plan.equals("")) {
            SharedPrefsHelper.updateSharedPrefs(LandingActivity.this, Constants.openbundle, "");
            Log.d("planIDLanding", plan);
            dataStore.getPlanById(Constants.getPlanByIdID, plan);
        }
        logo = findViewById(R.id.logo);
        // Keeps Constants.isNetworkConnected in step with the default network: true on
        // onAvailable, false on onLost.
        connectivityManager.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
                Constants.isNetworkConnected = true;
                TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            }

            @Override
            public void onLost(final Network network) {
                Constants.isNetworkConnected = false;
                Log.d("isConnected", "false");
            }
        });
        try {
            Adjust.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last in onCreate, after the views and fragments exist, because the popupdata
        // handler adds popup fragments.
        setSocketConnection();

    }

    /**
     * Builds a string of length characters, each drawn from the digits 0 to 9. For example, length
     * 10 can give "0384729156", with leading zeros kept; length 0 gives "".
     */
    private static String getRandomString(int length) {
        Random rand = new Random();
        char[] digits = "0123456789".toCharArray();

        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(digits[rand.nextInt(digits.length)]);
        }
        return sb.toString();
    }

    /**
     * The order matters: the old connection is closed, a new socket is created, and the handlers
     * are attached before establishConnection, so the first connect event already has a listener.
     */
    private void setSocketConnection() {
        SocketHandler.getInstance().closeConnection(); // Close the existing connection if any
        SocketHandler.getInstance().setSocket(); // Set up a new socket
        registerSocketEvents(); // Register socket event listeners
        SocketHandler.getInstance().establishConnection(); // Establish the connection
    }

    private void registerSocketEvents() {
        // The temporary id is "99999" followed by 10 random digits, 15 characters in all. The same
        // value is the JWT phoneNumber claim, the joined room and the appTrigger phoneNumber, so
        // all three name one pre-login identity. Each call makes a new id.
        String socketTempId = "99999" + getRandomString(10);
        Log.d("Websocket", "Socket temp id " + socketTempId);
        // On connect, builds a JWT whose only claim is phoneNumber, signs it with HS256 using the
        // bytes of Constants.socket_secret, and emits it as {"token": ...} in "authenticate".
        SocketHandler.getInstance().getSocket().on("connect", args -> {
            Log.d("Websocket", "connected before login");
            String token = Jwts.builder()
                    .claim("phoneNumber", socketTempId)
                    .signWith(SignatureAlgorithm.HS256, Constants.socket_secret.getBytes())
                    .compact();

            JSONObject authData = new JSONObject();
            try {
                authData.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Emit authentication data
            SocketHandler.getInstance().getSocket().emit("authenticate", authData);
        });
        // Authenticated event
        SocketHandler.getInstance().getSocket().on("authenticated", args -> {
            // After the server sends "authenticated", joins the room named by the temporary id.
            Log.d("Websocket", "authenticated before login");
            JSONObject joinData = new JSONObject();
            try {
                joinData.put("room", socketTempId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Emit room join event
            SocketHandler.getInstance().getSocket().emit("joinRoom", joinData);
        });

        SocketHandler.getInstance().getSocket().on("joined", args -> {
            // After "joined", the trigger is sent only while the socket is connected and
            // "isUserLoggedIn" is "false". The payload carries trigger "2" and a new 32-character
            // request id, which is saved under Constants.popupId before the emit so the popupdata
            // reply can be matched.
            Log.d("Websocket", "joined before login");
            if (SocketHandler.getInstance().getSocket().connected() && SharedPrefsHelper.getStringPrefsValue(LandingActivity.this, "isUserLoggedIn").equalsIgnoreCase("false")) {
                try {
                    Log.d("Websocket", "emitting appTrigger 2 before login");

                    // Emit 'appTrigger' with the temp id, the trigger and a request id
                    JSONObject combinedData = new JSONObject();
                    combinedData.put("phoneNumber", socketTempId);
                    combinedData.put("appTrigger", "2");
                    String requestId = UserStore.getRandomString(32);
                    SharedPrefsHelper.updateSharedPrefs(getApplicationContext(), Constants.popupId, requestId);
                    combinedData.put("requestid", requestId);

                    SocketHandler.getInstance().getSocket().emit("appTrigger", combinedData);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Message event
        SocketHandler.getInstance().getSocket().on("popupdata", args -> {
            // getString throws JSONException for a missing key, and the catch below only logs it,
            // so handling stops at the first missing key. The bannerRefresh broadcast goes out
            // before the requestid check, so it is sent even for replies that do not match. Each
            // response extra is added only when it is non-empty after trim.
            try {
                JSONObject data = new JSONObject(args[0].toString());
                String ScriptResponse1 = data.getString("ScriptResponse1").trim();
                String ScriptResponse2 = data.getString("ScriptResponse2").trim();

                // Broadcast the script responses (each extra only if non-empty)
                Intent intent = new Intent();
                if (!ScriptResponse1.isEmpty()) {
                    intent.putExtra("ScriptResponse1", ScriptResponse1);
                }
                if (!ScriptResponse2.isEmpty()) {
                    intent.putExtra("ScriptResponse2", ScriptResponse2);
                }
                intent.setAction(Constants.bannerRefresh);
                sendBroadcast(intent);

                Log.d("Websocket", "login Socket message received  try " + data);
                String ScriptMessage = data.getString("ScriptMessage");
                String ScriptTitle = data.getString("ScriptTitle").trim();
                String ScriptImage = data.getString("ScriptImage").trim();
                String requestId = data.getString("requestid").trim();

                // Check if relevant user and message is valid
                if (requestId.equalsIgnoreCase(SharedPrefsHelper.getStringPrefsValue(getApplicationContext(), Constants.popupId))) {
                    if (!ScriptMessage.isEmpty() && !ScriptTitle.isEmpty()) {
                        if (!ScriptImage.isEmpty() && URLUtil.isValidUrl(ScriptImage)) {
                            String ScriptButton1 = data.getString("ScriptButton1").trim();
                            String ScriptButton2 = data.getString("ScriptButton2").trim();

                            DynamicImagePopupFragment dynamicImagePopupFragment = new DynamicImagePopupFragment();
                            dynamicImagePopupFragment.initializeView(ScriptTitle, ScriptMessage, ScriptButton2, ScriptButton1, ScriptImage);
                            addFragmentpop(dynamicImagePopupFragment, "popup", true, false);

                        } else {
                            // Display regular popup if no image
                            String ScriptButton1 = data.getString("ScriptButton1").trim();
                            String ScriptButton2 = data.getString("ScriptButton2").trim();

                            // Initialize and show the DynamicPopupFragment
                            DynamicPopupFragment dynamicPopupFragment = new DynamicPopupFragment();
                            dynamicPopupFragment.initializeView(ScriptTitle, ScriptMessage, ScriptButton2, ScriptButton1, ScriptResponse1, ScriptResponse2);
                            addFragmentpop(dynamicPopupFragment, "popup", true, false);
                        }
                    }
                }

            } catch (JSONException e) {
                Log.d("Websocket", "Socket message received  catch " + e);
            }
        });
        // Disconnect event
        SocketHandler.getInstance().getSocket().on("disconnect", args -> {

        });

        // Connect error event
        SocketHandler.getInstance().getSocket().on("connect_error", args -> {

        });
    }

    /**
     * On API 28 and above, reads EuiccManager.isEnabled, reports it to Adjust as "compatible" =
     * "true" or "false", and returns it. Below API 28, or when an exception is thrown, it returns
     * false, and no report is sent if the exception comes before the tracking call.
     */
    public boolean checkeSIMCompatibility() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mgr = (EuiccManager) getSystemService(EUICC_SERVICE);
                boolean isEuiccManagerAvailable = mgr.isEnabled();

                // Report eSIM compatibility
                AdjustEvent adjustEvent = new AdjustEvent("1jgtie");
                adjustEvent.addCallbackParameter("compatible", isEuiccManagerAvailable ? "true" : "false");
                Adjust.trackEvent(adjustEvent);

                return isEuiccManagerAvailable;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission required")
                .setMessage("Some permissions are need to be allowed to " +
                        "use this app without any problems.")
                .setPositiveButton("Settings", (dialog, which) -> {
                    dialog.dismiss();
                });

        // The dialog is created and shown only while alertDialog is null, so once one has been
        // built, later calls do nothing, even after it is dismissed. The positive button only
        // dismisses it.
        if (alertDialog == null) {
            alertDialog = builder.create();
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Reads the contact link stored under key, and both branches set the help button to GONE for
     * any stored value. The click listener is still attached with the value read here.
     */
    public void helpButtonVisibility(String key) {
        String contactSettings = SharedPrefsHelper.getStringPrefsValue(LandingActivity.this, key);
        Log.d("keyselected", key);
        Log.d("keyselected", contactSettings);
        try {

            if (!contactSettings.equalsIgnoreCase("") && !contactSettings.equalsIgnoreCase("null")) {
                helpButton.setVisibility(View.GONE);
            } else {
                helpButton.setVisibility(View.GONE);
            }
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        PackageManager pm = getPackageManager();
                        // Builds the same VIEW intent twice, once for each app package. The first
                        // package is tried first, then the second, and a toast is shown when
                        // neither can handle the link.
                        Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                        Intent whatsappBusinessIntent = new Intent(Intent.ACTION_VIEW);
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.setData(Uri.parse(contactSettings));
                        whatsappBusinessIntent.setPackage("com.whatsapp.w4b");
                        whatsappBusinessIntent.setData(Uri.parse(contactSettings));
//            Verifying that the intent will resolve to an activity
                        if (whatsappIntent.resolveActivity(pm) != null) {
                            startActivity(whatsappIntent);
                        } else if (whatsappBusinessIntent.resolveActivity(pm) != null) {
                            startActivity(whatsappBusinessIntent);
                        } else {
                            Toast.makeText(getApplicationContext(), "It may be you dont have whatsapp", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; each resume registers the receiver again after
        // the previous pause removed it.
        registerReceiver(myReceiver, new IntentFilter("FBR-IMAGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the callback registered in onCreate, so it no longer updates
        // Constants.isNetworkConnected after this activity is gone.
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void addFragmentpop(Fragment fragment, String tag, boolean addToBackStack, boolean animationIn) {
        // Uses the default slide-in and slide-out animations, which apply only when animationIn is
        // true.
        addFragmentpop(fragment, tag, addToBackStack, animationIn, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    @Override
    public void addFragmentpop(Fragment fragment, String tag, boolean addToBackStack, boolean animationIn, int enterAnim, int exitAnim) {
        // Replaces whatever is in the popup container. When animationIn is true, only the enter
        // and pop-exit animations are set. The back stack entry is named after tag, and commit
        // runs later on the main thread. Exceptions such as a commit after the state was saved are
        // only logged.
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fTrans = fm.beginTransaction();

            if (animationIn) {
                fTrans.setCustomAnimations(enterAnim, 0, 0, exitAnim);
            }
            fTrans.replace(R.id.popup, fragment, tag);
            if (addToBackStack) {
                fTrans.addToBackStack(tag);
            }

            fTrans.commit();
        } catch (Exception e) {
            Log.d("TAG1", "Exception " + e);
        }
    }

    @Override
    public void addFragmentmain(Fragment fragment, String tag, boolean addToBackStack, boolean animationIn) {
        addFragmentmain(fragment, tag, addToBackStack, animationIn, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    @Override
    public void addFragmentmain(Fragment fragment, String tag, boolean addToBackStack, boolean animationIn, int enterAnim, int exitAnim) {
        // Targets big_content. It does nothing if the manager is destroyed or the fragment is
        // already added, and any exception is swallowed silently.
        FragmentManager fm = getSupportFragmentManager();
        try {
            if (!fm.isDestroyed() && !fragment.isAdded()) {
                FragmentTransaction fTrans = fm.beginTransaction();

                if (animationIn) {
                    fTrans.setCustomAnimations(enterAnim, 0, 0, exitAnim);
                }
                fTrans.replace(R.id.big_content, fragment, tag);
                if (addToBackStack) {
                    fTrans.addToBackStack(tag);
                }

                fTrans.commit();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void addFragment(Fragment fragment, String tag, boolean addToBackStack, boolean animationIn) {
        // Logs each addition by tag, then uses the default animations.
        Log.d("fragmentadded", tag + " added");
        addFragment(fragment, tag, addToBackStack, animationIn, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    @Override
    public void addFragment(Fragment fragment, String tag, boolean addToBackStack, boolean animationIn, int enterAnim, int exitAnim) {
        // Targets main_content with the same destroyed and already-added guards. commitNow runs
        // the transaction before returning, so the fragment is attached when the caller continues.
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (!fm.isDestroyed() && !fragment.isAdded()) {
                FragmentTransaction fTrans = fm.beginTransaction();
                if (animationIn) {
                    fTrans.setCustomAnimations(enterAnim, 0, 0, exitAnim);
                }
                fTrans.replace(R.id.main_content, fragment, tag);
                if (addToBackStack) {
                    fTrans.addToBackStack(null);
                }
                fTrans.commitNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Only action_settings is consumed; every other item goes to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("paymentSuccess", "started");
        Log.d("requestcodes", requestCode + " " + resultCode + " " + data);
        // Each request code, the two listed and any other, is forwarded unchanged to the fragment
        // currently in big_content.
        switch (requestCode) {
            case (9527):
                getSupportFragmentManager().findFragmentById(R.id.big_content).onActivityResult(requestCode, resultCode, data);
                break;
            case (1236):
                getSupportFragmentManager().findFragmentById(R.id.big_content).onActivityResult(requestCode, resultCode, data);
                break;
            default:
                getSupportFragmentManager().findFragmentById(R.id.big_content).onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        // Checks popup before big_content. A popup with any tag except "remove" handles back
        // itself if it is a BackPressedFragment, otherwise one entry is popped; a "remove" popup
        // pops two entries. A big_content fragment pops one entry, and a
        // PurchaseEsimSuccessFragment also unregisters its receiver. When neither container holds
        // a fragment, nothing happens, because super.onBackPressed is never called.
        Fragment bigContentFragment = getSupportFragmentManager().findFragmentById(R.id.big_content);
        Fragment popupFragment = getSupportFragmentManager().findFragmentById(R.id.popup);
        if (!block) {
            block = true;
            if (popupFragment != null && !popupFragment.getTag().equalsIgnoreCase("remove")) {
                popupFragment.getLifecycle();
                System.out.println("f1 not null" + popupFragment.getTag());

                if (popupFragment instanceof BackPressedFragment) {
                    ((BackPressedFragment) popupFragment).onBackPressed();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
            } else if (popupFragment != null && popupFragment.getTag().equalsIgnoreCase("remove")) {
                // popBackStack is asynchronous, so these two calls queue two separate pops.
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().popBackStack();
            } else if (bigContentFragment != null) {
                System.out.println("f not null");
                bigContentFragment.getLifecycle();

                try {
                    getSupportFragmentManager().popBackStack();
                    if (bigContentFragment instanceof PurchaseEsimSuccessFragment) {
                        ((PurchaseEsimSuccessFragment) bigContentFragment).unregisterReceiver();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            block = false;
        }
    }

    @Override
    public void authError(int requestId) {
    }

    @Override
    public void responseReady(int requestId, boolean success, String message, List<Object> data) {
        // getSupportLinkID shows the help settings whatever success says.
        if (requestId == Constants.getSupportLinkID) {
            helpButtonVisibility("contactSupportSettings");

        } else if (requestId == Constants.getSupportedLanguagesId) {
            if (success) {
                refreshLanguageCurrency();
            }
        } else if (requestId == Constants.getProductPrice) {
            Log.d("message", message);
            // With a null or empty list, the stored "SIM_PRICE" is set to "0" and the price
            // constants are left as they were.
            if (data == null || data.size() == 0) {
                // No products received: reset the stored SIM price
                SharedPrefsHelper.updateSharedPrefs(LandingActivity.this, "SIM_PRICE", "0");
            } else {
                // The unchecked cast assumes every element is a Product; any other element throws
                // ClassCastException inside the loop. Ids "1" and "2" both write
                // Constants.CURRENCY, so the later of the two in list order decides it.
                for (Product product : (List<Product>) (List<?>) data) {
                    if (product.getId().equals("1")) {
                        // Handle the product with ID "1"
                        Constants.PHYSICAL_SIM_PRICE = product.getPrice().value;
                        Constants.CURRENCY = product.getPrice().currency;
                    } else if (product.getId().equals("2")) {
                        // Handle the product with ID "2"
                        Constants.ESIM_PRICE = product.getPrice().value;
                        Constants.CURRENCY = product.getPrice().currency;

                    }
                }
            }
        } else if (requestId == Constants.getPlanByIdID) {
            // Both early returns also skip the "logmsg" line at the end of the method.
            if (data == null) {
                return;
            }
            if (data.get(0) == null) {
                return;
            }
            // checkeSIMCompatibility runs first, so it reports to Adjust on every call. For
            // example, a device without eSIM and simType "1" still gets the plan popup, while
            // simType "2" on that device gets the error popup that names the device.
            if (checkeSIMCompatibility() || !SharedPrefsHelper.getStringPrefsValue(getApplicationContext(), Constants.simType).equalsIgnoreCase("2")) {
                PopupPlanFragment popupPlanFragment = new PopupPlanFragment();
                popupPlanFragment.twiceback = false;
                popupPlanFragment.dataplan = (DataPlan) data.get(0);
                addFragmentmain(popupPlanFragment, "popup", false, false);
            } else {
                PopupErrorFragment popupErrorFragment = new PopupErrorFragment();
                String error_message = getResources().getString(R.string.esim_not_supported);
                String footer_message = getResources().getString(R.string.change_device_or_sim);
                String deviceType = getResources().getString(R.string.device_type);
                Message popupMessage = new Message(deviceType + " " + HelperUtil.getDeviceName(), error_message);
                popupMessage.setFooter(footer_message);
                popupErrorFragment.setMessage(popupMessage);
                addFragmentpop(popupErrorFragment, "eSim Error", true, false);
            }
        }
        // Runs for every request id except when the plan branch returns early.
        Log.d("logmsg", message);
    }

    @Override
    public void stringReady(int requestId, boolean success, String message, String string) {
    }

    /**
     * Shows the current language code in upper case and loads the icon of each language whose iso
     * matches it, ignoring case, into language_icon. If several match, later loads replace earlier
     * ones.
     */
    public void refreshLanguageCurrency() {
        String currentLanguage = LocaleHelper.getLanguage(getApplicationContext()).toUpperCase();
        language_currency_text.setText(currentLanguage);
        for (Language language : (List<Language>) (List) OtherStore.getLanguagesList()) {
            if (currentLanguage.equalsIgnoreCase(language.getIso())) {
                Picasso.get().load(language.getIcon()).into(language_icon);
            }
        }
    }

    @Override
    public void goToLoginActivity() {
        // Starts LoginActivity 200 ms later on the looper of the calling thread. This activity is
        // not finished, so it stays behind LoginActivity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(LandingActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }, 200);
    }

    /**
     * Returns true only when the whole string parses as an int. For example, "42" gives true,
     * while "4.2", "3000000000" (beyond int range) and null give false.
     */
    public static boolean isNumeric(String string) {
        try {
            Integer.parseInt(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void refreshData() {
        // Does nothing before onCreate has created the fragment; any exception from onRefresh is
        // printed and ignored.
        if (dataFragment != null) {
            try {
                dataFragment.onRefresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showLoading() {
        // Uses VISIBLE to show the overlay and GONE, not INVISIBLE, to hide it, so the hidden
        // overlay takes no layout space.
        loadingpage.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        loadingpage.setVisibility(View.GONE);
    }

    @Override
    public void onMessageClick(int type) {
        // Only logs the clicked message type; it has no other effect.
        Log.d("clicked", type + "");
    }

    private void showAlert(String title, String message) {
        // Posts to the UI thread, so it can be called from socket or network threads.
        runOnUiThread(() -> {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Ok", null)
                    .create()
                    .show();
        });
    }

    private void showToast(String message) {
        // Posted through runOnUiThread for the same reason as showAlert.
        runOnUiThread(() -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }

    private JSONObject parseResponse(ResponseBody responseBody) {
        // Returns the parsed body, or an empty JSONObject when the body is null, cannot be read,
        // or is not valid JSON. string() consumes the body, so it can be read only once.
        if (responseBody != null) {
            try {
                return new JSONObject(responseBody.string());
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Error parsing response", e);
            }
        }
        return new JSONObject();
    }

    @Override
    public BottomMessage getBottomMessage() {
        // Gives callers the bottom message view that onCreate wired to this activity.
        return bottomMessage;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleHelper.onAttach becomes this activity's base context, so
        // resources looked up later come from that context.
        super.attachBaseContext(LocaleHelper.onAttach(base));
        Log.d("language_selected", " attachBaseContext landing activity");
    }
}
