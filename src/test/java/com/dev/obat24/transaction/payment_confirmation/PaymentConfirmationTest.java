/*
 * Runs manual-transfer confirmation through Robolectric. The code screen takes an order code and,
 * when the fake server allows confirmation, starts the form, which is ready once its sender
 * spinner holds five options. fill sets the spinners, the date through the date picker, the name
 * and the amount. The main button posts to the server's payment_confirmations list and then starts
 * the success screen. askCode, openForm and dialogMessage are the shared steps: server answers for
 * repeated, non-transfer or unknown codes show up as dialog messages on the code screen. The link
 * test enters through the splash activity instead.
 */
package com.dev.obat24.transaction.payment_confirmation;

import static com.dev.obat24.transaction.detail.TransactionDetailTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.init.SplashActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.ShopServer;

/**
 * Confirming a manual transfer, from the order code to the confirmation form and its
 * success screen; the form's checks and the shortfall hint.
 */
public class PaymentConfirmationTest extends AppTest {

    /**
     * After one confirmation, the order stays at status 1 and the same code brings up the
     * already-received dialog, with no form started.
     */
    @Test
    public void transferIsConfirmedFromTheOrderCodeAndNotAskedAgain() {
        logIn(103);
        PaymentConfirmationCodeActivity codeScreen = askCode("OB2406010101");
        waitFor(() -> shadowOf(codeScreen).peekNextStartedActivity() != null);
        PaymentConfirmationActivity form = Robolectric.buildActivity(PaymentConfirmationActivity.class,
                shadowOf(codeScreen).getNextStartedActivity()).setup().get();
        // The form is usable only once the sender spinner holds all five server options; before
        // that, the positions picked by fill do not exist.
        waitFor(() -> ((Spinner) form.findViewById(R.id.payment_confirmation_from)).getCount() == 5);
        assertEquals("OB2406010101", ((TextView) form.findViewById(R.id.payment_confirmation_order_code_value)).getText().toString());

        fill(form, 1, 1, 2, "Dewi Lestari", "127000");
        form.findViewById(R.id.payment_confirmation_main_button).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(PaymentConfirmationSuccessActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        JsonObject sent = ShopServer.state().list("payment_confirmations").get(0).getAsJsonObject();
        // The six sent fields are joined with pipes so one assertion compares them all: position 1
        // of the destination spinner maps to bank id 11, method position 2 to id 2, and the date
        // is sent as year-month-day.
        assertEquals("1|11|2|2024-06-05|Dewi Lestari|127000", sent.get("active_sender_bank_id").getAsString() + "|"
                + sent.get("active_our_bank_id").getAsString() + "|" + sent.get("active_transfer_method_id").getAsString() + "|"
                + sent.get("tanggal_kirim").getAsString() + "|" + sent.get("nama_pengirim").getAsString() + "|" + sent.get("jumlah_kirim").getAsString());
        // Sending a confirmation leaves the order's status unchanged.
        assertEquals(1, order("OB2406010101").get("cart_status_id").getAsInt());

        PaymentConfirmationCodeActivity again = askCode("OB2406010101");
        waitFor(() -> "Konfirmasi pembayaran pesanan ini sudah kami terima".equals(dialogMessage()));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** A link (or push) with the order code opens the form, which finds the order's id itself. */
    @Test
    public void linkWithTheOrderCodeOpensAFormThatIsSent() {
        logIn(103);
        // The link goes to the splash activity, and only create() is run because the started form
        // intent is read straight away.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://m.shop.example/cartdetail/paymentconfirmation?order_code=OB2406010101"))).create().get();
        PaymentConfirmationActivity form = Robolectric.buildActivity(PaymentConfirmationActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        waitFor(() -> ((Spinner) form.findViewById(R.id.payment_confirmation_from)).getCount() == 5);
        fill(form, 1, 1, 2, "Dewi Lestari", "127000");
        form.findViewById(R.id.payment_confirmation_main_button).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(PaymentConfirmationSuccessActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The link carried only the code, so order id 5101 was resolved by the form itself.
        assertEquals("5101", ShopServer.state().list("payment_confirmations").get(0).getAsJsonObject().get("order_id").getAsString());
    }

    @Test
    public void formChecksItsFieldsAndShowsWhatIsStillOwed() {
        logIn(103);
        // An earlier confirmation of 100000 for order 5101 is stored first, lowering what the form
        // counts as still owed.
        JsonObject earlier = new JsonObject();
        earlier.addProperty("order_id", "5101");
        earlier.addProperty("jumlah_kirim", 100000);
        ShopServer.state().list("payment_confirmations").add(earlier);
        PaymentConfirmationActivity form = openForm();
        // Submitting an empty form shows the sender error.
        form.findViewById(R.id.payment_confirmation_main_button).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.payment_confirmation_from_error).getVisibility());
        // Destination position 0 counts as no choice, so its error shows, the sender error clears
        // and nothing new is posted.
        fill(form, 1, 0, 1, "Dewi Lestari", "20000");
        form.findViewById(R.id.payment_confirmation_main_button).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.payment_confirmation_from_error).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.payment_confirmation_to_error).getVisibility());
        // The hint takes the 27000 remaining minus the 20000 typed, giving 7000 short.
        assertEquals(1, ShopServer.state().list("payment_confirmations").size());
        // 127 000 owed, 100 000 confirmed before
        assertEquals("Kurang Rp 7.000 dari sisa tagihan.", ((TextView) form.findViewById(R.id.payment_confirmation_text_kurang)).getText().toString());
        ((EditText) form.findViewById(R.id.payment_confirmation_total)).setText("27000");
        // Typing exactly the remaining 27000 hides the hint.
        assertEquals(View.GONE, form.findViewById(R.id.payment_confirmation_text_kurang).getVisibility());

