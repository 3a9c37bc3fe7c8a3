/*
 * Shows a purchase popup for one data plan over the current screen. It fills a panel from the
 * DataPlan it is given, lets the user buy one to five units at server-quoted prices, and runs
 * checkout through the Stripe PaymentSheet. The get button starts a chain of store requests whose
 * replies all come back through responseReady, where each reply's request code picks the next
 * request, until a payment-sheet reply opens the sheet. onPaymentSheetResult then closes the popup
 * and, after a delay, opens a result screen on MainActivity. dataplan must be set before the view
 * is created, and multiplier, finalPrice and isPromo carry state between these steps.
 */
package com.taldemex.usims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.euicc.EuiccManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.taldemex.usims.Object.BundlePricing;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.OnSwipeTouchListener;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener so that the SimStore, PaymentStore and DataStore built in
 * onCreateView send their replies to responseReady, stringReady or authError on this fragment.
 */
public class PopupPlanFragment extends BaseFragment implements ResponseListener {

    private Context context;
	FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Number of units bought. The plus and minus buttons keep it between 1 and 5, and it is sent
     * with every pricing and payment-sheet request.
     */
    int multiplier;

    PopupPlanFragment fragment;
    private ConstraintLayout baseLayout;
    private CardView panel;
    boolean twiceback = true;
    /**
     * onCreateView sets one of mainActivity and landingActivity from the host activity's class and
     * leaves the other null. Code that calls mainActivity therefore throws under LandingActivity,
     * and those calls are wrapped in try blocks.
     */
    MainActivity mainActivity;
    LandingActivity landingActivity;
    /**
     * The caller must assign this before the view is created. A null plan makes the popup close at
     * once.
     */
    DataPlan dataplan;
    String countries,name;
    Boolean owned;
    private TextView validity,pricetxt,unitPrice,unitData,totalPricetxt,datatxt,dataAmounttxt,discounttxt;
    private TextView title;
    private TextView listtext;
    private ScrollView listcountries;
    ImageView image;
    ConstraintLayout getit;
    ImageView cancel;
    Double dataSize;
    private ConstraintLayout plusAmountControl;
    private TextView plusAmountControlText;
    private ConstraintLayout minusAmountControl;
    private TextView minusAmountControlText;
	double finalPrice;

	String price, data;
	String carrier_name;
	String carrier_package;
	String carrier_website;
	/**
	 * Set by the free-eSIM, pending-eSIM and promo-status replies. After payment it chooses
	 * between the eSIM success screen and the payment status screen, and together with a stored
	 * sim code it decides whether the socket trigger is sent.
	 */
	public boolean isPromo=false;
	EuiccManager mgr;

