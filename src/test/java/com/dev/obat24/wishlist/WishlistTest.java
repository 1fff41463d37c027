/*
 * Robolectric tests of the "kotak P3K" wishlist folders, run against the test ShopServer. Each
 * test logs a user in or leaves none logged in, then drives the screens by clicks. It uses idle()
 * and waitFor to let posted and background work finish. It then checks what the screen shows and
 * what the server or local cart database now holds. The helpers name and fragment reach the bottom
 * sheets that the product detail screen shows.
 */
package com.dev.obat24.wishlist;

import static com.dev.obat24.product.Shop.card;
import static com.dev.obat24.product.Shop.idle;
import static com.dev.obat24.product.Shop.message;
import static com.dev.obat24.product.Shop.ok;
import static com.dev.obat24.product.Shop.names;
import static com.dev.obat24.product.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.cart.CartActivity;
import com.dev.obat24.product.Shop;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.list.ProductListActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import server.ShopServer;

/** "Kotak P3K" folders — put a product in one, see and delete them, a folder's own list. */
public class WishlistTest extends AppTest {

    @Test
    public void productGoesIntoANewFolderAndATakenNameIsRefused() {
        logIn(101);
        ProductDetailActivity detail = Shop.detail(105);
        detail.findViewById(R.id.product_detail_activity_button_wishlist).performClick();
        idle();
        WishlistBottomSheet sheet = fragment(detail, WishlistBottomSheet.class);
        // User 101 starts with two folders, the same two the second test sees, so the sheet is
        // ready only once both have loaded.
        waitFor(() -> sheet.wishlist.size() == 2);

        // "mudik" is refused although the stored folder shows as "Mudik", so the name check is
        // expected to ignore case.
        name(detail, sheet, "mudik");
        assertEquals("Sudah ada kotak P3K dengan nama yang sama", message());
        name(detail, sheet, "Liburan");
        // A new folder is expected at position 0, the top of the sheet's list.
        assertEquals("Liburan", sheet.wishlist.get(0).label);
        // This lets the list lay out the new row before its first child is clicked.
        idle();
        sheet.recyclerView.getChildAt(0).findViewById(R.id.layout_main).performClick();
        waitFor(() -> "Obat telah masuk ke kotak P3K Anda".equals(message()));
        // The folder is checked on the server record, not only on screen, for its owner and its
        // single product.
        JsonObject folder = ShopServer.state().find("wishlists", "label", "Liburan");
        assertEquals(101, folder.get("user_id").getAsInt());
        assertEquals("[105]", folder.get("product_ids").toString());
    }

    @Test
    public void myFoldersOpenTheirListsWhichAddAllToTheCartOrLoseOneAndAFolderIsDeleted() {
        SQLiteDatabaseHelper db = logIn(101);
        WishlistActivity folders = Robolectric.buildActivity(WishlistActivity.class).setup().get();
        RecyclerView rows = folders.findViewById(R.id.recyclerview);
        // Folders load asynchronously, so the test waits for both the adapter and both rows.
        waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 2);
        assertEquals("Mudik", text(rows.getChildAt(1), R.id.textview));

        // Row 1 ("Mudik") is the folder the server stores under id 2, as the check after the
        // product removal shows.
        rows.getChildAt(1).findViewById(R.id.container).performClick();
        ProductListActivity list = Shop.next(folders, ProductListActivity.class);
        RecyclerView products = list.findViewById(R.id.product_list_activity_recycler);
        assertEquals(Arrays.asList("Tablet Flu dan Pilek 4 Tablet", "Dimenhidrinat 50 mg 4 Tablet", "Kasa Hidrofil Gulung 4 m"), names(products));
        // Add-all starts CartActivity and writes into the local cart: product 104 with quantity 1
        // and product 141 with quantity 3.
        list.findViewById(R.id.buttonWishlistAddAll).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1.0, db.getProductQuantityInCart("104"), 0);
        assertEquals(3.0, db.getProductQuantityInCart("141"), 0);

        card(products, 0).findViewById(R.id.product_list_recycler_card_image_remove).performClick();
        // The list sets RESULT_OK once the removal has gone through, and the test waits for that.
        waitFor(() -> shadowOf(list).getResultCode() == Activity.RESULT_OK);
        // Of the folder's three products, only 122 and 141 remain on the server.
        assertEquals("[122,141]", ShopServer.state().find("wishlists", "id", "2").get("product_ids").toString());
        assertEquals(2, products.getAdapter().getItemCount());

        rows.getChildAt(0).findViewById(R.id.buttonRemove).performClick();
        // The delete goes ahead only after this confirmation.
        ok();
        waitFor(() -> rows.getChildCount() == 1);
        // find gives null once the folder record is gone.
        assertNull(ShopServer.state().find("wishlists", "id", "1"));
    }

    @Test
    public void foldersNeedALoginAndAFolderListClosesWhenItsLastProductIsRemoved() {
        // An API key is set but no user is logged in, so opening the folders asks for a login.
        withApiKey();
        WishlistActivity folders = Robolectric.buildActivity(WishlistActivity.class).setup().get();
        Intent login = shadowOf(folders).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // A cancelled login closes the folder screen instead of showing an empty one.
        shadowOf(folders).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(folders.isFinishing());

        logIn(102);
        // The list learns which folder to show only from this extra; folder 3 of user 102 holds
        // one product.
        Intent kantor = new Intent().putExtra(ProductListActivity.INDICATOR_EXTRA_WISHLIST_ID, 3);
        ProductListActivity list = Shop.openList(ProductListActivity.TYPE_PRODUCT_WISHLIST, "P3K: Kantor", kantor);
        card(list.findViewById(R.id.product_list_activity_recycler), 0).findViewById(R.id.product_list_recycler_card_image_remove).performClick();
        // Removing the only product empties the folder, and the list finishes itself.
        waitFor(list::isFinishing);
        assertEquals("[]", ShopServer.state().find("wishlists", "id", "3").get("product_ids").toString());
    }

    /** Types a new folder name in the sheet the plus button opens and saves it. */
    private static void name(Activity host, WishlistBottomSheet sheet, String label) {
        sheet.buttonAdd.performClick();
        // This lets the click's work run so the add sheet is shown before fragment looks it up.
        idle();
        WishlistAddBottomSheet add = fragment(host, WishlistAddBottomSheet.class);
        ((EditText) add.getDialog().findViewById(R.id.edittext_main)).setText(label);
        add.getDialog().findViewById(R.id.button_save).performClick();
        // This lets the save reach the sheet before the caller checks the message or the list.
        idle();
    }

    private static <T extends Fragment> T fragment(Activity host, Class<T> type) {
        // The host must be a support FragmentActivity, or the cast throws. Only fragments that are
        // still added count, and the first match is returned.
        for (Fragment f : ((android.support.v4.app.FragmentActivity) host).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        // Failing here fails the test with the sheet's name instead of a null pointer later on.
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

}
