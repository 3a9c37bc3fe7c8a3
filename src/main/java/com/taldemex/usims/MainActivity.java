/*
 * Hosts the signed-in home screen. It builds the data, SIM, user, other, notification and payment
 * stores, fires the first API requests, and receives every result through responseReady or
 * stringReady, branching on the request id. Fragments go into three containers: main_content for
 * the bottom tabs, big_content for full-screen pages and popup for overlays. A socket.io
 * connection authenticates and joins a room named after the phone number, then emits appTrigger
 * events and shows popups sent back for the latest request id. Much of the flow is steered by
 * SharedPreferences string flags and static Constants fields shared with other screens.
 */
package com.taldemex.usims;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnDeviceIdsRead;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.Object.Language;
import com.taldemex.usims.Object.Message;
import com.taldemex.usims.Object.Notification;
import com.taldemex.usims.Object.Payment;
import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.Object.Product;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.HelperUtil;
import com.taldemex.usims.helpers.LocaleHelper;
import com.taldemex.usims.helpers.NetworkUtil;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.interf.LoadingControler;
import com.taldemex.usims.listener.BottomMessageListener;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.store.NotificationStore;
import com.taldemex.usims.store.OtherStore;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;
import com.taldemex.usims.view.BottomMessage;
import com.taldemex.usims.viewmodel.NotificationViewModel;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every store is constructed with this activity as its listener, so network results, auth failures
 * and loading requests all come back here; fragments reach the container helpers through the
 * overridden addFragment methods.
 */
public class MainActivity extends BaseActivity implements ResponseListener, SimActivationFragment.ListenerToSim, LoadingControler , BottomMessageListener {
    /**
     * Used by the payment-intent fetch and payment-sheet logs; most other logs in this class use
     * literal tags.
     */
    private static final String TAG = "mainactivitysim";
    /**
     * Replaced as a whole on each successful getPayments response; it is public and static, so any
     * code in the app reads the same list, and it outlives this activity instance.
     */
    public static ArrayList<Object> payments = new ArrayList<>();
    static final  String ACTION_DOWNLOAD_SUBSCRIPTION = "download_subscription";
    /**
     * onRequestPermissionsResult reacts only to this code; the READ_PHONE_STATE request made in
     * onCreate uses PHONE_READ and so reaches no case of that switch.
     */
    public final int PHONE_ACCESS = 1000;
    final String PHONE_ACCESS_STRING = Manifest.permission.CALL_PHONE;
    public final int PHONE_READ = 2000;
    final String PHONE_ACCESS_READ = Manifest.permission.READ_PHONE_STATE;
    public final int LOCATION = 3000;
    final String LOCATION_READ = "android.permission.ACCESS_LOCATION";
    public final int LOCATION2 = 4000;
    final String LOCATION_READ2 = "android.permission.ACCESS_GPS";
    static final String LPA_DECLARED_PERMISSION = "com.taldemex.usims.permission.BROADCAST";
    /**
     * Store fields are assigned in onCreate before callInitialApis runs, because that method calls
     * simStore, userStore and paymentStore directly.
     */
    DataStore dataStore;
    FloatingActionButton helpButton;
    SimStore simStore;
    UserStore userStore;
    OtherStore otherStore;
    SettingsFragment settingsFragment;
    DataFragment dataFragment;
    /**
     * Public so other code can switch tabs; responseReady also reselects the data tab after a SIM
     * list arrives.
     */
    public BottomNavigationView bottomNavigationView;
    TextView notif_count;
    TextView language_currency_text;
    ImageView language_icon;
    ConstraintLayout currency_language;
    /**
     * Kept so onDestroy can unregister the very instance registered in onCreate;
     * ConnectivityManager matches callbacks by identity.
     */
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Reassigned on every checkeSIMCompatibility call rather than once at startup.
     */
    EuiccManager mgr;
    FirebaseAnalytics mFirebaseAnalytics;
    LanguageCurrencyFragment languageCurrencyFragment;
    ImageView settings;
    ImageView badge_back;
    /**
     * In-memory guard, set true in onCreate and cleared by the first "joined" event that passes
     * the fromActivate check, so appTrigger 4 or 5 is sent at most once per activity instance even
     * if the socket rejoins. It is separate from the preference stored under
     * Constants.shouldSend5.
     */
    boolean shouldSend5;
    NotificationViewModel notificationViewModel;
    SimActivationFragment.ListenerToSim simListener;
    ImageView notification;
    ImageView logo;
    SocketHandler socketHandler;
    NotificationStore notificationsstore;
    PaymentStore paymentStore;
    /**
     * Built in onCreate because the payment sheet registers for activity results, which the
     * platform only allows before the activity is started.
     */
    private PaymentSheet paymentSheet;
    BottomMessage bottomMessage;
    /**
     * Full-screen overlay shown during startup and hidden by hideLoading, which responseReady
     * calls for SIM lists and the plan-by-id branch shown at the end.
     */
    public RelativeLayout loadingpage;
    GooglePayPaymentMethodLauncher googlePayLauncher;
    /**
     * Filled from the payment-sheet response immediately before presentPaymentSheet reads it, so
     * that response must arrive first.
     */
    PaymentSheet.CustomerConfiguration customerConfig;
    /**
     * Written by the payment-sheet response and by fetchPaymentIntent; the latter runs on an
     * OkHttp worker thread.
     */
    private String paymentIntentClientSecret;
    Network network;

