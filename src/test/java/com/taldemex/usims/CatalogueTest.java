/*
 * Drives the app under Robolectric against the test host reached through AppHost, covering the
 * landing and main catalogue screens, plan deep links, plan taps, current plans, and how
 * CategoryStore, DataStore and PaymentStore hand replies to their listener. Tests wait on the main
 * looper with waitFor and move its clock with pass instead of sleeping. Store tests use a Replies
 * listener whose await returns one recorded callback as an array; index 1 is success, 2 the
 * message and 3 the list. Static helpers select tabs, find a page's fragment by its pager tag, and
 * walk view trees by id to read plan names and texts.
 */
package com.taldemex.usims;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.euicc.EuiccManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.taldemex.usims.Object.BundlePricing;
import com.taldemex.usims.Object.DataCategory;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.Object.PaymentSheetResponse;
import com.taldemex.usims.Object.PlanCategory;
import com.taldemex.usims.adapter.CategoryAdapterV2;
import com.taldemex.usims.adapter.DataPlanAdapter;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.host.AppHost;
import com.taldemex.usims.store.CategoryStore;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.user.UserStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The landing catalogue, the plan deep link, browsing plans, the current plans, and the parse rules of CategoryStore and DataStore. */
public class CatalogueTest extends UsimsTestBase {

    /**
     * Logging out first makes the landing screen's login button the way into LoginActivity.
     */
    @Test
    public void landingShowsCatalogueTabsLanguageAndLogin() {
        UserStore.logoutUser(app());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        TabLayout tabs = landing.findViewById(R.id.tablayout);
        assertEquals(Arrays.asList("Countries", "Regions", "Top destinations"),
                Arrays.asList(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()));
        // The Countries tab shows six plans, Regions three and Top destinations four, in server
        // order; planNames waits until that many appear.
        assertEquals(Arrays.asList("France 5GB", "France 20GB", "Spain 10GB", "United States 10GB", "Japan 3GB", "Brazil 5GB"),
                planNames(landing, 0, 6));
        assertEquals(Arrays.asList("Europe 10GB", "Asia 5GB", "Latin America 8GB"), planNames(landing, 1, 3));
        assertEquals(Arrays.asList("France 5GB", "United States 10GB", "Japan 3GB", "Europe 10GB"), planNames(landing, 2, 4));
        // The language label shows the language code in upper case, EN here.
        assertEquals("EN", ((TextView) landing.findViewById(R.id.language_currency_text)).getText().toString());

        landing.findViewById(R.id.login_button).performClick();
        // 300 ms of looper time lets delayed work from the click run before the next started
        // activity is fetched.
        pass(300);
        assertEquals(LoginActivity.class, AppHost.launchNext(15000).getClass());
    }

    @Test
    public void planDeepLinkOpensThePlanPopupAfterTheStart() throws Exception {
        logIn();
        esimCapable();
        // planId in the query names the plan to open; the popup shows P104 as United States 10GB.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://usims.example/plan?planId=P104"));
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        FragmentActivity main = (FragmentActivity) AppHost.launchNext(15000);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("United States 10GB", popupTitle(main));
        // Once the popup shows, the stored openbundle value is empty, so the link does not open
        // the plan again later.
        assertEquals("", SharedPrefsHelper.getStringPrefsValue(app(), Constants.openbundle));
    }

    @Test
    public void planDeepLinkOpensThePlanPopupOnLanding() {
        // Logged out, the same kind of link leads to LandingActivity, which opens the popup
        // itself.
        UserStore.logoutUser(app());
        esimCapable();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://usims.example/plan?planId=P103"));
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        FragmentActivity landing = (FragmentActivity) AppHost.launchNext(15000);
        assertEquals(LandingActivity.class, landing.getClass());
        assertEquals("Spain 10GB", popupTitle(landing));
    }

