/*
 * Shows the user's conversations from pesanList, which the adapter reads directly, so each change
 * to the list is followed by a notify call. Loading runs through the base activity's call hooks:
 * loadData resets the page or the scroll listener advances it, initApiCall sends the request
 * getCall builds for the indicator, and doOnApiCallSuccess appends the page or records the end. A
 * row tap goes through openPesan, which stores readPesan and openedPosition so that getCall and
 * onActivityResult can later find the row they belong to.
 */
package com.dev.obat24.home.notifikasi.pesan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.EndlessScrollListener;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The logged-in user's conversations (getMessage, page by page). Opening one marks it read
 * (readMessage) and shows it in DetailPesanActivity, whose returned messages replace the row's.
 */
public class PesanActivity extends ApiSupportedActivity {

    /**
     * getCall, doOnApiCallSuccess and doOnApiCallFinish all branch on these indicator values.
     */
    private static final int INDICATOR_CALL_LOAD_MESSAGE = 71;
    private static final int INDICATOR_CALL_READ_MESSAGE = 72;

    /**
     * Request code for the detail screen; onActivityResult ignores results under any other code.
     */
    private static final int INDICATOR_INTENT_DETAIL_PESAN = 1;

    Account account;
    List<Pesan> pesanList = new ArrayList<>();
    PesanAdapter pesanAdapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeContainer;
    TextView emptyText;

    /**
     * Page number sent to getMessage: loadData resets it to 1, and it goes up by one before each
     * further page request.
     */
    int page = 1;
    /**
     * Set when a page comes back empty; scrolling then asks for no more pages until a reload.
     */
    boolean isReachEnd = false;

