/*
 * Sends payment, payment-sheet, SIM purchase and eSIM requests to the server and turns their JSON
 * replies into objects handed to a ResponseListener. Each request method builds a form map and
 * starts a BaseTask with this store, and the reply comes back through parseResponse, which
 * branches on the requestID the caller passed in. Payment lists, purchase and eSIM results and
 * payment sheets are kept in static lists shared by every PaymentStore. Those same live lists go
 * to the listener, so a later reply of the same kind clears and refills what an earlier listener
 * received. getPayments can answer from the payments list without any request.
 */
package com.taldemex.usims.store;

import android.content.Context;
import android.util.Log;

import com.taldemex.usims.Constants;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.Object.OrderResponse;
import com.taldemex.usims.Object.Payment;
import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.Object.SimOrder;
import com.taldemex.usims.connexion.BaseStore;
import com.taldemex.usims.connexion.BaseTask;
import com.taldemex.usims.connexion.RequestType;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentStore extends BaseStore {
    /**
     * Reply list for failures and unmatched successes. Nothing in this class adds to it, so those
     * listeners get an empty list rather than null.
     */
    private static List<Object> empty = new ArrayList<>();

    /**
     * Payment history cache, returned by getPayments() and served by the fetch method while
     * non-empty. A getPayments or getmorePayments reply clears it first, so a second page replaces
     * the first rather than appending to it.
     */
    private static ArrayList<Object> payments = new ArrayList<>();
    /**
     * Holds the one result of the latest successful eSIM status reply or purchaseSim reply: an
     * Esim or an OrderResponse.
     */
    private static ArrayList<Object> objects = new ArrayList<>();
    /**
     * Holds the one PaymentSheetResponse of the latest payment-sheet reply.
     */
    private static ArrayList<Object> paymentSheet = new ArrayList<>();

    public PaymentStore(ResponseListener listener, Context context) {
        super(listener, context);
    }


    /**
     * The cache is used whenever it holds anything and force is false, even when perPage and
     * offset differ from the request that filled it.
     */
    public void getPayments(int requestID, boolean force, int perPage, int offset) {
        if (!payments.isEmpty() && !force) {
            getListener().responseReady(requestID, true, "", payments);
        } else {

            // Example: perPage 20 and offset 40 fetch getPaymentsURL + "?limit=20&offset=40". The
            // reply fills the cache only if requestID equals Constants.getPayments or
            // Constants.getmorePayments; otherwise it falls to the generic success branch.
            new BaseTask(null, requestID, context, true, new RequestType(0), this).execute(Constants.getPaymentsURL + "?limit=" + perPage + "&offset=" + offset);
        }
    }




    /**
     * The reply becomes a PaymentSheetResponse only when requestID equals
     * Constants.getPaymentSheetID.
     */
    public void getPaymentSheet(int requestID, String productID,int multiplier,String adid) {
        HashMap<String, String> data = new HashMap<>();
        // The "" + prefix turns a null productID into the text "null" and a multiplier of 3 into
        // "3"; adid is stored unchanged, null included.
        data.put("product_id", "" + productID);
        data.put("multiplier", "" + multiplier);

        data.put("adid",adid);
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.getPaymentSheetURL);
    }

    /**
     * Sends only the fixed product_id "ESIM" and OS "2", with no amount or customer fields.
     */
    public void getESimPaymentSheet(int requestID) {
        HashMap<String, String> data = new HashMap<>();
        data.put("product_id", "ESIM");
        data.put("OS", "2");
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.getPaymentSheetURL);
    }

    /**
     * order must not be null, since every getter is called on it. Its region is sent under the key
     * state.
     */
    public void getSIMPaymentSheet(int requestID, SimOrder order) {
        HashMap<String, String> data = new HashMap<>();
        data.put("product_id", "SIM");
        data.put("firstname", order.getFname());
        data.put("lastname", order.getLname());
        data.put("email", order.getEmail());
        data.put("street", order.getStreet());
        data.put("city", order.getCity());
        data.put("state",order.getRegion());
        data.put("country",order.getCountry());
        data.put("postalcode",order.getPostalcode());
        data.put("amount",order.getAmount());
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.getPaymentSheetURL);
    }

    /**
     * Sends a Google Pay token with a product id. A success with requestID
     * Constants.googlepayOrderID hands the listener null instead of a list.
     */
    public void createGooglePayment(int requestID, String gToken, String productID) {
        HashMap<String, String> data = new HashMap<>();
        data.put("g_token", "" + gToken);
        data.put("product_id", "" + productID);
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.googlePayOrderURL);
    }

    /**
     * The token is sent as text, so a null token arrives as "null".
     */
    public void finalizeGooglePay(int requestID, String token) {
        HashMap<String, String> data = new HashMap<>();
        data.put("token", "" + token);
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.finalizeGooglePaymentURL);
    }

    /**
     * The reply is parsed under purchaseSimID, and it is delivered as a single OrderResponse in the
     * objects list, leaving the payments cache alone.
     */
    public void purchaseSim(int requestID, String gToken, SimOrder order) {
        HashMap<String, String> data = new HashMap<>();
        data.put("firstname", order.getFname());
        data.put("lastname", order.getLname());
        data.put("email", order.getEmail());
        data.put("street", order.getStreet());
        data.put("city", order.getCity());
        data.put("state",order.getRegion());
        data.put("country",order.getCountry());
        data.put("postalcode",order.getPostalcode());
        // The same address and amount fields as getSIMPaymentSheet are sent, plus the raw Google
        // Pay token.
        data.put("g_token", gToken);
        data.put("amount", order.getAmount());
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.purchaseSimURL);
    }

    /**
     * The reply has no branch of its own. Unless requestID matches a branch in parseResponse, a
     * success arrives with the raw body as its message.
     */
    public void removePayment(int requestID, String invoiceID) {
        HashMap<String, String> data = new HashMap<>();
        data.put("invoice_id", "" + invoiceID);
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.removePaymentUrl);
    }

    /**
     * With requestID Constants.purchaseESimStatusID, a success yields one Esim built from Result
     * id, iccid and activation_code.
     */
    public void getPurchaseESimStatus(int requestID, String extOrderId) {
        HashMap<String, String> data = new HashMap<>();
        data.put("extOrderId", extOrderId);
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.purchaseESimStatusURL);
    }

    /**
     * The serial is sent as given; the reply takes the generic path unless requestID matches a
     * branch in parseResponse.
     */
    public void activateESim(int requestID, String serial) {
        HashMap<String, String> data = new HashMap<>();
        data.put("serial", serial);
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.activateESimURL);
    }

    /**
     * The message text is sent as given; a success normally returns the raw body through the
     * generic branch.
     */
    public void sendLog(int requestID, String message) {
        HashMap<String, String> data = new HashMap<>();
        data.put("message", message);
        new BaseTask(data, requestID, context, true, new RequestType(0), this).execute(Constants.sendLogURL);
    }

    /**
     * Returns the live static list, not a copy, so it reflects whatever the last payments reply
     * wrote.
     */
    public static ArrayList<Object> getPayments() {
        return payments;
    }



    /**
     * A false Status takes the failure branch, a true Status the success branches, and a reply
     * without a Status key reaches no listener callback. Any key read with getString,
     * getJSONObject or getJSONArray must be present, or JSONException leaves the method before
     * that branch calls the listener.
     */
    @Override
    public void parseResponse(int requestID, String stringResponse) throws JSONException {
        // payment sheet responses carry the ephemeral key and payment intent secret
        if (requestID != Constants.getPaymentSheetID) {
            // Only the request id is logged; replies carry activation codes and order data.
            Log.d("responsejson", "" + requestID);
        }
        // Throws JSONException if the body is not a JSON object.
        JSONObject response = new JSONObject(stringResponse);
        JSONObject jsonObj = null;
        if (response.has("Status")) {
            // A failed status needs a Message. Without one, getString throws JSONException, which
            // BaseTask reports to the listener as responseReady(id, false, "error parsing json", null).
            if (!response.getBoolean("Status")) {
                String message = response.getString("Message");
                // Auth error is matched ignoring case, and authError is an extra call.
                // responseReady or stringReady still follows in each branch below, unless a
                // required key is missing.
                if (message.equalsIgnoreCase("Auth error")) {
                    getListener().authError(requestID);
                }
                if (requestID == Constants.createPayment) {
                    // A createPayment failure with WARNING_CONTINUE_3DS carries
                    // Result.redirectUri, which goes to stringReady. Any other createPayment
                    // failure gets the empty list.
                    if (message.equals("WARNING_CONTINUE_3DS")) {
                        jsonObj = response.getJSONObject("Result");
                        String reUrl = jsonObj.getString("redirectUri");

                        getListener().stringReady(requestID, false, message, reUrl);
                    } else {
                        getListener().responseReady(requestID, false, message, empty);
                    }
                } else {
                    if (requestID == Constants.purchaseSimID) {
                        if (requestID == Constants.purchaseESimStatusID) {
                            getListener().responseReady(requestID, false, message, empty);
                        } else {
                            // This failed purchase reaches the listener with success true. The
                            // OrderResponse inside holds the false status and the server message,
                            // so callers must read the status from the OrderResponse.
                            objects.clear();
                            Boolean status = response.getBoolean("Status");
                            jsonObj = response.getJSONObject("Result");
                            String orderId = jsonObj.getString("id");
                            String qrCodeLink = jsonObj.getString("message");
                            OrderResponse orderResponse = new OrderResponse(orderId, status, message, qrCodeLink);
                            objects.add(orderResponse);
                            getListener().responseReady(requestID, true, "", objects);

                        }
                    } else {
                        getListener().responseReady(requestID, false, message, empty);
                    }
                }

            } else {

                // Result must be an array whose items each carry id, amount, invoice_url, currency
                // and date.
                if (requestID == Constants.getPayments || requestID == Constants.getmorePayments) {

                    payments.clear();
                    JSONArray jsonArray = response.getJSONArray("Result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A non-object array item throws ClassCastException here, not
                        // JSONException.
                        JSONObject finalObject = (JSONObject) jsonArray.get(i);
                        String id = finalObject.getString("id");
                        String amount = finalObject.getString("amount");
                        String url = finalObject.getString("invoice_url");
                        String currency = finalObject.getString("currency");
                        Date date = DateHelper.fromStringToDate(finalObject.getString("date"));

                        Payment payment = new Payment(id, amount, currency, date, url);

                        payments.add(payment);
                    }
                    getListener().responseReady(requestID, true, "", payments);
                } else {

                    if (requestID == Constants.purchaseSimID) {

                        objects.clear();

                        // Status is true on this branch. Result.message is stored as the QR code
                        // link next to Result.id.
                        Boolean status = response.getBoolean("Status");
                        String Message = response.getString("Message");
                        jsonObj = response.getJSONObject("Result");
                        String orderId = jsonObj.getString("id");
                        String qrCodeLink = jsonObj.getString("message");
                        OrderResponse orderResponse = new OrderResponse(orderId, status, Message, qrCodeLink);

                        objects.add(orderResponse);
                        getListener().responseReady(requestID, true, "", objects);
                    } else {
                        if (requestID == Constants.purchaseESimStatusID) {
                            // The previous OrderResponse or Esim is dropped, so objects holds only
                            // this one Esim.
                            objects.clear();
                            jsonObj = response.getJSONObject("Result");
                            String id = jsonObj.getString("id");
                            String iccid = jsonObj.getString("iccid");
                            String activation_code = jsonObj.getString("activation_code");

                            Esim esim = new Esim(id, iccid, activation_code);
                            objects.add(esim);
                            getListener().responseReady(requestID, true, "", objects);

                        } else {
                            if (requestID == Constants.createPayment) {
                                jsonObj = response.getJSONObject("Result");

                                // A createPayment success always delivers a new empty list. Result
                                // is still required, or it throws.
                                getListener().responseReady(requestID, true, "", new ArrayList<>());
                            } else {
                                if (requestID == Constants.getPaymentSheetID) {
                                    // customer, ephemeralKey, paymentIntent and publishableKey are
                                    // all required. order_id is optional and is set only when
                                    // present.
                                    jsonObj = response.getJSONObject("Result");
                                    String customerID = jsonObj.getString("customer");
                                    String ephemeralKey = jsonObj.getString("ephemeralKey");
                                    String paymentIntent = jsonObj.getString("paymentIntent");
                                    String publishableKey = jsonObj.getString("publishableKey");
                                    Log.d("paymentsheetprof", publishableKey);
                                    PaymentSheetResponse sheetResponse = new PaymentSheetResponse(customerID, ephemeralKey, paymentIntent, publishableKey);
                                    if (jsonObj.has("order_id")){
                                        sheetResponse.setOrderId(jsonObj.getString("order_id"));
                                    }
                                    paymentSheet.clear();
                                    paymentSheet.add(sheetResponse);

                                    // This branch reports "Success" as its message, while the
                                    // other success branches report an empty string or the raw
                                    // body.
                                    getListener().responseReady(requestID, true, "Success", paymentSheet);
                                } else {
                                    if (requestID == Constants.googlepayOrderID) {
                                        // The result here is null, not a list, so listeners for
                                        // this id must not iterate it.
                                        getListener().responseReady(requestID, true, "", null);
                                    } else {
                                        // Unmatched successes, such as removePayment, activateESim
                                        // or sendLog replies under other ids, get the raw response
                                        // body as the message and the shared empty list.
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
