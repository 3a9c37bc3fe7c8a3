/*
 * Shows a failure screen inside the activity's big_content container, and both of its buttons do
 * the same thing: they remove whatever fragment currently sits in that container, which closes
 * this screen. A PaymentStore is created with this fragment as its listener, but no request is
 * issued here. The result and string callbacks are empty, and only authError acts, by logging the
 * user out.
 */
package com.taldemex.usims;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class PurchaseEsimFailedFragment extends BaseFragment implements ResponseListener {

    PaymentStore paymentStore;

    ConstraintLayout tryagain;
    ConstraintLayout backing;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.purchase_esim_failed_fragment, container, false);
        super.onCreate(savedInstanceState);

        tryagain = rootView.findViewById(R.id.tryagain);
        backing = rootView.findViewById(R.id.backing);


        // The store is built with this fragment as its ResponseListener and with the hosting
        // activity.
        paymentStore = new PaymentStore(this, getActivity());

        backing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the fragment currently found in big_content instead of popping the back
                // stack, and commit schedules that removal instead of running it at once.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.big_content)).commit();
            }
        });

        tryagain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Try again closes the screen in exactly the same way as the back control, and no
                // purchase is started from here.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.big_content)).commit();
            }
        });

        return rootView;
    }

    @Override
    public void responseReady(int responseID, boolean success, String messageString, List<Object> objects) {

    }

    @Override
    public void authError(int code) {
        // A new UserStore bound to this fragment runs the logout against the hosting activity
        // whenever an authentication error is reported.
        new UserStore(this, getContext()).logout(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void stringReady(int responseID, boolean success, String messageString, String string) {

    }

}
