/*
 * Runs an eSIM purchase: on view creation it asks the backend for payment sheet data, then
 * presents a Stripe PaymentSheet built from the customer id, ephemeral key and payment intent in
 * the reply. A completed payment starts polling the order status once a second until a final
 * reply, which either opens the success screen or the payment error popup. If the payment sheet
 * request fails, it looks for an eSIM that still awaits installation and offers an install popup,
 * or else requests the SIM list. Every backend reply comes to responseReady keyed by request id,
 * and order_id and pending link the purchase reply to the polling loop.
 */
package com.taldemex.usims;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.Object.Message;
import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import java.util.List;
import java.util.Objects;

public class PurchaseESimFragment extends BaseFragment implements ResponseListener {

    DataStore dataStore;

    MainActivity mainActivity;
    ConstraintLayout cancel, loading;
    ConstraintLayout validitylayout;
    Context context;
    PaymentStore paymentStore;
    private String paymentIntentClientSecret;
    private PaymentSheet paymentSheet;
    PaymentSheet.CustomerConfiguration customerConfig;
    UserStore userStore;
    /**
     * Stays true until a final status reply; each scheduled poll checks it before sending a
     * request.
     */
    boolean pending = true;
    SimStore simstore;
    /**
     * Taken from the payment sheet reply and also saved to shared preferences; each status request
     * sends it.
     */
    String order_id;
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The context is passed in rather than taken from getContext(). The result handlers below use
     * it for shared preferences and analytics events.
     */
    public PurchaseESimFragment(Context context) {
        this.context = context;
    }

