/*
 * Sends HTTP requests to the app's server and hands each result back as a string: the response
 * body on success, or a small JSON error object built by errorJSON. Relative paths are joined onto
 * Constants.server_url, and when asked, a WSSE header is built from the current user.
 * connectToServer sends query, form or JSON requests, getImageFromServer returns a decoded Bitmap,
 * and loadWithImageMultiPart uploads files and text as multipart form data. Failures that a screen
 * must react to are sent as local broadcasts with action MESSAGE_TO_ACTIVITY and an int "status"
 * extra. connectToServer also keeps the shared static requestPending count of calls in flight.
 */
package com.taldemex.usims.connexion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldemex.usims.Constants;
import com.taldemex.usims.R;
import com.taldemex.usims.helpers.LocaleHelper;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.user.NotLoggedInException;
import com.taldemex.usims.user.User;
import com.taldemex.usims.user.UserStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionHelper {

    /**
     * Raised when connectToServer starts and lowered on its return paths, so a non-zero value
     * means such calls are still running. Within this class only connectToServer changes it; the
     * image and multipart methods leave it alone.
     */
    public static int requestPending = 0;
    /**
     * These values travel as the "status" extra of the MESSAGE_TO_ACTIVITY broadcast, so receivers
     * can tell a lost network from a rejected user or a timeout.
     */
    final static int NO_INTERNET = 0;
    final static int UNAUTHORIZED_USER = 1;
    final static int CONNECTION_TIMEDOUT = 2;
    static final String MESSAGE_TO_ACTIVITY = "MESSAGE_TO_ACTIVITY";
    private final static String wsseKey = "X-WSSE";
    /**
     * One shared generator supplies the random part of every WSSE nonce.
     */
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Used for string resources, shared preferences, the connectivity service and the local
     * broadcast manager.
     */
    private Context context;

    ConnectionHelper(Context context) {
        this.context = context;
    }

    /**
     * Request type 1 puts parameters in the query string, type 2 sends them as a JSON body, and
     * any other type sends them form-encoded. Both non-GET cases use POST. A 200 returns the raw
     * body; any other outcome returns errorJSON text. A JSONException from building the JSON body
     * propagates to the caller.
     */
    String connectToServer(String url, HashMap<String, String> parameters, RequestType requestType, boolean useWsse)
            throws org.json.JSONException, NotLoggedInException {
        // The count is raised before the network check so that the early no-internet return can
        // lower it again.
        requestPending++;
        Log.d("requestPending", requestPending + " request");
        HttpURLConnection connection = null;
        int responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;

        try {
            // With no active connection the method broadcasts NO_INTERNET, shows a toast on the UI
            // thread and returns status 500 with the localized message, without opening a
            // connection.
            if (!networkConnectionAvailable()) {
                sendMessageToActivity(NO_INTERNET);
                requestPending--;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
                    }
                });
                return errorJSON(HttpsURLConnection.HTTP_INTERNAL_ERROR,
                        context.getString(R.string.no_internet_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For GET the parameters move into the query, and nulling them stops the body-writing step
        // below. Example: {"id":"5"} on "getPlans" gives "getPlans?id=5", and the next step makes
        // it "getPlans?id=5&cur=EUR".
        if (requestType.getRequestType() == 1 && parameters != null) {
            url += "?" + urlBuilder(parameters);
            parameters = null;
        }
        // Endpoints are matched by substring anywhere in the URL. The separator is "&" when a
        // query already exists and "?" otherwise.
        if (url.contains("getPlans") || url.contains("getCategories") || url.contains("getBundle")
                || url.contains("getPaymentSheet") || url.contains("getPrice")) {
            SharedPrefsHelper.getStringPrefsValue(context, "currency_iso");
            if (url.contains("?")) {
                url += "&cur=EUR";
            } else {
                url += "?cur=EUR";
            }
        }

        try {
            URL requestUrl;
            // Absolute URLs are used as given; others are joined to the base by plain
            // concatenation, so one side must supply the slash.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                requestUrl = new URL(url);
            } else {
                requestUrl = new URL(Constants.server_url + url);
            }
            Log.d("url", requestUrl.toString());

            boolean needJsonBody;
            try {
                // Plain http URLs give a connection that is not HTTPS, so the cast fails and a
                // second connection is opened as a plain HttpURLConnection.
                connection = (HttpsURLConnection) requestUrl.openConnection();
            } catch (ClassCastException e) {
                connection = (HttpURLConnection) requestUrl.openConnection();
            }
            connection.setConnectTimeout(Constants.timeout);
            connection.setReadTimeout(Constants.timeout);
            connection.setRequestProperty("Accept-Language", LocaleHelper.getLanguage(context));
            if (useWsse) {
                // If no user is logged in, the NotLoggedInException is handled below and becomes a
                // 403 error.
                connection.setRequestProperty(wsseKey, getWsseToken(UserStore.getCurrentUser()));
            }
            // After the GET step, parameters are non-null only for the POST types, so only those
            // requests write a body.
            if (parameters != null) {
                needJsonBody = requestType.getRequestType() == 2;
                connection.setRequestMethod(requestType.getRequestType() == 1 ? "GET" : "POST");
                if (needJsonBody) {
                    connection.addRequestProperty("Content-Type", "application/json");
                }
                // For payment sheets the stored currency is also put in the body map; the query
                // already carries cur=EUR from the URL check above.
                if (url.contains("getPaymentSheet")) {
                    parameters.put("cur", SharedPrefsHelper.getStringPrefsValue(context, "currency_iso"));
                }
                BufferedWriter bWriter = new BufferedWriter(
                        new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                // JSON for type 2, form encoding otherwise; both are written as UTF-8.
                bWriter.write(needJsonBody ? jsonBodyBuilder(parameters) : urlBuilder(parameters));
                bWriter.flush();
                bWriter.close();
            }
            connection.connect();

            responseCode = connection.getResponseCode();
            String response;
            // Only 200 counts as success; the body lines are joined by convertStreamToString.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                response = convertStreamToString(in);
                Log.d("res", "" + responseCode);
                in.close();
                requestPending--;
            } else {
                // A 403 also broadcasts UNAUTHORIZED_USER. Every non-200 wraps the error stream
                // text with the real code, so a 404 with body "Not found" gives
                // {"status":404,"Message":"Not found","Success":false}.
                if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                    sendMessageToActivity(UNAUTHORIZED_USER);
                }
                InputStream in = new BufferedInputStream(connection.getErrorStream());
                String error = convertStreamToString(in);
                in.close();
                requestPending--;
                response = errorJSON(responseCode, error);
            }
            return response;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            sendMessageToActivity(CONNECTION_TIMEDOUT);
            requestPending--;
            return errorJSON(HttpsURLConnection.HTTP_UNAVAILABLE, "Connection Timed Out");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NotLoggedInException e) {
            e.printStackTrace();
            sendMessageToActivity(UNAUTHORIZED_USER);
            requestPending--;
            return errorJSON(HttpsURLConnection.HTTP_FORBIDDEN, "User not logged in");
        } finally {
            // Runs after the return value is computed, so the connection is released on every exit
            // through this try.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // responseCode is still 500 unless a code was read before the failure. For example, an
        // IOException while reading a 200 body returns status 200 with the default message.
        requestPending--;
        return errorJSON(responseCode, context.getString(R.string.default_error_message));
    }

    /*
         *
         * Communicate Errors between ConnectionHelper and currently OpenedActivity
         * through a local broadcast
         *
         * */
    private void sendMessageToActivity(int error) {
        // Receivers filter on this action and read "status" to pick their reaction.
        Intent intent = new Intent(MESSAGE_TO_ACTIVITY);
        intent.putExtra("status", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns null for any non-200 response or failure. Parameters are sent as a form body, which
     * makes the request a POST.
     */
    public Bitmap getImageFromServer(String requestUrl, HashMap<String, String> parameters, boolean useWsse) {
        // Resolves the URL the same way as connectToServer. It does no network check, sets no
        // Accept-Language header and leaves requestPending alone. BitmapFactory may return null
        // for data it cannot decode.
        HttpURLConnection conn = null;
        Bitmap bitmap;
        try {
            URL url;
            if (requestUrl.startsWith("http://") || requestUrl.startsWith("https://")) {
                url = new URL(requestUrl);
            } else {
                url = new URL(Constants.server_url + requestUrl);
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Constants.timeout);
            conn.setReadTimeout(Constants.timeout);
            if (useWsse) {
                conn.setRequestProperty(wsseKey, getWsseToken(UserStore.getCurrentUser()));
            }
            if (parameters != null) {
                conn.setRequestMethod("GET");
                conn.setDoOutput(true);
                DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
                writer.writeBytes(urlBuilder(parameters));
                writer.flush();
                writer.close();
            }
            conn.connect();
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(conn.getInputStream()));
                return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NotLoggedInException e) {
            // This broadcast carries no "status" extra, so receivers fall back to whatever default
            // they read it with.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MESSAGE_TO_ACTIVITY));
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Builds the common error shape with keys "status", "Message" and "Success" (always false). It
     * returns null only if building the object throws.
     */
    String errorJSON(int errorCode, String message) {
        try {
            JSONObject error = new JSONObject();
            error.put("status", errorCode);
            error.put("Message", message);
            error.put("Success", false);
            return error.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Puts every entry into one flat JSON object with string values, so {"a":"1"} becomes
     * {"a":"1"}. A null or empty map gives an empty string rather than "{}". Key order follows the
     * map's iteration.
     */
    private String jsonBodyBuilder(Map<String, String> parameters) throws JSONException {
        String jsonBody;
        if (parameters == null || parameters.isEmpty()) {
            jsonBody = "";
        } else {
            JSONObject jsonObject = new JSONObject();
            Set entries = parameters.entrySet();
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                String param = (String) entry.getValue();
                jsonObject.put(key, param);
            }
            jsonBody = jsonObject.toString();
        }
        return jsonBody;
    }

    /**
     * Joins pairs as key=value separated by "&" in the map's iteration order. A null or empty map
     * gives an empty string, so callers can append the result safely.
     */
    private String urlBuilder(Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();

            Set<String> keySet = parameters.keySet();
            Iterator<String> iterator = keySet.iterator();
            boolean first = true;
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = parameters.get(key);

                try {
                    key = URLEncoder.encode(key, "UTF-8");
                    // String.valueOf turns a null value into the text "null" before encoding.
                    value = URLEncoder.encode(String.valueOf(value), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (!first) {
                    builder.append("&");
                }
                builder.append(key).append("=").append(value);
                first = false;
            }
            // Keys and values are URL-encoded as UTF-8, with each space sent as %20, so
            // {"q":"red & car"} becomes "q=red%20%26%20car".
            return builder.toString().replace("+", "%20");
        }
    }

    /**
     * Both maps must be non-null because they are iterated directly. fileParams maps field names
     * to local file paths. File parts are written first, then text parts, then the closing
     * delimiter. A 403 returns the error stream text, other non-200 codes return "Error from
     * server: <code>", and a 200 returns the body. This method sets no timeouts and does not
     * change requestPending.
     */
    String loadWithImageMultiPart(String requestUrl, Map<String, String> textParams, Map<String, String> fileParams,
            boolean useWsse) {
        if (!networkConnectionAvailable()) {
            sendMessageToActivity(NO_INTERNET);
            return errorJSON(HttpsURLConnection.HTTP_INTERNAL_ERROR,
                    context.getString(R.string.no_internet_connection));
        }

        HttpURLConnection mUrlConnection = null;
        // The same fixed string must appear in the Content-Type header and in every delimiter line
        // written below.
        String boundary = "*****";

        try {
            URL url;
            if (!requestUrl.startsWith("http://") && (!requestUrl.startsWith("https://"))) {
                url = new URL(Constants.server_url + requestUrl);
            } else {
                url = new URL(requestUrl);
            }
            mUrlConnection = (HttpURLConnection) url.openConnection();
            mUrlConnection.setDoInput(true);
            mUrlConnection.setDoOutput(true);
            mUrlConnection.setUseCaches(false);
            mUrlConnection.setRequestMethod("POST");
            mUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            mUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            if (useWsse) {
                mUrlConnection.setRequestProperty("x-wsse", getWsseToken(UserStore.getCurrentUser()));
            }

            DataOutputStream request = new DataOutputStream(mUrlConnection.getOutputStream());

            // Each file becomes one part: a delimiter, a disposition with the field name and file
            // name, a content type guessed from the name, a blank line, the raw bytes and a CRLF.
            for (Map.Entry<String, String> param : fileParams.entrySet()) {
                File file = new File(param.getValue());
                FileInputStream fileInputStream = new FileInputStream(file);
                request.writeBytes("--" + boundary + "\r\n");
                request.write((
                        "Content-Disposition: form-data; name=\"" + param.getKey() + "\";filename=\"" + file.getName()
                                + "\"\r\n").getBytes("UTF-8"));
                request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(file.getName()) + "\r\n");
                request.writeBytes("\r\n");
                // file content is copied in chunks of at most 1 MiB
                int bytesAvailable = Math.min(fileInputStream.available(), 1048576);
                byte[] buffer = new byte[bytesAvailable];
                int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
                // The loop ends when read returns 0 or -1. Once available() reports 0 at the end
                // of the file, the read asks for 0 bytes and gets 0. Example: a 2.5 MiB file is
                // sent as 1 MiB, 1 MiB and 0.5 MiB.
                while (bytesRead > 0) {
                    request.write(buffer, 0, bytesRead);
                    bytesAvailable = Math.min(fileInputStream.available(), 1048576);
                    bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
                }
                request.writeBytes("\r\n");
            }

            for (Map.Entry<String, String> param : textParams.entrySet()) {
                // Null text values are left out of the form instead of being sent as empty fields.
                if (param.getValue() == null) {
                    continue;
                }
                request.writeBytes("--" + boundary + "\r\n");
                request.write(("Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n").getBytes("UTF-8"));
                request.writeBytes("\r\n");
                request.write(param.getValue().getBytes("UTF-8"));
                request.writeBytes("\r\n");
            }
            // The trailing "--" after the boundary marks the last part.
            request.writeBytes("--" + boundary + "--" + "\r\n");
            request.flush();
            request.close();

            mUrlConnection.connect();

            InputStream responseStream;
            int resCode = mUrlConnection.getResponseCode();
            // Only a 403 has its error body passed back; other failures get a fixed message with
            // their code.
            if (resCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                responseStream = new BufferedInputStream(mUrlConnection.getErrorStream());
                return errorJSON(resCode, convertStreamToString(responseStream));
            } else if (resCode != HttpsURLConnection.HTTP_OK) {
                return errorJSON(resCode, "Error from server: " + resCode);
            }

            responseStream = mUrlConnection.getInputStream();
            return convertStreamToString(responseStream);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NotLoggedInException e) {
            e.printStackTrace();
            sendMessageToActivity(UNAUTHORIZED_USER);
            return errorJSON(HttpsURLConnection.HTTP_FORBIDDEN, "unauthorized user");
        } finally {
            if (mUrlConnection != null) {
                mUrlConnection.disconnect();
            }
        }

        // Reached after a malformed URL or I/O failure, with status 500.
        return errorJSON(HttpsURLConnection.HTTP_INTERNAL_ERROR, context.getString(R.string.default_error_message));
    }

    /**
     * Lines are joined with no separator, so a body "a\nb" becomes "ab". Closing the reader also
     * closes the stream that was passed in.
     */
    private String convertStreamToString(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
        }
        reader.close();
        return stringBuilder.toString();
    }

    /**
     * Created is the formatted current time. The nonce is Crypto.mD5 applied to a random 128-bit
     * hex number, a '*' and Created. The digest comes from Crypto.passDigest using the nonce,
     * Created and the user's token. The header names the user by getId().
     */
    private String getWsseToken(User user) throws NotLoggedInException {
        Date now = new Date();
        // Locale.US keeps the digits and layout the same on every device, and "ZZ" adds the
        // numeric offset, for example +0200.
        String created = new SimpleDateFormat("yyyy-MM-dd H:mm:ssZZ", Locale.US).format(now);
        String noncePreMd5 = new BigInteger(128, secureRandom).toString(16) + '*' + created;
        String nonce = Crypto.mD5(noncePreMd5);
        String passDigest = Crypto.passDigest(nonce, created, user.getToken());
        return "UsernameToken Username=\"" + user.getId() + "\", PasswordDigest=\"" + passDigest + "\", Nonce=\""
                + nonce + "\", Created=\"" + created + "\"";
    }

    private boolean networkConnectionAvailable() {
        Log.d("connectionAvailable", "yes | no");
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network counts as available only if one is active and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
