/*
 * Robolectric tests cover the profile screen. They show the account's fields, edit them through
 * ProfilEditDialog, change the birth date with a picker, verify the phone with a referral code,
 * and manage addresses through the map flow, the receiver screen, ProfilEditActivity and the
 * checkout address list. logInAs first makes the local account match a seed user. profilScreen
 * keeps the activity controller, so edit can pause and resume the screen around a dialog and hand
 * the dialog's result back by hand. The assertions check what the screen shows, the ShopServer
 * state and, where a change should reach it, the local SQLite account.
 */
package com.dev.obat24.account.profil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.AccountSteps;
import com.dev.obat24.account.PhoneAuthActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.map.MapActivity;
import com.dev.obat24.map.MapInitDialog;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.transaction.checkout.address.ListAddressActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

import server.ShopServer;

/** My profile, editing its fields, the birth date, verifying the phone, my addresses and editing one. */
public class ProfilTest extends AccountSteps {

    /**
     * Set by logInAs, and read by the tests that check the locally stored account.
     */
    private SQLiteDatabaseHelper db;

    /** Logs the seed user in with the fields the login answer gives. */
    private void logInAs(int id) {
        db = logIn(id);
        JsonObject u = user(id);
        Account account = db.getLoggedinAccount();
        account.setPrefix(u.get("prefix").getAsString());
        account.setGender(u.get("gender").getAsString());
        account.setMobilePhoneVerified(u.get("mobile_phone_verified").getAsBoolean());
        account.setReferralCode(u.get("referral_code").getAsString());
        // birth_date is year-month-day. "1988-04-12" splits into 1988, 4 and 12, and the month is
        // lowered by one because GregorianCalendar counts months from 0. That gives 12 April 1988,
        // which the profile shows as 12-04-1988.
        String[] birth = u.get("birth_date").getAsString().split("-");
        account.setBirthDate(new GregorianCalendar(Integer.parseInt(birth[0]), Integer.parseInt(birth[1]) - 1, Integer.parseInt(birth[2])).getTime());
        // The filled account is saved back, so screens that read the local account see these
        // fields.
        db.setLogin(account);
    }

    /**
     * The controller is returned instead of the activity, so edit can pause and resume the same
     * screen. The profile is built from the intent that the menu's Profil row started.
     */
    private static ActivityController<ProfilActivity> profilScreen() {
        MenuActivity menu = open(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class));
        menuRow(menu, R.id.home_fragment_akun_saya_user_recycler, "Profil");
        return Robolectric.buildActivity(ProfilActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
    }

    private static ProfilActivity profilFromMenu() {
        return profilScreen().get();
    }

    /**
     * Opens the edit dialog the button (0: the gender choice) started, fills it, saves, and hands
     * its result back as the profile comes to the front again.
     */
    private static void edit(ActivityController<ProfilActivity> screen, int button, int field, String value, int save) {
        ProfilActivity profil = screen.get();
        // Button 0 means the dialog was already started another way, as in the gender test, where
        // choosing an option opens it.
        if (button != 0) click(profil, button);
        ProfilEditDialog dialog = next(profil, ProfilEditDialog.class);
        // The profile is paused while the dialog is open, and is resumed only after the result has
        // been handed back, following the order Android uses when a started screen returns.
        screen.pause();
        if (field != 0) type(dialog, field, value);
        // A save id of 0 skips the click for dialogs that finish on their own, and a field id of 0
        // likewise skips typing.
        if (save != 0) click(dialog, save);
        waitFor(dialog::isFinishing);
        // The dialog's result is handed over manually, because Robolectric does not route it back
        // by itself.
        shadowOf(profil).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        screen.resume();
    }

    private static RecyclerView addresses(ProfilActivity profil) {
        return profil.findViewById(R.id.addres_other_recycler);
    }

    private static String row(RecyclerView list, int i, int id) {
        // Idling runs the pending adapter updates, and the explicit measure and layout bind the
        // rows. Without a layout, findViewHolderForAdapterPosition finds no holder.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString();
    }