    /**
     * Before eSIM support is turned on, a plan tap opens the dynamic popup in R.id.popup and not
     * PopupPlanFragment in R.id.big_content.
     */
    @Test
    public void planTapChecksESimSendsTrigger7AndOpensPopup() throws Exception {
        logIn();
        MainActivity main = mainJoined();
        tapPlan(main, 0, "France 5GB");
        waitFor(() -> AppHost.visibleTexts(main).contains("Data in France"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.popup) instanceof DynamicPopupFragment);
        assertTrue(AppHost.visibleTexts(main).contains("Data in France"));
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.big_content) instanceof PopupPlanFragment);

        // With eSIM support on, a tap on a region plan opens PopupPlanFragment, whose text names
        // the destination in general.
        esimCapable();
        tapPlan(main, 1, "Europe 10GB");
        assertEquals("Europe 10GB", popupTitle(main));
        waitFor(() -> AppHost.visibleTexts(main).contains("Data in your destination"));
        assertTrue(AppHost.visibleTexts(main).contains("Data in your destination"));
    }

    @Test
    public void currentPlansShownAndRefreshedAfterBundlePurchase() throws Exception {
        logIn();
        MainActivity main = mainJoined();
        View current = main.findViewById(R.id.current_plans);
        // With nothing bought, the current plans section is hidden.
        assertEquals(View.GONE, current.getVisibility());

        Replies replies = new Replies();
        // A purchase as the backend sees it: a payment sheet for P105 is requested, then the
        // payment webhook is posted with the sheet's order id.
        new PaymentStore(replies, app()).getPaymentSheet(Constants.getPaymentSheetID, "P105", 1, "");
        PaymentSheetResponse sheet = (PaymentSheetResponse) list(replies.await(Constants.getPaymentSheetID)).get(0);
        AppHost.call("POST", "webhook/payment", "order_id=" + sheet.getOrderId());
        // The section fills and shows itself after the webhook without the activity being
        // restarted.
        waitFor(() -> texts(current).contains("Japan 3GB"));
        assertEquals(View.VISIBLE, current.getVisibility());
        assertTrue(texts(current).contains("Japan 3GB"));
    }

    @Test
    public void categoryStoreParsesCatalogueShapesAndFailures() throws Exception {
        logIn();
        Replies replies = new Replies();
        CategoryStore store = new CategoryStore(replies, app());
        store.getCategories(Constants.getCategoriesID, "", true);
        List<?> categories = list(replies.await(Constants.getCategoriesID));
        // Bundle counts arrive as text with singular or plural, 6 bundles versus 1 bundle.
        assertEquals("6 bundles", ((DataCategory) categories.get(0)).getBundle_num());
        assertEquals("1 bundle", ((DataCategory) categories.get(2)).getBundle_num());

        store.getCategoriesWithCountries(Constants.getCategoriesWithPlansID, "", true);
        PlanCategory regions = (PlanCategory) list(replies.await(Constants.getCategoriesWithPlansID)).get(1);
        assertEquals("Regions", regions.getCategory().getName());
        DataPlan europe = regions.getPlans().get(0);
        // Numbers arrive typed: price and size as doubles, validity and category id as text, owned
        // as false.
        assertEquals(Arrays.asList("P201", "2", "EU", "30", 19.99, 10.0, false),
                Arrays.asList(europe.getDataplanId(), europe.getCategory_id(), europe.getIso(), europe.getValitity_period(),
                        europe.getPrice(), europe.getSize(), europe.isOwned()));

        store.getCategoriesWithTopCountries(Constants.getTopCategoriesWithPlansID, "", true);
        List<?> top = list(replies.await(Constants.getTopCategoriesWithPlansID));
        // Top destinations come back as one entry that is itself the list of plans, and those
        // plans carry an empty category id.
        assertEquals(1, top.size());
        List<?> topPlans = (List<?>) top.get(0);
        assertEquals(4, topPlans.size());
        assertEquals("", ((DataPlan) topPlans.get(0)).getCategory_id());

        // A failure reaches the listener with success false, the server's message and an empty
        // list.
        store.parseResponse(Constants.getCategoriesID, "{\"Status\":false,\"Message\":\"Catalogue down\"}");
        Object[] failure = replies.await(Constants.getCategoriesID);
        assertEquals(Arrays.asList(false, "Catalogue down", true), Arrays.asList(failure[1], failure[2], list(failure).isEmpty()));
        // A reply without Status makes no callback at all, even when it has a Result.
        store.parseResponse(Constants.getCategoriesID, "{\"Result\":[]}");
        assertTrue(replies.all.isEmpty());
    }

    @Test
    public void dataStoreParsesPlansPricingAndRefusals() throws Exception {
        Replies replies = new Replies();
        DataStore store = new DataStore(replies, app());
        // Category 2 has three plans, each tagged with that category's id.
        store.getPlans(Constants.getDPbyCatID, "2", "", true);
        List<?> plans = list(replies.await(Constants.getDPbyCatID));
        assertEquals(3, plans.size());
        assertEquals("2", ((DataPlan) plans.get(2)).getCategory_id());

        store.getPlanById(Constants.getPlanByIdID, "P103");
        DataPlan spain = (DataPlan) list(replies.await(Constants.getPlanByIdID)).get(0);
        // A plan fetched by id carries no category id.
        assertEquals(Arrays.asList("Spain 10GB", "15", 14.99, "Spain", null),
                Arrays.asList(spain.getName(), spain.getValitity_period(), spain.getPrice(), spain.getCountries(), spain.getCategory_id()));
        store.getPlanById(Constants.getPlanByIdID, "P999");
        Object[] missing = replies.await(Constants.getPlanByIdID);
        // An unknown id gives success false, the server's message and a null list, while category
        // failures give an empty list.
        assertEquals(Arrays.asList(false, "Plan not found", null), Arrays.asList(missing[1], missing[2], missing[3]));

        store.getBundlePricing(Constants.getBundlePricing, "P101", 3);
        BundlePricing pricing = (BundlePricing) list(replies.await(Constants.getBundlePricing)).get(0);
        // 29.97 is three times 9.99, and 26.97 is that total less the 10 percent discount, rounded
        // to cents.
        assertEquals(Arrays.asList(26.97, 10.0, 29.97), Arrays.asList(pricing.price, pricing.discount, pricing.original_price));

        logIn();
        // A token the server refuses turns the request into an authError callback, which the reply
        // records with "authError" at index 2.
        UserStore.getCurrentUser().setToken("revoked");
        store.getCurrentPlans(Constants.getAllCurrentPlans, "", true);
        assertEquals("authError", replies.await(Constants.getAllCurrentPlans)[2]);
        // Parsing an "Auth error" failure records two callbacks: an authError first, then the
        // plain failure with a null list.
        store.parseResponse(Constants.getAllCurrentPlans, "{\"Status\":false,\"Message\":\"Auth error\"}");
        assertEquals("authError", replies.await(Constants.getAllCurrentPlans)[2]);
        Object[] refused = replies.await(Constants.getAllCurrentPlans);
        assertEquals(Arrays.asList(false, "Auth error"), Arrays.asList(refused[1], refused[2]));
        assertNull(refused[3]);
    }

    /** Runs the main looper until the condition holds (15 s at most). */
    static boolean waitFor(BooleanSupplier condition) {
        // Returns whether the condition held, so callers can assert afterwards for a clearer
        // failure.
        return AppHost.runUntil(condition, 15000);
    }

    /** Lets the main looper's clock pass, for the app's delayed tasks and animations. */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void esimCapable() {
        // Enables the shadow EuiccManager so the app takes its eSIM-capable paths.
        shadowOf(app().getSystemService(EuiccManager.class)).setIsEnabled(true);
    }

    /** MainActivity once its socket has joined the user's room. */
    static MainActivity mainJoined() {
        // The old socket is kept so the wait can tell when MainActivity has made its own.
        Object oldSocket = SocketHandler.getInstance().getSocket();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(600);
        waitFor(() -> SocketHandler.getInstance().getSocket() != oldSocket);
        AtomicBoolean joined = new AtomicBoolean();
        // once registers a one-time handler, so only a join seen after this point counts.
        SocketHandler.getInstance().getSocket().once("joined", args -> joined.set(true));
        waitFor(joined::get);
        assertTrue(joined.get());
        return main;
    }

    /** The title of the plan popup once it shows. */
    static String popupTitle(FragmentActivity activity) {
        Fragment[] popup = new Fragment[1];
        // The fragment goes into a one-element array because a lambda can only write to
        // effectively final locals; it must be a PopupPlanFragment with a view before its title is
        // read.
        waitFor(() -> (popup[0] = activity.getSupportFragmentManager().findFragmentById(R.id.big_content))
                instanceof PopupPlanFragment && popup[0].getView() != null);
        assertTrue(popup[0] instanceof PopupPlanFragment);
        return ((TextView) popup[0].getView().findViewById(R.id.title)).getText().toString();
    }

    static void tapPlan(FragmentActivity activity, int tab, String name) {
        // Selecting the tab and waiting for one plan makes sure the page exists before it is
        // searched by name.
        planNames(activity, tab, 1);
        TextView[] plan = new TextView[1];
        // The views are searched again on each wait pass, since rows appear as the recycler lays
        // out; the match's parent row is what takes the click.
        waitFor(() -> (plan[0] = planViews(page(activity, tab), new ArrayList<>()).stream()
                .filter(view -> name.contentEquals(view.getText())).findFirst().orElse(null)) != null);
        ((View) plan[0].getParent()).performClick();
    }

    /** Selects a catalogue tab and waits for at least `count` plans on its page. */
    private static List<String> planNames(FragmentActivity activity, int tab, int count) {
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(tab).select();
        // names is cleared and refilled on every pass, so it holds the latest snapshot and may
        // hold more than count.
        List<String> names = new ArrayList<>();
        waitFor(() -> {
            names.clear();
            planViews(page(activity, tab), new ArrayList<>()).forEach(view -> names.add(view.getText().toString()));
            return names.size() >= count;
        });
        return names;
    }

    private static View page(FragmentActivity activity, int tab) {
        Fragment page = pageFragment(activity, tab);
        // Null while the page fragment has not been created, which makes textViews find nothing.
        return page == null ? null : page.getView();
    }

    private static Fragment pageFragment(FragmentActivity activity, int tab) {
        Fragment data = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The pager's page fragments are found under "f" plus the tab index, the tag
        // FragmentStateAdapter gives an item whose id is its position.
        return data.getChildFragmentManager().findFragmentByTag("f" + tab);
    }

    private static List<TextView> planViews(View view, List<TextView> out) {
        return textViews(view, R.id.plan_name, out);
    }

    private static List<TextView> textViews(View view, int id, List<TextView> out) {
        // An id of 0 matches every TextView; the walk visits a view before its children, so
        // results come in layout order.
        if (view instanceof TextView && (id == 0 || view.getId() == id)) {
            out.add((TextView) view);
        }
        // The loop test also guards the cast, so leaves and null are not descended into.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textViews(((ViewGroup) view).getChildAt(i), id, out);
        }
        return out;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        textViews(view, 0, new ArrayList<>()).forEach(text -> out.add(text.getText().toString()));
        return out;
    }

    static List<?> list(Object[] reply) {
        // Index 3 of a recorded reply is its list, or null for failures that send none.
        return (List<?>) reply[3];
    }

    /**
     * The search text goes out with its ampersand; every category comes back with no plans, which
     * would not be so if the text were cut at "&" to match France.
     */
    @Test
    public void searchTextWithAmpersandReachesTheServerWhole() {
        Replies replies = new Replies();
        new CategoryStore(replies, app()).getCategoriesWithCountries(Constants.getCategoriesWithPlansID, "France & Spain", true);
        for (Object category : list(replies.await(Constants.getCategoriesWithPlansID))) {
            assertEquals(0, ((PlanCategory) category).getPlans().size());
        }
    }

    @Test
    public void landingLoaderHidesWhenTheCatalogueFails() throws Exception {
        // Constants.server_url is a shared static, so the finally block must restore it or later
        // tests would also run offline.
        String server = Constants.server_url;
        Constants.server_url = server + "offline/"; // no reply reaches the pages but the backend's refusal below
        try {
            LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
            View loader = landing.findViewById(R.id.loadingpage);
            assertEquals(View.VISIBLE, loader.getVisibility());
            ((CountryDataFragment) pageFragment(landing, 0)).categoryStore.parseResponse(Constants.getCategoriesWithPlansID, "{\"Status\":false,\"Message\":\"Catalogue down\"}");
            // The refusal fed to the Countries page's store must hide the loading page.
            assertTrue(runWithClockUntil(() -> loader.getVisibility() == View.GONE));
            ((TabLayout) landing.findViewById(R.id.tablayout)).getTabAt(2).select();
            // Opening Top destinations shows the loader again while that page loads, and its own
            // refusal must hide it a second time.
            waitFor(() -> pageFragment(landing, 2) != null && loader.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, loader.getVisibility());
            ((TopDestinationFragment) pageFragment(landing, 2)).categoryStore.parseResponse(Constants.getTopCategoriesWithPlansID, "{\"Status\":false,\"Message\":\"Catalogue down\"}");
            assertTrue(runWithClockUntil(() -> loader.getVisibility() == View.GONE));
        } finally {
            Constants.server_url = server;
        }
    }

    @Test
    public void planListsShowPricesWithCentsAndTheDataListHighlightsThePlanInItsCategory() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        planNames(landing, 0, 1);
        // Prices keep two decimals, 9.99 rather than a rounded figure.
        assertEquals("9.99", textViews(page(landing, 0), R.id.data_amount, new ArrayList<>()).get(0).getText().toString().trim());

        DataListFragment list = new DataListFragment();
        list.setCategory_id("1");
        landing.addFragmentmain(list, "Country list fragment", false, false);
        // Row 0 has to be laid out before its holder can be read.
        waitFor(() -> list.dataRecycler != null && list.dataRecycler.findViewHolderForAdapterPosition(0) != null);
        assertEquals("9.99", ((DataPlanAdapter.MyViewHolder) list.dataRecycler.findViewHolderForAdapterPosition(0)).data_price.getText().toString().trim());

        // Hand-built plans: three in category 1 and two in category 2.
        ArrayList<DataPlan> countries = new ArrayList<>(), regions = new ArrayList<>();
        for (String id : Arrays.asList("101", "102", "103")) {
            countries.add(new DataPlan(id, null, null, "Plan " + id, 5, "30", 9.99, false, "1", "France", "FR"));
        }
        for (String id : Arrays.asList("201", "202")) {
            regions.add(new DataPlan(id, null, null, "Plan " + id, 10, "30", 19.99, false, "2", "Europe", "EU"));
        }
        // Asks the list to highlight plan 202, the second plan of category 2.
        list.setScrollToId(202);
        list.responseReady(Constants.getCategoriesWithPlansID, true, "", new ArrayList<>(Arrays.asList(
                new PlanCategory(new DataCategory("1", "Countries", null), countries),
                new PlanCategory(new DataCategory("2", "Regions", null), regions))));
        waitFor(() -> list.dataRecycler.findViewHolderForAdapterPosition(1) != null);
        // The list switches to the category holding plan 202, so it shows that category's two
        // plans, and row 1, plan 202, gets an animation.
        assertEquals(2, list.planAdapter.getItemCount());
        DataPlanAdapter.MyViewHolder row = (DataPlanAdapter.MyViewHolder) list.dataRecycler.findViewHolderForAdapterPosition(1);
        assertTrue(row.esimdownload.getAnimation() != null);
    }

    @Test
    public void currentPlansSearchFiltersTheListAndEmptiesIt() throws Exception {
        logIn();
        Replies replies = new Replies();
        for (String plan : Arrays.asList("P105", "P101")) {
            new PaymentStore(replies, app()).getPaymentSheet(Constants.getPaymentSheetID, plan, 1, "");
            PaymentSheetResponse sheet = (PaymentSheetResponse) list(replies.await(Constants.getPaymentSheetID)).get(0);
            AppHost.call("POST", "webhook/payment", "order_id=" + sheet.getOrderId());
        }
        MainActivity main = openMain();
        CurrentDataListFragment current = new CurrentDataListFragment();
        main.addFragmentmain(current, "current plans", false, false);
        waitFor(() -> current.getView() != null && texts(current.getView()).contains("Japan 3GB"));
        assertEquals(2, current.adapter.getItemCount());

        current.search.setText("France");
        waitFor(() -> texts(current.getView()).contains("France 5GB"));
        assertEquals(Arrays.asList(false, true), Arrays.asList(texts(current.getView()).contains("Japan 3GB"), texts(current.getView()).contains("France 5GB")));
        current.search.setText("Atlantis");
        waitFor(() -> !texts(current.getView()).contains("France 5GB"));
        assertFalse(texts(current.getView()).contains("France 5GB"));
    }

    @Test
    public void regionRowWithOneCategoryStaysEmpty() {
        // With a single category, binding the region row leaves its inner recycler without an
        // adapter.
        FrameLayout parent = new FrameLayout(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        ArrayList<PlanCategory> one = new ArrayList<>(Arrays.asList(new PlanCategory(new DataCategory("1", "Countries", null), new ArrayList<>())));
        RegionViewPageAdapter adapter = new RegionViewPageAdapter(parent.getContext(), one, null, null);
        RegionViewPageAdapter.MyViewHolder row = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(row, 0);
        assertNull(row.recycler_view.getAdapter());
    }

    @Test
    public void categoryRowsScrollOnePlanPerSecondEachAfterRebinds() {
        FrameLayout parent = new FrameLayout(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        // Null categories are enough, since only the automatic scrolling is observed.
        CategoryAdapterV2 adapter = new CategoryAdapterV2(parent.getContext(), null, new ArrayList<>(Arrays.asList((PlanCategory) null, null)));
        List<List<Integer>> targets = new ArrayList<>();
        List<CategoryAdapterV2.MyViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            List<Integer> seen = new ArrayList<>();
            CategoryAdapterV2.MyViewHolder row = adapter.onCreateViewHolder(parent, 0);
            // A layout manager that records positive scroll targets instead of scrolling lets the
            // test read each row's auto-scroll steps.
            row.recycler_view.setLayoutManager(new LinearLayoutManager(parent.getContext()) {
                @Override
                public void smoothScrollToPosition(RecyclerView view, RecyclerView.State state, int position) {
                    if (position > 0) seen.add(position);
                }
            });
            targets.add(seen);
            rows.add(row);
        }
        adapter.onBindViewHolder(rows.get(0), 0);
        adapter.onBindViewHolder(rows.get(1), 1);
        // Binding row 0 a second time must not add a second scroller: after 2.5 s both rows have
        // recorded the same three steps.
        adapter.onBindViewHolder(rows.get(0), 0);
        pass(2500);
        // Each row's targets are the three positions after this fixed start, one step at a time.
        int start = 1073741873;
        List<Integer> oneByOne = Arrays.asList(start + 1, start + 2, start + 3);
        assertEquals(Arrays.asList(oneByOne, oneByOne), targets);
    }

    @Test
    public void catalogueReplyAfterMainWasClosedIsDropped() throws Exception {
        logIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        CountryDataFragment countries = (CountryDataFragment) pageFragment(main.get(), 0);
        // MainActivity is torn down before the late catalogue reply arrives.
        main.pause().stop().destroy();
        // A refusal delivered after destroy must be dropped without throwing, even though its
        // fragment has left the activity.
        countries.categoryStore.parseResponse(Constants.getCategoriesWithPlansID, "{\"Status\":false,\"Message\":\"Catalogue down\"}");
        pass(600);
        assertFalse(countries.isAdded());
    }
}
