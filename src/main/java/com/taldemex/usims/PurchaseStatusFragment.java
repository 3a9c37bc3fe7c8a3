/*
 * Shows the outcome screen for an order that the caller hands over through setOrderResponse before
 * the view is built. If no order is set, onCreateView goes straight back. Otherwise it makes the
 * finish button remove the fragment held in the big_content container. Of the network listener
 * callbacks, only authError acts, by logging the user out.
 */
package com.taldemex.usims;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.taldemex.usims.Object.OrderResponse;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class PurchaseStatusFragment extends BaseFragment implements ResponseListener {

    /**
     * The system recreates fragments through this constructor, and then the order is null, so the
     * screen backs out.
     */
    public PurchaseStatusFragment() { }
    OrderResponse orderResponse;
    ConstraintLayout finish;
    TextView title_status;
    TextView message_text;
    MainActivity mainActivity;
    ImageView failed_icon;
    ImageView success_icon;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.purchase_sim_status_fragment, container, false);
        super.onCreate(savedInstanceState);

        // A missing order still inflates and returns the view, but sets up no click handling.
        if ( orderResponse == null )
        {
            getActivity().onBackPressed();
        }
        else
        {
            // View initiators
            finish = view.findViewById(R.id.getbutton);

            // Clicks
            finish.setOnClickListener(new View.OnClickListener() {
                // Looks up the fragment by container id at click time, so it removes whatever
                // fragment big_content holds then.
                @Override
                public void onClick(View view) {
                    // delete this fragment
                    getActivity().getSupportFragmentManager().beginTransaction().remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.big_content)).commit();
                }
            });
        }

        return view;
    }

    /**
     * Must be called before the view is created, because the order is read only in onCreateView
     * and later calls do not change the screen.
     */
    public void setOrderResponse(OrderResponse data)
    {
        this.orderResponse = data;
    }

    @Override
    public void responseReady(int requestCode, boolean success, String jsonString, List<Object> objectList)
    {

    }

    @Override
    public void stringReady(int requestCode, boolean success, String responseCode, String jsonString) {

    }

    @Override
    public void authError(int requestCode) { new UserStore(this, getContext()).logout(getActivity()); }


    private void fadeOutLoading()
    {
        new Handler().postDelayed(new Runnable() {
            public void run() {
            }
        }, 1000L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("paymentSuccess","started");
    }


}