    /**
     * The conversation being marked read; getCall reads its sender id and order code for
     * readMessage, so it is set before that call starts.
     */
    Pesan readPesan;
    /**
     * Row of the conversation open in the detail screen, -1 until a row is opened.
     */
    int openedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesan_activity);
        DebugUtils.getInstance().v("onCreate: PesanActivity");

        // Every request needs account.getID, so without a logged-in account the screen closes
        // before any view is set up.
        account = getDbHelper().getLoggedinAccount();
        if (account == null) {
            finishWithToast(getString(R.string.need_login));
            return;
        }

        initToolbar((Toolbar) findViewById(R.id.pesan_activity_toolbar), getString(R.string.pesan_title));

        recyclerView = (RecyclerView) findViewById(R.id.pesan_activity_recycler);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.pesan_activity_swipe);
        emptyText = (TextView) findViewById(R.id.pesan_activity_empty);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        pesanAdapter = new PesanAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(pesanAdapter);
        // The listener's own page argument is ignored; the field page counts requests, so it stays
        // in step with the reset in loadData. Example: after the first load page is 1, and the
        // first scroll to the end asks for page 2.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!isReachEnd) {
                    PesanActivity.this.page++;
                    swipeContainer.setRefreshing(true);
                    initApiCall(INDICATOR_CALL_LOAD_MESSAGE);
                }
            }
        });

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        loadData();
    }

    /**
     * The list is cleared and the adapter told before the request, so no old rows show beside the
     * new first page, and the empty text stays hidden until the response decides it. The field
     * named in setCallRequiredField is the same "data" key that doOnApiCallSuccess parses.
     */
    private void loadData() {
        page = 1;
        isReachEnd = false;
        pesanList.clear();
        pesanAdapter.notifyDataSetChanged();
        LayoutUtils.getInstance().setVisibility(emptyText, false);
        swipeContainer.setRefreshing(true);
        setCallRequiredField(INDICATOR_CALL_LOAD_MESSAGE, "data");
        initApiCall(INDICATOR_CALL_LOAD_MESSAGE);
    }

    private void openPesan(int position) {
        Pesan pesan = pesanList.get(position);
        // Only an unread conversation is marked: locally at once, so its mark goes away without
        // waiting, and on the server through the read call.
        if (!pesan.getIsRead()) {
            pesan.setIsRead(true);
            pesanAdapter.notifyItemChanged(position);
            readPesan = pesan;
            // Marking as read is a side task: a failure needs no alert.
            setCallNeedFailAlert(INDICATOR_CALL_READ_MESSAGE, false);
            initApiCall(INDICATOR_CALL_READ_MESSAGE);
        }

        openedPosition = position;
        Intent intent = new Intent(act(), DetailPesanActivity.class);
        // The messages go as a new ArrayList, and a null list becomes an empty one, so the detail
        // screen always receives a list.
        intent.putParcelableArrayListExtra(DetailPesanActivity.INDICATOR_EXTRA_MESSAGE,
                new ArrayList<>(pesan.getMessageList() != null ? pesan.getMessageList() : new ArrayList<Pesan.Message>()));
        intent.putExtra(DetailPesanActivity.INDICATOR_EXTRA_ORDER_CODE, pesan.getOrderCode());
        startActivityForResult(intent, INDICATOR_INTENT_DETAIL_PESAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The conversation comes back with the replies sent there, newest first.
        if (requestCode == INDICATOR_INTENT_DETAIL_PESAN && resultCode == RESULT_OK && data != null
                && openedPosition >= 0 && openedPosition < pesanList.size()) {
            // openedPosition is checked against the current size because the list may have been
            // cleared and reloaded after the row was opened.
            List<Pesan.Message> messages = data.getParcelableArrayListExtra(DetailPesanActivity.INDICATOR_EXTRA_MESSAGE);
            if (messages != null) {
                Pesan old = pesanList.get(openedPosition);
                // The first returned message, the newest, becomes the preview; an empty list keeps
                // the old preview. The row is rebuilt as read, since it was opened.
                String preview = messages.size() > 0 ? messages.get(0).getText() : old.getTextPreview();
                pesanList.set(openedPosition, new Pesan(old.getSenderId(), old.getSender(), old.getOrderCode(), old.getPosition(),
                        preview, messages, true));
                pesanAdapter.notifyItemChanged(openedPosition);
            }
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_LOAD_MESSAGE) {
            // Example: with page 3 this asks for the third page of this account's conversations.
            return getApiService().getMessage(account.getID(), page);
        } else if (indicator == INDICATOR_CALL_READ_MESSAGE) {
            // Unlike getMessage, the ids go to readMessage as strings.
            return getApiService().readMessage(String.valueOf(account.getID()), String.valueOf(readPesan.getSenderId()), readPesan.getOrderCode());
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallFinish(int indicator) {
        if (indicator == INDICATOR_CALL_LOAD_MESSAGE) {
            // For load calls only the refresh spinner stops here; any other indicator, the read
            // call included, goes to the base handling.
            swipeContainer.setRefreshing(false);
        } else {
            super.doOnApiCallFinish(indicator);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_LOAD_MESSAGE) {
            List<Pesan> pesans = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"),
                    new TypeToken<List<Pesan>>() {}.getType());
            // The insert starts at the old size: with 20 rows and 10 new ones, rows 20 to 29 are
            // inserted. An empty page only marks the end and leaves the rows as they are.
            if (pesans.size() > 0) {
                int start = pesanList.size();
                pesanList.addAll(pesans);
                pesanAdapter.notifyItemRangeInserted(start, pesans.size());
            } else {
                isReachEnd = true;
            }
            // The empty text shows only when no rows are loaded at all, such as after an empty
            // first page.
            LayoutUtils.getInstance().setVisibility(emptyText, pesanList.isEmpty());
        } else if (indicator == INDICATOR_CALL_READ_MESSAGE) {
            // The unread count behind the message badges drops by one, never below zero.
            int total = getDbHelper().getNotifDirectMessages();
            if (total > 0) getDbHelper().setNotif("notif_direct_messages", total - 1);
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * One row per conversation: sender, order code when there is one, the latest text, and a mark
     * while unread.
     */
    class PesanAdapter extends RecyclerView.Adapter<PesanAdapter.PesanViewHolder> {

        @Override
        public PesanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pesan_recycler, parent, false);
            return new PesanViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final PesanViewHolder holder, int position) {
            Pesan pesan = pesanList.get(position);
            holder.sender.setText(pesan.getSender());
            boolean hasOrderCode = pesan.getOrderCode() != null && !pesan.getOrderCode().isEmpty();
            // The code is cleared and hidden when missing, so a recycled row never keeps another
            // conversation's code.
            holder.orderCode.setText(hasOrderCode ? "# " + pesan.getOrderCode() : "");
            LayoutUtils.getInstance().setVisibility(holder.orderCode, hasOrderCode);
            holder.preview.setText(pesan.getTextPreview());
            LayoutUtils.getInstance().setVisibility(holder.unreadMark, !pesan.getIsRead());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind, because
                    // rows shift as pages are inserted; a position outside the list, such as -1
                    // for a row no longer in the adapter, opens nothing.
                    int position = holder.getAdapterPosition();
                    if (position >= 0 && position < pesanList.size()) openPesan(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return pesanList.size();
        }

        class PesanViewHolder extends RecyclerView.ViewHolder {
            TextView sender, orderCode, preview;
            View unreadMark;

            PesanViewHolder(View v) {
                super(v);
                sender = (TextView) v.findViewById(R.id.pesan_recycler_sender);
                orderCode = (TextView) v.findViewById(R.id.pesan_recycler_order_code);
                preview = (TextView) v.findViewById(R.id.pesan_recycler_preview);
                unreadMark = v.findViewById(R.id.pesan_recycler_unread);
            }
        }
    }
}
