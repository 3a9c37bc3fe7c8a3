/*
 * Installs a purchased eSIM on the device. The install button first checks EuiccManager support,
 * then registers a broadcast receiver and asks EuiccManager to download the subscription from the
 * stored activation code. The system reports back through a PendingIntent broadcast with the
 * download_subscription action. The receiver reads that result and then starts a resolution
 * activity, retries once, records success and reports it through PaymentStore.activateESim, or
 * shows the failure screen. Progress lives in shared preferences: the install status becomes 1
 * when the download starts, 2 on device success and 3 once the server confirms, and
 * isEsimInstallPageOpen is true while the screen is alive.
 */
package com.taldemex.usims;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.Object.Message;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.HelperUtil;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.user.UserStore;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseEsimSuccessFragment extends BaseFragment implements ResponseListener {


    /**
     * Intent for the system screen that manages embedded subscriptions.
     */
    private static final Intent MANAGE_INTENT =
            new Intent(EuiccManager.ACTION_MANAGE_EMBEDDED_SUBSCRIPTIONS);

    /**
     * Activation code passed to DownloadableSubscription.forActivationCode. It is copied from esim
     * in onCreateView only, so an Esim set after that point leaves it at its initial value.
     */
    String LPACode = "";
    Esim esim;
    /**
     * Fetched in onCreateView and fetched again in checkeSIMCompatibility on every tap of the
     * install button, so the download always uses the latest instance.
     */
    EuiccManager mgr;
    Context context;
    /**
     * A single receiver instance is shared by onCreateView, the install button, the finish and
     * back handlers and onDestroyView. Every register and unregister call therefore refers to the
     * same object.
     */
    BroadcastReceiver receiver;
    /**
     * Set when a resolvable error could not be resolved and the download was started again.
     */
    boolean retried = false;

    UserStore userStore;
    private MainActivity mainActivity;
    PaymentStore paymentStore;


    ConstraintLayout finish;
    ConstraintLayout installbutton;
    ConstraintLayout contact_us;
    ConstraintLayout loading;
    ImageView success_icon;
    TextView title_status;
    TextView message_text;


    ImageView backing;
    /**
     * Used both on the callback intent built in startDownloadESimProcess and in the receiver's
     * IntentFilter, so the two must stay equal for results to arrive.
     */
    static final String ACTION_DOWNLOAD_SUBSCRIPTION = "download_subscription";
    /**
     * The receiver is registered with this broadcast permission, so only senders holding it can
     * deliver a download result.
     */
    static final String LPA_DECLARED_PERMISSION = "com.taldemex.usims.permission.BROADCAST";


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.purchase_esim_status_fragment, container, false);
        super.onCreate(savedInstanceState);
        paymentStore = new PaymentStore(this, getActivity());

        context = getContext();

        finish = rootView.findViewById(R.id.finishbutton);
        installbutton = rootView.findViewById(R.id.getbutton);
        contact_us = rootView.findViewById(R.id.contact_us);
        success_icon = rootView.findViewById(R.id.success_icon);
        title_status = rootView.findViewById(R.id.title_status);
        loading = rootView.findViewById(R.id.loading);
        message_text = rootView.findViewById(R.id.message);
        backing = rootView.findViewById(R.id.backing);


        userStore = new UserStore();
        mainActivity = ((MainActivity) getActivity());

        // Marks the install page as open. onDestroy, finish and the install-without-Esim path set
        // the flag back to false.
        SharedPrefsHelper.updateSharedPrefs(context, Constants.isEsimInstallPageOpen, "true");

        // LPACode gets a value only when an Esim with an activation code was set before the view
        // was built.
        if (esim != null && esim.getActivation_code() != null) {
            LPACode = esim.getActivation_code();
        }
        // Screen tracking is wrapped so that an analytics failure is only printed and never stops
        // the view from being built.
        try {
            SeldeVelClass seldeVelClass = new SeldeVelClass();
            seldeVelClass.getInstance(getContext());
            HashMap<String, String> hashMap = new HashMap<>();
            seldeVelClass.trackScreen(getContext(), Constants.SELDEVEL_ESIM_ACTIVATION_SCREEN, hashMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the lookup through getActivity() throws, the EuiccManager is taken from the
        // MainActivity reference stored just above.
        try {
            mgr = (EuiccManager) getActivity().getSystemService(Context.EUICC_SERVICE);
        } catch (Exception e) {
            mgr = (EuiccManager) mainActivity.getSystemService(Context.EUICC_SERVICE);
        }
        // Without an Esim the layout keeps its default icon and title, and the install button
        // later just closes the screen.
        if (esim != null) {
            success_icon.setImageResource(R.drawable.purchasecomplete);
            String title = getActivity().getResources().getString(R.string.eSIM_awaiting_installation);
            title_status.setText(title);
        }

        contact_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty stored number, or a WhatsApp launch that returns false, both fall back
                // to opening the in-app contact fragment.
                String whatsappNumber = SharedPrefsHelper.getStringPrefsValue(getContext(), "whatsapp_support_button");

                if (whatsappNumber.equalsIgnoreCase("")) {
                    ContactFragment contactFragment = new ContactFragment();
                    contactFragment.setTitle("Contact Us");
                    ((MainActivity) getActivity()).addFragmentpop(contactFragment, "contactus", true, true);
                } else {
                    if (!((MainActivity) getActivity()).initiateWhatsappSupport(whatsappNumber)) {
                        ContactFragment contactFragment = new ContactFragment();
                        contactFragment.setTitle("Contact Us");
                        ((MainActivity) getActivity()).addFragmentpop(contactFragment, "contactus", true, true);
                    }
                }
            }
        });


        // Handles the first download callback and also the callbacks from any resolution activity,
        // because every PendingIntent built here carries the same action and package.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    // This is the result code EuiccManager attached when it sent the callback. The
                    // branch chain further down is chosen from it.
                    int resultCode = getResultCode();
                    int detailedCode = intent
                            .getIntExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE, -5);
                    // -5 is the default used for every missing integer extra.
                    int resolvableCode = intent.getIntExtra("1", -5);
                    int operationCode = intent
                            .getIntExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_OPERATION_CODE, -5);
                    int errorCode = intent
                            .getIntExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_ERROR_CODE, -5);
                    String smdxSubjectCode = intent
                            .getStringExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_SUBJECT_CODE);
                    String smdxReasonCode = intent
                            .getStringExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_REASON_CODE);
                    String resultData = getResultData();


                    Log.d("TAG1", "resultCode : " + resultCode);
                    Log.d("TAG1", "detailedCode : " + detailedCode);
                    Log.d("TAG1", "resolvableCode : " + resolvableCode);
                    Log.d("TAG1", "operationCode : " + operationCode);
                    Log.d("TAG1", "errorCode : " + errorCode);
                    Log.d("TAG1", "smdxSubjectCode : " + smdxSubjectCode);
                    Log.d("TAG1", "smdxReasonCode : " + smdxReasonCode);
                    Log.d("TAG1", "ResultData : " + resultData);

                    // Logs every extra for diagnosis, and extras with no value print as NULL.
                    Bundle bundle = intent.getExtras();
                    Log.d("TAG1", "_________________________________________");

                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            Log.e("TAG1", key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
                        }
                    }

                    // These checks only log a category of failure and never change which branch
                    // below handles the result.
                    if (operationCode == EuiccManager.OPERATION_DOWNLOAD && errorCode == EuiccManager.ERROR_CARRIER_LOCKED) {
                        Log.d("TAG1", "carrier locked");
                    } else if (operationCode == EuiccManager.OPERATION_SMDX) {
                        Log.d("TAG1", "SM-DP+/SM-DS errors");
                    } else if (errorCode == EuiccManager.ERROR_TIME_OUT) {
                        Log.d("TAG1", "all types of time out issues");
                    } else if ("8.1".equals(smdxSubjectCode) && "3.1".equals(smdxReasonCode)) {
                        Log.d("TAG1", "insufficient memory");
                    }
                    Log.d("TAG1", "_________________________________________");

                    Log.d("TAG1", "??????" + resultCode + " " + detailedCode + " " + resolvableCode);

                    // Joins the codes with pipes in this order: result, detailed, resolvable,
                    // operation and error, with two empty columns between them, followed by the
                    // activation code. For example, result 0 with none of the extras present gives
                    // "0 | -5 | -5 |  | -5 |  | -5 | " followed by the code.
                    String logLine = resultCode + " | " + detailedCode + " | " + resolvableCode + " |  | " + operationCode + " |  | " + errorCode + " | " + esim.getActivation_code();
                    paymentStore.sendLog(Constants.sendLogID, logLine);

                    // A positive result code combined with a positive value under key "1" takes
                    // this path before the RESOLVABLE_ERROR check is reached. A resolvable error
                    // carrying that extra is therefore resolved here, and if resolution throws,
                    // the failure screen is shown instead of a retry.
                    if (resultCode > 0 && resolvableCode > 0) {

                        try {
                            // FLAG_MUTABLE lets the system fill in result extras from Android 12
                            // (S) onward. Below S only FLAG_UPDATE_CURRENT is used.
                            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                flags = PendingIntent.FLAG_UPDATE_CURRENT;
                            }
                            // The received intent is restricted to this package before being
                            // wrapped, so the resolution callback comes back to this app's
                            // receiver.
                            intent.setPackage(context.getPackageName());
                            // The result code doubles as the PendingIntent request code, so each
                            // code gets its own PendingIntent, and FLAG_UPDATE_CURRENT replaces
                            // the extras of an earlier one that used the same code.
                            PendingIntent callbackIntent =
                                    PendingIntent.getBroadcast(
                                            getActivity(),
                                            resultCode,
                                            intent,
                                            flags);
                            // The received intent is handed back so the resolution activity gets
                            // the details it needs, and its outcome is broadcast through
                            // callbackIntent to this receiver.
                            mgr.startResolutionActivity(getActivity(), resultCode, intent, callbackIntent);
                        }catch (Exception ex){

                            // The backend is told about the failed install only while the socket
                            // is connected. A new 32-character request id is saved under popupId
                            // before the event is emitted.
                            if (SocketHandler.getInstance().getSocket().connected()) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.userPhoneNumber));
                                    jsonObject.put("appTrigger", "10");
                                    jsonObject.put("isEsimInstallationFailed", 1);
                                    String requestid = UserStore.getRandomString(32);
                                    SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.popupId, requestid);
                                    jsonObject.put("requestid", requestid);
                                    SocketHandler.getInstance().getSocket().emit("appTrigger", jsonObject);
                                    Log.d("Websocket", "emitting appTrigger 10 esim activation failed");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Failure screen: loading and finish are hidden, the install button is
                            // shown again for another attempt, and contact support is offered.
                            loading.setVisibility(View.GONE);
                            finish.setVisibility(View.GONE);
                            installbutton.setVisibility(View.VISIBLE);
                            success_icon.setImageResource(R.drawable.cancel_error);
                            String title = getActivity().getResources().getString(R.string.sim_activation_failed);
                            String message = getActivity().getResources().getString(R.string.sim_activation_failed_details);
                            title_status.setText(title);
                            message_text.setText(message);
                            contact_us.setVisibility(View.VISIBLE);
                            ex.printStackTrace();
                        }


                    } else if (resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR && !retried) {

                        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        }
                        try {
                            Log.d("TAG1", "2_________________________________________");
                            // This is the same resolution setup as above, reached when the
                            // resolvable-error result has no positive key "1" extra.
                            intent.setPackage(context.getPackageName());
                            PendingIntent callbackIntent =
                                    PendingIntent.getBroadcast(
                                            getActivity(),
                                            resultCode,
                                            intent,
                                            flags);
                            mgr.startResolutionActivity(getActivity(), resultCode, intent, callbackIntent);
                        } catch (Exception e) {
                            Log.d("TAG1", "2_________________________________________ CATCH  " + e);
                            // Retried once; the same error again shows the failure below.
                            retried = true;
                            // The new download reports back to the same receiver, which is still
                            // registered.
                            startDownloadESimProcess();
                            e.printStackTrace();
                        }
                    } else if (resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK) {
                        // Status 2 means the device installed the profile, and responseReady
                        // raises it to 3 once the server confirms.
                        SharedPrefsHelper.updateSharedPrefs(context, Constants.Esim_installation_status, "2");
                        AdjustEvent adjustEvent = new AdjustEvent("gjzm1x");
                        Adjust.trackEvent(adjustEvent);
                        loading.setVisibility(View.GONE);
                        // Sends the installed ICCID to the backend, and the reply arrives in
                        // responseReady under activateESimID.
                        paymentStore.activateESim(Constants.activateESimID, esim.getIccid());
                        success_icon.setImageResource(R.drawable.purchasecomplete);
                        title_status.setText("eSIM activation completed");
                        message_text.setText("");
                        installbutton.setVisibility(View.GONE);
                        finish.setVisibility(View.VISIBLE);

                        userStore.sendAppsFlyerLogEvent(context, Constants.af_install, "");

                        // The finish listener is attached only after a successful install, so
                        // before that this fragment sets no handler on it.
                        finish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SharedPrefsHelper.updateSharedPrefs(context, Constants.isEsimInstallPageOpen, "false");
                                    mainActivity.refreshUi();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try{
                                    // Unregisters before leaving. onDestroyView then tries again,
                                    // and the wrapped call there absorbs the exception from a
                                    // second unregister.
                                    getActivity().unregisterReceiver(receiver);
                                    getActivity().onBackPressed();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Refreshes the main activity straight away as well, not only when finish
                        // is tapped.
                        mainActivity.refreshUi();
                    } else {
                        // Any other result code ends here with the failure screen, including an
                        // error or a resolvable error that arrives after retried is set.
                        Log.d("esimcallback", "nothing to be said...");
                        loading.setVisibility(View.GONE);
                        finish.setVisibility(View.GONE);
                        installbutton.setVisibility(View.VISIBLE);
                        success_icon.setImageResource(R.drawable.cancel_error);
                        String title = getActivity().getResources().getString(R.string.sim_activation_failed);
                        String message = getActivity().getResources().getString(R.string.sim_activation_failed_details);
                        title_status.setText(title);
                        message_text.setText(message);
                        contact_us.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                    // Any exception while handling the result is logged and swallowed, so the
                    // screen can stay in its loading state.
                    Log.d("TAG1", " MAIN RECEIVER EXCEPTION" + e);

                }
            }

        };

        // Registered as soon as the view exists, with LPA_DECLARED_PERMISSION required of the
        // sender. A null handler means onReceive runs on the main thread.
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_DOWNLOAD_SUBSCRIPTION),
                LPA_DECLARED_PERMISSION, null);

        backing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back refreshes the main activity, drops the receiver and then leaves through
                // onBackPressed.
                mainActivity.refreshUi();
                unregisterReceiver();
                try {
                    getActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // An incompatible device gets an error popup and no download.
        installbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compatibility is checked again on every tap, which also refreshes mgr and sends
                // the analytics event.
                if (!checkeSIMCompatibility()) {
                    PopupErrorFragment popup = new PopupErrorFragment();
                    String error_title = getActivity().getResources().getString(R.string.esim_not_supported);
                    String footer = getActivity().getResources().getString(R.string.change_device_or_sim);
                    String device = getResources().getString(R.string.device_type);
                    Message message = new Message(device + " " + HelperUtil.getDeviceName(), error_title);
                    message.setFooter(footer);
                    popup.setMessage(message);
                    ((MainActivity) getActivity()).addFragmentpop(popup, "eSim Error", true, false);
                    return;
                }
                // With no Esim there is nothing to download, so the fragment in big_content is
                // removed and the open flag is cleared.
                if (esim == null) {

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.big_content)).commit();
                    SharedPrefsHelper.updateSharedPrefs(context, Constants.isEsimInstallPageOpen, "false");
                } else {
                    installbutton.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                    // Each manual attempt resets retried, which gives it one fresh automatic
                    // retry.
                    retried = false;
                    // Registered again here because finish or back may already have unregistered
                    // the receiver.
                    getActivity().registerReceiver(receiver, new IntentFilter(ACTION_DOWNLOAD_SUBSCRIPTION),
                            LPA_DECLARED_PERMISSION, null);
                    startDownloadESimProcess();
                }
            }
        });

        return rootView;
    }

    public void startDownloadESimProcess() {
        // The first callback PendingIntent uses request code 0, which keeps it apart from the
        // resolution callbacks keyed by a positive result code.
        DownloadableSubscription sub = DownloadableSubscription.forActivationCode(LPACode);
        Intent intent =
                new Intent(ACTION_DOWNLOAD_SUBSCRIPTION);
        intent.setPackage(getActivity().getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        try {
            PendingIntent callbackIntent =
                    PendingIntent.getBroadcast(getActivity(), 0, intent, flags);
            // Passing true asks for a switch to the profile after download. Status 1 is stored
            // only if this call does not throw, and the outcome arrives later at the receiver.
            mgr.downloadSubscription(sub, true, callbackIntent);
            SharedPrefsHelper.updateSharedPrefs(context, Constants.Esim_installation_status, "1");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Must be called before onCreateView, which copies the activation code and picks the initial
     * icon and title.
     */
    public void setEsim(Esim esim) {
        this.esim = esim;
    }


    @Override
    public void responseReady(int responseID, boolean success, String messageString, List<Object> objects) {

        // Only the activateESim reply is handled. Success stores status 3, while a failed reply
        // leaves the status at 2.
        if (responseID == Constants.activateESimID) {
            Log.d("TAG1", " success is " + success + ";        message is " + messageString + ";      objects is " + objects.toString());
            if (success) {
                SharedPrefsHelper.updateSharedPrefs(context, Constants.Esim_installation_status, "3");
            }
        }
    }

    @Override
    public void authError(int code) {
        new UserStore(this, getContext()).logout(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("esim", "installation");
    }


    /**
     * Wrapped because unregistering a receiver that is not registered throws. That happens when
     * finish or back has already removed it before onDestroyView runs.
     */
    public void unregisterReceiver() {
        try {

            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkPermission(String permission, int requestCode) {
        // Asks for the permission only while it is denied. The user's answer goes to the
        // activity's permission callback, not to a method of this class.
        if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {

            // Requesting the permission
            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
        }
    }

    public boolean checkeSIMCompatibility() {
        boolean compatibility;
        try {
            // Below Android 9 (P), where EuiccManager is not available, and on any exception the
            // result is false. Otherwise the method returns isEnabled, which is also sent as a
            // true or false callback parameter on an analytics event.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Check that the device is capable of downloading embedded subscriptions.
                mgr = (EuiccManager) getActivity().getSystemService(Context.EUICC_SERVICE);
                compatibility = mgr.isEnabled();
                AdjustEvent adjustEvent = new AdjustEvent("1jgtie");
                adjustEvent.addCallbackParameter("compatible", compatibility ? "true" : "false");
                Adjust.trackEvent(adjustEvent);
                return compatibility;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    @Override
    public void stringReady(int responseID, boolean success, String messageString, String string) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the receiver with the view keeps later callbacks from touching views that no
        // longer exist.
        unregisterReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the open flag even when the screen is left without tapping finish or back.
        SharedPrefsHelper.updateSharedPrefs(context, Constants.isEsimInstallPageOpen, "false");
    }

}
