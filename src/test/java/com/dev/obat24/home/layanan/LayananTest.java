/*
 * Builds MenuActivity, selects a tab and calls AppUtils.initApp, then reads the tile texts of the
 * Layanan list in order. The first test also follows the Bantuan, Kotak P3K and Live Chat tiles,
 * building the chat screen from its started intent and reading its text lines. The second sets
 * server config flags so that the Medi-call tile drops out and the FSoft tile appears. The
 * class-wide h2000dp qualifier gives a screen tall enough for all six tiles to be laid out.
 */
package com.dev.obat24.home.layanan;

import static com.dev.obat24.home.notifikasi.NotifikasiTest.showRows;
import static com.dev.obat24.home.notifikasi.NotifikasiTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.bantuan.BantuanActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.wishlist.WishlistActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ShopServer;

/**
 * The Layanan tab's tiles (some added by the server's config, which the start loads with
 * AppUtils.initApp) and live chat from its tile.
 */
@Config(qualifiers = "h2000dp")
public class LayananTest extends AppTest {

    @Test
    public void configAddsTilesAndLiveChatOpensWithTheUsersDetails() {
        logIn(101);
        FirebaseInstanceId.getInstance().setToken("token-101");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        TabLayout tabs = menu.findViewById(R.id.menu_activity_tabs);
        tabs.getTabAt(2).select();
        // initApp is called after the tab is selected, and the tiles it adds appear in the list.
        AppUtils.getInstance().initApp(menu);
        RecyclerView tiles = menu.findViewById(R.id.home_fragment_layanan_recycler);
        showRows(tiles, 6);
        assertEquals(Arrays.asList("Live Chat", "Kotak P3K", "Medi-call", "Permintaan Produk", "Konfirmasi Pembayaran", "Bantuan"),
                texts(tiles, R.id.simple_list_recycler_text));

        tiles.getChildAt(5).performClick();
        assertEquals(BantuanActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Kotak P3K opens the wishlist screen.
        tiles.getChildAt(1).performClick();
        assertEquals(WishlistActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        tiles.getChildAt(0).performClick();
        // The chat screen is built from the intent that the Live Chat tile started.
        ZopimChatActivity chat = Robolectric.buildActivity(ZopimChatActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // The chat screen's first layout lists the logged-in user's name, email and phone, then a
        // line saying chat is not available.
        assertEquals(Arrays.asList("Nama: Sari Wulandari", "Email: sari.wulandari@mail.example", "Telepon: 081234567801",
                "Layanan chat tidak tersedia."), lines((ViewGroup) chat.findViewById(android.R.id.content)));
    }

    @Test
    public void tilesFollowTheConfigFlags() {
        withApiKey();
        // Medi-call is switched off and FSoft switched on in the server's config, so after initApp
        // one tile is gone and the other is added.
        ShopServer.state().object("config").addProperty("INAPP_MEDICALL_ACTIVE", "0");
        ShopServer.state().object("config").addProperty("INAPP_FSOFT_ACTIVE", "1");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ((TabLayout) menu.findViewById(R.id.menu_activity_tabs)).getTabAt(1).select();
        AppUtils.getInstance().initApp(menu);
        RecyclerView tiles = menu.findViewById(R.id.home_fragment_layanan_recycler);
        showRows(tiles, 6);
        // Without Medi-call the order changes: Konfirmasi Pembayaran comes before Permintaan
        // Produk, and FSoft sits just before Bantuan.
        assertEquals(Arrays.asList("Live Chat", "Kotak P3K", "Konfirmasi Pembayaran", "Permintaan Produk", "FSoft", "Bantuan"),
                texts(tiles, R.id.simple_list_recycler_text));
    }

    private static List<String> lines(ViewGroup content) {
        // Every child of the content view's first child is read as a TextView; a child that is not
        // a TextView would throw ClassCastException.
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) lines.add(((TextView) layout.getChildAt(i)).getText().toString());
        return lines;
    }
}