        // orders paid otherwise, and unknown codes, are answered on the code screen
        askCode("OB2406030103");
        waitFor(() -> "Pesanan ini tidak memerlukan konfirmasi pembayaran.".equals(dialogMessage()));
        askCode("OB0000000000");
        waitFor(() -> "Pesanan tidak ditemukan".equals(dialogMessage()));
    }

    /**
     * Builds a new code screen on each call, types the code and submits without waiting; callers
     * wait for a started form or a dialog message themselves.
     */
    private static PaymentConfirmationCodeActivity askCode(String code) {
        PaymentConfirmationCodeActivity screen = Robolectric.buildActivity(PaymentConfirmationCodeActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.payment_confirmation_code_activity_order_code)).setText(code);
        screen.findViewById(R.id.payment_confirmation_code_activity_main_button).performClick();
        return screen;
    }

    /**
     * Submits the fixture order's code, then waits for the started form and for its sender spinner
     * to reach five options.
     */
    private static PaymentConfirmationActivity openForm() {
        PaymentConfirmationCodeActivity codeScreen = askCode("OB2406010101");
        waitFor(() -> shadowOf(codeScreen).peekNextStartedActivity() != null);
        PaymentConfirmationActivity form = Robolectric.buildActivity(PaymentConfirmationActivity.class,
                shadowOf(codeScreen).getNextStartedActivity()).setup().get();
        waitFor(() -> ((Spinner) form.findViewById(R.id.payment_confirmation_from)).getCount() == 5);
        return form;
    }

    /** Picks the spinners' options by position, the transfer date (5 June 2024), the name and amount. */
    private static void fill(PaymentConfirmationActivity form, int from, int to, int method, String name, String total) {
        ((Spinner) form.findViewById(R.id.payment_confirmation_from)).setSelection(from);
        ((Spinner) form.findViewById(R.id.payment_confirmation_to)).setSelection(to);
        ((Spinner) form.findViewById(R.id.payment_confirmation_method)).setSelection(method);
        // The date field opens a date picker that is posted on the main looper, so the looper is
        // idled before the dialog is read.
        form.findViewById(R.id.payment_confirmation_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 5 is the sixth month.
        picker.updateDate(2024, 5, 5);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling again lets the picker's callback write the date into the form before the text
        // fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.payment_confirmation_name)).setText(name);
        ((EditText) form.findViewById(R.id.payment_confirmation_total)).setText(total);
    }

    /**
     * Returns the latest dialog's message, or null when there is no dialog or it has no platform
     * message view, so waitFor can poll it before any dialog exists.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
