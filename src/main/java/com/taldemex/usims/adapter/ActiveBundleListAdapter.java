/*
 * Shows each DataPlan of the given list in an active_bundle_item row: name, small icon, remaining
 * MB, total size in MB, expiry date, and a renewal area whose visibility follows the plan's
 * renewable flag. The list is kept by reference, so the caller must notify the adapter after
 * changing it. Tapping the renewal area passes that row's plan to DataItemListener.onItemClick.
 */
package com.taldemex.usims.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.taldemex.usims.BaseFunction;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.R;
import com.taldemex.usims.helpers.DateHelper;
import com.taldemex.usims.listener.DataItemListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ActiveBundleListAdapter extends RecyclerView.Adapter<ActiveBundleListAdapter.MyViewHolder> {

    private ArrayList<DataPlan> dataplanList;
    DataItemListener listener;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView dataleft;
        public TextView dataused;
        public TextView dataexp;
        public TextView location;
        public ImageView image;
        public ConstraintLayout renewal;

        public MyViewHolder(View view) {
            super(view);
            dataleft = view.findViewById(R.id.dataleft);
            dataused = view.findViewById(R.id.dataused);
            dataexp = view.findViewById(R.id.dataexp);
            location = view.findViewById(R.id.location);
            image = view.findViewById(R.id.image);
            renewal = view.findViewById(R.id.renewal);

        }
    }


    public ActiveBundleListAdapter(DataItemListener listener, ArrayList<DataPlan> dataplanList) {
        this.dataplanList = dataplanList;
        this.listener = listener;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.active_bundle_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        DataPlan dataplan = dataplanList.get(position);
        holder.location.setText(dataplan.getName());
        // A null small icon skips the load, so the image keeps what a recycled row last showed.
        if (dataplan.getIcon_small() != null) {
            Picasso.get().load(dataplan.getIcon_small()).into(holder.image);
        }
        holder.dataleft.setText(dataplan.getRemaining() + " MB");
        // Both branches set visibility because rows are recycled; the unboxing needs renewable set
        // on the plan.
        if (!dataplan.getRenewable()) {
            holder.renewal.setVisibility(View.INVISIBLE);
        }else{
            holder.renewal.setVisibility(View.VISIBLE);
        }
        // The Z pattern expects an offset such as +0000 after the seconds. A period that fails to
        // parse is only printed, leaving dataexp with the recycled row's earlier text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        try {
            Date date = format.parse(dataplan.getValitity_period());
            holder.dataexp.setText(DateHelper.dateToString(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.dataused.setText(BaseFunction.displayDouble(dataplan.getSize()) + " MB");
        // The click reports the dataplan captured at this bind, not a fresh lookup by position.
        holder.renewal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(dataplan);
            }
        });

    }

    @Override
    public int getItemCount() {
        return dataplanList.size();
    }

}
