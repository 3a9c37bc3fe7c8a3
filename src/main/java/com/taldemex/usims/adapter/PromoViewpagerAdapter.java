/*
 * Supplies the promo pager with one banner fragment per URL in the promos list, handing each
 * fragment its image URL. The page count follows the list: zero for the initial empty list or for
 * null, so setPromos must run before any pages appear.
 */
package com.taldemex.usims.adapter;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.taldemex.usims.PromoBannerFragment;

import java.util.ArrayList;

public class PromoViewpagerAdapter extends FragmentStateAdapter {
    ArrayList<String> promos=new ArrayList<>();

    public int itemCount=0;
    public PromoViewpagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public Fragment createFragment(int position) {


        Log.d("creatingfragment",position+" "+promos.size()+"  url is "+promos.get(position));

        PromoBannerFragment fragment = new PromoBannerFragment();
        // The position indexes straight into promos, so it must stay below promos.size(), which
        // getItemCount guarantees.
        fragment.setImageURL(promos.get(position));
        return fragment;
    }

    @Override
    public int getItemCount() {


        return promos==null?0:promos.size();
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setPromos(ArrayList<String> promos) {
        this.promos = promos;
    }

}
