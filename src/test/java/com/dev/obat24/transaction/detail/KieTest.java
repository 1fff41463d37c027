/*
 * Checks the counselling form of order OB2406060106 from end to end: the form is pre-filled from
 * the logged-in account, it is submitted to the test server, and it is loaded back on a second
 * open. The test first gives the account a known birth date, so the age field has a value it can
 * compute. It then opens the detail screen, follows the intent that the KIE button starts, submits
 * the form, and opens that same intent again.
 */
package com.dev.obat24.transaction.detail;

import static com.dev.obat24.transaction.detail.TransactionDetailTest.open;
import static com.dev.obat24.transaction.detail.TransactionDetailTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The KIE counselling form of an order that asks for one. */
public class KieTest extends AppTest {

    @Test
    public void formStartsFromTheAccountIsSentAndComesBackFilled() {
        SQLiteDatabaseHelper db = logIn(103);
        Account account = db.getLoggedinAccount();
        // The birth date is written back through setLogin so that KieActivity, which reads the
        // logged-in account, sees it.
        account.setBirthDate(new GregorianCalendar(1995, Calendar.AUGUST, 27).getTime());
        db.setLogin(account);
        TransactionDetailActivity detail = open("OB2406060106");
        detail.findViewById(R.id.transaction_detail_button_kie).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        KieActivity kie = Robolectric.buildActivity(KieActivity.class, intent).setup().get();
        EditText name = kie.findViewById(R.id.kie_edittext_nama);
        // The name is filled in asynchronously, so the test waits for it before reading any field.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("Dewi Lestari", name.getText().toString());
        // The expected age is the full years since 27 August 1995, less one while this year's
        // birthday is still ahead. For example, on 1 March 2030: 2030 − 1995 = 35, and day 60 is
        // before day 239, so the expected age is 34.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1995
                - (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) < new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.AUGUST, 27).get(Calendar.DAY_OF_YEAR) ? 1 : 0)),
                ((EditText) kie.findViewById(R.id.kie_edittext_usia)).getText().toString());

        ((EditText) kie.findViewById(R.id.kie_edittext_keluhan)).setText("Gula darah tinggi");
        ((EditText) kie.findViewById(R.id.kie_edittext_aturanminum)).setText("3 x 1 sesudah makan");
        ((EditText) kie.findViewById(R.id.kie_edittext_alergi)).setText("Tidak ada");
        ((RadioButton) kie.findViewById(R.id.kie_radio_rekomendasidokter_ya)).setChecked(true);
        // The order gains a "kie" object on the server and a success dialog appears, and these can
        // happen in either order, so the test waits for each one separately.
        kie.findViewById(R.id.kie_button_submit).performClick();
        waitFor(() -> order("OB2406060106").has("kie"));
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog may not exist yet, or may have no message view, so either case keeps the
            // wait going rather than throwing.
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return message != null && "Form KIE berhasil dikirim".equals(message.getText().toString());
        });
        JsonObject saved = order("OB2406060106").getAsJsonObject("kie");
        // One joined assert checks three saved fields together; the checked "ya" radio button is
        // stored as rekomendasi_dokter "1".
        assertEquals("Gula darah tinggi|1|3 x 1 sesudah makan", saved.get("keluhan").getAsString() + "|"
                + saved.get("rekomendasi_dokter").getAsString() + "|" + saved.get("aturan_minum").getAsString());

        // This is a fresh activity built from the same intent, so any filled field must come from
        // the saved form, not from the earlier instance.
        KieActivity again = Robolectric.buildActivity(KieActivity.class, intent).setup().get();
        EditText complaint = again.findViewById(R.id.kie_edittext_keluhan);
        waitFor(() -> complaint.getText().length() > 0);
        assertEquals("Gula darah tinggi", complaint.getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.kie_radio_rekomendasidokter_ya)).isChecked());
    }
}