    ResponseListener listener;
    public boolean keep_fetching = true;
	SimStore simstore;
	PaymentStore paymentStore;
	DataStore dataStore;
	UserStore userStore;
	private PaymentSheet paymentSheet;
	/**
	 * Client secret of the payment intent from the latest payment-sheet reply, passed to
	 * presentPaymentSheet.
	 */
	private String paymentIntentClientSecret;
	/**
	 * Built from the customer id and ephemeral key in the same reply. presentPaymentSheet reads
	 * it, so it has to be set before the sheet is presented.
	 */
	PaymentSheet.CustomerConfiguration customerConfig;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.popup_window, container, false);
        super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // The stores receive this fragment as their listener, so every request they make is
        // answered in responseReady.
        listener = this;
        context = getContext();
		simstore = new SimStore(listener, getContext());
		paymentStore = new PaymentStore(listener,getContext());
		dataStore = new DataStore(listener,getContext());
		userStore = new UserStore();
        fragment = this;

        // Nothing below can work without a plan, so the popup asks the activity to go back and
        // returns the unbound view. The receiver is not registered on this path, which is why
        // onDestroy guards its unregister call.
        if (dataplan == null) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return view;
        }

        // The cast to MainActivity throws ClassCastException under any other host, and the catch
        // then casts to LandingActivity instead.
        try{
            mainActivity = (MainActivity) getActivity();
        }catch (Exception exception){
            landingActivity = (LandingActivity) getActivity();
        }

        countries = dataplan.getCountries();
        name = dataplan.getName();
        owned = dataplan.isOwned();

		dataSize = dataplan.getSize();
		// Each popup opens at one unit, priced at the plan's own price until a pricing reply says
		// otherwise.
		multiplier = 1;
		finalPrice = dataplan.getPrice();

        baseLayout = view.findViewById(R.id.layout);
        panel = view.findViewById(R.id.panel);
        validity = view.findViewById(R.id.validity);
        pricetxt = view.findViewById(R.id.price);
        unitPrice = view.findViewById(R.id.unitPrice);
		discounttxt = view.findViewById(R.id.discounttxt);
        unitData = view.findViewById(R.id.unitData);
        totalPricetxt = view.findViewById(R.id.totalPrice);
       	datatxt = view.findViewById(R.id.data);
       	dataAmounttxt = view.findViewById(R.id.dataAmount);
        getit = view.findViewById(R.id.get);
        cancel = view.findViewById(R.id.cancel);
        listtext = view.findViewById(R.id.listtext);
        image = view.findViewById(R.id.image);
        title = view.findViewById(R.id.title);
		listcountries = view.findViewById(R.id.listcountries);
        plusAmountControl = view.findViewById(R.id.plus_amount_control);
        plusAmountControlText = view.findViewById(R.id.plusAmountControlText);
        minusAmountControl = view.findViewById(R.id.minus_amount_control);
        minusAmountControlText = view.findViewById(R.id.minusAmountControlText);
		// The receiver is registered on the activity so that a purchasePopupClose broadcast sent
		// elsewhere can close this popup. onDestroy unregisters it.
		if (getActivity() != null) {
			getActivity().registerReceiver(purchasePopupClose, new IntentFilter(Constants.purchasePopupClose));
		}

        // A failure in screen tracking is printed and does not stop the popup from opening.
        try {
            SeldeVelClass seldeVelClass = new SeldeVelClass();
            HashMap<String, String> hash_map = new HashMap<String, String>();
            hash_map.put("country_id", dataplan.getDataplanId().toString());
            seldeVelClass.getInstance(FacebookSdk.getApplicationContext());
            seldeVelClass.trackScreen(FacebookSdk.getApplicationContext(),
                    Constants.SELDEVEL_PLAN_POPUP_SCREEN, hash_map);
        }catch (Exception e){
            e.printStackTrace();
        }

		// Stripe is first set up with the app's configured key. A payment-sheet reply later sets
		// it up again with the key that the reply carries.
		PaymentConfiguration.init(
				getContext(),
				Constants.publishableKey
		);
		AdjustEvent adjustEvent = new AdjustEvent("2vq5ir");
		adjustEvent.addCallbackParameter("bundle_id", dataplan.getDataplanId());
		adjustEvent.addCallbackParameter("bundle_name", dataplan.getName());
		Adjust.trackEvent(adjustEvent);
		Adjust.onResume();

		// PaymentSheet registers for activity results, so it is built while the fragment is being
		// created rather than when checkout starts. Every outcome of the sheet goes to
		// onPaymentSheetResult.
		paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);

        // Formatting today as yyyy-MM-dd and parsing it back drops the time of day, so the
        // validity end is counted from midnight.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        String currentDate = simpleDateFormat.format(c.getTime()); // Get current date of system
        try {
            // convert the formatted date back to a Date object
            c.setTime(simpleDateFormat.parse(currentDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The validity period must be a whole number of days. Any other text makes parseInt throw
        // NumberFormatException before the view is built. For a period of 7, the label shows the
        // month and day one week from today.
        int validityPeriod = Integer.parseInt(dataplan.getValitity_period());
        c.add(Calendar.DATE, validityPeriod);  // numberOfDays to increment
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
        String upto_date = sdf.format(c.getTime());

		String till = getResources().getString(R.string.TILL);
		String data = getResources().getString(R.string.data);
		String discount = getResources().getString(R.string.Discount);

        validity.setText(till + " " + upto_date);
		// The discount shows 0% until a pricing reply supplies the real value.
		discounttxt.setText(discount + " " + 0 + "%");

		Bundle addCartParams = new Bundle();
		addCartParams.putString("bundle_id", "" + dataplan.getDataplanId());
		addCartParams.putString("bundle_name", "" + dataplan.getName());
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, addCartParams);

		datatxt.setText(data);
		dataAmounttxt.setText(dataSize * multiplier + " GB");
		// Minus never goes below one unit, but it still refreshes. Pressing it at 1 therefore
		// resets the total to the plan price and requests pricing again.
		minusAmountControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (multiplier > 1) {
					multiplier--;
				}
				resetColors();
				refreshViewAfterMultiplier();
				view.invalidate();
			}
		});
		// Plus never goes above five units, and it refreshes only when the count actually rises.
		// The button colours are reset either way.
		plusAmountControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (multiplier < 5) {
					multiplier++;
					refreshViewAfterMultiplier();
					view.invalidate();
				}
				resetColors();
			}
		});

		pricetxt.setText(getResources().getString(R.string.Price));
		String currency = SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(),"currency");
        unitPrice.setText(dataplan.getPrice()+" "+currency);
        unitData.setText(dataplan.getSize()+" GB");
		// multiplier is still 1 here, so the first total equals the unit price.
		totalPricetxt.setText(getResources().getString(R.string.total)+" " + dataplan.getPrice() * multiplier+" "+currency);
        title.setText(name);
        listtext.setText(countries);

        carrier_name = SharedPrefsHelper.getStringPrefsValue(getContext(),"carrier_name");
        carrier_package = SharedPrefsHelper.getStringPrefsValue(getContext(),"carrier_package");
        carrier_website = SharedPrefsHelper.getStringPrefsValue(getContext(),"carrier_website");

        if (dataplan.getIcon() != null) {
            Picasso.get().load(dataplan.getIcon_small()).into(image);
        }

        // A plan the user already owns has no get button, so it cannot be bought again from this
        // popup.
        if (owned) {
            getit.setVisibility(View.GONE);
        }

        getit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // When the user cannot make authenticated requests, the plan id is stored
                    // under Constants.openbundle and the user is sent to log in instead of
                    // checkout.
                    if (!UserStore.canUseWSSE())
                    {
                        SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.openbundle, dataplan.getDataplanId());
                        ((BaseActivity) getActivity()).goToLoginActivity();
                    }
                    else
                    {
                        System.out.println("clicked on get");
                        // Hiding the button stops repeat taps while the request chain runs. The
                        // payment-sheet reply makes it visible again.
                        getit.setVisibility(View.INVISIBLE);
                        if (!owned) {
                            // If the configured carrier app is installed, it is opened and no
                            // purchase starts here. Otherwise the free-eSIM request begins the
                            // chain that responseReady drives.
                            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage
                                    (carrier_package);
                            if(launchIntent != null)
                            {
                                startActivity(launchIntent);
                            }
                            else
                            {
                                simstore.allocateFreeESIM(Constants.getfreeEsimID);
                            }
                        }
                    }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOutUpView(panel, baseLayout, true);
            }
        });
        // Posting to the main looper runs the fade-in after onCreateView has returned the view.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                animateInView(panel, baseLayout, true);
            }
        });
        // A swipe up leaves upward and a swipe down leaves downward. Both paths remove the
        // fragment when their slide ends.
        baseLayout.setOnTouchListener(new OnSwipeTouchListener(getContext()){
            @Override
            public void onSwipeTop() {
                animateOutUpView(panel, baseLayout, true);
            }

            @Override
            public void onSwipeBottom() {
                animateOutDownView(panel, baseLayout, true);
            }
        });

        return view;
    }

	/**
	 * Greys out minus at one unit and plus at five, the only value above 4 the counter can reach.
	 * Otherwise minus is shown dark and plus green, so the colours track which direction can still
	 * move.
	 */
	private void resetColors(){
		if(multiplier==1){
			minusAmountControl.setBackgroundColor(getContext().getColor(R.color.lighty_grey));
			minusAmountControlText.setTextColor(getContext().getColor(R.color.mild_text_grey));
		}else{
			minusAmountControl.setBackgroundColor(getContext().getColor(R.color.darky_grey));
			minusAmountControlText.setTextColor(getContext().getColor(R.color.black));
		}
		if(multiplier>4){
			plusAmountControl.setBackgroundColor(getContext().getColor(R.color.lighty_grey));
			plusAmountControlText.setTextColor(getContext().getColor(R.color.mild_text_grey));
		}else{
			plusAmountControl.setBackgroundColor(getContext().getColor(R.color.green_background_2));
			plusAmountControlText.setTextColor(getContext().getColor(R.color.green_text2));
		}
	}

    /**
     * Fades animateView, the full-screen layout, from transparent to opaque over 400 ms and makes
     * it visible.
     */
    private void animateInView(View view,View animateView, boolean withAlphaChannel){
        if(withAlphaChannel){
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(400);
            animateView.startAnimation(fadeInAnimation);
            animateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Slides the panel down by half its own height plus half the layout's height while the layout
     * fades out. For example, an 800 px panel in a 1600 px layout moves 400 + 800 = 1200 px. The
     * fragment is removed when the slide ends.
     */
    private void animateOutDownView(View view,View animateView, boolean withAlphaChannel){
        baseLayout.setClipChildren(false);
        int height = (view.getHeight()/2) + (baseLayout.getHeight()/2);
        view.animate()
                .translationY(height)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Exceuted exiting");
                        // Under LandingActivity, mainActivity is null, so the resulting exception
                        // falls through to removing the fragment through landingActivity.
                        try {
                            mainActivity.getSupportFragmentManager().beginTransaction().
                                    remove(fragment).commit();
                        }catch (Exception exception){
                            landingActivity.getSupportFragmentManager().beginTransaction().
                                    remove(fragment).commit();
                        }
                    }
                });
        view.invalidate();
        Log.i("animationstart","animatecard"+height);
        if(withAlphaChannel){
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(400);
            animateView.startAnimation(fadeOutAnimation);
            animateView.setVisibility(View.GONE);
        }

    }

	/**
	 * Any intent this receiver gets slides the popup out upward and removes it. An exception
	 * thrown during the animation is printed.
	 */
	public BroadcastReceiver purchasePopupClose = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				try {
					animateOutView(panel, baseLayout, true);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	};

    /**
     * Moves the panel up by the layout height plus its own height, for example 1600 + 800 = 2400
     * px, so it clears the top edge before the fragment is removed. It performs the same steps as
     * animateOutUpView.
     */
    private void animateOutView(View view,View animateView, boolean withAlphaChannel){
        baseLayout.setClipChildren(false);
        int height = baseLayout.getHeight() + view.getHeight();
        view.animate()
                .translationY(-height)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Exceuted exiting");
                        try {
                            // getActivity() returns null once the fragment is detached. The
                            // exception that follows is printed and the removal is skipped.
                            getActivity().getSupportFragmentManager().beginTransaction().
                                    remove(fragment).commit();
                        }catch (Exception e) {
							e.printStackTrace();
                        }
                    }
                });
        view.invalidate();
        Log.i("animationstart","animatecard"+height);
        if(withAlphaChannel){
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(400);
            animateView.startAnimation(fadeOutAnimation);
            animateView.setVisibility(View.GONE);
        }

    }

    /**
     * Used by the cancel button, swipe up, back and the cancel and completed payment results. The
     * panel rises by the layout height plus its own height while the layout fades out over 400 ms.
     */
    private void animateOutUpView(View view,View animateView, boolean withAlphaChannel){
        baseLayout.setClipChildren(false);
        int height = baseLayout.getHeight() + view.getHeight();
        view.animate()
                .translationY(-height)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Exceuted exiting");
                        try {
                            getActivity().getSupportFragmentManager().beginTransaction().
                                    remove(fragment).commit();
                        }catch (Exception e) {
							e.printStackTrace();
                        }
                    }
                });
        view.invalidate();
        Log.i("animationstart","animatecard"+height);
        if(withAlphaChannel){
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(400);
            animateView.startAnimation(fadeOutAnimation);
            animateView.setVisibility(View.GONE);
        }

    }
	  /**
	   * At one unit the total is set at once from the plan price. For any count, the server's
	   * total only appears when the getBundlePricing reply arrives, while the data label updates
	   * immediately; for example, 1.5 GB at 3 units shows 4.5 GB.
	   */
	  private void  refreshViewAfterMultiplier(){
		  String currency = SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(),"currency");
		  if(multiplier==1) {
			  totalPricetxt.setText("Total: " + dataplan.getPrice() + " "+currency);
		  }
		  dataStore.getBundlePricing(Constants.getBundlePricing,dataplan.getDataplanId(),multiplier);
		  dataAmounttxt.setText(dataSize * multiplier + " GB");
	  }

	
    /**
     * Back from the host leaves upward, in the same way as the cancel button and a swipe up.
     */
    public void onBackPressed(){
        animateOutUpView(panel, baseLayout, true);
    }

    @Override
    public void responseReady(int requestCode, boolean success, String message, List<Object> objectList) {

		// Once the bundle is activated, the payment sheet is requested for the chosen units with
		// the Adjust device id. The id is left empty if reading it throws. The start of checkout
		// is then logged to Firebase.
		if(requestCode == Constants.activateMicroBundleID) {
			String adid = "";
			try {
				adid = Adjust.getAdid();
				Log.d("adjustId",adid);
			}catch (Exception exception){
				exception.printStackTrace();
			}
			paymentStore.getPaymentSheet(Constants.getPaymentSheetID,dataplan.getDataplanId(), multiplier,adid);
			Bundle bundle = new Bundle();
			bundle.putString("product_id", dataplan.getDataplanId());
			bundle.putString("product_name", dataplan.getName());
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);

		}

		// A non-empty sim list activates the data bundle first, and its reply then asks for the
		// payment sheet. An empty list asks for the sheet straight away. A null list ends the
		// chain here.
		if(requestCode == Constants.getSimsID) {
			if (objectList != null) {
				for (Object o : objectList) {
					String s = (String) o;
				}
				if (objectList.size() > 0) {
					simstore.activateDataBundle(Constants.activateMicroBundleID);
				} else {
					String adid = "";
					try {
						adid = Adjust.getAdid();
						Log.d("adjustId",adid);
					}catch (Exception exception){
						exception.printStackTrace();
					}
					paymentStore.getPaymentSheet(Constants.getPaymentSheetID, dataplan.getDataplanId(), multiplier,adid);

				}
			}
		}

	   // Each string in the reply is stored as the sim type, so when there are several, the last
	   // one is kept.
	   if(requestCode == 11111){
			if (objectList != null && objectList.size()>0) {
				for (Object o : objectList) {
					try {
						String simType = (String) o;
						SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.simType, simType);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
	   }

	   // Every object in the reply marks the purchase as promo and sends its own payment-sheet
	   // request.
	   if(requestCode == Constants.getPromoStatusID){
	   	 if(objectList.size() > 0){
	   	 	for(Object o : objectList){
	   	 		isPromo = true;
				String adid = "";
				try {
					adid = Adjust.getAdid();
					Log.d("adjustId",adid);
				}catch (Exception exception){
					exception.printStackTrace();
				}
				paymentStore.getPaymentSheet(Constants.getPaymentSheetID, dataplan.getDataplanId(), multiplier,adid);

			}
		}
	   }

		// A returned eSIM is stored and marks the purchase as promo. An empty or null reply clears
		// the flag. All three paths continue with the pending-eSIM request.
		if(requestCode == Constants.getfreeEsimID) {
			if (objectList != null) {
				if (objectList.size() > 0) {
					Esim esim = (Esim) objectList.get(0);
					try {
						isPromo = true;
						SharedPrefsHelper.updateObjectValue(context, Constants.Esim, esim);
						simstore.getPendingeSIM(Constants.getPendingeSIMID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					isPromo = false;
					simstore.getPendingeSIM(Constants.getPendingeSIMID);

				}
			} else {
				isPromo = false;
				simstore.getPendingeSIM(Constants.getPendingeSIMID);

			}
		}

		// A pending eSIM makes the activity go back one screen, is stored, and marks the purchase
		// as promo. Without one, isPromo keeps the value the free-eSIM step gave it. Each path
		// then requests the sim list, unless the try block throws.
		if (requestCode == Constants.getPendingeSIMID) {
			if (objectList != null) {
				if (objectList.size() > 0) {
					Esim esim = (Esim) objectList.get(0);
					try {
						requireActivity().onBackPressed();
						SharedPrefsHelper.updateObjectValue(getContext(), Constants.Esim, esim);
						isPromo = true;
						simstore.getSims(Constants.getSimsID, true);

					} catch (Exception e) {

					}

				} else {
					if(!isPromo) {
						isPromo = false;
						simstore.getSims(Constants.getSimsID, true);

					}else{
						simstore.getSims(Constants.getSimsID, true);

					}
				}
			} else {
				simstore.getSims(Constants.getSimsID, true);

			}
		}


	   // finalPrice starts as the plan's price and follows each pricing reply. After a purchase it
	   // becomes the price in the status screen.
	   if(requestCode == Constants.getBundlePricing){
		   if(objectList!=null && objectList.size()>0)
		   {
			   // Only the first BundlePricing in the reply is used. A discount of zero or less
			   // shows as 0%.
			   BundlePricing bundlePricing = (BundlePricing) objectList.get(0);
			   if(bundlePricing.discount > 0.0) {
				   discounttxt.setText("Discount: " + bundlePricing.discount + "%");
			   }else{
				   discounttxt.setText("Discount: 0%");
			   }
			   String currency = SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), "currency");
			   totalPricetxt.setText("Total: " + bundlePricing.price + " " + currency);
			   finalPrice = bundlePricing.price;
		   }
	   }

        if(requestCode == Constants.createPayment){
        }else if(requestCode == Constants.getPaymentSheetID){
			getit.setVisibility(View.VISIBLE);
			if(success){
					AdjustEvent adjustEvent = new AdjustEvent("b55b2b");
					adjustEvent.addCallbackParameter("bundle_id", dataplan.getDataplanId());
					adjustEvent.addCallbackParameter("bundle_name", dataplan.getName());
					Adjust.trackEvent(adjustEvent);

				if (objectList != null && objectList.size() > 0) {
					// Only the first PaymentSheetResponse in the list is used.
					PaymentSheetResponse paymentSheetResponse = (PaymentSheetResponse) objectList.get(0);
					customerConfig = new PaymentSheet.CustomerConfiguration(
							paymentSheetResponse.getCustomerId(),
							paymentSheetResponse.getEphemeralKey());
                    Log.d("paymentsheet", "ephemeral key received");
					paymentIntentClientSecret = paymentSheetResponse.getPaymentIntent();

					// Stripe is set up again with the publishable key from this reply before the
					// sheet opens with its client secret.
					PaymentConfiguration.init(
							FacebookSdk.getApplicationContext(),
							paymentSheetResponse.getPublishableKey()
					);
                    presentPaymentSheet(paymentIntentClientSecret);
                    userStore.sendAppsFlyerLogEvent(getContext(), Constants.af_purchase,"");
				}
			}
		}

    }

    /**
     * Multiplies by the screen density and adds 0.5 so that the int cast rounds positive values to
     * the nearest pixel. For example, 16 dp at density 2.75 gives 44.5, which casts to 44.
     */
    public int convertFromDp(Context context,int dp){
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

	/**
	 * Opens the sheet for the given client secret with the stored customer, Google Pay in the
	 * production environment for US and USD, and delayed payment methods allowed. If setup throws,
	 * the error is printed and no sheet appears.
	 */
	private void presentPaymentSheet(String intentKeyId) {
		try {
			PaymentSheet.GooglePayConfiguration googlePayConfiguration =
					new PaymentSheet.GooglePayConfiguration(
							PaymentSheet.GooglePayConfiguration.Environment.Production,
							"US","USD"
					);
			PaymentSheet.Configuration configuration = new PaymentSheet.Configuration.Builder("USIMS")
					.customer(customerConfig)
					.googlePay(googlePayConfiguration)
                    .allowsDelayedPaymentMethods(true)
					.build();
			paymentSheet.presentWithPaymentIntent(intentKeyId,configuration);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void stringReady(int requestCode, boolean success, String message, String responseText) {

		if(message.equals("WARNING_CONTINUE_CVV")){

		}else if(message.equals("WARNING_CONTINUE_3DS")){

		}

    }

	@Override
	public void authError(int requestCode) {
		UserStore userStore = new UserStore(this, getContext());
		userStore.logout(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("paymentSuccess","started");
		switch (requestCode) {
			case 1236:
				switch (resultCode) {
					case Activity.RESULT_OK:
						PaymentData.getFromIntent(data);
						break;
					case Activity.RESULT_CANCELED:
						// The user cancelled without selecting a payment method
						Log.d("paymentSuccess","canceled");
						getActivity().onBackPressed();
						break;
					case AutoResolveHelper.RESULT_ERROR:
						Status status = AutoResolveHelper.getStatusFromIntent(data);
						// Log the status for debugging
						Log.d("paymentSuccess","error "+status.getStatusCode());
						break;
					default:
						break;
				}
				break;
			default:
				Log.d("payment_data","done");
		}
	}

    /**
     * Only a completed payment leads to a result screen. A cancel backs out three screens and
     * closes the popup, and a failure only reads its error.
     */
    private void onPaymentSheetResult(final PaymentSheetResult paymentSheetResult) {
        if(paymentSheetResult instanceof PaymentSheetResult.Completed){
				AdjustEvent adjustEvent = new AdjustEvent("like9q");
				adjustEvent.addCallbackParameter("bundle_id", dataplan.getDataplanId());
				adjustEvent.addCallbackParameter("bundle_name", dataplan.getName());
				Adjust.trackEvent(adjustEvent);

            userStore.sendAppsFlyerLogEvent(context, Constants.af_payment,String.valueOf(dataplan.getPrice()));

            try {
                // The socket trigger is skipped only for a promo purchase with a stored sim code.
                // Otherwise it is sent, provided the socket is connected.
                if((isPromo && !SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(),Constants.simCode).isEmpty())) {
                    //do nothing
                } else {
                    if (SocketHandler.getInstance().getSocket().connected()) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.userPhoneNumber));
                            jsonObject.put("appTrigger", "10");
                            // The 32-character request id is saved under Constants.popupId and
                            // also sent in the payload.
                            String requestID = UserStore.getRandomString(32);

                            SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, requestID);
                            jsonObject.put("requestid", requestID);

                            SocketHandler.getInstance().getSocket().emit("appTrigger", jsonObject);
                            Log.d("Websocket", "emitting appTrigger 10 data plan purchase success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // Two back presses on MainActivity. Under LandingActivity, mainActivity is
                    // null and the exception is printed.
                    mainActivity.onBackPressed();
                    mainActivity.onBackPressed();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                animateOutUpView(panel, baseLayout, true);
            }catch (Exception e){
                e.printStackTrace();
            }
            // One second later, after the exit animation has begun, the result screen opens on
            // MainActivity. By then the popup may already be removed, so this code reads the
            // application context rather than the fragment's.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Promo purchases show the eSIM success screen for the eSIM saved by the
                    // earlier eSIM replies. Nothing opens if none was saved.
                    if(isPromo){
                        try {
                            Esim esim = (Esim) SharedPrefsHelper.getObjectPrefsValue(FacebookSdk.getApplicationContext(), Constants.Esim);
                            if (esim != null) {
                                PurchaseEsimSuccessFragment purchaseEsimSuccessFragment = new PurchaseEsimSuccessFragment();
                                purchaseEsimSuccessFragment.setEsim(esim);
                                mainActivity.addFragmentmain(purchaseEsimSuccessFragment, "purchase_status",
                                        true, false);

                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else {
                        // For non-promo purchases, two more back presses and a sim refresh
                        // broadcast come before the purchase is logged and the status screen
                        // opens.
                        try {
                            mainActivity.onBackPressed();
                            mainActivity.onBackPressed();
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Constants.freshSimRefresh);
                            mainActivity.sendBroadcast(broadcastIntent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Bundle params = new Bundle();
                        params.putString("product_id", dataplan.getDataplanId());
                        params.putString("product_name", dataplan.getName());
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params);
                        // The status screen gets its own plan with the total price and the size
                        // times the multiplier (2.0 GB times 3 becomes 6.0); the catalogue's plan
                        // stays as it is.
                        PaymentStatusFragment paymentStatusFragment = new PaymentStatusFragment();
                        paymentStatusFragment.setSuccess(true);
                        paymentStatusFragment.dataPlan = new DataPlan(dataplan.getDataplanId(), dataplan.getIcon(), dataplan.getIcon_small(), dataplan.getName(),
                                dataplan.getSize() * multiplier, dataplan.getValitity_period(), finalPrice, dataplan.isOwned(), dataplan.getCategory_id(), dataplan.getCountries(), dataplan.getIso());
                        try {
                            mainActivity.addFragmentmain(paymentStatusFragment, "purchase",
                                    true, true, R.anim.com_mixpanel_android_fade_in, R.anim.slide_out_down);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            },1000);
            // The refresh broadcast is also sent immediately. getContext() is null if the fragment
            // has already been detached, and then nothing is sent.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Constants.freshSimRefresh);
            if(getContext() != null){
                getContext().sendBroadcast(broadcastIntent);
            }
        }else if(paymentSheetResult instanceof  PaymentSheetResult.Canceled){
            // A cancelled sheet backs out three screens on MainActivity before the popup leaves
            // upward.
            try {
                mainActivity.onBackPressed();
                mainActivity.onBackPressed();
                mainActivity.onBackPressed();
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                animateOutUpView(panel, baseLayout, true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(paymentSheetResult instanceof PaymentSheetResult.Failed){
            Throwable error = ((PaymentSheetResult.Failed) paymentSheetResult).getError();
        }
    }

    public void requestPayment(int requestCode) {
    }

	/**
	 * Unregistering a receiver that was never registered, as after the early return for a null
	 * plan, throws IllegalArgumentException. That exception is caught and printed here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (getActivity() != null) {
				getActivity().unregisterReceiver(purchasePopupClose);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
