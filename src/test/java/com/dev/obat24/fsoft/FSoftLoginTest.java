/*
 * Drives the outlet login reached from a Layanan tile. openTile lays out the tile list, clicks the
 * tile whose text matches and returns the intent that click started. outletCode takes the login
 * through the phone field, PhoneAuthActivity's SMS code and on to the dashboard intent. The first
 * test checks an unknown number's dialog before the real login, then checks that tapping the tile
 * again gives the same dashboard URL. The second checks that the outlet login leaves the logged-in
 * user's phone, verification and referral fields unchanged, both on the server and in the local
 * account.
 */
package com.dev.obat24.fsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.AccountSteps;
import com.dev.obat24.account.PhoneAuthActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The FSoft outlet login from the Layanan tab, where its config switch is on. */
public class FSoftLoginTest extends AccountSteps {

    /**
     * Finds the tile by its text, not its position, because which optional tiles appear depends on
     * the config flags; the test fails if no tile matches.
     */
    private static Intent openTile(MenuActivity menu) {
        RecyclerView tiles = menu.findViewById(R.id.home_fragment_layanan_recycler);
        // Runs pending main-looper tasks first, so the adapter has bound its rows before the list
        // is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // A RecyclerView creates child views only after a measure and layout pass; the 1000 by
        // 4000 pixel box gives views to rows down to that height.
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1000, 4000);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.simple_list_recycler_text)).getText().toString().equals("FSoft")) {
                tile.performClick();
                // getNextStartedActivity removes the intent from the shadow's queue, so each call
                // sees only what its own click started.
                return shadowOf(menu).getNextStartedActivity();
            }
        }
        throw new AssertionError("no FSoft tile");
    }

    @Test
    public void outletLogsInWithACodeAndTheTileThenOpensItsDashboard() {
        SQLiteDatabaseHelper db = withApiKey();
        // Three flags are switched on in the local config, INAPP_FSOFT_ACTIVE among them, so that
        // the tile for this login is added to the list.
        for (String flag : new String[]{"INAPP_MEDICALL_ACTIVE", "DISABLE_REQUEST", "INAPP_FSOFT_ACTIVE"}) db.setConfigParam(flag, "1");
        // The optional tiles are added on a resume after the tab's list exists: the home is seen again.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().pause().resume().get();
        // The login screen is built from the intent the tile started.
        FSoftLoginActivity login = open(FSoftLoginActivity.class, openTile(menu));

        // A number the server has no user for makes the login answer with the "User tidak
        // ditemukan" dialog.
        type(login, R.id.fsoft_login_activity_phone, "081200000000");
        click(login, R.id.fsoft_login_activity_button_login);
        assertEquals("User tidak ditemukan", nextDialogMessage(null));

        // The dashboard URL ends with the outlet's id query, and tapping the tile again afterwards
        // must start that same URL.
        Intent dashboard = outletCode(login);
        assertTrue(dashboard.getStringExtra(FSoftWebViewActivity.INDICATOR_EXTRA_URL).endsWith("?id=OUT-JOG-017"));
        assertEquals(dashboard.getStringExtra(FSoftWebViewActivity.INDICATOR_EXTRA_URL),
                openTile(menu).getStringExtra(FSoftWebViewActivity.INDICATOR_EXTRA_URL));
    }

    /** Types the outlet's number, then the code its SMS brings; gives the dashboard opened. */
    private static Intent outletCode(FSoftLoginActivity login) {
        type(login, R.id.fsoft_login_activity_phone, "081377788899");
        click(login, R.id.fsoft_login_activity_button_login);
        // The login answer arrives over the network, so the test waits until a screen start is
        // queued; peek leaves the intent in place for next to take.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        PhoneAuthActivity auth = next(login, PhoneAuthActivity.class);
        click(auth, R.id.phone_auth_activity_button_send);
        // The code field is made visible only once the send call has been answered.
        waitFor(() -> auth.findViewById(R.id.phone_auth_activity_code_section).getVisibility() == View.VISIBLE);
        // smsCode gives the code the server sent to that number.
        type(auth, R.id.phone_auth_activity_code, smsCode("081377788899"));
        click(auth, R.id.phone_auth_activity_button_verify);
        // Verifying finishes the auth screen, and the dashboard is started from that screen, so
        // its intent is read from auth's shadow rather than from the login's shadow.
        waitFor(auth::isFinishing);
        Intent dashboard = shadowOf(auth).getNextStartedActivity();
        assertEquals(FSoftWebViewActivity.class.getName(), dashboard.getComponent().getClassName());
        return dashboard;
    }

    @Test
    public void outletCodeLeavesTheLoggedInUsersNumberAsItWas() {
        SQLiteDatabaseHelper db = logIn(102);
        // Here a user is logged in first, and only the outlet flag is switched on.
        db.setConfigParam("INAPP_FSOFT_ACTIVE", "1");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().pause().resume().get();
        outletCode(open(FSoftLoginActivity.class, openTile(menu)));
        // The outlet's own number is verified, yet user 102's record on the server keeps its
        // number, its unverified state and its empty referral code, and the local account also
        // stays unverified.
        assertEquals("081234567802", user(102).get("mobile_phone").getAsString());
        assertFalse(user(102).get("mobile_phone_verified").getAsBoolean());
        assertEquals("", user(102).get("referral_code").getAsString());
        assertFalse(db.getLoggedinAccount().getMobilePhoneVerified());
    }
}
