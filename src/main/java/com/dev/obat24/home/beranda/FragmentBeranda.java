/*
 * Drives a home screen that inflates its layout, wires shortcut buttons and a category grid to
 * other activities, and exposes setters the host activity calls once data has been fetched:
 * banners, promo and recently seen products, popular searches, videos, health info and the point
 * balance. View fields stay null until onCreateView runs, so every public setter checks its target
 * view first. Click handlers act only after setActivity has stored a live MenuActivity. Banner
 * auto-swipe runs on a java.util.Timer background thread that posts a Runnable to a Handler. A
 * touch on the pager or onDestroyView cancels it. After building the grid in onActivityCreated,
 * the fragment notifies MenuActivity so stored config can be applied to the bound views.
 */
package com.dev.obat24.home.beranda;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.register.RegisterActivity;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.biller.BillerMainActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.home.beranda.highlight.HighlightHelper;
import com.dev.obat24.home.infosehat.InfoSehat;
import com.dev.obat24.home.infosehat.InfoSehatActivity;
import com.dev.obat24.home.video.Video;
import com.dev.obat24.home.video.VideoActivity;
import com.dev.obat24.home.video.VideoRecyclerAdapter;
import com.dev.obat24.k24klikpoint.home.K24KlikPointHomeActivity;
import com.dev.obat24.medicall.MedicallFormActivity;
import com.dev.obat24.product.list.ProductListActivity;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.product.search.ProductSearchActivity;
import com.dev.obat24.resep.ResepActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.Tag;
import com.dev.obat24.tools.TagAdapter;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment whose views are filled in pieces by its host: onCreateView binds everything, and later
 * setter calls populate each section independently and in any order.
 */
public class FragmentBeranda extends BaseFragment {

    SwipeRefreshLayout swipeRefreshLayout;
    NestedScrollView scrollView;
    View sliderViewPagerPlaceholder;
    PageIndicatorView pageIndicatorView;

    /**
     * Public so the host can reach the banner pager directly; it holds no adapter until setBanner
     * receives a non-empty list.
     */
    public SliderViewPager sliderViewPager;
    RecyclerView recyclerView;
    View buttonDailypoint;
    TextView pointText;
    RelativeLayout poinlayout;
    AnimationDrawable dailypointAnimation;
    View layoutPadderBottom;
    /**
     * Logged-in account read once in onCreateView; null means a guest, which shows the voucher box
     * and hides the point box.
     */
    Account account;

    /**
     * Host activity used by every click handler and by initInfoSehat; while it is null, those
     * handlers do nothing.
     */
    MenuActivity activity;
    TextView searchButton;
    public View resepContainer;
    Button resepButton;
    public View medicallLayout;
    Button medicallButton;
    View billerLayout;
    Button billerButton;

    Button poinButton;
    TextView loadingText;
    ViewStub viewStub;
    LinearLayout productPromoContainer;
    RecyclerView productPromoRecycler;
    TextView allProductPromo;

    LinearLayout popularSearchContainer;
    RecyclerView popularSearchRecycler;

    RecyclerView infoSehatRecycler;
    View infoSehatContainer;
    View infoSehatViewAll;

    View videoContainer;
    RecyclerView videoRecycler;
    View videoViewAll;

    /**
     * Two independent highlight sections; each helper receives its context, container, header and
     * list views in onCreateView.
     */
    public HighlightHelper highlightHelper = new HighlightHelper(1);
    public HighlightHelper highlight2Helper = new HighlightHelper(2);

    RelativeLayout voucherContainer;
    Button voucherButton;
    TextView voucherText;

    /**
     * Must be called by the host before clicks can navigate, because each handler checks this
     * field for null and for isFinishing.
     */
    public void setActivity(MenuActivity activity) {
        this.activity = activity;
    }

    /**
     * Last value parsed by setPoint, kept as the raw number before it is abbreviated for display.
     */
    Double point;

    LinearLayout productLastSeenContainer;
    RecyclerView productLastSeenRecycler;
    TextView allLastSeen;

    /**
     * Scratch index written by the auto-swipe runnable; it holds the page the pager is being moved
     * to.
     */
    int sliderCurrentPage = 0;

