/*
 * Robolectric tests of the app's start: the first-run onboarding, later launches and launches from
 * a push notification's tap. Each step takes the intent the previous activity started, through
 * shadowOf(...).getNextStartedActivity(), and builds the next activity from it. The chain
 * SplashActivity, WelcomeActivity, MenuActivity is therefore driven by hand. The tests share the
 * app's SQLite database through db, the first-run flag in shared preferences and ShopServer's
 * state. ranBefore sets the flag and a key so the splash skips the welcome slides. The push tests
 * check the popup and the screen MenuActivity opens from the extras tap() puts on the intent.
 */
package com.dev.obat24.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.home.notifikasi.pesan.PesanActivity;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import server.ShopServer;

/**
 * The start (first-run onboarding and later runs) and opening the app from a push
 * notification: SplashActivity launched as the launcher or the notification's tap does.
 */
public class SplashActivityTest extends AppTest {

    /**
     * Both fields point at the same application, so db reads what the start wrote through the
     * app's own helper.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SQLiteDatabaseHelper db = new SQLiteDatabaseHelper(app);

    @Test
    public void firstRunShowsTheWelcomeSlidesFillsTheTablesAndSkipOpensTheHomeScreen() throws Exception {
        // With no first-run flag stored, this launch counts as the first run.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();

        // The lookup tables are already filled when setup returns, so they are asserted without
        // waiting; the API key comes from the server later and is waited for.
        assertEquals("DKI Jakarta", db.getProvince("1").getName());
        assertEquals("Menunggu pembayaran", db.getCartStatus(1));
        waitFor(() -> db.getApiKey() != null);
        // Exactly one key is issued for this start.
        assertEquals(1, ShopServer.state().list("api_keys").size());

        Intent toWelcome = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), toWelcome.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, toWelcome).setup().get();
        ViewPager slides = welcome.findViewById(R.id.welcome_view_pager);
        // Five slides; slideShows looks only at the page currently in view, so the welcome text
        // must be on the first one.
        assertEquals(5, slides.getAdapter().getCount());
        assertTrue(slideShows(slides, "Selamat Datang"));

        // Skip finishes the welcome screen and starts the home with the from-splash extra set to
        // true.
        welcome.findViewById(R.id.welcome_button_skip).performClick();
        assertTrue(welcome.isFinishing());
        Intent toMenu = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), toMenu.getComponent().getClassName());
        assertTrue(toMenu.getBooleanExtra(MenuActivity.INDICATOR_EXTRA_FROM_SPLASH, false));

        // the config from init came before the home's views: its buttons and tiles still show
        waitFor(() -> "1".equals(db.getConfigParam("RESEP_ACTIVE")));
        // Waiting for the config before building the home gives its views a stored config to read.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, toMenu).setup().get();
        TabLayout tabs = menu.findViewById(R.id.menu_activity_tabs);
        assertEquals(3, tabs.getTabCount());
        // The home opens nothing further on its own here.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(menu.findViewById(R.id.home_fragment_beranda_resep_container).isShown());
        assertTrue(menu.findViewById(R.id.home_fragment_beranda_medicall_container).isShown());
        ((ViewPager) menu.findViewById(R.id.menu_activity_viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((RecyclerView) menu.findViewById(R.id.home_fragment_layanan_recycler)).getAdapter().getItemCount());
        // Back from the home leaves the app: the launch screen keeps no history
        assertTrue((app.getPackageManager().getActivityInfo(splash.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }

    @Test
    public void finishButtonShowsOnlyOnTheLastSlideAndOpensTheHomeScreen() {
        // The welcome screen is built directly here, without a splash before it.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(app, WelcomeActivity.class).putExtra("INDICATOR_EXTRA_FROM_SPLASH", true)).setup().get();
        ViewPager slides = welcome.findViewById(R.id.welcome_view_pager);
        View finish = welcome.findViewById(R.id.welcome_button_finish);

        // Of the five slides, index 3 is the next-to-last, where finish stays hidden, and index 4
        // is the last, where it shows.
        slides.setCurrentItem(3);
        assertEquals(View.GONE, finish.getVisibility());
        slides.setCurrentItem(4);
        assertEquals(View.VISIBLE, finish.getVisibility());

        finish.performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(MenuActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterRunGoesStraightToTheHomeScreen() {
        // The first launch only takes the app past the first run; waiting for the key lets its
        // init finish before the second launch.
        Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        waitFor(() -> db.getApiKey() != null);

        // The second launch skips the slides, carries no message extra and finishes itself so it
        // leaves the back stack.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(MenuActivity.INDICATOR_EXTRA_FROM_SPLASH, false));
        assertFalse(next.hasExtra(MenuActivity.INDICATOR_EXTRA_SHOW_MESSAGE));
        assertTrue("the splash leaves the back stack", again.isFinishing());
    }

    @Test
    public void pushNotificationShowsItsMessageOnTheHomeScreenAndOpensItsProduct() {
        // Without ranBefore the splash would go to the welcome slides instead of the home.
        ranBefore();
        // With no link, the product target is taken from activity_name and its id, which reaches
        // the product screen as the string extra "110".
        MenuActivity menu = menuFromTap(tap("Vitamin C sedang promo hari ini", "", "product", "110"));

        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Vitamin C sedang promo hari ini", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        click(popup);

        Intent product = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("110", product.getStringExtra(ProductDetailActivity.INDICATOR_EXTRA_PRODUCT_ID));
    }

    /**
     * What the popup offers follows the push's extras: a link before a screen name, a product
     * only with its id, and no popup without a message.
     */
    @Test
    public void pushPopupOffersTheTargetItsExtrasName() {
        ranBefore();

        // When a link is given it wins over the screen name: the product id comes from the link's
        // trailing number, 105, and is passed as an int extra, not the "110" of the extras.
        MenuActivity menu = menuFromTap(tap("Promo obat batuk", "m.shop.example/p/105", "product", "110"));
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        // A popup with a target has a close button next to its main button.
        assertEquals(getString(R.string.tutup), popup.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(popup);
        Intent linked = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), linked.getComponent().getClassName());
        assertEquals(105, linked.getIntExtra(ProductDetailActivity.INDICATOR_EXTRA_PRODUCT_ID, 0));

