/*
 * Checks MenuActivity's toolbar, whose search, wishlist and cart actions and cart badge are driven
 * by BaseActivity. Each test writes cart rows straight into the SQLite helper and builds the home
 * screen with a freshly issued API key. It reads the badge by drawing its drawable layer onto a
 * canvas and taking the text the shadow canvas recorded. One test overfills the cart and fires
 * each action. The other starts empty and checks that the badge is recomputed after pause and
 * resume.
 */
package com.dev.obat24.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.Toolbar;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CartActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.product.search.ProductSearchActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.wishlist.WishlistActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ShopServer;

/**
 * The header's actions (BaseActivity's menu handling and cart badge), on the main screen.
 */
public class BaseActivityTest extends AppTest {

    /**
     * Opened on the Robolectric application, which is the same context the activities under test
     * run in.
     */
    private final SQLiteDatabaseHelper db = new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void headerOpensSearchWishlistAndCartWhoseBadgeStopsAtNinePlus() {
        // Twelve products is past the badge's cap, so the badge reads 9+ rather than 12.
        putInCart(12);
        ActivityController<MenuActivity> controller = openHome();
        Toolbar toolbar = controller.get().findViewById(R.id.menu_activity_toolbar);

        assertEquals("9+", badge(toolbar));
        // performIdentifierAction with flags 0 invokes the item's handler, and
        // getNextStartedActivity then takes that one start off the shadow.
        toolbar.getMenu().performIdentifierAction(R.id.menu_main_search, 0);
        assertEquals(ProductSearchActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().performIdentifierAction(R.id.menu_wishlist, 0);
        assertEquals(WishlistActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().performIdentifierAction(R.id.menu_main_cart, 0);
        assertEquals(CartActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badgeShowsNothingForAnEmptyCartAndTheCountWhenTheUserComesBack() {
        ActivityController<MenuActivity> controller = openHome();
        Toolbar toolbar = controller.get().findViewById(R.id.menu_activity_toolbar);
        assertEquals("", badge(toolbar));

        // Nine products are shown as the plain count, unlike the twelve in the test above.
        putInCart(9);
        // The same toolbar is checked again, so the badge must be recomputed on pause and resume,
        // not only when the screen is created.
        controller.pause().resume();

        assertEquals("9", badge(toolbar));
    }

    private void putInCart(int products) {
        for (int i = 1; i <= products; i++) {
            // Ids run 101, 102 and so on, so each row is a separate product; every other field is
            // fixed, so only the row count varies.
            db.setCart(new Cart(String.valueOf(100 + i), "", "Produk " + i, 1000, 5, 1, false, 1, 1000, "Pcs"));
        }
    }

    private ActivityController<MenuActivity> openHome() {
        // The key is issued on the server state and stored locally before setup, so the home
        // screen starts with it already in place.
        db.setApiKey(ShopServer.state().issueKey(new JsonObject()));
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        // The toolbar menu may still be empty right after setup, so the test waits until it has
        // items before reading or firing any of them.
        waitFor(() -> ((Toolbar) controller.get().findViewById(R.id.menu_activity_toolbar)).getMenu().size() > 0);
        return controller;
    }

    /** The text the cart icon's badge layer draws ("" when it draws none). */
    private static String badge(Toolbar toolbar) {
        // The cart icon is a LayerDrawable, and the badge is the layer with the
        // app_menu_cart_badge id.
        LayerDrawable icon = (LayerDrawable) toolbar.getMenu().findItem(R.id.menu_main_cart).getIcon();
        // The 48x48 bitmap is only a target to draw on; the checks use the text events recorded by
        // the shadow, not pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        icon.findDrawableByLayerId(R.id.app_menu_cart_badge).draw(canvas);
        // Only the first recorded text event is returned, so the badge is expected to draw a
        // single string.
        return shadowOf(canvas).getTextHistoryCount() == 0 ? "" : shadowOf(canvas).getDrawnTextEvent(0).text;
    }
}