    /**
     * Set when showDailyPointButton is called before the view exists, so onCreateView can replay
     * the call once the button is bound.
     */
    boolean showDailyPointButtonHandler = false;

    /**
     * Non-null while auto-swipe is scheduled; setBanner creates it only when it is null, and the
     * touch listener and onDestroyView null it.
     */
    Timer timerViewPagerAutoSwipe = null;
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * fragment; the Timer thread uses it to reach the pager without touching views itself.
     */
    Handler handlerViewPagerAutoSwipe = new Handler();
    /**
     * Built once on the first setBanner that schedules a timer; onDestroyView removes any pending
     * post of it.
     */
    Runnable runnableViewPagerAutoSwipe = null;

    /**
     * Binds all views, chooses guest or member visibility, installs click handlers, inflates the
     * lazily loaded lower sections from the ViewStub and wires the highlight helpers; it returns
     * the inflated root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_beranda, container, false);

        DebugUtils.getInstance().v("onCreate: FragmentBeranda");
        swipeRefreshLayout = view.findViewById(R.id.home_fragment_beranda_swipe_refresh_layout);
        scrollView = view.findViewById(R.id.home_fragment_beranda_scrollview);
        sliderViewPagerPlaceholder = view.findViewById(R.id.home_fragment_beranda_viewpager_placeholder);
        sliderViewPager = view.findViewById(R.id.home_fragment_beranda_viewpager);
        recyclerView = view.findViewById(R.id.home_fragment_beranda_recycler);
        buttonDailypoint = view.findViewById(R.id.home_fragment_beranda_button_dailypoint);
        layoutPadderBottom = view.findViewById(R.id.home_fragment_beranda_layout_padder_bottom);
        poinlayout = view.findViewById(R.id.home_fragment_beranda_poin_container);
        poinButton = view.findViewById(R.id.poin_button);
        pointText = view.findViewById(R.id.home_fragment_beranda_poin_text);
        searchButton = view.findViewById(R.id.home_fragment_beranda_search);
        resepContainer = view.findViewById(R.id.home_fragment_beranda_resep_container);
        resepButton = view.findViewById(R.id.home_fragment_beranda_resep);
        medicallLayout = view.findViewById(R.id.home_fragment_beranda_medicall_container);
        medicallButton = view.findViewById(R.id.home_fragment_beranda_medicall);
        billerLayout = view.findViewById(R.id.home_fragment_beranda_biller_container);
        billerButton = view.findViewById(R.id.home_fragment_beranda_biller);
        loadingText = view.findViewById(R.id.home_fragment_beranda_loading_text);
        viewStub = view.findViewById(R.id.view_stub_items);
        pageIndicatorView = view.findViewById(R.id.pageIndicatorView);
        // Read through the base fragment's activity accessor, which is available here even when
        // setActivity has not yet been called.
        account = this.act().getDbHelper().getLoggedinAccount();

        // A guest has no points, so the point box is collapsed with GONE and takes no space.
        if (account == null) {
            poinlayout.setVisibility(View.GONE);
        } else {
            poinlayout.setVisibility(View.VISIBLE);
        }

        // The whole point box and its inner button lead to the same point home screen.
        poinlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    activity.startActivity(new Intent(activity, K24KlikPointHomeActivity.class));
                }
            }
        });

        poinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    activity.startActivity(new Intent(activity, K24KlikPointHomeActivity.class));
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    ProductSearchActivity.Factory.launch(activity);
                }
            }
        });

        // Logs an analytics event and a tracking event before opening the prescription upload
        // screen; the two are sent only when the activity check passes.
        resepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    activity.callFirebaseEvent("upload_resep");
                    AppUtils.getInstance().addTrackingEvent(activity, "Main Menu" ,getString(R.string.beranda_menu_upload_resep), "");
                    activity.startActivity(new Intent(activity, ResepActivity.class));
                }
            }
        });

        medicallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    activity.callFirebaseEvent("medicall");
                    activity.startActivity(new Intent(activity, MedicallFormActivity.class));
                }
            }
        });

        billerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    activity.callFirebaseEvent("biller");
                    activity.startActivity(new Intent(activity, BillerMainActivity.class));
                }
            }
        });

        // Replays a showDailyPointButton call that arrived before buttonDailypoint was bound;
        // without this, the early request would be lost.
        if (showDailyPointButtonHandler) {
            showDailyPointButton();
        }

        // ViewStub.inflate can run only once, so the lower sections are bound here, and the
        // setters for promo, last seen, search, info and video rely on these fields.
        View stubView = viewStub.inflate();

        productPromoContainer = stubView.findViewById(R.id.product_promo_container);
        productPromoRecycler = stubView.findViewById(R.id.product_promo_recycler);
        allProductPromo = stubView.findViewById(R.id.all_product_promo);
        popularSearchContainer = stubView.findViewById(R.id.popular_search_container);
        popularSearchRecycler = stubView.findViewById(R.id.popular_search_recycler);
        infoSehatContainer = stubView.findViewById(R.id.infoSehatContainer);
        infoSehatViewAll = stubView.findViewById(R.id.infoSehatViewAll);
        infoSehatRecycler = stubView.findViewById(R.id.infoSehatRecycler);
        productLastSeenContainer = stubView.findViewById(R.id.product_last_seen_container);
        productLastSeenRecycler = stubView.findViewById(R.id.product_last_seen_recycler);
        allLastSeen = stubView.findViewById(R.id.all_last_seen);
        videoContainer = stubView.findViewById(R.id.video_container);
        videoViewAll = stubView.findViewById(R.id.video_view_all);
        videoRecycler = stubView.findViewById(R.id.video_recycler);

        allProductPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, ProductListActivity.class);
                    // ProductListActivity reads these extras to choose the list type and its
                    // title.
                    intent.putExtra("INDICATOR_EXTRA_TYPE", "TYPE_PRODUCT_PROMO");
                    intent.putExtra("INDICATOR_EXTRA_SEARCH_QUERY", "Produk Promo");
                    activity.startActivity(intent);
                }
            }
        });

        infoSehatViewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    // Uses the fragment's own startActivity, unlike the other handlers, which call
                    // the activity's.
                    startActivity(new Intent(activity, InfoSehatActivity.class));
                }
            }
        });

        allLastSeen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, ProductListActivity.class);
                    intent.putExtra("INDICATOR_EXTRA_TYPE", "TYPE_PRODUCT_LAST_SEEN");
                    // Passes the stored ids of recently seen products so the list screen can show
                    // them in full.
                    intent.putExtra("INDICATOR_EXTRA_LIST_ID", activity.getDbHelper().getProductSeenId());
                    intent.putExtra("INDICATOR_EXTRA_SEARCH_QUERY", "Lihat Kembali");
                    activity.startActivity(intent);
                }
            }
        });

        videoViewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    startActivity(new Intent(activity, VideoActivity.class));
                }
            }
        });

        // With a live host activity, a pull reloads the data through it. Otherwise the app
        // restarts the menu activity in a fresh task with the back stack cleared, because the
        // fragment cannot refresh on its own.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (activity != null && !activity.isFinishing()) {
                    activity.refreshLoadMore();
                } else {
                    Intent intent = new Intent(act(), MenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    act().startActivity(intent);
                }
            }
        });

        // Both helpers need these views before the host sends highlight data; they are assigned
        // before the view is returned.
        highlightHelper.context = act();
        highlightHelper.container = view.findViewById(R.id.home_fragment_beranda_highlights);
        highlightHelper.textViewHeader = view.findViewById(R.id.home_fragment_beranda_highlights_label);
        highlightHelper.recyclerView = view.findViewById(R.id.home_fragment_beranda_highlights_recyclerview);

        highlight2Helper.context = act();
        highlight2Helper.container = view.findViewById(R.id.home_fragment_beranda_highlights2);
        highlight2Helper.textViewHeader = view.findViewById(R.id.home_fragment_beranda_highlights2_label);
        highlight2Helper.recyclerView = view.findViewById(R.id.home_fragment_beranda_highlights2_recyclerview);

        // Any touch on the pager stops auto-swipe permanently for this banner set. Only a later
        // setBanner call, which sees the nulled timer, schedules a new one.
        sliderViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (timerViewPagerAutoSwipe != null) {
                    timerViewPagerAutoSwipe.cancel();
                    timerViewPagerAutoSwipe.purge();
                    timerViewPagerAutoSwipe = null;
                }

                // Returns false so the pager still receives the event and the user's own swipe
                // works.
                return false;
            }
        });

        voucherContainer = view.findViewById(R.id.home_fragment_beranda_voucher_container);
        voucherButton = view.findViewById(R.id.voucher_button);
        voucherText = view.findViewById(R.id.voucher_text);
        // The amount is bolded through HTML markup, so only that part of the label appears in
        // bold.
        voucherText.setText(Html.fromHtml("Voucher " + "<b>" + "50 Ribu" + "</b>"));

        voucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    activity.startActivity(new Intent(activity, RegisterActivity.class));
                }
            }
        });

        // Hides the voucher box for logged-in users and shows it to guests, the reverse of the
        // point box.
        if (!(account == null)) {
            voucherContainer.setVisibility(View.GONE);
        } else {
            voucherContainer.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Builds the fixed category grid after the view exists; onCreateView and onViewCreated have
     * already run, so recyclerView and pointText are bound.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Eight entries in a four-column grid fill exactly two rows.
        List<Menu> items = new ArrayList<>();

        // Each category uses the standard listener with a "+"-joined keyword string as its query.
        // Changing a string changes what that shortcut searches for.
        items.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_susu))
                .setImage(R.drawable.ic_beranda_susu)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "susu"));
        items.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_demam))
                .setImage(R.drawable.ic_beranda_demam)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "demam+panas+paracetamol+ibuprofen+penurun panas+penurun demam"));
        items.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_batuk_pilek))
                .setImage(R.drawable.ic_beranda_batuk_pilek)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "batuk+pilek+batuk berdahak+batuk kering+ekspektoran+antitusiv+obat batuk+batuk pilek+OBH+flu+batuk flu+batuk anak+pilek anak+batuk pilek anak+bersin-bersin+hidung tersumbat+gejala flu+influenza"));
        items.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_suplemen))
                .setImage(R.drawable.ic_beranda_suplemen)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "vitamin B+Vitamin C+vitamin E+vitamin K+vitamin D+suplemen+multivitamin+mineral+kalsium+kesehatan+daya tahan tubuh+imun+vitamin+suplemen makanan+terapi penunjang+pertumbuhan+vitamin anak+suplemen anak"));
        items.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_degeneratif))
                .setImage(R.drawable.ic_beranda_degeneratif)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "degeneratif"));
        items.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_alat_kesehatan))
                .setImage(R.drawable.ic_beranda_alat_kesehatan)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "alkes+alat medis+alat kedokteran+alat laboratorium+alat tes+alat medis"));
        items.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_promo))
                .setImage(R.drawable.ic_beranda_promo)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "promo"));
        // The last cell opens the full menu screen instead of a search and skips the standard
        // tracking. It logs its own analytics event instead.
        items.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_lihat_semua))
                .setImage(R.drawable.ic_beranda_lihat_semua)
                .setClickListenerWithoutTracking(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity != null && !activity.isFinishing()) {
                            activity.callFirebaseEvent("semua_menu");
                            activity.startActivity(new Intent(activity, AllMenuActivity.class));
                        }
                    }
                }));

        // Shows zero until setPoint is called with the real balance.
        pointText.setText("0");

        MenuRecyclerAdapter menuRecyclerAdapter = new MenuRecyclerAdapter((AppCompatActivity) getActivity(), items);
        // The span count of 4 sets the grid layout: eight items give two rows of four.
        recyclerView.setLayoutManager(new GridLayoutManager(act(), 4));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(menuRecyclerAdapter);
        // The grid sits inside the NestedScrollView, so its own nested scrolling is turned off and
        // the outer view scrolls the whole page.
        recyclerView.setNestedScrollingEnabled(false);
        // The stored config reaches the views bound above, whether init answered before or after.
        if (getActivity() instanceof MenuActivity) ((MenuActivity) getActivity()).onResumeOrCallInitDone();
    }

    /**
     * Runs after onCreateView returns and before onActivityCreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the page at the top, in case a restored state or a focused child scrolled it
        // down.
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Does nothing when the fragment's activity is gone or finishing, when the list is empty, or
     * when the pager is not bound. An empty list keeps the placeholder visible.
     */
    public void setBanner(final List<Banner> bannerList) {
        if (act() == null || act().isFinishing()) {
            return;
        }

        if (bannerList.size() == 0 || sliderViewPager == null) {
            return;
        }

        // A new adapter is built on each call, with one slider fragment per banner in list order,
        // so a second call replaces every page.
        SliderPagerAdapter sliderPagerAdapter = new SliderPagerAdapter(getChildFragmentManager());
        for (Banner banner : bannerList) {
            sliderPagerAdapter.addFragment(FragmentBerandaSlider.newInstance(false, banner.getImage(), banner.getUrl()));
        }
        sliderViewPager.setAdapter(sliderPagerAdapter);

        // Keeps the dot indicator in step with the selected page; a null indicator view just skips
        // syncing.
        if (pageIndicatorView != null) {
            sliderViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    pageIndicatorView.setSelection(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        // The placeholder is swapped for the real pager only once there is at least one banner to
        // show.
        sliderViewPagerPlaceholder.setVisibility(View.GONE);

        sliderViewPager.setVisibility(View.VISIBLE);

        // Converts 40dp to pixels for the current screen; at a density of 2.0 this is 80px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        // A negative margin makes pages overlap by that amount, so the edges of the neighbouring
        // banners show beside the current one.
        sliderViewPager.setPageMargin(-px);

        // A new Timer is made only when none exists, so repeated setBanner calls never stack
        // timers. A touch on the pager nulls the timer, so the next setBanner call starts
        // auto-swipe again. The runnable is built once and then reused, and it reads the page
        // count from the pager's current adapter.
        if (timerViewPagerAutoSwipe == null) {
            if (runnableViewPagerAutoSwipe == null) {
                runnableViewPagerAutoSwipe = new Runnable() {
                    public void run() {
                        // Advances one page and wraps to the first page at the end. With three
                        // banners, item 2 becomes 3, and 3 >= 3 resets it to 0.
                        sliderCurrentPage = sliderViewPager.getCurrentItem() + 1;
                        // Reads the count from whichever adapter the pager has when the runnable
                        // runs, so a banner list replaced later is handled without rebuilding the
                        // runnable.
                        if (sliderCurrentPage >= sliderViewPager.getAdapter().getCount()) {
                            sliderCurrentPage = 0;
                        }

                        // Passes true so each automatic move uses the pager's smooth scrolling
                        // animation.
                        sliderViewPager.setCurrentItem(sliderCurrentPage, true);
                    }
                };
            }
            timerViewPagerAutoSwipe = new Timer();
            // The first move comes 6000 ms after scheduling and each later move every 3000 ms. The
            // TimerTask runs on the Timer's own thread, so it only posts to the handler.
            timerViewPagerAutoSwipe.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (handlerViewPagerAutoSwipe != null && runnableViewPagerAutoSwipe != null) {
                        handlerViewPagerAutoSwipe.post(runnableViewPagerAutoSwipe);
                    }
                }
            }, 6000L, 3000L);
        }

