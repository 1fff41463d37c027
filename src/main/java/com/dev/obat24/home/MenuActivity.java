/*
 * Hosts the main menu: it builds up to four tab fragments, acts on launch extras such as a message
 * dialog, a deep link, a transaction detail or login notices, and feeds the home, purchase-history
 * and account tabs from API calls. Each call is named by an integer key, and the base activity
 * hands that key back into getCall, doOnApiCallSuccess, doOnApiCallFail and doOnApiCallFinish.
 * Home-page responses are stored in callResult and pushed into fragmentBeranda by applyCallResult
 * only once that fragment is added; callResultApplied stops a repeat, and onResume reapplies
 * whatever is still pending. The banner call starts the first home-data call, and its finish
 * chains the highlight, second highlight and info-sehat calls in that order.
 */
package com.dev.obat24.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.BaseListRecyclerObject;
import com.dev.obat24.cart.CartActivity;
import com.dev.obat24.home.beranda.Banner;
import com.dev.obat24.home.beranda.FragmentBeranda;
import com.dev.obat24.home.layanan.FragmentLayanan;
import com.dev.obat24.home.notifikasi.pesan.PesanActivity;
import com.dev.obat24.home.pembelian.FragmentPembelian;
import com.dev.obat24.home.pengaturan.FragmentPengaturan;
import com.dev.obat24.home.video.Video;
import com.dev.obat24.k24klikpoint.home.K24KlikPointHomeActivity;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.product.search.ProductSearchActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.LinkUtil;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.tools.RedirectHelper;
import com.dev.obat24.tools.ViewPagerAdapter;
import com.dev.obat24.transaction.Transaction;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Relies on the inherited initApiCall, setCallRequiredField and setCallNeedFailAlert helpers to
 * start the keyed calls that the overrides below build and answer.
 */
public class MenuActivity extends ApiSupportedActivity{
    /**
     * Extra names read in onCreate and setupTabs: FROM_SPLASH leads to doValidateVersion,
     * DEEP_LINK_URI is redirected only when no message extra is accepted, and SHOW_HISTORY (read
     * in setupTabs) opens the second tab for a logged-in user.
     */
    public static final String INDICATOR_EXTRA_FROM_SPLASH = "INDICATOR_EXTRA_FROM_SPLASH";
    public static final String INDICATOR_EXTRA_DEEP_LINK_URI = "INDICATOR_EXTRA_DEEP_LINK_URI";
    public static final String INDICATOR_EXTRA_SHOW_HISTORY = "INDICATOR_EXTRA_SHOW_HISTORY";
    /**
     * SHOW_MESSAGE makes onCreate show a dialog; LINK, ACTIVITY_NAME and ACTIVITY_PASS_ID then
     * pick its buttons, with LINK checked before ACTIVITY_NAME.
     */
    public static final String INDICATOR_EXTRA_SHOW_MESSAGE = "INDICATOR_EXTRA_SHOW_MESSAGE";
    public static final String INDICATOR_EXTRA_SHOW_MESSAGE_LINK = "INDICATOR_EXTRA_SHOW_MESSAGE_LINK";
    public static final String INDICATOR_EXTRA_ACTIVITY_NAME = "INDICATOR_EXTRA_ACTIVITY_NAME";
    public static final String INDICATOR_EXTRA_ACTIVITY_PASS_ID = "INDICATOR_EXTRA_ACTIVITY_PASS_ID";

    /**
     * Call keys passed to initApiCall and matched in getCall and the doOnApiCall callbacks; each
     * must differ from the others and from INDICATOR_CALL_PROCESS_ALL so the SparseArray slots in
     * callResult stay separate.
     */
    private static final int INDICATOR_CALL_BANNER = 1;
    private static final int INDICATOR_CALL_HISTORI_PEMBELIAN = 2;
    private static final int INDICATOR_CALL_POST_RATING = 3;
    private static final int INDICATOR_CALL_NOTIFICATION_BADGE = 4;
    private static final int INDICATOR_CALL_SAVE_FIREBASE_TOKEN = 5;
    private static final int INDICATOR_CALL_LOAD_MORE = 6;
    /**
     * A request code for startActivityForResult rather than a call key, even though it shares the
     * numbering; onActivityResult matches it.
     */
    public static final int INDICATOR_INTENT_TRANSACTION_DETAIL = 7;
    private static final int INDICATOR_CALL_LOAD_RECENT = 8;
    private static final int INDICATOR_CALL_HIGHLIGHT = 9;
    private static final int INDICATOR_CALL_HIGHLIGHT2 = 11;
    private static final int INDICATOR_CALL_INFO_SEHAT = 13;
    // applies every pending call result at once
    private static final int INDICATOR_CALL_PROCESS_ALL = 9999;
    public static final String INDICATOR_EXTRA_TO_K24KLIKPOINT = "INDICATOR_EXTRA_TO_K24KLIKPOINT";

    /**
     * onCreate accepts the Boolean TO_TRANSACTION_DETAIL extra only together with the ORDER_CODE
     * string, which is forwarded as the transaction code.
     */
    public static final String INDICATOR_EXTRA_TO_TRANSACTION_DETAIL_ORDER_CODE = "INDICATOR_EXTRA_TO_TRANSACTION_DETAIL_ORDER_CODE";
    public static final String INDICATOR_EXTRA_TO_TRANSACTION_DETAIL = "INDICATOR_EXTRA_TO_TRANSACTION_DETAIL";
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Logged-in account read in onCreate; onResume compares it with the database to spot a switch,
     * and getCall re-reads it for the history, token and home-data calls.
     */
    Account account;
    /**
     * Custom view of the account tab, picked out by title in setupTabs; setCountNotification draws
     * the notification badge on it.
     */
    RelativeLayout tabAkunSaya;
    /**
     * Created in setupTabs; fragmentPembelian stays null when nobody is logged in, and its uses
     * outside the history call callbacks check for that.
     */
    FragmentBeranda fragmentBeranda;
    FragmentPembelian fragmentPembelian;
    FragmentLayanan fragmentLayanan;
    FragmentPengaturan fragmentPengaturan;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public String getTag() {
        return "MenuActivity";
    }

