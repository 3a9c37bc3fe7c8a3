/*
 * Shows a SIM order's buyer, address and product, and takes payment for it with the Stripe
 * PaymentSheet. setSimOrder must be called before the view is built; without an order the fragment
 * goes back at once. Tapping the get button logs an Adjust event and asks PaymentStore for a
 * payment sheet. responseReady then stores the customer configuration and client secret and
 * presents the sheet, and onPaymentSheetResult handles the outcome. A purchaseSimID reply opens
 * PurchaseStatusFragment with the server's order response.
 */
package com.taldemex.usims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.taldemex.usims.Object.OrderResponse;
import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.Object.Price;
import com.taldemex.usims.Object.SimOrder;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.user.UserStore;

import java.util.List;
import java.util.Map;

public class OrderSummaryFragment extends BaseFragment implements ResponseListener {

    MainActivity mainActivity;
    SimOrder simOrder;
    PaymentStore paymentStore;

    TextView fname, lname, email;
    TextView product_price, product_name;
    TextView street, city, region, country, postalcode;
    ConstraintLayout get, cancel, loading;
    private Context context;
    /**
     * Product price text last written by refreshView. It is sent with the AppsFlyer payment event.
     */
    String price = "";


    private PaymentsClient mPaymentsClient;

    private PaymentSheet paymentSheet;
    UserStore userStore;


    /**
     * Client secret taken from the payment sheet reply and used to present the sheet.
     */
    private String paymentIntentClientSecret;
    /**
     * Built from the reply's customer id and ephemeral key. It must be set before
     * presentPaymentSheet reads it.
     */
    PaymentSheet.CustomerConfiguration customerConfig;

