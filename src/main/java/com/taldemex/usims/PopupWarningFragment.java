/*
 * Shows a warning popup whose title comes from a Message and whose accept action only works once
 * the checkbox is ticked. The backdrop fades in after the view is attached. Closing slides the
 * card up or down and then puts an empty Fragment into the popup container to remove this one.
 * Only an accept (cancel, swipe and back all pass false) tells the caller's OnFragmentResult,
 * through onAccept, the code given to setActivity_id. setMessage must come before the view is
 * created, and setListener before the user can accept; the isclosing flag is shared by both close
 * paths and onBackPressed.
 */
package com.taldemex.usims;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldemex.usims.Object.Message;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.listener.OnFragmentResult;
import com.taldemex.usims.listener.OnSwipeTouchListener;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class PopupWarningFragment extends BaseFragment implements ResponseListener, BackPressedFragment {
    /**
     * Read once in onCreateView; a null message or a null title leaves the title text empty.
     */
    Message message;
    ResponseListener listener;
    /**
     * Needs to be set through setListener before an accept, since the accept path calls it with no
     * null check.
     */
    OnFragmentResult fragmentResult;
    private ConstraintLayout baseLayout;
    private CardView panel;
    private Context context;
    TextView title, description;
    ImageView cancel;
    /**
     * Set by both close animations. While it is true, onBackPressed starts no second close.
     */
    boolean isclosing = false;
    /**
     * Same object as this; the listeners below call the animation methods through it.
     */
    PopupWarningFragment fragment;
    /**
     * Only the SIM activation, SIM purchase and logout codes from Constants are passed on through
     * onAccept. Any other value closes the popup without calling the listener.
     */
    int activity_id;

    CheckBox checkBox;
    ConstraintLayout get;

    public void setListener(OnFragmentResult fragmentResult) {
        this.fragmentResult = fragmentResult;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setActivity_id(int id) {
        this.activity_id = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.popup_warning_window, container, false);
        super.onCreate(savedInstanceState);
        listener = this;
        context = getContext();
        fragment = this;
        cancel = rootView.findViewById(R.id.close_message);
        baseLayout = rootView.findViewById(R.id.layout);
        panel = rootView.findViewById(R.id.panel);

        checkBox = rootView.findViewById(R.id.checkBox);

        title = rootView.findViewById(R.id.title);
        description = rootView.findViewById(R.id.description);
        get = rootView.findViewById(R.id.get);

        // Starts empty so that a missing title shows as an empty string and never as the text
        // "null".
        String configTitle = "";
        if (message != null && message.getTitle() != null) {
            configTitle += message.getTitle();
        }
        title.setText(configTitle);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button slides the card up with no result, so the caller's listener is
                // not called.
                fragment.animateOutUpView(panel, baseLayout, true, false);
            }
        });

        get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // An accept without the box ticked only shows a toast and leaves the popup
                    // open.
                    if (checkBox.isChecked()) {
                        fragment.animateOutUpView(panel, baseLayout, true, true);
                    } else {
                        Toast.makeText(getContext(), "Make sure to agree the terms", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Fade in main view
        Handler handler = new Handler(Looper.getMainLooper());
        // The posted task runs after onCreateView has returned and the view is attached, so the
        // fade plays on a view that is already shown.
        handler.post(new Runnable() {
                         @Override
                         public void run() {
                             fragment.animateInView(panel, baseLayout, true);
                         }
                     }
        );

        // The swipe direction picks the exit direction; neither swipe passes a result.
        baseLayout.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            public void onSwipeTop() {
                fragment.animateOutUpView(panel, baseLayout, true, false);
            }

            public void onSwipeBottom() {
                fragment.animateOutDownView(panel, baseLayout, true, false);
            }
        });

        return rootView;
    }

    /**
     * Only the backdrop fades in here; the card itself is not animated.
     */
    private void animateInView(View panel, View baseLayout, boolean showBase) {
        // Fade in main View
        if (showBase) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(400);

            baseLayout.startAnimation(fadeIn);
            baseLayout.setVisibility(View.VISIBLE);
        }
    }

    private void animateOutDownView(View panel, View baseLayout, boolean hideBase, boolean result) {
        // Lets the card be drawn outside the layout's bounds while it slides away.
        this.baseLayout.setClipChildren(false);
        isclosing = true;
        // Half of each height, e.g. a 1000 px layout and a 400 px card move the card 500 + 200 =
        // 700 px down.
        int translation = this.baseLayout.getHeight() / 2 + panel.getHeight() / 2;
        panel.animate().translationY(translation).withEndAction(new Runnable() {
            @Override
            public void run() {

                if (result) {
                    // Replacing the popup container's content with an empty Fragment is what
                    // removes this popup once the slide ends.
                    Fragment f = new Fragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.popup, f, "remove");
                    transaction.commit();

                    // Only these three codes reach the listener; any other activity_id just closes
                    // the popup.
                    if (activity_id == Constants.SIM_ACTIVATION_ACTIVITY_CODE) {
                        fragmentResult.onAccept(Constants.SIM_ACTIVATION_ACTIVITY_CODE);
                    } else if (activity_id == Constants.SIM_PURCHASE_ACTIVITY_CODE) {
                        fragmentResult.onAccept(Constants.SIM_PURCHASE_ACTIVITY_CODE);
                    } else if (activity_id == Constants.LOGOUT_ACTIVITY_CODE) {
                        fragmentResult.onAccept(Constants.LOGOUT_ACTIVITY_CODE);
                    }
                } else {
                    Fragment f = new Fragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.popup, f, "remove");
                    transaction.commit();
                }
            }
        });
        panel.invalidate();
        Log.i("animationstart", "animatecard" + translation);
        // Starts the fade and sets the backdrop to GONE in the same step.
        if (hideBase) {
            // Fade out main view
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

            fadeOut.setDuration(400);

            baseLayout.startAnimation(fadeOut);
            baseLayout.setVisibility(View.GONE);
        }
    }

    private void animateOutUpView(View panel, View baseLayout, boolean hideBase, boolean result) {
        this.baseLayout.setClipChildren(false);
        isclosing = true;
        // The full height of both, e.g. 1000 + 400 = 1400 px up, puts the card's bottom edge above
        // the layout's top wherever the card sat inside it.
        int translationvalue = this.baseLayout.getHeight() + panel.getHeight();
        System.out.println("translationvalue" + translationvalue);
        panel.animate().translationY(-translationvalue).withEndAction(new Runnable() {
            @Override
            public void run() {

                if (result) {
                    Fragment f = new Fragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.popup, f, "remove");
                    transaction.commit();

                    if (activity_id == Constants.SIM_ACTIVATION_ACTIVITY_CODE) {
                        fragmentResult.onAccept(Constants.SIM_ACTIVATION_ACTIVITY_CODE);
                    } else if (activity_id == Constants.SIM_PURCHASE_ACTIVITY_CODE) {
                        fragmentResult.onAccept(Constants.SIM_PURCHASE_ACTIVITY_CODE);
                    } else if (activity_id == Constants.LOGOUT_ACTIVITY_CODE) {
                        fragmentResult.onAccept(Constants.LOGOUT_ACTIVITY_CODE);
                    }
                } else {
                    Fragment f = new Fragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.popup, f, "remove");
                    transaction.commit();
                }
            }
        });
        panel.invalidate();
        if (hideBase) {
            // Fade out main view
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

            fadeOut.setDuration(400);

            baseLayout.startAnimation(fadeOut);
            baseLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Both branches return true, so the popup always takes the back press; a press during
        // closing is used up and does nothing.
        if (!isclosing) {
            fragment.animateOutUpView(panel, baseLayout, true, false);
            return true;
        }
        return true;
    }

    @Override
    public void responseReady(int requestId, boolean success, String message, List<Object> list) {


    }

    @Override
    public void stringReady(int requestId, boolean success, String message, String result) {
    }

    @Override
    public void authError(int requestId) {
        // An auth error on any request logs the user out.
        new UserStore(this, getContext()).logout(getActivity());
    }


}
