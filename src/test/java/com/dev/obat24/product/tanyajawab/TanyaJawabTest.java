/*
 * Covers product questions: the detail shows the newest question and a count, TanyaJawabActivity
 * lists them all, and TanyaJawabAddActivity sends a new one. A sent question is stored unapproved.
 * Its asker still sees it in the list, while another user listing the same product does not. A
 * guest pressing the ask button on a product without questions goes through LoginActivity, and
 * only RESULT_OK starts the add screen with the product id and type. Results travel between
 * screens by hand through shadowOf(...).receiveResult.
 */
package com.dev.obat24.product.tanyajawab;

import static com.dev.obat24.product.Shop.detail;
import static com.dev.obat24.product.Shop.idle;
import static com.dev.obat24.product.Shop.message;
import static com.dev.obat24.product.Shop.ok;
import static com.dev.obat24.product.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.product.Shop;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ShopServer;

/** A product's questions — the newest on its detail, all of them on their screen, and a new one asked. */
public class TanyaJawabTest extends AppTest {

    @Test
    public void questionsAreReadAndANewOneShowsToItsAskerUntilItIsReviewed() {
        logIn(101);
        ProductDetailActivity detail = detail(101);
        // Product 101 has two questions, and the detail shows this one.
        assertEquals("Boleh diminum sebelum makan?", text(detail, R.id.product_detail_activity_tanyajawab_pertanyaan_text));
        assertEquals("Lihat Selengkapnya (2)", text(detail, R.id.product_detail_activity_tanyajawab_button));
        detail.findViewById(R.id.product_detail_activity_tanyajawab_button).performClick();
        TanyaJawabActivity questions = Shop.next(detail, TanyaJawabActivity.class);
        RecyclerView rows = questions.findViewById(R.id.tanya_jawab_activity_recycler);
        waitFor(() -> rows.getChildCount() == 2);
        // The second row carries the seeded answer.
        assertTrue(text(rows.getChildAt(1), R.id.tanya_jawab_recycler_answer).contains("Aman pada dosis yang dianjurkan."));

        questions.findViewById(R.id.tanya_jawab_activity_button_ask).performClick();
        TanyaJawabAddActivity ask = Shop.next(questions, TanyaJawabAddActivity.class);
        EditText text = ask.findViewById(R.id.tanya_jawab_add_activity_text);
        // Whitespace alone is refused with an error on the field, and nothing is sent.
        text.setText("   ");
        ask.findViewById(R.id.tanya_jawab_add_activity_button_send).performClick();
        assertNotNull(text.getError());
        text.setText("Apakah boleh untuk anak 5 tahun?");
        ask.findViewById(R.id.tanya_jawab_add_activity_button_send).performClick();
        waitFor(() -> message().equals(ask.getString(R.string.tanya_jawab_add_success_pertanyaan)));
        ok();
        assertTrue(ask.isFinishing());
        // The finished add screen's result code is passed back, which makes the list reload.
        shadowOf(questions).receiveResult(shadowOf(questions).getNextStartedActivityForResult().intent, shadowOf(ask).getResultCode(), null);
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        idle();
        // The new question is listed first, above the two seeded ones.
        assertEquals("Apakah boleh untuk anak 5 tahun?", text(rows.getChildAt(0), R.id.tanya_jawab_recycler_question));
        JsonObject stored = ShopServer.state().find("product_questions", "id", "3");
        assertEquals(101, stored.get("user_id").getAsInt());
        // The stored question gets id 3 and is not approved, yet user 101 still saw it above.
        assertFalse(stored.get("approved").getAsBoolean());

        logIn(102);
        Intent other = new Intent(RuntimeEnvironment.getApplication(), TanyaJawabActivity.class).putExtra(TanyaJawabActivity.EXTRA_PRODUCT_ID, 101);
        // Opens a fresh list for product 101 as user 102.
        RecyclerView otherRows = Robolectric.buildActivity(TanyaJawabActivity.class, other).setup().get().findViewById(R.id.tanya_jawab_activity_recycler);
        // User 102 sees only the two seeded questions and not the unapproved one.
        waitFor(() -> otherRows.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aGuestLogsInBeforeAskingAboutAProductWithoutQuestions() {
        withApiKey();
        ProductDetailActivity detail = detail(104);
        // Product 104 has no questions, so the empty view shows and the button reads "Tanya
        // Produk" instead of a count.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.product_detail_activity_tanyajawab_empty).getVisibility());
        assertEquals("Tanya Produk", text(detail, R.id.product_detail_activity_tanyajawab_button));
        detail.findViewById(R.id.product_detail_activity_tanyajawab_button).performClick();
        Intent login = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login happens before RESULT_OK is delivered, so the detail sees a logged-in user.
        logIn(103);
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, null);
        Intent ask = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The type extra marks the add screen's entry as a question.
        assertEquals("PERTANYAAN", ask.getStringExtra(TanyaJawabAddActivity.EXTRA_TYPE));
        assertEquals(104, ask.getIntExtra(TanyaJawabAddActivity.EXTRA_ID, 0));
    }

}
