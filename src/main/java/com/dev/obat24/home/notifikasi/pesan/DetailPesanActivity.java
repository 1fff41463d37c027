/*
 * Shows the message thread of one order and lets the logged-in user reply to it, with the order's
 * status list above the thread. onCreate takes the order code and messages from the launching
 * intent, binds them to two RecyclerViews and, when an order code is present, requests the order
 * status. The keys passed to initApiCall are matched in getCall, which builds each request, and in
 * doOnApiCallSuccess, which applies its reply. listDetailPesan is shared with the thread adapter,
 * so it is changed in place and the adapter is then notified. onBackPressed hands the possibly
 * extended thread back to the caller as the result.
 */
package com.dev.obat24.home.notifikasi.pesan;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.BaseListRecyclerObject;
import com.dev.obat24.home.notifikasi.NotifikasiPemesanan;
import com.dev.obat24.home.notifikasi.NotifikasiRecyclerAdapter;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class DetailPesanActivity extends ApiSupportedActivity {
    public static final String INDICATOR_EXTRA_MESSAGE = "INDICATOR_EXTRA_MESSAGE",
            INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE", TAG_NOTIFIKASI = "TAG_NOTIFIKASI";
    /**
     * Call key for loading the order status; the reply call uses key 71 instead, in the send
     * listener, getCall and doOnApiCallSuccess.
     */
    private static final int INDICATOR_CALL_LOAD_ORDER_STATUS = 1;

    LinearLayoutManager layoutDetailPesan, layoutOrderStatus;
    /**
     * Backing list of the thread adapter. onCreate replaces it with the intent's list before the
     * adapter is built; after that it is only mutated in place, so the adapter keeps seeing the
     * same object.
     */
    List<Pesan.Message> listDetailPesan = new ArrayList<>();
    /**
     * orderData and listOrderStatus are filled in step, one entry each per parsed status, and both
     * are given to the order status adapter.
     */
    List<BaseListRecyclerObject> orderData = new ArrayList<>();
    List<NotifikasiPemesanan> listOrderStatus = new ArrayList<>();

    DetailPesanRecyclerAdapter detailPesanAdapter;
    NotifikasiRecyclerAdapter orderStatusAdapter;
    RecyclerView detailPesanRecycler, orderStatus;
    EditText messageField;
    ImageView sendButton;
    Toolbar toolbar;
    Account account;
    String orderCode;

    /**
     * firstLoad limits the scroll-on-focus to the first focus of the message field.
     * isKeyboardShowing remembers the last detected keyboard state, so the visibility callback
     * fires once per change.
     */
    boolean firstLoad = true;
    boolean isKeyboardShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_pesan_activity);
        DebugUtils.getInstance().v("Create DetailPesanActivity");

        toolbar = findViewById(R.id.detail_pesan_activity_toolbar);
        detailPesanRecycler = findViewById(R.id.detail_pesan_activity_recycler);
        messageField = findViewById(R.id.detail_pesan_activity_message);
        sendButton = findViewById(R.id.detail_pesan_activity_send);
        orderStatus = findViewById(R.id.detail_pesan_activity_update_pesanan_recycler);

        initToolbar(toolbar, "Pesan");

        account = getDbHelper().getLoggedinAccount();
        // Without a logged-in account nothing is bound and no listeners are set.
        if (account != null) {
            orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
            // Defaults to empty so the later isEmpty check and the API calls never get null.
            if (orderCode == null) {
                orderCode = "";
            }

            listDetailPesan = getIntent().getParcelableArrayListExtra(INDICATOR_EXTRA_MESSAGE);
            if (listDetailPesan == null) {
                listDetailPesan = new ArrayList<>();
            }

            // The intent's order is flipped for display, putting its first item at the bottom,
            // where the view scrolls to. onBackPressed flips it back: intent [c, b, a] shows as
            // [a, b, c].
            Collections.reverse(listDetailPesan);

            detailPesanAdapter = new DetailPesanRecyclerAdapter(this, listDetailPesan);
            layoutDetailPesan = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            detailPesanRecycler.setLayoutManager(layoutDetailPesan);
            detailPesanRecycler.setAdapter(detailPesanAdapter);

            // Delayed so the first layout pass has run before jumping to the last message.
            detailPesanRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    detailPesanRecycler.scrollToPosition(detailPesanRecycler.getAdapter().getItemCount() - 1);
                }
            }, 100);


            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty text sends nothing. The text itself is read again from the field in
                    // getCall and on success.
                    if (!messageField.getText().toString().isEmpty()) {
                        setProgressDialog(71, "Mengirim pesan");
                        initApiCall(71);
                    }
                }
            });

            messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Scrolls to the last message on the first focus only; later focus changes do
                    // nothing.
                    if (b && firstLoad) {
                        scrollDownText();
                        firstLoad = false;
                    }
                }
            });

            orderStatusAdapter = new NotifikasiRecyclerAdapter(this, orderData, listOrderStatus);
            layoutOrderStatus = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

            orderStatus.setLayoutManager(layoutOrderStatus);
            orderStatus.setAdapter(orderStatusAdapter);

            final View contentView = findViewById(R.id.detail_pesan_activity);
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();

                    contentView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = contentView.getRootView().getHeight();

                    // This is the height hidden below the visible frame. For example, a root of
                    // 2000 px with a frame bottom of 1200 gives 800, which is above the 300 px
                    // threshold, so the keyboard counts as open.
                    int keypadHeight = screenHeight - r.bottom;

                    // A visible frame shrunk by more than 15% of the screen is taken as the soft keyboard being open
                    if (keypadHeight > screenHeight * 0.15) {
                        // The callback fires only on a change of state, not on every layout pass.
                        if (!isKeyboardShowing) {
                            isKeyboardShowing = true;
                            onKeyboardVisibilityChanged(true);
                        }
                    } else {
                        if (isKeyboardShowing) {
                            isKeyboardShowing = false;
                            onKeyboardVisibilityChanged(false);
                        }
                    }
                }
            });

            // Order status, and any server copy of the thread, are loaded only when a non-empty
            // order code came with the intent.
            if (orderCode != null && !orderCode.isEmpty()) {
                initApiCall(INDICATOR_CALL_LOAD_ORDER_STATUS);
            }
        }
    }

    /**
     * Waits 200 ms so pending layout changes are done before scrolling to the last item.
     */
    public void scrollDownText() {
        detailPesanRecycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                detailPesanRecycler.scrollToPosition(detailPesanRecycler.getAdapter().getItemCount() - 1);
            }
        }, 200);
    }

    /**
     * Hides the order status list while the keyboard is open, leaving room for the thread, and
     * shows it again when the keyboard closes.
     */
    void onKeyboardVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            orderStatus.setVisibility(View.GONE);
        } else {
            orderStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Call<JsonObject> getCall(int key) {
        if (key == 71) {
            return getApiService().replyMessage(String.valueOf(account.getID()), orderCode, messageField.getText().toString());
        } else if (key == INDICATOR_CALL_LOAD_ORDER_STATUS) {
            return getApiService().orderStatus(String.valueOf(account.getID()), orderCode);
        }

        return super.getCall(key);
    }

    @Override
    public void doOnApiCallSuccess(int key, Response<JsonObject> response) {
        if (key == 71) {
            // The sent text is added locally as a Message of type User with the current time
            // rather than reloaded from the server. The field is then cleared and the view
            // scrolled down to the new message.
            listDetailPesan.add(new Pesan.Message(messageField.getText().toString()));
            detailPesanAdapter.notifyDataSetChanged();
            messageField.setText("");
            scrollDownText();
        } else if (key == INDICATOR_CALL_LOAD_ORDER_STATUS) {
            // The type token lets Gson build a typed list from the array under data.
            Type collectionType = new TypeToken<Collection<NotifikasiPemesanan>>() {
            }.getType();
            List<NotifikasiPemesanan> orderStatuses =
                    AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data").getAsJsonArray(), collectionType);

            // Each status is marked unread and gets a matching row labelled with its order code;
            // for example, code AB12 gives "# AB12".
            if (orderStatuses.size() > 0) {
                for (int i = 0; i < orderStatuses.size(); i++) {
                    orderStatuses.get(i).setIsRead(false);
                    listOrderStatus.add(orderStatuses.get(i));
                    orderData.add(new BaseListRecyclerObject(null, "# " + orderStatuses.get(i).getOrderCode(), TAG_NOTIFIKASI));
                }

                orderStatusAdapter.notifyDataSetChanged();
            }

            // When present, the server's messages replace the whole thread, flipped into display
            // order the same way as the intent's list.
            if (response.body().has("messages")) {
                List<Pesan.Message> messages =
                        AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("messages").getAsJsonArray(), new TypeToken<Collection<Pesan.Message>>() {
                        }.getType());
                Collections.reverse(messages);
                listDetailPesan.clear();
                listDetailPesan.addAll(messages);
                detailPesanAdapter.notifyDataSetChanged();
            }
        } else {
            super.doOnApiCallSuccess(key, response);
        }
    }

    @Override
    public void onBackPressed() {
        // Flips back to the intent's order before returning the list, so a message sent here ends
        // up first: display [a, b, c, d] is returned as [d, c, b, a].
        Collections.reverse(listDetailPesan);
        getIntent().putParcelableArrayListExtra(INDICATOR_EXTRA_MESSAGE, new ArrayList<>(listDetailPesan));
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }
}
