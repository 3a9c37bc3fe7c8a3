/*
 * Shows notifications, one notification_item row per element of the list, with the notification's
 * icon, text and formatted date. The elements are stored as Object and cast to Notification when
 * bound. Tapping a row passes its Notification to the NotificationListener. Unlike the edit
 * variant, rows have no checkbox and the adapter keeps no selection state.
 */
package com.taldemex.usims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.taldemex.usims.Object.Notification;
import com.taldemex.usims.R;
import com.taldemex.usims.helpers.DateHelper;
import com.taldemex.usims.listener.NotificationListener;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {

    private Context context;

    NotificationListener listener;

    /**
     * Typed as Object, so every element must be a Notification or the cast in onBindViewHolder
     * throws.
     */
    private ArrayList<Object>  notifications;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView text,date;
        public ImageView icon;

        public MyViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.language_title);
            icon = view.findViewById(R.id.icon);
            date = view.findViewById(R.id.date);
        }
    }

    public NotificationAdapter(Context context, NotificationListener listener,ArrayList<Object> notifications) {

        this.notifications = notifications;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Notification notification = (Notification) notifications.get(position);
        // A null icon clears the image left from the holder's earlier notification.
        if(notification.getIcon() != null){
            Picasso.get().load(notification.getIcon()).into(holder.icon);
        } else {
            // Cancelling stops a still-pending load from an earlier bind landing on this view
            // after it has been cleared.
            Picasso.get().cancelRequest(holder.icon);
            holder.icon.setImageDrawable(null);
        }

        holder.text.setText(notification.getText());


        // The pattern gives a two-digit day, month and year followed by 24-hour time.
        String formatedDate = DateHelper.formatDateToString(notification.getDate(), "dd-MM-yy HH:mm");

        holder.date.setText(formatedDate);

        // Captures the Notification object bound here, not the position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNotificationClicked(notification);
            }
        });

    }

    @Override
    public int getItemCount() {


        return notifications.size();
    }
}
