/*
 * Checks what the menu's purchase list shows when the fake server refuses the history request for
 * user 103. In that case the reload view is shown and the default view is hidden. The refusal is
 * produced by giving the stored user another user_id. Once the id is restored, the reload button
 * fetches again and eight orders appear in a visible main view.
 */
package com.dev.obat24.transaction.list;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.home.MenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.ShopServer;

/** The purchase history when the server refuses it with its own message. */
public class RefusedHistoryTest extends AppTest {

    @Test
    public void refusedHistoryOffersTheReloadPageInsteadOfLoadingForever() {
        logIn(103);
        // The logged-in user's server record gets a user_id that differs from the session's, which
        // the history request is refused for.
        ShopServer.state().user("103").addProperty("user_id", 1103);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        View reload = menu.findViewById(R.id.home_fragment_pembelian_reload);
        waitFor(() -> reload.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, menu.findViewById(R.id.home_fragment_pembelian_default).getVisibility());

        // The record is now looked up under 1103 and its user_id set back to 103 before the
        // reload.
        ShopServer.state().user("1103").addProperty("user_id", 103);
        reload.performClick();
        RecyclerView list = menu.findViewById(R.id.home_fragment_pembelian_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.home_fragment_pembelian_main).getVisibility());
    }
}
