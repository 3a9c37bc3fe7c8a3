/*
 * Shows each DataCategory in a main_data_category_item row with its icon, name and bundle count,
 * and passes a tapped category to CategoryItemListener.onCategoryClick. The list is kept by
 * reference.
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
import com.taldemex.usims.Object.DataCategory;
import com.taldemex.usims.R;
import com.taldemex.usims.listener.CategoryItemListener;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyViewHolder> {

    private ArrayList<DataCategory> categories;
    CategoryItemListener listener;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public View openButton;
        public TextView name;
        public TextView num_bundles;




        public MyViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            num_bundles = view.findViewById(R.id.num_bundles);
        }
    }


    public CategoryAdapter(Context context, CategoryItemListener listener, ArrayList<DataCategory> categories) {
        this.categories = categories;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_data_category_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        DataCategory category = categories.get(position);

        // A null icon skips the Picasso load, so the image keeps what a recycled row last showed.
        if (category.getIcon() != null) {
            Picasso.get().load(category.getIcon()).into(holder.image);
        }

        holder.name.setText(category.getName());
        // Appending an empty string makes the argument a String, so the CharSequence setText runs.
        // An int passed straight in would select setText(int), which takes a string resource id.
        holder.num_bundles.setText(category.getBundle_num()+"");

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the position captured at bind time; if items move without a rebind, the
                // click reports whatever category now sits at that index.
                listener.onCategoryClick(categories.get(position));


            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

}
