/*
 * Shows the point transaction list with an all, in or out filter, or an empty-state text when the
 * list is empty. The host activity writes transactionList and then calls updateLayout, which
 * builds a new adapter from the list. The filter texts only change filterNow and call
 * updateFilter, which restyles the texts and passes the filter to the adapter already built. Both
 * methods check state that onCreateView sets up, so calls made before the view exists do nothing,
 * and onCreateView applies any list that has already arrived.
 */
package com.dev.obat24.k24klikpoint.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.k24klikpoint.K24KlikPointTransaction;
import com.dev.obat24.k24klikpoint.history.K24KlikPointHistoryRecyclerAdapter;
import com.dev.obat24.tools.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

public class K24KlikPointHistoryFragment extends BaseFragment {
    /**
     * Host set through setActivity before the fragment is shown; it serves as the Context for the
     * filter colours and is passed to each new adapter.
     */
    K24KlikPointHomeActivity activity;
    /**
     * Set only in onCreateView, so the updateLayout call from onAttach does nothing on the first
     * attach, which comes before the view is created.
     */
    Boolean isCreated = false;
    /**
     * Replaced as a whole by the host activity after each history fetch, which resets it to an
     * empty list before parsing.
     */
    List<K24KlikPointTransaction> transactionList = new ArrayList<>();
    /**
     * Holds one of the three filter strings; it starts as the all filter and carries over when the
     * adapter is rebuilt, because updateLayout passes it to each new adapter.
     */
    String filterNow;

    /**
     * Replaced in updateLayout whenever it is not the manager currently attached to recyclerView.
     */
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(act());
    K24KlikPointHistoryRecyclerAdapter recyclerAdapter;

    RecyclerView recyclerView;
    TextView textViewEmpty;
    View layoutMain;

    TextView textViewFilterIn, textViewFilterOut, textViewFilterAll;

    public K24KlikPointHistoryFragment() {
        filterNow = "HISTORY_FILTER_ALL";
    }

    public K24KlikPointHistoryFragment setActivity(K24KlikPointHomeActivity activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.k24klikpoint_history_fragment, container, false);

        textViewEmpty = view.findViewById(R.id.k24klikpoint_history_fragment_text_empty);
        layoutMain = view.findViewById(R.id.k24klikpoint_history_fragment_layout_main);
        recyclerView = view.findViewById(R.id.k24klikpoint_history_fragment_recycler_main);

        textViewFilterAll = view.findViewById(R.id.k24klikpoint_history_fragment_text_filter_all);
        textViewFilterIn = view.findViewById(R.id.k24klikpoint_history_fragment_text_filter_in);
        textViewFilterOut = view.findViewById(R.id.k24klikpoint_history_fragment_text_filter_out);

        textViewFilterAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterNow = "HISTORY_FILTER_ALL";
                updateFilter();
            }
        });
        textViewFilterIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterNow = "HISTORY_FILTER_IN";
                updateFilter();
            }
        });
        textViewFilterOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterNow = "HISTORY_FILTER_OUT";
                updateFilter();
            }
        });

        // Must be set before the updateLayout call below, so that a list the activity delivered
        // earlier fills the newly inflated views.
        isCreated = true;
        updateLayout();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        updateLayout();
    }

    /**
     * Builds a new adapter from the current list on every call instead of updating the old one, so
     * replacing transactionList and calling this again is the whole refresh path.
     */
    public void updateLayout() {
        if (isAdded() && isCreated) {
            if (recyclerView != null && textViewEmpty != null) {
                // An empty list shows only the empty text, and an adapter from an earlier
                // non-empty list stays attached but hidden.
                if (transactionList.size() == 0) {
                    LayoutUtils.getInstance().setVisibility(textViewEmpty, true);
                    LayoutUtils.getInstance().setVisibility(layoutMain, false);
                } else {
                    recyclerAdapter = new K24KlikPointHistoryRecyclerAdapter(activity, transactionList);
                    recyclerAdapter.setFilter(filterNow);
                    // A RecyclerView rejects a LayoutManager that is already attached to another
                    // RecyclerView. After the view is recreated, the old manager is replaced by
                    // one built on the new view's context. Repeat calls on the same view keep the
                    // existing manager.
                    if (recyclerView.getLayoutManager() != linearLayoutManager) {
                        linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
                    }
                    recyclerView.setLayoutManager(linearLayoutManager);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setAdapter(recyclerAdapter);

                    LayoutUtils.getInstance().setVisibility(textViewEmpty, false);
                    LayoutUtils.getInstance().setVisibility(layoutMain, true);
                }
            }
        }
    }

    /**
     * Does nothing until updateLayout has built an adapter from a non-empty list. Until then the
     * filter texts keep the colours set in the layout, and a click only changes filterNow, which
     * the next adapter picks up.
     */
    public void updateFilter() {
        if (filterNow != null) {
            if (recyclerView != null) {
                if (transactionList.size() > 0) {
                    if (recyclerAdapter != null) {
                        int colorGreenText = ContextCompat.getColor(activity, R.color.colorPrimary);
                        int colorGreenBg = ContextCompat.getColor(activity, R.color.colorPrimaryWhite);
                        int colorWhiteText = ContextCompat.getColor(activity, R.color.colorPrimaryWhite);
                        int colorWhiteBg = ContextCompat.getColor(activity, R.color.colorPrimary);

                        // The selected filter gets colorPrimaryWhite text on a colorPrimary
                        // background and the other two get the reverse. For example, with the in
                        // filter only textViewFilterIn is inverted.
                        Boolean tempFlag = filterNow.equals("HISTORY_FILTER_ALL");
                        textViewFilterAll.setTextColor(tempFlag ? colorWhiteText : colorGreenText);
                        textViewFilterAll.setBackgroundColor(tempFlag ? colorWhiteBg : colorGreenBg);
                        tempFlag = filterNow.equals("HISTORY_FILTER_IN");
                        textViewFilterIn.setTextColor(tempFlag ? colorWhiteText : colorGreenText);
                        textViewFilterIn.setBackgroundColor(tempFlag ? colorWhiteBg : colorGreenBg);
                        tempFlag = filterNow.equals("HISTORY_FILTER_OUT");
                        textViewFilterOut.setTextColor(tempFlag ? colorWhiteText : colorGreenText);
                        textViewFilterOut.setBackgroundColor(tempFlag ? colorWhiteBg : colorGreenBg);

                        recyclerAdapter.setFilter(filterNow);
                    }
                }
            }
        }
    }
}
