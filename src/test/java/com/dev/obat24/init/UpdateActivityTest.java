/*
 * Robolectric tests of the update check: a home screen opened from the start compares the stored
 * newest version with the running one and may open UpdateActivity. The version is stored by the
 * start's init from the server's version object, or by the test through db.setVersion. Its boolean
 * marks the update as forced. The home only checks when its intent carries the from-splash extra.
 * An optional update can be dismissed with the later button, and a forced one shows no later
 * button and ignores back.
 */
package com.dev.obat24.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ShopServer;

/**
 * Updating the app: the newest version getInit names is stored at the start, and the home
 * screen opened from the start compares it with the running version (1.0) and opens the update
 * screen, optional or forced (the comparison itself: sqlite/VersionCheckTest).
 */
public class UpdateActivityTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SQLiteDatabaseHelper db = new SQLiteDatabaseHelper(app);

    @Test
    public void newerVersionOnTheServerOffersAnOptionalUpdateFromTheStart() {
        // 1.1 is newer than the running 1.0, and the server's version object does not make it
        // forced, so the update is optional.
        ShopServer.state().object("version").addProperty("version_name", "1.1");

        // A plain intent without the launcher category still runs the first-run init; the config
        // parameter shows the init is done, and the version is stored by then.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup().get();
        waitFor(() -> db.getConfigParam("RESEP_ACTIVE") != null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        welcome.findViewById(R.id.welcome_button_skip).performClick();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();

        Intent toUpdate = shadowOf(menu).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), toUpdate.getComponent().getClassName());
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, toUpdate).setup().get();
        // An optional update keeps its later button.
        View later = update.findViewById(R.id.update_button_later);
        assertEquals(View.VISIBLE, later.getVisibility());

        // The main button opens the store's page for the app's package through the market scheme.
        update.findViewById(R.id.update_button_main).performClick();
        assertEquals("market://details?id=com.dev.obat24", shadowOf(update).getNextStartedActivity().getDataString());
        later.performClick();
        assertTrue(update.isFinishing());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() {
        // The start is skipped: a key and a forced version 2.0 are stored directly, then the home
        // is opened as if from the splash.
        db.setApiKey(ShopServer.state().issueKey(new JsonObject()));
        db.setVersion("2.0", true);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(app, MenuActivity.class).putExtra(MenuActivity.INDICATOR_EXTRA_FROM_SPLASH, true)).setup().get();
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();

        assertEquals(View.GONE, update.findViewById(R.id.update_button_later).getVisibility());
        // Back does not close a forced update, so the user can only update.
        update.onBackPressed();
        assertFalse(update.isFinishing());
        update.findViewById(R.id.update_button_main).performClick();
        assertEquals("market://details?id=com.dev.obat24", shadowOf(update).getNextStartedActivity().getDataString());
    }

    @Test
    public void homeScreenNotOpenedFromTheStartChecksNoVersion() {
        db.setApiKey(ShopServer.state().issueKey(new JsonObject()));
        db.setVersion("2.0", true);
        // Without the from-splash extra the home starts nothing, even with a forced newer version
        // stored.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class)).setup().get();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
