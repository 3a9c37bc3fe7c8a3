/*
 * Runs the phone-number login screen, which starts a chain of server requests and reacts to each
 * response in responseReady by request code. Continue sends the country code plus number to the
 * routing call. Its answer picks WhatsApp or SMS, stores the link and number in shared
 * preferences, and requests a token. For SMS, the token is decrypted and sent to request a code,
 * then ActivationActivity opens. For WhatsApp, the stored link opens in the messaging app over
 * ActivationActivity. A deep link with a token query parameter skips this and logs in directly,
 * ending in MainActivity. The fields service_routing and userPhonenumber carry state between these
 * separate responses.
 */
package com.taldemex.usims;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hbb20.CountryCodePicker;
import com.taldemex.usims.Object.Promotion;
import com.taldemex.usims.Object.RequestToken;
import com.taldemex.usims.Object.StringResult;
import com.taldemex.usims.adapter.PromoViewpagerAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.HelperUtil;
import com.taldemex.usims.helpers.LocaleHelper;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.user.UserStore;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements ResponseListener {

    ImageView whatsapp,wechat;
    Bitmap bMap;
    QRGEncoder qrgEncoder;
    ConstraintLayout whatsappButton, continueButton,reload;
    UserStore userstore;
    DataStore datastore;
    TextView conditionterm;
    ProgressBar loading_login;
    FirebaseAnalytics mFirebaseAnalytics;
    CountryCodePicker ccp;
    EditText phone_value;
    /**
     * Set from the routing response, then passed as the "phone" extra to ActivationActivity. It
     * stays empty until a routing response succeeds.
     */
    String userPhonenumber = "";
    private ViewPager2 viewPagerPromo;
    private PromoViewpagerAdapter promoViewpagerAdapter;
    /**
     * Written just before each requestPermissionToken call and read when the RequestTokenReq
     * response arrives, to choose between opening the messaging app and requesting an SMS code.
     * Any value other than "whatsapp" (case-insensitive) takes the SMS path.
     */
    String service_routing = "sms";
    private static final int RSA_KEY_SIZE = 1024;
    /**
     * Request code for the phone-state permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    public final int PHONE_READ = 2000;


    final String PHONE_ACCESS_READ = Manifest.permission.READ_PHONE_STATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        whatsapp = findViewById(R.id.whatsapp);
        whatsappButton = findViewById(R.id.whatsappButton);
        wechat = findViewById(R.id.wechat);
        reload = findViewById(R.id.reload);
        conditionterm = findViewById(R.id.conditionterm);
        continueButton = findViewById(R.id.continueButton);
        ccp = findViewById(R.id.ccp);
        phone_value = findViewById(R.id.phone_value);
        loading_login = findViewById(R.id.loading_login);
        viewPagerPromo = findViewById(R.id.promoViewPager);

        // Both stores receive this activity as listener, so each request they make reports back
        // through responseReady with the request code passed here.
        userstore = new UserStore(this, this);
        datastore = new DataStore(this, this);
        promoViewpagerAdapter = new PromoViewpagerAdapter(this);

        // The banner response arrives under Constants.getFeaturedBanner and fills the promo pager.
        datastore.getFeaturedBanner(Constants.getFeaturedBanner,false);
        // Stored as the string "true", not a boolean.
        SharedPrefsHelper.updateSharedPrefs(getApplicationContext(),"isFromLogin","true");
        // Analytics calls are wrapped so that any exception they throw is printed and the rest of
        // onCreate still runs.
        try {
            AdjustEvent adjustEvent = new AdjustEvent("63fhf1");
            Adjust.trackEvent(adjustEvent);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            Bundle loginPageParams = new Bundle();
            mFirebaseAnalytics.logEvent("login_page", loginPageParams);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            SeldeVelClass seldeVelClass = new SeldeVelClass();
            seldeVelClass.getInstance(getApplicationContext());
            String userId = "-1";
            seldeVelClass.identifyUser(getApplicationContext(), userId);
            HashMap<String, String> properties = new HashMap<>();
            seldeVelClass.trackScreen(getApplicationContext(), Constants.SELDEVEL_LOGIN_SCREEN, properties);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Without the permission, the carrier lookup is deferred: the prompt's answer comes back
        // in onRequestPermissionsResult under PHONE_READ. Otherwise the default country is set at
        // once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            // Permission is not granted
            HelperUtil.checkPermission(LoginActivity.this,Manifest.permission.READ_PHONE_STATE,PHONE_READ);
        }
        else {
            try{
                String countryIso = HelperUtil.checkCountryIsoFromCarrier(getApplicationContext());
                // An empty ISO code leaves the picker's current default in place.
                if (!countryIso.equalsIgnoreCase("")){
                    Log.d("Country_code",countryIso);
                    ccp.setDefaultCountryUsingNameCode(countryIso);
                    ccp.resetToDefaultCountry();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        SharedPrefsHelper.updateSharedPrefs(getApplicationContext(),"just_opened","true");
        String disclaimer = getString(R.string.termsandconditions);
        // The terms string is parsed as HTML, and LinkMovementMethod makes its links tappable.
        conditionterm.setText(HtmlCompat.fromHtml(disclaimer, HtmlCompat.FROM_HTML_MODE_LEGACY));
        conditionterm.setMovementMethod(LinkMovementMethod.getInstance());
        Intent intent = getIntent();

        if(intent != null ) {

            if(intent.getData() != null){
                Log.d("wearehere", "usims deep login");
                Uri data = intent.getData();
                List<String> segments = data.getPathSegments();
                // A deep link is only acted on when its URI has at least one path segment and a
                // "token" query parameter. The reload indicator stays visible until the
                // loginTokenReq response hides it.
                if (segments.size()>0){
                    String loginToken = data.getQueryParameter("token");

                    if(loginToken!=null){
                        Log.d("userdata","login token received");
                        reload.setVisibility(View.VISIBLE);
                        userstore.loginFromToken(Constants.loginTokenReq,loginToken);
                    }
                }
            }
        }

        ccp = findViewById(R.id.ccp);



        whatsappButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    // Reuses the number saved by an earlier Continue tap instead of reading the
                    // input field.
                    String userPhones = SharedPrefsHelper.getStringPrefsValue(getApplicationContext(), Constants.userPhoneNumber);

                    service_routing = "whatsapp";
                    // Mode "0" goes with the WhatsApp routing and "1" with SMS, matching the calls
                    // made from the routing response.
                    LoginActivity.this.userstore.requestPermissionToken(Constants.RequestTokenReq,"0",userPhones);


                } catch (Exception e) {
                    Toast.makeText(getBaseContext(),"It may be you dont have whatsapp",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });


        wechat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(getBaseContext(),"This feature is still under developement",Toast.LENGTH_LONG).show();
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disabling the button blocks duplicate submissions while requests are in flight.
                // It is re-enabled on empty input or when a response fails or finishes.
                LoginActivity.this.continueButton.setClickable(false);
                LoginActivity.this.loading_login.setVisibility(View.VISIBLE);

                String country_code = ccp.getSelectedCountryCode();
                String phone = phone_value.getText().toString();

                // Only an exactly empty field is rejected. Whitespace or other text goes on to the
                // server.
                if(phone.equals("")){
                    Toast.makeText(getApplicationContext(), "Invalid phone number", Toast.LENGTH_SHORT).show();
                    LoginActivity.this.continueButton.setClickable(true);
                    LoginActivity.this.loading_login.setVisibility(View.GONE);
                    return;
                }

                // getSelectedCountryCode gives digits without a plus, so country code "33" and
                // input "612345678" become "33612345678".
                phone = country_code+phone;
                //set phone number to shared prefs
                SharedPrefsHelper.updateSharedPrefs(getApplicationContext(),Constants.userPhoneNumber,phone);
                LoginActivity.this.userstore.routeLoginCall(Constants.routeLoginCode,phone);
            }
        });
        ccp.setPadding(0,0,0,0);
    }


    /**
     * Closes any previous connection and creates a new socket. Event handlers are registered
     * before the connection is established, so the first "connect" event is not missed.
     */
    private void setSocketConnection(){
        SocketHandler.getInstance().closeConnection();
        SocketHandler.getInstance().setSocket();
        registerSocketEvents();
        SocketHandler.getInstance().establishConnection();
    }

    /**
     * Two-step handshake: on "connect" it emits "authenticate" with an HS256 JWT whose phoneNumber
     * claim is the stored number. Once the server answers "authenticated", it emits "joinRoom"
     * with that same number as the room name. The other events have empty handlers.
     */
    private void registerSocketEvents(){
        SocketHandler.getInstance().getSocket()
                .on("connect", args -> {
                    String token = Jwts.builder()
                            .claim("phoneNumber", SharedPrefsHelper.getStringPrefsValue(this, Constants.userPhoneNumber))
                            .signWith(SignatureAlgorithm.HS256, Constants.socket_secret.getBytes()).compact();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("token", token);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    SocketHandler.getInstance().getSocket().emit("authenticate", jsonObject);
                })
                .on("authenticated", args -> {
                    JSONObject jsonObject2 = new JSONObject();
                    try {
                        jsonObject2.put("room", SharedPrefsHelper.getStringPrefsValue(this, Constants.userPhoneNumber));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SocketHandler.getInstance().getSocket().emit("joinRoom", jsonObject2);
                })
                .on("disconnect", args -> {})
                .on("connect_error", args -> {})
                .on("id", args -> {
                })
                .on("joined", args -> {
                });
    }

    /**
     * Uses slide-in from the right on enter and slide-out to the right on pop.
     */
    public void addFragmentpop(Fragment fragment, String tag, boolean backStack, boolean animation) {
        addFragmentpop(fragment, tag, backStack, animation, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    public void addFragmentpop(Fragment fragment, String tag, boolean backStack, boolean animation, int animationin, int animationout) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (animation) {
            // Only the enter and pop-exit animations are set. The exit and pop-enter slots get 0,
            // meaning no animation for the fragment being covered or uncovered.
            fragmentTransaction.setCustomAnimations(animationin, 0, 0, animationout);
        }
        // Replaces whatever fragment is in the popup container. With backStack true, the back
        // button undoes the replacement, and the entry is named by the tag.
        fragmentTransaction.replace(R.id.popup, fragment, tag);
        if (backStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts MainActivity after a 200 ms delay. finish() removes the login screen so back does not
     * return to it.
     */
    private void goToMainActivity(){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 200);

    }

    /**
     * Ignores every call. This screen acts only on responses delivered through responseReady.
     */
    @Override
    public void stringReady(int requestCode, boolean success, String result, String response) {

    }

    @Override
    public void responseReady(int requestCode, boolean success, String message, List<Object> results) {

        if (requestCode == Constants.loginTokenReq) {
            if (success) {
                AdjustEvent adjustEvent = new AdjustEvent("itcqqy");
                Adjust.trackEvent(adjustEvent);
                // The flag is stored as the string "true" before navigating.
                SharedPrefsHelper.updateSharedPrefs(this.getApplicationContext(),Constants.shouldSend5,"true");
                goToMainActivity();
            } else {
                Toast.makeText(this, "Invalid token. Please try again", Toast.LENGTH_LONG).show();
            }
            // Hides the reload indicator whether the token login succeeded or failed.
            LoginActivity.this.reload.setVisibility(View.GONE);
        }

        if(requestCode == Constants.routeLoginCode){
            Log.d("result ",message);
            LoginActivity.this.loading_login.setVisibility(View.GONE);
            if(success){

                if(results!=null){
                    // Only the first result is read, as a StringResult.
                    StringResult sResult = (StringResult) results.get(0);
                    userPhonenumber = sResult.getPhone_number();
                    // A routing answer of "whatsapp" (case-insensitive) saves the link, the
                    // WhatsApp number and the confirmed phone, then requests a token in mode "0".
                    // Any other answer takes the SMS branch with mode "1".
                    if(sResult.getResult().equalsIgnoreCase("whatsapp")){
                        try {
                            SharedPrefsHelper.updateSharedPrefs(LoginActivity.this,"link",sResult.getLink());
                            SharedPrefsHelper.updateSharedPrefs(LoginActivity.this,"wa_number",sResult.getAdditional_value());
                            SharedPrefsHelper.updateSharedPrefs(LoginActivity.this,Constants.userPhoneNumber,sResult.getPhone_number());
                            service_routing = "whatsapp";
                            userstore.requestPermissionToken(Constants.RequestTokenReq,"0",sResult.getPhone_number());

                        } catch (Exception e) {
                            Toast.makeText(getBaseContext(),"It may be you dont have whatsapp",Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                    else {
                        SharedPrefsHelper.updateSharedPrefs(LoginActivity.this,"link",sResult.getLink());
                        SharedPrefsHelper.updateSharedPrefs(LoginActivity.this,Constants.userPhoneNumber,sResult.getPhone_number());
                        service_routing = "sms";
                        userstore.requestPermissionToken(Constants.RequestTokenReq,"1",sResult.getPhone_number());
                    }

                }
            } else {

                // loading_login was already hidden above, so only the button needs restoring here.
                LoginActivity.this.continueButton.setClickable(true);
                Toast.makeText(this,message , Toast.LENGTH_LONG).show();
            }
            LoginActivity.this.reload.setVisibility(View.GONE);
        }
        else if(requestCode == Constants.requestSMSCode){

            if(success){
                LoginActivity.this.loading_login.setVisibility(View.GONE);
                LoginActivity.this.continueButton.setClickable(true);
                // ActivationActivity opens on top, and this activity is not finished, so back
                // returns to the login form.
                Intent intent = new Intent(getApplication(), ActivationActivity.class);
                intent.putExtra("phone",userPhonenumber);
                startActivity(intent);

            }else{
                LoginActivity.this.loading_login.setVisibility(View.GONE);
                LoginActivity.this.continueButton.setClickable(true);
                Toast.makeText(getBaseContext(),""+message,Toast.LENGTH_SHORT).show();
            }

        }
        else if (requestCode == Constants.getFeaturedBanner){

            ArrayList<String> promos = new ArrayList<>();
            if (success){

                // The double cast reinterprets the List<Object> as List<Promotion> without
                // checking. An element of another type would throw ClassCastException inside this
                // loop.
                for (Promotion promotion : (List<Promotion>) (Object) results){
                    promos.add(promotion.getImage());

                }

                promoViewpagerAdapter.setPromos(promos);

                // Turning off save state stops the pager from restoring an old page position over
                // the freshly set adapter after recreation.
                viewPagerPromo.setSaveEnabled(false);
                viewPagerPromo.setAdapter(promoViewpagerAdapter);
                promoViewpagerAdapter.notifyDataSetChanged();

                Log.d("message", message);
            }

        }
        else if(requestCode == Constants.RequestTokenReq){
            Log.d("result ",message);
            if(success){

                if(results!=null){
                    if(results.size()>0){
                        RequestToken requestToken = (RequestToken) results.get(0);
                        // An empty token ends the chain. The check after this block then resets
                        // the button and spinner.
                        if(requestToken.getToken().length()>0){

                            if(service_routing.equalsIgnoreCase("whatsapp")){
                                //Proceed to whatsapp
                                LoginActivity.this.continueButton.setClickable(true);
                                LoginActivity.this.loading_login.setVisibility(View.GONE);
                                try {

                                    final PackageManager pm = getPackageManager();
                                    // Two intents for the same link: one targets the standard
                                    // WhatsApp package and the other the business variant. The
                                    // standard app is tried first.
                                    Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                                    Intent whatsappBusinessIntent = new Intent(Intent.ACTION_VIEW);
                                    SharedPrefsHelper.getStringPrefsValue(LoginActivity.this,"wa_number");
                                    String deeplink = SharedPrefsHelper.getStringPrefsValue(LoginActivity.this,"link");
                                    Log.d("result ","whatsapp decrypted code " + deeplink);
                                    //for whatsapp
                                    whatsappIntent.setPackage("com.whatsapp");
                                    whatsappIntent.setData(Uri.parse(deeplink));

                                    //for whatsapp business
                                    whatsappBusinessIntent.setPackage("com.whatsapp.w4b");
                                    whatsappBusinessIntent.setData(Uri.parse(deeplink));

                                    // resolveActivity returns null when no installed app in that
                                    // package can handle the link. That case falls through to the
                                    // business app, then to a toast.
                                    if (whatsappIntent.resolveActivity(pm) != null){

                                        LoginActivity.this.loading_login.setVisibility(View.GONE);
                                        LoginActivity.this.continueButton.setClickable(true);
                                        // ActivationActivity is started before the messaging app,
                                        // so it sits underneath. When the user comes back from the
                                        // messaging app, they land on the activation screen.
                                        Intent intent = new Intent(getApplication(), ActivationActivity.class);
                                        intent.putExtra("phone",userPhonenumber);
                                        startActivity(intent);
                                        //for whatsapp
                                        startActivity(whatsappIntent);

                                    }
                                    else if (whatsappBusinessIntent.resolveActivity(pm) != null){

                                        LoginActivity.this.loading_login.setVisibility(View.GONE);
                                        LoginActivity.this.continueButton.setClickable(true);
                                        Intent intent = new Intent(getApplication(), ActivationActivity.class);
                                        intent.putExtra("phone",userPhonenumber);
                                        startActivity(intent);
                                        //for whatsapp business
                                        startActivity(whatsappBusinessIntent);

                                    } else {
                                        Toast.makeText(getBaseContext(),"It may be you dont have whatsapp",Toast.LENGTH_LONG).show();
                                    }



                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getBaseContext(),"It may be you dont have whatsapp",Toast.LENGTH_LONG).show();
                                }
                            }
                            else{
                                try {
                                    String token =requestToken.getToken();

                                    // The token is decrypted to bytes and read as a string in the
                                    // platform default charset. That string is sent as the SMS
                                    // code request's value, and its response arrives under
                                    // requestSMSCode.
                                    String smsCode = new String(HelperUtil.decrypt(token));

                                    userstore.requestSMSCode(Constants.requestSMSCode, userPhonenumber, smsCode);

                                }catch (Exception e){
                                    // Any decrypt or request failure restores the form so the user
                                    // can retry.
                                    LoginActivity.this.loading_login.setVisibility(View.GONE);
                                    LoginActivity.this.continueButton.setClickable(true);
                                    Toast.makeText(getBaseContext(),"Something went wrong. Try logging in later.",Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                    }
                }

            } else {
                Toast.makeText(this,message , Toast.LENGTH_LONG).show();
            }
            // Resets the form on every dead end of the token request: failure, null or empty
            // results, or an empty token. Short-circuit order matters here: null is checked before
            // size, and size before get(0). On the SMS success path nothing is reset here, because
            // the spinner stays up until the requestSMSCode response.
            if (!success || results == null || results.size() == 0 || ((RequestToken) results.get(0)).getToken().length() == 0) {
                LoginActivity.this.loading_login.setVisibility(View.GONE);
                LoginActivity.this.continueButton.setClickable(true);
            }
            LoginActivity.this.reload.setVisibility(View.GONE);
        }

    }


    @Override
    public void authError(int requestCode) {

        // Any auth error, whatever the request code, logs the user out through a new UserStore.
        UserStore userStore = new UserStore(this, getApplicationContext());
        userStore.logout(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through LocaleHelper.onAttach before the activity uses it, so
        // resources resolve against the returned context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
        Log.d("language_selected"," attachBaseContext loging activity");

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PHONE_READ){
            // grantResults is empty when the prompt is interrupted, so the length is checked
            // before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //get country iso
                try{
                    String countryIso = HelperUtil.checkCountryIsoFromCarrier(getApplicationContext());
                    // Unlike onCreate, this path applies the ISO code without checking for an
                    // empty value. Failures are only printed.
                    ccp.setDefaultCountryUsingNameCode(countryIso);
                    ccp.resetToDefaultCountry();

                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }
}
