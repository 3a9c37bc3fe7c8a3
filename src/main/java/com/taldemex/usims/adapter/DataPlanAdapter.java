/*
 * Binds DataPlan entries to main_data_pack_item4 rows: small icon, name, size in GB, price
 * prefixed by the currency code kept in shared preferences, an end date computed as today plus the
 * plan's validity in days, and a get button hidden for owned plans. An optional blink index picks
 * one row whose esimdownload area fades in and out; every other row gets a white background. Taps
 * pass the plan at the bound position to DataItemListener.onItemClick.
 */
package com.taldemex.usims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.taldemex.usims.BaseFunction;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.R;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.DataItemListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DataPlanAdapter extends RecyclerView.Adapter<DataPlanAdapter.MyViewHolder> {

    private ArrayList<DataPlan> dataplanList;
    DataItemListener listener;
    private Context context;
    /**
     * -1 matches no position, so no row blinks unless the four-argument constructor passes an
     * index.
     */
    private int blink =-1;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView data_size;
        public TextView data_price;
        public TextView data_location;
        public TextView data_validity_date;
        public View openButton;
        public View getButton;
        public Guideline guideline;
        public ConstraintLayout esimdownload;




        public MyViewHolder(View view) {
            super(view);
            data_size = view.findViewById(R.id.data);
            image = view.findViewById(R.id.image);
            data_location = view.findViewById(R.id.location);
            data_price = view.findViewById(R.id.data_price_new);
            data_validity_date = view.findViewById(R.id.data_validity_date);
            openButton = view.findViewById(R.id.open);
            getButton = view.findViewById(R.id.get);
            esimdownload = view.findViewById(R.id.esimdownload);
        }
    }


    public DataPlanAdapter(Context context, DataItemListener listener, ArrayList<DataPlan> dataplanList) {
        this.dataplanList = dataplanList;
        this.listener = listener;
        this.context = context;
    }

    public DataPlanAdapter(Context context, DataItemListener listener, ArrayList<DataPlan> dataplanList, int blink) {
        this.dataplanList = dataplanList;
        this.listener = listener;
        this.context = context;
        this.blink=blink;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_data_pack_item4, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        DataPlan plan = dataplanList.get(position);

        if (plan.getIcon() != null) {
            Picasso.get().load(plan.getIcon_small()).into(holder.image);
        }
// Every row but the blinking one gets a white background so a recycled flashing row stops
// looking highlighted.
if(blink ==position){
    blinkDataPlan(holder);
}else{
    blinkOutDataPlan(holder);
}

        // One try covers the rest of the bind. If the validity period is not a whole number,
        // parseInt throws and the exception is only printed. The get button and click listener are
        // then left as the recycled view had them.
        try {
            String tillLabel = context.getResources().getString(R.string.TILL);
            String dataLabel = context.getResources().getString(R.string.data);
            // Read on every bind, so a changed currency appears once rows are rebound.
            String currency = SharedPrefsHelper.getStringPrefsValue(context, "currency");
            holder.data_location.setMaxLines(1);
            holder.data_location.setText(plan.getName() + "");
            holder.data_size.setText(dataLabel + " : " + BaseFunction.displayDouble(plan.getSize()) + " GB");
            holder.data_price.setText(currency + " " + plan.getPrice());
            // Formatting today as yyyy-MM-dd and parsing it back drops the time of day, so the
            // calendar starts at midnight of the current day.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            String cdate = fmt.format(calendar.getTime());
            try {
                calendar.setTime(fmt.parse(cdate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Example: a period of "30" counted from the 10th of a 31-day month lands on the 9th
            // of the next month.
            calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(plan.getValitity_period()));
            // Short month name in the default locale, then the two-digit day.
            SimpleDateFormat df = new SimpleDateFormat("MMM dd");
            String date = df.format(calendar.getTime());
            holder.data_validity_date.setText(tillLabel + " " + date);


            // Both branches are needed because rows are recycled; INVISIBLE keeps the button's
            // space in the layout.
            if (dataplanList.get(position).isOwned()) {
                holder.getButton.setVisibility(View.INVISIBLE);
            } else {
                holder.getButton.setVisibility(View.VISIBLE);
            }


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(dataplanList.get(position));


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the alpha of esimdownload animates; with REVERSE and a repeat count of 2 it plays three
     * times in all, fading in, out and in again.
     */
    public void blinkDataPlan(MyViewHolder holder) {
        Animation animation = new AlphaAnimation((float) 0.0, 1); // Change alpha from invisible to fully visible
        animation.setDuration(300); // duration - 300 milliseconds
        animation.setStartOffset(80); // start animation after 80 milliseconds
        animation.setRepeatMode(Animation.REVERSE); // Reverses the animation so that the button return to normal
        animation.setRepeatCount(2); // Repeat animation twice
        holder.esimdownload.startAnimation(animation);
    }
    /**
     * Resolves white from resources on every bind and sets it as the row's background.
     */
    public void blinkOutDataPlan(MyViewHolder holder) {
        holder.esimdownload.setBackgroundColor(context.getResources().getColor(R.color.white));
    }


    @Override
    public int getItemCount() {
        return dataplanList.size();
    }

}
