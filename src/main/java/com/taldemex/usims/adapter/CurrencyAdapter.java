/*
 * Lists each Currency in a currency_item row with its ISO code and symbol, and passes a tapped
 * currency to CurrencyItemListener.onItemClick. The list is kept by reference, and filling a row
 * runs inside one catch-all try.
 */
package com.taldemex.usims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.Object.Currency;
import com.taldemex.usims.R;
import com.taldemex.usims.listener.CurrencyItemListener;

import java.util.ArrayList;

public class CurrencyAdapter extends RecyclerView.Adapter<CurrencyAdapter.MyViewHolder> {

    private ArrayList<Currency> currencyList;
    CurrencyItemListener listener;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView iso;
        public TextView symbol;


        public MyViewHolder(View view) {
            super(view);
            iso = view.findViewById(R.id.iso);
            symbol = view.findViewById(R.id.symbol);
        }
    }


    public CurrencyAdapter(Context context, CurrencyItemListener listener, ArrayList<Currency> currencyList) {
        this.currencyList = currencyList;
        this.listener = listener;
        this.context = context;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.currency_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        Currency currency = currencyList.get(position);
        // An exception here is printed and swallowed, so a row that fails keeps whatever text and
        // click handler its recycled view already had.
        try {

            // Appending an empty string yields a String whatever getIso returns, and a null shows
            // as the text null.
            holder.iso.setText(currency.getIso()+"");
            holder.symbol.setText(currency.getSymbol()+"");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position captured at bind time, so it reports whatever currency
                    // now sits at that index.
                    listener.onItemClick(currencyList.get(position));


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return currencyList.size();
    }

}
