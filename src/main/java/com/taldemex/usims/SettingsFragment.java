/*
 * Builds the settings screen, where each row's click listener opens another screen through the
 * host MainActivity's addFragmentpop or addFragmentmain. Before opening, the contact,
 * delete-account and bot rows first emit an "appTrigger" socket event when the socket is
 * connected. That event carries the stored phone number and a fresh 32-character request id, which
 * is also saved under Constants.popupId. The eSIM purchase row checks eUICC support, then asks
 * SimStore for a pending eSIM. responseReady chains that reply into a free-eSIM request or a
 * result screen. The logout row opens a confirmation popup whose acceptance returns to onAccept
 * here, which logs out and finishes the activity.
 */
package com.taldemex.usims;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.euicc.EuiccManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.FacebookSdk;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.Object.Message;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.HelperUtil;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.OnFragmentResult;
import com.taldemex.usims.listener.RecyclerItemListener;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment implements RecyclerItemListener, ResponseListener, OnFragmentResult {
    /**
     * Clickable rows of the settings layout, bound in onCreateView and given their listeners
     * there.
     */
    ConstraintLayout contactus, profile, payment, logout, removeaccount, eSimPurchase, engatiBot, faq;
    SimStore simStore;
    MainActivity mainActivity;
    /**
     * Set to this fragment so the logout popup calls back into onAccept below.
     */
    OnFragmentResult fragmentResult;
    /**
     * Assigned only inside checkeSIMCompatibility, and only on API 28 and above.
     */
    EuiccManager mgr;
    TextView number;
    /**
     * Holds this fragment; onAccept hands it to UserStore as the response listener.
     */
    SettingsFragment instance;
    FloatingActionButton floatingContactButton;
    String whatsappSupportNumber;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.settings_fragment, container, false);

        payment = view.findViewById(R.id.payment);
        contactus = view.findViewById(R.id.contact);
        profile = view.findViewById(R.id.profile);
        logout = view.findViewById(R.id.logout);
        fragmentResult = this;
        // Kept for responseReady and onAccept; the cast throws ClassCastException if the host is
        // not a MainActivity.
        mainActivity = (MainActivity) getActivity();
        removeaccount = view.findViewById(R.id.removeaccount);
        eSimPurchase = view.findViewById(R.id.eSim_purchase);
        engatiBot = view.findViewById(R.id.engati_bot);
        faq = view.findViewById(R.id.faq);
        // Passing this makes SimStore deliver its replies to responseReady in this fragment.
        simStore = new SimStore(this, getContext());
        instance = this;

        // The contact row is forced visible and the bot row hidden; both rows open the same chat
        // web page.
        contactus.setVisibility(View.VISIBLE);
        engatiBot.setVisibility(View.GONE);

        // Read once and used only to choose the colour of the phone number below.
        final String carrier_name = SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), "carrier_name");
        // Screen tracking sits in its own try so any failure there is printed and the screen is
        // still built.
        try {
            SeldeVelClass seldeVelClass = new SeldeVelClass();
            seldeVelClass.getInstance(FacebookSdk.getApplicationContext());
            HashMap<String, String> params = new HashMap<>();
            seldeVelClass.trackScreen(FacebookSdk.getApplicationContext(), Constants.SELDEVEL_SETTINGS_SCREEN, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        number = view.findViewById(R.id.number);
        // The stored number carries no leading plus, so one is prepended: a stored "1234567" shows
        // as "+1234567".
        number.setText("+" + SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.userPhoneNumber));

        // The comparison ignores case, so "Alfa" or "ALFA" also turns the number red.
        if (carrier_name.equalsIgnoreCase("alfa")) {
            number.setTextColor(Color.RED);
        }

        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).addFragmentpop(new ProfileFragment(), "Profile", true, true);
            }
        });

        // Opens a fixed FAQ page in a WebviewFragment and records an Adjust event for the tap.
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity hostActivity = ((MainActivity) getActivity());
                WebviewFragment webviewFragment = new WebviewFragment();
                webviewFragment.setTitle("FAQ");
                webviewFragment.setUrl("https://www.carrier-app.example/faq");
                hostActivity.addFragmentpop(webviewFragment, "FAQ", true, true);
                Adjust.trackEvent(new AdjustEvent("f13ws0"));
            }
        });

        // Contact flow: the socket event is optional, but the chat page opens whether or not it
        // was sent.
        contactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The event goes out only while the socket is connected; otherwise nothing is
                // queued or retried here.
                if (SocketHandler.getInstance().getSocket().connected()) {
                    try {

                        JSONObject analyticsData = new JSONObject();
                        analyticsData.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.userPhoneNumber));
                        analyticsData.put("appTrigger", "11");
                        Log.d("Websocket", "emitting appTrigger 11 contact us");
                        // The id is saved under Constants.popupId before the emit, so the stored
                        // value always matches the id of the latest trigger sent.
                        final String requestId = UserStore.getRandomString(32);
                        SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, requestId);
                        analyticsData.put("requestid", requestId);
                        SocketHandler.getInstance().getSocket().emit("appTrigger", analyticsData);

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                // Any exception while building or adding the web view is printed and the tap does
                // nothing further.
                try {
                    MainActivity hostActivity = ((MainActivity) getActivity());
                    WebviewFragment webviewFragment = new WebviewFragment();
                    webviewFragment.setTitle("Engati");
                    // The stored phone number is placed unencoded inside the data_attrs query
                    // value of the chat page address.
                    webviewFragment.setUrl("https://app.engati.com/static/standalone/standalone.html?bot_key=YOUR_ENGATI_BOT_KEY&data_attrs={phone=" + SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.userPhoneNumber) + "}");
                    // Unlike FAQ, the chat page is added through addFragmentmain.
                    hostActivity.addFragmentmain(webviewFragment, "FAQ", true, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Delete-account flow: sends trigger "3" when connected, then always opens
        // DeleteAccountFragment.
        removeaccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SocketHandler.getInstance().getSocket().connected()) {
                    try {

                        JSONObject analyticsData = new JSONObject();
                        analyticsData.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.userPhoneNumber));
                        analyticsData.put("appTrigger", "3");
                        final String requestId = UserStore.getRandomString(32);
                        SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, requestId);
                        analyticsData.put("requestid", requestId);
                        SocketHandler.getInstance().getSocket().emit("appTrigger", analyticsData);
                        Log.d("Websocket", "emitting appTrigger 3 delete account");

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                MainActivity hostActivity = ((MainActivity) getActivity());
                DeleteAccountFragment deleteAccountFragment = new DeleteAccountFragment();
                deleteAccountFragment.setTitle("Delete your account");
                hostActivity.addFragmentmain(deleteAccountFragment, "deleteaccount", true, true);
            }
        });

        payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).addFragmentpop(new PaymentFragment(), "payment", true, true);
            }
        });

        // Logout is not immediate: the popup is tagged with LOGOUT_ACTIVITY_CODE, and only its
        // accept path reaches onAccept.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity hostActivity = ((MainActivity) getActivity());
                PopupSimpleMessageFragment simpleMessageFragment = new PopupSimpleMessageFragment();
                simpleMessageFragment.setMessage(new Message(getResources().getString(R.string.log_out_message),
                        ""));
                simpleMessageFragment.setListener(fragmentResult);
                simpleMessageFragment.setActivity_id(Constants.LOGOUT_ACTIVITY_CODE);
                simpleMessageFragment.setTitle("Log out");
                hostActivity.addFragmentpop(simpleMessageFragment, "logout", true, true);
            }
        });

        engatiBot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This row checks the socket for null before asking whether it is connected.
                if (SocketHandler.getInstance().getSocket() != null) {
                    if (SocketHandler.getInstance().getSocket().connected()) {
                        try {
                            Log.d("Websocket", "emitting appTrigger 1");
                            JSONObject analyticsData = new JSONObject();
                            analyticsData.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.userPhoneNumber));
                            analyticsData.put("appTrigger", "1");
                            final String requestId = UserStore.getRandomString(32);
                            SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, requestId);
                            analyticsData.put("requestid", requestId);
                            SocketHandler.getInstance().getSocket().emit("appTrigger", analyticsData);
                            Log.d("Websocket", "emitting appTrigger 1 engati from settings");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                try {
                    MainActivity hostActivity = ((MainActivity) getActivity());
                    WebviewFragment webviewFragment = new WebviewFragment();
                    webviewFragment.setTitle("Engati");
                    webviewFragment.setUrl("https://app.engati.com/static/standalone/standalone.html?bot_key=YOUR_ENGATI_BOT_KEY&data_attrs={phone=" + SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.userPhoneNumber) + "}");
                    hostActivity.addFragmentmain(webviewFragment, "FAQ", true, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // eSIM purchase flow: track the screen, check device support, then either show an error
        // popup or start the pending-eSIM request.
        eSimPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    SeldeVelClass seldeVelClass = new SeldeVelClass();
                    seldeVelClass.getInstance(FacebookSdk.getApplicationContext());
                    HashMap<String, String> params = new HashMap<>();
                    seldeVelClass.trackScreen(FacebookSdk.getApplicationContext(), Constants.SELDEVEL_ESIM_PURCHASE_SCREEN, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An unsupported device gets a popup built from the device name, the not-supported
                // text and a footer string; no request is made.
                if (!checkeSIMCompatibility()) {

                    PopupErrorFragment addCardFragment = new PopupErrorFragment();
                    String esim_error_message = getResources().getString(R.string.esim_not_supported);
                    String esim_error_footer = getResources().getString(R.string.change_device_or_sim);
                    String device_type = getResources().getString(R.string.device_type);
                    // The title is the device-type label, a space and the device name; the
                    // not-supported text becomes the body.
                    Message message = new Message(device_type + " " + HelperUtil.getDeviceName(), esim_error_message);
                    message.setFooter(esim_error_footer);
                    addCardFragment.setMessage(message);
                    ((MainActivity) getActivity()).addFragmentpop(addCardFragment, "eSim Error", true, false);

                } else {

                    Adjust.trackEvent(new AdjustEvent("gjzm1x"));
                    // The reply arrives in responseReady with request code getPendingeSIMID.
                    simStore.getPendingeSIM(Constants.getPendingeSIMID);
                }
            }
        });

        return view;
    }

    /**
     * Returns true only on API 28 or higher when EuiccManager reports itself enabled. On those
     * versions the result is sent to Adjust as a "true"/"false" callback parameter. On API 27 it
     * returns false with no event. Any exception, such as a missing activity, is printed and
     * yields false.
     */
    public boolean checkeSIMCompatibility() {
        boolean compatible = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mgr = (EuiccManager) getActivity().getSystemService(Context.EUICC_SERVICE);
                compatible = mgr.isEnabled();
                AdjustEvent compatibilityEvent = new AdjustEvent("1jgtie");
                compatibilityEvent.addCallbackParameter("compatible", compatible ? "true" : "false");
                Adjust.trackEvent(compatibilityEvent);
            } else {
                compatible = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            compatible = false;
        }
        return compatible;
    }

    /**
     * Handles two chained requests. A pending eSIM reply with at least one item shows the success
     * screen; otherwise it starts the free-eSIM request. The free-eSIM reply with at least one
     * item shows the same success screen; otherwise it shows the eSIM download popup.
     */
    @Override
    public void responseReady(int request_code, boolean success, String message, List<Object> list) {
        if (request_code == Constants.getPendingeSIMID) {

            // The purchase type is recorded as "Esim" for every pending-eSIM reply, before its
            // content is checked.
            SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.purchase, "Esim");

            // Trigger "8" is emitted for each pending-eSIM reply when the socket is connected,
            // whatever the reply holds.
            if (SocketHandler.getInstance().getSocket().connected()) {
                try {
                    JSONObject analyticsData = new JSONObject();
                    analyticsData.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.userPhoneNumber));
                    analyticsData.put("appTrigger", "8");
                    final String requestId = UserStore.getRandomString(32);
                    SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, requestId);
                    analyticsData.put("requestid", requestId);
                    SocketHandler.getInstance().getSocket().emit("appTrigger", analyticsData);
                    Log.d("Websocket", "emitting appTrigger 8 setting esim purchase");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // A null list and an empty list are handled alike: both lead to requesting a free
            // eSIM.
            if (list != null) {

                if (list.size() > 0) {

                    // Only the first element is used, and it is cast to Esim.
                    Esim esim = (Esim) list.get(0);

                    try {
                        // The eSIM is stored under Constants.Esim before the success screen opens;
                        // any failure in either step is printed and no screen is shown.
                        SharedPrefsHelper.updateObjectValue(FacebookSdk.getApplicationContext(), Constants.Esim, esim);
                        PurchaseEsimSuccessFragment purchaseEsimFragment = new PurchaseEsimSuccessFragment();
                        purchaseEsimFragment.setEsim(esim);
                        mainActivity.addFragmentmain(purchaseEsimFragment, "purchase_status", true, false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    // The reply to this call returns here with getfreeEsimID.
                    simStore.allocateFreeESIM(Constants.getfreeEsimID);
                }
            } else {
                simStore.allocateFreeESIM(Constants.getfreeEsimID);
            }
        } else if (request_code == Constants.getfreeEsimID) {
            // The free-eSIM reply mirrors the pending branch, except that an empty or null list
            // opens PopupEsimFragment instead of making another request.
            if (list != null) {
                if (list.size() > 0) {
                    Esim esim = (Esim) list.get(0);
                    try {
                        SharedPrefsHelper.updateObjectValue(FacebookSdk.getApplicationContext(), Constants.Esim, esim);
                        PurchaseEsimSuccessFragment purchaseEsimFragment = new PurchaseEsimSuccessFragment();
                        purchaseEsimFragment.setEsim(esim);
                        mainActivity.addFragmentmain(purchaseEsimFragment, "purchase_status", true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    PopupEsimFragment popupEsimFragment = new PopupEsimFragment();
                    // This screen is added with both flags false, unlike the success screen.
                    mainActivity.addFragmentmain(popupEsimFragment, "eSim Download", false, false);
                }
            } else {
                PopupEsimFragment popupEsimFragment = new PopupEsimFragment();
                mainActivity.addFragmentmain(popupEsimFragment, "eSim Download", false, false);
            }
        }
    }

    @Override
    public void stringReady(int request_code, boolean success, String message, String result) {

    }


    /**
     * An authentication error from either store call logs the user out through UserStore.
     */
    @Override
    public void authError(int request_code) {
        UserStore userStore = new UserStore(this, getContext());
        userStore.logout(getActivity());
    }

    /**
     * Runs whatever activity_id is passed: records the logout event, logs out through UserStore,
     * then finishes the host activity. An exception in any step is printed, and the remaining
     * steps are skipped.
     */
    @Override
    public void onAccept(int activity_id) {
        Adjust.trackEvent(new AdjustEvent("dors2g"));
        try {
            UserStore userStore = new UserStore(instance, FacebookSdk.getApplicationContext());
            userStore.logout(mainActivity);
            mainActivity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReject() {

    }

    @Override
    public void onItemClick(int position) {

    }
}
