/*
 * Shows a contact form whose email field is prefilled from the current user and whose description
 * starts with text handed in through setPreText. Submitting passes email, subject and description
 * to UserStore.contactUs, with the user's mobile and id appended to the description when they can
 * be read. UserStore reports back through responseReady. On success that method logs an analytics
 * event, shows the server message and leaves the screen, and an auth error logs the user out.
 */
package com.taldemex.usims;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class ContactFragment extends BaseFragment implements ResponseListener {

    ImageView backing;
    EditText email;
    EditText subject;
    EditText description;
    ConstraintLayout submit;
    UserStore userStore;
    /**
     * Read only in onCreateView, so setPreText must be called before the view is created; a later
     * call changes nothing on screen.
     */
    String preText = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.contact_fragment, container, false);

        backing = view.findViewById(R.id.backing);

        email = view.findViewById(R.id.email);
        subject = view.findViewById(R.id.subject);
        description = view.findViewById(R.id.description);
        submit = view.findViewById(R.id.submitButton);

        userStore = new UserStore(this, getContext());

        // Concatenating with "" turns a null preText into the text "null" instead of throwing.
        description.setText(preText + "");

        try {
            // Any failure while prefilling is printed and the form still opens, with an empty
            // email field.
            updateData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        backing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String extraDetails= description.getText().toString();
                try {
                     // For description "Hi", mobile "555" and id 7 this gives "Hi | 555 | UID:7";
                     // if the current user or its fields cannot be read, the catch falls back to
                     // the bare description.
                     extraDetails = description.getText().toString() + " | "+UserStore.getCurrentUser().getMobile()+" | UID:"+UserStore.getCurrentUser().getId();

                } catch (Exception e) {

                    extraDetails = description.getText().toString();
                }
                userStore.contactUs(Constants.contactUsID, email.getText().toString() ,subject.getText().toString() ,extraDetails  );
            }
        });


        return view;
    }

    public void updateData() {
        try {
            String emailText = "";
            // Both a null email and the literal text "null" (in any letter case) leave the field
            // empty, so the word is never shown as an address.
            emailText += ((UserStore.getCurrentUser().getEmail() == null) || (UserStore.getCurrentUser().getEmail().equalsIgnoreCase("null")) ? "" : UserStore.getCurrentUser().getEmail());
            email.setText(emailText + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void stringReady(int requestID, boolean success, String message, String data) {

    }

    @Override
    public void responseReady(int requestID, boolean success, String message, List<Object> data) {
        if (success) {

            // Only success is handled here; a failed reply leaves the form open with nothing
            // shown.
            Adjust.trackEvent(new AdjustEvent("35giib"));
            Adjust.sendFirstPackages();

            try {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                // requireActivity throws when the fragment is no longer attached, and the catch
                // keeps that from crashing a late reply.
                requireActivity().onBackPressed();

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public void authError(int requestId) {
        // logout
        UserStore userStore = new UserStore(this, getContext());
        // A fresh UserStore is made just for the logout, with this fragment as its listener.
        userStore.logout(getActivity());

    }

    public void setPreText(String preText) {
        this.preText = preText;
    }
}