    public OrderSummaryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.order_summary_fragment, container, false);
        mainActivity = (MainActivity) getActivity();
        context = getContext();
        initView(v);
        paymentStore = new PaymentStore(OrderSummaryFragment.this, getContext());
        // With no order there is nothing to show, so the fragment goes back. Returning early also
        // skips refreshView, which reads simOrder.
        if (simOrder == null) {
            mainActivity.onBackPressed();
            return v;
        }


        Price.toGoogleCurrency(Constants.CURRENCY);
        // No-argument UserStore used here only to send AppsFlyer events; authError builds its own
        // bound instance.
        userStore = new UserStore();
        loading = v.findViewById(R.id.loading);
        fname = v.findViewById(R.id.fname);
        lname = v.findViewById(R.id.lname);
        email = v.findViewById(R.id.email);
        street = v.findViewById(R.id.street);
        city = v.findViewById(R.id.city);
        region = v.findViewById(R.id.region);
        country = v.findViewById(R.id.country);
        postalcode = v.findViewById(R.id.postalcode);
        product_name = v.findViewById(R.id.product_name);
        product_price = v.findViewById(R.id.product_price);
        refreshView();
        // Sets up Stripe with the publishable key from Constants. responseReady sets it again with
        // the key from the server reply before showing the sheet.
        PaymentConfiguration.init(
                context,
                Constants.publishableKey
        );
        // The sheet is created here while the view is built, and its results go to
        // onPaymentSheetResult.
        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);
        get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AdjustEvent adjustEvent = new AdjustEvent("xpcdtn");
                Adjust.trackEvent(adjustEvent);

                // The reply arrives in responseReady under getPaymentSheetID.
                paymentStore.getSIMPaymentSheet(Constants.getPaymentSheetID, getSimOrder());
            }
        });
        return v;
    }

    public SimOrder getSimOrder() {
        return simOrder;
    }

    /**
     * Fills the views from simOrder. The loop writes every product entry into the same two views,
     * so afterwards they and price hold the last entry the map yields; with an empty map they keep
     * their old text and price stays empty.
     */
    public void refreshView() {
        fname.setText(simOrder.getFname());
        lname.setText(simOrder.getLname());
        email.setText(simOrder.getEmail());
        street.setText(simOrder.getStreet());
        city.setText(simOrder.getCity());
        region.setText(simOrder.getRegion());
        country.setText(simOrder.getCountry());
        postalcode.setText(simOrder.getPostalcode());
        for (Map.Entry<String, String> entry: simOrder.getProductList().entrySet()) {
            product_name.setText(entry.getKey());
            product_price.setText(entry.getValue());
            price = entry.getValue();
        }
    }

    /**
     * Must be called before the view is created, because onCreateView reads simOrder.
     */
    public void setSimOrder(SimOrder simOrder) {
        this.simOrder = simOrder;
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1236, a success reads the payment data from the intent, and a cancel or
        // error is only logged. Any other code just logs that it finished.
        switch (requestCode) {
            case 1236:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PaymentData.getFromIntent(data);
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.d("paymentSuccess", "canceled");
                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        Log.d("paymentSuccess", "error " + AutoResolveHelper.getStatusFromIntent(data).getStatusCode());
                        break;
                }
                break;
            default:
                Log.d("payment_data", "done");
        }
    }



    @Override
    public void responseReady(int id, boolean status, String message, List<Object> list) {
        // On a non-empty reply, this screen is popped off the back stack before the status screen
        // is added. A null or empty reply just goes back.
        if (id == Constants.purchaseSimID) {
            PurchaseStatusFragment purchaseStatusFragment = new PurchaseStatusFragment();
            if (list != null) {
                if (list.size() > 0) {
                    purchaseStatusFragment.setOrderResponse((OrderResponse) list.get(0));
                    MainActivity mainActivity = (MainActivity) getActivity();
                    getFragmentManager().popBackStack();
                    mainActivity.addFragmentmain(purchaseStatusFragment, "purchase_status", true, false);
                } else {
                    getActivity().onBackPressed();
                }
            } else {
                getActivity().onBackPressed();
            }
        } else if (id == Constants.getPaymentSheetID) {
            // The sheet opens only for a successful reply with at least one item; otherwise
            // nothing happens.
            if (status && list != null) {
                if (list.size() > 0) {
                    PaymentSheetResponse paymentSheetResponse = (PaymentSheetResponse) list.get(0);
            customerConfig = new PaymentSheet.CustomerConfiguration(paymentSheetResponse.getCustomerId(), paymentSheetResponse.getEphemeralKey());
                    Log.d("paymentsheet", "payment sheet received");
            paymentIntentClientSecret = paymentSheetResponse.getPaymentIntent();
            // Replaces the publishable key set in onCreateView with the one from the reply before
            // the sheet is shown.
            PaymentConfiguration.init(getContext(), paymentSheetResponse.getPublishableKey());
            presentPaymentSheet(paymentIntentClientSecret);
                    userStore.sendAppsFlyerLogEvent(context, Constants.af_purchase, "");

                }
            }
        }
    }

    @Override
    public void authError(int id) {
        new UserStore(OrderSummaryFragment.this, getContext()).logout(OrderSummaryFragment.this.getActivity());
    }


    @Override
    public void stringReady(int id, boolean status, String error, String response) {

    }

    /**
     * Finds only the get button. The other views are looked up in onCreateView after the
     * null-order check.
     */
    public void initView(View view) {


        get = view.findViewById(R.id.get);
    }

    /**
     * Completed tracks the payment in Adjust and AppsFlyer with the stored price, then shows a
     * status screen with a fixed success message. Canceled goes back one screen. Failed only reads
     * the error and leaves the screen as it is.
     */
    private void onPaymentSheetResult(final PaymentSheetResult paymentSheetResult) {
        if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            AdjustEvent adjustEvent = new AdjustEvent("lztkyf");
            Adjust.trackEvent(adjustEvent);
            userStore.sendAppsFlyerLogEvent(context, Constants.af_payment, price);

            PurchaseStatusFragment purchaseStatusFragment = new PurchaseStatusFragment();
            purchaseStatusFragment.setOrderResponse(new OrderResponse("", true, "Successful payment", "Your sim will be delivered to you"));
            MainActivity mainActivity = (MainActivity) getActivity();
            // Two back stack entries are popped before the status screen is added.
            getFragmentManager().popBackStack();
            getFragmentManager().popBackStack();
            mainActivity.addFragmentmain(purchaseStatusFragment, "purchase_status", true, false);
        } else if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            getActivity().onBackPressed();
            Log.i("TAGpayment", "Payment canceled!");

        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            Throwable e = ((PaymentSheetResult.Failed)paymentSheetResult).getError();
        }
    }

    /**
     * Builds the sheet configuration with the customer from customerConfig, Google Pay in the
     * production environment for US and USD, and delayed payment methods allowed. It then presents
     * the sheet for the given client secret, and any exception is only printed.
     */
    private void presentPaymentSheet(String clientSecret) {
        try {

            PaymentSheet.GooglePayConfiguration googlePayConfiguration = new PaymentSheet.GooglePayConfiguration(PaymentSheet.GooglePayConfiguration.Environment.Production, "US", "USD");
            final PaymentSheet.Configuration.Builder builder = new PaymentSheet.Configuration.Builder("USIMS");
            PaymentSheet.Configuration configuration = builder
                    .customer(customerConfig)
                    .googlePay(googlePayConfiguration)
                    .allowsDelayedPaymentMethods(true)
                    .build();

            paymentSheet.presentWithPaymentIntent(clientSecret, configuration);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
