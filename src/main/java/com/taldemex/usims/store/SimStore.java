/*
 * Fetches SIM plans, current SIM orders and order history, profile, traffic, promo status, product
 * prices and pending or free eSIMs, and passes the parsed results to a ResponseListener. Each
 * request method starts a BaseTask with this store, and parseResponse later branches on the
 * caller's requestID to decide how to read Result. Plans, sim types, the connected flag, orders,
 * history and eSIMs live in static lists shared by every SimStore and handed to listeners as live
 * lists. getSims, getSimOrders and getSimOrdersHistory answer from those lists without a request
 * while they are non-empty and force is false.
 */
package com.taldemex.usims.store;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.taldemex.usims.Constants;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.Object.Product;
import com.taldemex.usims.Object.SimOrderHistory;
import com.taldemex.usims.connexion.BaseStore;
import com.taldemex.usims.connexion.BaseTask;
import com.taldemex.usims.connexion.RequestType;
import com.taldemex.usims.connexion.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimStore extends BaseStore {
    /**
     * Returned on every failed Status and on unmatched successes; nothing here adds to it.
     */
    private static List<Object> empty = new ArrayList<>();
    /**
     * Plan strings from the last getSimsID reply, and the cache getSims serves.
     */
    private static List<Object> simplan = new ArrayList<>();
    /**
     * Trimmed sim type strings from the same getSimsID reply, delivered under the fixed id 11111.
     */
    private static List<Object> simType = new ArrayList<>();
    /**
     * Holds one string, the reply's flag, delivered under the fixed id 22222.
     */
    private static List<Object> simConnectedFlag = new ArrayList<>();
    /**
     * Order history cache, replaced by each getSimOrderHistoryID reply.
     */
    private static List<Object> simplanhistory = new ArrayList<>();
    /**
     * Current orders cache, replaced by each getSimOrderID reply.
     */
    private static List<Object> simCurrentOrder = new ArrayList<>();
    /**
     * Holds at most one Esim from the last reply to any of the four pending or free eSIM ids.
     */
    private static List<Object> esims = new ArrayList<>();

    public SimStore(ResponseListener listener, Context context) {
        super(listener, context);
    }

    public void getPromoStatus(int requestID) {
        // Unlike most requests here, it passes false and RequestType(1). A success with
        // Constants.getPromoStatusID yields one Boolean.
        new BaseTask(null, requestID, context, false, new RequestType(1), this).execute(Constants.getPromoStatusURL);
    }

    /**
     * With force true it refetches. With force false and a non-empty cache, the listener is called
     * at once, inside this method.
     */
    public void getSims(int requestID, boolean force) {
        if (!simplan.isEmpty() && !force) {
            getListener().responseReady(requestID, true, "", simplan);
        } else {
            new BaseTask(null, requestID, context, true, new RequestType(0), this).execute(Constants.getSimsURL);
        }
    }

    public void getProfileDetails(int requestID) {
        new BaseTask(null, requestID, context, true, new RequestType(0), this).execute(Constants.getProfileDetailsURL);
    }

    public void getSimOrders(int requestID, boolean force) {
        if (!simCurrentOrder.isEmpty() && !force) {
            getListener().responseReady(requestID, true, "", simCurrentOrder);
        } else {
            new BaseTask(null, requestID, context, true, new RequestType(0), this).execute(Constants.getSimOrderURL);
        }
    }

    /**
     * Sends newApplication=true; the reply is read as one eSIM when requestID is one of the four
     * pending or free eSIM ids.
     */
    public void getPendingeSIM(int requestID) {
        HashMap<String, String> data = new HashMap<>();
        data.put("newApplication", "true");
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.getPendingeSIMURL);
    }

    public void allocateFreeESIM(int requestID) {
        // An empty map is sent rather than null.
        HashMap<String, String> data = new HashMap<>();
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.allocateFreeEsimURL);
    }

    public void getTrafficOfUser(int requestID) {
        HashMap<String, String> data = new HashMap<>();
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.getTrafficOfUserURL);
    }

    public void getProductPrice(int requestID, int prodID) {
        // Example: prodID 7 fetches getProductPriceURL + "?product_id=7"; with
        // Constants.getProductPrice the Result is read into one Product.
        new BaseTask(null, requestID, context, true, new RequestType(1), this).execute(Constants.getProductPriceURL + "?product_id=" + prodID);
    }

    public void activateDataBundle(int requestID) {
        new BaseTask(null, requestID, context, true, new RequestType(1), this).execute(Constants.activateMicroBundleURL);
    }

    /**
     * Same caching rule as getSims, using the history list.
     */
    public void getSimOrdersHistory(int requestID, boolean force) {
        if (!simplanhistory.isEmpty() && !force) {
            getListener().responseReady(requestID, true, "", simplanhistory);
        } else {
            new BaseTask(null, requestID, context, true, new RequestType(0), this).execute(Constants.getSimOrderHistoryURL);
        }
    }

    /**
     * Message is read before Status is checked, so a reply without Message throws JSONException
     * before any callback. A reply without Status gets no callback.
     */
    @Override
    public void parseResponse(int requestID, String stringResponse) throws JSONException {
        // Only the request id is logged; the body carries profile and eSIM data.
        Log.d("TAG1", "Request ID is:   " + requestID);
        JSONObject response = new JSONObject(stringResponse);
        JSONObject jsonObj = null;
        String message = response.getString("Message");
        if (response.has("Status")) {

            if (!response.getBoolean("Status")) {
                if (message.equalsIgnoreCase("Auth error")) {
                    getListener().authError(requestID);
                }
                // Every failure reports an empty message and the empty list, even after authError.
                getListener().responseReady(requestID, false, "", empty);
            } else {
                if (requestID == Constants.getSimsID) {
                    simplan.clear();
                    simType.clear();
                    simConnectedFlag.clear();
                    // Result, simType and flag are all required, and the caches are cleared before
                    // they are read. A missing key therefore leaves all three empty.
                    JSONArray jsonArray = response.getJSONArray("Result");
                    JSONArray sim = response.getJSONArray("simType");
                    // Example: a flag of 1 is stored as the string "1".
                    String connected_flag = String.valueOf(response.getInt("flag"));

                    for (int i = 0; i < jsonArray.length(); i++) {
                        simplan.add(jsonArray.getString(i));

                    }
                    for (int i = 0; i < sim.length(); i++) {
                        String st = sim.getString(i);
                        // Surrounding spaces are dropped, so " nano " is stored as "nano".
                        st = st.trim();
                        simType.add(st);
                    }
                    simConnectedFlag.add(connected_flag);

                    // One reply causes three listener callbacks in this order: the plans under the
                    // caller's id, then the flag under 22222, then the sim types under 11111.
                    getListener().responseReady(requestID, true, "", simplan);
                    // connected flag and sim types are delivered under fixed request ids
                    getListener().responseReady(22222,true,"",simConnectedFlag);
                    getListener().responseReady(11111,true,"",simType);
                } else {
                    if (requestID == Constants.getProfileId) {
                        JSONArray jsonArray = response.getJSONArray("Result");
                        List<Object> details = new ArrayList<>();
                        // The whole Result array goes through unparsed, as the list's only
                        // element.
                        details.add(jsonArray);
                        getListener().responseReady(requestID, true, message, details);
                    } else {
                        if (requestID == Constants.getTrafficID) {
                            // Result must be an integer. Example: 512 is delivered as the string
                            // "512".
                            int traffic = response.getInt("Result");
                            List<Object> trafficList = new ArrayList<>();
                            trafficList.add(String.valueOf(traffic));
                            getListener().responseReady(requestID, true, message, trafficList);
                        } else {
                            if (requestID == Constants.getPromoStatusID) {
                                boolean active = response.getBoolean("Result");
                                List<Object> promoList = new ArrayList<>();
                                promoList.add(new Boolean(active));
                                getListener().responseReady(requestID, true, message, promoList);
                            } else {
                                if (requestID == Constants.getProductPrice) {
                                    jsonObj = response.getJSONObject("Result");
                                    Gson gson = new Gson();
                                    // Result is serialized back to text and mapped onto Product by
                                    // Gson field names.
                                    Product product = gson.fromJson(jsonObj.toString(), Product.class);
                                    List<Object> priceList = new ArrayList<>();
                                    priceList.add(product);
                                    getListener().responseReady(requestID, true, "", priceList);

                                } else {
                                    if (requestID == Constants.getSimOrderID) {
                                        // Each Result item is mapped by Gson to a SimOrderHistory,
                                        // the same type the history branch uses.
                                        simCurrentOrder.clear();
                                        JSONArray jsonArray = response.getJSONArray("Result");

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Gson gson = new Gson();
                                            SimOrderHistory order = gson.fromJson(jsonArray.get(i).toString(), SimOrderHistory.class);
                                            simCurrentOrder.add(order);
                                        }

                                        getListener().responseReady(requestID, true, "", simCurrentOrder);
                                    } else {
                                        if (requestID == Constants.getPendingeSIMID || requestID == Constants.getPendingePROMOSIMID || requestID == Constants.getPendingeSIMIDPopup || requestID == Constants.getfreeEsimID) {
                                            esims.clear();
                                            // isNull is true for both a missing Result and a JSON
                                            // null; in that case the listener gets null, and esims
                                            // stays cleared.
                                            if (response.isNull("Result")) {
                                                getListener().responseReady(requestID, false, message, null);
                                            } else {
                                                jsonObj = response.getJSONObject("Result");

                                                Gson gson = new Gson();
                                                Esim esim = gson.fromJson(jsonObj.toString(), Esim.class);
                                                esims.add(esim);
                                                // Both outcomes of this branch report success false.
                                                // A found eSIM is told apart by the non-null list
                                                // holding one Esim.
                                                getListener().responseReady(requestID, false, message, esims);
                                            }

                                        } else {
                                            if (requestID == Constants.getSimOrderHistoryID) {
                                                // Same parsing as current orders, but it fills the
                                                // history cache instead.
                                                simplanhistory.clear();
                                                JSONArray jsonArray = response.getJSONArray("Result");

                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    Gson gson = new Gson();
                                                    SimOrderHistory order = gson.fromJson(jsonArray.get(i).toString(), SimOrderHistory.class);
                                                    simplanhistory.add(order);
                                                }

                                                getListener().responseReady(requestID, true, "", simplanhistory);
                                            } else {
                                                if (requestID == Constants.activateMicroBundleID) {
                                                    // The result is null, not a list.
                                                    getListener().responseReady(requestID, true, "", null);

                                                } else {
                                                    // The raw response body is passed as the message,
                                                    // with the shared empty list.
                                                    getListener().responseReady(requestID, true, stringResponse, empty);

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

}