        // The "pesan" target needs no id and opens PesanActivity.
        menu = menuFromTap(tap("Ada pesan baru untuk Anda", "", "pesan", null));
        click((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(PesanActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // With no link and no screen name the popup only informs: its main button reads OK and the
        // negative button is hidden.
        menuFromTap(tap("Terima kasih telah berbelanja", "", "", null));
        popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(getString(R.string.ok), popup.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, popup.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // An empty message shows no popup at all; the latest dialog stays the same object and the
        // home starts nothing, although a link and a product are given.
        Dialog before = ShadowDialog.getLatestDialog();
        menu = menuFromTap(tap("", "m.shop.example/p/105", "product", "110"));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void pushOnTheFirstRunKeepsItsMessageThroughTheWelcomeSlides() {
        // No ranBefore here, so the push arrives on the first run and the splash goes to the
        // welcome slides.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                tap("Selamat datang, ada voucher untuk Anda", "", "", null)).setup().get();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();

        welcome.findViewById(R.id.welcome_button_skip).performClick();
        Intent toMenu = shadowOf(welcome).getNextStartedActivity();
        // The message is handed on from splash to welcome to home and arrives as the home's
        // show-message extra after skip.
        assertEquals("Selamat datang, ada voucher untuk Anda", toMenu.getStringExtra(MenuActivity.INDICATOR_EXTRA_SHOW_MESSAGE));
    }

    private Intent launcher() {
        // The intent the launcher sends: ACTION_MAIN with CATEGORY_LAUNCHER, made explicit for
        // SplashActivity.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
    }

    /**
     * The intent a push notification's tap starts (messaging/BaseMessagingService.sendNotification).
     */
    private Intent tap(String message, String messageLink, String activityName, String activityPassId) {
        Intent intent = new Intent(app, SplashActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("message_link", messageLink);
        intent.putExtra("activity_name", activityName);
        // The id extra is left out entirely when null, so the cases without an id test a missing
        // key, not an empty value.
        if (activityPassId != null) intent.putExtra("activity_pass_id", activityPassId);
        return intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The app has run before: past the first run, with the API key it was given.
     */
    private void ranBefore() {
        // commit writes the flag at once, before the next activity reads it; the key is issued by
        // ShopServer and stored so the splash finds an existing key.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("com.dev.obat24.FIRSTRUN", false).commit();
        db.setApiKey(ShopServer.state().issueKey(new JsonObject()));
    }

    private MenuActivity menuFromTap(Intent tap) {
        // Every tap here must lead the splash to the home; the helper asserts that before building
        // MenuActivity from the started intent.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Intent toMenu = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), toMenu.getComponent().getClassName());
        return Robolectric.buildActivity(MenuActivity.class, toMenu).setup().get();
    }

    /**
     * Taps the popup's main button; the dialog hands the tap on through the main looper.
     */
    private static void click(AlertDialog popup) {
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without this idle the posted click would not run, and the popup's target would not be
        // started yet when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String getString(int id) {
        return app.getString(id);
    }

    /**
     * Whether the slide in view shows the text.
     */
    private static boolean slideShows(ViewPager pager, String text) {
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Only the child whose left edge equals the pager's scroll position is searched;
            // neighbouring pages are laid out off screen and would otherwise match too.
            if (page.getLeft() == pager.getScrollX()) page.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }
}
