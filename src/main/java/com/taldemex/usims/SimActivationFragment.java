/*
 * Activates a physical SIM from a serial that the user types or fills in by scanning a QR code in
 * QrCodeScanner. Pressing "get" first asks SimStore for the user's existing SIMs. With none, the
 * SIM purchase screen opens. With some, a warning popup opens, and accepting it calls onAccept,
 * which runs activateSim and sends the serial to UserStore. On a successful activation reply the
 * listener set through setListenertosim gets refreshSim and the screen closes. That listener must
 * therefore be set before the reply arrives.
 */
package com.taldemex.usims;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.taldemex.usims.Object.Message;
import com.taldemex.usims.adapter.DataPlanAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.OnFragmentResult;
import com.taldemex.usims.listener.RecyclerItemListener;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;
import com.taldemex.usims.view.BottomMessage;

import java.util.List;

public class SimActivationFragment extends BaseFragment implements RecyclerItemListener, ResponseListener, OnFragmentResult {

    public final int BARCODE_READER_REQUEST_CODE = 10000;
    public EditText barcode_value;
    public ImageView qrscan, back;
    public DataPlanAdapter adapter;
    public RecyclerView dataRecycler;
    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    final int CAMERA_ACCESS = 10;
    final String cameraPermission = Manifest.permission.CAMERA;
    ConstraintLayout loading, get;
    BottomMessage messagebox;
    SimStore simStore;
    UserStore userStore;
    LinearLayout simpurchase;
    /**
     * Called on successful activation; it is only ever set from outside through setListenertosim.
     */
    ListenerToSim listenertosim;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sim_activation_fragment, container, false);

        // Both stores report back to responseReady in this fragment.
        simStore = new SimStore(this, getContext());
        userStore = new UserStore(this, getContext());

        loading = view.findViewById(R.id.loading);

        qrscan = view.findViewById(R.id.qrscan);
        back = view.findViewById(R.id.backing);
        messagebox = view.findViewById(R.id.message);
        barcode_value = view.findViewById(R.id.search);
        simpurchase = view.findViewById(R.id.simpurchase);

        qrscan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermission(cameraPermission, CAMERA_ACCESS);
            }
        });

        get = view.findViewById(R.id.get);
        get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messagebox.hide();
                // Only a truly empty field is rejected; a serial of spaces passes this check.
                if (barcode_value.getText().toString().equalsIgnoreCase("")) {
                    simpurchase.setBackground(getActivity().getDrawable(R.drawable.background_round_whiteback_redborder));
                    try {
                        messagebox.init(BottomMessage.ERROR_MSG, "Please enter your new SIM serial");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The button is hidden while the SIM list request runs; the getSimsID reply
                    // makes it visible again.
                    get.setVisibility(View.INVISIBLE);
                    simStore.getSims(Constants.getSimsID, true);
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    public ListenerToSim getListenertosim() {
        return listenertosim;
    }

    public void setListenertosim(ListenerToSim listenertosim) {
        this.listenertosim = listenertosim;
    }

    /**
     * Repeats the empty-serial check from the button, then sends the serial under activateSimID;
     * the reply comes back to responseReady.
     */
    public void activateSim() {
        if (barcode_value.getText().toString().equalsIgnoreCase("")) {
            simpurchase.setBackground(getActivity().getDrawable(R.drawable.background_round_whiteback_redborder));
            try {
                messagebox.init(BottomMessage.ERROR_MSG, "Please enter your new SIM serial");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            userStore.activateSim(Constants.activateSimID,barcode_value.getText().toString());
        }
    }

    /**
     * If the permission is denied, the system prompt is shown and the result arrives in
     * onRequestPermissionsResult. Otherwise the scanner opens at once with request code 0, but
     * only when the code is CAMERA_ACCESS.
     */
    public void checkPermission(String permission, int requestCode) {

        int respond = ContextCompat.checkSelfPermission(getContext(), permission);

        if (respond == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{permission}, requestCode);
        } else {
            if (requestCode == CAMERA_ACCESS) {
                Adjust.trackEvent(new AdjustEvent("f8jrji"));
                Intent i = new Intent(getContext(), QrCodeScanner.class);
                String mode = "QR_CODE_MODE";
                i.putExtra("SCAN_MODE", mode);
                startActivityForResult(i, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_ACCESS: {
                // A grant opens the scanner exactly as checkPermission does; a refusal or an empty
                // result only writes a log line.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(getContext(), QrCodeScanner.class);
                    String mode = "QR_CODE_MODE";
                    i.putExtra("SCAN_MODE", mode);
                    startActivityForResult(i, 0);
                } else {
                    Log.d("cameralog", "hihi");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a scanner result with RESULT_OK fills the field, and the user can still edit it
        // before pressing get.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String code = data.getStringExtra("KEY_QR_CODE");
            barcode_value.setText(code);
        }
    }

    /**
     * Opens DataListFragment for any position; the clicked index is not used.
     */
    @Override
    public void onItemClick(int position) {
        DataListFragment dataListFragment = new DataListFragment();
        ((MainActivity)getActivity()).addFragmentmain(dataListFragment,"Country list fragment",true,true);
    }

    @Override
    public void responseReady(int request_code, boolean success, String error_title, List<Object> list) {
        // A reply that arrives after the user left this screen has no activity to act on.
        if (!isAdded()) {
            return;
        }
        // Activation reply: the loading view is hidden and the button shown again for both
        // outcomes.
        if (request_code == Constants.activateSimID) {
            loading.setVisibility(View.GONE);
            get.setVisibility(View.VISIBLE);
            if (success) {
                Adjust.trackEvent(new AdjustEvent("wl1pst"));
                Toast.makeText(getContext(), "The sim was successfully activated.", Toast.LENGTH_SHORT).show();
                // The listener is notified before navigating back, so the previous screen can
                // reload its SIMs.
                getListenertosim().refreshSim();
                getActivity().onBackPressed();

            } else {
                simpurchase.setBackground(getActivity().getDrawable(R.drawable.background_round_whiteback_redborder));
                try {
                    messagebox.init(BottomMessage.ERROR_MSG, "Sim invalid or already active");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (request_code == Constants.getSimsID) {
            get.setVisibility(View.VISIBLE);
            // A null or empty list opens SimPurchaseFragment; a list with one or more SIMs shows
            // the revoke warning instead.
            if (list == null || list.size() <= 0) {
                SimPurchaseFragment simPurchaseFragment = new SimPurchaseFragment();
                ((MainActivity)getActivity()).addFragmentmain(simPurchaseFragment,"Sim Purchase",true,false);
            } else {
                PopupWarningFragment warningFragment = new PopupWarningFragment();
                warningFragment.setMessage(new Message(getResources().getString(R.string.revoke_sim_warning), ""));
                warningFragment.setListener(this);
                // Accepting this popup calls onAccept here, which starts the actual activation.
                warningFragment.setActivity_id(Constants.SIM_ACTIVATION_ACTIVITY_CODE);
                ((MainActivity) getActivity()).addFragmentpop(warningFragment, "eSim Error", true, false);
            }
        }else  if (request_code == 11111) {

            if (list != null) {

                if (list.size() > 0) {

                    for (Object object : list) {

                        try {
                            String sim_type = (String) object;
                            SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.simType, sim_type);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }

    @Override
    public void stringReady(int request_code, boolean success, String error_title, String string) {

    }

    @Override
    public void authError(int request_code) {
        UserStore userStore = new UserStore(this, getContext());
        userStore.logout(getActivity());
    }

    /**
     * Hides the button and runs activateSim; the button becomes visible again only when the
     * activation reply arrives.
     */
    @Override
    public void onAccept(int activity_id) {
        get.setVisibility(View.INVISIBLE);
        activateSim();
    }

    @Override
    public void onReject() {

    }

    /**
     * Implemented by the screen that opens this fragment, so it can reload its SIM list after a
     * successful activation.
     */
    public interface ListenerToSim {
        void refreshSim();
    }
}