    /**
     * Page of purchase history last asked for or received; it starts at 0, a refresh sets it to 1,
     * and the history success handler overwrites it with the page the response answered.
     */
    int pembelianPage = 0;

    /**
     * firebaseToken is the token the device holds now, and localFirebaseToken is the one stored
     * after the last successful save; loadMoreTransaction compares the two to decide whether to
     * save again.
     */
    String firebaseToken = null;
    String localFirebaseToken = null;
    /**
     * Seen-product ids taken from the database for the recent-products call; getCall sends "" in
     * place of null.
     */
    String lastSeenIdList = null;

    /**
     * Set in onCreateOptionsMenu, so it is still null in any onResume that runs before the options
     * menu exists.
     */
    MenuItem menuItemCart;

    /**
     * Latest JSON body per home-page key (banner, home data, both highlights, info-sehat). It is
     * kept so that a response arriving before fragmentBeranda is added can still be applied later.
     */
    SparseArray<JsonObject> callResult = new SparseArray<>();
    /**
     * Marks results already pushed into the fragment, and a missing key reads as false. Only the
     * banner and home-data keys are ever marked, and a new response for either deletes its mark so
     * it is applied again.
     */
    SparseBooleanArray callResultApplied = new SparseBooleanArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_activity);
        // Sets the default font for Calligraphy; attachBaseContext wraps the context so inflated
        // views use this config.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/gotham-regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );


        //mencari firebase token
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Can be null when no instance ID token has been issued yet; loadMoreTransaction only
        // sends a non-null one.
        firebaseToken = FirebaseInstanceId.getInstance().getToken();
        localFirebaseToken = getDbHelper().getConfigParam("firebase_token");
        //--------- Analytics MoEngage -----------
        PayloadBuilder properties =  new PayloadBuilder();
        // The same "version" attribute goes to both MoEHelper and Firebase Analytics as the
        // home-screen event.
        properties.putAttrString("version", AppUtils.getInstance().getVersionNow(this));
        MoEHelper.getInstance(this)
                .trackEvent("Beranda", properties.build());

        //--------- Analytics firebase -----------
        Bundle bundle = new Bundle();
        bundle.putString("version", AppUtils.getInstance().getVersionNow(this));
        mFirebaseAnalytics.logEvent("beranda", bundle);

        String env = LinkUtil.getInstance().getMode();
        // LinkUtil's mode picks the topic: "production" subscribes to the first name and any other
        // mode to the second; a null mode would throw here.
        FirebaseMessaging.getInstance().subscribeToTopic(env.equals("production") ? "k24klik" : "k24klikTest");
        DebugUtils.getInstance().v("onCreate: MenuActivity");

        // The message dialog outranks the deep link, so when the message extra is accepted the
        // deep-link extra is ignored.
        if(getIntentExtra(getIntent(), INDICATOR_EXTRA_SHOW_MESSAGE, String.class)){
            AlertDialog.Builder mDialog = new AlertDialog.Builder(act()).setMessage(getIntent().getStringExtra(INDICATOR_EXTRA_SHOW_MESSAGE));
            // With a link extra the dialog gets the lihat button, which redirects through
            // RedirectHelper, plus a tutup button that just closes. Without a link, the
            // activity-name branch below decides.
            if(getIntentExtra(getIntent(), INDICATOR_EXTRA_SHOW_MESSAGE_LINK, String.class)){
                mDialog.setPositiveButton(getResources().getString(R.string.lihat), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new RedirectHelper(act())
                                .setUri(getIntent().getStringExtra(INDICATOR_EXTRA_SHOW_MESSAGE_LINK))
                                .redirectHandled();
                    }
                });
                mDialog.setNegativeButton(getResources().getString(R.string.tutup), null);
            }else if(getIntentExtra(getIntent(), INDICATOR_EXTRA_ACTIVITY_NAME, String.class)){
                // An activity name of "pesan" opens PesanActivity, and "product" with a pass id
                // opens ProductDetailActivity. Any other non-empty name, or "product" without an
                // id, leaves the dialog with no button; a null or empty name gets a plain OK.
                String activityName = getIntent().getStringExtra(INDICATOR_EXTRA_ACTIVITY_NAME);
                if(activityName!=null && !activityName.isEmpty()) {
                    if (activityName.equals("pesan")) {
                        mDialog.setPositiveButton(getResources().getString(R.string.lihat), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(act(), PesanActivity.class);
                                startActivity(intent);
                            }
                        });
                    } else if (activityName.equals("product") && getIntentExtra(getIntent(), INDICATOR_EXTRA_ACTIVITY_PASS_ID, String.class)) {
                        // Copied into a final local so the click listener can pass it as the
                        // product id.
                        final String activityPassId = getIntent().getStringExtra(INDICATOR_EXTRA_ACTIVITY_PASS_ID);
                        mDialog.setPositiveButton(getResources().getString(R.string.lihat), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(act(), ProductDetailActivity.class);
                                intent.putExtra("INDICATOR_EXTRA_PRODUCT_ID", activityPassId);
                                startActivity(intent);
                            }
                        });
                    }
                } else{
                    mDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                }
            }else{
                mDialog.setPositiveButton(getResources().getString(R.string.ok), null);
            }
            AlertDialog dialog = mDialog.create();
            // The title feature has to be requested before show(), so the dialog opens without a
            // title bar.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            // Runs after the dialog is shown and passes true to
            // AppUtils.disablePopupForThisSession.
            AppUtils.getInstance().disablePopupForThisSession(true);
        }else if(getIntentExtra(getIntent(), INDICATOR_EXTRA_DEEP_LINK_URI, String.class)){
            new RedirectHelper(this)
                    .setUri(Uri.parse(getIntent().getStringExtra(INDICATOR_EXTRA_DEEP_LINK_URI)))
                    .redirectHandled();
        }

        // Read before setupTabs, which uses it to decide whether the history tab is built at all.
        account = getDbHelper().getLoggedinAccount();
        if(getIntentExtra("EXTRA_MAIN_NEW_LOGIN", Boolean.class)){
            if(account != null){
                // Greets by full name unless it is blank after trimming, so a full name of "  "
                // falls back to the username in place of the "[username]" placeholder.
                String username = !account.getFullName().trim().isEmpty() ? account.getFullName() : account.getUsername();
                Toast.makeText(this, getString(R.string.login_success).replace("[username]", username), Toast.LENGTH_SHORT).show();

            }
            // initApp runs for every new login extra, even when no account could be read.
            AppUtils.getInstance().initApp(this);
        }

        if(getIntentExtra(INDICATOR_EXTRA_TO_TRANSACTION_DETAIL, Boolean.class)
                && getIntentExtra(INDICATOR_EXTRA_TO_TRANSACTION_DETAIL_ORDER_CODE, String.class)){
            Intent intent = new Intent(act(), TransactionDetailActivity.class);
            intent.putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", getIntent().getStringExtra(INDICATOR_EXTRA_TO_TRANSACTION_DETAIL_ORDER_CODE));
            // Started for a result so that onActivityResult can reload history page 1 when the
            // detail screen returns RESULT_OK.
            startActivityForResult(intent, INDICATOR_INTENT_TRANSACTION_DETAIL);
        }else if(getIntentExtra(INDICATOR_EXTRA_TO_K24KLIKPOINT, Boolean.class)){
            startActivity(new Intent(act(), K24KlikPointHomeActivity.class));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.menu_activity_toolbar);
        tabLayout = (TabLayout) findViewById(R.id.menu_activity_tabs);
        viewPager = (ViewPager) findViewById(R.id.menu_activity_viewpager);

        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        // setupTabs needs account and the three views found above; getBanner then starts the
        // home-page call chain.
        setupTabs();
        getBanner();

        // Only launches that carry the FROM_SPLASH extra validate the app version.
        if(getIntentExtra(INDICATOR_EXTRA_FROM_SPLASH, Boolean.class)){
            doValidateVersion();
        }

        // Two independent login notices; both can show if both extras are accepted.
        if(getIntentExtra("EXTRA_MAIN_NEW_LOGIN_VERIFY_FAILED", Boolean.class)){
            final MessageHelper messageHelper = new MessageHelper(this);
            messageHelper.setTitle("Pesan")
                    .setMessage("Verifikasi no telepon belum berhasil. Anda dapat mencoba kembali di halaman profil")
                    .show();
        }

        if(getIntentExtra("EXTRA_MAIN_VERIFICATION_NOT_SENT", Boolean.class)){
            final MessageHelper messageHelper = new MessageHelper(this);
            messageHelper.setTitle("Pesan")
                    .setMessage("Mohon maaf, Verifikasi no telepon belum berhasil. Pastikan no telepon yang Anda masukkan sudah benar. Tapi tenang saja, Anda masih bisa melakukan pemesanan di K24Klik")
                    .show();
        }


    }


    
    /**
     * Logs the named event with an empty parameter bundle. It does nothing when called before
     * onCreate has set mFirebaseAnalytics.
     */
    public void callFirebaseEvent(String name){
        if(mFirebaseAnalytics!=null){
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent(name, bundle);
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so fonts from its config are applied to inflated
        // text views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * untuk memperbaharui account secara realtime
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Restart rule: going from no account to a logged-in one, or to an account with another
        // ID, finishes and relaunches with the same intent so the tabs are rebuilt. The return
        // skips the rest of onResume for the finishing instance. Logging out (account set, none in
        // the database) does not restart.
        Account accountRealTime = getDbHelper().getLoggedinAccount();
        if((account == null && accountRealTime != null) ||
                (account != null && accountRealTime != null && account.getID() != accountRealTime.getID())){
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        }

        AppUtils.getInstance().addTrackingPage(act(), "Home");

        // menuItemCart may be null here until the menu has been created, when onCreateOptionsMenu
        // repeats this call.
        setBadgeCount(this, menuItemCart);

        if(tabAkunSaya!=null){
            setCountNotification(tabAkunSaya);
        }

        // Recently seen products are refreshed only when a non-empty seen-id list and a user id
        // both exist; otherwise the section is hidden.
        if(fragmentBeranda!=null){
            lastSeenIdList = getDbHelper().getProductSeenId();
            if(lastSeenIdList!=null && !lastSeenIdList.equals("") && getDbHelper().getUserId()!=null) {
                initApiCall(INDICATOR_CALL_LOAD_RECENT);
            } else {
                if(fragmentBeranda!=null){
                    fragmentBeranda.hideProductLastSeen();
                }
            }
        }

        if(fragmentBeranda!=null){
            // Refetches the banner when the fragment's slider is missing or has no adapter yet.
            if(fragmentBeranda.sliderViewPager == null || fragmentBeranda.sliderViewPager.getAdapter() == null){
                getBanner();
            }
        }

        if(fragmentPengaturan!=null && fragmentPengaturan.userAdapter  != null){
            fragmentPengaturan.userAdapter.setCountNotification();
            fragmentPengaturan.userAdapter.setCountK24klikPoint();
        }

        // The badge call needs a logged-in account, because getCall reads account.getID() for it,
        // and somewhere to show the count.
        if(account != null && (tabAkunSaya != null || (fragmentPengaturan != null && fragmentPengaturan.userAdapter != null))) {
            initApiCall(INDICATOR_CALL_NOTIFICATION_BADGE);
        }
        // History reloads from page 1 when the tab shows its reload layout after a failure, or
        // when it still holds no transactions.
        if(account != null && fragmentPembelian != null  && fragmentPembelian.reloadLayout != null
                && fragmentPembelian.transactionList != null && (fragmentPembelian.reloadLayout.getVisibility() == View.VISIBLE || fragmentPembelian.transactionList.size() == 0)) {
            loadMoreTransaction(true);
        }
        // The config-driven visibility is synced first; then PROCESS_ALL pushes every stored
        // home-page result that is not yet marked applied.
        onResumeOrCallInitDone();
        applyCallResult(INDICATOR_CALL_PROCESS_ALL);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Kept so onResume can refresh the cart badge later.
        menuItemCart = menu.findItem(R.id.menu_main_cart);
        setBadgeCount(this, menuItemCart);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_main_search:
                ProductSearchActivity.Factory.launch(this);
                break;
            case R.id.menu_main_cart:
                Intent intent = new Intent(this, CartActivity.class);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Value holder that pairs a tab's title, icon drawable resource and fragment, used while
     * setupTabs builds the adapter and the custom tab views.
     */
    class Tab{
        private String title;
        private int image;
        private Fragment fragment;

        public Tab(String title, int image, Fragment f){
            this.title = title;
            this.image = image;
            this.fragment = f;
        }

        public String getTitle(){
            return title;
        }
        public int getImage(){
            return image;
        }
        public Fragment getFragment(){ return fragment; }
    }

    private void setupTabs() {
        ViewPagerAdapter adapter;
        // Tab order is home, history (only when logged in), services, then account, so index 1 is
        // the history tab only for a logged-in user; the SHOW_HISTORY check and the page listener
        // rely on this.
        List<Tab> tabs = new ArrayList<>();
        fragmentBeranda = new FragmentBeranda();
        // Gives the fragment a reference back to this activity.
        fragmentBeranda.setActivity(this);
        fragmentLayanan = new FragmentLayanan();
        tabs.add(new Tab(getString(R.string.home_tab_beranda), R.drawable.home_tab_beranda, fragmentBeranda));
        if(account != null){
            fragmentPembelian = new FragmentPembelian();
            fragmentPembelian.setActivity(this);
            tabs.add(new Tab(getString(R.string.home_tab_riwayat_pembelian), R.drawable.home_tab_pembelian, fragmentPembelian));
        }
        tabs.add(new Tab(getString(R.string.home_tab_layanan), R.drawable.home_tab_layanan, fragmentLayanan));
        fragmentPengaturan = new FragmentPengaturan();
        tabs.add(new Tab(getString(R.string.home_tab_akun_saya), R.drawable.home_tab_akun_saya, fragmentPengaturan));

        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        List<RelativeLayout> tabViews = new ArrayList<>();
        for(int i=0; i<tabs.size(); i++){
            adapter.addFragment(tabs.get(i).getFragment(), tabs.get(i).getTitle());

            RelativeLayout tabView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.menu_tab, null);

            ImageView tabImage = (ImageView) tabView.findViewById(R.id.menu_tab_image);
            tabImage.setImageResource(tabs.get(i).getImage());

            TextView tabText = (TextView) tabView.findViewById(R.id.menu_tab_text);
            tabText.setText(tabs.get(i).getTitle());

            // The account tab is recognised by its title, so that string must differ from the
            // other tab titles.
            if(tabs.get(i).getTitle().equals(getString(R.string.home_tab_akun_saya))){
                tabAkunSaya = tabView;
                setCountNotification(tabView);
            }

            tabViews.add(tabView);
        }

        adapter.notifyDataSetChanged();

        viewPager.setAdapter(null);
        viewPager.setAdapter(adapter);
        // A limit of 10 exceeds the four tabs at most, so every tab fragment is kept alive while
        // the activity lives and the callbacks can reach their views.
        viewPager.setOffscreenPageLimit(10);
        // setupWithViewPager recreates the tab strip from the adapter, so the custom views must be
        // attached after it, or they would be replaced.
        tabLayout.setupWithViewPager(viewPager);

        for(int i=0; i<tabs.size(); i++){
            tabLayout.getTabAt(i).setCustomView(tabViews.get(i));
        }

        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tabIndicatorColor));
        // Marks the first tab's custom view as selected to match the page shown first.
        tabLayout.getTabAt(0).getCustomView().setSelected(true);

        if(getIntentExtra(INDICATOR_EXTRA_SHOW_HISTORY, Boolean.class) && account != null && tabLayout != null &&  tabLayout.getTabAt(1) != null){
            tabLayout.getTabAt(1).select();
        }


        // Only a logged-in user has a history page, so only then is the listener added. Selecting
        // page 1 reloads page 1 when the list's first fully visible item is position 0; an empty
        // list reports -1 (no position) and is not reloaded here.
        if(account != null){
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int i) {
                    if(i == 1 && fragmentPembelian != null  && fragmentPembelian.linearLayoutManager != null
                            && fragmentPembelian.linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        loadMoreTransaction(true);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }
        onResumeOrCallInitDone();
    }

    /**
     * Passes "data" to setCallRequiredField and turns off the fail alert for the banner call; its
     * success also starts the first home-data call.
     */
    public void getBanner(){
        setCallRequiredField(INDICATOR_CALL_BANNER, "data");
        setCallNeedFailAlert(INDICATOR_CALL_BANNER, false);
        initApiCall(INDICATOR_CALL_BANNER);
    }

    /**
     * fetch riwayat pembelian
     */
    public void loadMoreTransaction(boolean refresh) {
        // Syncs the token as well: a save call starts when a current token exists and either none
        // is stored or the stored one differs. Equal tokens, or a null current token, skip it.
        if(localFirebaseToken != null && firebaseToken != null){
            if(!localFirebaseToken.equals(firebaseToken)) {
                initApiCall(INDICATOR_CALL_SAVE_FIREBASE_TOKEN);
            }
        }else if(firebaseToken != null){
            initApiCall(INDICATOR_CALL_SAVE_FIREBASE_TOKEN);
        }

        // A refresh restarts at page 1; otherwise the next page is asked for, for example 3 after
        // page 2. The success handler then sets pembelianPage to the page actually answered.
        pembelianPage = refresh ? 1 : pembelianPage + 1;
        setCallRequiredField(INDICATOR_CALL_HISTORI_PEMBELIAN, "data");
        setCallNeedFailAlert(INDICATOR_CALL_HISTORI_PEMBELIAN, false);
        initApiCall(INDICATOR_CALL_HISTORI_PEMBELIAN);
    }

    public void postRating(){
        // Only a logged-in user posts a rating, because getCall reads account.getID() for this
        // key.
        if(account != null) {
            initApiCall(INDICATOR_CALL_POST_RATING);
        }
    }

    public void setCountNotification(RelativeLayout tabView){
        String countText;
        // Badge text is "99+" when the all counter alone is above 99. Otherwise it is the sum of
        // the all and penawaran counters, so 5 and 3 give "8", and a sum of 0 hides the badge.
        if(getDbHelper().getNotifAll() > 99){
            countText = "99+";
        }else{
            countText = String.valueOf(getDbHelper().getNotifAll() + getDbHelper().getNotifPenawaran());
        }
        if(!countText.equals("0")){
            tabView.findViewById(R.id.menu_tab_badge_container).setVisibility(View.VISIBLE);
            TextView countBadge = (TextView) tabView.findViewById(R.id.menu_tab_badge_text);
            countBadge.setText(countText);
        }else {
            tabView.findViewById(R.id.menu_tab_badge_container).setVisibility(View.GONE);
        }
    }

    public void refreshLoadMore(){

        // Starts the home-data call directly, without the banner; its finish runs the highlight,
        // second highlight and info-sehat chain again.
        initApiCall(INDICATOR_CALL_LOAD_MORE);
    }




    @Override
    protected Call<JsonObject> getCall(int key){
        // Maps each key to its Retrofit call; unknown keys, and the history and token keys when
        // nobody is logged in, fall back to super.getCall.
        Call<JsonObject> call;

        if(key == INDICATOR_CALL_BANNER){
            call = getApiService().getBanner();
        }else if(key == INDICATOR_CALL_HISTORI_PEMBELIAN){
            // Re-reads the account because the user may have changed since onCreate; the current
            // pembelianPage decides which page is requested.
            account = getDbHelper().getLoggedinAccount();
            if(account != null)
                call = getApiService().getPembelian(account.getID(), pembelianPage, 1);
            else
                call = super.getCall(key);
        }else if(key == INDICATOR_CALL_POST_RATING) {
            // Uses the cached account with no null check here; postRating and onResume start these
            // two keys only when account is non-null.
            call = getApiService().postRating(String.valueOf(account.getID()), getString(R.string.source_android));
        }else if(key == INDICATOR_CALL_NOTIFICATION_BADGE) {
            call = getApiService().getNotificationBadge(String.valueOf(account.getID()));
        }else if(key == INDICATOR_CALL_SAVE_FIREBASE_TOKEN) {
            account = getDbHelper().getLoggedinAccount();
            if(account != null)
                call = getApiService().saveFirebaseToken(String.valueOf(account.getID()), firebaseToken);
            else
                call = super.getCall(key);
        }else if(key == INDICATOR_CALL_LOAD_MORE) {
            account = getDbHelper().getLoggedinAccount();
            // A logged-in user gets the per-user home data and anyone else the general home data,
            // both handled by the same success branch.
            if(account != null)
                call = getApiService().homePageDataUser(account.getID());
            else
                call =  getApiService().homePageData();
        }else if(key == INDICATOR_CALL_LOAD_RECENT){
            // A null lastSeenIdList is sent as an empty string.
            call = getApiService().recentProduct(getDbHelper().getUserId(), 0, (lastSeenIdList == null) ? "" : lastSeenIdList);
        }else if(key == INDICATOR_CALL_HIGHLIGHT){
            call = getApiService().getHighlights();
        }else if(key == INDICATOR_CALL_HIGHLIGHT2){
            call = getApiService().getHighlights2();
        }else if(key == INDICATOR_CALL_INFO_SEHAT){
            call = getApiService().getInfoSehat(1);
        }else{
            call = super.getCall(key);
        }

        return call;
    }

    @Override
    protected void doOnApiCallFinish(int key) {
        super.doOnApiCallFinish(key);
        // Chains the secondary home-page calls: home data, then highlight, then second highlight,
        // then info-sehat, each started only after the previous one is reported finished.
        if(key==INDICATOR_CALL_LOAD_MORE) {
            initApiCall(INDICATOR_CALL_HIGHLIGHT);
        }else if(key==INDICATOR_CALL_HIGHLIGHT){
            initApiCall(INDICATOR_CALL_HIGHLIGHT2);
        }else if(key==INDICATOR_CALL_HIGHLIGHT2){
            initApiCall(INDICATOR_CALL_INFO_SEHAT);
        }
    }
    @Override
    protected void doOnApiCallFail(int key, String message) {
        // History failure shows the reload layout, also when the server refuses with its own
        // message (its alert is off, so the loading layout would stay). Load-more failure stops
        // the refresh spinner. Both still fall through to super.
        if(key == INDICATOR_CALL_HISTORI_PEMBELIAN) {
            fragmentPembelian.showReloadLayout();
        }else if(key == INDICATOR_CALL_LOAD_MORE && fragmentBeranda != null){
            fragmentBeranda.hideSwipeRefreshLayout();
        }else if(key == INDICATOR_CALL_HIGHLIGHT
                || key == INDICATOR_CALL_HIGHLIGHT2
                || key == INDICATOR_CALL_INFO_SEHAT){
            // Failures of the three chained calls return before super, so the base failure
            // handling is skipped for them and the home page keeps what it already showed.
            return;
        }
        super.doOnApiCallFail(key, message);
    }

    @Override
    protected void doOnApiCallSuccess(int key, Response<JsonObject> response) {
        final JsonObject jsonRes = response.body();
        if (key == INDICATOR_CALL_BANNER) {
            // Stored first with its applied mark cleared, so a fragment that is not added yet
            // still gets the banner on the next onResume.
            callResult.put(INDICATOR_CALL_BANNER, jsonRes);
            callResultApplied.delete(INDICATOR_CALL_BANNER);
            if(fragmentBeranda != null && fragmentBeranda.isAdded()){
                applyCallResult(INDICATOR_CALL_BANNER);
            }


            // Home data starts from here only while no home-data result is stored, so later banner
            // reloads, such as those from onResume, do not refetch it.
            if(callResult.get(INDICATOR_CALL_LOAD_MORE) == null){
                if(fragmentBeranda != null) {
                    fragmentBeranda.showLoading();
                }
                initApiCall(INDICATOR_CALL_LOAD_MORE);
            }
        } else if (key == INDICATOR_CALL_HISTORI_PEMBELIAN) {
            // "data" is parsed as a JSON array of transactions.
            ArrayList<Transaction> list = AppUtils.getInstance().gsonFormatter().fromJson(jsonRes.get("data"), new TypeToken<ArrayList<Transaction>>() {}.getType());
            // A page shorter than HISTORY_PEMBELIAN_PERPAGE is treated as the last one. With a
            // page size of 10, for example, a page of 7 marks the end, and an empty page does too;
            // a full page (page 1 again after a refresh) lets scrolling ask for the next one.
            fragmentPembelian.transactionReachEnd = list.size() < AppUtils.HISTORY_PEMBELIAN_PERPAGE;

            // Judged by the page this answer was asked for: a late page 1 must not be appended, and
            // the next scroll asks for the page after it.
            pembelianPage = Integer.parseInt(response.raw().request().url().queryParameter("page"));
            if(pembelianPage == 1){
                // Page 1 calls createRecycler before adding the list, so a refreshed first page
                // starts a new recycler instead of being appended.
                fragmentPembelian.createRecycler();
            }

            fragmentPembelian.addTransactionList(list);

        }else if(key == INDICATOR_CALL_NOTIFICATION_BADGE) {
            // Missing counters default to 0 before storing: {"total_message":{"all":3}} stores 3
            // for notif_all and 0 for the other three. Without total_message nothing is stored,
            // but the badges are still redrawn from the database.
            JsonObject jsonResult = AppUtils.getInstance().gsonFormatter().fromJson(jsonRes, JsonObject.class);
            if(jsonResult.has("total_message")){
                JsonObject obj = jsonResult.get("total_message").getAsJsonObject();

                int notifCountAll = obj.has("all")?obj.get("all").getAsInt():0;
                int notifCountUpdatePesanan = obj.has("update_pesanan")?obj.get("update_pesanan").getAsInt():0;
                int notifCountK24klikPoint = obj.has("k24klik_point")?obj.get("k24klik_point").getAsInt():0;
                int notifCountDirectMessage = obj.has("direct_messages")?obj.get("direct_messages").getAsInt():0;
                getDbHelper().setNotif("notif_all", notifCountAll);
                getDbHelper().setNotif("notif_update_pesanan", notifCountUpdatePesanan);
                getDbHelper().setNotif("notif_k24klik_point", notifCountK24klikPoint);
                getDbHelper().setNotif("notif_direct_messages", notifCountDirectMessage);
            }


            if(tabAkunSaya != null)
                setCountNotification(tabAkunSaya);
            if(fragmentPengaturan != null  && fragmentPengaturan.userAdapter  != null){
                fragmentPengaturan.userAdapter.setCountNotification();
                fragmentPengaturan.userAdapter.setCountK24klikPoint();
            }

            DebugUtils.getInstance().v("onApiCallSuccessNotificationBadge: "+jsonResult);

        }else if(key == INDICATOR_CALL_SAVE_FIREBASE_TOKEN) {
            // The token is stored only after the server accepted it, so a failed save is retried
            // by the next loadMoreTransaction.
            getDbHelper().setConfigParam("firebase_token", firebaseToken);
            DebugUtils.getInstance().v("Firebase Token Succesfully Saved");
        }else if(key == INDICATOR_CALL_LOAD_MORE) {
            // Stored with its mark cleared; when the fragment is not added, the result waits in
            // callResult and applyCallResult applies it on the next onResume.
            callResult.put(INDICATOR_CALL_LOAD_MORE, jsonRes);
            callResultApplied.delete(INDICATOR_CALL_LOAD_MORE);
            if(fragmentBeranda != null && fragmentBeranda.isAdded()){
                fragmentBeranda.hideSwipeRefreshLayout();
                fragmentBeranda.hideLoading();
                applyCallResult(INDICATOR_CALL_LOAD_MORE);
            }
        }else if(key == INDICATOR_CALL_LOAD_RECENT) {
            // fragmentBeranda is used unchecked because LOAD_RECENT is started only where
            // fragmentBeranda was found non-null.
            List<Product> products = AppUtils.getInstance().gsonFormatter().fromJson(jsonRes.get("data"), new TypeToken<List<Product>>() {}.getType());
            if(products.size() > 0){
                fragmentBeranda.showProductLastSeen();
                fragmentBeranda.setProductLastSeen(products);
            } else{
                fragmentBeranda.hideProductLastSeen();
            }

        }else if(key == INDICATOR_CALL_HIGHLIGHT) {
            // Highlight results are stored without touching callResultApplied, because these keys
            // are never marked applied; each PROCESS_ALL sets and displays them again.
            callResult.put(INDICATOR_CALL_HIGHLIGHT, jsonRes);
            if(fragmentBeranda != null && fragmentBeranda.isAdded()){
                applyCallResult(INDICATOR_CALL_HIGHLIGHT);
            }

        }else if(key == INDICATOR_CALL_HIGHLIGHT2) {
            callResult.put(INDICATOR_CALL_HIGHLIGHT2, jsonRes);
            if(fragmentBeranda != null && fragmentBeranda.isAdded()){
                applyCallResult(INDICATOR_CALL_HIGHLIGHT2);
            }

        }else if(key == INDICATOR_CALL_INFO_SEHAT) {
            callResult.put(INDICATOR_CALL_INFO_SEHAT, jsonRes);
            if(fragmentBeranda != null && fragmentBeranda.isAdded()){
                applyCallResult(INDICATOR_CALL_INFO_SEHAT);
            }
        }
        else{
            // Keys not handled here go to the base class.
            super.doOnApiCallSuccess(key, response);
        }
    }

    @Override
    public void onApiCallInitDone() {
        super.onApiCallInitDone();

        // The base init finishing can bring new config values, so the tabs are synced again here.
        onResumeOrCallInitDone();
    }

    /**
     * Shared by onResume, setupTabs, onApiCallInitDone and the home and service tabs once their
     * views exist. Config flags may change after init, so
     * the home and service tabs are re-synced each time; a flag other than "1", or a missing one,
     * hides the section.
     */
    public void onResumeOrCallInitDone(){
        if(fragmentBeranda != null){
            // The key joins a fixed prefix with today's date in yyyy-MM-dd form, so "DONE" hides
            // the daily point button only on the day it was written; on a new day a different key
            // is read and the button shows again.
            final String dailyPointState = getDbHelper().getConfigParam("CONFIG_KEY_" + AppUtils.getInstance().getCurrentDateTime("yyyy-MM-dd"));
            if(dailyPointState != null && dailyPointState.equals("DONE")){
                fragmentBeranda.hideDailyPointButton();
            } else{
                fragmentBeranda.showDailyPointButton();
            }
            // Highlights are redisplayed on every sync when their helpers exist.
            if(fragmentBeranda.highlightHelper != null) {
                fragmentBeranda.highlightHelper.displayData();
            }
            if(fragmentBeranda.highlight2Helper != null) {
                fragmentBeranda.highlight2Helper.displayData();
            }
            if(getDbHelper().getConfigParam("INAPP_MEDICALL_ACTIVE", "").equals("1")){
                LayoutUtils.getInstance().setVisibility(fragmentBeranda.medicallLayout, true);
            } else{
                LayoutUtils.getInstance().setVisibility(fragmentBeranda.medicallLayout, false);
            }
            if(getDbHelper().getConfigParam("RESEP_ACTIVE", "").equals("1")){
                LayoutUtils.getInstance().setVisibility(fragmentBeranda.resepContainer, true);
            } else{
                LayoutUtils.getInstance().setVisibility(fragmentBeranda.resepContainer, false);
            }
        }
        if(fragmentLayanan != null){
            // Each optional service item is inserted once at a fixed index, guarded by its flag on
            // the fragment, and is not removed if the config later changes. Insertions run in this
            // order, so with all three active the items land at 2, 3 and 4. A skipped item does
            // not shift the later ones, and list.add throws IndexOutOfBoundsException when the
            // index exceeds the list size.
            if(getDbHelper().getConfigParam("INAPP_MEDICALL_ACTIVE", "").equals("1") && fragmentLayanan.layanan != null && fragmentLayanan.recyclerViewAdapter !=null && !fragmentLayanan.medicallHasBeenAdded){
                fragmentLayanan.layanan.add(2, new BaseListRecyclerObject(R.drawable.medicall_icon, "Medi-call", "TAG_LAYANAN_MEDICALL"));
                fragmentLayanan.recyclerViewAdapter.notifyDataSetChanged();
                fragmentLayanan.medicallHasBeenAdded = true;
            }
            if(getDbHelper().getConfigParam("DISABLE_REQUEST", "").equals("1") && fragmentLayanan.layanan != null  && fragmentLayanan.recyclerViewAdapter !=null && !fragmentLayanan.disabledRequestHasBeenAdded){
                fragmentLayanan.layanan.add(3, new BaseListRecyclerObject(R.drawable.layanan_permintaan_produk_50dp, "Permintaan Produk", "TAG_LAYANAN_PREORDER"));
                fragmentLayanan.recyclerViewAdapter.notifyDataSetChanged();
                fragmentLayanan.disabledRequestHasBeenAdded = true;
            }
            if(getDbHelper().getConfigParam("INAPP_FSOFT_ACTIVE", "").equals("1") && fragmentLayanan.layanan != null && fragmentLayanan.recyclerViewAdapter !=null && !fragmentLayanan.fSoftHasBeenAdded){
                fragmentLayanan.layanan.add(4, new BaseListRecyclerObject(R.drawable.ic_fsoft, "FSoft", "TAG_LAYANAN_FSOFT"));
                fragmentLayanan.recyclerViewAdapter.notifyDataSetChanged();
                fragmentLayanan.fSoftHasBeenAdded = true;
            }
        }
    }

    /**
     * Pushes one stored result, or all of them for PROCESS_ALL, into fragmentBeranda. Each block
     * needs a stored body, no applied mark and an added fragment; otherwise the result stays
     * stored for a later pass.
     */
    private void applyCallResult(int key){
        if(key == INDICATOR_CALL_BANNER
                || key == INDICATOR_CALL_PROCESS_ALL) {
            if(callResult.get(INDICATOR_CALL_BANNER) != null && !callResultApplied.get(INDICATOR_CALL_BANNER) && fragmentBeranda != null && fragmentBeranda.isAdded()){
                // "data" is parsed as a list of banners.
                List<Banner> list = AppUtils.getInstance().gsonFormatter().fromJson(callResult.get(INDICATOR_CALL_BANNER).get("data"), new TypeToken<List<Banner>>() {}.getType());
                fragmentBeranda.setBanner(list);
                callResultApplied.put(INDICATOR_CALL_BANNER, true);
            }
        }


        if(key == INDICATOR_CALL_LOAD_MORE
                || key == INDICATOR_CALL_PROCESS_ALL){
            if(callResult.get(INDICATOR_CALL_LOAD_MORE) != null && !callResultApplied.get(INDICATOR_CALL_LOAD_MORE) && fragmentBeranda != null && fragmentBeranda.isAdded()){
                fragmentBeranda.hideSwipeRefreshLayout();
                fragmentBeranda.hideLoading();
                // The stored body is narrowed to its "data" object, which must hold the promo and
                // video_sehat arrays, a popular_search string and balance_point.
                // inapp_biller_active is optional, and when it is absent the biller section keeps
                // its current visibility.
                JsonObject objData = AppUtils.getInstance().gsonFormatter().fromJson(callResult.get(INDICATOR_CALL_LOAD_MORE), JsonObject.class);
                objData = objData.get("data").getAsJsonObject();
                if(objData.has("inapp_biller_active")){
                    if (objData.get("inapp_biller_active").getAsBoolean()) {
                        fragmentBeranda.showBiller();
                    } else {
                        fragmentBeranda.hideBiller();
                    }
                }


                Type listType = new TypeToken<Collection<Product>>() {}.getType();
                List<Product> products = AppUtils.getInstance().gsonFormatter().fromJson(objData.get("promo").getAsJsonArray(), listType);
                if (products.size() > 0) {
                    fragmentBeranda.showProductPromo();
                    fragmentBeranda.setProductPromo(products);
                } else {
                    fragmentBeranda.hideProductPromo();
                }

                String popularSearchRaw = objData.get("popular_search").getAsString();
                // popular_search is split on commas, so "a,b" gives two terms and an empty string
                // gives one empty term.
                String [] popularSearch = popularSearchRaw.split(",");
                fragmentBeranda.setPopularSearch(popularSearch);
                // Each applied home-data result also refreshes recently seen products, using the
                // same rule as onResume.
                lastSeenIdList = getDbHelper().getProductSeenId();
                if(lastSeenIdList!=null && !lastSeenIdList.equals("") && getDbHelper().getUserId()!=null) {
                    initApiCall(INDICATOR_CALL_LOAD_RECENT);
                } else {
                    fragmentBeranda.hideProductLastSeen();
                }


                Type videoListType = new TypeToken<Collection<Video>>() {}.getType();
                List<Video> videos = AppUtils.getInstance().gsonFormatter().fromJson(objData.get("video_sehat").getAsJsonArray(), videoListType);
                if(videos.size() > 0) {
                    fragmentBeranda.showVideos();
                    fragmentBeranda.setVideos(videos);
                } else{
                    fragmentBeranda.hideVideos();
                }


                String point = objData.get("balance_point").getAsString();
                fragmentBeranda.setPoint(point);

                // The mark is set only after every section has been filled from this result.
                callResultApplied.put(INDICATOR_CALL_LOAD_MORE, true);
            }
        }

        if(key == INDICATOR_CALL_HIGHLIGHT
                || key == INDICATOR_CALL_PROCESS_ALL) {
            // The highlight blocks also need their helper object on the fragment; without one, the
            // data stays stored for a later pass.
            if(callResult.get(INDICATOR_CALL_HIGHLIGHT) != null && !callResultApplied.get(INDICATOR_CALL_HIGHLIGHT) && fragmentBeranda != null && fragmentBeranda.isAdded()
                    && fragmentBeranda.highlightHelper != null){
                fragmentBeranda.highlightHelper.setData(callResult.get(INDICATOR_CALL_HIGHLIGHT));
                fragmentBeranda.highlightHelper.displayData();
            }
        }
        if(key == INDICATOR_CALL_HIGHLIGHT2
                || key == INDICATOR_CALL_PROCESS_ALL) {
            if(callResult.get(INDICATOR_CALL_HIGHLIGHT2) != null && !callResultApplied.get(INDICATOR_CALL_HIGHLIGHT2) && fragmentBeranda != null && fragmentBeranda.isAdded()
                    && fragmentBeranda.highlight2Helper != null){
                fragmentBeranda.highlight2Helper.setData(callResult.get(INDICATOR_CALL_HIGHLIGHT2));
                fragmentBeranda.highlight2Helper.displayData();
            }
        }

        if(key == INDICATOR_CALL_INFO_SEHAT
                || key == INDICATOR_CALL_PROCESS_ALL) {
            if(callResult.get(INDICATOR_CALL_INFO_SEHAT) != null && !callResultApplied.get(INDICATOR_CALL_INFO_SEHAT) && fragmentBeranda != null && fragmentBeranda.isAdded()){
                // initInfoSehat receives the whole stored body. With no applied mark for this key,
                // it runs again on every PROCESS_ALL while a result is stored.
                fragmentBeranda.initInfoSehat(callResult.get(INDICATOR_CALL_INFO_SEHAT));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for FragmentLayanan's overlay-permission request calls back into
        // fragmentLayanan whatever the result code is.
        if (requestCode == FragmentLayanan.INDICATOR_INTENT_PERMISSION_OVERLAY) {
            fragmentLayanan.initZopimChat();
        }else if(requestCode == INDICATOR_INTENT_TRANSACTION_DETAIL){
            // Only a RESULT_OK return, with a history tab present, reloads history from page 1.
            if(resultCode == Activity.RESULT_OK && fragmentPembelian != null){
                loadMoreTransaction(true);
            }
        }
    }

    public static class Factory{
        /**
         * Starts the activity with no extras, so none of the extra-driven branches in onCreate or
         * setupTabs apply.
         */
        public static void launch(Context context){
            Intent intent = new Intent(context, MenuActivity.class);
            context.startActivity(intent);
        }
    }
}
