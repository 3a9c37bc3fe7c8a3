/*
 * Runs at app launch and decides whether to open the landing or the main screen. onCreate stores
 * launch preferences and a plan id from any deep link, then calls UpdateApp. UpdateApp asks Play
 * for update info and may show an update dialog. Every outcome except a failed dialog show then
 * reaches checkConnectivity. That method registers a default-network callback that starts the
 * login check once the network is up. The login result arrives in responseReady, which asks for a
 * token refresh, and the refresh result picks the next screen. The refresh button lets the user
 * retry the login check by hand when offline.
 */
package com.taldemex.usims;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.LocaleHelper;
import com.taldemex.usims.helpers.NetworkUtil;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.store.CategoryStore;
import com.taldemex.usims.user.UserStore;

import java.util.List;
import java.util.UUID;

public class SplashActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Created with this activity as both listener and context, so login and refresh results come
     * back to responseReady.
     */
    UserStore userStore;
    TextView refresh;
    ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        userStore = new UserStore(this,this);
        // Written on every launch, before any network work starts.
        SharedPrefsHelper.updateSharedPrefs(this.getApplicationContext(), "just_opened", "true");
        // Lifecycle callbacks are registered only on Android 10 (API 29) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AdjustLifecycleCallbacks adjustLifecycleCallbacks = new AdjustLifecycleCallbacks();
            registerActivityLifecycleCallbacks(adjustLifecycleCallbacks);
        }
        // A random UUID is generated only while the stored value is empty, so the same id persists
        // across later launches.
        if(SharedPrefsHelper.getStringPrefsValue(this.getApplicationContext(),"user_uniqueID").equalsIgnoreCase("")){
            String uniqueId = UUID.randomUUID().toString();
            SharedPrefsHelper.updateSharedPrefs(this.getApplicationContext(), "user_uniqueID", uniqueId);

        }
        refresh = findViewById(R.id.refresh);
        progress = findViewById(R.id.progress);



        Log.d("wearehere","1");
        // When offline at start, the refresh button replaces the progress bar. The update check
        // below still runs either way.
        if(!NetworkUtil.isNetworkAvailable(this)){
            Toast.makeText(this,"No internet connection",Toast.LENGTH_SHORT).show();
            refresh.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);
        }
        // UpdateApp starts the chain; navigation only happens through the callbacks it leads to.
        UpdateApp();

        // Recheck the network state and retry the login check
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Network state is checked again at tap time, so the button does nothing but toast
                // while still offline.
                if(!NetworkUtil.isNetworkAvailable(getApplication())){
                    Toast.makeText(getApplication(),"No internet connection",Toast.LENGTH_SHORT).show();
                }
                else{
                    refresh.setVisibility(View.INVISIBLE);
                    // The login result is delivered to responseReady under
                    // Constants.checkLoginReq.
                    userStore.checkLogin(getApplication());

                    progress.setVisibility(View.VISIBLE);

                }
            }
        });

        //Extract the plan id from a deep link
        Intent intent = getIntent();
        // A link needs at least one path segment. The planId query value is preferred and the
        // short p value is used only if planId is absent. For example, ?planId=42 stores "42", and
        // ?p=7 stores "7" only when no planId is present.
        if(intent != null && intent.getData() != null){
            Log.d("wearehere","deep link access" );
            Uri data = intent.getData();
            List<String> pathSegments = data.getPathSegments();
            if(pathSegments.size() > 0) {
                String valuePlanId = data.getQueryParameter("planId");
                if(valuePlanId != null) {
                    Log.d("planID", valuePlanId);
                    SharedPrefsHelper.updateSharedPrefs(this, Constants.openbundle, valuePlanId);
                }
                else {
                    String valuePlanIdShort = data.getQueryParameter("p");
                    if(valuePlanIdShort != null){
                        Log.d("planID", valuePlanIdShort);
                        SharedPrefsHelper.updateSharedPrefs(this, Constants.openbundle, valuePlanIdShort);
                    }
                }
            }
        }
    }

    /**
     * Asks Play for update info asynchronously; the result comes back through the success or
     * failure listener, not as a return value.
     */
    public void UpdateApp() {

        Log.d("wearehere","2");

        AppUpdateManager appUpdateManager =  AppUpdateManagerFactory.create(this.getApplicationContext());
        Log.d("wearehere","22");
// Returns a task that resolves to the current update info.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

// If the update check fails, continue with the connectivity check.
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                // A failed update check does not block startup; it goes straight to the
                // connectivity step.
                checkConnectivity();
            }
        });

        appUpdateInfoTask.addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {

            // Only UPDATE_AVAILABLE shows the dialog; every other availability state continues
            // directly.
            if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.UPDATE_AVAILABLE) {

                Log.d("wearehere","3");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Update USIMS");
                // The dialog cannot be dismissed with back, so the user must pick a button, and
                // both buttons continue to checkConnectivity.
                builder.setCancelable(false);
                builder.setIcon(R.drawable.google_play_icon);
                builder.setMessage("USIMS recommends that you update to the latest version for a seamless & enhanced performance of the app.");

                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market: link is tried first. If no installed app handles it,
                        // ActivityNotFoundException is caught and the web store page is opened
                        // instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="+ getPackageName())));
                        }
                        // Startup continues after the store opens, so the app still proceeds in
                        // the background.
                        checkConnectivity();

                    }
                });
                Log.d("wearehere","4");

                builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        checkConnectivity();
                    }
                });
                // If show throws, the exception is only printed and this path does not reach
                // checkConnectivity.
                try {
                    builder.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                checkConnectivity();
            }

        });
    }

    // Watch the default network using ConnectivityManager
    ConnectivityManager connectivityManager;
    /**
     * Kept in a field so onDestroy can unregister the same callback instance.
     */
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Registers a default-network callback, unregistered when this screen is destroyed; onAvailable
     * fires once the network is up, and may fire again on each later reconnect while it is open.
     */
    private void checkConnectivity(){

        // Each call registers a fresh callback and overwrites both fields.
        connectivityManager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.d("wearehere","3");
        connectivityManager.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {

                // An empty stored phone number sends the user to the landing screen. Otherwise the
                // login check runs, and its result arrives in responseReady.
                if(SharedPrefsHelper.getStringPrefsValue(getApplicationContext(), Constants.userPhoneNumber).equalsIgnoreCase("")){
                    goToLandingActivity();
                }else {
                    userStore.checkLogin(getApplication());

                }
            }

            @Override
            public void onLost(Network network) {
                // Network callbacks do not run on the main thread, so view changes are posted with
                // runOnUiThread. The toast is wrapped in try so a failure there cannot stop those
                // changes.
                Constants.isNetworkConnected = false;


                try{
                    Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }catch (Exception e){}
                runOnUiThread(new Runnable() {
                    public void run() {

                        refresh.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                    }
                });
                Log.d("isConnected","false");


            }
        });
    }

    /**
     * It is used to start the landing activity
     */
    private void goToLandingActivity() {


        Log.d("routinglog","Go to sign");
        // A delay of 0 queues the start rather than running it inline. finish closes the splash
        // screen so back does not return to it.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                Intent i = new Intent(SplashActivity.this, LandingActivity.class);
                startActivity(i);
                // close this activity
                finish();
            }
        }, 0);

    }
    /**
     * It is used to go to Main Activity
     */
    private void goToMainActivity() {


        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);
                // close this activity
                finish();
            }
        }, 0);

    }

    /**
     * Waits 1000 ms, then starts the main screen. It then fires the categories request with a null
     * listener and an empty argument, finishes, and applies the enter-from-left animation.
     */
    private void goToMainActivityWithDelay() {


        Handler handler = new Handler();

        // Open MainActivity with a delay of 1 second
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);
                CategoryStore categoryStore = new CategoryStore(null,getApplicationContext());
                categoryStore.getCategoriesWithCountries(Constants.getCategoriesWithPlansID,"",false);

                // close this activity
                finish();
                overridePendingTransition( R.anim.enter_from_left,0);
            }
        }, 1000);

    }



    @Override
    public void stringReady(int requestID, boolean isOk, String message, String resp) {

    }




    @Override
    public void responseReady(int requestID, boolean isOk, String message, List<Object> response) {
        // When the stored flag is empty or "true", a token refresh is requested and the flag is
        // set to "false". Later login responses then skip the refresh until something resets the
        // flag.
        if(requestID == Constants.checkLoginReq) {
            /**
             * Shared pref flag which tells whether we can hit for a refresh token
             * SKIP IF IT IS FALSE
             */
            String canHitRefreshToken = SharedPrefsHelper.getStringPrefsValue(this, Constants.canHitRefreshToken);
            if(canHitRefreshToken.isEmpty() || canHitRefreshToken.equalsIgnoreCase("true")) {
                if (!isOk)
                    userStore.refreshToken(getApplication());
                else
                    userStore.refreshToken(getApplication());

                SharedPrefsHelper.updateSharedPrefs(this, Constants.canHitRefreshToken,"false");
            }

        }

        // A failed refresh whose message equals the localized no-internet string still goes to the
        // main screen. Any other failure goes to landing, and success goes to main.
        if(requestID == Constants.refreshTokenID){
            if(!isOk){
                if(message.equalsIgnoreCase(getString(R.string.no_internet_connection))){
                    goToMainActivity();
                }else{
                    goToLandingActivity();
                }
                Log.d("splashsceen", "restarted" );
                Log.d("gotologin", "yup" );
            }else{
                Log.d("splashsceen", "restarted yes" );
                Log.d("gotologin", "nop" );
                goToMainActivity();
            }
        }

    }

    @Override
    public void authError(int requestID) {
        // Logs out with a new UserStore bound to the application context.
        new UserStore(this,getApplicationContext()).logout(this);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is still null if checkConnectivity never ran, for example when the screen
        // closes before the update check finishes.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {

        // The base context is passed through LocaleHelper.onAttach before it is attached, so
        // resources loaded by this activity come from the returned context.
        super.attachBaseContext(LocaleHelper.onAttach(base));
        Log.d("language_selected", " attachBaseContext splash activity");
    }

}
