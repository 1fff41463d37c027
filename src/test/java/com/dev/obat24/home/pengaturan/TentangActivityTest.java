/*
 * Tests the about screen reached through the account tab's Tentang Kami row. The server's text is
 * shown up to and including the customer-service marker, text without the marker is shown whole,
 * and a tap on a contact line copies its id to the clipboard. Both tests build the screen from the
 * intent that the menu row starts.
 */
package com.dev.obat24.home.pengaturan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ShopServer;

/**
 * About us, opened from the Akun Saya row "Tentang Kami": the server's text cut at the
 * customer-service marker, and the contact ids copied on a tap.
 */
public class TentangActivityTest extends AppTest {

    /**
     * Whatever follows this marker in the server's text is not shown.
     */
    private static final String MARKER = "Untuk Informasi Lebih Lanjut hubungi Customer Service Kami :";

    @Before
    public void storeApiKey() {
        // The key is stored before the screen requests the text.
        new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication()).setApiKey(ShopServer.state().issueKey(new JsonObject()));
    }

    @Test
    public void aboutUsShowsTheTextUpToTheMarkerAndCopiesTheContacts() {
        TentangActivity tentang = Robolectric.buildActivity(TentangActivity.class, fromMenu()).setup().get();
        TextView text = tentang.findViewById(R.id.tentang_activity_text_main);
        // The text arrives over the network; once it is shown, the main layout turns visible and
        // the default layout is hidden.
        waitFor(() -> tentang.findViewById(R.id.tentang_activity_layout_main).getVisibility() == View.VISIBLE);

        assertTrue(text.getText().toString().startsWith("Obat24 adalah apotek daring"));
        // trim allows whitespace after the marker, so the text still counts as ending at the
        // marker.
        assertTrue(text.getText().toString().trim().endsWith(MARKER));
        assertEquals(View.GONE, tentang.findViewById(R.id.tentang_activity_layout_default).getVisibility());

        ClipboardManager clipboard = (ClipboardManager) tentang.getSystemService(Context.CLIPBOARD_SERVICE);
        tentang.findViewById(R.id.tentang_activity_whatsapp_text).performClick();
        // Each tap replaces the clip, so the second check sees only the second id.
        assertEquals("080000000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tentang.findViewById(R.id.tentang_activity_line_text).performClick();
        assertEquals("@obat24", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void textWithoutTheMarkerIsShownWhole() {
        // The about text is replaced with HTML that has no marker; both paragraphs have to appear,
        // and the marker must not.
        ShopServer.state().object("about").addProperty("text", "<p>Apotek daring.</p><p>Hubungi 0800 0000 0000.</p>");
        TentangActivity tentang = Robolectric.buildActivity(TentangActivity.class, fromMenu()).setup().get();
        waitFor(() -> tentang.findViewById(R.id.tentang_activity_layout_main).getVisibility() == View.VISIBLE);

        String shown = ((TextView) tentang.findViewById(R.id.tentang_activity_text_main)).getText().toString();
        assertTrue(shown.contains("Apotek daring.") && shown.contains("Hubungi 0800 0000 0000."));
        assertFalse(shown.contains(MARKER));
    }

    /** The intent the Akun Saya row "Tentang Kami" starts. */
    private static Intent fromMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.home_fragment_akun_saya_k24klik_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.simple_list_recycler_text)).getText().toString().equals("Tentang Kami")) {
                row.performClick();
            }
        }
        // If no row carried the text, nothing was started and this returns null.
        return shadowOf(menu).getNextStartedActivity();
    }
}
