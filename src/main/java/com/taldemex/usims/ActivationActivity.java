/*
 * Handles one login-code request at a time. onCreate finds the phone number and wires Optcode to
 * this activity, onCodeCompletion sends the code through UserStore, and responseReady closes the
 * request. The loginPending flag is shared by those two callbacks: it is set before the request
 * and cleared when its answer arrives, so a code completed again while waiting sends nothing.
 */
package com.taldemex.usims;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.LocaleHelper;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.interf.OtpListener;
import com.taldemex.usims.listener.CodeCompleteListener;
import com.taldemex.usims.user.UserStore;
import com.taldemex.usims.view.Optcode;

import java.util.List;

/**
 * Login code entry. LoginActivity starts it with the extra "phone" once the code was sent (SMS or
 * WhatsApp). A complete code is sent with loginFromCode; on success the user is saved by UserStore
 * and MainActivity opens as a new task, otherwise the server's message is shown and the code can
 * be entered again.
 */
public class ActivationActivity extends AppCompatActivity implements ResponseListener, CodeCompleteListener, OtpListener {

    Optcode optcode;
    TextView phoneText;
    ProgressBar loading;
    UserStore userStore;
    String phone = "";
    /**
     * True from the moment a code is sent until responseReady gets the loginCodeReq answer; while
     * it is set, further completed codes are ignored.
     */
    boolean loginPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        optcode = findViewById(R.id.optcode);
        phoneText = findViewById(R.id.phone_number);
        loading = findViewById(R.id.loading_activation);

        // The intent extra is preferred, and the stored number is read only when the activity
        // starts without one.
        if (getIntent() != null && getIntent().getStringExtra("phone") != null) {
            phone = getIntent().getStringExtra("phone");
        } else {
            // LoginActivity also keeps the number in the prefs.
            phone = SharedPrefsHelper.getStringPrefsValue(getApplicationContext(), Constants.userPhoneNumber);
        }
        phoneText.setText(phone);

        // The store is created before the code listener is set, so onCodeCompletion always finds
        // userStore ready.
        userStore = new UserStore(this, this);
        optcode.setCodeCompleteListener(this);
    }

    @Override
    public void onCodeCompletion(String code) {
        // A code completed again while a request is open, for example by retyping quickly, is
        // dropped instead of sending a second login.
        if (loginPending) {
            return;
        }
        loginPending = true;
        loading.setVisibility(View.VISIBLE);
        // responseReady only acts on answers tagged loginCodeReq, so the id passed here has to
        // match that check.
        userStore.loginFromCode(Constants.loginCodeReq, code, phone);
    }

    private void goToMainActivity() {
        Intent intent = new Intent(ActivationActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes the login screens from the task, so Back from
        // MainActivity does not come back here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void responseReady(int requestCode, boolean success, String message, List<Object> results) {
        if (requestCode == Constants.loginCodeReq) {
            // Cleared before either branch so a wrong code can be retried at once; on success the
            // activity finishes anyway.
            loginPending = false;
            loading.setVisibility(View.GONE);
            if (success) {
                try {
                    // Tracking is wrapped so that an exception from the Adjust SDK cannot keep the
                    // user from reaching MainActivity.
                    AdjustEvent adjustEvent = new AdjustEvent("itcqqy");
                    Adjust.trackEvent(adjustEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Written as the string "true" before goToMainActivity, so it is already stored
                // when the next screen starts.
                SharedPrefsHelper.updateSharedPrefs(this.getApplicationContext(), Constants.shouldSend5, "true");
                goToMainActivity();
            } else {
                Log.d("result ", "" + message);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                // Clearing the boxes and focusing the first one lets the user type a new code; its
                // completion sends again because loginPending is already false.
                optcode.clearCode();
                optcode.requestFocusOnFirst();
            }
        }
    }

    /**
     * This screen takes its login answer only through responseReady, so string answers are
     * ignored.
     */
    @Override
    public void stringReady(int requestCode, boolean success, String message, String result) {

    }

    @Override
    public void authError(int requestCode) {

    }

    /**
     * The activity's resources come from the context that LocaleHelper.onAttach returns instead of
     * the raw base context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
