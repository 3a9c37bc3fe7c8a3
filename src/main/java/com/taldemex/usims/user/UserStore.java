/*
 * Wraps the app's account web calls and keeps the logged-in user. Each request method fills a
 * parameter map, creates a BaseTask tagged with a request ID, passes this store to it as the
 * receiver and starts it. The reply comes back into parseResponse, which branches on that ID,
 * updates the static user field and the shared preferences, then hands status, message and an
 * optional result list to the listener. Because user is static, every UserStore instance sees the
 * same login state. getCurrentUser succeeds only after a login, check-login, edit-profile or
 * refresh reply has been parsed.
 */
package com.taldemex.usims.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.euicc.EuiccManager;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;
import com.taldemex.usims.Constants;
import com.taldemex.usims.LandingActivity;
import com.taldemex.usims.Object.BObject;
import com.taldemex.usims.Object.RequestToken;
import com.taldemex.usims.Object.StringResult;
import com.taldemex.usims.R;
import com.taldemex.usims.connexion.BaseStore;
import com.taldemex.usims.connexion.BaseTask;
import com.taldemex.usims.connexion.RequestType;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.HelperUtil;
import com.taldemex.usims.helpers.SharedPrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStore extends BaseStore {

    private static List<BObject> favoriteList = new ArrayList<>();
    private boolean rememberUser;
    /**
     * Set only by successful login, check-login, edit-profile or refresh responses, and cleared on
     * logout, account deletion or a refused refresh; getCurrentUser and canUseWSSE read it.
     */
    private static User user;

    /**
     * Wipes the stored account by writing empty strings through saveUser, then drops both the
     * static user and the User singleton. A throwaway store with no listener is built only to
     * reach the instance method saveUser; any exception is printed and swallowed.
     */
    public static void logoutUser(Context c) {
        try {
            UserStore userStore = new UserStore(null, c);
            userStore.saveUser("", "", "", "", "", "","","","","");
            user = null;
            User.clearInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Gives callers a checked failure instead of a null: it throws NotLoggedInException until a
     * successful login, check-login, edit-profile or refresh reply has set user.
     */
    public static User getCurrentUser() throws NotLoggedInException {
        if (user == null) {
            throw new NotLoggedInException();
        } else {
            return user;
        }
    }

    /**
     * True while no user is held; canUseWSSE below reports the opposite of this same test.
     */
    public static boolean userNull() {
        return user==null ;
    }

    /**
     * Reports only whether a user object is held, not whether its token is still valid.
     */
    public static boolean canUseWSSE() {
        return user!=null;
    }

    /**
     * Runs four independent steps, each in its own try block so that a failure in one never skips
     * the rest: send the device logout request, clear the default preferences, wipe the stored
     * account and static user, then open LandingActivity.
     */
    public void logout(Activity activity) {
            try {
                logoutUserFromDevice();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                clearAllPreferenceData(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                UserStore.logoutUser(activity.getApplicationContext());

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                activity.startActivity(new Intent(activity, LandingActivity.class) );
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Clears every key in the default shared preferences file of the application context; apply
     * writes the change asynchronously, so the call returns before the change reaches disk.
     */
    public void clearAllPreferenceData(Activity activity){
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            edit.apply();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The reply is matched by dataversionID in parseResponse, which on success saves its Result
     * string as the dataversion preference.
     */
    public void getVersion() {
        // A null params map is passed to BaseTask, so no body is written and the request is a GET.
        BaseTask baseTask = new BaseTask(null, Constants.dataversionID, context, false, new RequestType(0), this);
        baseTask.execute(Constants.dataversionURL);
    }

    /**
     * Sends the stored user ID and access token, read from the given context's preferences, while
     * the task itself runs on the store's own context. A successful reply refreshes user and all
     * saved account fields, and writes an empty new-user flag.
     */
    public void checkLogin(Context context) {
        String token = SharedPrefsHelper.getStringPrefsValue(context, "token");
        String id = SharedPrefsHelper.getStringPrefsValue(context, "ID");
        HashMap<String, String> params = new HashMap<>();
        params.put("user", id);
        params.put("token", token);
        BaseTask baseTask = new BaseTask(params, Constants.checkLoginReq, this.context, false, new RequestType(0), this);
        baseTask.execute(Constants.checkLoginURL);
    }

    /**
     * Sends the saved refresh token under the key token, not refresh_token. The refreshTokenID
     * branch of parseResponse stores the new token pair, or wipes the account on any refusal other
     * than the no-internet message.
     */
    public void refreshToken(Context context) {
        String refreshtoken = SharedPrefsHelper.getStringPrefsValue(context, "refresh_token");
        String id = SharedPrefsHelper.getStringPrefsValue(context, "ID");
        HashMap<String, String> params = new HashMap<>();
        params.put("user", id);
        params.put("token", refreshtoken);
        BaseTask baseTask = new BaseTask(params, Constants.refreshTokenID, this.context, false, new RequestType(0), this);
        baseTask.execute(Constants.refreshTokenURL);
    }

    /**
     * Sends an empty but non-null parameter map. The deleteAccountID branch of parseResponse wipes
     * the stored account whatever status the server returns.
     */
    public void deleteUser() {
        HashMap<String, String> params = new HashMap<>();
        BaseTask baseTask = new BaseTask(params, Constants.deleteAccountID, context, true, new RequestType(0), this);
        baseTask.execute(Constants.deleteAccountURL);
    }

    public void checkWsse() {
        BaseTask baseTask = new BaseTask(null, Constants.checkWsseID, context, true, new RequestType(0), this);
        baseTask.execute(Constants.checkWsseURL);
    }

    /**
     * Sends this installation's device ID; the logoutID branch of parseResponse only logs the
     * reply before it reaches the listener. The request is asynchronous, so callers such as logout
     * go on clearing local data without waiting for it.
     */
    public void logoutUserFromDevice() {
        HashMap<String, String> params = new HashMap<>();
        params.put("device_id", getDeviceId());
        BaseTask baseTask = new BaseTask(params, Constants.logoutID, context, true, new RequestType(0), this);
        baseTask.execute(Constants.logoutURL);
        Log.d("removingn0t", getDeviceId());
    }

    /**
     * Asks for a per-service token. parseResponse wraps the reply's token in a one-element
     * RequestToken list only when requestID equals Constants.RequestTokenReq. The app ID comes
     * from the user_uniqueID preference.
     */
    public void requestPermissionToken(int requestID, String productID, String number) {
        String appID = SharedPrefsHelper.getStringPrefsValue(this.context.get(), "user_uniqueID");
        HashMap<String, String> params = new HashMap<>();
        params.put("device_type", "ANDROID");
        params.put("service_id", productID);
        params.put("app_id", appID);
        params.put("phone", number);
        // The signature input is a plain concatenation of app ID, product ID and the fixed device
        // type; for app ID a1 and product p9 the text is a1p9ANDROID before HelperUtil.encrypt.
        String signatureTxt = appID+productID+"ANDROID";
        try {
            String finalSignature = HelperUtil.encrypt(signatureTxt);
             params.put("signature", finalSignature);
             Log.d("signature", finalSignature);
        } catch (Exception e) {
            // If encryption throws, the request still goes out, with an empty signature, rather
            // than being dropped.
            e.printStackTrace();
            params.put("signature", "");
        }


        BaseTask baseTask = new BaseTask(params, requestID, context, false, new RequestType(0), this);
        baseTask.execute(Constants.RequestTokenReqURL);

    }

    /**
     * Reports device brand, model, OS version, manufacturer and an eSIM flag of "1" or "0". The
     * activity is needed only to reach the eUICC system service inside checkeSIMCompatibility.
     */
    public void setPhoneBrand(int requestID, Activity activity) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone_brand", HelperUtil.getDeviceName());
        params.put("phone_type", HelperUtil.getDeviceModel());
        params.put("phone_os_version", HelperUtil.getOsVersion());
        params.put("phone_manufacturer", HelperUtil.getPhoneManufacturer());
        String compatible = checkeSIMCompatibility(activity);
        params.put("phone_esim_compatible", compatible);
        BaseTask baseTask = new BaseTask(params, requestID, context, true, new RequestType(0), this);
        baseTask.execute(Constants.setPhoneBrandURL);
    }

    /**
     * Returns "1" only on API 28 or later when the eUICC manager says it is enabled. Older
     * releases, a disabled manager or any exception, such as a null service, give "0".
     */
    public String checkeSIMCompatibility(Activity activity){
        String result = "0";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                EuiccManager euiccManager = (EuiccManager) activity.getSystemService(Context.EUICC_SERVICE);

                if(euiccManager.isEnabled()){
                    result = "1";
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }



    /**
     * Sends phone and app ID to decide the login route. parseResponse builds a StringResult of
     * route, value, link and phone number only when requestID equals Constants.routeLoginCode.
     */
    public void routeLoginCall(int requestID, String number) {
        String appID = SharedPrefsHelper.getStringPrefsValue(this.context.get(), "user_uniqueID");
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", number);
        params.put("app_id", appID);


        BaseTask baseTask = new BaseTask(params, requestID, context, false, new RequestType(0), this);
        baseTask.execute(Constants.routeLoginCodeURL);

    }

    /**
     * The reply needs no parsing: the requestSMSCode branch forwards status and message with a
     * null list, provided the caller passes that constant as requestID.
     */
    public void requestSMSCode(int requestID, String number, String token) {
        String appID = SharedPrefsHelper.getStringPrefsValue(this.context.get(), "user_uniqueID");
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", number);
        params.put("token", token);
        params.put("app_id", appID);


        BaseTask baseTask = new BaseTask(params, requestID, context, false, new RequestType(0), this);
        baseTask.execute(Constants.requestSMSCodeURL);

    }

    /**
     * Exchanges a token for a session, sending the installation ID, Build.MANUFACTURER and the
     * fixed os value. The user is stored only when requestID equals Constants.loginTokenReq and
     * status is true.
     */
    public void loginFromToken(int requestID, String code){
        String brand = Build.MANUFACTURER;
        HashMap<String, String> params = new HashMap<>();
        params.put("device_id", getDeviceId());
        params.put("phone_brand", brand);
        params.put("os", "android");
        params.put("token", code);
        BaseTask baseTask = new BaseTask(params, requestID, context, false, new RequestType(0), this);
        baseTask.execute(Constants.loginTokenReqURL);
    }

    /**
     * Works like loginFromToken but sends an SMS code and phone number; parseResponse stores the
     * user when requestID equals Constants.loginCodeReq.
     */
    public void loginFromCode(int requestID, String code, String number){
        String brand = Build.MANUFACTURER;
        HashMap<String, String> params = new HashMap<>();
        params.put("device_id", getDeviceId());
        params.put("phone_brand", brand);
        params.put("os", "android");
        params.put("code", code);
        params.put("phone", number);
        BaseTask baseTask = new BaseTask(params, requestID, context, false, new RequestType(0), this);
        baseTask.execute(Constants.loginCodeReqURL);
    }

    /**
     * The activateSimID branch of parseResponse only forwards status and message, so nothing is
     * stored locally.
     */
    public void activateSim(int requestID, String serial) {
        HashMap<String, String> params = new HashMap<>();
        params.put("serial", serial);
        BaseTask baseTask = new BaseTask(params, requestID, context, true, new RequestType(0), this);
        baseTask.execute(Constants.activateSimURL);
    }

    public void getUserIP(int requestID) {
        HashMap<String, String> params = new HashMap<>();
        BaseTask baseTask = new BaseTask(params, requestID, context, false, new RequestType(0), this);
        baseTask.execute(Constants.getUserIPURL);
    }

    /**
     * On success with Constants.editProfileID, parseResponse updates ID, name and email in user
     * and in the preferences, and leaves tokens and carrier data as they were.
     */
    public void editProfile(int requestID, String name, String email) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_name", name);
        params.put("user_email", email);
        BaseTask baseTask = new BaseTask(params, requestID, context, true, new RequestType(0), this);
        baseTask.execute(Constants.editProfileURL);
    }

    public void contactUs(int requestID, String email, String subject, String message) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("subject", subject);
        params.put("description", message);
        BaseTask baseTask = new BaseTask(params, requestID, context, true, new RequestType(0), this);
        baseTask.execute(Constants.contactUsUrl);
    }

    /**
     * Parses the reply as a JSON object, so a malformed body throws JSONException to the caller.
     * The same happens for a missing Message, or for a missing required Result field in a
     * successful login branch. Only the RequestTokenReq and routeLoginCode branches produce a
     * list; every other path passes null to the listener.
     */
    @Override
    public void parseResponse(int requestID, String response) throws JSONException {
        JSONObject j = new JSONObject(response);
        ArrayList<Object> returnList = null;
        boolean status;
        String message;

        if (j.has("Status") || j.has("Success")) {
            message = j.getString("Message");
            // Status takes precedence over Success when both exist. For
            // {"Success":true,"Message":"ok"} status is true, and a non-boolean value throws
            // JSONException.
            status = j.has("Status") ? j.getBoolean("Status") : j.getBoolean("Success");
            if(requestID == Constants.loginTokenReq){
                if (status) {

                    JSONObject result = j.getJSONObject("Result");
                    String userID = result.getString("id");
                    String phone = result.getString("phone");
                    String name = result.getString("name");

                    JSONObject company_obj = result.getJSONObject("carrier");
                    String company_name = company_obj.getString("name");
                    String company_package = company_obj.getString("packagename");
                    String company_website = company_obj.getString("website");

                    JSONObject tokenObj = result.getJSONObject("token");
                    String token = tokenObj.getString("access_token");
                    String refreshtoken = tokenObj.getString("refresh_token");


                    String email = result.getString("email");
                    String newuser = result.getString("usernew");

                    // user is set to the object returned by User.getInstance and filled in, after
                    // which getCurrentUser returns it.
                    user = User.getInstance();
                    user.setId(userID);
                    user.setPhone(phone);
                    user.setToken(token);
                    user.setRefreshtoken(refreshtoken);
                    user.setEmail(email);
                    user.setFirstName(name);

                    // Persists the same data plus carrier details and the new-user flag, so that
                    // checkLogin and refreshToken can read the ID and tokens later.
                    saveUser(userID, token, phone, name, email, company_name, company_package, company_website, refreshtoken, newuser);

                }

                returnList = null;

            } else if(requestID == Constants.logoutID) {
                Log.d("logoutmsg", message);
            } else if(requestID == Constants.editProfileID) {

                if (status) {
                    JSONObject result = j.getJSONObject("Result");
                    String userID = result.getString("id");
                    String name = result.getString("name");
                    String email = result.getString("email");

                    user = User.getInstance();
                    user.setId(userID);
                    user.setFirstName(name);
                    user.setEmail(email);
                    saveUserPrimary(userID, name, email);
                }

            } else if(requestID == Constants.loginCodeReq){
                if (status) {

                    JSONObject result = j.getJSONObject("Result");
                    String userID = result.getString("id");
                    String phone = result.getString("phone");
                    String name = result.getString("name");

                    JSONObject company_obj = result.getJSONObject("carrier");
                    String company_name = company_obj.getString("name");
                    String company_package = company_obj.getString("packagename");
                    String company_website = company_obj.getString("website");

                    JSONObject tokenObj = result.getJSONObject("token");
                    String token = tokenObj.getString("access_token");
                    String refreshtoken = tokenObj.getString("refresh_token");


                    String email = result.getString("email");
                    String newuser = result.getString("usernew");

                    user = User.getInstance();
                    user.setId(userID);
                    user.setPhone(phone);
                    user.setToken(token);
                    user.setRefreshtoken(refreshtoken);
                    user.setEmail(email);
                    user.setFirstName(name);

                    saveUser(userID, token, phone, name, email, company_name, company_package, company_website, refreshtoken, newuser);

                }
            }

            else if (requestID == Constants.checkLoginReq) {
                // Mirrors the login branches but does not read usernew, so saveUser overwrites the
                // stored new-user flag with an empty string.
                if (status) {

                    JSONObject result = j.getJSONObject("Result");
                    String userID = result.getString("id");
                    String phone = result.getString("phone");
                    String name = result.getString("name");

                    JSONObject company_obj = result.getJSONObject("carrier");
                    String company_name = company_obj.getString("name");
                    String company_package = company_obj.getString("packagename");
                    String company_website = company_obj.getString("website");

                    JSONObject tokenObj = result.getJSONObject("token");
                    String token = tokenObj.getString("access_token");
                    String refreshtoken = tokenObj.getString("refresh_token");


                    String email = result.getString("email");

                    user = User.getInstance();
                    user.setId(userID);
                    user.setPhone(phone);
                    user.setToken(token);
                    user.setRefreshtoken(refreshtoken);
                    user.setEmail(email);
                    user.setFirstName(name);


                    saveUser(userID, token, phone, name, email, company_name, company_package, company_website, refreshtoken, "");

                }

                returnList = null;

            } else if (requestID == Constants.refreshTokenID) {
                if (status) {

                    // On success only the token pair changes, in both the preferences and user;
                    // other account fields stay as saved.
                    JSONObject result = j.getJSONObject("Result");
                    String token = result.getString("access_token");
                    String refreshToken = result.getString("refresh_token");
                    SharedPrefsHelper.updateSharedPrefs(context.get(), "token", token);
                    SharedPrefsHelper.updateSharedPrefs(context.get(), "refresh_token", refreshToken);
                    user = User.getInstance();
                    user.setToken(token);
                    user.setRefreshtoken(refreshToken);
                    Log.d("savedtoken", "done");
                    returnList = null;
                } else {
                    // A refusal whose message equals the localized no-internet text keeps the
                    // stored session; any other refusal wipes it, as logoutUser does.
                    if(!message.equalsIgnoreCase(context.get().getString(R.string.no_internet_connection))) {
                        saveUser("", "", "", "", "", "","", "","","");
                        user = null;
                        User.clearInstance();
                    }
                    returnList = null;
                }

                // Runs after both outcomes and sets the canHitRefreshToken preference back to
                // true.
                SharedPrefsHelper.updateSharedPrefs(context.get(), Constants.canHitRefreshToken, "true");

            }
            else if (requestID == Constants.RequestTokenReq) {
                if (status) {
                    JSONObject result = j.getJSONObject("Result");
                    String token = result.getString("token");
                    RequestToken requestToken = new RequestToken(token);
                    returnList = new ArrayList<>();
                    returnList.add(requestToken);
                    Log.d("savedtoken", "done");
                } else {
                    returnList = null;
                }
            }
            else if (requestID == Constants.routeLoginCode) {
                if (status) {
                    JSONObject result = j.getJSONObject("Result");
                    Log.d("result", " route login responseObject done");
                    String routeTo = result.getString("routeTo");
                    String value = result.getString("value");
                    String paymentLink = result.getString("link");
                    String phoneNum = result.getString("phoneNumber");
                    StringResult routeResult = new StringResult(routeTo, value, paymentLink, phoneNum);
                    returnList = new ArrayList<>();
                    returnList.add(routeResult);
                    Log.d("savedtoken", "done");
                } else {
                    returnList = null;
                }
            }
            else if (requestID == Constants.activateSimID) {
                returnList = null;
            } else if (requestID == Constants.requestSMSCode) {
                returnList = null;
            } else if (requestID == Constants.dataversionID) {
                if (status) {
                    // Result here is a plain string, not an object, and it is stored under
                    // dataversion.
                    String version = j.getString("Result");
                    SharedPrefsHelper.updateSharedPrefs(context.get(), "dataversion", version);
                    returnList = null;
                } else {
                    returnList = null;
                }
            } else if (requestID == Constants.deleteAccountID) {
                // There is no status check here: local account data is wiped even when the server
                // reports failure.
                returnList = null;
                saveUser("", "", "", "", "", "","", "","","");
                user=null;
                User.clearInstance();

            } else {
                returnList = null;
            }

        } else {
            // Responses without a status flag are not passed to the listener
            return;
        }
        // Reached for every reply that carries Status or Success, whatever the branch, so the
        // listener hears about failures too.
        getListener().responseReady(requestID, status, message, returnList);

    }

    /**
     * Writes all ten account values to the preferences through SharedPrefsHelper; logout paths
     * pass ten empty strings to blank the stored account.
     */
    private void saveUser(String userID, String token, String phone, String name, String email, String company_name, String company_package, String company_website, String refreshtoken,String newuser) {
        SharedPrefsHelper.updateSharedPrefs(context.get(), "ID", userID);
        SharedPrefsHelper.updateSharedPrefs(context.get(), "token", token);
        SharedPrefsHelper.updateSharedPrefs(context.get(), "refresh_token", refreshtoken);
        SharedPrefsHelper.updateSharedPrefs(context.get(), Constants.userPhoneNumber, phone);
        SharedPrefsHelper.updateSharedPrefs(context.get(), "user_name", email);
        SharedPrefsHelper.updateSharedPrefs(context.get(), "user_email", name);
        SharedPrefsHelper.updateSharedPrefs(context.get(), Constants.newUser, newuser);
        SharedPrefsHelper.updateSharedPrefs(context.get(), "carrier_name", company_name);
        SharedPrefsHelper.updateSharedPrefs(context.get(), "carrier_package", company_package);
        SharedPrefsHelper.updateSharedPrefs(context.get(), "carrier_website", company_website);
    }

    /**
     * Updates only the ID and the two profile keys, with the same key mapping as saveUser, so
     * tokens and carrier data survive a profile edit.
     */
    private void saveUserPrimary(String userID, String name, String email) {
        SharedPrefsHelper.updateSharedPrefs(context.get(), "ID", userID);
        SharedPrefsHelper.updateSharedPrefs(context.get(), "user_name", email);
        SharedPrefsHelper.updateSharedPrefs(context.get(), "user_email", name);
    }

    /**
     * The same value is sent as device_id in both login requests and in logoutUserFromDevice.
     */
    public String getDeviceId() {
        return Installation.id(context.get());
    }

    /**
     * The listener receives responseReady from parseResponse; the context serves preference access
     * and each BaseTask.
     */
    public UserStore(ResponseListener l, Context c) {
        super(l, c);
    }

    public UserStore() {
        super(null, null);
    }


    /**
     * Builds a string of len characters, each drawn from the 36-character alphabet of digits and
     * lowercase letters by a new Random. A len of 0 gives an empty string, and a negative len
     * makes the StringBuilder constructor throw.
     */
    public static String getRandomString(int len) {
        Random rnd = new Random();
        String chars = "0123456789qwertyuiopasdfghjklzxcvbnm";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * Logs an event through the AppsFlyerLib singleton. value is used only when eventName matches
     * Constants.af_payment, ignoring case, and then becomes the revenue parameter.
     */
    public void sendAppsFlyerLogEvent(Context context, String eventName, String value) {

        Map<String, Object> eventValue = new HashMap<String, Object>();

        if(eventName.equalsIgnoreCase( Constants.af_payment)) {
            eventValue.put(AFInAppEventParameterName.REVENUE, value);
        }
        // Every event also carries its own name as a key with an empty value.
        eventValue.put(eventName,"");
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValue);
    }


}
