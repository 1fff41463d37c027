/*
 * Walks the bill and top-up screens step by step. Each step clicks a view and takes the intent the
 * current activity started. It asserts that intent's target class and builds the next activity
 * from it, so extras pass along as in the app. Answers come from ShopServer's in-memory state,
 * which the tests also read and edit to stage order statuses. Some builds hold the main looper
 * queue's monitor so background replies cannot be posted until setup returns. waitFor then polls
 * until the views fill, and dialogs and texts are read after idling the main looper.
 */
package com.dev.obat24.biller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.transaction.PaymentMethod;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.ShopServer;

/**
 * Bills and top-up: the biller menu (BillerMainActivity), buying phone credit, paying a
 * bill after its inquiry, donating, paying with LinkAja, and the biller history.
 */
public class BillerTest extends AppTest {

    @Test
    public void guestLogsInFromTheHomeButtonAndSeesMenuAndHistory() {
        withApiKey();
        MenuActivity home;
        // MessageQueue's enqueueMessage synchronizes on the queue, so while this lock is held no
        // background reply can reach the main thread. Replies therefore arrive only after the home
        // screen is fully set up.
        synchronized (Looper.getMainLooper().getQueue()) {
            home = Robolectric.buildActivity(MenuActivity.class).setup().get();
        }
        View biller = home.findViewById(R.id.home_fragment_beranda_biller_container);
        // Visibility is waited for on the container, but the click goes to the separate biller
        // button inside it.
        waitFor(biller::isShown);
        home.findViewById(R.id.home_fragment_beranda_biller).performClick();
        BillerMainActivity main = next(home, BillerMainActivity.class);

        // With no one logged in, the biller screen starts LoginActivity first.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        logIn(101);
        // The test logs user 101 in itself, then feeds RESULT_OK back for the login intent, so the
        // screen carries on as a logged-in user.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);

        RecyclerView menu = main.findViewById(R.id.biller_fragment_menu_recycler);
        // The adapter can still be null before the menu answer arrives, so it is null-checked
        // before its count is read.
        waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() == 6);
        assertEquals(Arrays.asList("Pulsa", "Paket Data", "Pascabayar", "BPJS Kesehatan", "BPJS Ketenagakerjaan", "Donasi"), shownTexts(menu));
        TabLayout tabs = main.findViewById(R.id.biller_main_act_tab_layout);
        assertEquals("Riwayat", tabs.getTabAt(1).getText().toString());
        RecyclerView history = main.findViewById(R.id.biller_fragment_history_recycler);
        // The history tab loads independently, so it is waited for on its own.
        waitFor(() -> history.getAdapter().getItemCount() > 0);

        // Child 3 is the fourth row; its title and type reach the item screen as string extras.
        menu.getChildAt(3).performClick();
        Intent item = shadowOf(main).getNextStartedActivity();
        assertEquals(BillerItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("BPJS Kesehatan", item.getStringExtra("INDICATOR_EXTRA_TITLE"));
        assertEquals("bpjs_kesehatan", item.getStringExtra("INDICATOR_EXTRA_TYPE"));
    }

