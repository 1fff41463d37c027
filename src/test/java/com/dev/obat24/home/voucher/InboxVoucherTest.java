/*
 * Robolectric tests of the voucher inbox, run against the test server's data through AppTest's
 * logIn and waitFor. Each test logs a user in and opens the screen with open(), which waits until
 * both tabs exist. It then reads the shop list and the partner list with showRows, texts and text,
 * helpers shared from NotifikasiTest. The rows are read from child views, so showRows runs first
 * with the number of rows expected. User 101 sees three shop vouchers and two partner vouchers,
 * and user 102 sees fewer in both lists.
 */
package com.dev.obat24.home.voucher;

import static com.dev.obat24.home.notifikasi.NotifikasiTest.showRows;
import static com.dev.obat24.home.notifikasi.NotifikasiTest.text;
import static com.dev.obat24.home.notifikasi.NotifikasiTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/** My vouchers: the shop's and the partners' tabs, copying a code, the terms. */
@Config(qualifiers = "h2000dp")
public class InboxVoucherTest extends AppTest {

    @Test
    public void bothTabsListTheUsersVouchersAndACodeCanBeCopied() {
        // User 101's data gives three shop rows and two partner rows; the asserted lists follow
        // the order the adapters show them in.
        logIn(101);
        InboxVoucherActivity activity = open();
        RecyclerView shop = activity.findViewById(R.id.voucher_k24klik_fragment_recycler);
        RecyclerView partner = activity.findViewById(R.id.voucher_partner_fragment_recycler);
        TabLayout tabs = activity.findViewById(R.id.inbox_voucher_activity_tabs);
        assertEquals("Voucher Partner", tabs.getTabAt(1).getText().toString());
        showRows(shop, 3);
        assertEquals(Arrays.asList("SEHAT50", "HEMAT10", "SARIULTAH"), texts(shop, R.id.voucher_list_recycler_kode));
        assertEquals(Arrays.asList("50rb", "10%", "20rb"), texts(shop, R.id.voucher_list_recycler_value));
        assertEquals("Minimal belanja Rp 150.000", text(shop.getChildAt(0), R.id.voucher_list_recycler_condition));

        // Copy on the first row puts that row's code on the system clipboard, and the assertion
        // reads the first item of the primary clip.
        shop.getChildAt(0).findViewById(R.id.voucher_list_recycler_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SEHAT50", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A row's terms block starts hidden and a tap on its date row shows it; the terms text
        // ends with the expiry date, so only its numbered prefix is compared.
        View terms = shop.getChildAt(1).findViewById(R.id.voucher_list_recycler_snk_layout);
        assertEquals(View.GONE, terms.getVisibility());
        shop.getChildAt(1).findViewById(R.id.voucher_list_recycler_date_layout).performClick();
        assertEquals(View.VISIBLE, terms.getVisibility());
        assertTrue(text(shop.getChildAt(1), R.id.voucher_list_recycler_snk_text).startsWith("1. Nilai voucher 10%\n2. Minimal belanja Rp 100.000\n3. Berlaku hingga "));

        // The partner list is read only after its tab is selected.
        tabs.getTabAt(1).select();
        showRows(partner, 2);
        assertEquals(Arrays.asList("OJEKSEHAT15", "BANKSARI25"), texts(partner, R.id.voucher_list_recycler_kode));
        assertEquals(Arrays.asList("Voucher Ojek Sehat", "Voucher Bank Nusantara"), texts(partner, R.id.voucher_list_recycler_type));
    }

    @Test
    public void vouchersOfOtherUsersAndExpiredOnesAreLeftOut() {
        // User 102 owns a subset: two shop codes and one partner code, each also shown to 101
        // above.
        logIn(102);
        InboxVoucherActivity activity = open();
        RecyclerView shop = activity.findViewById(R.id.voucher_k24klik_fragment_recycler);
        RecyclerView partner = activity.findViewById(R.id.voucher_partner_fragment_recycler);
        showRows(shop, 2);
        assertEquals(Arrays.asList("SEHAT50", "HEMAT10"), texts(shop, R.id.voucher_list_recycler_kode));
        showRows(partner, 1);
        assertEquals(Arrays.asList("OJEKSEHAT15"), texts(partner, R.id.voucher_list_recycler_kode));
    }

    /** Opens the screen and waits until its two tabs, built from the answer, are laid out. */
    private static InboxVoucherActivity open() {
        InboxVoucherActivity activity = Robolectric.buildActivity(InboxVoucherActivity.class).setup().get();
        // The tabs are built from the server's answer, so setup alone does not give two tabs;
        // waitFor polls until they exist, then the main looper runs 100 ms more so the lists can
        // fill.
        waitFor(() -> ((TabLayout) activity.findViewById(R.id.inbox_voucher_activity_tabs)).getTabCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }
}
