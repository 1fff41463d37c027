/*
 * Robolectric tests of the points home and its tabs: balance, history with its filter, terms, the
 * daily-point game and game chances, the member card and sharing. open() logs a user in, shortens
 * the server's game durations to one second and builds the activity. It keeps the controller so a
 * test can call pause().resume() to make the screen reload from the server. The tests read fields
 * of the activity's fragments (balance, snkFragment, gameFragment, cardFragment) to know when data
 * has arrived. play() drives DailyPointActivity to its end, message() reads the result dialog, and
 * balance() reads the server's stored point balance.
 */
package com.dev.obat24.k24klikpoint.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.base.BaseDialog;
import com.dev.obat24.k24klikpoint.dailypoint.DailyPointActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.ShopServer;

/**
 * The points home (K24KlikPointHomeActivity and its tabs): balance, history and terms, the
 * daily point and a game chance (DailyPointActivity), the member card, sharing.
 */
public class K24KlikPointHomeTest extends AppTest {

    /**
     * Holds the controller of the latest open(); pause().resume() on it triggers the reload the
     * tests check.
     */
    private ActivityController<K24KlikPointHomeActivity> controller;

    private K24KlikPointHomeActivity open(int userId) {
        logIn(userId);
        // Games of one second keep the tests short.
        ShopServer.state().object("point_rules").addProperty("dailypoint_duration", 1);
        // Chance 701 is the one the chance test plays; its game is shortened here for every test.
        ShopServer.state().find("gamification_chances", "id", "701").addProperty("duration", 1);
        controller = Robolectric.buildActivity(K24KlikPointHomeActivity.class).setup();
        K24KlikPointHomeActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the tabs are added late
        // The balance and the terms text are loaded separately, so both must be set before a test
        // reads the screen.
        waitFor(() -> home.balance != null && home.snkFragment.ketentuanText != null);
        return home;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Header and amount of each history row shown. */
    private static List<String> history(K24KlikPointHomeActivity home) {
        RecyclerView list = home.findViewById(R.id.k24klikpoint_history_fragment_recycler_main);
        // Rows only become child views after a measure and layout; the fixed 1000 by 5000 area is
        // large enough for every row of the tests' data to be laid out and counted.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.k24klikpoint_history_recycler_text_header) + " " + text(row, R.id.k24klikpoint_history_recycler_text_amount));
        }
        return rows;
    }

    private static double balance(int userId) {
        // The server stores the balance as a number, read as a double and compared with a delta of
        // 0.
        return ShopServer.state().user(String.valueOf(userId)).get("point_balance").getAsDouble();
    }

