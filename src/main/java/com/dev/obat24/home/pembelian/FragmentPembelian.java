/*
 * Shows the user's purchase transactions as a paged list. The host MenuActivity fetches the data
 * and the fragment only displays it. Refresh, retry, first load and end-of-scroll all ask that
 * activity to loadMoreTransaction: true when starting over, false for the next page. Results come
 * back through addTransactionList, which appends them and switches between four sibling layouts.
 * setActivity must run before the view is created, because no request is ever made while activity
 * is null. The external transactionReachEnd flag stops further page requests.
 */
package com.dev.obat24.home.pembelian;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.EndlessScrollListener;
import com.dev.obat24.transaction.Transaction;
import com.dev.obat24.transaction.list.TransactionListRecyclerAdapter;

import java.util.ArrayList;

public class FragmentPembelian extends BaseFragment {

    /**
     * Host that performs every load request and is the context for the adapter and layout manager.
     * While it is null, no transaction request is made and addTransactionList ignores results.
     */
    MenuActivity activity;

    public void setActivity(MenuActivity activity) {
        this.activity = activity;
    }

    /**
     * defaultLayout, reloadLayout, noResultLayout and mainLayout are siblings. Every state change
     * in this class makes exactly one of them visible and hides the other three.
     */
    RelativeLayout defaultLayout;
    FrameLayout mainLayout;
    public View reloadLayout;
    View loadMoreProgress, noResultLayout;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeContainer;

    TransactionListRecyclerAdapter adapter;
    public LinearLayoutManager linearLayoutManager;
    public ArrayList<Transaction> transactionList;
    /**
     * Set from outside. While true, scrolling requests no more pages, and addTransactionList
     * hides the load-more progress.
     */
    public boolean transactionReachEnd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_pembelian, container, false);

        DebugUtils.getInstance().v("onCreate: FragmentPembelian");

        /// root
        defaultLayout = (RelativeLayout) view.findViewById(R.id.home_fragment_pembelian_default);
        reloadLayout = view.findViewById(R.id.home_fragment_pembelian_reload);
        noResultLayout = view.findViewById(R.id.home_fragment_pembelian_no_result_layout);
        mainLayout = (FrameLayout) view.findViewById(R.id.home_fragment_pembelian_main);

        /// main
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.home_fragment_pembelian_swipe);
        recyclerView = (RecyclerView) view.findViewById(R.id.home_fragment_pembelian_recycler);

        /// load more
        loadMoreProgress = view.findViewById(R.id.home_fragment_pembelian_load_more);

        /// swipe refresh
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh requests the list from the start. The spinner is only stopped in
                // addTransactionList when the list is non-empty.
                if (activity != null)
                    activity.loadMoreTransaction(true);
            }
        });

        // This list and adapter are replaced by new ones in createRecycler, called from
        // onActivityCreated. The recycler is only ever given the later pair.
        transactionList = new ArrayList<>();
        adapter = new TransactionListRecyclerAdapter(activity, transactionList);
        linearLayoutManager = new LinearLayoutManager(activity);

        /// reload
        reloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry goes back to the default layout before asking again for the first page.
                AppUtils.getInstance().setVisibility(defaultLayout, View.VISIBLE);
                AppUtils.getInstance().setVisibility(reloadLayout, View.GONE);
                AppUtils.getInstance().setVisibility(noResultLayout, View.GONE);
                AppUtils.getInstance().setVisibility(mainLayout, View.GONE);
                if (activity != null)
                    activity.loadMoreTransaction(true);
            }
        });

        // The first page is requested as soon as the view exists, provided setActivity was called
        // earlier.
        if (activity != null)
            activity.loadMoreTransaction(true);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView.setHasFixedSize(false);
        // linearLayoutManager was created in onCreateView, so this step depends on onCreateView
        // having run first.
        recyclerView.setLayoutManager(linearLayoutManager);

        createRecycler();
    }

    public void createRecycler() {
        transactionList = new ArrayList<>();
        adapter = new TransactionListRecyclerAdapter(activity, transactionList);

        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
            // Clearing first keeps a single endless-scroll listener attached, even if
            // createRecycler is called more than once.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // The page and count arguments are not used. The request passes false, where
                    // refresh, retry and first load pass true.
                    if (!transactionReachEnd) { /// still can call api
                        if (activity != null)
                            activity.loadMoreTransaction(false);
                    }
                }
            });
        }
    }

    /**
     * returnTransactionList must not be null, since ArrayList.addAll throws on null. Results
     * arriving after the activity is finishing are dropped.
     */
    public void addTransactionList(ArrayList<Transaction> returnTransactionList) {
        if (activity != null && !activity.isFinishing()) {
            // transactionList is null only before onCreateView has created it.
            if (transactionList == null) {
                showReloadLayout();
            } else {
                transactionList.addAll(returnTransactionList);
                // The size is checked after appending, so the no-result layout appears only when
                // no transaction has been loaded at all. An empty later page leaves the list as it
                // is.
                if (transactionList.size() <= 0) {
                    AppUtils.getInstance().setVisibility(defaultLayout, View.GONE);
                    AppUtils.getInstance().setVisibility(reloadLayout, View.GONE);
                    AppUtils.getInstance().setVisibility(noResultLayout, View.VISIBLE);
                    AppUtils.getInstance().setVisibility(mainLayout, View.GONE);
                } else {
                    int itemCount = returnTransactionList.size();
                    // The new items sit at the end. With 10 items already shown and 5 returned,
                    // the size is 15, so the insertion starts at 15 - 5 = 10 with count 5.
                    adapter.notifyItemRangeInserted(transactionList.size() - itemCount, itemCount);

                    AppUtils.getInstance().setVisibility(defaultLayout, View.GONE);
                    AppUtils.getInstance().setVisibility(reloadLayout, View.GONE);
                    AppUtils.getInstance().setVisibility(noResultLayout, View.GONE);
                    AppUtils.getInstance().setVisibility(mainLayout, View.VISIBLE);

                    if (loadMoreProgress != null && transactionReachEnd)
                        loadMoreProgress.setVisibility(View.GONE);

                    // Stops the pull-to-refresh spinner once data is shown. This runs only in the
                    // non-empty branch.
                    if (swipeContainer != null && swipeContainer.isRefreshing())
                        swipeContainer.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Shows the retry layout. Tapping it returns to the default layout and requests the first page
     * again.
     */
    public void showReloadLayout() {
        AppUtils.getInstance().setVisibility(defaultLayout, View.GONE);
        AppUtils.getInstance().setVisibility(reloadLayout, View.VISIBLE);
        AppUtils.getInstance().setVisibility(noResultLayout, View.GONE);
        AppUtils.getInstance().setVisibility(mainLayout, View.GONE);
    }
}
