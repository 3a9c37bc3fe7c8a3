/*
 * Sets up the process at start. attachBaseContext runs first and applies the locale, using the
 * system language unless the user picked one manually. onCreate then identifies an anonymous user
 * "-1" to SeldeVelClass and tracks the splash screen. It starts Adjust in the production
 * environment and tracks a launch event, then starts AppsFlyer with the installation id as
 * customer user id. It sends the af_open event only once per install, guarded by the "First"
 * preference.
 */
package com.taldemex.usims;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.taldemex.usims.helpers.LocaleHelper;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.user.Installation;
import com.taldemex.usims.user.UserStore;

import java.util.HashMap;
import java.util.Locale;

public class UsimsApplication extends Application {
     /**
      * Created in onCreate and used there to send the one-time open event.
      */
     UserStore userStore;
    @Override
    public void onCreate() {
        super.onCreate();
        // Failures in the analytics setup are printed so startup continues; the Adjust and
        // AppsFlyer setup below is outside this try.
        try {
            userStore = new UserStore();
            SeldeVelClass seldeVelClass = new SeldeVelClass();
            seldeVelClass.getInstance(getApplicationContext());
            seldeVelClass.identifyUser(getApplicationContext(),"-1");
            HashMap<String, String> properties = new HashMap<String, String>();
            seldeVelClass.trackScreen(getApplicationContext(), Constants.SELDEVEL_SPLASH_SCREEN, properties);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        //Adjust setup
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(UsimsApplication.this, appToken, environment);
        Adjust.onCreate(config);
        Log.d("adjust", "initiating adjust");
        // Tracked on every process start, unlike the one-time open event further down.
        AdjustEvent adjustEvent = new AdjustEvent("4yaua7");
        Adjust.trackEvent(adjustEvent);


        // AppsFlyer setup
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, UsimsApplication.this);
        AppsFlyerLib.getInstance().start(this);
        // Using the installation id as customer id ties AppsFlyer events to this install rather
        // than to a signed-in account.
        AppsFlyerLib.getInstance().setCustomerUserId(getInstallationId());


        String first = SharedPrefsHelper.getStringPrefsValue(getApplicationContext(), "First");
        // Only an empty value sends the event; writing "false" afterwards makes every later start
        // skip it. First launch reads "" and sends, the second reads "false" and skips.
        if (first.equalsIgnoreCase("")) {
            Log.d("TAG1", "just once");
            userStore.sendAppsFlyerLogEvent(getApplicationContext(), Constants.af_open, "");
            SharedPrefsHelper.updateSharedPrefs(getApplicationContext(), "First", "false");
        }
    }


    /**
     * Installation.id is called twice, once for the log and once for the returned value.
     */
    public String getInstallationId() {
        Context context = getApplicationContext();
        Log.d("TAG1", "getDeviceId Application  " + Installation.id(context));
        return Installation.id(context);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // setDefaultSystemLanguage must follow super.attachBaseContext, since its preference read
        // and getPackageManager need the base context set there.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
        setDefaultSystemLanguage();
        Log.d("language_selected", " attachBaseContext application activity");
    }


    /**
     * Unless manualLanguage is "true", reads the locale of the system "android" package's
     * resources and applies its language in lower case. For example, a system locale of fr-FR
     * gives "fr".
     */
    public void setDefaultSystemLanguage() {
        if (!SharedPrefsHelper.getStringPrefsValue(UsimsApplication.this, Constants.manualLanguage).equalsIgnoreCase("true")) {
            Log.d("language_selected", " attachBaseContext application activity setting default language");
            PackageManager pm = getPackageManager();
            try {
                // If this lookup fails, the exception is logged and the locale stays as
                // LocaleHelper.onAttach set it.
                Resources resources = pm.getResourcesForApplication("android");
                Configuration configuration = resources.getConfiguration();
                Locale locale = configuration.locale;

                String language = locale.getLanguage();
                Log.d("language_selected", " setting dEFAULT LANGUAGE    " + language);

                LocaleHelper.setLocale(this, language.toLowerCase());
            } catch (Exception e) {
                Log.d("TAG1", "Exception " + e);
            }
        } else {
            Log.d("language_selected", " attachBaseContext application activity setting Manual language");
        }
    }
}
