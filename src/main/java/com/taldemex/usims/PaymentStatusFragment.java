/*
 * Shows the result screen for a data plan purchase: the plan's name, size, price and validity,
 * with a completion icon on success, or an error icon and a retry hint on failure. The outcome
 * comes from setSuccess before the view is built. Both the plan and the outcome are written in
 * onSaveInstanceState and read back when the screen is recreated. On success it waits two seconds
 * and then asks MainActivity to reload its data.
 */
package com.taldemex.usims;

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

import com.google.android.gms.wallet.PaymentsClient;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.taldemex.usims.Object.DataPlan;

public class PaymentStatusFragment extends BaseFragment {
    ImageView imagestatus;
    DataPlan dataPlan;
    TextView extra_msg;
    ConstraintLayout loading;
    ConstraintLayout cancel;
    ConstraintLayout validitylayout;
    TextView name;
    TextView sizeprice;
    TextView validity;
    TextView status;
    PaymentSheet.CustomerConfiguration customerConfig;
    MainActivity mainActivity;
    private PaymentSheet paymentSheet;
    private String paymentIntentClientSecret;
    private PaymentsClient paymentsClient;
    /**
     * Defaults to false, so a screen whose setSuccess was never called shows the failure layout.
     */
    private boolean isSuccess = false;

    public PaymentStatusFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payment_status, parent, false);

        super.onCreate(savedInstanceState);
        // Cast once here; the delayed refresh in setPaymentStatus calls this reference.
        mainActivity = (MainActivity) getActivity();
        imagestatus = v.findViewById(R.id.imagestatus);
        extra_msg = v.findViewById(R.id.extra_msg);
        loading = v.findViewById(R.id.loading);
        name = v.findViewById(R.id.name);
        sizeprice = v.findViewById(R.id.sizeprice);
        validity = v.findViewById(R.id.validity);
        validitylayout = v.findViewById(R.id.validitylayout);
        status = v.findViewById(R.id.substatus);
        // The plan and the result are set by the caller before the view is first created, and
        // kept in the saved state when the system recreates this screen.
        if (savedInstanceState != null) {
            dataPlan = (DataPlan) savedInstanceState.getSerializable("dataPlan");
            isSuccess = savedInstanceState.getBoolean("isSuccess");
        }

        // dataPlan is used from here on without null checks, so it must be assigned, or restored
        // from saved state, before the view is created.
        Log.d("priceplan", dataPlan.getPrice()+"");
        // Converts the price to minor units by truncation. For example, 4.35 becomes 434, because
        // 4.35 * 100.0 is slightly below 435.
        Log.d("priceplanfinal", (int)(dataPlan.getPrice()*100.0)+"");
        cancel = v.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        if(isSuccess)
            setPaymentStatus(true);
        else setPaymentStatus(false);

        return v;
    }



    /**
     * Only stores the flag, which is read at the next onCreateView, so it must be called before
     * the screen is shown to affect what it displays.
     */
    public void setSuccess(boolean success){
        isSuccess = success;
    }

    /**
     * DataPlan goes in through putSerializable, so it implements Serializable, and the cast in
     * onCreateView relies on that.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("dataPlan", dataPlan);
        outState.putBoolean("isSuccess", isSuccess);
    }

    /**
     * Both branches fill the four plan fields the same way; the success branch adds the delayed
     * refresh, and the failure branch adds the extra message and the error icon.
     */
    public void setPaymentStatus(boolean success) {
        if(success) {
            name.setText(dataPlan.getName() + "");
            sizeprice.setText(dataPlan.getSize() + " GB - " + dataPlan.getPrice() + " €");
            validity.setText(dataPlan.getValitity_period() + " days");
            status.setText("Purchase Complete");
            imagestatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.complete_icon, null));

            // Runs on the main thread 2000 ms later.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.refreshData();
                }
            }, 2000);
        }else {
            name.setText(dataPlan.getName() + "");
            sizeprice.setText(dataPlan.getSize() + " GB - " + dataPlan.getPrice() + " EUR");
            validity.setText(dataPlan.getValitity_period() + " days");
            status.setText("Purchase Failed");
            extra_msg.setText("Please try using another payment method or try again later");
            imagestatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.erroricon, null));
        }
    }


    /**
     * Shows a long toast only when available is false; true does nothing.
     */
    private void setGooglePayAvailable(boolean available) {
        if (!available) {
            Toast.makeText(getActivity(), "nop", Toast.LENGTH_LONG).show();
        }
    }
}
