/*
 * Checks the account tab of MenuActivity: the rows each of its three lists shows before and after
 * login, the screen each row starts, the unread badges on the tab and on the rows, and the
 * rate-the-app dialog. Rows are found by their text among the laid-out children, and open takes
 * the intent the click recorded. Badge counts come from the server once the menu starts, so the
 * tests wait for the local count to settle before reading any badge.
 */
package com.dev.obat24.home.pengaturan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.account.profil.ProfilActivity;
import com.dev.obat24.account.register.RegisterActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.home.notifikasi.NotifikasiActivity;
import com.dev.obat24.home.voucher.InboxVoucherActivity;
import com.dev.obat24.k24klikpoint.home.K24KlikPointHomeActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ShopServer;

/**
 * The Akun Saya tab of MenuActivity (FragmentPengaturan + PengaturanRecyclerAdapter): its
 * rows, the notification badges and rating the app.
 */
public class AkunSayaTest extends AppTest {

    private SQLiteDatabaseHelper db;

    @Before
    public void storeApiKey() {
        db = new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication());
        // The key is stored before any screen is built, so the first requests already carry it.
        db.setApiKey(ShopServer.state().issueKey(new JsonObject()));
    }

    @Test
    public void menuRowsChangeWhenTheUserLogsInThroughMasuk() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Logged out, the user list offers Masuk and Daftar, the logout list is empty and there
        // are 3 tabs.
        assertEquals(Arrays.asList("Notifikasi", "Masuk", "Daftar", "Poin Saya"), rows(menu, R.id.home_fragment_akun_saya_user_recycler));
        assertEquals(Arrays.asList("Beri Nilai Aplikasi", "Tentang Kami"), rows(menu, R.id.home_fragment_akun_saya_k24klik_recycler));
        assertEquals(Arrays.asList(), rows(menu, R.id.home_fragment_akun_saya_logout_recycler));
        assertEquals(3, ((TabLayout) menu.findViewById(R.id.menu_activity_tabs)).getTabCount());
        assertEquals(RegisterActivity.class.getName(), open(menu, R.id.home_fragment_akun_saya_user_recycler, "Daftar").getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open(menu, R.id.home_fragment_akun_saya_user_recycler, "Masuk")).setup().get();
        ((EditText) login.findViewById(R.id.login_activity_username)).setText("sari.wulandari@mail.example");
        ((EditText) login.findViewById(R.id.login_activity_password)).setText("rahasia123");
        login.findViewById(R.id.login_activity_button_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // MenuActivity rebuilt from the login's intent is logged in: Profil and Voucher Saya take
        // the place of Masuk and Daftar, Keluar appears, and a fourth tab is added.
        menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        assertEquals(Arrays.asList("Notifikasi", "Profil", "Poin Saya", "Voucher Saya"), rows(menu, R.id.home_fragment_akun_saya_user_recycler));
        assertEquals(Arrays.asList("Keluar"), rows(menu, R.id.home_fragment_akun_saya_logout_recycler));
        assertEquals(4, ((TabLayout) menu.findViewById(R.id.menu_activity_tabs)).getTabCount());
    }

    @Test
    public void eachRowOfALoggedInUserOpensItsScreen() {
        logIn(101);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        int user = R.id.home_fragment_akun_saya_user_recycler;
        assertEquals(NotifikasiActivity.class.getName(), open(menu, user, "Notifikasi").getComponent().getClassName());
        assertEquals(ProfilActivity.class.getName(), open(menu, user, "Profil").getComponent().getClassName());
        assertEquals(K24KlikPointHomeActivity.class.getName(), open(menu, user, "Poin Saya").getComponent().getClassName());
        assertEquals(InboxVoucherActivity.class.getName(), open(menu, user, "Voucher Saya").getComponent().getClassName());
        assertEquals(TentangActivity.class.getName(), open(menu, R.id.home_fragment_akun_saya_k24klik_recycler, "Tentang Kami").getComponent().getClassName());
    }

    @Test
    public void badgesShowTheUnreadCountsFromTheServer() {
        logIn(101);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Waiting until notif_all is 5 ensures that the badges are drawn from the server's
        // figures.
        waitFor(() -> db.getNotifAll() == 5);

        // In this seed the tab's 5 is the Notifikasi row's 4 plus the Poin Saya row's 1.
        assertEquals("5", tabBadge(menu));
        assertEquals("4", rowBadge(menu, "Notifikasi"));
        assertEquals("1", rowBadge(menu, "Poin Saya"));
    }

    @Test
    public void badgesAddUnreadOffersAndHideAtZero() {
        logIn(103);
        // The local counts are seeded high and an offer is stored; user 103 has nothing unread on
        // the server, so the wait for 0 shows that the server's answer overwrote them.
        db.setNotif("notif_all", 7);
        db.setNotif("notif_k24klik_point", 2);
        db.setPenawaran("Diskon vitamin", "Potongan 20% hari ini", "");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        waitFor(() -> db.getNotifAll() == 0);

        // The single stored offer still counts as unread, so the tab and Notifikasi both show 1,
        // while Poin Saya at 0 hides its badge.
        assertEquals("1", tabBadge(menu));
        assertEquals("1", rowBadge(menu, "Notifikasi"));
        assertEquals(null, rowBadge(menu, "Poin Saya"));
    }

    @Test
    public void badgesCapAt99() {
        // Adds 100 unread order updates for user 101 on top of the seed's 5, for 105.
        for (int i = 0; i < 100; i++) {
            JsonObject note = new JsonObject();
            note.addProperty("id", 9500 + i);
            note.addProperty("user_id", 101);
            note.addProperty("type", "update_pesanan");
            note.addProperty("read", false);
            ShopServer.state().list("notifications").add(note);
        }
        logIn(101);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        waitFor(() -> db.getNotifAll() == 105);

        // 105 is shown as 99+ on both the tab and the row.
        assertEquals("99+", tabBadge(menu));
        assertEquals("99+", rowBadge(menu, "Notifikasi"));
    }

    @Test
    public void rateRowPostsTheRatingAndOpensTheStore() {
        logIn(101);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(menu, R.id.home_fragment_akun_saya_k24klik_recycler, "Beri Nilai Aplikasi");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted, including starting the store.
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent points at the app's own package id.
        assertEquals("market://details?id=com.dev.obat24", store.getDataString());
        // The rating is posted asynchronously, so the test waits for it after checking the store
        // intent.
        waitFor(() -> ShopServer.state().list("ratings").size() == 1);
        JsonObject rating = ShopServer.state().list("ratings").get(0).getAsJsonObject();
        assertEquals(101, rating.get("user_id").getAsInt());
        assertEquals("android", rating.get("source").getAsString());
    }

    @Test
    public void rateRowLoggedOutOnlyOpensTheStore() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(menu, R.id.home_fragment_akun_saya_k24klik_recycler, "Beri Nilai Aplikasi");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("market://details?id=com.dev.obat24", shadowOf(menu).getNextStartedActivity().getDataString());
        // Logged out, nothing is posted and ratings stays empty.
        assertEquals(0, ShopServer.state().list("ratings").size());
    }

    /**
     * Only laid-out children are read, so a row that has not been laid out would be left out.
     */
    private static List<String> rows(MenuActivity menu, int recycler) {
        RecyclerView list = menu.findViewById(recycler);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.simple_list_recycler_text)).getText().toString());
        }
        return texts;
    }

    private static View row(MenuActivity menu, int recycler, String text) {
        RecyclerView list = menu.findViewById(recycler);
        // indexOf gives -1 for a text that is not there, getChildAt(-1) returns null, and the
        // caller then fails with a NullPointerException.
        return list.getChildAt(rows(menu, recycler).indexOf(text));
    }

    private static void click(MenuActivity menu, int recycler, String text) {
        row(menu, recycler, text).performClick();
    }

    private static Intent open(MenuActivity menu, int recycler, String text) {
        click(menu, recycler, text);
        // The click only records the intent, and getNextStartedActivity takes it, so each call to
        // open uses up one started intent.
        return shadowOf(menu).getNextStartedActivity();
    }

    /** The badge text of a row of the user list, or null when the badge is hidden. */
    private static String rowBadge(MenuActivity menu, String text) {
        View row = row(menu, R.id.home_fragment_akun_saya_user_recycler, text);
        if (row.findViewById(R.id.notifikasi_badge_container).getVisibility() != View.VISIBLE) return null;
        return ((TextView) row.findViewById(R.id.notifikasi_badge_text)).getText().toString();
    }

    /** The badge text of the Akun Saya tab, or null when it is hidden. */
    private static String tabBadge(MenuActivity menu) {
        TabLayout tabs = menu.findViewById(R.id.menu_activity_tabs);
        // The account tab is the last one, whose position moves between 2 and 3 with the login
        // state.
        View tab = tabs.getTabAt(tabs.getTabCount() - 1).getCustomView();
        if (tab.findViewById(R.id.menu_tab_badge_container).getVisibility() != View.VISIBLE) return null;
        return ((TextView) tab.findViewById(R.id.menu_tab_badge_text)).getText().toString();
    }
}