    @Test
    public void balanceHistoryFilterAndTerms() {
        K24KlikPointHomeActivity home = open(101);
        // A balance of 12,500 shows shortened as 12rb; the dialog below gives the full value.
        assertEquals("12rb", text(home, R.id.k24klikpoint_home_text_point));
        assertEquals(List.of("Poin harian +940", "Poin dari belanja +1.560", "Poin dari belanja -10.000", "Bonus pengguna baru +20.000"), history(home));
        // The in filter keeps the three positive rows of four, and the out filter keeps the single
        // debit.
        home.findViewById(R.id.k24klikpoint_history_fragment_text_filter_in).performClick();
        assertEquals(3, history(home).size());
        home.findViewById(R.id.k24klikpoint_history_fragment_text_filter_out).performClick();
        assertEquals(List.of("Poin dari belanja -10.000"), history(home));
        // A reload (back from another screen) keeps the chosen filter.
        JsonObject spent = new JsonObject();
        // A debit of type DB for user 101, shown with the header Poin keluar; after the reload it
        // is the newest row and the out filter, still chosen, gives two rows.
        spent.addProperty("user_id", 101);
        spent.addProperty("type", "DB");
        spent.addProperty("amount", 500);
        spent.addProperty("created_date", "2030-01-01 10:00:00");
        ShopServer.state().list("point_transactions").add(spent);
        controller.pause().resume();
        waitFor(() -> history(home).size() == 2);
        assertEquals("Poin keluar -500", history(home).get(0));

        // A tap on the balance starts a dialog activity with the full balance and thousands
        // separators.
        home.findViewById(R.id.k24klikpoint_home_layout_point).performClick();
        assertEquals("Poin Anda: 12.500", shadowOf(home).getNextStartedActivity().getStringExtra(BaseDialog.EXTRA_DIALOG_MESSAGE));
        // The terms are loaded into the WebView as data, which the shadow records as the last
        // loadDataWithBaseURL call.
        String terms = shadowOf((android.webkit.WebView) home.findViewById(R.id.k24klikpoint_snk_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(terms.startsWith("<html><body><h3>Ketentuan K24Klik Points</h3>"));
    }

    @Test
    public void balanceIsShortenedToThousandsAndMillionsAndAMissingAccountAsksForLogin() {
        // User 103's balance reaches the millions and shows as 1jt.
        assertEquals("1jt", text(open(103), R.id.k24klikpoint_home_text_point));

        // Below a thousand, 999 shows unshortened and the show-more text is hidden.
        ShopServer.state().user("101").addProperty("point_balance", 999);
        K24KlikPointHomeActivity home = open(101);
        assertEquals("999", text(home, R.id.k24klikpoint_home_text_point));
        assertEquals(View.GONE, home.findViewById(R.id.k24klikpoint_home_text_point_show_more).getVisibility());

        // The server no longer knows the account: its message_debug sends the user to log in.
        ShopServer.state().list("users").remove(ShopServer.state().user("101"));
        // After the user is removed on the server, the reload's answer leads to LoginActivity;
        // peek waits without taking the intent, so it can still be asserted.
        controller.pause().resume();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dailyPointIsPlayedOnceADay() {
        K24KlikPointHomeActivity home = open(101);
        View tile = home.findViewById(R.id.k24klikpoint_history_activity_button_mainkan);
        assertEquals("Main & Dapatkan Poin Harian", text(home, R.id.k24klikpoint_history_activity_text_mainkan_header));
        tile.performClick();
        // Seven taps give seven points: 12,500 + 7 = 12,507 on the server.
        play(shadowOf(home).getNextStartedActivity(), 7);
        assertEquals("Selamat! Anda mendapatkan 7 poin.", message());
        assertEquals(12507, balance(101), 0);

        // Back on the home the tile is spent: grey, and a tap opens nothing.
        controller.pause().resume();
        // hasGotPoint is set by the reload's answer; after it the header changes, the new row
        // heads the history and the tile opens nothing.
        waitFor(() -> home.gameFragment.hasGotPoint);
        assertEquals("Poin harian sudah didapat", text(home, R.id.k24klikpoint_history_activity_text_mainkan_header));
        assertEquals("Poin harian +7", history(home).get(0));
        tile.performClick();
        assertNull(shadowOf(home).getNextStartedActivity());

        // The server refuses a second claim of the day.
        DailyPointActivity second = Robolectric.buildActivity(DailyPointActivity.class).setup().get();
        // A second game started the same day, without a chance id, is told by the server that the
        // point is taken: the header says so and the start button is hidden.
        waitFor(() -> "Poin harian sudah didapat".equals(text(second, R.id.dailypoint_activity_header)));
        assertEquals(View.GONE, second.findViewById(R.id.dailypoint_activity_button_start).getVisibility());
    }

    @Test
    public void aGameChanceMultipliesTheTapsAndIsUsedUp() {
        // The server names the point transaction that gave the chance by its id.
        ShopServer.state().find("gamification_chances", "id", "701").addProperty("pointtransaction_id", 8003);
        K24KlikPointHomeActivity home = open(101);
        RecyclerView chances = home.findViewById(R.id.k24klikpoint_game_fragment_chance_sub_recycler);
        // Only chance 701 is listed; the other one has ended.
        assertEquals(1, chances.getAdapter().getItemCount()); // 702 has ended
        chances.measure(0, 0);
        chances.layout(0, 0, 1000, 1000);
        // The detail button opens the purchase that gave the chance, found through point
        // transaction 8003 and passed as its transaction code.
        chances.getChildAt(0).findViewById(R.id.k24klikpoint_chance_recycler_button_detail).performClick();
        assertEquals("OB2405090010", shadowOf(home).getNextStartedActivity().getStringExtra("INDICATOR_EXTRA_TRANSACTION_CODE"));
        chances.getChildAt(0).findViewById(R.id.k24klikpoint_chance_recycler_button_mainkan).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The play button passes the chance id, which makes the game count under that chance.
        assertEquals(701, intent.getIntExtra(DailyPointActivity.INDICATOR_EXTRA_GAMIFICATION_CHANCE_ID, 0));

        // 200 taps at 2 points give 400, capped at 300, so the balance goes from 12,500 to 12,800.
        play(intent, 200); // 2 points a tap, up to 300
        assertEquals(12800, balance(101), 0);
        // Playing uses the chance up on the server, so after the reload the list is empty and its
        // section is hidden.
        assertEquals("USED", ShopServer.state().find("gamification_chances", "id", "701").get("status").getAsString());
        controller.pause().resume();
        waitFor(() -> home.gameFragment.gamificationChances.isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.k24klikpoint_game_fragment_chance_sub).getVisibility());
    }

    /** Starts the game of the intent, taps Caphy the given times and lets the time run out. */
    private static DailyPointActivity play(Intent intent, int taps) {
        DailyPointActivity game = Robolectric.buildActivity(DailyPointActivity.class, intent).setup().get();
        View start = game.findViewById(R.id.dailypoint_activity_button_start);
        // The start button is enabled only once the game's setup has loaded, so a click before
        // then would be lost.
        waitFor(start::isEnabled);
        start.performClick();
        for (int i = 0; i < taps; i++) game.findViewById(R.id.dailypoint_activity_caphy).performClick();
        // Running the main looper for 2 s lets the one-second game timer end, and the result
        // dialog then comes from the server's answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the tests' games last 1 s
        waitFor(() -> message() != null);
        return game;
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // A dialog without a message view gives null, so waitFor can keep polling until the result
        // dialog appears.
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void memberCardEnlargesItsCodesAndTheInvitationIsShared() {
        K24KlikPointHomeActivity home = open(101);
        assertEquals("Nama: Sari Wulandari", text(home, R.id.k24klikpoint_card_fragment_text_name));
        // The member number is shown in groups of four digits.
        assertEquals("ID: 2401 0101 0012 3456", text(home, R.id.k24klikpoint_card_fragment_text_id));
        ImageView qr = home.findViewById(R.id.k24klikpoint_card_fragment_image_qr);
        // The QR and barcode bitmaps are drawn asynchronously; the QR is 500 px wide.
        waitFor(() -> qr.getDrawable() != null && home.cardFragment.bitmapBarcode != null);
        assertEquals(500, home.cardFragment.bitmapQr.getWidth());

        // With the settings permission granted, a tap on the QR opens a bottom sheet with the same
        // bitmap and raises the window brightness to 225/255.
        shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        qr.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView enlarged = ShadowDialog.getLatestDialog().findViewById(R.id.k24klikpoint_card_bottomsheet_imageview_main);
        assertEquals(home.cardFragment.bitmapQr, ((android.graphics.drawable.BitmapDrawable) enlarged.getDrawable()).getBitmap());
        assertEquals(225 / 255f, home.getWindow().getAttributes().screenBrightness, 0.001);

        // Share starts a chooser; the intent it wraps as EXTRA_INTENT carries the invitation text.
        shadowOf(home).clickMenuItem(R.id.menu_k24klikpoint_share);
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Kumpulkan poin setiap belanja obat di aplikasi Obat24!", share.getStringExtra(Intent.EXTRA_TEXT));

        // A user without a member number sees no codes; the Kado button follows the server.
        ShopServer.state().object("point_rules").addProperty("klikkado_active", false);
        // User 102 has no member number, so the id shows a dash and the QR block is hidden; the
        // Kado button is hidden because the server's rule was switched off above.
        K24KlikPointHomeActivity other = open(102);
        assertEquals("ID: -", text(other, R.id.k24klikpoint_card_fragment_text_id));
        assertEquals(View.GONE, other.findViewById(R.id.k24klikpoint_card_fragment_layout_qr).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.k24klikpoint_history_activity_button_kado).getVisibility());
    }
}
