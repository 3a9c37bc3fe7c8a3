/*
 * Lists the user's current data plans, one current_data_pack_item row per DataPlan in the list
 * passed to the constructor. onBindViewHolder writes the plan's size in MB, its validity text, its
 * name and its remaining MB into the row, and sets a progress bar to the amount already used.
 * Tapping a row sends its plan to the DataItemListener. Unlike the other adapters it keeps no
 * Context, because the views it fills need none.
 */
package com.taldemex.usims.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.taldemex.usims.BaseFunction;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.R;
import com.taldemex.usims.listener.DataItemListener;

import java.util.ArrayList;

public class DataPlanListAdapter extends RecyclerView.Adapter<DataPlanListAdapter.MyViewHolder> {


    /**
     * Receives the tapped plan from each row's click listener.
     */
    DataItemListener listener;

    /**
     * Held by reference, so the adapter always reflects the caller's list.
     */
    private ArrayList<DataPlan> dataplanList;

    /**
     * Looks up the row's views once. Info is bound to the info2 id in this layout.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public TextView data_size, validity,location,remaining,data_validity_date;
        public ImageView image;
        public ImageView info;
        public View openButton,getButton;

        public MyViewHolder(View view) {
            super(view);
            data_size = view.findViewById(R.id.data_size);
            validity = view.findViewById(R.id.data);
            openButton = view.findViewById(R.id.open);
            data_validity_date = view.findViewById(R.id.valitidy);
            getButton = view.findViewById(R.id.get);
            location = view.findViewById(R.id.location);
            remaining = view.findViewById(R.id.remaining);
            progressBar = view.findViewById(R.id.progressBar);
            image = view.findViewById(R.id.image);
            info = view.findViewById(R.id.info2);
        }
    }

    public DataPlanListAdapter(DataItemListener listener,ArrayList<DataPlan> dataplanList) {

        this.dataplanList = dataplanList;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.current_data_pack_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        DataPlan dataplan = dataplanList.get(position);

        if(dataplan.getIcon() != null){
            Picasso.get().load(dataplan.getIcon()).into(holder.image);
        }

        // Category "1" plans hide the info icon.
        if(dataplan.getCategory_id().equals("1")){
            holder.info.setVisibility(View.GONE);
        }

        // This list labels the size in MB.
        holder.data_size.setText(BaseFunction.displayDouble(dataplan.getSize()) + " MB");

        holder.validity.setText(dataplan.getValitity_period());
        holder.location.setText(dataplan.getName());
        // getRemaining is a string; it must parse as a plain integer or Integer.parseInt below
        // throws and the bind fails.
        holder.remaining.setText(dataplan.getRemaining() + " MB left");
        // progress shows the amount already used
        int progress = (int) (dataplan.getSize()-Integer.parseInt(dataplan.getRemaining()));
        // Example: a size of 500 with remaining "120" gives 500 − 120 = 380. The cast truncates
        // any fraction of the double difference, and how full 380 draws depends on the bar's max
        // as set in the layout.
        holder.progressBar.setProgress(progress);

        dataplanList.get(position).isOwned();

        // Captures the bound DataPlan object itself rather than re-reading the list when the row
        // is tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(dataplan);
            }
        });

    }

    @Override
    public int getItemCount() {


        return dataplanList.size();
    }
}
