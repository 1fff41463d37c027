/*
 * Shows the user's biller transaction history as a paged list with pull-to-refresh. It does not
 * fetch anything itself: loadData and loadMoreData ask the hosting BillerMainActivity to load a
 * page, and the activity pushes results back through setTransactionList, setReachEnd, the
 * no-result toggles and hideSwipeLoading. The page, end-of-list and loading flags are shared
 * between the scroll listeners and those callbacks. setActivity must be called before the view is
 * created, because onCreateView builds the adapter and triggers the first load through that
 * activity.
 */
package com.dev.obat24.biller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dev.obat24.R;

import java.util.ArrayList;
import java.util.List;

public class BillerFragmentHistory extends Fragment{
    /**
     * Set through setActivity rather than the constructor; it stays null until then, and
     * onCreateView dereferences it.
     */
    BillerMainActivity billerMainActivity;

    RecyclerView recycler;
    BillerTransactionAdapter adapter;
    FrameLayout mainLayout;
    SwipeRefreshLayout swipeLayout;
    LinearLayout noResultLayout;

    LinearLayoutManager linearLayoutManager;
    /**
     * Backs the adapter directly, so changing this list and calling notifyDataSetChanged is how
     * rows appear or disappear.
     */
    List<BillerTransaction> transactionList = new ArrayList<>();

    boolean isReachEnd = false;
    /**
     * The last page requested, starting at 1; loadMoreData raises it by one for each
     * scroll-triggered request.
     */
    int page = 1;
    /**
     * Set by loadMoreData and cleared only by hideSwipeLoading, so the activity must call
     * hideSwipeLoading after each page or scrolling never asks for more.
     */
    boolean isLoading = false;

    public BillerFragmentHistory(){}

    public void setActivity(BillerMainActivity act) {
        billerMainActivity = act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.biller_fragment_history, container, false);
        mainLayout = (FrameLayout)view.findViewById(R.id.biller_fragment_history_main_layout);
        noResultLayout = (LinearLayout)view.findViewById(R.id.biller_fragment_history_no_result_layout);
        recycler = (RecyclerView)view.findViewById(R.id.biller_fragment_history_recycler);
        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.biller_fragment_history_swipe);

        adapter = new BillerTransactionAdapter(billerMainActivity, transactionList);
        linearLayoutManager = new LinearLayoutManager(billerMainActivity);
        recycler.setHasFixedSize(false);
        recycler.setLayoutManager(linearLayoutManager);
        recycler.setAdapter(adapter);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pull-to-refresh is enabled only while the first item is fully visible or the
                // list is empty, so scrolling up inside the list does not start a refresh.
                swipeLayout.setEnabled(linearLayoutManager.findFirstCompletelyVisibleItemPosition()<=0);
            }
        });

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                // Requests the next page once the last item is fully visible. It does not fire
                // for an empty list or while a page is still loading.
                if ((!isReachEnd) && (!isLoading) && (transactionList.size() > 0) && (layoutManager!=null) && (layoutManager.findLastCompletelyVisibleItemPosition() == transactionList.size() -1)) {
                    loadMoreData(false);
                }
            }
        });

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        loadData();

        return view;
    }

    /**
     * Restarts from page 1. The list is cleared first because setTransactionList only appends, so
     * without the clear a refresh would duplicate rows.
     */
    public void loadData() {
        page = 1;
        isReachEnd = false;
        billerMainActivity.setPage(page);
        transactionList.clear();
        // The adapter is still null if this runs before onCreateView.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        billerMainActivity.loadHistory();
    }

    public void loadMoreData(boolean isReload) {
        // With isReload false, page 2 becomes 3. With isReload true, it goes back to 1 without
        // clearing the list.
        page = isReload ? 1 : page + 1;
        isLoading = true;
        billerMainActivity.loadMoreHistory(page);
    }

    /**
     * Appends the given page to the current rows; it never replaces them.
     */
    public void setTransactionList(List<BillerTransaction> transactions) {
        transactionList.addAll(transactions);
        recycler.getAdapter().notifyDataSetChanged();
    }

    public void setReachEnd(boolean reachEnd) {
        isReachEnd = reachEnd;
    }

    public void showNoResultLayout() {
        noResultLayout.setVisibility(View.VISIBLE);
    }
    public void hideNoResultLayout() {
        noResultLayout.setVisibility(View.GONE);
    }

    /**
     * Ends both the pull-to-refresh spinner and the scroll-paging lock.
     */
    public void hideSwipeLoading() {
        swipeLayout.setRefreshing(false);
        isLoading = false;
    }
}
