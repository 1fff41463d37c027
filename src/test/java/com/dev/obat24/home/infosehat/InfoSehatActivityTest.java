/*
 * Opens InfoSehatActivity with an API key stored before each test. It checks paging as the list
 * scrolls, paging on a tall screen, and the error dialog when the server is down. Paging is
 * observed only through the adapter's item count and the bottom spinner. open builds the screen
 * through setup, and title reads a laid-out row's title.
 */
package com.dev.obat24.home.infosehat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.base.BaseWebViewActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.ShopServer;

/**
 * The health articles: the home's "Lihat Semua" of Info Sehat opens InfoSehatActivity,
 * which pages through getInfoSehat as the list is scrolled; a card opens its article.
 */
public class InfoSehatActivityTest extends AppTest {

    @Test
    public void articlesPageInAsTheListScrollsAndACardOpensItsArticle() {
        InfoSehatActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The first page holds at least three articles.
        waitFor(() -> list.getAdapter().getItemCount() >= 3);
        assertEquals("Kapan Demam pada Anak Perlu Dibawa ke Dokter?", title(list, 0));

        // Each round of the wait scrolls far down, so the list reaches its end and asks for
        // another page, until seven articles are loaded.
        waitFor(() -> {
            list.scrollBy(0, 5000);
            return list.getAdapter().getItemCount() == 7;
        });
        // A page of fewer than 3 is the last: the bottom spinner goes.
        assertEquals("Vitamin C: Berapa Banyak yang Kita Butuhkan?", title(list, list.getChildCount() - 1));
        assertFalse(screen.findViewById(R.id.progressBarBottom).isShown());

        // The card's button, not the whole row, opens the article's URL in BaseWebViewActivity.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.button).performClick();
        Intent article = shadowOf(screen).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("https://m.shop.example/info-sehat/kebutuhan-vitamin-c", article.getStringExtra("EXTRA_URL"));
    }

    /** On a tall screen the first page does not fill it: the list asks for pages until the last. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void aListThatDoesNotFillItsScreenAsksForItsNextPages() {
        // On an 800 by 1280 dp screen there is no scrolling, yet the item count still reaches
        // seven.
        InfoSehatActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertFalse(screen.findViewById(R.id.progressBarBottom).isShown());
    }

    @Test
    public void aFailedFirstPageTellsWhyAndOkGoesBack() {
        // With the server stopped, the first page fails before any rows load.
        ShopServer.stop();
        InfoSehatActivity screen = open();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        // Exactly one dialog is shown for the failure.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.connection_error_message_timeout),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK finishes the screen.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.textViewTitle)).getText().toString();
    }

    @Before
    public void storeApiKey() {
        new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication()).setApiKey(ShopServer.state().issueKey(new JsonObject()));
    }

    /** Opens the screen as the home's "Lihat Semua" does. */
    private static InfoSehatActivity open() {
        return Robolectric.buildActivity(InfoSehatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InfoSehatActivity.class)).setup().get();
    }
}
