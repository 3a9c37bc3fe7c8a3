/*
 * Shows notifications in an editable list with a checkbox on each row, and records the ticked
 * rows' positions in removeList for a caller to read through getRemoveList. The items are stored
 * as Object and cast to Notification when bound, so every element must be a Notification. Each
 * bind clears the checkbox and then re-ticks it if its position is in removeList, so recycled rows
 * show their own state. The checkbox listener keeps each position in removeList at most once, and
 * tapping the rest of a row passes the notification to the NotificationListener.
 */
package com.taldemex.usims.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.Object.Notification;
import com.taldemex.usims.R;
import com.taldemex.usims.helpers.DateHelper;
import com.taldemex.usims.listener.NotificationListener;

import java.util.ArrayList;
import java.util.function.Predicate;

public class EditNotificationAdapter extends RecyclerView.Adapter<EditNotificationAdapter.MyViewHolder> {

    private Context context;

    /**
     * Receives a notification when its row body, not its checkbox, is tapped.
     */
    NotificationListener listener;
    // positions of the items ticked for removal
    public ArrayList<Integer> removeList = new ArrayList<>();

    /**
     * Typed as Object, and each element is cast to Notification in onBindViewHolder. Any other
     * type throws ClassCastException there.
     */
    private ArrayList<Object> notifications;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView text,date;
        public ImageView icon;
        public CheckBox checkBox;

        public MyViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.language_title);
            icon = view.findViewById(R.id.icon);
            date = view.findViewById(R.id.date);
            checkBox = view.findViewById(R.id.checkBox);
        }
    }

    public EditNotificationAdapter(Context context, NotificationListener listener,ArrayList<Object> notifications) {

        this.notifications = notifications;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_item_edit, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Notification notification = (Notification) notifications.get(position);
        holder.text.setText(notification.getText());


        // The pattern gives a two-digit day, month and year followed by 24-hour time.
        String formatedDate = DateHelper.formatDateToString(notification.getDate(), "dd-MM-yy HH:mm");

        holder.date.setText(formatedDate);

        // A recycled holder still carries the previous row's tick, so the box is cleared before
        // removeList is consulted.
        holder.checkBox.setChecked(false);

        // The Integer is unboxed for comparison with position. The loop is a linear scan of
        // removeList on every bind.
        for(Integer tickedPosition : removeList){
            if(tickedPosition == position){
                holder.checkBox.setChecked(true);
            }
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs, the box has already toggled, so isChecked reports the
                // new state. Any existing entry for this position is dropped before it is added,
                // so ticking position 3 again still leaves a single 3.
                if(holder.checkBox.isChecked()){

                    removeList.removeIf(new Predicate<Integer>() {
                        @Override
                        public boolean test(Integer integer) {
                            return integer.equals(position);
                        }
                    });

                    removeList.add(position);
                    Log.d("listsize",removeList.size()+"");

                }else{
                    // Unticking removes every entry equal to this position.
                    removeList.removeIf(new Predicate<Integer>() {
                        @Override
                        public boolean test(Integer integer) {
                            return integer.equals(position);
                        }
                    });

                    Log.d("listsize",removeList.size()+"");
                }


            }
        });


        // The row body and the checkbox have separate listeners, so ticking does not open the
        // notification.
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

    /**
     * Returns the live list rather than a copy, so the caller sees later ticks and can change the
     * adapter's state.
     */
    public ArrayList<Integer> getRemoveList () {
        return removeList;
    }
}
