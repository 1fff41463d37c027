/*
 * Drives the preorder screen with Robolectric against the in-process ShopServer, whose "preorders"
 * list starts with one entry, so a sent request shows up as that list growing to two. The first
 * test follows a logged-in user: the first press swaps the form for recommendations, and only a
 * second press from the reopened form stores the request. The second test never calls logIn. It
 * checks that field errors block sending, and that a valid request for an unlisted product is
 * stored while the screen reports it as not yet available.
 */
package com.dev.obat24.product.preorder;

import static com.dev.obat24.product.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.ShopServer;

/** The request for a product the catalogue lacks — field checks, recommendations first, then the request. */
public class ProductPreorderTest extends AppTest {

    @Test
    public void requestIsSentAfterTheRecommendationsWereShown() {
        // User 101's email is prefilled into the email field, so only the product name has to be
        // typed.
        logIn(101);
        ProductPreorderActivity form = Robolectric.buildActivity(ProductPreorderActivity.class).setup().get();
        assertEquals("sari.wulandari@mail.example", text(form, R.id.product_preorder_activity_email));
        type(form, R.id.product_preorder_activity_product_name, "Vitamin C");
        form.findViewById(R.id.product_preorder_activity_button).performClick();
        View recommend = form.findViewById(R.id.product_preorder_activity_layout_recommend);
        // Recommendations arrive from the server asynchronously, so the test polls until their
        // layout becomes visible.
        waitFor(() -> recommend.getVisibility() == View.VISIBLE);
        assertEquals(2, ((RecyclerView) form.findViewById(R.id.product_preorder_activity_recycler_recommend)).getAdapter().getItemCount());
        // The form is hidden while the recommendations are shown, and nothing has been sent yet.
        assertEquals(View.GONE, form.findViewById(R.id.product_preorder_activity_layout_form).getVisibility());

        // This link brings the form back, and the next press of the same button sends the request
        // instead of asking for recommendations again.
        form.findViewById(R.id.textview_request_show_form).performClick();
        form.findViewById(R.id.product_preorder_activity_button).performClick();
        // The list grows from its one seeded preorder to two, and the new entry gets id "2".
        waitFor(() -> ShopServer.state().list("preorders").size() == 2);
        assertEquals("Vitamin C", ShopServer.state().find("preorders", "id", "2").get("product_name").getAsString());
        // A confirmation AlertDialog follows the stored request.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void fieldsAreCheckedBeforeSendingAndAProductNotOnSaleIsNotAvailable() {
        withApiKey();
        ProductPreorderActivity form = Robolectric.buildActivity(ProductPreorderActivity.class).setup().get();
        form.findViewById(R.id.product_preorder_activity_button).performClick();
        // An empty form flags both the product name and the orderer's name.
        assertNotNull(error(form, R.id.product_preorder_activity_product_name_layout));
        assertNotNull(error(form, R.id.product_preorder_activity_pemesan_layout));
        type(form, R.id.product_preorder_activity_product_name, "Kasa Steril");
        type(form, R.id.product_preorder_activity_pemesan, "Rina");
        type(form, R.id.product_preorder_activity_email, "rina@mail");
        type(form, R.id.product_preorder_activity_phone, "08123");
        // "rina@mail" and "08123" are both refused, while the error on the now-filled product name
        // is cleared.
        form.findViewById(R.id.product_preorder_activity_button).performClick();
        assertNull(error(form, R.id.product_preorder_activity_product_name_layout));
        assertNotNull(error(form, R.id.product_preorder_activity_email_layout));
        assertNotNull(error(form, R.id.product_preorder_activity_phone_layout));
        // Only the seeded preorder is there, so nothing was sent while errors remained.
        assertEquals(1, ShopServer.state().list("preorders").size());

        type(form, R.id.product_preorder_activity_email, "rina@mail.example");
        type(form, R.id.product_preorder_activity_phone, "081234567899");
        form.findViewById(R.id.product_preorder_activity_button).performClick();
        View exception = form.findViewById(R.id.product_preorder_activity_layout_exception);
        waitFor(() -> exception.getVisibility() == View.VISIBLE);
        // The request is stored even though the product is reported as not yet available.
        assertEquals("Kasa Steril belum tersedia", text(form, R.id.product_preorder_activity_text_exception_header));
        assertEquals(2, ShopServer.state().list("preorders").size());
    }

    private static void type(ProductPreorderActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static CharSequence error(ProductPreorderActivity form, int layout) {
        // Returns null once the field passed its last check, which the assertNull above relies on.
        return ((TextInputLayout) form.findViewById(layout)).getError();
    }
}
