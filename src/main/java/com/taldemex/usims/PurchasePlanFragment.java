/*
 * Runs one plan purchase through a Stripe PaymentSheet, then shows the outcome on a single status
 * screen. onCreateView restores the plan from saved state and initialises Stripe with a default
 * publishable key. It creates the sheet and asks PaymentStore for payment sheet data for the plan.
 * The reply arrives in responseReady, which sets the customer, ephemeral key, client secret and a
 * server-supplied publishable key before presenting the sheet with Google Pay. The sheet's outcome
 * goes to onPaymentSheetResult, which closes the screen on cancel or calls setPaymentStatus to
 * fill in the plan details, fade out the loading overlay and, on success, refresh the host
 * activity.
 */
package com.taldemex.usims;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.adjust.sdk.Adjust;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class PurchasePlanFragment extends BaseFragment implements ResponseListener {
    /**
     * Plan being bought. onCreateView dereferences it without a check, so the caller sets it
     * before the view is created, unless a saved state brings it back.
     */
    DataPlan dataPlan;
    PaymentStore paymentStore;
    Context context;
    ImageView imagestatus;
    TextView name, status, validity, extra_msg, sizeprice;
    ConstraintLayout validitylayout, loading, cancel;
    DataStore dataStore;
    /**
     * Built in responseReady from the server reply, and read by presentPaymentSheet, which runs
     * right after it is set.
     */
    PaymentSheet.CustomerConfiguration customerConfig;
    private PaymentSheet paymentSheet;
    private String paymentIntentClientSecret;
    PaymentStore payStore;
    private PaymentsClient paymentsClient;
    UserStore userStore;
    MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_purchase_plan, container, false);
        super.onCreate(savedInstanceState);

        userStore = new UserStore();

        // The cast makes this screen usable only inside MainActivity; the reference is kept for
        // the delayed refreshData call after a successful purchase.
        mainActivity = (MainActivity) getActivity();

        imagestatus = view.findViewById(R.id.imagestatus);
        extra_msg = view.findViewById(R.id.extra_msg);
        loading = view.findViewById(R.id.loading);
        dataStore = new DataStore(this, getContext());
        name = view.findViewById(R.id.name);
        sizeprice = view.findViewById(R.id.sizeprice);

        validity = view.findViewById(R.id.validity);
        validitylayout = view.findViewById(R.id.validitylayout);
        status = view.findViewById(R.id.substatus);
        paymentStore = new PaymentStore(this, getContext());
        context = getContext();
        // dataPlan is kept in the saved state when the system recreates this screen.
        if (savedInstanceState != null) {
            dataPlan = (DataPlan) savedInstanceState.getSerializable("dataPlan");
        }

        Log.d("priceplan",""+dataPlan.getPrice());
        Log.d("priceplanfinal",""+(int) (dataPlan.getPrice() * 100));

        cancel = view.findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Configuration
        PaymentConfiguration.init(
                context,
                Constants.publishableKey
        );

        // The callback sends every outcome of the sheet (completed, canceled or failed) to
        // onPaymentSheetResult.
        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);
        // If Adjust.getAdid throws, this empty default is what gets sent in the request below.
        String adid = "";

        // Try to get adid
        try{
            adid = Adjust.getAdid();
            Log.d("adjustId",adid);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The reply comes back to responseReady under Constants.getPaymentSheetID. The third
        // argument is passed as the literal 1.
        paymentStore.getPaymentSheet(
                Constants.getPaymentSheetID,
                dataPlan.getDataplanId(),
                1,
                adid
        );

        return view;
    }

    /**
     * Builds a Google Pay configuration for the production environment with country "US" and
     * currency "USD". It adds the customer configuration set in responseReady, allows delayed
     * payment methods, and then presents the sheet for the given client secret. Any exception is
     * only printed, and no status screen follows it.
     */
    private void presentPaymentSheet(String paymentIntentClientSecret) {

        try{

            PaymentSheet.GooglePayConfiguration googlePayConfiguration = new PaymentSheet.GooglePayConfiguration(
                    PaymentSheet.GooglePayConfiguration.Environment.Production,
                    "US",
                    "USD"
            );


            final PaymentSheet.Configuration configuration = new PaymentSheet.Configuration.Builder("USIMS")
                    .googlePay(googlePayConfiguration)
                    .customer(customerConfig)
                    .allowsDelayedPaymentMethods(true)
                    .build();
            paymentSheet.presentWithPaymentIntent(paymentIntentClientSecret, configuration);

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Both branches fade out the loading overlay and show the plan through string concatenation,
     * for example size 5 gives "5 GB - " followed by the price and a currency. Success reads the
     * currency from the "currency" preference and failure reads it from "currency_iso".
     */
    public void setPaymentStatus(boolean success)
    {
        if (success){
            fadeOutLoading();
            name.setText(""+dataPlan.getName());
            String currency = SharedPrefsHelper.getStringPrefsValue(context, "currency");
            sizeprice.setText(dataPlan.getSize()+" GB - "+dataPlan.getPrice()+" "+currency);
            validity.setText(dataPlan.getValitity_period()+" days");
            status.setText("Purchase Complete");
            imagestatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.complete_icon, null));

            // Posting to the main looper keeps the refresh on the UI thread. The 2000 ms delay
            // leaves "Purchase Complete" visible before MainActivity reloads its data.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.refreshData();
                }
            }, 2000);

        }
        else{
            fadeOutLoading();
            String currency = SharedPrefsHelper.getStringPrefsValue(context, "currency_iso");
            name.setText(""+dataPlan.getName()); sizeprice.setText(dataPlan.getSize()+" GB - "+dataPlan.getPrice()+" "+currency);
            validity.setText(dataPlan.getValitity_period()+" days");
            status.setText("Purchase Failed");
            extra_msg.setText("Please try using another payment method or try again later");
            imagestatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.erroricon, null));
        }
    }

    /**
     * Handles two request codes. A createPayment reply passes its success flag straight to
     * setPaymentStatus. A payment sheet reply either presents the sheet or shows the failure
     * screen.
     */
    @Override
    public void responseReady(int requestCode, boolean success, String message, List<Object> objectList)
    {
        Log.d("testingUsims", "we are here " + message );
        if (requestCode == Constants.createPayment){
            if (success){
                setPaymentStatus(success);
            }
            else{
                setPaymentStatus(success);
            }
        }
        else if (requestCode == Constants.getPaymentSheetID){
            // A failed request or an empty list shows the failed purchase screen.
            if (success && objectList != null && objectList.size() > 0){

                // Only the first element is used, and it must be a PaymentSheetResponse or the
                // cast throws.
                PaymentSheetResponse response = (PaymentSheetResponse) objectList.get(0);
                customerConfig = new PaymentSheet.CustomerConfiguration(
                        response.getCustomerId(),
                        response.getEphemeralKey()
                );
                Log.d("paymentsheet",response.getEphemeralKey());
                paymentIntentClientSecret = response.getPaymentIntent();
                // Replaces the key set in onCreateView before presenting, so the sheet shown next
                // uses the key that came with this payment intent.
                PaymentConfiguration.init(context, response.getPublishableKey());
                presentPaymentSheet(paymentIntentClientSecret);

                // Send AppsFlyer log
                userStore.sendAppsFlyerLogEvent(context,Constants.af_purchase,"");
            }
            else{
                setPaymentStatus(false);
            }
        }
    }

    /**
     * Neither warning code triggers any action here.
     */
    @Override
    public void stringReady(int requestCode, boolean success, String responseCode, String jsonString) {
        // Dealing with warnings
        if ( responseCode.equals("WARNING_CONTINUE_CVV") ) {
        } else if ( responseCode.equals("WARNING_CONTINUE_3DS") ) {
        }
    }

    /**
     * Logs out through a new UserStore bound to this listener, using the current activity.
     */
    @Override
    public void authError(int requestCode) { new UserStore(this, context).logout(getActivity()); }


    // Fades out the loading overlay after a short delay.
    private void fadeOutLoading()
    {
        // Waits 1000 ms, then fades the overlay's alpha to 0 over 200 ms. Setting it to GONE at
        // the end takes the invisible overlay out of layout and touch handling.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loading.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loading.setVisibility(View.GONE);
                    }
                });
            }
        }, 1000L);
    }

    /** Payment result function for Google Pay. Here we could handle things in case of success or fail. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("paymentSuccess","started");
        // Only request code 1236 is handled. A cancel goes back the same way a cancelled
        // PaymentSheet does, and an error logs the status code taken from the intent.
        switch (requestCode) {
            //Check for payment data request
            case 1236:
                // Value passed in AutoResolveHelper
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PaymentData.getFromIntent(data);
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.d("paymentSuccess","canceled");
                        getActivity().onBackPressed();
                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        Status status = AutoResolveHelper.getStatusFromIntent(data);
                        Log.d("paymentSuccess","error "+status.getStatusCode());
                        break;
                }
                break;
            default:
                Log.d("payment_data","done");
                // Handle any other startActivityForResult calls you may have made.
        }
    }

    public void requestPayment(int requestCode)
    {
    }

    /**
     * Saving the plan lets onCreateView restore it from the bundle after recreation, which
     * requires DataPlan to be Serializable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("dataPlan", dataPlan);
    }

    /**
     * On completion, the AppsFlyer payment event is sent with the plan price as a string before
     * the success screen is shown. A cancel leaves the screen, and a failure shows the failure
     * screen.
     */
    private void onPaymentSheetResult(final PaymentSheetResult paymentSheetResult) {
        if (paymentSheetResult instanceof PaymentSheetResult.Completed) {

            userStore.sendAppsFlyerLogEvent(context,Constants.af_payment,String.valueOf(dataPlan.getPrice()));
            setPaymentStatus(true);

        } else if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            getActivity().onBackPressed();
            Log.i("TAGpayment", "Payment canceled!");
        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            setPaymentStatus(false);
            Throwable error = ((PaymentSheetResult.Failed) paymentSheetResult).getError();
        }
    }

    private void setGooglePayAvailable(boolean available) {
        if (!available) {
            Toast.makeText(getActivity(), "nop", Toast.LENGTH_LONG).show();
        }
    }
}
