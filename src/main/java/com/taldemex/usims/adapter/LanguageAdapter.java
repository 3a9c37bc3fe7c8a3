/*
 * Shows the available languages, one language_item row per Language, with the language's name and
 * its icon loaded through Picasso. Tapping a row passes the Language at that row's position to the
 * LanguageItemListener. Binding is wrapped in try blocks that print any exception instead of
 * letting it escape.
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
import com.taldemex.usims.Object.Language;
import com.taldemex.usims.R;
import com.taldemex.usims.listener.LanguageItemListener;

import java.util.ArrayList;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.MyViewHolder> {

    private Context context;

    LanguageItemListener listener;

    private ArrayList<Language> languagesList;

    /**
     * The symbol field is declared but no view is looked up for it here.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView symbol,iso;
        public ImageView image;

        public MyViewHolder(View view) {
            super(view);
            iso = view.findViewById(R.id.iso);
            image = view.findViewById(R.id.image);

        }
    }

    public LanguageAdapter(Context context, LanguageItemListener listener,ArrayList<Language> languagesList) {

        this.languagesList = languagesList;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.language_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        Language lang = languagesList.get(position);
        try {
            // Appending "" turns a null name into the text "null" instead of passing null.
            holder.iso.setText(lang.getName()+"");

            // The inner try means a Picasso failure is only printed, and binding goes on to set
            // the click listener.
            try{
                Picasso.get().load(lang.getIcon()).into(holder.image);
            }catch(Exception e){
                e.printStackTrace();
            }

            // The listener reads the list again when the row is tapped, at the position captured
            // at bind time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(languagesList.get(position));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {


        return languagesList.size();
    }
}
