/*
 * Loads three kinds of category data and caches each in its own static list shared by every
 * CategoryStore: plain categories, categories with their plans, and a list of top plans. Each
 * getter answers from its cache unless the cache is empty or reload is set, and otherwise starts a
 * BaseTask on the matching URL with the query URL-encoded as a search parameter. parseResponse
 * tells replies apart by requestID, rebuilds the matching cache from the "Result" array and hands
 * it to the listener. A Status false reply goes out as a failure with its Message and the shared
 * empty list.
 */
package com.taldemex.usims.store;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.taldemex.usims.Constants;
import com.taldemex.usims.Object.DataCategory;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.Object.PlanCategory;
import com.taldemex.usims.connexion.BaseStore;
import com.taldemex.usims.connexion.BaseTask;
import com.taldemex.usims.connexion.RequestType;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.user.UserStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryStore extends BaseStore {
    /**
     * Shared empty list sent with failures and unknown request IDs, so listeners get a non-null
     * list on those paths.
     */
    private static List<Object> empty = new ArrayList<>();
    private static List<Object> categories = new ArrayList<>();
    private static List<Object> categoriesCountry = new ArrayList<>();
    /**
     * Holds one element after parsing: the list of all top plans, not one entry per plan.
     */
    private static List<Object> topCategoriesCountry = new ArrayList<>();

    public CategoryStore(ResponseListener listener, Context context) {
        super(listener, context);
    }

    public void getCategories(int requestID, String query, boolean reload) {
        // The cached list is returned whatever the query is, so a new search term only reaches the
        // server when reload is true or the cache is empty.
        if (!categories.isEmpty() && !reload) {
            getListener().responseReady(requestID, true, "", categories);
        } else {
            // Uri.encode escapes the query so spaces or an ampersand cannot break the search
            // parameter; for example "a b" becomes "a%20b".
            new BaseTask(null, requestID, context, true, new RequestType(0), this).execute(Constants.getCategoriesURL + "?search=" + Uri.encode(query));
        }
    }

    public void getCategoriesWithCountries(int requestID, String query, boolean reload) {
        if (!categoriesCountry.isEmpty() && !reload) {
            getListener().responseReady(requestID, true, "", categoriesCountry);
        } else if(UserStore.canUseWSSE()){
            new BaseTask(null, requestID, context, true, new RequestType(0), this).execute(Constants.getCategoriesWithPlansURL + "?search=" + Uri.encode(query));
        } else {
            new BaseTask(null, requestID, context, false, new RequestType(0), this).execute(Constants.getCategoriesWithPlansURL + "?search=" + Uri.encode(query));
        }
    }

    public void getCategoriesWithTopCountries(int requestID, String query, boolean reload) {
        if(!topCategoriesCountry.isEmpty() && !reload){
            getListener().responseReady(requestID, true, "", topCategoriesCountry);
        }
        else {
            if(UserStore.canUseWSSE()){
                new BaseTask(null, requestID, context, true, new RequestType(0), this).execute(Constants.getTopCategoriesWithPlansURL + "?search=" + Uri.encode(query));
            }
            else new BaseTask(null, requestID, context, false, new RequestType(0), this).execute(Constants.getTopCategoriesWithPlansURL + "?search=" + Uri.encode(query));
        }
    }

    @Override
    public void parseResponse(int requestID, String response) throws JSONException {
        Log.d("responsejson", response);
        JSONObject object = new JSONObject(response);
        // A reply without a Status key gets no listener callback.
        if(object.has("Status")){
            boolean Status = object.getBoolean("Status");
            if (!Status) {
                String Message = object.getString("Message");
                getListener().responseReady(requestID, false, Message, empty);
                return;
            }
            // The requestID picks the parser, so a request must be started with the ID constant
            // matching its URL, such as Constants.getCategoriesID for getCategoriesURL.
            if(requestID == Constants.getCategoriesID) {
                // Cleared before parsing, so a JSONException midway leaves the cache partly filled
                // and makes no listener call.
                categories.clear();
                JSONArray array = object.getJSONArray("Result");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject categoryJSON = (JSONObject) array.get(i);
                    String id = categoryJSON.getString("id");
                    String name = categoryJSON.getString("name");
                    String icon = categoryJSON.getString("icon");
                    String bundle = categoryJSON.getString("count");

                    // A count that is not an integer leaves bundleInt at 0, so it is labeled in
                    // the singular.
                    int bundleInt = 0;
                    try {
                        bundleInt = Integer.parseInt(bundle);
                    }catch (Exception ignored){}

                    DataCategory category = new DataCategory(id, name, icon);
                    // Plural only above one: count "3" gives "3 bundles", while "1" and "0" give
                    // "1 bundle" and "0 bundle".
                    if(bundleInt > 1) category.setBundle_num(bundle + " bundles");
                    else category.setBundle_num(bundle + " bundle");
                    categories.add(category);
                }
                getListener().responseReady(requestID, true, "", categories);
            } else if(requestID == Constants.getCategoriesWithPlansID) {
                categoriesCountry.clear();
                JSONArray array = object.getJSONArray("Result");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject categoryJSON = (JSONObject) array.get(i);
                    // Each Result entry nests the category fields under "category" and its plans
                    // under "plans".
                    JSONObject infos = (JSONObject) categoryJSON.get("category");
                    String id = infos.getString("id");
                    String name = infos.getString("name");
                    String icon = infos.getString("icon");
                    DataCategory category = new DataCategory(id, name, icon);
                    // Built with an empty list, then given the parsed plans through setPlans once
                    // the inner loop ends.
                    PlanCategory planCategory = new PlanCategory(category,new ArrayList<>());

                    JSONArray planJSONs = categoryJSON.getJSONArray("plans");
                    ArrayList<DataPlan> plans = new ArrayList<>();
                    for (int j=0; j<planJSONs.length();j++){
                        JSONObject planJSON = (JSONObject) planJSONs.get(j);
                        String idPlan = planJSON.getString("id");
                        String namePlan = planJSON.getString("name");
                        String validity = planJSON.getString("validity");
                        // getDouble also accepts numeric strings, and throws if the value cannot
                        // be read as a number.
                        Double size = planJSON.getDouble( "size");
                        Double price = planJSON.getDouble("price");
                        String countries = planJSON.getString("countries");
                        String iconPlan = planJSON.getString("icon");
                        String smallIconPlan = planJSON.getString("small_icon");
                        String iso = planJSON.getString("iso");

                        // Each plan gets the enclosing category's id, linking it back to its
                        // PlanCategory.
                        DataPlan plan = new DataPlan(idPlan, iconPlan, smallIconPlan, namePlan, size, validity, price, false, id, countries, iso);
                        plans.add(plan);
                    }

                    planCategory.setPlans(plans);
                    categoriesCountry.add(planCategory);
                }
                getListener().responseReady(requestID, true, "", categoriesCountry);
            }  else if(requestID == Constants.getTopCategoriesWithPlansID) {
                topCategoriesCountry.clear();
                JSONArray array = object.getJSONArray("Result");
                    // Here Result is a flat array of plans, not of categories, so all plans go
                    // into one list.
                    ArrayList<DataPlan> plans = new ArrayList<>();
                    for (int i=0; i<array.length();i++){
                        JSONObject planJSON = (JSONObject) array.get(i);
                        String idPlan = planJSON.getString("id");
                        String namePlan = planJSON.getString("name");
                        String validity = planJSON.getString("validity");
                        Double size = planJSON.getDouble( "size");
                        Double price = planJSON.getDouble("price");
                        String countries = planJSON.getString("countries");
                        String iconPlan = planJSON.getString("icon");
                        String smallIconPlan = planJSON.getString("small_icon");
                        String iso = planJSON.getString("iso");
                        // Top plans are not tied to a category here, so the category id passed is
                        // empty.
                        String id = "";

                        DataPlan plan = new DataPlan(idPlan, iconPlan, smallIconPlan, namePlan, size, validity, price, false, id, countries, iso);
                        plans.add(plan);
                    }
                // The whole plan list is added as one element, so listeners must read
                // topCategoriesCountry.get(0) as an ArrayList of DataPlan.
                topCategoriesCountry.add(plans);
                getListener().responseReady(requestID, true, "", topCategoriesCountry);
            }
            else getListener().responseReady(requestID, true, response, empty);
        }
    }
}
