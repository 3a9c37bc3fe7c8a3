/*
 * Shows one promotional image, loaded by Picasso from the URL set through setImageURL. The load
 * only happens in onCreateView, so the URL has to be set before the view is created. The response
 * listener callbacks do nothing.
 */
package com.taldemex.usims;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.adapter.ActiveBundleListAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.listener.DataItemListener;
import com.taldemex.usims.store.DataStore;

import java.util.ArrayList;
import java.util.List;

public class PromoBannerFragment extends Fragment implements DataItemListener, ResponseListener {

    ImageView promotion;
    private ActiveBundleListAdapter adapter;
    private ArrayList<DataPlan> dataPlans;
    DataStore dataStore;
    MainActivity mainActivity;
    String imageURL = "";

    public PromoBannerFragment() {
        // The list starts empty on construction and nothing in this class fills it.
        dataPlans = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.promotion_banner_item, container, false);
        promotion = rootView.findViewById(R.id.promotion);
        try {
            // Anything Picasso throws here is swallowed, and the banner then stays without an
            // image.
            Picasso.get().load(imageURL).into(promotion);
        } catch (Exception e) {

        }
        return rootView;
    }

    @Override
    public void onItemClick(DataPlan dataPlan) {
        dataStore.getPlanById(Constants.getPlanByIdID, dataPlan.getId());
    }

    /**
     * Only has an effect when it is called before onCreateView, since a later call does not reload
     * the image.
     */
    public void setImageURL(String url) {
        imageURL = url;
    }


    @Override
    public void authError(int requestId) {

    }

    @Override
    public void responseReady(int requestId, boolean success, String message, List<Object> list) {

    }

    @Override
    public void stringReady(int requestId, boolean success, String message, String result) {

    }
}
