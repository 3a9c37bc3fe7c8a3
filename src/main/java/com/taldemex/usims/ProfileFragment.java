/*
 * Fills a profile form with the current user's name, email and phone, and sends edited name and
 * email to the server through a UserStore that has this fragment as its listener. The reply
 * arrives in responseReady: on success it tracks an event, closes the screen and shows the server
 * message; on failure it only shows the message.
 */
package com.taldemex.usims;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.taldemex.usims.adapter.PaymentAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class ProfileFragment extends BaseFragment implements ResponseListener {
    ConstraintLayout saveButton;
    // Recycle view
    RecyclerView recycler;
    PaymentAdapter adapter;
    ImageView backing;
    UserStore userStore;
    PaymentStore paymentStore;
    TextView phone;

    EditText fullname, email;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        backing = rootView.findViewById(R.id.backing);
        fullname = rootView.findViewById(R.id.fullname);
        email = rootView.findViewById(R.id.email);
        phone = rootView.findViewById(R.id.phone);

        saveButton = rootView.findViewById(R.id.getbutton);

        // This fragment is the listener, so the editProfile reply comes back to responseReady.
        userStore = new UserStore(this, getContext());

        try {
            updateData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        backing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only name and email are sent; the phone field is display only.
                userStore.editProfile(Constants.editProfileID, fullname.getText().toString(), email.getText().toString());
            }
        });

        return rootView;
    }

    public void updateData() {
        try {
            // A stored value of the text "null" shows as empty. Email is also null-checked, but a
            // null name or phone throws, and the catch then leaves the fields after it unfilled.
            fullname.setText(UserStore.getCurrentUser().getFirstName().equalsIgnoreCase("null") ? "" : UserStore.getCurrentUser().getFirstName() + "");
            email.setText(UserStore.getCurrentUser().getEmail() != null && !UserStore.getCurrentUser().getEmail().equalsIgnoreCase("null") ? UserStore.getCurrentUser().getEmail() : "" + "");
            phone.setText(UserStore.getCurrentUser().getPhone().equalsIgnoreCase("null") ? "" : UserStore.getCurrentUser().getPhone() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void responseReady(int requestId, boolean success, String message, List<Object> list) {
        try {
            if (success) {
                Adjust.trackEvent(new AdjustEvent("yl4u1h"));
                // The screen is closed first and the server message is shown after it.
                requireActivity().onBackPressed();
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Also catches requireActivity throwing when the reply arrives after the fragment has
            // been detached.
            Log.d("TAG", "Exception " + e);
        }
    }

    @Override
    public void authError(int requestId) {
        new UserStore(this, getContext()).logout(getActivity());
    }

    @Override
    public void stringReady(int requestId, boolean success, String message, String result) {

    }
}
