/*
 * Inflates the top_destination_fragment layout and returns it, with no data loading, listeners or
 * state of its own.
 */
package com.taldemex.usims;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TopDestinationsDataFragment extends BaseFragment {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.top_destination_fragment, container, false);
        return  view;



    }
}