    /**
     * The map flow the screen started: Indonesia in the first dialog, then the pin the user put on
     * the map and the address completed there.
     */
    private static void pinOnTheMap(Activity screen, String note, double latitude) {
        Intent init = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapInitDialog.class.getName(), init.getComponent().getClassName());
        // The first map dialog is answered with the Indonesia choice, so the map screen is started
        // next.
        shadowOf(screen).receiveResult(init, Activity.RESULT_OK, new Intent().putExtra("EXTRA_MAP_INIT_OTHER_INDONESIA_COUNTRY", 1));
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The region ids and the longitude are fixed. Only the latitude and the note vary, so each
        // test can tell its pin apart in the server state.
        shadowOf(screen).receiveResult(map, Activity.RESULT_OK, new Intent()
                .putExtra(MapActivity.EXTRA_RESULT_LAT_LNG, new LatLng(latitude, 110.3671))
                .putExtra(MapActivity.EXTRA_RESULT_COUNTRY, "1").putExtra(MapActivity.EXTRA_RESULT_PROVINCE, "4")
                .putExtra(MapActivity.EXTRA_RESULT_CITY, "13").putExtra(MapActivity.EXTRA_RESULT_DISTRICT, "48")
                .putExtra(MapActivity.EXTRA_RESULT_VILLAGE, "Sorosutan").putExtra(MapActivity.EXTRA_RESULT_ZIP_CODE, "55162")
                .putExtra(MapActivity.EXTRA_RESULT_ADDRESS_NOTE, note));
    }

    @Test
    public void profileShowsTheAccount() {
        logInAs(101);
        ProfilActivity profil = profilFromMenu();
        assertEquals("Sari", text(profil, R.id.profil_biodata_name));
        assertEquals("Wulandari", text(profil, R.id.profil_biodata_last_name));
        assertEquals("sari.wulandari@mail.example", text(profil, R.id.profil_biodata_username));
        assertEquals("081234567801", text(profil, R.id.profil_biodata_phone));
        // The date is shown day-month-year, from the birth date logInAs stored.
        assertEquals("12-04-1988", text(profil, R.id.profil_biodata_birth_date));
        assertEquals("Perempuan", text(profil, R.id.profil_biodata_gender_preview));
        assertEquals("SARI7K2", text(profil, R.id.profil_biodata_referral_code));
        // The seed phone is verified, so the verify button is hidden.
        assertEquals(View.GONE, profil.findViewById(R.id.profil_biodata_button_verifikasi).getVisibility());
        // The addresses load asynchronously. Three rows are the main-address row plus the two
        // stored addresses of user 101, so row 1 is the first stored one.
        waitFor(() -> addresses(profil).getAdapter().getItemCount() == 3);
        assertEquals("Jl. Kaliurang Km 5 No. 12", row(addresses(profil), 1, R.id.profil_address_recycler_address_one));
    }

    @Test
    public void editNameLastNameGenderPhoneAndPassword() {
        logInAs(101);
        ActivityController<ProfilActivity> screen = profilScreen();
        ProfilActivity profil = screen.get();
        // Each field has its own button, input and save id, and the server record is checked
        // afterwards.
        edit(screen, R.id.profil_biodata_name_button, R.id.profil_edit_activity_name, "Sarah", R.id.profil_dialog_name_button_save);
        edit(screen, R.id.profil_biodata_last_name_button, R.id.profil_edit_activity_last_name, "Wulan", R.id.profil_dialog_last_name_button_save);
        assertEquals("Sarah", text(profil, R.id.profil_biodata_name));
        assertEquals("Wulan", text(profil, R.id.profil_biodata_last_name));
        assertEquals("Sarah", user(101).get("name").getAsString());
        assertEquals("Wulan", user(101).get("last_name").getAsString());

        click(profil, R.id.profil_biodata_gender_button);
        click(profil, R.id.profil_biodata_gender_male);
        // Choosing male has already opened the dialog, so there is no button, field or save click.
        edit(screen, 0, 0, null, 0);
        assertEquals("Laki-laki", text(profil, R.id.profil_biodata_gender_preview));
        assertEquals("male", user(101).get("gender").getAsString());

        // Changing the phone clears the verified flag on the server and locally, so the verify
        // button shows again.
        edit(screen, R.id.profil_biodata_phone_button, R.id.profil_edit_activity_phone, "081355566677", R.id.profil_dialog_phone_button_save);
        assertEquals("081355566677", text(profil, R.id.profil_biodata_phone));
        assertEquals(View.VISIBLE, profil.findViewById(R.id.profil_biodata_button_verifikasi).getVisibility());
        assertFalse(user(101).get("mobile_phone_verified").getAsBoolean());
        assertFalse(db.getLoggedinAccount().getMobilePhoneVerified());

        click(profil, R.id.profil_biodata_button_ubah);
        ProfilEditDialog password = next(profil, ProfilEditDialog.class);
        type(password, R.id.profil_edit_activity_password_old, "salah");
        type(password, R.id.profil_edit_activity_password, "sari2026");
        click(password, R.id.profil_dialog_password_button_save);
        // A wrong old password brings an alert, keeps the dialog open and leaves the seed password
        // rahasia123 on the server.
        assertEquals("Kata sandi lama salah.", nextDialogMessage(null));
        assertFalse(password.isFinishing());
        assertEquals("rahasia123", user(101).get("password").getAsString());
        // Only the old password is retyped; the new-password field still holds sari2026.
        type(password, R.id.profil_edit_activity_password_old, "rahasia123");
        click(password, R.id.profil_dialog_password_button_save);
        waitFor(password::isFinishing);
        assertEquals("sari2026", user(101).get("password").getAsString());
        assertEquals("sari2026", db.getLoggedinAccount().getPasswordDecrypted());
    }

    @Test
    public void editBirthDateThroughThePicker() {
        logInAs(101);
        ProfilActivity profil = profilFromMenu();
        click(profil, R.id.profil_biodata_birth_date_button);
        // Idling lets the picker dialog appear before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1988, picker.getDatePicker().getYear());
        // DatePicker months count from 0, so 3 is April, matching the stored 12 April 1988.
        assertEquals(3, picker.getDatePicker().getMonth());
        picker.updateDate(1988, 3, 21);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen shows 21-04-1988 while the server stores 1988-04-21, and the local account
        // gets the same date.
        waitFor(() -> "21-04-1988".equals(text(profil, R.id.profil_biodata_birth_date)));
        assertEquals("1988-04-21", user(101).get("birth_date").getAsString());
        assertEquals(new GregorianCalendar(1988, 3, 21).getTime(), db.getLoggedinAccount().getBirthDate());
    }

    @Test
    public void verifyMyPhoneNumber() {
        logInAs(102);
        // Built without the menu intent; the profile works from the logged-in account of user 102,
        // whose phone is unverified.
        ActivityController<ProfilActivity> controller = Robolectric.buildActivity(ProfilActivity.class).setup();
        ProfilActivity profil = controller.get();
        click(profil, R.id.profil_biodata_button_verifikasi);
        PhoneAuthActivity auth = next(profil, PhoneAuthActivity.class);
        click(auth, R.id.phone_auth_activity_button_send);
        waitFor(() -> auth.findViewById(R.id.phone_auth_activity_code_section).getVisibility() == View.VISIBLE);
        type(auth, R.id.phone_auth_activity_code, smsCode("081234567802"));
        type(auth, R.id.phone_auth_activity_referral, "SARI7K2");
        click(auth, R.id.phone_auth_activity_button_verify);
        waitFor(auth::isFinishing);
        // No result is handed back here: pausing and resuming the profile is how the end of
        // verification reaches it.
        controller.pause().resume();

        // The referral code is read from the server, not fixed, and is then compared with what the
        // screen shows.
        String code = user(102).get("referral_code").getAsString();
        assertTrue(user(102).get("mobile_phone_verified").getAsBoolean());
        // The typed code SARI7K2 is user 101's own referral code, recorded as who referred user
        // 102.
        assertEquals("SARI7K2", user(102).get("referred_by").getAsString());
        assertEquals(code, text(profil, R.id.profil_biodata_referral_code));
        assertEquals(View.GONE, profil.findViewById(R.id.profil_biodata_button_verifikasi).getVisibility());
        assertTrue(db.getLoggedinAccount().getMobilePhoneVerified());
    }

    @Test
    public void wrongCodesAndUnknownReferralsDoNotVerify() {
        logInAs(102);
        PhoneAuthActivity auth = open(PhoneAuthActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhoneAuthActivity.class)
                .putExtra("EXTRA_PROFIL_MOBILE_PHONE", "081234567802").putExtra("TWILLIO_VERIFICATION_CHANCE", 1));
        click(auth, R.id.phone_auth_activity_button_send);
        waitFor(() -> auth.findViewById(R.id.phone_auth_activity_code_section).getVisibility() == View.VISIBLE);
        // Once the code has been sent, the send button is disabled.
        assertFalse(auth.findViewById(R.id.phone_auth_activity_button_send).isEnabled());
        String code = smsCode("081234567802");
        // The typed code is picked so that it always differs from the real one.
        type(auth, R.id.phone_auth_activity_code, code.equals("123456") ? "654321" : "123456");
        click(auth, R.id.phone_auth_activity_button_verify);
        assertEquals("Kode verifikasi salah", nextDialogMessage(null));
        // The dialog from the wrong code is kept, so the next message read is the referral refusal
        // and not the older alert.
        Dialog before = ShadowDialog.getLatestDialog();
        type(auth, R.id.phone_auth_activity_code, code);
        type(auth, R.id.phone_auth_activity_referral, "BUKAN01");
        click(auth, R.id.phone_auth_activity_button_verify);
        assertEquals("Kode referral tidak ditemukan", nextDialogMessage(before));
        assertFalse(auth.isFinishing());
        assertFalse(user(102).get("mobile_phone_verified").getAsBoolean());
        // Neither refusal verifies the phone, either on the server or locally.
        assertFalse(db.getLoggedinAccount().getMobilePhoneVerified());
    }

    @Test
    public void addAnAddressThroughTheMapAndDeleteOne() {
        logInAs(101);
        ProfilActivity profil = profilFromMenu();
        waitFor(() -> addresses(profil).getAdapter().getItemCount() == 3);
        click(profil, R.id.addres_other_button_add);
        // The latitude -7.7829 is checked against the stored address below.
        pinOnTheMap(profil, "Jl. Malioboro No. 52", -7.7829);
        AddressReceiverActivity receiver = next(profil, AddressReceiverActivity.class);
        // The receiver screen starts from the account's own first name, which the test then
        // replaces.
        assertEquals("Sari", text(receiver, R.id.address_receiver_activity_name));
        type(receiver, R.id.address_receiver_activity_name, "Joko");
        type(receiver, R.id.address_receiver_activity_last_name, "Susilo");
        type(receiver, R.id.address_receiver_activity_phone, "081222333444");
        click(receiver, R.id.address_receiver_activity_button);
        // The receiver's result is handed back manually so that the profile reloads its list.
        shadowOf(profil).receiveResult(receiver.getIntent(), shadowOf(receiver).getResultCode(), shadowOf(receiver).getResultIntent());

        waitFor(() -> addresses(profil).getAdapter().getItemCount() == 4);
        // The server now holds three addresses for user 101, and the test reads the third one as
        // the added address.
        assertEquals(3, ShopServer.state().findAll("addresses", "user_id", "101").size());
        JsonObject added = ShopServer.state().findAll("addresses", "user_id", "101").get(2);
        assertEquals("Joko", added.get("name").getAsString());
        assertEquals("Jl. Malioboro No. 52", added.get("address").getAsString());
        assertEquals(-7.7829, added.get("latitude").getAsDouble(), 1e-9);
        // Row 1 shows the new address, so it comes first among the stored addresses, just after
        // the main row.
        assertEquals("Jl. Malioboro No. 52", row(addresses(profil), 1, R.id.profil_address_recycler_address_one));

        // The address just added is deleted by its id from the server.
        addresses(profil).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.profil_address_recycler_button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete click asks for confirmation first, and the list returns to three rows.
        waitFor(() -> addresses(profil).getAdapter().getItemCount() == 3);
        assertEquals(2, ShopServer.state().findAll("addresses", "user_id", "101").size());
        // find gives null once the added id is gone from the server.
        assertEquals(null, ShopServer.state().find("addresses", "id", added.get("id").getAsString()));
        // Row 1 shows the older stored address again.
        assertEquals("Jl. Kaliurang Km 5 No. 12", row(addresses(profil), 1, R.id.profil_address_recycler_address_one));
    }

    @Test
    public void theMainAddressRowShowsTheProfilesAddressBeforeAndAfterItsEdit() {
        logInAs(102);
        ProfilActivity profil = profilFromMenu();
        // Row 0 is the main address taken from the profile, and the test waits for it because the
        // list loads asynchronously.
        waitFor(() -> "Jl. Tebet Raya No. 45".equals(row(addresses(profil), 0, R.id.profil_address_recycler_address_one)));
        assertEquals("Bp. Budi Santoso", row(addresses(profil), 0, R.id.profil_address_recycler_name));
        assertEquals("081234567802", row(addresses(profil), 0, R.id.profil_address_recycler_phone));
        addresses(profil).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profil_address_recycler_button_edit).performClick();
        ProfilEditActivity main = next(profil, ProfilEditActivity.class);
        click(main, R.id.edit_profil_button_map);
        pinOnTheMap(main, "Jl. Prawirotaman No. 9", -7.8190);
        // The toast shows that the new pin was saved straight from the map result, before the
        // form's own save.
        waitFor(() -> "Berhasil menyimpan alamat".equals(ShadowToast.getTextOfLatestToast()));
        click(main, R.id.edit_profil_button_save);
        waitFor(main::isFinishing);
        shadowOf(profil).receiveResult(main.getIntent(), shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        waitFor(() -> "Jl. Prawirotaman No. 9".equals(row(addresses(profil), 0, R.id.profil_address_recycler_address_one)));
        // User 102 has no stored addresses, so the list holds only the main row.
        assertEquals(1, addresses(profil).getAdapter().getItemCount());
        // The note from the map becomes the profile's address on the server.
        assertEquals("Jl. Prawirotaman No. 9", user(102).get("address").getAsString());
    }

    @Test
    public void editTheMainAddressFromTheProfileAndAnotherFromTheCheckoutList() {
        logInAs(101);
        ProfilActivity profil = profilFromMenu();
        waitFor(() -> addresses(profil).getAdapter().getItemCount() == 3);
        // The call is made only to lay the list out, so the row's view holder exists before its
        // edit button is clicked.
        row(addresses(profil), 0, R.id.profil_address_recycler_name);
        addresses(profil).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profil_address_recycler_button_edit).performClick();
        ProfilEditActivity main = next(profil, ProfilEditActivity.class);
        // For the main address the first name cannot be edited here.
        assertFalse(main.findViewById(R.id.edit_profil_first_name).isEnabled());
        type(main, R.id.edit_profil_keterangan, "Jl. Veteran No. 23 RT 05 RW 02");
        click(main, R.id.edit_profil_button_save);
        waitFor(main::isFinishing);
        shadowOf(profil).receiveResult(main.getIntent(), shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        assertEquals("Jl. Veteran No. 23 RT 05 RW 02", user(101).get("address").getAsString());
        // Saving the address leaves the profile prefix Ibu unchanged.
        assertEquals("Ibu", user(101).get("prefix").getAsString());
        assertEquals("Jl. Veteran No. 23 RT 05 RW 02", row(addresses(profil), 0, R.id.profil_address_recycler_address_one));

        ListAddressActivity list = open(ListAddressActivity.class, new Intent(RuntimeEnvironment.getApplication(), ListAddressActivity.class)
                .putExtra(ListAddressActivity.INDICATOR_EXTRA_ACCOUNT, db.getLoggedinAccount()));
        RecyclerView rows = list.findViewById(R.id.list_address_recycler);
        // Row 1 of this list is address 502, as the later server lookups show.
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        row(rows, 1, R.id.list_address_text_name);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.list_address_button_edit).performClick();
        ProfilEditActivity other = next(list, ProfilEditActivity.class);
        assertEquals("Ratna", text(other, R.id.edit_profil_first_name));
        type(other, R.id.edit_profil_last_name, "");
        click(other, R.id.edit_profil_button_save);
        // An empty last name is refused with an error on its layout, and the screen stays open.
        assertEquals("Nama Belakang tidak boleh kosong.", error(other, R.id.edit_profil_last_name_layout));
        type(other, R.id.edit_profil_last_name, "Wulandari");
        // A new place on the map is saved at once.
        click(other, R.id.edit_profil_button_map);
        pinOnTheMap(other, "Perum Griya Asri Blok C-7", -7.8301);
        waitFor(() -> "Berhasil menyimpan alamat".equals(ShadowToast.getTextOfLatestToast()));
        // The new latitude is already stored on address 502 before the form is saved.
        assertEquals(-7.8301, ShopServer.state().find("addresses", "id", "502").get("latitude").getAsDouble(), 1e-9);
        type(other, R.id.edit_profil_mobile_phone, "081298765499");
        type(other, R.id.edit_profil_keterangan, "Perum Griya Asri Blok C-9");
        click(other, R.id.edit_profil_button_save);
        waitFor(other::isFinishing);
        shadowOf(list).receiveResult(other.getIntent(), shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        JsonObject saved = ShopServer.state().find("addresses", "id", "502");
        assertEquals("081298765499", saved.get("mobile_phone").getAsString());
        assertEquals("Perum Griya Asri Blok C-9", saved.get("address").getAsString());
        // After the result is handed back, the checkout list shows the edited address.
        assertEquals("Perum Griya Asri Blok C-9", row(rows, 1, R.id.list_address_text_one));
    }
}