    @Test
    public void phoneCreditListsTheOperatorsProductsAndGoesToPayment() throws InterruptedException {
        // Logging in before the screen is built means no login screen is started.
        logIn(101);
        BillerItemActivity item = openItem("Pulsa", "pulsa_prabayar");
        // The products are asked for once the typing pauses for a second (the screen checks the
        // pause on the wall clock; the looper runs on a clock of its own).
        ((EditText) item.findViewById(R.id.biller_item_act_client_number)).setText("081234567801");
        // The sleep advances the wall clock that the screen compares against. idleFor then runs
        // the looper's delayed work, so both clocks have passed the pause.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = item.findViewById(R.id.biller_item_act_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The first row's texts in display order are name, description and price, with dots as
        // thousands separators.
        assertEquals(Arrays.asList("Telkomsel 10.000", "Masa aktif 15 hari", "Rp 11.500"), shownTexts(list.getChildAt(0)));

        list.getChildAt(1).performClick();
        // Tapping the second row sets the total to that product's price, 26000, shown as Rp
        // 26.000.
        assertEquals("Rp 26.000", text(item, R.id.biller_item_act_total_text));
        item.findViewById(R.id.biller_item_act_button).performClick();

        Intent pay = shadowOf(item).getNextStartedActivity();
        assertEquals(BillerPaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The chosen product travels as a Parcelable extra, and its code and raw integer price
        // must match the tapped row.
        BillerItem chosen = pay.getParcelableExtra("INDICATOR_EXTRA_BILLER_ITEM");
        assertEquals("TSEL25", chosen.getProductCode());
        assertEquals(26000, chosen.getPrice());
        assertEquals("081234567801", pay.getStringExtra("INDICATOR_EXTRA_CUSTOMER_NUMBER"));
    }

    @Test
    public void numberChecksAndOperatorPrefixes() {
        logIn(101);
        BillerItemActivity item = openItem("Paket Data", "paket_data");
        RecyclerView list = item.findViewById(R.id.biller_item_act_recycler);

        item.findViewById(R.id.biller_item_act_button).performClick();
        // With nothing typed, the button reports the empty number in a dialog; the typed-number
        // checks below report through toasts instead.
        assertEquals("Nomor belum diisi", dialogMessage());
        // Three digits fail the length check. The next number gets past that check but matches no
        // operator prefix.
        type(item, "081");
        assertEquals("Nomor telepon tidak valid", ShadowToast.getTextOfLatestToast());
        type(item, "080012345678");
        assertEquals("Operator tidak ditemukan", ShadowToast.getTextOfLatestToast());

        // +62 is read as 0: 0817 is XL.
        type(item, "+6281798765432");
        // This operator has a single data product in the server state.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("XL Data 5 GB", shownTexts(list.getChildAt(0)).get(0));
        item.findViewById(R.id.biller_item_act_button).performClick();
        // Even with products listed, the button refuses while no product is selected.
        assertEquals("Silakan pilih produk terlebih dahulu", dialogMessage());

        // 0813 is Telkomsel: its data packages; 0881 (Smartfren) has none here.
        type(item, "081312345678");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        type(item, "088112345678");
        // The refusal is a dialog that arrives after the lookup, so the test polls for its text.
        waitFor(() -> "Nomor tidak terdaftar".equals(dialogMessage()));
        // The two products from the previous number are cleared and the button is disabled, not
        // left over from the last lookup.
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(item.findViewById(R.id.biller_item_act_button).isEnabled());
    }

    @Test
    public void bpjsBillIsAskedWithThePaddedNumberThenPaid() {
        logIn(101);
        BillerItemActivity item;
        // The lock keeps the period reply from being posted during setup, so the loading dialog is
        // still showing when it is checked below.
        synchronized (Looper.getMainLooper().getQueue()) {
            item = openItem("BPJS Kesehatan", "bpjs_kesehatan");
        }
        // The periods load behind the loading dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Spinner periods = item.findViewById(R.id.biller_item_act_spinner);
        // Three periods arrive, and the loading dialog is dismissed once they are in.
        waitFor(() -> periods.getAdapter() != null && periods.getAdapter().getCount() == 3);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // For this bill type the button asks for the bill instead of moving straight to payment.
        assertEquals("Cek Tagihan", text(item, R.id.biller_item_act_button));

        periods.setSelection(0);
        ((EditText) item.findViewById(R.id.biller_item_act_client_number)).setText("1234567890123");
        item.findViewById(R.id.biller_item_act_button).performClick();
        // The bill is fetched over the network, so the test waits with peek, which leaves the
        // intent in place for next to take.
        waitFor(() -> shadowOf(item).peekNextStartedActivity() != null);
        BillerInquiryActivity inquiry = next(item, BillerInquiryActivity.class);

        // Labels and values are parallel layouts, so value 0 belongs to the first label.
        assertEquals(Arrays.asList("Nama", "No. VA Keluarga", "Jml. Keluarga", "Periode", "Premi", "Biaya Admin", "Total Bayar"),
                shownTexts(inquiry.findViewById(R.id.biller_inquiry_act_label_layout)));
        assertEquals("SARI WULANDARI", shownTexts(inquiry.findViewById(R.id.biller_inquiry_act_value_layout)).get(0));
        assertEquals("Rp 128.500", text(inquiry, R.id.biller_inquiry_act_total_text));
        inquiry.findViewById(R.id.biller_inquiry_act_button).performClick();

        Intent pay = shadowOf(inquiry).getNextStartedActivity();
        assertEquals(BillerPaymentActivity.class.getName(), pay.getComponent().getClassName());
        // Unlike the direct purchase above, this payment intent carries the inquiry flag set to
        // true.
        assertTrue(pay.getBooleanExtra("INDICATOR_EXTRA_BILLER_IS_INQUIRY", false));
        BillerItem bill = pay.getParcelableExtra("INDICATOR_EXTRA_BILLER_ITEM");
        assertEquals("BPJSKS1", bill.getProductCode());
        // The bill's price is the inquiry total, 128500, the same amount shown as Rp 128.500.
        assertEquals(128500, bill.getPrice());
    }

    @Test
    public void inquiryRefusalsAreShown() {
        logIn(101);
        BillerItemActivity item = openItem("Pascabayar", "pulsa_pascabayar");
        Spinner operators = item.findViewById(R.id.biller_item_act_spinner);
        // The postpaid spinner offers two operators once its data has loaded.
        waitFor(() -> operators.getAdapter() != null && operators.getAdapter().getCount() == 2);

        item.findViewById(R.id.biller_item_act_button).performClick();
        assertEquals("Nomor belum diisi", dialogMessage());
        EditText number = item.findViewById(R.id.biller_item_act_client_number);
        number.setText("081100000000");
        item.findViewById(R.id.biller_item_act_button).performClick();
        // The server's refusal appears as a dialog after the round trip.
        waitFor(() -> "Nomor pelanggan tidak terdaftar".equals(dialogMessage()));

        // A known Halo number asked under another operator is refused too.
        number.setText("081198765432");
        operators.setSelection(1);
        // The current dialog is kept so the wait below needs a newer dialog with the refusal text,
        // not the one already showing.
        Dialog first = ShadowDialog.getLatestDialog();
        item.findViewById(R.id.biller_item_act_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != first && "Nomor pelanggan tidak terdaftar".equals(dialogMessage()));
        assertNull(shadowOf(item).getNextStartedActivity());
    }

    @Test
    public void donationByCauseIsOrderedWithTheAccountsPhone() {
        logIn(101);
        // The payment screen lists the methods stored in the local database, so they are written
        // before it opens.
        storePaymentMethods();
        BillerItemActivity item = openItem("Donasi", "donasi");
        // For donations the number field is hidden. The order below gets 081234567801 as its
        // customer number, which is not typed anywhere in this test.
        assertFalse(item.findViewById(R.id.biller_item_act_client_number).isShown());
        RecyclerView list = item.findViewById(R.id.biller_item_act_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Donasi Rp 10.000", shownTexts(list.getChildAt(0)).get(0));

        ((Spinner) item.findViewById(R.id.biller_item_act_spinner)).setSelection(1);
        // Choosing the second cause narrows the list to one donation.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        item.findViewById(R.id.biller_item_act_button).performClick();
        assertEquals("Silakan pilih tujuan donasi Anda", dialogMessage());
        list.getChildAt(0).performClick();
        item.findViewById(R.id.biller_item_act_button).performClick();

        BillerPaymentActivity payment = next(item, BillerPaymentActivity.class);
        ((RecyclerView) payment.findViewById(R.id.biller_payment_act_recycler)).getChildAt(0).findViewById(R.id.checkout_payment_recycler_parent).performClick();
        payment.findViewById(R.id.biller_payment_act_button).performClick();
        BillerConfirmationActivity confirm = next(payment, BillerConfirmationActivity.class);
        // For donations the confirmation hides the customer number and labels the nominal as the
        // donation's target.
        assertFalse(confirm.findViewById(R.id.biller_confirmation_act_customer_number_text).isShown());
        assertEquals("Tujuan Donasi", text(confirm, R.id.biller_confirmation_act_nominal_label));
        assertEquals("Donasi Rp 25.000", text(confirm, R.id.biller_confirmation_act_nominal_text));

        confirm.findViewById(R.id.biller_confirmation_act_button).performClick();
        // The order is stored before the next screen starts, so once a start is seen lastOrder can
        // read it.
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        JsonObject order = lastOrder();
        assertEquals("DBCN25", order.get("product_code").getAsString());
        assertEquals("081234567801", order.get("customer_number").getAsString());
    }

    @Test
    public void linkAjaOrderIsCreatedAndItsWebFormOpensWhileItStaysUnpaid() {
        logIn(101);
        storePaymentMethods();
        // The payment screen is built directly from a product and a number, without going through
        // the item screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillerPaymentActivity.class)
                .putExtra("INDICATOR_EXTRA_BILLER_ITEM", new BillerItem("XL25", "XL 25.000", 25500))
                .putExtra("INDICATOR_EXTRA_CUSTOMER_NUMBER", "081798765432");
        BillerPaymentActivity payment = Robolectric.buildActivity(BillerPaymentActivity.class, intent).setup().get();
        RecyclerView methods = payment.findViewById(R.id.biller_payment_act_recycler);
        // The stored seed has a single method, shown as its name followed by its description.
        assertEquals(Arrays.asList("LinkAja", "Bayar dengan saldo LinkAja Anda."), shownTexts(methods));
        payment.findViewById(R.id.biller_payment_act_button).performClick();
        // Continuing without picking a method shows a dialog and starts nothing.
        assertEquals("Silakan pilih metode pembayaran terlebih dahulu", dialogMessage());

        methods.getChildAt(0).findViewById(R.id.checkout_payment_recycler_parent).performClick();
        payment.findViewById(R.id.biller_payment_act_button).performClick();
        BillerConfirmationActivity confirm = next(payment, BillerConfirmationActivity.class);
        assertEquals(Arrays.asList("081798765432", "XL 25.000", "LinkAja", "Rp 25.500"), Arrays.asList(
                text(confirm, R.id.biller_confirmation_act_customer_number_text), text(confirm, R.id.biller_confirmation_act_nominal_text),
                text(confirm, R.id.biller_confirmation_act_payment_text), text(confirm, R.id.biller_confirmation_act_total_text)));
        confirm.findViewById(R.id.biller_confirmation_act_button).performClick();
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);

        BillerSuccessOrderActivity success = next(confirm, BillerSuccessOrderActivity.class);
        JsonObject order = lastOrder();
        // The order code is created by the server, so it is read back from the stored order rather
        // than fixed in the test.
        String code = order.get("order_code").getAsString();
        assertEquals(code, text(success, R.id.biller_success_order_act_order_code_text));
        assertEquals("Rp 25.500", text(success, R.id.biller_success_order_act_total_text));
        // user_id 101 comes from logIn, the method is stored as an upper-case code, and the total
        // is the integer 25500.
        assertEquals(Arrays.asList(101, "XL25", "081798765432", "LINKAJA", 25500), Arrays.asList(order.get("user_id").getAsInt(),
                order.get("product_code").getAsString(), order.get("customer_number").getAsString(),
                order.get("payment_method").getAsString(), order.get("total_price").getAsInt()));

        success.findViewById(R.id.biller_success_order_act_payment_button).performClick();
        BillerWebViewActivity web = next(success, BillerWebViewActivity.class);
        // The payment page is an HTML form handed to loadDataWithBaseURL, so its markup is checked
        // as a string.
        String form = shadowOf((WebView) web.findViewById(R.id.success_web_view_activity_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(form, form.contains("/Gateway/index' method='post'"));
        // &amp; is the ampersand escaped inside the form's HTML.
        assertTrue(form, form.contains("linkAja/index?order_code=" + code + "&amp;is_biller=true"));
        // Only opening the form does not change the order; it is still waiting for payment.
        assertEquals("Waiting Payment", lastOrder().get("status").getAsString());
    }

    @Test
    public void historyPagesAndItsDetailReordersRepaysAndShowsTheInvoices() {
        logIn(101);
        BillerMainActivity main = openMain();
        RecyclerView history = main.findViewById(R.id.biller_fragment_history_recycler);
        // The first page holds at least five rows. Scrolling far down makes the list fetch the
        // next page, which brings it to six.
        waitFor(() -> history.getAdapter().getItemCount() >= 5);
        history.scrollBy(0, 100000);
        waitFor(() -> history.getAdapter().getItemCount() == 6);
        // The list is scrolled back to the top and idled, so child 0 is the first row again.
        history.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The first five texts of the row are product, order code, time, price and status.
        assertEquals(Arrays.asList("XL 10.000", "BL2405280006", "2024-05-28 21:14:09", "Rp 11.000", "Waiting Payment"),
                shownTexts(history.getChildAt(0)).subList(0, 5));

        // Paid meanwhile: the detail shows it, and back updates the row.
        ShopServer.state().find("biller_orders", "order_code", "BL2405280006").addProperty("status", "Success");
        BillerHistoryDetailActivity detail = openDetail(main, history, 0);
        assertEquals("081798765432", text(detail, R.id.biller_history_detail_act_client_number_text));
        // For this paid order, both the repay and invoice buttons are hidden.
        assertFalse(detail.findViewById(R.id.biller_history_detail_button_repay).isShown());
        assertFalse(detail.findViewById(R.id.biller_history_detail_button_invoice).isShown());
        detail.findViewById(R.id.biller_history_detail_button_reorder).performClick();
        BillerItemActivity reorder = next(detail, BillerItemActivity.class);
        // Reorder opens the item screen with the order's number already filled in and looks up
        // that number's products.
        assertEquals("081798765432", ((EditText) reorder.findViewById(R.id.biller_item_act_client_number)).getText().toString());
        RecyclerView products = reorder.findViewById(R.id.biller_item_act_recycler);
        waitFor(() -> products.getAdapter().getItemCount() == 2);
        detail.onBackPressed();
        // The detail's result is delivered to main by hand with receiveResult, paired with the
        // intent main started for it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0's view holder is read after idling, so the row shows the updated status.
        assertEquals("Success", ((TextView) history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.biller_transaction_recycler_status)).getText().toString());

        // Setting the second order to unpaid before its detail opens is what makes the repay
        // button available.
        ShopServer.state().find("biller_orders", "order_code", "BL2405200005").addProperty("status", "Waiting Payment");
        detail = openDetail(main, history, 1);
        detail.findViewById(R.id.biller_history_detail_button_repay).performClick();
        BillerSuccessOrderActivity repay = next(detail, BillerSuccessOrderActivity.class);
        // Repay opens the success screen again with that order's total.
        assertEquals("Rp 50.000", text(repay, R.id.biller_success_order_act_total_text));

        detail = openDetail(main, history, 3);
        detail.findViewById(R.id.biller_history_detail_button_invoice).performClick();
        BillerInvoiceBpjsKesehatanActivity kesehatan = next(detail, BillerInvoiceBpjsKesehatanActivity.class);
        // The invoice fills in after its own load, so the test waits for the total before reading
        // the fields.
        waitFor(() -> text(kesehatan, R.id.biller_invoice_bpjskes_total_text).length() > 0);
        assertEquals(Arrays.asList("0BMS2405030000417", "SARI WULANDARI", "3 orang", "Rp 126.000", "Rp 128.500"), Arrays.asList(
                text(kesehatan, R.id.biller_invoice_bpjskes_number_text), text(kesehatan, R.id.biller_invoice_bpjskes_name_text),
                text(kesehatan, R.id.biller_invoice_bpjskes_family_amount_text), text(kesehatan, R.id.biller_invoice_bpjskes_bill_text),
                text(kesehatan, R.id.biller_invoice_bpjskes_total_text)));

        detail = openDetail(main, history, 2);
        detail.findViewById(R.id.biller_history_detail_button_invoice).performClick();
        BillerInvoiceBpjsKetenagakerjaanActivity tenagakerja = next(detail, BillerInvoiceBpjsKetenagakerjaanActivity.class);
        // As with the other invoice, the fields are read only once the total has text.
        waitFor(() -> text(tenagakerja, R.id.biller_invoice_bpjsket_total_text).length() > 0);
        assertEquals(Arrays.asList("13012345678", "Rp 43.500", "Rp 54.000", "Rp 57.000", "Jakarta Salemba"), Arrays.asList(
                text(tenagakerja, R.id.biller_invoice_bpjsket_number_text), text(tenagakerja, R.id.biller_invoice_bpjsket_jht_text),
                text(tenagakerja, R.id.biller_invoice_bpjsket_bill_text), text(tenagakerja, R.id.biller_invoice_bpjsket_total_text),
                text(tenagakerja, R.id.biller_invoice_bpjsket_branch_office_text)));
    }

    @Test
    public void theHistoryScrolledWhileAPullToRefreshReloadsItKeepsWorking() {
        logIn(101);
        BillerMainActivity main = openMain();
        RecyclerView history = main.findViewById(R.id.biller_fragment_history_recycler);
        waitFor(() -> history.getAdapter().getItemCount() >= 5);
        // The reload is triggered directly, and the scroll happens while it is still pending. The
        // list must still end with at least five rows and the newest order first.
        main.billerFragmentHistory.loadData(); // what the pull does
        history.scrollBy(0, 100000);
        waitFor(() -> history.getAdapter().getItemCount() >= 5);
        assertEquals("BL2405280006", shownTexts(history.getChildAt(0)).get(1));
    }

    private static BillerMainActivity openMain() {
        // A remote server answers after the screen's first frame, once the tabs' fragments are up.
        synchronized (Looper.getMainLooper().getQueue()) {
            return Robolectric.buildActivity(BillerMainActivity.class).setup().get();
        }
    }

    /**
     * The title and type extras match the ones the menu row put on its intent in the first test.
     */
    private static BillerItemActivity openItem(String title, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillerItemActivity.class)
                .putExtra("INDICATOR_EXTRA_TITLE", title).putExtra("INDICATOR_EXTRA_TYPE", type);
        return Robolectric.buildActivity(BillerItemActivity.class, intent).setup().get();
    }

    /** Types the number and presses the keyboard's done key. */
    private static void type(BillerItemActivity item, String number) {
        EditText editor = item.findViewById(R.id.biller_item_act_client_number);
        editor.requestFocus();
        shadowOf(item).setCurrentFocus(editor);
        editor.setText(number);
        // The done action runs the number check, and the idle runs whatever that check posts to
        // the main thread.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BillerHistoryDetailActivity openDetail(BillerMainActivity main, RecyclerView history, int row) {
        // Scrolling first makes sure the row has a bound view holder before its detail button is
        // clicked.
        history.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        history.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.biller_transaction_recycler_button_detail).performClick();
        // peek leaves the started intent in place instead of taking it.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        BillerHistoryDetailActivity detail = Robolectric.buildActivity(BillerHistoryDetailActivity.class, intent).setup().get();
        // The order code fills in once the detail has loaded, so it marks the screen as ready.
        waitFor(() -> text(detail, R.id.biller_history_detail_act_order_code_text).length() > 0);
        return detail;
    }

    /** The seed's payment methods, stored as the start stores the init answer. */
    private static void storePaymentMethods() {
        // The server seed is converted with Gson and written through the same helper the app uses,
        // so the payment screen finds the methods.
        List<PaymentMethod> methods = new Gson().fromJson(ShopServer.state().list("payment_methods"), new TypeToken<List<PaymentMethod>>() {}.getType());
        new com.dev.obat24.sqlite.SQLiteDatabaseHelper(RuntimeEnvironment.getApplication()).setPaymentMethodList(methods);
    }

    private static JsonObject lastOrder() {
        com.google.gson.JsonArray orders = ShopServer.state().list("biller_orders");
        // The newest order is the last element; the tests call this only after an order has been
        // created.
        return orders.get(orders.size() - 1).getAsJsonObject();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Takes the started intent, checks its target and builds that activity from it, so every
        // extra carries into the next step.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String dialogMessage() {
        // Idles first so that a dialog posted to the main thread exists. Returns null when the
        // latest dialog has no standard message view.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
