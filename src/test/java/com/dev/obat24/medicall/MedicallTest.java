/*
 * Robolectric tests of the home-visit booking form, the list of bookings and the booking detail,
 * all against the fake ShopServer's state. Before each test, user 101 is logged in, the Medicall
 * flag is set on and the location data is filled. answer takes the intent of the screen started
 * last and feeds that screen's result back as the system would, so steps that start another screen
 * need one answer each, in order. detailOf builds a list screen to get the MedicallOrder it holds,
 * and open wraps that order in an intent for the detail screen, so a detail test sees the order as
 * it stood when the list loaded.
 */
package com.dev.obat24.medicall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.home.notifikasi.NotifikasiActivity;
import com.dev.obat24.map.MapActivity;
import com.dev.obat24.map.MapInitDialog;
import com.dev.obat24.transaction.checkout.payment.CheckoutWaktuEstimasiDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import server.ShopServer;

/**
 * Booking a home visit (MedicallFormActivity) and following the bookings
 * (MedicallListActivity from the notifications, MedicallDetailActivity).
 */
public class MedicallTest extends AppTest {

    @Before
    public void logInWithMedicallOn() {
        // What the start stores: the config and, on the first run, the location data.
        logIn(101).setConfigParam("INAPP_MEDICALL_ACTIVE", "1");
        // A separate helper on the application context fills the location data that the form's
        // address and the map's regions read.
        new com.dev.obat24.sqlite.SQLiteDatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication())
                .fillLocationData(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the date picker of the field and picks the date. */
    private static void pickDate(Activity activity, int field, int year, int month, int day) {
        // The click opens the field's DatePickerDialog; idling the looper lets it show before it
        // is fetched as the latest dialog.
        activity.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based: (1988, 3, 12) is 12 April and is sent as "1988-04-12", and
        // (1955, 1, 1) is sent as "1955-02-01".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the screen the result of the activity it started last, as the system would. */
    private static Intent answer(Activity activity, Activity started) {
        // getNextStartedActivity removes the intent from the queue, so each call answers one
        // started screen, oldest first.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        // The started screen's result intent is returned so the caller can read its extras.
        return shadowOf(started).getResultIntent();
    }

    private static JsonObject lastBooking() {
        JsonArray orders = ShopServer.state().list("medicall_orders");
        // The newest booking is taken as the last element of the array; on an empty array this
        // index is -1 and get throws.
        return orders.get(orders.size() - 1).getAsJsonObject();
    }

    @Test
    public void aVisitLaterForAnotherPersonIsBooked() {
        // The form is filled from the logged-in user's profile, so name and email are already set.
        MedicallFormActivity form = Robolectric.buildActivity(MedicallFormActivity.class).setup().get();
        assertEquals("Sari Wulandari", text(form, R.id.editTextName));
        assertEquals("sari.wulandari@mail.example", text(form, R.id.editTextEmail));
        form.findViewById(R.id.radioGenderFemale).performClick();
        pickDate(form, R.id.editTextBirthDate, 1988, 3, 12);

        form.findViewById(R.id.radioPatientOther).performClick();
        type(form, R.id.editTextNamePatient, "Bambang Wulandari");
        form.findViewById(R.id.radioGenderPatientMale).performClick();
        pickDate(form, R.id.editTextBirthDatePatient, 1955, 1, 1);
        type(form, R.id.editTextPhonePatient, "081234567899");
        type(form, R.id.editTextEmailPatient, "bambang@mail.example");

        // The address: the country step, then the map's pin and regions.
        form.findViewById(R.id.editTextAddress).performClick();
        // peek leaves the intent in the queue, so answer can take it next and match the result to
        // it.
        MapInitDialog country = Robolectric.buildActivity(MapInitDialog.class, shadowOf(form).peekNextStartedActivity()).setup().get();
        country.findViewById(R.id.map_init_button_save).performClick();
        answer(form, country);
        // The map's result is built directly from the extras the form reads: the pin, the region
        // ids, the village and the note.
        Intent pin = new Intent();
        pin.putExtra(MapActivity.EXTRA_RESULT_LAT_LNG, new LatLng(-7.8151, 110.3867));
        pin.putExtra(MapActivity.EXTRA_RESULT_COUNTRY, "1");
        pin.putExtra(MapActivity.EXTRA_RESULT_PROVINCE, "4");
        pin.putExtra(MapActivity.EXTRA_RESULT_CITY, "13");
        pin.putExtra(MapActivity.EXTRA_RESULT_DISTRICT, "48");
        pin.putExtra(MapActivity.EXTRA_RESULT_VILLAGE, "Sorosutan");
        pin.putExtra(MapActivity.EXTRA_RESULT_ADDRESS_NOTE, "Jl. Veteran No. 21");
        Intent map = shadowOf(form).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        shadowOf(form).receiveResult(map, Activity.RESULT_OK, pin);
        // The form builds the address text starting with the note.
        assertTrue(text(form, R.id.editTextAddress).startsWith("Jl. Veteran No. 21"));

        ((Spinner) form.findViewById(R.id.spinnerService)).setSelection(1);
        type(form, R.id.editTextChiefComplain, "Luka di kaki belum kering");

        form.findViewById(R.id.radioAppointmentLater).performClick();
        form.findViewById(R.id.editTextAppointment).performClick();
        CheckoutWaktuEstimasiDialog time = Robolectric.buildActivity(CheckoutWaktuEstimasiDialog.class, shadowOf(form).peekNextStartedActivity()).setup().get();
        ((Spinner) time.findViewById(R.id.checkout_waktu_estimasi_spinner_date)).setSelection(1); // tomorrow
        // Idling lets the spinner's selection listener run before OK reads the chosen date.
        shadowOf(Looper.getMainLooper()).idle();
        time.findViewById(R.id.checkout_waktu_estimasi_button_ok).performClick();
        // The dialog's result string is the appointment the form shows; the booking must carry it
        // unchanged.
        String appointment = answer(form, time).getStringExtra(CheckoutWaktuEstimasiDialog.INDICATOR_EXTRA_RESULT);

        form.findViewById(R.id.buttonKirim).performClick();
        // Sending goes through the server; the success layout becomes visible only after it
        // answers.
        waitFor(() -> form.findViewById(R.id.layoutSuccess).getVisibility() == View.VISIBLE);
        JsonObject booking = lastBooking();
        assertEquals("Perawat", booking.get("service").getAsString());
        assertEquals(appointment, booking.get("appointmentTime").getAsString());
        assertEquals("1988-04-12", booking.get("dob").getAsString());
        assertEquals("F", booking.get("gender").getAsString());
        // An allergy left empty is sent as "-".
        assertEquals("-", booking.get("allergy").getAsString());
        assertEquals("1955-02-01", booking.get("patient_dob").getAsString());
        assertEquals("M", booking.get("patient_gender").getAsString());
        // With a tolerance of 0, the pin's latitude must reach the server unchanged.
        assertEquals(-7.8151, booking.get("lat").getAsDouble(), 0);

        form.findViewById(R.id.buttonToNotifikasi).performClick();
        assertEquals(NotifikasiActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyFieldCheckIsShownAtOnceAndNothingIsSent() {
        MedicallFormActivity form = Robolectric.buildActivity(MedicallFormActivity.class).setup().get();
        // Empty name and phone plus emails without a full domain fail validation. Choosing another
        // patient and a later appointment makes the patient fields and the appointment time
        // required too.
        type(form, R.id.editTextName, "");
        type(form, R.id.editTextPhone, "");
        type(form, R.id.editTextEmail, "sari@mail");
        form.findViewById(R.id.radioPatientOther).performClick();
        type(form, R.id.editTextEmailPatient, "bambang");
        form.findViewById(R.id.radioAppointmentLater).performClick();
        // The booking count is taken before sending, to prove that a rejected form adds nothing.
        int before = ShopServer.state().list("medicall_orders").size();

        form.findViewById(R.id.buttonKirim).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The checks do not stop at the first failure: all thirteen messages appear in one text
        // view, one per line, in this order.
        assertEquals(Arrays.asList("Nama lengkap Anda harus diisi", "Jenis kelamin Anda harus diisi", "Tanggal lahir Anda harus diisi",
                "Nomor telepon Anda harus diisi", "Email Anda tidak valid", "Nama lengkap pasien harus diisi",
                "Jenis kelamin pasien harus diisi", "Tanggal lahir pasien harus diisi", "Nomor telepon pasien harus diisi",
                "Email pasien tidak valid", "Alamat harus diisi", "Keluhan harus diisi", "Waktu janji harus diisi"),
                Arrays.asList(text(form, R.id.textViewErrorMessage).split("\n")));
        assertEquals(before, ShopServer.state().list("medicall_orders").size());

        // Switched off by the server's config, the form does not open.
        logIn(101).setConfigParam("INAPP_MEDICALL_ACTIVE", "0");
        // With the flag set to "0", the form finishes as soon as it is created.
        assertTrue(Robolectric.buildActivity(MedicallFormActivity.class).setup().get().isFinishing());
    }

    private static RecyclerView list(MedicallListActivity list) {
        RecyclerView recycler = list.findViewById(R.id.medicall_list_activity_recycler);
        // Robolectric does not lay out the view tree, so the recycler is measured and laid out by
        // hand into a 1000 x 5000 area to make its rows real child views.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 5000);
        return recycler;
    }

    private static String row(MedicallListActivity list, int position, int id) {
        // The child index equals the row position here only because every row fits in the laid-out
        // area from the top.
        return ((TextView) list(list).getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void aBookingIsFollowedFromTheNotificationsAndConfirmed() {
        NotifikasiActivity notifikasi = Robolectric.buildActivity(NotifikasiActivity.class).setup().get();
        notifikasi.findViewById(R.id.notification_medicall_layout).performClick();
        MedicallListActivity list = Robolectric.buildActivity(MedicallListActivity.class, shadowOf(notifikasi).getNextStartedActivity()).setup().get();
        // The user has two bookings on the server; the list is polled until both rows exist.
        waitFor(() -> list(list).getChildCount() == 2);
        assertEquals("# MC240524001", row(list, 0, R.id.medicall_list_recycler_number));
        assertEquals("dr. Andi Pratama", row(list, 0, R.id.medicall_list_recycler_doctor));
        assertEquals("Menunggu konfirmasi pasien", row(list, 0, R.id.medicall_list_recycler_status));
        assertEquals("IDR 145.000", row(list, 0, R.id.medicall_list_recycler_total));
        assertEquals("Invoice telah dikirim oleh dokter", row(list, 1, R.id.medicall_list_recycler_status));

        list(list).getChildAt(0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        MedicallDetailActivity detail = Robolectric.buildActivity(MedicallDetailActivity.class, open).setup().get();
        assertEquals("IDR 150.000", text(detail, R.id.textViewBasicFee));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buttonCancel).getVisibility());
        // Confirming calls the server; on success the detail shows the new status and hides
        // Cancel.
        detail.findViewById(R.id.buttonConfirm).performClick();
        waitFor(() -> text(detail, R.id.textViewStatus).equals("Pesanan telah dikonfirmasi oleh pasien"));
        // The server's status is "2" after a patient confirms.
        assertEquals("2", ShopServer.state().find("medicall_orders", "medicall_transaction_id", "MC240524001").get("order_status").getAsString());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.buttonCancel).getVisibility());

        // Handing the detail's result back makes the list reload, so its first row shows the new
        // status.
        shadowOf(list).receiveResult(open, shadowOf(detail).getResultCode(), null);
        waitFor(() -> row(list, 0, R.id.medicall_list_recycler_status).equals("Pesanan telah dikonfirmasi oleh pasien"));
    }

    @Test
    public void onlyTheStatusAllowsConfirmOrCancelAndTheServerHasTheLastWord() {
        // An invoiced visit: code and details, no actions.
        MedicallOrder invoiced = detailOf("MC240410002");
        // The invoiced order shows its verification code and neither action.
        MedicallDetailActivity detail = Robolectric.buildActivity(MedicallDetailActivity.class, open(invoiced)).setup().get();
        assertEquals("K7Q2", text(detail, R.id.textViewVerificationCode));
        assertEquals(View.GONE, detail.findViewById(R.id.buttonConfirm).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.buttonCancel).getVisibility());
        detail.findViewById(R.id.textViewMedicationDetail).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutPopup).getVisibility());

        // The doctor cancelled meanwhile: the screen's old copy still offers confirm, the server refuses.
        MedicallOrder waiting = detailOf("MC240524001");
        // The status is changed to "3" on the server after the order was taken from the list, so
        // the detail's copy still holds the old status and offers confirm.
        ShopServer.state().find("medicall_orders", "medicall_transaction_id", "MC240524001").addProperty("order_status", "3");
        MedicallDetailActivity stale = Robolectric.buildActivity(MedicallDetailActivity.class, open(waiting)).setup().get();
        stale.findViewById(R.id.buttonConfirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals("Pesanan tidak dapat dikonfirmasi", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // After the refusal, the screen keeps the status it already had.
        assertEquals("Menunggu konfirmasi pasien", text(stale, R.id.textViewStatus));

        // A new booking waits for a doctor: it can be cancelled, not confirmed.
        ShopServer.state().find("medicall_orders", "medicall_transaction_id", "MC240524001").addProperty("order_status", "0");
        // Taken again from the list, the order now carries status "0".
        MedicallDetailActivity fresh = Robolectric.buildActivity(MedicallDetailActivity.class, open(detailOf("MC240524001"))).setup().get();
        assertEquals(View.GONE, fresh.findViewById(R.id.buttonConfirm).getVisibility());
        fresh.findViewById(R.id.buttonCancel).performClick();
        waitFor(() -> text(fresh, R.id.textViewStatus).equals("Pesanan dibatalkan oleh pasien"));
        // Cancelling sets the server's status to "3".
        assertEquals("3", ShopServer.state().find("medicall_orders", "medicall_transaction_id", "MC240524001").get("order_status").getAsString());
    }

    /** The booking as the list hands it to the detail screen. */
    private static MedicallOrder detailOf(String id) {
        // The list screen loads its orders from the server; the test polls its orderList field
        // until it is filled.
        MedicallListActivity list = Robolectric.buildActivity(MedicallListActivity.class).setup().get();
        waitFor(() -> !list.orderList.isEmpty());
        for (MedicallOrder order : list.orderList) {
            if (order.medicallTransactionId.equals(id)) return order;
        }
        // An id missing from the list fails the test with that id as the message.
        throw new AssertionError(id);
    }

    private static Intent open(MedicallOrder order) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MedicallDetailActivity.class);
        // The detail screen reads the whole order from this extra, not from the server.
        intent.putExtra(MedicallDetailActivity.EXTRA_MEDICALL_ORDER, order);
        return intent;
    }
}
