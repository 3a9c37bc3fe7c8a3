/*
 * Shows a web page inside the app, either through an authenticating HTTP proxy or directly, and
 * turns taps on the store's purchase link into an app broadcast. Callers set the url and title
 * before the view is created. onCreateView then asks DataStore for the useDataBundle flag, and
 * nothing loads until stringReady receives that answer. A success whose result is exactly "true"
 * sets process-wide proxy settings, notifies the proxy-change receivers by reflection and
 * navigates through ProxyAuthWebViewClient. Any other outcome uses a plain WebViewClient. Both
 * paths apply the same WebSettings and route geolocation prompts to askLocation.
 */
package com.taldemex.usims;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.user.UserStore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements ResponseListener so that the DataStore built in onCreateView reports back through
 * stringReady, responseReady and authError.
 */
public class WebviewFragment extends BaseFragment implements ResponseListener {
    ImageView backbutton;
    ImageView doneButton;
    ProgressBar loading_web;
    TextView titletxt;
    String title;
    /**
     * The proxy credentials and host come from Constants. The host is also what
     * ProxyAuthWebViewClient compares against when a server asks for HTTP auth.
     */
    String proxyUser = Constants.proxy_user;
    String proxyPassword = Constants.proxy_password;
    String proxyServer = Constants.proxy_host;
    /**
     * The reflection in setProxyKKPlus reads the mLoadedApk field from this class name.
     */
    String applicationClassName = "android.app.Application";
    /**
     * The default port can be replaced through setProxyPort, but only before stringReady runs the
     * proxy branch.
     */
    int proxyPort = 3128;
    WebView webview;
    String url;
    DataStore dataStore;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview_fragment, container, false);
        ImageView closeButton = rootView.findViewById(R.id.backing);
        this.titletxt = rootView.findViewById(R.id.title);
        this.webview = rootView.findViewById(R.id.webview);
        this.backbutton = rootView.findViewById(R.id.backbutton);
        this.doneButton = rootView.findViewById(R.id.click_done);
        this.loading_web = rootView.findViewById(R.id.loading_web);
        // The fragment itself is the listener, so the request below is answered in stringReady
        // under Constants.useDataBundleID.
        this.dataStore = new DataStore(this, getContext());

        // The WebView stays empty until this request is answered, because every client, setting
        // and loadUrl call is made in stringReady.
        this.dataStore.useDataBundle(Constants.useDataBundleID, "");

        // Done always leaves the screen, whatever the page history holds.
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebviewFragment.this.getActivity().onBackPressed();
            }
        });
        // The close button first steps back through the WebView history and leaves the screen only
        // when there is no page to return to.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(WebviewFragment.this.webview.canGoBack()) {
                    WebviewFragment.this.webview.goBack();
                } else{
                    WebviewFragment.this.getActivity().onBackPressed();
                }
            }
        });
        // The title is copied into the view only here, so setTitle must be called before the view
        // is created to be shown.
        this.titletxt.setText(this.title);
        return rootView;
    }

    /**
     * Returns the country ISO of the first active subscription. It returns an empty string when
     * READ_PHONE_STATE is not granted or when the list is null or empty.
     */
    public String checkCarrierInfo() {
        SubscriptionManager subscriptionManager = (SubscriptionManager)getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            List<SubscriptionInfo> list = subscriptionManager.getActiveSubscriptionInfoList();
            if (list != null && list.size() > 0) {
                for (SubscriptionInfo subscriptionInfo : list) {
                    CharSequence charSequence = subscriptionInfo.getCarrierName();
                    String carrierName = charSequence.toString();
                    String number = subscriptionInfo.getNumber();
                    String countryIso = subscriptionInfo.getCountryIso();
                    int dataRoaming = subscriptionInfo.getDataRoaming();

                    return countryIso;


                }

            }else{
                return "";

            }
        }else{
            return "";

        }
        // The compiler requires a return after the loop, although a non-empty list already returns
        // on its first iteration.
        return "";

    }

    /**
     * Only responses to the useDataBundle request are handled; any other request id is ignored.
     */
    public void stringReady(int requestId, boolean success, String message, String resultString) {

        if (requestId == Constants.useDataBundleID) {
            if (success){
                System.out.println("useproxy "+resultString);
                webview.getSettings().setDomStorageEnabled(true);



                // The comparison is exact and case-sensitive. A result of "true" takes the proxy
                // path, while "TRUE" or "false" falls through to the plain client.
                if(resultString.equals("true")){


                    System.out.println("useproxy yup done");
                    setProxy(webview, proxyServer, proxyPort, applicationClassName, proxyUser, proxyPassword);


                    // Links that are not purchase links go to
                    // ProxyAuthWebViewClient.shouldOverrideUrlLoading. It reloads them through
                    // loadUrl and returns true, so every navigation stays under the fragment's
                    // control.
                    webview.setWebViewClient(new ProxyAuthWebViewClient(proxyUser,proxyPassword) {
                        public void onPageFinished(WebView view, String pageUrl) {
                            WebviewFragment.this.loading_web.setVisibility(View.GONE);
                        }

                        public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                            return openPurchaseLink(pageUrl) || super.shouldOverrideUrlLoading(view, pageUrl);
                        }
                    });

                }else{
                    // The default WebViewClient.shouldOverrideUrlLoading returns false, so
                    // non-purchase links are loaded by the WebView itself.
                    webview.setWebViewClient(new WebViewClient() {



                        public void onPageFinished(WebView view, String pageUrl) {
                            WebviewFragment.this.loading_web.setVisibility(View.GONE);
                        }

                        public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                            return openPurchaseLink(pageUrl) || super.shouldOverrideUrlLoading(view, pageUrl);
                        }
                    });

                }

                // The settings are applied before either load call below, so they already hold for
                // the first page.
                WebSettings webSettings = webview.getSettings();

                webview.getSettings().setJavaScriptEnabled(true);
                webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webview.getSettings().setGeolocationEnabled(true);
                // This switch is static and applies to every WebView in the process, not just this
                // one.
                WebView.setWebContentsDebuggingEnabled(true);

                // Pages that request geolocation get a dialog from askLocation instead of the
                // WebView's default behaviour.
                webview.setWebChromeClient(new WebChromeClient() {
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        askLocation(origin, callback);
                    }
                });



                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setAllowContentAccess(true);

                // The same flag check as above picks the load path that matches the client
                // installed earlier.
                if(resultString.equals("true")){
                    loadUrl(webview,url,proxyUser,proxyPassword);
                    System.out.println("USING PROXY");
                }else{
                    webview.loadUrl(url);
                    System.out.println("NOT USING PROXY");
                }



            }
            else{
                Log.d("test", "testing");
                webview.getSettings().setDomStorageEnabled(true);


                webview.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String pageUrl) {
                        WebviewFragment.this.loading_web.setVisibility(View.GONE);
                    }

                    public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                        // This check is a substring match, so the store address counts anywhere in
                        // the URL, including inside a query string.
                        if (pageUrl.contains("https://www.simstore.example/dhgB")) {
                            String queryValue;
                            Uri uri = Uri.parse(pageUrl);
                            // The plan id is read only when the link has path segments. planId is
                            // preferred and p is the fallback, so for a link ending "/dhgB/x?p=42"
                            // the value is "42". The value stays null when neither is present.
                            if (uri.getPathSegments().size() > 0) {

                                String planID = uri.getQueryParameter("planId");
                                if (planID == null) {
                                    planID = uri.getQueryParameter("p");
                                }
                                queryValue = planID;
                            } else {
                                queryValue = "";
                            }
                            Intent intent = new Intent();
                            // Unlike openPurchaseLink, this branch sends the broadcast without
                            // updating the shouldSendTrigger preference.
                            intent.setAction("Engati-Data-Purchase");
                            intent.putExtra("url", queryValue);
                            WebviewFragment.this.getContext().sendBroadcast(intent);
                            WebviewFragment.this.getActivity().onBackPressed();
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(view, pageUrl);
                    }


                });
                WebSettings webSettings = webview.getSettings();

                webview.getSettings().setJavaScriptEnabled(true);
                webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webview.getSettings().setGeolocationEnabled(true);
                WebView.setWebContentsDebuggingEnabled(true);

                webview.setWebChromeClient(new WebChromeClient() {
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        askLocation(origin, callback);
                    }
                });



                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setAllowContentAccess(true);
                webview.loadUrl(url);
                System.out.println("NOT USING PROXY");

            }
        }
    }

    /**
     * List-shaped responses carry nothing this screen uses.
     */
    public void responseReady(int requestId, boolean success, String message, List<Object> resultObj) {
    }

    /**
     * An authentication failure on the DataStore request logs the user out through UserStore.
     */
    public void authError(int requestId) {
        (new UserStore(this, getContext())).logout(getActivity());
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets the JVM proxy system properties and default Authenticator, which affect every java.net
     * connection in the process and not only this WebView. It then forces the WebView to re-read
     * them by invoking each registered ProxyChangeListener receiver. It returns true when that
     * loop finishes, even if no receiver matched, and false after any of the caught reflection
     * failures.
     */
    private static boolean setProxyKKPlus(WebView webView, String host, int port, String proxyUser, String proxyPassword, String applicationClass){
        Log.d("LOG_TAG", "Setting proxy with >= 4.4 API.");
        Log.d("logproxy",host+" "+port);

        // The application context is the one whose LoadedApk owns the registered receivers.
        Context context = webView.getContext().getApplicationContext();

        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port + "");
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port + "");

        // proxyUser and proxyPassword must be non-null. toCharArray below and System.setProperty
        // both throw on null.
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
            }
        });
        System.setProperty("http.proxyUser", proxyUser);
        System.setProperty("http.proxyPassword", proxyPassword);
        System.setProperty("https.proxyUser", proxyUser);
        System.setProperty("https.proxyPassword", proxyPassword);

        // Notify the registered ProxyChangeListener receivers so the WebView picks up the new proxy
        try {
            Field field = Class.forName(applicationClass).getField("mLoadedApk");
            field.setAccessible(true);
            Object loadedApk = field.get(context);
            field = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            field.setAccessible(true);
            // mReceivers maps each context to an inner map whose keys are the receiver objects, so
            // both levels are walked.
            Iterator<?> iterator = ((ArrayMap)field.get(loadedApk)).values().iterator();
            while (iterator.hasNext()) {
                for (Object receiver : ((ArrayMap)iterator.next()).keySet()) {
                    Class<?> receiverClass = receiver.getClass();
                    // Receivers are matched by class name only; any class whose name contains
                    // ProxyChangeListener gets the call.
                    if (!receiverClass.getName().contains("ProxyChangeListener"))
                        continue;
                    Method method = receiverClass.getDeclaredMethod("onReceive", new Class[] { Context.class, Intent.class });
                    // A PROXY_CHANGE_ACTION intent makes the listener act as if the system had
                    // announced a proxy change, so it picks up the properties set above.
                    Intent intent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
                    method.invoke(receiver, new Object[] {context, intent});
                }
            }
            Log.d("LOG_TAG", "Setting proxy with >= 4.4 API successful!");
            return true;
        } catch (ClassNotFoundException classNotFoundException) {
            StringWriter stringWriter = new StringWriter();
            classNotFoundException.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            Log.v("LOG_TAG", classNotFoundException.getMessage());
            Log.v("LOG_TAG", stackTrace);
        } catch (NoSuchFieldException noSuchFieldException) {
            StringWriter stringWriter = new StringWriter();
            noSuchFieldException.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            Log.v("LOG_TAG", noSuchFieldException.getMessage());
            Log.v("LOG_TAG", stackTrace);
        } catch (IllegalAccessException illegalAccessException) {
            StringWriter stringWriter = new StringWriter();
            illegalAccessException.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            Log.v("LOG_TAG", illegalAccessException.getMessage());
            Log.v("LOG_TAG", stackTrace);
        } catch (IllegalArgumentException illegalArgumentException) {
            StringWriter stringWriter = new StringWriter();
            illegalArgumentException.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            Log.v("LOG_TAG", illegalArgumentException.getMessage());
            Log.v("LOG_TAG", stackTrace);
        } catch (NoSuchMethodException noSuchMethodException) {
            StringWriter stringWriter = new StringWriter();
            noSuchMethodException.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            Log.v("LOG_TAG", noSuchMethodException.getMessage());
            Log.v("LOG_TAG", stackTrace);
        } catch (InvocationTargetException invocationTargetException) {
            StringWriter stringWriter = new StringWriter();
            invocationTargetException.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            Log.v("LOG_TAG", invocationTargetException.getMessage());
            Log.v("LOG_TAG", stackTrace);
        }
        return false;




    }


    /**
     * A public entry point that only reorders the arguments, moving the class name to the last
     * position. stringReady ignores its result, so the page loads even when the proxy could not be
     * applied.
     */
    public static boolean setProxy(WebView webview, String host, int port,String classname,String user,String password ) {
        return setProxyKKPlus(webview,host,port,user,password,classname);
    }



    /**
     * Catches the store's purchase link: its plan id goes out in the purchase broadcast and the
     * screen closes. Returns false for any other link.
     */
    boolean openPurchaseLink(String pageUrl) {
        if (pageUrl.contains("https://www.simstore.example/dhgB")) {
            String queryValue;
            Uri uri = Uri.parse(pageUrl);
            if (uri.getPathSegments().size() > 0) {

                String planID = uri.getQueryParameter("planId");
                if (planID == null) {
                    planID = uri.getQueryParameter("p");
                }
                queryValue = planID;
            } else {
                queryValue = "";
            }
            // Failing to write the preference is swallowed, so the broadcast and the screen close
            // still happen.
            try {
                SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.shouldSendTrigger, "false");
            } catch (Exception exception) {}
            Intent intent = new Intent();
            intent.setAction("Engati-Data-Purchase");
            // The extra named "url" carries the plan id, or an empty string when the link has no
            // path segments, rather than the page address.
            intent.putExtra("url", queryValue);
            getContext().sendBroadcast(intent);
            // Returning true after closing stops the WebView from loading the purchase page
            // itself.
            getActivity().onBackPressed();
            return true;
        }
        // Returning false lets the caller fall back to the client's own handling.
        return false;
    }

    /**
     * Every outcome calls the callback exactly once: Allow grants, while Deny and cancelling both
     * refuse. Passing retain as false means the choice is not remembered, so the page can ask
     * again.
     */
    void askLocation(String origin, GeolocationPermissions.Callback callback) {
        new AlertDialog.Builder(getContext())
                .setMessage(origin + " wants to use your location")
                .setPositiveButton("Allow", (dialog, which) -> callback.invoke(origin, true, false))
                .setNegativeButton("Deny", (dialog, which) -> callback.invoke(origin, false, false))
                .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                .show();
    }

    /**
     * The page loads with an empty extra-header map. Proxy credentials are supplied through
     * onReceivedHttpAuthRequest and the default Authenticator, not through headers here.
     */
    public void loadUrl(WebView webview, String url,String user,String password) {
        HashMap<String, String> extraHeaders = new HashMap<>();
        webview.loadUrl(url, extraHeaders);
    }




    /**
     * Used only on the proxy path. It keeps every navigation inside the fragment's loadUrl and
     * answers the proxy's auth challenge.
     */
    class ProxyAuthWebViewClient extends WebViewClient {
        String proxyUserName;

        String proxyPassword;

        public ProxyAuthWebViewClient(String proxyUserName, String proxyPassword) {
            this.proxyUserName = proxyUserName;
            this.proxyPassword = proxyPassword;
        }

        /**
         * Returning true tells the WebView not to load the URL itself, since loadUrl has already
         * started it.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
            WebviewFragment.this.loadUrl(view,pageUrl,this.proxyUserName,this.proxyPassword);
            return true;
        }

        /**
         * The challenge host is compared case-insensitively with proxyServer, and a match proceeds
         * with the fragment's proxy credentials. Any other host gets the default WebViewClient
         * handling, which cancels the request.
         */
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (!host.equalsIgnoreCase(WebviewFragment.this.proxyServer)) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                return;
            }
            handler.proceed(WebviewFragment.this.proxyUser,WebviewFragment.this.proxyPassword);
        }
    }
}
