/*
 * Robolectric tests of the KlikKado screen against the fake ShopServer's state. Each test first
 * sets the price to 250 in the server's point rules, then calls open, which reaches the screen the
 * way a person would: through the points home and its Kado button. payAndOpen performs one
 * purchase: it pays, checks that Back is held while the box waits, taps the box and advances the
 * clock until the reward shows. The assertions then compare the screen's texts with the server's
 * stored balance and vouchers.
 */
package com.dev.obat24.k24klikpoint.kado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.home.voucher.InboxVoucherActivity;
import com.dev.obat24.k24klikpoint.home.K24KlikPointHomeActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.ShopServer;

/**
 * The KlikKado gift box: opened from the points home's Kado button, paid with points, it gives
 * points or a voucher; a balance below the price is refused.
 */
public class KadoActivityTest extends AppTest {

    /** Opens the points home of the user and, through its Kado button, the gift box. */
    private static KadoActivity open(int userId) {
        // Logging in comes first, so the home screen built next and its calls run as this user.
        logIn(userId);
        K24KlikPointHomeActivity home = Robolectric.buildActivity(K24KlikPointHomeActivity.class).setup().get();
        View button = home.findViewById(R.id.k24klikpoint_history_activity_button_kado);
        // The button is polled rather than clicked at once, because the home shows it only after
        // its own loading.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // The intent the click started is taken from the home and used to build the screen, so the
        // screen gets whatever extras the home put in.
        KadoActivity kado = Robolectric.buildActivity(KadoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // This label shows the price only once it has loaded; 250 matches the klikkado_pay that
        // each test sets before calling open.
        waitFor(() -> text(kado, R.id.kado_activity_button_pay).equals("Buka dengan 250 Poin"));
        return kado;
    }

    private static String text(KadoActivity kado, int id) {
        return ((TextView) kado.findViewById(id)).getText().toString();
    }

    private static boolean shown(KadoActivity kado, int id) {
        return kado.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Pays, checks that Back waits for the box to be opened, opens it and waits for the reward. */
    private static void payAndOpen(KadoActivity kado) {
        kado.findViewById(R.id.kado_activity_button_pay).performClick();
        // Paying goes through the server, so the test polls the screen's kadoShown field instead
        // of checking right after the click.
        waitFor(() -> kado.kadoShown);
        assertTrue(shown(kado, R.id.kado_activity_layout_klikdisini));
        kado.onBackPressed();
        // While the unopened box is shown, Back does not finish the screen; the refused-balance
        // test shows that Back does finish it otherwise.
        assertFalse(kado.isFinishing());
        kado.findViewById(R.id.kado_activity_image_kado).performClick();
        // Advancing the main looper's clock by two seconds lets the delayed steps of the opening
        // run before the reward's close button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(kado, R.id.kado_activity_image_reward_close));
    }

    private static int caphy(KadoActivity kado) {
        // The shadow gives the resource id the image's drawable was created from, so it can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) kado.findViewById(R.id.kado_activity_image_caphy)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theBoxIsPaidWithPointsAndGivesPointsThenAVoucher() {
        ShopServer.state().object("point_rules").addProperty("klikkado_pay", 250);
        KadoActivity kado = open(101);
        // The balance uses a dot as the thousands separator: 12500 is shown as 12.500.
        assertEquals("Saldo K24Klik Points: 12.500", text(kado, R.id.kado_activity_text_balance));

        payAndOpen(kado);
        assertEquals("Anda mendapat 50 poin", text(kado, R.id.kado_activity_text_reward_header));
        assertEquals(R.drawable.klikkado_caphy_sedih, caphy(kado));
        assertFalse(shown(kado, R.id.kado_activity_button_reward_voucher));
        // The first box costs 250 and gives 50 points: 12500 - 250 + 50 = 12300.
        assertEquals(12300, ShopServer.state().user("101").get("point_balance").getAsDouble(), 0);
        kado.findViewById(R.id.kado_activity_button_reward_share).performClick();
        // The share button starts a chooser, and the share intent itself is carried inside it
        // under EXTRA_INTENT.
        Intent share = shadowOf(kado).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Aku dapat 50 poin dari KlikKado di aplikasi Obat24!", share.getStringExtra(Intent.EXTRA_TEXT));

        kado.findViewById(R.id.kado_activity_image_reward_close).performClick();
        // The balance on the screen is refreshed when the reward is closed, and the confirmation
        // layout returns for another purchase.
        assertEquals("Saldo K24Klik Points: 12.300", text(kado, R.id.kado_activity_text_balance));
        assertTrue(shown(kado, R.id.kado_activity_layout_confirmation));

        payAndOpen(kado);
        assertEquals("Selamat! Anda mendapat voucher Rp 10.000", text(kado, R.id.kado_activity_text_reward_header));
        assertEquals(R.drawable.klikkado_caphy_senang, caphy(kado));
        kado.findViewById(R.id.kado_activity_button_reward_voucher).performClick();
        assertEquals(InboxVoucherActivity.class.getName(), shadowOf(kado).getNextStartedActivity().getComponent().getClassName());
        JsonObject voucher = ShopServer.state().find("vouchers", "code", "KADO1012");
        assertEquals(101, voucher.get("user_id").getAsInt());
        // The voucher adds no points, so the second box only costs its price: 12300 - 250 = 12050.
        assertEquals(12050, ShopServer.state().user("101").get("point_balance").getAsDouble(), 0);
    }

    @Test
    public void aBalanceBelowThePriceIsRefused() {
        ShopServer.state().object("point_rules").addProperty("klikkado_pay", 250);
        // The balance is one point below the price.
        ShopServer.state().user("102").addProperty("point_balance", 249);
        KadoActivity kado = open(102);
        kado.findViewById(R.id.kado_activity_button_pay).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);

        assertEquals("Poin Anda tidak cukup untuk membuka KlikKado (butuh 250 poin)",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Refused, the box is never shown and the screen stays on the confirmation.
        assertFalse(kado.kadoShown);
        assertTrue(shown(kado, R.id.kado_activity_layout_confirmation));
        // The refusal charges nothing.
        assertEquals(249, ShopServer.state().user("102").get("point_balance").getAsDouble(), 0);
        kado.onBackPressed();
        assertTrue(kado.isFinishing());
    }
}
