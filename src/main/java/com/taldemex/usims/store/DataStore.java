/*
 * Fetches data-plan lists, promotion banners, a single plan, bundle pricing and plan use from the
 * server. It turns the JSON replies into DataPlan, Promotion and BundlePricing objects for a
 * ResponseListener. Each request method either answers at once from a static list filled by an
 * earlier reply, or starts a BaseTask with this store as its last argument. parseResponse then
 * picks a parser by comparing the request ID with IDs in Constants. The static lists are shared by
 * every DataStore instance, and the same list objects go to the listener, so a later reply clears
 * and refills lists that earlier receivers still hold.
 */
package com.taldemex.usims.store;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.taldemex.usims.Constants;
import com.taldemex.usims.Object.BundlePricing;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.Object.Promotion;
import com.taldemex.usims.connexion.BaseStore;
import com.taldemex.usims.connexion.BaseTask;
import com.taldemex.usims.connexion.RequestType;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.user.UserStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataStore extends BaseStore {
    /**
     * Handed to the listener, with the raw response as message, when a successful reply matches no
     * parser or a plan array is empty; nothing in this class ever adds to it.
     */
    private static List<Object> empty = new ArrayList<>();
    /**
     * Plans of the first category in the last category reply; a non-empty list lets getPlans
     * answer without a request unless forceUpdate is set.
     */
    private static List<Object> dataplan = new ArrayList<Object>();
    /**
     * Holds at most one BundlePricing, replaced on each pricing reply; getBundlePricing never
     * reads it as a cache.
     */
    private static List<Object> planPricing = new ArrayList<Object>();
    /**
     * Filled by both the current-plans and the activated-plans replies, and read as cache by both
     * getCurrentPlans and getActivatedPlans, so either method may answer from a list the other
     * request built.
     */
    private static List<Object> currentdataplan = new ArrayList<Object>();
    /**
     * Banners from the last featured-banner reply, used as cache by getFeaturedBanner.
     */
    private static List<Object> promos = new ArrayList<Object>();
    /**
     * Holds only the plan from the last by-id reply and is never read as a cache.
     */
    private static List<Object> dataplanByID = new ArrayList<Object>();

    public DataStore(ResponseListener listener, Context ctx) {
        super(listener, ctx);
    }

    /**
     * An empty cached list always triggers a request, so a category with no plans is fetched again
     * on every call. The fourth BaseTask argument is true only when UserStore.canUseWSSE() returns
     * true.
     */
    public void getPlans(int requestID, String categoryID, String searchKey, boolean forceUpdate) {
        if (!dataplan.isEmpty() && !forceUpdate) {
            getListener().responseReady(requestID, true, "", dataplan);
        } else {
            BaseTask b;
            if (UserStore.canUseWSSE()) {
                b = new BaseTask(null, requestID, context, true, new RequestType(0), this);
            } else {
                b = new BaseTask(null, requestID, context, false, new RequestType(0), this);
            }
            // categoryID is concatenated as it is and searchKey URL-encoded, so a null gives the
            // text "null" in the query string.
            b.execute(Constants.getDPbyCatURL + "?cat=" + categoryID + "&search=" + Uri.encode(searchKey));
        }
    }

    public void getFeaturedBanner(int requestID, boolean forceUpdate) {
        if (!promos.isEmpty() && !forceUpdate) {
            getListener().responseReady(requestID, true, "", promos);
        } else {
            new BaseTask(null, requestID, context, false, new RequestType(0), this).execute(Constants.getFeaturedBannerURL);
        }
    }

    public void getCurrentPlans(int requestID, String searchKey, boolean forceUpdate) {
        if (!currentdataplan.isEmpty() && !forceUpdate) {
            getListener().responseReady(requestID, true, "", currentdataplan);
        } else {
            BaseTask b;
            if (UserStore.canUseWSSE()) {
                b = new BaseTask(null, requestID, context, true, new RequestType(0), this);
            } else {
                // Unlike getPlans, when canUseWSSE() is false this returns without a request and
                // without any listener callback, so a caller waiting on requestID hears nothing.
                return;
            }
            b.execute(Constants.getAllCurrentPlansURL + "?search=" + Uri.encode(searchKey));
        }
    }

    public void getPlanById(int requestID, String dataPlanId) {
        HashMap<String, String> params = new HashMap<>();
        // Always sends a request; "" + dataPlanId turns a null id into the text "null" in the
        // bundle_id parameter.
        params.put("bundle_id", "" + dataPlanId);
        BaseTask b;
        if (UserStore.canUseWSSE()) {
            b = new BaseTask(params, requestID, context, true, new RequestType(0), this);
        } else {
            b = new BaseTask(params, requestID, context, false, new RequestType(0), this);
        }
        b.execute(Constants.getPlanByIdURL);
    }


    public void useDataBundle(int requestID, String dataPlanId) {
        HashMap<String, String> params = new HashMap<>();
        // The request body holds only country set to FR, and the task flag is true whatever
        // canUseWSSE() returns.
        params.put("country", "FR");

        new BaseTask(params, requestID, context, true, new RequestType(0), this).execute(Constants.useDataBundleURL);
    }

    public void getBundlePricing(int requestID, String dataPlanId, int quantity) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bundle_id", dataPlanId);
        // quantity is sent as its decimal text, e.g. 3 becomes multiplier=3; this is the only
        // DataStore request built with RequestType(1).
        params.put("multiplier", "" + quantity);

        BaseTask b;
        if (UserStore.canUseWSSE()) {
            b = new BaseTask(params, requestID, context, true, new RequestType(1), this);
        } else {
            b = new BaseTask(params, requestID, context, false, new RequestType(1), this);
        }
        b.execute(Constants.getBundlePricingURL);
    }

    /**
     * Shares the currentdataplan cache with getCurrentPlans and always passes true as the task
     * flag, without checking canUseWSSE().
     */
    public void getActivatedPlans(int requestID, String categoryID, String searchKey, boolean forceUpdate) {
        if (!currentdataplan.isEmpty() && !forceUpdate) {
            getListener().responseReady(requestID, true, "", currentdataplan);
        } else {
            new BaseTask(null, requestID, context, true, new RequestType(0), this).execute(Constants.getActivePlanUrl + "?cat=" + categoryID + "&search=" + Uri.encode(searchKey));
        }
    }


    @Override
    public void parseResponse(int requestID, String response) throws JSONException {
        JSONObject jsonResponse;
        Log.d("responsejson", response);
        jsonResponse = new JSONObject(response);
        // A reply with Success whose Message is "User not logged in" triggers authError, but
        // parsing goes on; if Success is present without Message, getString throws JSONException
        // out of this method.
        if (jsonResponse.has("Success") && jsonResponse.getString("Message").equalsIgnoreCase("User not logged in")) {
            getListener().authError(requestID);
        }
        if (jsonResponse.has("Status")) {
            boolean Status = jsonResponse.getBoolean("Status");
            if (!Status) {
                // On failure the current-plans cache is emptied so the next getCurrentPlans call
                // refetches; a failed bundle use reports through stringReady with no message and
                // returns before Message is read.
                if (requestID == Constants.getAllCurrentPlans) {
                    currentdataplan.clear();
                } else if (requestID == Constants.useDataBundleID) {
                    getListener().stringReady(requestID, false, "", null);
                    return;
                }
                String errorMsg;
                errorMsg = jsonResponse.getString("Message");
                // An "Auth error" message gets both authError and the failure callback below, in
                // that order.
                if (errorMsg.equalsIgnoreCase("Auth error")) {
                    getListener().authError(requestID);
                }
                getListener().responseReady(requestID, false, errorMsg, null);
            } else {
                // Only the first entry of Result is read, and its category id is stored on every
                // plan. With an empty Result the cache stays cleared and control falls to the
                // generic success at the end, e.g. Result [] gives responseReady(requestID, true,
                // response, empty).
                if (requestID == Constants.getDPbyCatID) {
                    dataplan.clear();
                    JSONArray catPlans = jsonResponse.getJSONArray("Result");
                    if (catPlans.length() > 0) {
                        JSONObject catResults = (JSONObject) catPlans.get(0);
                        JSONObject category = catResults.getJSONObject("category");
                        String catID = category.getString("id");
                        String catIcon = category.getString("icon");
                        JSONArray plans = catResults.getJSONArray("plans");
                        for (int i = 0; i < plans.length(); i++) {
                            JSONObject plan = (JSONObject) plans.get(i);
                            String dataplanID = plan.getString("id");
                            String dataplanName = plan.getString("name");
                            String dataplanExp = plan.getString("validity");
                            Double dataplanData = plan.getDouble("size");
                            Double dataplanPrice = plan.getDouble("price");
                            String dataplancountries = plan.getString("countries");
                            String dataplanIcon = plan.getString("icon");
                            String dataplanSmallIcon = plan.getString("small_icon");
                            String planIso = plan.getString("iso");
                            // Catalogue plans are built with false here and a category id, while
                            // both active-plan parsers pass true.
                            DataPlan currentDataPlan = new DataPlan(dataplanID, dataplanIcon, dataplanSmallIcon,
                                    dataplanName, dataplanData, dataplanExp, dataplanPrice, false, catID, dataplancountries,planIso);
                            dataplan.add(currentDataPlan);
                        }
                        getListener().responseReady(requestID, true, "", dataplan);
                        return;
                    }
                } else if (requestID == Constants.getFeaturedBanner) {
                    JSONArray promoBanners = jsonResponse.getJSONArray("Result");
                    promos.clear();
                    // An empty banner array still replies with the cleared promos list, unlike the
                    // plan branches.
                    for (int i = 0; i < promoBanners.length(); i++) {
                        JSONObject promoBanner = (JSONObject) promoBanners.get(i);
                        String promoId =promoBanner.getString("id");
                        String promoImage = promoBanner.getString("image");
                        String redirectUrl= promoBanner.getString("url");
                        Promotion promo= new Promotion(promoId, promoImage,redirectUrl);
                        promos.add(promo);
                    }
                    getListener().responseReady(requestID, true, "", promos);
                    return;
                }else if (requestID == Constants.getBundlePricing) {
                    JSONObject pricing = jsonResponse.getJSONObject("Result");
                    planPricing.clear();
                    // price and original_price are objects whose value field is read; discount is
                    // a plain number directly inside Result.
                    Double value = pricing.getJSONObject("price").getDouble("value");
                    double discount= pricing.getDouble("discount");
                    double originalValue= pricing.getJSONObject("original_price").getDouble("value");
                    BundlePricing dataplanPricing = new BundlePricing(value,discount,originalValue);
                    planPricing.add(dataplanPricing);
                    getListener().responseReady(requestID, true, "", planPricing);
                    return;
                } else if (requestID == Constants.getAllCurrentPlans) {
                    currentdataplan.clear();
                    JSONArray currentPlans = jsonResponse.getJSONArray("Result");
                    // The length check sends an empty reply on to the final fallback instead of
                    // returning the empty cache.
                    if (currentPlans.length() > 0) {

                        for (int i = 0; i < currentPlans.length(); i++) {
                            JSONObject plan = (JSONObject) currentPlans.get(i);
                            String dataplanID = plan.getString("id");
                            String dataplanName = plan.getString("name");
                            String dataplanExp = plan.getString("expire");
                            Double dataplanData = plan.getDouble("allowance");
                            Double dataplanPrice = plan.getDouble("price");
                            String dataplancountries = plan.getString("countries");
                            String dataplanRemains = plan.getString("remaining");
                            String dataplanIcon = plan.getString("icon");
                            String dataplanSmallIcon = plan.getString("small_icon");
                            Boolean dataplanRenewable = plan.getBoolean("is_renewable");
                            String planIso = plan.getString("iso");

                            // These plans read expire and allowance in place of validity and size,
                            // pass true with an empty category id, and also get remaining and
                            // is_renewable.
                            DataPlan currentDataPlan = new DataPlan(dataplanID, dataplanIcon, dataplanSmallIcon,
                                    dataplanName, dataplanData, dataplanExp, dataplanPrice, true, "", dataplancountries,planIso);
                            currentDataPlan.setRemaining(dataplanRemains);
                            currentDataPlan.setRenewable(dataplanRenewable);
                            currentdataplan.add(currentDataPlan);
                        }
                        getListener().responseReady(requestID, true, "", currentdataplan);
                        return;
                    }
                }
                // This chain starts over with a plain if. Besides the IDs below, it is reached by
                // an earlier branch whose array was empty; such IDs match nothing here and end at
                // the fallback.
                if (requestID == Constants.getPlanByIdID) {
                    dataplanByID.clear();
                    // Result here is a single plan object, not an array, and the plan gets a null
                    // category id.
                    JSONObject plan = jsonResponse.getJSONObject("Result");
                    String dataplanID = plan.getString("id");
                    String dataplanName = plan.getString("name");
                    String dataplanExp = plan.getString("validity");
                    Double dataplanData = plan.getDouble("size");
                    Double dataplanPrice = plan.getDouble("price");
                    String dataplancountries = plan.getString("countries");
                    String dataplanIcon = plan.getString("icon");
                    String dataplanSmallIcon = plan.getString("small_icon");
                    String planIso = plan.getString("iso");

                    DataPlan currentDataPlan = new DataPlan(dataplanID, dataplanIcon, dataplanSmallIcon,
                            dataplanName, dataplanData, dataplanExp, dataplanPrice, false, null, dataplancountries, planIso);
                    dataplanByID.add(currentDataPlan);
                    getListener().responseReady(requestID, true, "", dataplanByID);
                    return;
                } else if (requestID == Constants.getActivePlanId) {
                    // Writes the same currentdataplan cache as the current-plans reply, from the
                    // first category of Result only; renewable is not set on these plans.
                    currentdataplan.clear();
                    JSONArray catPlans = jsonResponse.getJSONArray("Result");
                    if (catPlans.length() > 0) {
                        JSONObject catResults = (JSONObject) catPlans.get(0);
                        JSONObject category = catResults.getJSONObject("category");
                        String catID = category.getString("id");
                        String catIcon = category.getString("icon");
                        JSONArray plans = catResults.getJSONArray("plans");
                        for (int i = 0; i < plans.length(); i++) {
                            JSONObject plan = (JSONObject) plans.get(i);
                            String dataplanID = plan.getString("id");
                            String dataplanName = plan.getString("name");
                            String dataplanExp = plan.getString("expire");
                            Double dataplanData = plan.getDouble("allowance");
                            Double dataplanPrice = plan.getDouble("price");
                            String dataplancountries = plan.getString("countries");
                            String dataplanRemains = plan.getString("remaining");
                            String dataplanIcon = plan.getString("icon");
                            String planIso = plan.getString("iso");
                            String dataplanSmallIcon = plan.getString("small_icon");
                            DataPlan currentDataPlan = new DataPlan(dataplanID, dataplanIcon, dataplanSmallIcon,
                                    dataplanName, dataplanData, dataplanExp, dataplanPrice, true, catID, dataplancountries,planIso);
                            currentDataPlan.setRemaining(dataplanRemains);
                            currentdataplan.add(currentDataPlan);
                        }
                        getListener().responseReady(requestID, true, "", currentdataplan);
                        return;
                    }
                } else if (requestID == Constants.useDataBundleID) {
                    // Result is read as a boolean and passed on as the text "true" or "false".
                    Boolean success = jsonResponse.getBoolean("Result");
                    getListener().stringReady(requestID, true, "", "" + success);
                    return;
                }
                // Fallback success for unmatched IDs and empty arrays: the raw response goes in
                // the message slot and the list is the shared empty list.
                getListener().responseReady(requestID, true, response, empty);
            }
        }
    }
}
