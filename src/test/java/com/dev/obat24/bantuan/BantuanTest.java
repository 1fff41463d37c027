/*
 * Drives the help menu under Robolectric. It builds BantuanActivity with an API key set and checks
 * its four rows. It then clicks each row and builds the screen named by the intent the menu
 * started. The FAQ and the two list-style terms screens are checked by the text of their bound
 * rows. The transaction terms screen is checked through the HTML handed to its WebView, which must
 * be the server's stored text wrapped in html and body tags.
 */
package com.dev.obat24.bantuan;

import static com.dev.obat24.home.notifikasi.NotifikasiTest.showRows;
import static com.dev.obat24.home.notifikasi.NotifikasiTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import server.ShopServer;

/** The help menu, the FAQ and the three terms pages. */
@Config(qualifiers = "h2000dp")
public class BantuanTest extends AppTest {

    @Test
    public void helpRowsOpenTheFaqAndTheTermsFromTheServer() {
        // Called before the menu is built, because every screen opened below shows content that
        // comes from ShopServer.
        withApiKey();
        BantuanActivity menu = Robolectric.buildActivity(BantuanActivity.class).setup().get();
        RecyclerView rows = menu.findViewById(R.id.bantuan_activity_recycler);
        assertEquals(Arrays.asList("Ketentuan Transaksi", "Ketentuan Penggunaan", "Ketentuan Layanan", "Tanya Jawab (FAQ)"),
                texts(rows, R.id.simple_list_recycler_text));

        // Row index 3 is the FAQ, following the order asserted just above.
        RecyclerView faq = list(open(menu, rows, 3, BantuanFaqActivity.class));
        // showRows runs before texts reads the rows, so the rows being read are laid out and
        // bound.
        showRows(faq, 4);
        assertEquals("Bagaimana cara memesan obat?", texts(faq, R.id.bantuan_list_recycler_text_main).get(0));
        // The answer is compared after trim(), so whitespace around the bound text does not affect
        // the check.
        assertEquals("Cari produk, masukkan ke keranjang, lalu pilih alamat, pengiriman dan pembayaran.",
                texts(faq, R.id.bantuan_list_recycler_text_sub).get(0).trim());

        RecyclerView usage = list(open(menu, rows, 1, KetentuanPenggunaanActivity.class));
        showRows(usage, 3);
        assertEquals(Arrays.asList("Akun", "Data Pribadi", "Larangan"), texts(usage, R.id.bantuan_list_recycler_text_main));

        RecyclerView service = list(open(menu, rows, 2, KetentuanLayananActivity.class));
        showRows(service, 3);
        assertEquals(Arrays.asList("Jam Layanan", "Konsultasi Apoteker", "Pengembalian"), texts(service, R.id.bantuan_list_recycler_text_main));
        // Index 1 is the second row, so this answer must sit under the second heading asserted
        // above.
        assertEquals("Konsultasi obat dengan apoteker tersedia gratis melalui live chat.",
                texts(service, R.id.bantuan_list_recycler_text_sub).get(1).trim());

        Activity transaksi = open(menu, rows, 0, KetentuanTransaksiActivity.class);
        WebView web = transaksi.findViewById(R.id.tools_webviewer_webview);
        // The HTML reaches the WebView later, so the test waits until the shadow has recorded a
        // loadDataWithBaseURL call before reading it.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals("<html><body>" + ShopServer.state().object("ketentuan_transaksi").get("text").getAsString() + "</body></html>",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
        // Once content is handed to the WebView, the default layout is hidden.
        assertEquals(View.GONE, transaksi.findViewById(R.id.tools_webviewer_layout_default).getVisibility());
    }

    /**
     * Clicks the row and checks that the menu started exactly the expected screen. It then builds
     * that screen from the same intent, so any extras the menu put on it carry over.
     */
    private static Activity open(Activity menu, RecyclerView rows, int row, Class<? extends Activity> screen) {
        rows.getChildAt(row).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Every list-style help screen uses this same RecyclerView id.
     */
    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.bantuan_list_activity_recycler);
    }
}
