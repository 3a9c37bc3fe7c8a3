/*
 * Collects the shipping details for a physical SIM order and passes them on as a SimOrder. When
 * the view is created it asks OtherStore for the country list. That list arrives later in
 * responseReady, which replaces the placeholder spinner entries. Tapping the get button runs
 * checkFields, which marks each empty field with a red border. If every field is filled, it builds
 * the order and opens OrderSummaryFragment with it. An auth error from any request logs the user
 * out.
 */
package com.taldemex.usims;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.taldemex.usims.Object.Country;
import com.taldemex.usims.Object.SimOrder;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.listener.RecyclerItemListener;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.store.OtherStore;
import com.taldemex.usims.user.UserStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimPurchaseFragment extends BaseFragment implements RecyclerItemListener, ResponseListener {
    EditText firstname;
    EditText lastname;
    EditText email;
    EditText street;
    EditText city;
    EditText state;
    EditText postalcode;
    LinearLayout postalcodeback;
    LinearLayout countryback;
    LinearLayout stateback;
    LinearLayout cityback;
    LinearLayout emailback;
    LinearLayout streetback;
    LinearLayout lastnameback;
    LinearLayout firstnameback;
    Spinner spinnerCountry;
    ArrayAdapter<String> adapter;
    ConstraintLayout getButton;
    ImageView back;
    MainActivity mainActivity;
    TextView title_header;
    SimOrder simOrder;
    DataStore dataStore;
    OtherStore otherStore;

    /**
     * The single placeholder entry gives the spinner something to show before the country response
     * arrives. The click handler reads this array by spinner position, so the array and the
     * spinner's adapter must always be replaced together.
     */
    String[] countries = new String[]{"-"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With SOFT_INPUT_ADJUST_RESIZE the window shrinks when the keyboard opens instead of
        // panning, so the lower address fields can still be scrolled to.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View view = inflater.inflate(R.layout.sim_purchase_fragment, container, false);
        mainActivity = (MainActivity) getActivity();
        spinnerCountry = view.findViewById(R.id.country);
        firstname = view.findViewById(R.id.firstname);
        lastname = view.findViewById(R.id.lastname);
        email = view.findViewById(R.id.email);
        street = view.findViewById(R.id.street);
        city = view.findViewById(R.id.city);
        state = view.findViewById(R.id.state);
        postalcode = view.findViewById(R.id.postalcode);
        postalcodeback = view.findViewById(R.id.postalback);
        countryback = view.findViewById(R.id.countryback);
        firstnameback = view.findViewById(R.id.firstnameback);
        lastnameback = view.findViewById(R.id.lastnameback);
        emailback = view.findViewById(R.id.emailback);
        streetback = view.findViewById(R.id.streetback);
        cityback = view.findViewById(R.id.cityback);
        stateback = view.findViewById(R.id.stateback);
        getButton = view.findViewById(R.id.get);
        back = view.findViewById(R.id.backing);
        title_header = view.findViewById(R.id.title_header);
        // The header joins the localized title with the price and currency in parentheses, for
        // example "title (price currency)".
        title_header.setText(getResources().getString(R.string.get_new_sim) + " (" + Constants.PHYSICAL_SIM_PRICE + " " + Constants.CURRENCY + ")");

        otherStore = new OtherStore(this, getContext());
        // The request is asynchronous and its result comes back through responseReady under this
        // same request ID; responseReady ignores every other ID.
        otherStore.getCountries(Constants.getCountriesID, true);
        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkFields also repaints every field's border, so failed fields are marked
                // before the toast shows.
                if(checkFields()) {
                    String fname = firstname.getText().toString();
                    String lname = lastname.getText().toString();
                    String em = email.getText().toString();
                    String add = street.getText().toString();
                    String cit = city.getText().toString();
                    String stat = state.getText().toString();
                    String postal = postalcode.getText().toString();
                    // Until the country list has loaded, position 0 maps to the placeholder "-",
                    // so that value can end up in the order.
                    String cnt = countries[spinnerCountry.getSelectedItemPosition()];
                    Map<String, String> map = new HashMap<String, String>();
                    // The order carries a single line item, keyed by its display label, whose
                    // value is the formatted price with currency.
                    map.put("Usims DATASIM", Constants.PHYSICAL_SIM_PRICE + " " + Constants.CURRENCY);

                    // The price is turned into a string by concatenating it with an empty literal.
                    simOrder = new SimOrder(fname, lname, em, add, cit, stat, cnt, postal, "" + Constants.PHYSICAL_SIM_PRICE, map);
                    OrderSummaryFragment summaryFragment = new OrderSummaryFragment();
                    // The order is set on the summary fragment before the fragment is added, so it
                    // is already there when that fragment builds its view.
                    summaryFragment.setSimOrder(simOrder);
                    mainActivity.addFragmentmain(summaryFragment, "summary", true, false);
                } else {
                    Toast.makeText(getContext(), "Please provide all the necessary fields", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // This first adapter wraps the placeholder array; responseReady builds a new adapter once
        // the real names arrive.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, countries);
        spinnerCountry.setAdapter(adapter);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon delegates to the activity's own back handling rather than popping
                // a fragment here.
                getActivity().onBackPressed();
            }
        });


        return view;
    }


    @Override
    public void stringReady(int requestID, boolean isOk, String errCode, String msg) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Walks seven parallel arrays by index: each text field, its background layout and a label. A
     * field counts as filled when its text is not exactly empty, so text made only of spaces
     * passes. A filled field gets the plain background, which clears any red border left from an
     * earlier try. An empty field gets the red-border background and sets the result to false. The
     * loop never stops early, so every empty field is marked in a single pass.
     */
    public boolean checkFields() {
        Boolean verdict = true;


        EditText textfields[] = new EditText[]{firstname, lastname, email, street, city, state, postalcode};
        LinearLayout backing[] = new LinearLayout[]{firstnameback, lastnameback, emailback, streetback, cityback, stateback, postalcodeback};
        String desc[] = new String[]{"Firstname", "Lastname", "Email", "Street", "City", "State", "Postalcode"};
        // The bound of 7 must match the length of all three arrays; adding a field means adding it
        // at the same index in each.
        for (int i = 0; i < 7; i++) {
            if (!textfields[i].getText().toString().equalsIgnoreCase("")) {
                backing[i].setBackground(getActivity().getDrawable(R.drawable.background_round_whiteback));
            } else {
                backing[i].setBackground(getActivity().getDrawable(R.drawable.background_round_whiteback_redborder));
                verdict = false;
            }

        }
        if(spinnerCountry.getSelectedItem().equals(null)){
            countryback.setBackground(getActivity().getDrawable(R.drawable.background_round_whiteback_redborder));

        }
        // The result depends only on the seven text fields.
        return verdict;
    }

    @Override
    public void onItemClick(int index) {
        // The clicked index is not used; any item click opens the list fragment.
        DataListFragment countryListFragment = new DataListFragment();
        ((MainActivity)getActivity()).addFragmentmain(countryListFragment,"Country list fragment",true,true);
    }

    @Override
    public void responseReady(int requestID, boolean isOk, String errCode, List<Object> response) {
        // Other request IDs are ignored, as are null or empty responses. A failed load therefore
        // leaves the placeholder "-" as the only choice.
        if (requestID == Constants.getCountriesID && response != null && response.size() != 0) {

            countries = new String[response.size()];
            int i = 0;

            for (Object ob : response
            ) {
                // Each element is cast to Country, so a response holding any other type would
                // throw ClassCastException here.
                Country country = (Country) ob;
                countries[i] = country.getName();
                i++;
            }


            // getContext returns null once the fragment is detached, which can happen if the
            // response arrives after the user leaves. In that case the array is still replaced,
            // but the spinner is not rebound.
            if(getContext()!=null) {
                adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, countries);
                spinnerCountry.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void authError(int requestID) {
        // Logout goes through a new UserStore bound to this fragment's context.
        new UserStore(this, getContext()).logout(getActivity());
    }


}
