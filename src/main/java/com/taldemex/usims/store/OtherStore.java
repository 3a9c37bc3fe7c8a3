/*
 * Loads countries, currencies, languages and support contact details from the server. Countries,
 * currencies and languages are parsed into objects, kept in static lists shared by all instances,
 * and reused by their getters until forceUpdate is set. Support links and the WhatsApp number go
 * to shared preferences instead of lists. Every request uses RequestType(1) and a false task flag,
 * and parseResponse dispatches on the request ID.
 */
package com.taldemex.usims.store;

import android.content.Context;
import android.util.Log;

import com.taldemex.usims.Constants;
import com.taldemex.usims.Object.Country;
import com.taldemex.usims.Object.Currency;
import com.taldemex.usims.Object.Language;
import com.taldemex.usims.connexion.BaseStore;
import com.taldemex.usims.connexion.BaseTask;
import com.taldemex.usims.connexion.RequestType;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherStore extends BaseStore {
    private static List<Object> countries = new ArrayList<Object>();
    private static List<Object> currencyList = new ArrayList<>();
    private static List<Object> languagesList = new ArrayList<>();
    private static List<Object> supportLinkArray = new ArrayList<>();

    public OtherStore(ResponseListener listener, Context ctx) {
        super(listener, ctx);
    }

    public void getCountries(int requestID, boolean forceUpdate) {
        // An empty cached list counts as missing, so if the server returns no countries it is
        // asked again on every call.
        if (!countries.isEmpty() && !forceUpdate) {
            getListener().responseReady(requestID, true, "", countries);
        } else {
            new BaseTask(null, requestID, context, false, new RequestType(1), this).execute(Constants.getCountriesURL);
        }
    }

    public void getCurrencies(int requestID, boolean forceUpdate) {
        // Same cache rule as getCountries: an empty list or forceUpdate starts a request.
        if (!currencyList.isEmpty() && !forceUpdate) {
            getListener().responseReady(requestID, true, "", currencyList);
        } else {
            new BaseTask(null, requestID, context, false, new RequestType(1), this).execute(Constants.getSupportedCurrenciesUrl);
        }
    }

    public void getLanguages(int requestID, boolean forceUpdate) {
        if (!languagesList.isEmpty() && !forceUpdate) {
            getListener().responseReady(requestID, true, "", languagesList);
        } else {
            new BaseTask(null, requestID, context, false, new RequestType(1), this).execute(Constants.getSupportedLanguagesUrl);
        }
    }

    /**
     * Not cached: each call sends a request, and the reply only updates shared preferences.
     */
    public void getSupportLink(int requestID) {
        new BaseTask(null, requestID, context, false, new RequestType(1), this).execute(Constants.getSupportLinkURL);
    }

    /**
     * Each call sends a request; the reply is stored in shared preferences without a listener
     * callback.
     */
    public void getSupportWhatsappNumber(int requestID) {
        new BaseTask(null, requestID, context, false, new RequestType(1), this).execute(Constants.getSupportWhatsappNumberURL);
    }


    @Override
    public void parseResponse(int requestID, String response) throws JSONException {
        JSONObject jsonResponse;
        jsonResponse = new JSONObject(response);
        // Only an explicit false Status is an error; unlike the other stores, a reply lacking
        // Status is still parsed below.
        if (jsonResponse.has("Status") && !jsonResponse.getBoolean("Status")) {
            String errorMsg = jsonResponse.getString("Message");
            // Failure passes the server Message and a null list; a missing Message throws
            // JSONException out of this method.
            getListener().responseReady(requestID, false, errorMsg, null);
        } else {
            // Request IDs that match none of the branches below get no callback.
            if (requestID == Constants.getCountriesID) {
                // Clearing before Result is read means a reply without Result leaves the cache
                // empty when getJSONArray throws.
                countries.clear();
                JSONArray allCountries = jsonResponse.getJSONArray("Result");
                for (int i = 0; i < allCountries.length(); i++) {
                    JSONObject country = (JSONObject) allCountries.get(i);
                    String countryID = country.getString("id");
                    String countryName = country.getString("name");
                    Country c = new Country(countryID, countryName);
                    countries.add(c);
                }
                getListener().responseReady(requestID, true, "", countries);
            }else if (requestID == Constants.getSupportedCurrenciesId) {
                currencyList.clear();
                JSONArray supportedCurrencies = jsonResponse.getJSONArray("Result");
                for (int i = 0; i < supportedCurrencies.length(); i++) {
                    JSONObject currency = (JSONObject) supportedCurrencies.get(i);
                    String currencyID = currency.getString("id");
                    String currencyISO = currency.getString("iso");
                    String currencySymbol = currency.getString("symbol");
                    Currency c = new Currency(currencyID, currencyISO,currencySymbol);
                    currencyList.add(c);
                }
                getListener().responseReady(requestID, true, "", currencyList);
            }else if (requestID == Constants.getSupportedLanguagesId) {
                languagesList.clear();
                // Without Result the method returns with no callback and an empty cache, so the
                // next getLanguages call fetches again.
                if (!jsonResponse.has("Result")){
                    return;
                }
                JSONArray supportedLanguages = jsonResponse.getJSONArray("Result");
                for (int i = 0; i < supportedLanguages.length(); i++) {
                    JSONObject language = (JSONObject) supportedLanguages.get(i);
                    String languageName= language.getString("name");
                    String languageISO= language.getString("iso");
                    String icon = language.getString("icon");

                    Language l = new Language(languageName,languageISO,icon);
                    languagesList.add(l);
                }
                getListener().responseReady(requestID, true, "", languagesList);
            }else if (requestID == Constants.getSupportLinkID) {
                JSONObject supportLink = jsonResponse.getJSONObject("Result");
                if (supportLink==null ){
                    SharedPrefsHelper.updateSharedPrefs(context.get(), "contactSupportSettings", "");
                    SharedPrefsHelper.updateSharedPrefs(context.get(), "contactSupportData", "");
                    SharedPrefsHelper.updateSharedPrefs(context.get(), "contactSupportSim", "");
                }else {
                    // Each of the three page keys gets its value, or an empty string when the
                    // value is empty, so a blank field wipes what an earlier reply stored under
                    // that key.
                    if (supportLink.getString("sim_page")!=null && !supportLink.getString("sim_page").equalsIgnoreCase("")) {
                        SharedPrefsHelper.updateSharedPrefs(context.get(), "contactSupportSim", supportLink.getString("sim_page"));
                    }else {
                        SharedPrefsHelper.updateSharedPrefs(context.get(), "contactSupportSim", "");
                    }
                    if (supportLink.getString("data_page")!=null && !supportLink.getString("data_page").equalsIgnoreCase("")) {
                        SharedPrefsHelper.updateSharedPrefs(context.get(), "contactSupportData", supportLink.getString("data_page"));
                    } else {
                        SharedPrefsHelper.updateSharedPrefs(context.get(), "contactSupportData", "");
                    }
                    if (supportLink.getString("settings_page")!=null && !supportLink.getString("settings_page").equalsIgnoreCase("")) {
                        SharedPrefsHelper.updateSharedPrefs(context.get(), "contactSupportSettings", supportLink.getString("settings_page"));
                    }else {
                        SharedPrefsHelper.updateSharedPrefs(context.get(), "contactSupportSettings", "");
                    }
                    // The listener gets success with a null list; the links are kept only in
                    // shared preferences under contactSupportSim, contactSupportData and
                    // contactSupportSettings.
                    getListener().responseReady(requestID, true, "",null);
                }
            } else if (requestID == Constants.getSupportWhatsappNumberID) {
                // Result is stored as text under whatsapp_support_button and logged, and no
                // listener callback is made for this request.
                String supportWhatsappNumber= jsonResponse.getString("Result");
                SharedPrefsHelper.updateSharedPrefs(context.get(), "whatsapp_support_button", supportWhatsappNumber);
                Log.d("supportWhatsappNumber",supportWhatsappNumber);

            }
        }


    }

    /**
     * Returns the live static list from the last languages reply, which stays empty until a reply
     * with Result arrives.
     */
    public static List<Object> getLanguagesList() {
        return languagesList;
    }


}