    /**
     * Builds the screen in a fixed order: payment sheet and socket, then stores and their first
     * requests, analytics, views, listeners and finally the network callback. Each call that may
     * throw sits in its own try block so one failing SDK does not stop the rest of the setup.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display awake for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FirebaseNotificationService firebaseNotificationService = new FirebaseNotificationService();
        // The sheet's outcome is delivered to onPaymentSheetResult.
        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);
        shouldSend5 = true;
        socketHandler = SocketHandler.getInstance();
        // Closes any earlier socket and reconnects 500 ms later, so the socket handlers run after
        // onCreate has already returned.
        setSocketConnection();
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        // Read later by the plan-by-id branch of responseReady to decide whether to emit
        // appTrigger 7.
        SharedPrefsHelper.updateSharedPrefs(this, Constants.shouldSendTrigger,"true");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // Each store takes the activity twice, as listener and as context; replies come back to
        // responseReady or stringReady carrying the request id used here.
        simStore = new SimStore(this, this);
        userStore = new UserStore(this,this);
        dataStore = new DataStore(this,this);
        otherStore = new OtherStore(this,this);

        try{
            // Failures while building or calling either store are caught here, so a broken
            // notification or payment request leaves the rest of onCreate running; results arrive
            // under getNotifications and getPayments.
            notificationsstore = new NotificationStore(this,this);
            notificationsstore.getNotifications(Constants.getNotifications,true,12,0);
            paymentStore = new PaymentStore(this,this);
            paymentStore.getPayments(Constants.getPayments,true,12,0);
        }catch (Exception e){
            e.printStackTrace();
        }

        userStore.setPhoneBrand(Constants.setPhoneBrandID,this);
        // Placed after the stores are built because it calls simStore, paymentStore and userStore.
        callInitialApis();

        try{
            // Identifies the current user by id and records the main screen with an empty info
            // map; any exception, including one from reading the current user, is caught and
            // logged.
            SeldeVelClass seldeVelClass = new SeldeVelClass();
            seldeVelClass.getInstance(getApplicationContext());
            seldeVelClass.identifyUser(getApplicationContext(), UserStore.getCurrentUser().getId());
            HashMap<String, String> infoMap = new HashMap<>();
            seldeVelClass.trackScreen(getApplicationContext(),Constants.SELDEVEL_MAIN_SCREEN,infoMap);

        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // Both Adjust calls are wrapped so an exception from the SDK cannot abort onCreate.
            Log.d("adjustId", Adjust.getAdid());
            Adjust.getGoogleAdId(this, new OnDeviceIdsRead() {
                @Override
                public void onGoogleAdIdRead(String s) {
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            // Logs three Firebase Analytics events: changeUser with the user's phone, login with
            // method "phone", and a purchase event whose parameters are the constants written
            // here.
            Bundle bundle = new Bundle();
            bundle.putString("externalUserId",UserStore.getCurrentUser().getPhone());
            mFirebaseAnalytics.logEvent("changeUser",bundle);
            Log.d("firebaseevent", "we are here !");
            Bundle loginParams = new Bundle();
            loginParams.putString("method", "phone");
            mFirebaseAnalytics.logEvent("login", loginParams);
            Bundle purchaseParams = new Bundle();
            purchaseParams.putString("transaction_id", "T12345");
            purchaseParams.putString("affiliation", "Google Store");
            purchaseParams.putString("currency", "USD");
            purchaseParams.putDouble("value", 10.0);
            mFirebaseAnalytics.logEvent("purchase", purchaseParams);
        }catch (Exception e){
            e.printStackTrace();
        }

        language_currency_text = findViewById(R.id.language_currency_text);
        // Shows the current locale language in upper case; refreshLanguageCurrency rewrites it and
        // sets the flag icon once the language list arrives.
        language_currency_text.setText(LocaleHelper.getLanguage(getApplicationContext()).toUpperCase());
        language_icon = findViewById(R.id.language_icon);
        currency_language = findViewById(R.id.currency_language);
        currency_language.setVisibility(View.VISIBLE);
        currency_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CountryCurrencyListFragment countryCurrencyListFragment = new CountryCurrencyListFragment();
                // Opens the list in language mode in the popup container and puts it on the back
                // stack, so back closes it.
                countryCurrencyListFragment.currencyOrLanguage = "Language";
                addFragmentpop(countryCurrencyListFragment, "popup", true, false);
            }
        });

        bottomMessage = findViewById(R.id.bottommessage);
        // Clicks on the bottom message are delivered to onMessageClick.
        bottomMessage.setListener(this);

        helpButton = findViewById(R.id.helpButton);

        loadingpage = findViewById(R.id.loadingpage);

        // Stays visible until a hideLoading call comes back from one of the store responses.
        showLoading();

        SharedPrefsHelper.updateSharedPrefs(this, "fromLandingScreen", "Main");
        // A pending eSIM leads responseReady to show an install popup or the success page. The two
        // price requests use product ids 1 and 2, which responseReady maps to the physical SIM and
        // eSIM prices.
        simStore.getPendingeSIM(Constants.getPendingeSIMID);
        simStore.getProductPrice(Constants.getProductPrice, 1);
        simStore.getProductPrice(Constants.getProductPrice, 2);

        // Without READ_PHONE_STATE it only asks for the permission; with it, on API 28 and above,
        // active subscriptions are logged.
        if (ActivityCompat.checkSelfPermission(MainActivity.this, PHONE_ACCESS_READ) != PackageManager.PERMISSION_GRANTED) {

            checkPermission(PHONE_ACCESS_READ, PHONE_READ);

            Log.w("mainactivitysim","getActiveSubscriptionId nop");

        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    final SubscriptionManager ssm = SubscriptionManager.from(MainActivity.this.getApplicationContext().getApplicationContext());
                    // The loop only logs; the surrounding catch absorbs a null list or a
                    // SecurityException from the subscription queries.
                    final List<SubscriptionInfo> subInfoList = ssm.getAccessibleSubscriptionInfoList();

                    final List<SubscriptionInfo> activeSubscriptions = ssm.getActiveSubscriptionInfoList();
                    int maxActiveSubscriptions = ssm.getActiveSubscriptionInfoCountMax();
                    for (SubscriptionInfo subInfo : activeSubscriptions) {
                        Log.w("mainactivitysim", "getActiveSubscriptionId " + subInfo.getNumber());
                        Log.w("mainactivitysim", "getActiveSubscriptionIdMAX " + maxActiveSubscriptions);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        userStore.checkWsse();

        try {
            // The push token arrives asynchronously and is forwarded to the notification store;
            // getResult throws when the task failed, which the inner catch absorbs.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isComplete()) {
                        try {
                            String token = task.getResult();
                            notificationsstore.setFirebaseToken(Constants.setFirebaseToken, token);
                            Log.d("newfirebasetoken", token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        dataFragment = new DataFragment();
        Bundle bundle = new Bundle();
        // The fragment argument and the isUserLoggedIn preference both say true; the plan-by-id
        // branch of responseReady reads the preference.
        bundle.putBoolean("isUserLoggedIn", true);

        SharedPrefsHelper.updateSharedPrefs(getApplicationContext(), "isUserLoggedIn", "true");
        dataFragment.setArguments(bundle);
        settingsFragment = new SettingsFragment();
        // The support link reply makes responseReady refresh the help button, and the language
        // list reply triggers refreshLanguageCurrency.
        otherStore.getSupportLink(Constants.getSupportLinkID);
        otherStore.getSupportWhatsappNumber(Constants.getSupportWhatsappNumberID);
        otherStore.getLanguages(Constants.getSupportedLanguagesId, false);

        // A plan id stored under openbundle is handled once: sendOtherTrigger is set to "false" so
        // the socket join skips appTrigger 4 and 5, the key is cleared, and the plan is fetched so
        // responseReady can open its popup. With no stored plan, sendOtherTrigger is "true".
        String planId  = SharedPrefsHelper.getStringPrefsValue(MainActivity.this,Constants.openbundle);
        if(!planId.equals("")){
            SharedPrefsHelper.updateSharedPrefs(MainActivity.this, Constants.sendOtherTrigger, "false");
            SharedPrefsHelper.updateSharedPrefs(MainActivity.this,Constants.openbundle,"");
            SharedPrefsHelper.updateSharedPrefs(this, Constants.shouldSendTrigger,"true");
            dataStore.getPlanById(Constants.getPlanByIdID,planId);
        }else{

            SharedPrefsHelper.updateSharedPrefs(MainActivity.this,Constants.sendOtherTrigger,"true");

        }
        dataFragment.setTitle("Data Fragment");
        settingsFragment.setTitle("Settings Fragment");

        // Adds the data tab right away; addFragment skips fragments already added, so selecting
        // the data tab below does not add it twice.
        addFragment(dataFragment, "Data Fragment", false, false);

        SharedPrefsHelper.getStringPrefsValue(MainActivity.this,"carrier_package");
        SharedPrefsHelper.getStringPrefsValue(MainActivity.this,"carrier_name");

        notif_count = findViewById(R.id.notif_count);
        badge_back = findViewById(R.id.badge_back);
        // The view with id language_title acts as the notification bell and opens the notification
        // list full screen.
        notification = findViewById(R.id.language_title);
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationFragment notificationfragment = new NotificationFragment();
                addFragmentmain(notificationfragment, "Notification", true, true);
            }
        });

        // Each count posted to the view model goes to setNotifCount, which hides the badge for 0.
        notificationViewModel = new ViewModelProvider(this).get(NotificationViewModel.class);
        notificationViewModel.getCount().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                setNotifCount(count+"");
            }
        });
        logo = findViewById(R.id.logo);

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        // A null tint keeps each icon's own colors; the selected state is shown by swapping
        // drawables in the listener.
        bottomNavigationView.setItemIconTintList(null);
        BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // For each tab the icons are reset, the selected red icon is set (the SIM tab has
                // none), the fragment is swapped and the help button follows that tab's preference
                // key. Data and settings reuse one instance each, while the SIM tab gets a new
                // SimFragment every time.
                switch (item.getItemId()) {
                    case R.id.data_fragment:
                        refreshBottomNavigation();
                        item.setIcon(getResources().getDrawable(R.drawable.all_inbox_selected_red));
                        addFragment(dataFragment, "Data Fragment", false, false);
                        helpButtonVisibility("contactSupportData");
                        return true;

                    case R.id.settings_fragment:
                        refreshBottomNavigation();
                        item.setIcon(getResources().getDrawable(R.drawable.settings2_selected_red));
                        addFragment(settingsFragment, "Settings", false, false);
                        helpButtonVisibility("contactSupportSettings");
                        return true;

                    case R.id.sim_fragment:
                        refreshBottomNavigation();
                        addFragment(new SimFragment(), "Sim Fragment", false, false);
                        helpButtonVisibility("contactSupportSim");
                        return true;
                }
                return false;
            }

        };
        userStore.getUserIP(Constants.getUserIPID);

        bottomNavigationView.setOnNavigationItemSelectedListener(navigationItemSelectedListener);
        // Selecting the data tab runs the listener above, which sets its red icon and help button
        // state.
        bottomNavigationView.setSelectedItemId(R.id.data_fragment);
        Log.d("networkipaddress", NetworkUtil.getIPAddress(true));
        // Updates the static Constants.isNetworkConnected flag shared with other classes; these
        // callbacks run on a ConnectivityManager thread, not the main thread.
        connectivityManager.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {

                Constants.isNetworkConnected = true;

                TelephonyManager telephonyManager = (TelephonyManager) MainActivity.this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            }

            @Override
            public void onLost(Network network) {
                Constants.isNetworkConnected = false;
                Log.d("isConnected", "false");
            }
        });

        // Initialised with the built-in publishable key; the payment-sheet response re-initialises
        // it with the key it returns before each sheet is shown.
        PaymentConfiguration.init(this,
                 Constants.publishableKey);

        try{
            // Adjust's resume hook is called once here, at creation, and not from onResume.
            Adjust.onResume();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the help button when the preference stored under key holds a value, and sets its click
     * action whether or not it is visible. The click asks the socket for a support popup and opens
     * the support chat page full screen.
     */
    public void helpButtonVisibility(String key){
        String contactSupport = SharedPrefsHelper.getStringPrefsValue(MainActivity.this, key);
        Log.d("keyselected",key);
        Log.d("keyselected",contactSupport);
        try{
            // An empty value and the literal text "null" both hide the button, in any letter case.
            if(contactSupport.equalsIgnoreCase("") || contactSupport.equalsIgnoreCase("null")){
                helpButton.setVisibility(View.GONE);
            }else{
                helpButton.setVisibility(View.VISIBLE);
            }


            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {


                        // The trigger is sent only over a live connection; the chat page opens
                        // either way.
                        if(SocketHandler.getInstance().getSocket() != null) {
                            if(SocketHandler.getInstance().getSocket().connected()) {

                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(MainActivity.this.getApplicationContext(), Constants.userPhoneNumber));
                                    obj.put("appTrigger", "1");
                                    // The new 32-character id is saved as popupId before emitting,
                                    // so the popupdata handler shows only the reply to this latest
                                    // request; any newer trigger overwrites it.
                                    String requestId = UserStore.getRandomString(32);
                                    SharedPrefsHelper.updateSharedPrefs(MainActivity.this.getApplicationContext(),Constants.popupId,requestId);
                                    obj.put("requestid", requestId);
                                    SocketHandler.getInstance().getSocket().emit("appTrigger", obj);
                                    Log.d("Websocket", "emitting appTrigger 1 engati from settings");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        try {
                            WebviewFragment webviewFragment = new WebviewFragment();
                            webviewFragment.setTitle("Engati");
                            String phoneNumber = SharedPrefsHelper.getStringPrefsValue(MainActivity.this.getApplicationContext(),Constants.userPhoneNumber);
                            // The user's phone number from preferences is inserted into the chat
                            // URL's data attributes.
                            String chatUrl = "https://app.engati.com/static/standalone/standalone.html?bot_key=YOUR_ENGATI_BOT_KEY&data_attrs={phone="+phoneNumber+"}";

                            webviewFragment.setUrl(chatUrl);
                            MainActivity.this.addFragmentmain(webviewFragment, "FAQ", true, true);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The three receivers listen only while the activity is resumed; they must stay paired with
     * the unregister calls in onPause, since unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(myReceiver,new IntentFilter("FBR-IMAGE"));
        registerReceiver(myEngatiReceiver,new IntentFilter("Engati-Data-Purchase"));
        registerReceiver(eSimRefreshReceiver,new IntentFilter(Constants.freshSimRefresh));

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(myReceiver);
        unregisterReceiver(myEngatiReceiver);
        unregisterReceiver(eSimRefreshReceiver);
    }

    /**
     * Any "FBR-IMAGE" broadcast refreshes the data tab.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            try{
                Log.d("actiontodo","update my UI");
                Log.d("actiontodo", intent.toString());

            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                dataFragment.onRefresh();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * The "url" extra is treated as a plan id; a non-empty id fetches the plan so responseReady
     * opens its popup, and a missing extra throws inside the try and is logged.
     */
    public BroadcastReceiver myEngatiReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            try{
                String planId = intent.getStringExtra("url");

                if(!planId.equals("")){
                    dataStore.getPlanById(Constants.getPlanByIdID,planId);
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * Waits 5000 ms and then asks again for a pending eSIM; the Handler is bound to the main
     * looper because onReceive runs there. refreshSim sends this broadcast.
     */
    public BroadcastReceiver eSimRefreshReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            try{
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        simStore.getPendingeSIM(Constants.getPendingeSIMID);
                    }
                },5000);

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };


    /**
     * Resets the data and settings icons to their plain drawables; callers then set the selected
     * one.
     */
    public void refreshBottomNavigation() {
        Menu menu = bottomNavigationView.getMenu();
        menu.findItem(R.id.data_fragment).setIcon(R.drawable.all_inbox);
        menu.findItem(R.id.settings_fragment).setIcon(R.drawable.settings2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Uses the default slide-in and slide-out animations.
     */
    @Override
    public void addFragmentpop(Fragment fragment, String tag, boolean addToBackStack, boolean animate) {
        addFragmentpop(fragment, tag, addToBackStack, animate, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    /**
     * Replaces whatever is in the popup container. A fragment that is already added is skipped,
     * and with animate the enter and pop-exit animations are applied while exit and pop-enter stay
     * 0. The back stack entry is named by tag, and commit runs asynchronously; failures such as
     * state loss are only logged.
     */
    @Override
    public void addFragmentpop(Fragment fragment, String tag, boolean addToBackStack, boolean animate, int enter, int exit) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            if (!fragmentManager.isDestroyed()) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if(!fragment.isAdded()){
                if (animate) {
                    fragmentTransaction.setCustomAnimations(enter, 0, 0, exit);
                }
                fragmentTransaction.replace(R.id.popup, fragment, tag);
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(tag);
                }
                fragmentTransaction.commit();
            }}
        } catch (Exception e) {
            Log.d("TAG1", "addFragmentpop catch " + e);
        }


    }

    @Override
    public void addFragmentmain(Fragment fragment, String tag, boolean addToBackStack, boolean animate) {
        addFragmentmain(fragment, tag, addToBackStack, animate, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    /**
     * Same rules as addFragmentpop but targets big_content, the full-screen container used for
     * pages such as notifications, the chat page and eSIM purchase results.
     */
    @Override
    public void addFragmentmain(Fragment fragment, String tag, boolean addToBackStack, boolean animate, int enter, int exit) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            if (!fragmentManager.isDestroyed()) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if(!fragment.isAdded()){
                if (animate) {
                    fragmentTransaction.setCustomAnimations(enter, 0, 0, exit);
                }
                fragmentTransaction.replace(R.id.big_content, fragment, tag);
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(tag);
                }
                    if (fragment.isAdded()) {
                        return;
                    }
                fragmentTransaction.commit();}
              }
        } catch (Exception e) {
            Log.d("TAG1", "addFragmentmain catch " + e);
        }
    }

    @Override
    public void addFragment(Fragment fragment, String tag, boolean addToBackStack, boolean animate) {
        addFragment(fragment, tag, addToBackStack, animate, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    /**
     * Targets main_content, which holds the bottom-navigation tabs, and commits synchronously with
     * commitNow so the tab is in place when the call returns. commitNow rejects transactions added
     * to the back stack by throwing IllegalStateException, which the catch logs; every caller in
     * this class passes false.
     */
    @Override
    public void addFragment(Fragment fragment, String tag, boolean addToBackStack, boolean animate, int enter, int exit) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (!fragmentManager.isDestroyed()) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if(!fragment.isAdded()){
                if (animate) {
                    fragmentTransaction.setCustomAnimations(enter, 0, 0, exit);

                }
                fragmentTransaction.replace(R.id.main_content, fragment, tag);
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(null);
                }
                    fragmentTransaction.commitNow();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings menu item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every result, whatever its request code, is passed to the fragment currently in big_content;
     * when none is there, the null call throws and is logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.big_content);
        Log.d("paymentSuccess","started");
        Log.d("requestcodes",""+requestCode+" "+resultCode+" "+data);
        if(requestCode == 1236){
            try{
                fragment = getSupportFragmentManager().findFragmentById(R.id.big_content);
                fragment.onActivityResult(requestCode,resultCode,data);
            }catch( Exception e){
                e.printStackTrace();
            }


        }
        else {
            try{
                fragment = getSupportFragmentManager().findFragmentById(R.id.big_content);
                fragment.onActivityResult(requestCode,resultCode,data);
            }catch( Exception e){
                e.printStackTrace();
            }
        }


    }

    /**
     * Only PHONE_ACCESS results are handled: an empty or denied result shows a toast, and a grant
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PHONE_ACCESS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Nothing to do when the permission was granted.

                } else {

                    Toast.makeText(MainActivity.this, "Location Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Returns the stored language or "EN". An empty preference writes "EN" first, so later calls
     * read it back; a stored "FR" returns "FR" unchanged.
     */
    public String retrieveAppLanguage() {
        String language_used = "EN";
        String storedLanguage = SharedPrefsHelper.getStringPrefsValue(MainActivity.this, "language_used");
        if (!storedLanguage.equals("")) {
            language_used = storedLanguage;
        } else {
            SharedPrefsHelper.updateSharedPrefs(MainActivity.this, "language_used", language_used);
        }


        return language_used;
    }

    /**
     * Stores the language code and its icon; the LocaleHelper locale is not changed here.
     */
    public void setAppLanguage(String language_used, String icon) {
        SharedPrefsHelper.updateSharedPrefs(MainActivity.this, "language_used", language_used);
        SharedPrefsHelper.updateSharedPrefs(MainActivity.this, "language_used_icon", icon);
    }

    /**
     * Asks only when the permission is denied; the answer comes to onRequestPermissionsResult with
     * the given requestCode.
     */
    public void checkPermission(String permission, int requestCode) {
        // Checking if permission is not granted
        if (ContextCompat.checkSelfPermission(MainActivity.this, permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[] { permission }, requestCode);
        }
    }

    /**
     * Re-entry guard for onBackPressed, set on entry and cleared at its end.
     */
    boolean block = false;

    /**
     * Back goes first to a popup, then to a full-screen page; super.onBackPressed is never called,
     * so back on a plain tab does nothing. A popup with a tag other than "remove" handles back
     * itself if it is a BackPressedFragment, otherwise one back stack entry is popped. Tag
     * "remove" pops two entries. A full-screen page pops one entry, and a
     * PurchaseEsimSuccessFragment also unregisters its receiver.
     */
    @Override
    public void onBackPressed() {
        Fragment bigContentFragment =getSupportFragmentManager().findFragmentById(R.id.big_content);
        Fragment popupFragment = getSupportFragmentManager().findFragmentById(R.id.popup);
        if(!block) {
            block = true;
            if (popupFragment != null && !popupFragment.getTag().equalsIgnoreCase("remove")) {
                System.out.println("f1 not null"+popupFragment.getTag());
                    if (popupFragment instanceof BackPressedFragment) {
                        ((BackPressedFragment) popupFragment).onBackPressed();
                    }
                else {
                    getSupportFragmentManager().popBackStack();

                }
            }else if(popupFragment != null && popupFragment.getTag().equalsIgnoreCase("remove")) {
                getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
            }else if (bigContentFragment != null){
                System.out.println("f not null");
                try{
                    getSupportFragmentManager().popBackStack();
                    if(bigContentFragment instanceof PurchaseEsimSuccessFragment){
                        ((PurchaseEsimSuccessFragment)bigContentFragment).unregisterReceiver();
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            block = false;
        }


    }

    /*Payment Sheet*/
    private void presentPaymentSheet(String paymentIntentClientSecret) {

        // Builds a production Google Pay setup for US and USD, uses the customer from the last
        // payment-sheet response, allows delayed payment methods and presents the given intent
        // secret; exceptions are logged.
        try {
            final PaymentSheet.GooglePayConfiguration googlePayConfiguration =
                    new PaymentSheet.GooglePayConfiguration(PaymentSheet.GooglePayConfiguration.Environment.Production, "US", "USD");
            PaymentSheet.Configuration configuration = new PaymentSheet.Configuration.Builder("Example, Inc.")
                    .googlePay(googlePayConfiguration)
                    .customer(customerConfig)
                    .allowsDelayedPaymentMethods(true)
                    .build();
            paymentSheet.presentWithPaymentIntent(paymentIntentClientSecret, configuration);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dispatches every store result by request id; unknown ids only reach the final log. Most
     * branches check success or a non-empty result before casting elements to the type that
     * request returns.
     */
    @Override
    public void responseReady(int requestId, boolean success, String message, List<Object> result) {
        if(requestId == Constants.getNotifications){
            if(success) {
                // The shared notification list is cleared and refilled, so it mirrors the latest
                // response.
                NotificationViewModel.getNotificationList().getValue().clear();
                for (Notification notification : (List<Notification>) (List) result) {
                    NotificationViewModel.getNotificationList().getValue().add(notification);
                }
            }
        }else if(requestId == Constants.getPayments){

            if(success) {
                payments.clear();
                for (Payment payment : (List<Payment>) (List) result) {
                    payments.add(payment);
                }
            }

        }else if(requestId == Constants.getSupportLinkID){
            // The help button follows the selected tab; any tab other than data, the SIM tab
            // included, uses the settings key.
            if(bottomNavigationView.getSelectedItemId() == R.id.data_fragment){
                helpButtonVisibility("contactSupportData");
            }else{
                helpButtonVisibility("contactSupportSettings");
            }
        }else if(requestId == Constants.getSupportedLanguagesId){
            refreshLanguageCurrency();
        }else if(requestId == Constants.getPaymentSheetID){
            // The customer id and ephemeral key become the sheet's customer, the publishable key
            // is re-initialised and the sheet is shown; the purchase event is sent when the sheet
            // opens, before the payment completes.
            if(success && result != null && result.size() > 0) {

                PaymentSheetResponse paymentSheetResponse = (PaymentSheetResponse) result.get(0);
                customerConfig = new PaymentSheet.CustomerConfiguration(
                        paymentSheetResponse.getCustomerId(),
                        paymentSheetResponse.getEphemeralKey());
                Log.d("paymentsheet","ephemeral key received");
                paymentIntentClientSecret = paymentSheetResponse.getPaymentIntent();

                PaymentConfiguration.init(getApplicationContext(),paymentSheetResponse.getPublishableKey());
                presentPaymentSheet(paymentIntentClientSecret);

                userStore.sendAppsFlyerLogEvent(getApplicationContext(), Constants.af_purchase,"");

            }
        }else if (requestId == Constants.getPendingeSIMID){

            // Only the first pending eSIM is used and it is saved under Constants.Esim. A
            // non-promo SIM gets a warning popup with an Install button, and a promo SIM opens the
            // success page directly.
            if (result != null) {
                Log.d("result", "getlocked sim not null");
                if (result.size() > 0) {
                    Log.d("result", "getlocked sim size present");
                    Esim sim = (Esim) result.get(0);
                    Log.d("result", "getlocked sim sim " + sim.getIccid());
                    Log.d("result", "getlocked sim is promo " + sim.getPromo());
                    try {
                        SharedPrefsHelper.updateObjectValue(this, Constants.Esim, sim);

                        PopupBasicFragment popupBasicFragment = new PopupBasicFragment();
                        if (sim.getPromo() == false) {
                            popupBasicFragment.initializeView(1, getResources().getString(R.string.warning),
                                    "", getResources().getString(R.string.pending_installation_esim), "",
                                    getResources().getString(R.string.Install), null, sim);
                            addFragmentpop(popupBasicFragment, "eSim Download", true, false);
                        } else {
                            try {
                                SharedPrefsHelper.updateObjectValue(this.getApplicationContext(), Constants.Esim, sim);
                                PurchaseEsimSuccessFragment newPurchaseEsimSuccess = new PurchaseEsimSuccessFragment();
                                newPurchaseEsimSuccess.setEsim(sim);
                                addFragmentmain(newPurchaseEsimSuccess, "purchase_status", true, false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }else if(requestId == 11111){
            if (result != null && result.size() > 0) {
                for (Object o : result) {
                    try {
                            String simType = (String) o;
                            SharedPrefsHelper.updateSharedPrefs(this.getApplicationContext(), Constants.simType, simType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }else if(requestId == Constants.getSimsID){
            // Same last-wins rule for simCode, then the data tab is reselected; an empty or null
            // result clears simCode. Loading is hidden in every case.
            if (result != null && result.size() != 0) {
                for (Object o : result) {
                    try {
                            String simCode = (String) o;
                            SharedPrefsHelper.updateSharedPrefs(this.getApplicationContext(), Constants.simCode, simCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bottomNavigationView.setSelectedItemId(R.id.data_fragment);
            } else {
                    SharedPrefsHelper.updateSharedPrefs(this.getApplicationContext(), Constants.simCode, "");

            }
            hideLoading();
        }else if(requestId == Constants.getProductPrice){
            // Product "1" sets the physical SIM price and "2" the eSIM price; both write CURRENCY,
            // so the product handled last decides it. onCreate asks for each id separately, so
            // this branch runs once per reply. An empty reply stores "0" under SIM_PRICE.
            Log.d("message",message);
            if (result != null && result.size() != 0) {
                for (Product product : (List<Product>) (List) result) {
                    if(product.getId().equals("1")) {
                        Constants.PHYSICAL_SIM_PRICE = product.getPrice().value;
                        Constants.CURRENCY = product.getPrice().currency;
                    }else if(product.getId().equals("2")) {
                        Constants.ESIM_PRICE = product.getPrice().value;
                        Constants.CURRENCY = product.getPrice().currency;
                    }
                }
            } else {
                    SharedPrefsHelper.updateSharedPrefs(this, "SIM_PRICE", "0");
            }
        }else if(requestId == Constants.getPlanByIdID){
            // A null result or null first element returns early without hiding the loading
            // overlay.
            if(result == null)
                return;
            if(result.get(0) == null)
                return;

            // Taken when the device has no usable eSIM and the stored SIM type is "2" or empty.
            // Example: an API 27 device with simType "" emits appTrigger 7 with the plan's country
            // ISO; the plan popup opens here only when isUserLoggedIn reads "false", while
            // onCreate writes "true".
            if(!checkeSIMCompatibility() && (SharedPrefsHelper.getStringPrefsValue(getApplicationContext(),Constants.simType).equalsIgnoreCase("2") || SharedPrefsHelper.getStringPrefsValue(getApplicationContext(),Constants.simType).equalsIgnoreCase("")) ){
                if(SocketHandler.getInstance().getSocket().connected()) {

                    try {
                        SharedPrefsHelper.updateSharedPrefs(this,Constants.shouldSendTrigger,"true");
                        JSONObject obj = new JSONObject();
                        obj.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(MainActivity.this, Constants.userPhoneNumber));
                        obj.put("appTrigger", "7");
                        String popupRequestId = UserStore.getRandomString(32);
                        SharedPrefsHelper.updateSharedPrefs(getApplicationContext(),Constants.popupId,popupRequestId);
                        obj.put("requestid", popupRequestId);
                        obj.put("bundlePurchaseCountry", ((DataPlan)result.get(0)).getIso());
                        Log.d("Websocket", "emitting appTrigger 7 active data fragment");
                        SocketHandler.getInstance().getSocket().emit("appTrigger", obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(SharedPrefsHelper.getStringPrefsValue(MainActivity.this,"isUserLoggedIn").equalsIgnoreCase("false")) {
                    try {
                        PopupPlanFragment popupPlanFragment = new PopupPlanFragment();
                        popupPlanFragment.twiceback = false;
                        popupPlanFragment.dataplan = (DataPlan)result.get(0);
                        addFragmentmain(popupPlanFragment, "popup", false, false);

                    } catch (Exception e) {
                        Log.d("TAG", "Exception " + e);
                    }
                }
            }else {
                if(SharedPrefsHelper.getStringPrefsValue(getApplicationContext(),"isUserLoggedIn").equalsIgnoreCase("true")) {
                    if (SocketHandler.getInstance().getSocket().connected()) {
                        if (SharedPrefsHelper.getStringPrefsValue(MainActivity.this, Constants.shouldSendTrigger).equalsIgnoreCase("true")) {
                            try {
                                SharedPrefsHelper.updateSharedPrefs(this,Constants.shouldSendTrigger,"true");
                                JSONObject obj = new JSONObject();
                                obj.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(MainActivity.this, Constants.userPhoneNumber));

                                obj.put("appTrigger", "7");
                                String popupRequestId = UserStore.getRandomString(32);
                                SharedPrefsHelper.updateSharedPrefs(getApplicationContext(),Constants.popupId,popupRequestId);
                                obj.put("requestid", popupRequestId);
                                obj.put("bundlePurchaseCountry", ((DataPlan)result.get(0)).getIso());

                                Log.d("Websocket", "emitting appTrigger 7 active data fragment");
                                SocketHandler.getInstance().getSocket().emit("appTrigger", obj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
                if(SharedPrefsHelper.getStringPrefsValue(MainActivity.this,Constants.shouldSendTrigger).equalsIgnoreCase("false")) {
                    SharedPrefsHelper.updateSharedPrefs(MainActivity.this, Constants.shouldSendTrigger, "true");

                }
                PopupPlanFragment popupPlanFragment = new PopupPlanFragment();
                popupPlanFragment.twiceback = false;
                popupPlanFragment.dataplan = (DataPlan)result.get(0);
                addFragmentmain(popupPlanFragment, "popup", false, false);
                hideLoading();

            }
        }else if(requestId == Constants.getfreeEsimID){
            if (result != null) {
                Log.d("result1", "getfreeEsimID sim not null "+result);
                if (result.size() > 0) {
                    Log.d("result1", "getfreeEsimID sim size present");
                    Esim sim = (Esim) result.get(0);
                    Log.d("result1", "getfreeEsimID sim sim " + sim.getIccid());
                    try {

                        SharedPrefsHelper.updateObjectValue(this, Constants.Esim, sim);
                        PurchaseEsimSuccessFragment newPurchaseEsimSuccess = new PurchaseEsimSuccessFragment();
                        newPurchaseEsimSuccess.setEsim(sim);
                        addFragmentmain(newPurchaseEsimSuccess,"purchase_status",true,false);

                    } catch (Exception e) {
                        Log.d("result1", "catch  "+e);
                    }
                }
            }
        }else if(requestId == Constants.purchaseESimStatusID){
            try {

                if(success && result != null && result.size() > 0){
                    Esim sim = (Esim) result.get(0);
                    PurchaseEsimSuccessFragment newPurchaseEsimSuccess = new PurchaseEsimSuccessFragment();
                    newPurchaseEsimSuccess.setEsim(sim);
                    addFragmentmain(newPurchaseEsimSuccess,"purchase_status",true,false);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(requestId == Constants.activateESimID){
            if (success){
                SharedPrefsHelper.updateSharedPrefs(this.getApplicationContext(), Constants.Esim_installation_status, "3");
                refreshUi();
            }
            else{
                if(message.equalsIgnoreCase("Nothing to activate")){
                    SharedPrefsHelper.updateSharedPrefs(this.getApplicationContext(), Constants.Esim_installation_status, "3");
                }
            }
        }

        Log.d("logmsg",message);
    }

    /**
     * A numeric notification count updates the view model, whose observer also calls
     * setNotifCount; non-numeric text is ignored by setNotifCount.
     */
    @Override
    public void stringReady(int requestId, boolean success, String message, String result) {


        if(requestId == Constants.getCountNotifications) {
            Log.d("countnotification", result + " heh");
            if (success) {
                if (isNumeric(result)) {
                    NotificationViewModel.setCount(Integer.parseInt(result));
                }
                setNotifCount(result);
            }
        }



    }

    @Override
    public void showLoading() {
        loadingpage.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        loadingpage.setVisibility(View.GONE);
    }

    /**
     * whichType is only logged; the action depends on the bottom message status. In ESIM_INSTALL
     * state the message is hidden; then, if the status still reads ESIM_INSTALL, an incompatible
     * device gets an error popup titled with its device name, otherwise the message's extra object
     * is cast to Esim and the success page opens. A failed cast shows a toast.
     */
    @Override
    public void onMessageClick(int whichType) {
        Log.d("clicked",""+whichType);
        try {
            if(getBottomMessage().getStatus() == BottomMessage.ESIM_INSTALL){

                getBottomMessage().hide();

            }

            if(getBottomMessage().getStatus() == BottomMessage.ESIM_INSTALL){

                if (!checkeSIMCompatibility()) {
                    PopupErrorFragment popupErrorFragment = new PopupErrorFragment();
                    String error_message = getResources().getString(R.string.esim_not_supported);
                    String footer_message = getResources().getString(R.string.change_device_or_sim);
                    String errorTitle = getResources().getString(R.string.device_type)+" "+HelperUtil.getDeviceName();
                    Message message = new Message(errorTitle,error_message);
                    message.setFooter(footer_message);
                    popupErrorFragment.setMessage(message);
                    addFragmentpop(popupErrorFragment, "eSim Error", true, false);
                }else {
                    try {
                        Esim sim = (Esim) getBottomMessage().getExtra_obj();
                        PurchaseEsimSuccessFragment newPurchaseEsimSuccess = new PurchaseEsimSuccessFragment();
                        newPurchaseEsimSuccess.setEsim(sim);
                        addFragmentmain(newPurchaseEsimSuccess,"purchase_status",true,false);
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_SHORT).show();
                    }

                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * On API 28 and above it returns EuiccManager.isEnabled; below that, or on any exception such
     * as a missing service, it returns false. Each call also sends an Adjust event carrying the
     * result, so every caller adds a tracking event.
     */
    public boolean checkeSIMCompatibility() {
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mgr = (EuiccManager) getSystemService(EUICC_SERVICE);
                boolean result = mgr.isEnabled();

                AdjustEvent adjustEvent = new AdjustEvent("1jgtie");
                adjustEvent.addCallbackParameter("compatible",result ? "true":"false");
                Adjust.trackEvent(adjustEvent);
                return result;
            }else {
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
            return  false;
        }

    }

    /**
     * Posts to the UI thread so it can be called from OkHttp callback threads.
     */
    private void showAlert(String title, String message) {
        runOnUiThread(() -> {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Ok", null)
                    .create();
            dialog.show();
        });
    }

    private void showToast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Posts a fixed JSON cart to server_url plus "create-payment-intent" and stores the returned
     * clientSecret. Callbacks run on an OkHttp worker thread, so errors go through showAlert, and
     * a missing key stores "" through optString.
     */
    private void fetchPaymentIntent() {
        final String shoppingCartContent = "{\"items\": [ {\"id\":\"xl-tshirt\"}]}";

        final RequestBody requestBody = RequestBody.create(
                shoppingCartContent,
                MediaType.get("application/json; charset=utf-8")
        );

        Request request = new Request.Builder()
                .url(Constants.server_url + "create-payment-intent")
                .post(requestBody)
                .build();

        new OkHttpClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showAlert("Failed to load data", "Error: " + e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        if (!response.isSuccessful()) {
                            showAlert("Failed to load page", "Error: " + response.toString());
                        } else {
                            final JSONObject responseJson = parseResponse(response.body());
                            paymentIntentClientSecret = responseJson.optString("clientSecret");
                            Log.i(TAG, "Retrieved PaymentIntent");
                        }
                    }
                });
    }

    /**
     * Returns an empty JSONObject for a null body or unparsable text, so callers read defaults
     * instead of catching; string() consumes the body, so it can be read only once.
     */
    private JSONObject parseResponse(ResponseBody responseBody) {
        if (responseBody != null) {
            try {
                return new JSONObject(responseBody.string());
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Error parsing response", e);
            }
        }

        return new JSONObject();
    }

    /**
     * Presents the sheet with whatever client secret was stored last and a minimal configuration.
     */
    private void onPayClicked(View view) {
        PaymentSheet.Configuration configuration = new PaymentSheet.Configuration("USIMS");
        paymentSheet.presentWithPaymentIntent(paymentIntentClientSecret, configuration);

    }

    /**
     * Completed payments show a toast and send the payment event, cancellations are only logged,
     * and failures show an alert with the error's localized message.
     */
    private void onPaymentSheetResult(final PaymentSheetResult paymentSheetResult) {
        if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            showToast("Payment complete!");
            userStore.sendAppsFlyerLogEvent(getApplicationContext(), Constants.af_payment,"");

        } else if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            Log.i(TAG, "Payment canceled!");
        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            Throwable error = ((PaymentSheetResult.Failed) paymentSheetResult).getError();
            showAlert("Payment failed", error.getLocalizedMessage());
        }
    }

    /**
     * The launcher takes the amount in the currency's smallest unit, so 5000 with EUR means 50.00
     * EUR.
     */
    private void onGooglePayReady(boolean isReady) {
        googlePayLauncher.present(
                "EUR",
                5000
        );
    }

    /**
     * A captured payment method id is sent to the payment store to finalise the payment; cancel
     * and failure do nothing.
     */
    private void onGooglePayResult(final GooglePayPaymentMethodLauncher.Result googlePayResult) {
        if (googlePayResult instanceof GooglePayPaymentMethodLauncher.Result.Completed) {
            // Payment details successfully captured.
            String paymentMethod = ((GooglePayPaymentMethodLauncher.Result.Completed) googlePayResult).getPaymentMethod().id;
            paymentStore.finalizeGooglePay(Constants.finalizeGooglePaymentID,paymentMethod);
            Log.d("createpaymentmethod",paymentMethod);
        } else if (googlePayResult instanceof GooglePayPaymentMethodLauncher.Result.Canceled) {
            // User canceled the operation
        } else if (googlePayResult instanceof GooglePayPaymentMethodLauncher.Result.Failed) {
            // Operation failed
        }

    }


    @Override
    public BottomMessage getBottomMessage() {
        return bottomMessage;
    }

    /**
     * True only when the text parses as an int: "12" gives true; "", null and "3000000000", which
     * overflows, give false.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * "0" hides the badge and its background; any other integer, negative ones included, is shown;
     * non-numeric text leaves the badge as it was.
     */
    public void setNotifCount(String count) {
        if (isNumeric(count)) {
            if (count.equalsIgnoreCase("0")) {
                notif_count.setVisibility(View.GONE);
                badge_back.setVisibility(View.GONE);
            } else {
                badge_back.setVisibility(View.VISIBLE);
                notif_count.setVisibility(View.VISIBLE);
                notif_count.setText(count);
            }
        }
    }

    /**
     * Any auth error, whatever its request id, logs the user out through a new UserStore.
     */
    @Override
    public void authError(int requestId) {
        UserStore userStore = new UserStore(this,getApplicationContext());
        userStore.logout(this);

    }

    /**
     * Adds one to the number shown on the badge: "4" becomes "5", and non-numeric or empty text
     * becomes "1". The view model count is not touched, so the next server count overwrites this
     * value.
     */
    public void pushNotificationCount() {
        int count = 1;
        String currentCount = notif_count.getText().toString();
        if (isNumeric(currentCount)) {
            count += Integer.parseInt(currentCount);
        }

        badge_back.setVisibility(View.VISIBLE);
        notif_count.setVisibility(View.VISIBLE);
        notif_count.setText("" + count);
    }

    /**
     * Waits 200 ms, then opens the login screen and finishes this one.
     */
    @Override
    public void goToLoginActivity() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(MainActivity.this,LoginActivity.class));
                finish();
            }
        }, 200);
    }

    /**
     * Updates the language label and loads the icon of every language whose ISO matches, ignoring
     * case; with several matches the last load wins, and with none the old icon stays.
     */
    public void refreshLanguageCurrency(){
        String currentLanguage = LocaleHelper.getLanguage(getApplicationContext()).toUpperCase();
        language_currency_text.setText(currentLanguage);
        List<Object> languages = OtherStore.getLanguagesList();
        for (Language language : (List<Language>)(List)languages){
            if (currentLanguage.equalsIgnoreCase(language.getIso())) {
                Picasso.get().load(language.getIcon()).into(language_icon);
            }
        }
    }

    /**
     * Calls to the data tab are wrapped because it may not be ready when an activation result
     * arrives.
     */
    public void refreshUi() {
        try {
            dataFragment.refreshUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The broadcast reaches eSimRefreshReceiver only while this activity is resumed, and then
     * triggers a pending-eSIM query 5 s later.
     */
    @Override
    public void refreshSim() {
        Intent intent = new Intent();
        intent.setAction(Constants.freshSimRefresh);
        sendBroadcast(intent);
    }

    /**
     * trigger5 is set to "false" before the data tab refreshes.
     */
    public void refreshData() {
        if(dataFragment != null){
            try {
                SharedPrefsHelper.updateSharedPrefs(this, Constants.trigger5, "false");
                dataFragment.onRefresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Wraps the base context through LocaleHelper before onCreate, so resources load in the stored
     * language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
        Log.d("language_selected"," attachBaseContext main activity");
    }

    /**
     * Opens a chat with the support number through whichever messaging apps are installed and
     * returns true once an activity is started. An empty number returns false, as does having
     * neither app. The number is parsed directly as a Uri, so it must already be a full link. With
     * both apps installed, a chooser lists the two package-bound intents.
     */
    public boolean initiateWhatsappSupport(String whatsappSupportNumber){

        PackageManager packageManager = getPackageManager();
        boolean whatsappInstalled = false;
        boolean whatsappBusinessInstalled = false;
        Log.d("contactwhatsapp", whatsappSupportNumber);

        whatsappInstalled = HelperUtil.isPackageInstalled(packageManager,"com.whatsapp");
        whatsappBusinessInstalled = HelperUtil.isPackageInstalled(packageManager,"com.whatsapp.w4b");

        if(whatsappSupportNumber.equalsIgnoreCase("")){
            return false;
        }

        if(whatsappInstalled && whatsappBusinessInstalled){
            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);

            whatsappIntent.setData(Uri.parse(whatsappSupportNumber));

            final List<Intent> intentList = new ArrayList<>();

            intentList.add(new Intent(whatsappIntent).setPackage("com.whatsapp"));
            intentList.add(new Intent(whatsappIntent).setPackage("com.whatsapp.w4b"));

            Intent chooserIntent = Intent.createChooser(intentList.get(0), "Share with");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Intent[] {}));
            startActivity(chooserIntent);

            return true;
        }else if(whatsappInstalled){
            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
            whatsappIntent.setPackage("com.whatsapp");
            whatsappIntent.setData(Uri.parse(whatsappSupportNumber));
            startActivity(whatsappIntent);
            return true;
        }else if(whatsappBusinessInstalled){
            Intent whatsappBusinessIntent = new Intent(Intent.ACTION_VIEW);
            whatsappBusinessIntent.setPackage("com.whatsapp.w4b");
            whatsappBusinessIntent.setData(Uri.parse(whatsappSupportNumber));
            startActivity(whatsappBusinessIntent);
            return true;
        }
        return false;
    }


    /**
     * Closes the old socket, then after 500 ms creates a new one and registers its handlers before
     * connecting, so the first "connect" event already has a listener.
     */
    private void setSocketConnection(){
        SocketHandler.getInstance().closeConnection();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SocketHandler.getInstance().setSocket();
                registerSocketEvents();
                SocketHandler.getInstance().establishConnection();
            }
        }, 500);


    }

    /**
     * Runs the handshake connect, authenticate, authenticated, joinRoom and joined, then handles
     * the server's push events. Handlers run on the socket client's own thread. The token is an
     * HS256 JWT carrying the phone number, signed with Constants.socket_secret.
     */
    private void registerSocketEvents(){
        SocketHandler.getInstance().getSocket().on("connect", args -> {
            String token = Jwts.builder()
                    .claim("phoneNumber", SharedPrefsHelper.getStringPrefsValue(MainActivity.this, Constants.userPhoneNumber)) //provide phone number
                    .signWith(SignatureAlgorithm.HS256, Constants.socket_secret.getBytes())
                    .compact();
            JSONObject authJson = new JSONObject();
            try {
                authJson.put("token", token);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            SocketHandler.getInstance().getSocket().emit("authenticate", authJson);

        }).on("authenticated", args -> {
            JSONObject roomJson = new JSONObject();
            try {
                // The room name is the user's phone number, so the server addresses this device's
                // events by that number.
                roomJson.put("room", SharedPrefsHelper.getStringPrefsValue(MainActivity.this, Constants.userPhoneNumber));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            SocketHandler.getInstance().getSocket().emit("joinRoom", roomJson);

        }).on("disconnect", args -> {

        }).on("connect_error", args -> {

        }).on("id", args -> {

        }).on("joined", args -> {
            // Sends at most one welcome trigger per instance, and only when fromActivate reads
            // "false" (an empty value blocks it) and sendOtherTrigger reads "true". A new user
            // gets appTrigger 4 and newUser becomes "false". Otherwise, when the shouldSend5
            // preference is "true" and newUser is "false", appTrigger 5 is sent and that
            // preference becomes "false".
            if (SocketHandler.getInstance().getSocket().connected()) {

                if (shouldSend5 && SharedPrefsHelper.getStringPrefsValue(MainActivity.this, "fromActivate").equalsIgnoreCase("false")) {
                    shouldSend5 = false;
                    if (SharedPrefsHelper.getStringPrefsValue(MainActivity.this, Constants.sendOtherTrigger).equalsIgnoreCase("true")) {
                        if (SharedPrefsHelper.getStringPrefsValue(MainActivity.this.getApplicationContext(), Constants.newUser).equalsIgnoreCase("true")) {
                            try {
                                Log.d("Websocket", "emitting appTrigger 4 main first login");
                                JSONObject obj = new JSONObject();
                                obj.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(MainActivity.this, Constants.userPhoneNumber));
                                obj.put("appTrigger", "4");
                                String requestId = UserStore.getRandomString(32);
                                SharedPrefsHelper.updateSharedPrefs(getApplicationContext(), Constants.popupId, requestId);
                                obj.put("requestid", requestId);
                                SocketHandler.getInstance().getSocket().emit("appTrigger", obj);
                                SharedPrefsHelper.updateSharedPrefs(getApplicationContext(), Constants.newUser, "false");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else if(SharedPrefsHelper.getStringPrefsValue(MainActivity.this.getApplicationContext(), Constants.shouldSend5).equals("true") ){
                            if(SocketHandler.getInstance().getSocket().connected()){
                                if(SharedPrefsHelper.getStringPrefsValue(MainActivity.this.getApplicationContext(), Constants.newUser).equalsIgnoreCase("false")) {
                                    try {
                                        Log.d("Websocket", "emitting appTrigger 5 second login activation");
                                        JSONObject obj = new JSONObject();
                                        obj.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(MainActivity.this, Constants.userPhoneNumber));
                                        obj.put("appTrigger", "5");
                                        String requestId = UserStore.getRandomString(32);
                                        SharedPrefsHelper.updateSharedPrefs(getApplicationContext(), Constants.popupId, requestId);
                                        obj.put("requestid", requestId);
                                        SocketHandler.getInstance().getSocket().emit("appTrigger", obj);
                                        SharedPrefsHelper.updateSharedPrefs(getApplicationContext(), Constants.shouldSend5, "false");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }).on("popupdata", args -> {

            try {
                // Each popup payload first broadcasts bannerRefresh with any non-empty
                // ScriptResponse values, even when the request id does not match. getString throws
                // for a missing key, and the catch then skips the rest.
                JSONObject data = new JSONObject(args[0].toString());

                String callbackHook = data.getString("ScriptResponse1").trim();
                String callbackHook2 = data.getString("ScriptResponse2").trim();
                Intent intent = new Intent();
                if(!callbackHook.isEmpty())
                    intent.putExtra("ScriptResponse1",callbackHook);
                if(!callbackHook2.isEmpty())
                    intent.putExtra("ScriptResponse2",callbackHook2);
                intent.setAction(Constants.bannerRefresh);
                sendBroadcast(intent);
                Log.d("Websocket", "main Socket message received  try " + data);

                String scriptMessage = data.getString("ScriptMessage").trim();
                String scriptTitle = data.getString("ScriptTitle").trim();
                String scriptImage = data.getString("ScriptImage").trim();

                // A popup is shown only for the reply to the latest stored popupId and only with a
                // non-empty message. An empty or invalid image URL gives a text popup, otherwise
                // an image popup; both receive button 2 before button 1.
                if (data.getString("requestid").trim().equalsIgnoreCase(SharedPrefsHelper.getStringPrefsValue(MainActivity.this.getApplicationContext(), Constants.popupId)) && !scriptMessage.isEmpty()) {
                    if (scriptImage.isEmpty() || !URLUtil.isValidUrl(scriptImage)) {
                        String scriptButton1 = data.getString("ScriptButton1").trim();
                        String scriptButton2 = data.getString("ScriptButton2").trim();

                        DynamicPopupFragment dynamicPopupFragment = new DynamicPopupFragment();
                        dynamicPopupFragment.initializeView(scriptTitle, scriptMessage, scriptButton2, scriptButton1,callbackHook,callbackHook2);
                        addFragmentpop(dynamicPopupFragment, "popup", false, false);
                    } else {
                        String scriptButton1 = data.getString("ScriptButton1").trim();
                        String scriptButton2 = data.getString("ScriptButton2").trim();
                        DynamicImagePopupFragment dynamicImagePopupFragment = new DynamicImagePopupFragment();
                        dynamicImagePopupFragment.initializeView(scriptTitle, scriptMessage, scriptButton2,
                                scriptButton1, scriptImage);

                        addFragmentpop(dynamicImagePopupFragment, "popup", false, false);

                    }
                }

            } catch (JSONException e) {
                Log.d("Websocket", "Socket message received  catch " + e);
            }
        }).on("bundlePurchaseSuccess", args -> {
                    try {
                        dataFragment.refreshDataPlan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


        }).on("esimPurchaseSuccess", args -> {

            // Runs only when isEsimInstallPageOpen reads "false". An allotted eSIM is fetched as a
            // pending eSIM; otherwise the purchase status is queried with the stored order id, and
            // responseReady handles either reply.
            try {
                JSONObject data = new JSONObject(args[0].toString());
                String esimAlloted = data.getString("esim_alloted").trim();
                if(SharedPrefsHelper.getStringPrefsValue(MainActivity.this,Constants.isEsimInstallPageOpen).equalsIgnoreCase("false")) {

                    if (esimAlloted.equalsIgnoreCase("true")) {
                        simStore.getPendingeSIM(Constants.getPendingeSIMID);
                    } else {
                        paymentStore.getPurchaseESimStatus(Constants.purchaseESimStatusID, SharedPrefsHelper.getStringPrefsValue(MainActivity.this, Constants.purchasedEsimOrderId));
                    }
                }

            }catch (Exception e){
                Log.d("Websocket", "Socket message received  catch " + e);
            }
        });
    }

    /**
     * Uses one-shot preference flags. fromActivate "true" allocates a free eSIM on compatible
     * devices and is reset to "false". newUser "true" sends the login event. Installation status
     * "2" with a stored eSIM requests activation, and the reply sets the status to "3".
     */
    private void callInitialApis(){
        if (SharedPrefsHelper.getStringPrefsValue(this,"fromActivate").equalsIgnoreCase("true")){

            if(checkeSIMCompatibility())
            {
                simStore.allocateFreeESIM(Constants.getfreeEsimID);
            }

            SharedPrefsHelper.updateSharedPrefs(this,"fromActivate", "false");
        }
        if(SharedPrefsHelper.getStringPrefsValue(MainActivity.this.getApplicationContext(), Constants.newUser).equalsIgnoreCase("true")) {
            userStore.sendAppsFlyerLogEvent(getApplicationContext(), Constants.af_login, "");
        }
        if(Objects.equals(SharedPrefsHelper.getStringPrefsValue(getApplicationContext(), Constants.Esim_installation_status), "2")){
            Esim simObject = (Esim) SharedPrefsHelper.getObjectPrefsValue(getApplicationContext(), Constants.Esim);
            if (simObject != null) {
                paymentStore.activateESim(Constants.activateESimID, simObject.getIccid());
            }
        }
    }

    /**
     * Unregisters the callback stored in networkCallback, the same instance registered in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    }
}
