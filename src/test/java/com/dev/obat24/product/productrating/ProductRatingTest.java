/*
 * Walks a product's reviews from its detail screen, against ShopServer: the count on the detail
 * button, the list and its star filters, the helpful-vote like, and writing a review. Screens are
 * chained by hand: Shop.next takes the activity a screen started, and back hands a finished
 * screen's result to the screen that started it. A guest who asks to write a review is sent to
 * LoginActivity first, and the review form opens only when that login returns RESULT_OK.
 */
package com.dev.obat24.product.productrating;

import static com.dev.obat24.product.Shop.detail;
import static com.dev.obat24.product.Shop.idle;
import static com.dev.obat24.product.Shop.message;
import static com.dev.obat24.product.Shop.ok;
import static com.dev.obat24.product.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.product.Shop;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import server.ShopServer;

/** A product's reviews — read and filtered from its detail, liked, and written after a login. */
public class ProductRatingTest extends AppTest {

    @Test
    public void reviewsAreFilteredLikedAndANewOneIsWrittenAfterLogin() {
        withApiKey();
        // Product 105 starts with one review, written by Sari Wulandari.
        ProductDetailActivity detail = detail(105);
        assertEquals("Lihat Semua Ulasan (1)", text(detail, R.id.product_detail_activity_rating_main_button));
        assertEquals("Sari Wulandari", text(detail, R.id.product_detail_activity_rating_name));
        detail.findViewById(R.id.product_detail_activity_rating_main_button).performClick();
        ProductRatingActivity ratings = Shop.next(detail, ProductRatingActivity.class);
        RecyclerView rows = ratings.findViewById(R.id.product_rating_recyclerview);
        waitFor(() -> rows.getChildCount() == 1);
        ratings.findViewById(R.id.product_rating_filter_four).performClick();
        // The four-star filter leaves no rows, so the seeded review is not among its results.
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
        assertEquals("0 Ulasan", text(ratings, R.id.product_rating_user_count));
        ratings.findViewById(R.id.product_rating_filter_all).performClick();
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.product_rating_item_like_button).performClick();
        // The row shows the raised like count at once, and the server field "helpfull" of review 4
        // catches up asynchronously.
        assertEquals("Ulasan ini berguna bagi 3 orang", text(rows.getChildAt(0), R.id.product_rating_item_like_button));
        waitFor(() -> ShopServer.state().find("product_reviews", "id", "4").get("helpfull").getAsInt() == 3);

        // The test has not logged in, so the add menu starts LoginActivity for a result instead of
        // the review form.
        ratings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_plus));
        Intent login = shadowOf(ratings).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        logIn(102);
        // The session is set with logIn(102) before RESULT_OK is delivered, so the rating screen
        // sees a logged-in user and opens the form.
        shadowOf(ratings).receiveResult(login, Activity.RESULT_OK, null);
        ProductRatingAddActivity add = Shop.next(ratings, ProductRatingAddActivity.class);
        add.findViewById(R.id.button_kirim).performClick();
        assertEquals("Judul harus diisi", message());
        ((EditText) add.findViewById(R.id.edittext_title)).setText("Praktis");
        ((EditText) add.findViewById(R.id.edittext_comment)).setText("  \n ");
        // A comment made only of spaces and a newline counts as empty.
        add.findViewById(R.id.button_kirim).performClick();
        assertEquals("Ulasan harus diisi", message());
        ((EditText) add.findViewById(R.id.edittext_comment)).setText("Tablet mudah ditelan.");
        ((RatingBar) add.findViewById(R.id.product_rating_add_rating_bar)).setRating(4);
        add.findViewById(R.id.button_kirim).performClick();
        waitFor(() -> message().startsWith("Ulasan Anda telah kami terima"));
        ok();
        JsonObject review = ShopServer.state().find("product_reviews", "judul", "Praktis");
        // The stored review ties together product 105, user 102 and the four stars set above.
        assertEquals("[105, 102, 4]", Arrays.asList(review.get("product_id").getAsInt(), review.get("user_id").getAsInt(), review.get("rate").getAsInt()).toString());

        back(ratings, add);
        waitFor(() -> rows.getAdapter().getItemCount() == 2 && ratings.hasRating);
        // Two reviews averaging 4.5 with the new one at 4 means the seeded review carries five
        // stars: (5 + 4) / 2 = 4.5.
        assertEquals("4.5", text(ratings, R.id.product_rating_rating_value));
        // Leaving the rating screen lets back pass its result to the detail, which then reloads
        // its count to two.
        ratings.onBackPressed();
        back(detail, ratings);
        waitFor(() -> text(detail, R.id.product_detail_activity_rating_main_button).equals("Lihat Semua Ulasan (2)"));
    }

    @Test
    public void writingTheFirstReviewNeedsALoginAndPrescriptionDrugsShowNoReviews() {
        withApiKey();
        ProductDetailActivity detail = detail(104);
        // Product 104 has no reviews, so this button leads to writing the first one and needs a
        // login.
        assertEquals("Belum ada ulasan untuk Tablet Flu dan Pilek 4 Tablet.", text(detail, R.id.product_detail_activity_rating_empty_text));
        detail.findViewById(R.id.product_detail_activity_rating_main_button).performClick();
        Intent login = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // A cancelled login starts nothing further.
        shadowOf(detail).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(detail).getNextStartedActivityForResult());
        detail.findViewById(R.id.product_detail_activity_rating_main_button).performClick();
        logIn(101);
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // After a successful login the detail opens ProductRatingAddActivity directly, carrying
        // the product id.
        assertEquals(104, shadowOf(detail).getNextStartedActivity().getIntExtra(ProductRatingAddActivity.EXTRA_PRODUCT_ID, 0));

        // Product 108's whole rating section is hidden.
        assertEquals(View.GONE, detail(108).findViewById(R.id.product_detail_activity_all_layout).getVisibility());
    }


    /**
     * Requires that `to` has an activity started for result still pending and that `from` has
     * finished. idle() then runs the work the result triggers, so callers can assert on it right
     * away.
     */
    static void back(Activity to, Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

}
