/*
 * Shows the store voucher list held by InboxVoucherActivity in a recycler, with an empty-state
 * text when there are none. The host must call setActivity before the fragment's activity is
 * created. onCreateView only looks up the views, and onActivityCreated reads the list from the
 * host and attaches the adapter. Without a host reference, for example in an instance the system
 * recreated on its own, nothing is bound.
 */
package com.dev.obat24.home.voucher;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.tools.DebugUtils;

import java.util.List;

public class FragmentVoucherK24klik extends BaseFragment {
    RecyclerView recyclerView;
    TextView emptyText;
    InboxVoucherActivity activity;

    /**
     * InboxVoucherActivity calls this right after constructing the fragment, before adding it to
     * the pager.
     */
    public void setActivity(InboxVoucherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.voucher_k24klik_fragment, container, false);

        DebugUtils.getInstance().v("onCreate: FragmentVoucherK24klik");

        emptyText = (TextView) v.findViewById(R.id.voucher_k24klik_fragment_empty);
        recyclerView = (RecyclerView) v.findViewById(R.id.voucher_k24klik_fragment_recycler);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (null != activity) {
            final List<VoucherList> voucherList = activity.getVoucherK24Klik();

            // A null list and an empty list both show the empty text; the adapter is attached in
            // either case.
            if (voucherList == null || (voucherList != null && voucherList.size() == 0)) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }

            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setHasFixedSize(true);
            // The adapter receives the hosting activity cast to BaseActivity, not the stored host
            // field.
            recyclerView.setAdapter(new VoucherListAdapter((BaseActivity) getActivity(), voucherList));
            recyclerView.setNestedScrollingEnabled(false);
        }
    }
}