        // Gives every slider page the same timer reference, which is null when a touch has
        // cancelled auto-swipe and no new timer was made here.
        for (int i = 0; i < sliderPagerAdapter.getCount(); i++) {
            if (sliderPagerAdapter.getItem(i) instanceof FragmentBerandaSlider) {
                ((FragmentBerandaSlider) sliderPagerAdapter.getItem(i)).setTimer(timerViewPagerAutoSwipe);
            }
        }
    }

    /**
     * Ends the pull-to-refresh spinner; the host calls this when a reload started by onRefresh
     * finishes.
     */
    public void hideSwipeRefreshLayout() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The loading label and each section toggle below ignore calls made before onCreateView has
     * bound their view.
     */
    public void hideLoading() {
        if (loadingText != null) {
            loadingText.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        if (loadingText != null) {
            loadingText.setVisibility(View.VISIBLE);
        }
    }

    public void hideProductPromo() {
        if (productPromoContainer != null) {
            productPromoContainer.setVisibility(View.GONE);
        }
    }

    public void showProductPromo() {
        if (productPromoContainer != null) {
            productPromoContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideProductLastSeen() {
        if (productLastSeenContainer != null) {
            productLastSeenContainer.setVisibility(View.GONE);
        }
    }

    public void showProductLastSeen() {
        if (productLastSeenContainer != null) {
            productLastSeenContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the promo list with a horizontal list of the given products; each call installs a
     * new layout manager and adapter.
     */
    public void setProductPromo(List<Product> products) {
        if (productPromoRecycler != null) {
            productPromoRecycler.setLayoutManager(new LinearLayoutManager(act(), LinearLayoutManager.HORIZONTAL, false));
            productPromoRecycler.setHasFixedSize(false);
            productPromoRecycler.setNestedScrollingEnabled(true);
            productPromoRecycler.setAdapter(new PromoBerandaRecyclerAdapter(act(), products));
        }
    }

    /**
     * Builds one tag per keyword in array order; an empty array installs an empty list.
     */
    public void setPopularSearch(String[] keywords) {
        if (popularSearchRecycler != null) {
            List<Tag> list = new ArrayList<>();
            for (int i = 0; i <= keywords.length - 1; i++) {
                list.add(new Tag(keywords[i]));
            }

            TagAdapter tagAdapter = new TagAdapter(act(), list);
            popularSearchRecycler.setLayoutManager(new LinearLayoutManager(act(), LinearLayoutManager.HORIZONTAL, false));
            popularSearchRecycler.setAdapter(tagAdapter);
        }
    }

    /**
     * Formats the balance only while the host activity is live and the fragment is attached,
     * because getString needs an attached fragment. Otherwise the call is ignored.
     */
    public void setPoint(String value) {
        if (activity != null && isAdded() && !activity.isFinishing()) {
            // The value must parse as a double; Double.parseDouble throws NumberFormatException
            // for any other text.
            point = Double.parseDouble(value);

            String s = AppUtils.getInstance().standardNumberFormat(point);

            // The abbreviation is chosen by the length of the formatted text, not by the number
            // itself. A string of 3 or fewer characters is shown unchanged.
            if (s.length() > 3) {
                double k = 1000;
                String unit = getString(R.string.ribu).toLowerCase();
                // More than 9 characters divides by one billion and more than 6 by one million;
                // anything else of 4 to 6 characters divides by one thousand.
                if (s.length() > 9) {
                    k = 1000000000;
                    unit = getString(R.string.milyar).toLowerCase();
                } else if (s.length() > 6) {
                    k = 1000000;
                    unit = getString(R.string.juta).toLowerCase();
                }

                // Rounds down, so a value whose formatted form is 7 to 9 characters long, such as
                // 2,500,000, becomes floor(2.5) = 2 followed by the lowercased million unit
                // string.
                s = AppUtils.getInstance().standardNumberFormat(Math.floor(point / k)) + unit;
            }

            LayoutUtils.getInstance().setText(pointText, s);
        }
    }

    /**
     * Like setProductPromo, but for the recently seen list; the host shows or hides its container
     * separately.
     */
    public void setProductLastSeen(List<Product> products) {
        if (productLastSeenRecycler != null) {
            productLastSeenRecycler.setLayoutManager(new LinearLayoutManager(act(), LinearLayoutManager.HORIZONTAL, false));
            productLastSeenRecycler.setHasFixedSize(false);
            productLastSeenRecycler.setNestedScrollingEnabled(true);
            productLastSeenRecycler.setAdapter(new LastSeenBerandaRecyclerAdapter(act(), products));
        }
    }

    public void hideVideos() {
        if (videoContainer != null) {
            videoContainer.setVisibility(View.GONE);
        }
    }

    public void showVideos() {
        if (videoContainer != null) {
            videoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs a fresh horizontal video adapter; visibility is controlled by showVideos and
     * hideVideos.
     */
    public void setVideos(List<Video> videos) {
        if (videoRecycler != null) {
            videoRecycler.setLayoutManager(new LinearLayoutManager(act(), LinearLayoutManager.HORIZONTAL, false));
            videoRecycler.setHasFixedSize(false);
            videoRecycler.setNestedScrollingEnabled(true);
            videoRecycler.setAdapter(new VideoRecyclerAdapter(act(), videos));
        }
    }

    /**
     * Acts only when the response contains an "info_sehat" key and the recycler is bound. Without
     * the key, the section keeps whatever state it had.
     */
    public void initInfoSehat(JsonObject response) {
        if (infoSehatRecycler != null && response.has("info_sehat")) {
            // Gson with a TypeToken turns the JSON value into a typed list of items, so the value
            // is expected to be a JSON array of item objects.
            List<InfoSehat.Item> items = AppUtils.getInstance().gsonFormatter().fromJson(response.get("info_sehat"), new TypeToken<List<InfoSehat.Item>>() {
            }.getType());
            // Uses the activity field, not the base accessor, so setActivity must have been called
            // before this method.
            InfoSehat.Adapter adapter = new InfoSehat.Adapter(activity, items);
            adapter.setTag("home");

            infoSehatRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            infoSehatRecycler.setHasFixedSize(false);
            infoSehatRecycler.setNestedScrollingEnabled(true);
            infoSehatRecycler.setAdapter(adapter);

            // The section is made visible only after its adapter is set, and nothing in this
            // fragment hides it again.
            LayoutUtils.getInstance().setVisibility(infoSehatContainer, true);
        }
    }

    /**
     * Toggles the biller shortcut; the host decides whether that service is offered.
     */
    public void showBiller() {
        if (billerLayout != null) {
            billerLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideBiller() {
        if (billerLayout != null) {
            billerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the daily point animation, which exists only after showDailyPointButton has shown
     * the button.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dailypointAnimation != null) {
            dailypointAnimation.start();
        }
    }

    /**
     * Stops the animation before the base pause so it does not keep running while the fragment is
     * off screen.
     */
    @Override
    public void onPause() {
        if (dailypointAnimation != null) {
            dailypointAnimation.stop();
        }
        super.onPause();
    }

    /**
     * Cancels the timer so no more posts are queued, and removes any post already queued, so the
     * runnable never moves a pager whose view is gone. The timer is set to null so a later
     * setBanner call schedules a new one.
     */
    @Override
    public void onDestroyView() {
        if (timerViewPagerAutoSwipe != null) {
            timerViewPagerAutoSwipe.cancel();
            timerViewPagerAutoSwipe.purge();
            timerViewPagerAutoSwipe = null;
        }
        if (runnableViewPagerAutoSwipe != null) {
            handlerViewPagerAutoSwipe.removeCallbacks(runnableViewPagerAutoSwipe);
        }
        super.onDestroyView();
    }

    /**
     * Safe to call at any time: before the view exists it only records the request, and afterwards
     * it acts only when the button is still GONE.
     */
    public void showDailyPointButton() {
        if (buttonDailypoint == null) {
            showDailyPointButtonHandler = true;
        } else if (buttonDailypoint.getVisibility() == View.GONE) {
            buttonDailypoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(act(), K24KlikPointHomeActivity.class));
                }
            });

            LayoutUtils.getInstance().setVisibility(buttonDailypoint, true);
            // Shows the bottom spacer together with the floating button, which keeps space for it
            // at the end of the page.
            LayoutUtils.getInstance().setVisibility(layoutPadderBottom, true);

            // The button's background must be an AnimationDrawable; the cast throws
            // ClassCastException for any other drawable.
            dailypointAnimation = (AnimationDrawable) buttonDailypoint.getBackground();

            dailypointAnimation.start();
        }
    }

    /**
     * Hides the button and its spacer together so no empty padding remains at the bottom.
     */
    public void hideDailyPointButton() {
        LayoutUtils.getInstance().setVisibility(buttonDailypoint, false);
        LayoutUtils.getInstance().setVisibility(layoutPadderBottom, false);
    }
}