    /**
     * Used when the system recreates the fragment; the context is then taken at view creation.
     */
    public PurchaseESimFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_purchase_esim, container, false);
        super.onCreate(savedInstanceState);
        // Falls back to the attached context when the no-argument constructor was used.
        if (context == null) {
            context = getContext();
        }

        loading = rootView.findViewById(R.id.loading);

        dataStore = new DataStore(this, getContext());
        simstore = new SimStore(this, getContext());
        paymentStore = new PaymentStore(this, getContext());
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        mainActivity = (MainActivity) getActivity();

        Adjust.trackEvent(new AdjustEvent("cme8ul"));



        // Built without a listener; it is only used here to send tracking events.
        userStore = new UserStore();

        // A first setup with the key from Constants; the reply handler sets it up again with the
        // key the server returns.
        PaymentConfiguration.init(getContext(), Constants.publishableKey);

        // Built during view creation, before the fragment starts, because the sheet registers for
        // an activity result; its outcome goes to onPaymentSheetResult.
        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);

        // Hit backend api to get customer configuration
        paymentStore.getESimPaymentSheet(Constants.getPaymentSheetID);

        cancel = rootView.findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    private void presentPaymentSheet(String paymentIntentClientSecret) {
        try {
            // Google Pay is offered in the production environment for country US and currency USD.
            PaymentSheet.GooglePayConfiguration googlePayConfiguration = new PaymentSheet.GooglePayConfiguration(PaymentSheet.GooglePayConfiguration.Environment.Production,
                    "US", "USD");

        // customerConfig has to be set from the payment sheet reply before this runs, so it is
        // only called from that reply.
        PaymentSheet.Configuration configuration = new PaymentSheet.Configuration.Builder("USIMS")
                .customer(customerConfig)
                .googlePay(googlePayConfiguration)
                .allowsDelayedPaymentMethods(true)
                .build();
        // Present Payment Sheet
        paymentSheet.presentWithPaymentIntent(paymentIntentClientSecret, configuration);
    } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void responseReady(int requestId, boolean success, String response, List<Object> list) {
        // Once the user has left this screen its replies are dropped, which also ends the status
        // polling.
        if (!isAdded()) {
            return;
        }

        if (requestId == Constants.getPaymentSheetID) {
            Bundle params = new Bundle();
            // Logged for every payment sheet reply, whether or not it succeeded.
            params.putString("product_id", "2");
            params.putString("product_name", "ESIM");
            mFirebaseAnalytics.logEvent("begin_checkout", params);

            if (success) {
                // A success with no items does nothing more; the sheet is not shown and the
                // loading view stays.
                if (list != null && list.size() > 0) {

                    Adjust.trackEvent(new AdjustEvent("cme8ul"));
                    PaymentSheetResponse paymentSheetResponse = (PaymentSheetResponse) list.get(0);

                    customerConfig = new PaymentSheet.CustomerConfiguration(
                            paymentSheetResponse.getCustomerId(),
                            paymentSheetResponse.getEphemeralKey()
                    );
                    order_id = paymentSheetResponse.getOrderId();

                    SharedPrefsHelper.updateSharedPrefs(context, Constants.purchasedEsimOrderId, order_id);

                    paymentIntentClientSecret = paymentSheetResponse.getPaymentIntent();
                    // The server's key replaces the one from Constants just before the sheet is
                    // presented with the new intent secret.
                    PaymentConfiguration.init(context, paymentSheetResponse.getPublishableKey());
                    presentPaymentSheet(paymentIntentClientSecret);

                    userStore.sendAppsFlyerLogEvent(context, Constants.af_purchase, "");

                }
            } else {
                // A failed payment sheet request turns into a check for an eSIM that is waiting to
                // be installed.
                simstore.getPendingeSIM(Constants.getPendingeSIMID);
            }
        } else if (requestId == Constants.getPendingeSIMID) {
            if (list != null) {
                if (list.size() > 0) {
                    // The popup carries the pending eSIM and an Install action; this screen is
                    // closed before the popup is added.
                    PopupBasicFragment fragment = new PopupBasicFragment();
                    Esim esim = (Esim) list.get(0);
                    fragment.initializeView(1,
                            getResources().getString(R.string.warning), "",
                            getResources().getString(R.string.pending_installation_esim), "",
                            getResources().getString(R.string.Install), null, esim);

                    mainActivity.onBackPressed();
                    mainActivity.addFragmentpop(fragment, "eSim Download",
                            true, false);
                } else {
                    // With no pending eSIM the SIM list is requested instead; a null list does
                    // nothing.
                    simstore.getSims(Constants.getSimsID, false);
                }
            }
        } else if (requestId == Constants.purchaseESimStatusID) {
            if (success) {
                // Clearing the flag stops the polling loop even when the list is empty.
                pending = false;
                // The success steps run once per eSIM in the list; an empty list only stops
                // polling.
                for (Esim esim : (List<Esim>) (List) list) {
                    fadeOutLoading();

                    // Remove the fragment currently shown in the big content container
                    mainActivity.getSupportFragmentManager().beginTransaction().remove(Objects.requireNonNull(mainActivity
                            .getSupportFragmentManager().findFragmentById(R.id.big_content))).commit();

                    // Store the purchased eSim in shared preferences
                    SharedPrefsHelper.updateObjectValue(context, Constants.Esim, esim);

                    // open purchase eSim success fragment
                    PurchaseEsimSuccessFragment purchaseEsimSuccessFragment = new PurchaseEsimSuccessFragment();
                    purchaseEsimSuccessFragment.setEsim(esim);

                    mainActivity.addFragmentmain(purchaseEsimSuccessFragment, "purchase_status",
                            true, false);
                }
            } else {
                // Check for error message
                if (response.equalsIgnoreCase("Order not ready") || response.equalsIgnoreCase("Order not found")) {
                    getEsimAfterPurchase();
                } else {
                    pending = false;
                    showPaymentError();
                }
            }
        }
    }

    @Override
    public void authError(int requestId) {
        new UserStore(this, getContext()).logout(getActivity());
    }

    /**
     * The loading view starts fading one second after the call and is GONE after the 200 ms fade,
     * about 1.2 s in all.
     */
    private void fadeOutLoading() {
        // Create a delay of 1 second before running the code
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loading.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                loading.setVisibility(View.GONE);
                            }
                        });
            }
        }, 1000); // Delay of 1000 milliseconds (1 seconds)
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("paymentSuccess", "started");
        switch (requestCode) {
            case 1236:
                // For request code 1236, a cancel or an error closes the screen and logs it; an OK
                // reads the payment data from the intent and leaves the screen open.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PaymentData.getFromIntent(data);

                        break;
                    case Activity.RESULT_CANCELED:
                        // The user cancelled payment with Google Pay.
                        Log.d("paymentSuccess", "canceled");
                        getActivity().onBackPressed();
                        break;

                    case AutoResolveHelper.RESULT_ERROR:
                        // handle error when making a call to load Payment data
                        Status status = AutoResolveHelper.getStatusFromIntent(data);
                        getActivity().onBackPressed();
                        Log.d("paymentSuccess", "error " + status.getStatusCode());
                        break;
                }
                break;
            default:
                Log.d("payment_data", "done");
        }
    }

    /**
     * A single status request after one second. Each reply that is not final schedules the next
     * one, so polling keeps going until pending is false or the user leaves the screen.
     */
    private void getEsimAfterPurchase() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A poll that is due after pending was cleared sends nothing, which ends the loop.
                if (pending) {
                    paymentStore.getPurchaseESimStatus(Constants.purchaseESimStatusID, order_id);
                }
            }
        }, 1000); // Delay of 1000 milliseconds (1 seconds)
    }

    private void setGooglePayAvailable(boolean available) {
        if (!available) {

            Toast.makeText(getActivity(), "nop", Toast.LENGTH_LONG).show();
        }
    }

    private void onPaymentSheetResult(final PaymentSheetResult paymentSheetResult) {
        // A completed payment starts the status polling. A cancel closes the screen. A failure
        // shows the unsuccessful payment screen.
        if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            Adjust.trackEvent(new AdjustEvent("jsbt0w"));
            // The eSIM price from Constants is sent as the value of the payment event.
            userStore.sendAppsFlyerLogEvent(context, Constants.af_payment, String.valueOf(Constants.ESIM_PRICE));
            getEsimAfterPurchase();
        } else if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            getActivity().onBackPressed();
            Log.i("TAGpayment", "Payment canceled!");
        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            Throwable error = ((PaymentSheetResult.Failed) paymentSheetResult).getError();
            showPaymentError();
        }
    }

    private void showPaymentError() {
        // open purchase eSim error fragment
        PopupErrorFragment fragment = new PopupErrorFragment();
        String title = getResources().getString(R.string.Unsuccessful_Payment);
        String header = getResources().getString(R.string.esim_purchase);
        String content = getResources().getString(R.string.Unsuccessful_Payment_details);
        // The error popup gets the unsuccessful payment title and details, with the eSIM purchase
        // text as its header.
        Message msg = new Message(title, content);
        msg.setHeader(header);
        fragment.setMessage(msg);

        mainActivity.addFragmentmain(fragment, "paymenError",
                true, false);
    }


    @Override
    public void stringReady(int requestId, boolean success, String response, String message) {
    }
}
