/*
 * Shows a list of data plans, one main_data_pack_item row per DataPlan in the list passed to the
 * constructor. onCreateViewHolder inflates a row and MyViewHolder looks up its views once, and
 * onBindViewHolder then fills those views from the plan at the row's position: the icon through
 * Picasso, the name, the size in GB, the price in EURO, the validity text, and whether the open or
 * the get button shows. The info icon's drawable depends on the "search" string held in shared
 * preferences. Tapping a row hands that row's plan to the DataItemListener.
 */
package com.taldemex.usims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.taldemex.usims.BaseFunction;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.R;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.DataItemListener;

import java.util.ArrayList;

public class DataPlanAdapterBackup extends RecyclerView.Adapter<DataPlanAdapterBackup.MyViewHolder> {

    /**
     * Only used during binding, to read shared preferences and drawable resources.
     */
    private Context context;

    DataItemListener listener;

    /**
     * Held by reference, so getItemCount and onBindViewHolder always read the caller's current
     * list.
     */
    private ArrayList<DataPlan> dataplanList;

    /**
     * Caches the findViewById lookups for one row so rebinding a recycled row does no searching.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView data_size, data_location,data_price,data_validity_date;
        public ImageView image, info;
        public View getButton,openButton;
        public Guideline guideline;

        public MyViewHolder(View view) {
            super(view);
            data_size = view.findViewById(R.id.data);
            image = view.findViewById(R.id.image);
            info = view.findViewById(R.id.info);
            data_location = view.findViewById(R.id.location);
            data_price = view.findViewById(R.id.data_price_new);
            data_validity_date = view.findViewById(R.id.data_validity_date);
            openButton = view.findViewById(R.id.open);
            getButton = view.findViewById(R.id.get);
        }
    }

    public DataPlanAdapterBackup(Context context, DataItemListener listener,ArrayList<DataPlan> dataplanList) {

        this.dataplanList = dataplanList;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_data_pack_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        DataPlan dataplan = dataplanList.get(position);

        // Picasso is only asked to load when the plan has an icon.
        if(dataplan.getIcon() != null){
            Picasso.get().load(dataplan.getIcon()).into(holder.image);
        }

        // A non-empty stored "search" value selects the highlighted info drawable, and anything
        // else selects the plain one.
        if(!SharedPrefsHelper.getStringPrefsValue(context,"search").isEmpty()){
            holder.info.setImageDrawable(context.getResources().getDrawable(R.drawable.information_highlight));
        }else{
            holder.info.setImageDrawable(context.getResources().getDrawable(R.drawable.information));
        }

        // Category "1" plans hide the info icon with GONE, which also removes the space it takes
        // in the layout.
        if(dataplan.getCategory_id().equals("1")){
            holder.info.setVisibility(View.GONE);
        }
        holder.data_location.setMaxLines(1);
        holder.data_location.setText(dataplan.getName()+"");
        // Size and price both go through BaseFunction.displayDouble, and a unit suffix is appended
        // to the result.
        holder.data_size.setText(BaseFunction.displayDouble(dataplan.getSize())+ " GB");

        holder.data_price.setText(BaseFunction.displayDouble(dataplan.getPrice()) + " EURO");

        holder.data_validity_date.setText(dataplan.getValitity_period());



        // Owned plans show open and hide get, and other plans show the reverse. INVISIBLE keeps
        // the hidden button's space, so both cases lay out the same.
        if(dataplanList.get(position).isOwned()){
        holder.openButton.setVisibility(View.VISIBLE);
        holder.getButton.setVisibility(View.INVISIBLE);
        }else{
        holder.openButton.setVisibility(View.INVISIBLE);
        holder.getButton.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on every bind and looks the plan up by the position captured at
        // that bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(dataplanList.get(position));
            }
        });

    }

    @Override
    public int getItemCount() {


        return dataplanList.size();
    }
}
