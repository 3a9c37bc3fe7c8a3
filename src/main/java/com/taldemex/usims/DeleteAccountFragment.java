/*
 * Confirms and runs account deletion. The delete button calls UserStore.deleteUser only when the
 * agreement box is checked; otherwise it shows an error in the BottomMessage. The result arrives
 * in responseReady under deleteAccountID. A failure shows the server message and hides loading; a
 * success shows the message and logs out through MainActivity one second later. onCreateView casts
 * the host to MainActivity, and setTitle must run before the view is created for the heading to
 * show.
 */
package com.taldemex.usims;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.listener.BottomMessageListener;
import com.taldemex.usims.user.UserStore;
import com.taldemex.usims.view.BottomMessage;

import java.util.List;

public class DeleteAccountFragment extends BaseFragment implements ResponseListener,BottomMessageListener {

    TextView titletxt,delete_button;

    /**
     * title fills the heading in onCreateView, while url is only stored and returned by its
     * accessors.
     */
    String title,url;

    CheckBox agreecheck;

    MainActivity mainActivity;

    ConstraintLayout loading;

    BottomMessage messagebox;

    /**
     * This holds the fragment so the delayed logout Runnable can build a UserStore with it. Inside
     * the anonymous class, this refers to the Runnable, not a ResponseListener.
     */
    ResponseListener listener;

    UserStore userStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.remove_account_fragment, container, false);
        ImageView backButton = v.findViewById(R.id.backing);
        mainActivity = (MainActivity)getActivity();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onBackPressed();
            }
        });
        loading = v.findViewById(R.id.loading);
        titletxt = v.findViewById(R.id.title);
        delete_button = v.findViewById(R.id.delete_button);
        agreecheck = v.findViewById(R.id.agreecheck);
        listener = this;
        // The deleteUser result comes back through responseReady on this fragment.
        userStore = new UserStore(listener,getContext());
        messagebox = v.findViewById(R.id.message);

        titletxt.setText(title);
        messagebox.setListener(this);
        delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreecheck.isChecked()){
                    // Loading is shown before the request, and responseReady hides it for both
                    // outcomes.
                    loading.setVisibility(View.VISIBLE);
                    // An Adjust event is tracked on every confirmed attempt, before anyone knows
                    // whether the delete succeeds.
                    Adjust.trackEvent(new AdjustEvent("7br2wj"));
                    userStore.deleteUser();
                }else{
                    try {
                        // init can throw, so a failure here only prints the stack trace and no
                        // request is made.
                        messagebox.init(BottomMessage.ERROR_MSG,"You must agree to the terms before proceeding");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        return v;
    }

    @Override
    public void responseReady(int requestID, boolean requestStatus, String message, List<Object> data) {
        switch (requestID){
            case Constants.deleteAccountID:
                // On failure the fragment stays open with loading hidden, so the user can press
                // delete again.
                if (!requestStatus){
                    try {
                        messagebox.init(BottomMessage.ERROR_MSG,message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loading.setVisibility(View.GONE);
                }else{
                    try {
                        messagebox.init(BottomMessage.SUCCESS_MSG,message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loading.setVisibility(View.GONE);
                    // The 1000 ms delay leaves the success message on screen before logout. new
                    // Handler() binds to the calling thread's Looper, so the logout runs on that
                    // thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UserStore userStore = new UserStore(listener,getContext());
                            // This uses mainActivity captured in onCreateView rather than
                            // getActivity(), which returns null if the fragment is detached within
                            // that second.
                            userStore.logout(mainActivity);
                        }
                    },1000);
                }

                break;
        }
    }

    @Override
    public void authError(int requestID) {
        // Any auth error on a request made for this fragment logs the user out through a new
        // UserStore bound to it.
        UserStore userStore = new UserStore(this,getContext());
        userStore.logout(getActivity());
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onMessageClick(int messageType) {
      // Taps on the bottom message only log, whatever the message type.
      Log.d("clicked","popup clicked");
    }

    @Override
    public void stringReady(int requestID, boolean requestStatus, String message, String data) {

    }



}
