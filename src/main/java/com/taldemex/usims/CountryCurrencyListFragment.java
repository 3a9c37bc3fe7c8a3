/*
 * Shows the list of supported languages. onCreateView binds a LanguageAdapter over languagesList
 * and asks OtherStore for the languages, and responseReady refills that same list in place and
 * notifies the adapter. Picking a language stores the manual-language flag, applies the locale,
 * recreates the host activity and presses back half a second later. Picking a currency stores its
 * symbol and ISO code in shared preferences and runs the same recreate-then-back sequence. Every
 * reply, successful or not, stops the swipe spinner and hides the loader.
 */
package com.taldemex.usims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.taldemex.usims.Object.Currency;
import com.taldemex.usims.Object.Language;
import com.taldemex.usims.adapter.DataPlanListAdapter;
import com.taldemex.usims.adapter.LanguageAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.LocaleHelper;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.CurrencyItemListener;
import com.taldemex.usims.listener.LanguageItemListener;
import com.taldemex.usims.listener.RecyclerItemListener;
import com.taldemex.usims.store.OtherStore;
import com.taldemex.usims.user.UserStore;

import java.util.ArrayList;
import java.util.List;

public class CountryCurrencyListFragment extends BaseFragment implements RecyclerItemListener, CurrencyItemListener, LanguageItemListener, ResponseListener, SwipeRefreshLayout.OnRefreshListener {

    public String category_id = "";
    public DataPlanListAdapter adapter;
    public LanguageAdapter languageAdapter;
    public EditText search;

    public ImageView seperator;
    public int scrollToId = -1;
    public LinearLayout google_button;
    public ConstraintLayout loading;
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 100;
    ArrayList<Currency> currencyList;
    /**
     * The adapter is given this exact list, so new data must be cleared and added into it rather
     * than assigned as a new list, or the adapter would keep showing the old one.
     */
    ArrayList<Language> languagesList;
    public OtherStore otherStore;
    public RecyclerView recycler;
    public ImageView backpress;
    public ImageView clearsearch;
    public String initialSearchValue = "";
    public String currencyOrLanguage = "Currency";
    SwipeRefreshLayout refreshLayout;
    TextView title;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_currency_list_fragment, container, false);
        // Both lists are created before the adapter below, since LanguageAdapter receives
        // languagesList itself.
        currencyList = new ArrayList<>();
        languagesList = new ArrayList<>();
        title = view.findViewById(R.id.title);

        refreshLayout = view.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);
        loading = view.findViewById(R.id.loading);
        recycler = view.findViewById(R.id.recycler);
        backpress = view.findViewById(R.id.backing);

        backpress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });


        languageAdapter = new LanguageAdapter(getContext(), this, languagesList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());


        otherStore = new OtherStore(this, getContext());


        // The adapter is attached while the list is still empty; rows appear once responseReady
        // fills it.
        recycler.setAdapter(languageAdapter);
        languageAdapter.notifyDataSetChanged();
        title.setText(getResources().getString(R.string.language));
        otherStore.getLanguages(Constants.getSupportedLanguagesId, false);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return view;
    }

    public void setSearchValue(String initialSearchValue) {
        this.initialSearchValue = initialSearchValue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only request code 999 with RESULT_OK is looked at, and then only logged.
        if (requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {

                Log.d("finishcalled", "finishcalled");
            }

        }
    }


    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    @Override
    public void stringReady(int requestID, boolean success, String message, String data) {

    }

    @Override
    public void responseReady(int requestID, boolean success, String message, List<Object> data) {
        // Replies for any other request id skip the list update and only stop the spinner and hide
        // the loader below.
        if (requestID == Constants.getSupportedLanguagesId) {
            if (success) {
                languagesList.clear();
                // The double cast lets the List<Object> be read as languages; a non-Language
                // element would throw ClassCastException inside the loop.
                for (Language language : (List<Language>) (List<?>) data) {
                    languagesList.add(language);
                }
                languageAdapter.notifyDataSetChanged();

            }
        }
        // Placed outside both checks, so the spinner and loader are cleared after failures too.
        refreshLayout.setRefreshing(false);
        loading.setVisibility(View.GONE);
    }

    @Override
    public void authError(int requestId) {
        // logout
        UserStore userStore = new UserStore(this, getContext());
        userStore.logout(getActivity());
    }


    public int getScrollToId() {
        return scrollToId;
    }

    public void setScrollToId(int scrollToId) {
        this.scrollToId = scrollToId;
    }

    /**
     * Nothing is fetched while category_id is still empty, and the spinner stops. Currencies are
     * requested here, while onCreateView requests languages.
     */
    @Override
    public void onRefresh() {
        // category_id starts as "", so refresh only fetches once setCategory_id has given it a
        // value.
        if (!category_id.equalsIgnoreCase("")) {
            otherStore.getCurrencies(Constants.getSupportedCurrenciesId, true);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(int position) {

    }


    public CountryCurrencyListFragment getCurrentFragment() {
        return this;
    }


    @Override
    public void onItemClick(Currency selectedCurrency) {
        // Written through the application context from the Facebook SDK, which does not depend on
        // this fragment still being attached.
        SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), "currency", selectedCurrency.getSymbol());
        SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), "currency_iso", selectedCurrency.getIso());

        // Recreating rebuilds the host's screens; the back press is delayed 500 ms and wrapped in
        // try because getActivity may be null by the time it runs.
        getActivity().recreate();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    getActivity().onBackPressed();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);


    }

    @Override
    public void onItemClick(Language selectedLanguage) {

        Log.d("language_selected", " onItemClick " + selectedLanguage.getIso().toLowerCase());
        // Written before setLocale and recreate, so the flag is already stored when the activity
        // is rebuilt.
        SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.manualLanguage, "true");
        // The ISO code is lower-cased before use as a locale, so "EN" is applied as "en".
        LocaleHelper.setLocale(getContext(), selectedLanguage.getIso().toLowerCase());


        try {
            Log.d("language_selected", " recreating ");
            // The catch logs and continues if there is no activity, so the delayed back press
            // below is still scheduled.
            getActivity().recreate();
        } catch (Exception e) {
            Log.d("language_selected", " catch " + e);
            e.printStackTrace();
        }

        Handler handler = new Handler();
        // Same 500 ms delayed back press as for currencies; a null activity at that point is
        // caught and printed.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    getActivity().onBackPressed();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);

    }
}
