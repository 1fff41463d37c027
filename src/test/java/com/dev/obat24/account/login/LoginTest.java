package com.dev.obat24.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.AccountSteps;
import com.dev.obat24.account.PhoneAuthActivity;
import com.dev.obat24.account.register.RegisterActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.k24klikpoint.home.K24KlikPointHomeActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ShopServer;

/** Logging in by e-mail or by phone, registering, logging out; the field checks and refusals. */
public class LoginTest extends AccountSteps {

    private static final String BUDI_PHONE = "081234567802";

    /**
     * A guest's Akun Saya tab offers a Masuk row, and opening it starts LoginActivity. Callers
     * store an API key first, as every test here does.
     */
    private static LoginActivity loginFromMenu() {
        MenuActivity menu = open(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class));
        menuRow(menu, R.id.home_fragment_akun_saya_user_recycler, "Masuk");
        return next(menu, LoginActivity.class);
    }

    @Test
    public void logInWithEmailGreetsTheUser() {
        SQLiteDatabaseHelper db = withApiKey();
        LoginActivity login = loginFromMenu();
        // The login still succeeds as account 103, so the spaces and capitals typed around the
        // e-mail don't stop the match.
        type(login, R.id.login_activity_username, " Dewi.Lestari@mail.example ");
        type(login, R.id.login_activity_password, "dewi12345");
        click(login, R.id.login_activity_button_login);
        // peekNextStartedActivity leaves the intent in place, so next can still take it and build
        // MenuActivity from it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MenuActivity.class);

        assertEquals("Selamat datang, Dewi Lestari!", ShadowToast.getTextOfLatestToast());
        assertEquals(103, db.getLoggedinAccount().getID());
        // The stored password reads back as typed once it is decrypted, and the account comes back
        // with its phone already verified.
        assertEquals("dewi12345", db.getLoggedinAccount().getPasswordDecrypted());
        assertTrue(db.getLoggedinAccount().getMobilePhoneVerified());
    }

    @Test
    public void aGateThatSendsAGuestToLogInGetsTheLoginBack() {
        SQLiteDatabaseHelper db = withApiKey();
        MenuActivity menu = open(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class));
        // Poin Saya needs an account, so for a guest its screen passes straight on to
        // LoginActivity, which next checks.
        menuRow(menu, R.id.home_fragment_akun_saya_user_recycler, "Poin Saya");
        K24KlikPointHomeActivity points = next(menu, K24KlikPointHomeActivity.class);
        LoginActivity login = next(points, LoginActivity.class);
        type(login, R.id.login_activity_username, "budi.santoso@mail.example");
        type(login, R.id.login_activity_password, "budi2019");
        click(login, R.id.login_activity_button_login);
        // When login was opened by such a gate, it finishes with RESULT_OK and starts nothing, so
        // the person returns to the gate instead of to the menu.
        waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(102, db.getLoggedinAccount().getID());
    }

    @Test
    public void logInWithPhoneChoosesOneOfTheAccountsOnTheNumber() {
        SQLiteDatabaseHelper db = withApiKey();
        LoginActivity login = loginFromMenu();
        click(login, R.id.button_phone);
        LoginPhoneActivity phone = next(login, LoginPhoneActivity.class);
        type(phone, R.id.phone_text, BUDI_PHONE);
        click(phone, R.id.login_button);
        waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null);
        PhoneAuthActivity auth = next(phone, PhoneAuthActivity.class);

        RadioGroup users = auth.findViewById(R.id.phone_auth_activity_users);
        // Each account on the number is listed as its name with its username in brackets.
        assertEquals("Budi Santoso (budi.santoso@mail.example)", ((RadioButton) users.getChildAt(0)).getText().toString());
        assertEquals("Budi Santoso (Toko) (apotek.santoso@mail.example)", ((RadioButton) users.getChildAt(1)).getText().toString());
        // Sending a code uses up one of the number's chances, so the count drops from 3 to 2.
        assertEquals("Sisa kesempatan mengirim kode: 3", text(auth, R.id.phone_auth_activity_chance));
        // Picks the second account, the shop's, which should be logged in as 104.
        users.getChildAt(1).performClick();
        click(auth, R.id.phone_auth_activity_button_send);
        waitFor(() -> auth.findViewById(R.id.phone_auth_activity_code_section).getVisibility() == View.VISIBLE);
        assertEquals("Sisa kesempatan mengirim kode: 2", text(auth, R.id.phone_auth_activity_chance));
        type(auth, R.id.phone_auth_activity_code, smsCode(BUDI_PHONE));
        click(auth, R.id.phone_auth_activity_button_verify);
        waitFor(auth::isFinishing);

        // The screens here are built apart, so nothing carries a result back on its own.
        // receiveResult hands auth's result to phone, which then finishes, and phone's result to
        // login, which then starts the menu, as the system would.
        shadowOf(phone).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        assertTrue(phone.isFinishing());
        shadowOf(login).receiveResult(phone.getIntent(), shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
        next(login, MenuActivity.class);
        assertEquals("Selamat datang, Budi Santoso (Toko)!", ShadowToast.getTextOfLatestToast());
        assertEquals(104, db.getLoggedinAccount().getID());
        assertEquals("apotek.santoso@mail.example", db.getLoggedinAccount().getUsername());
    }

    @Test
    public void registerLandsOnLoginWithItsMessage() {
        withApiKey();
        MenuActivity menu = open(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class));
        menuRow(menu, R.id.home_fragment_akun_saya_user_recycler, "Daftar");
        RegisterActivity register = next(menu, RegisterActivity.class);
        type(register, R.id.register_activity_username, "rina.marlina@mail.example");
        type(register, R.id.register_activity_password, "rina2020");
        type(register, R.id.register_activity_name, "Rina");
        type(register, R.id.register_activity_last_name, "Marlina");
        type(register, R.id.register_activity_phone, "081311122233");
        click(register, R.id.register_activity_birth_date);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05-03-1990", text(register, R.id.register_activity_birth_date));
        click(register, R.id.register_activity_button_register);
        waitFor(register::isFinishing);

        LoginActivity login = next(register, LoginActivity.class);
        // After registering, the login screen greets the new user by username in a dialog, not by
        // name.
        assertEquals("Selamat datang, rina.marlina@mail.example!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        JsonObject user = ShopServer.state().find("users", "username", "rina.marlina@mail.example");
        assertEquals("rina2020", user.get("password").getAsString());
        assertEquals("1990-03-05", user.get("birth_date").getAsString());
        assertEquals("Sdr", user.get("prefix").getAsString());
        assertFalse(user.get("mobile_phone_verified").getAsBoolean());

        // Login is pressed without typing anything and still greets Rina Marlina, so its fields
        // arrive filled from the registration.
        click(login, R.id.login_activity_button_login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MenuActivity.class);
        assertEquals("Selamat datang, Rina Marlina!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutForgetsTheAccount() {
        SQLiteDatabaseHelper db = logIn(101);
        MenuActivity menu = open(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class));
        // The logout row sits in its own list and asks for confirmation first.
        menuRow(menu, R.id.home_fragment_akun_saya_logout_recycler, "Keluar");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(db.getLoggedinAccount());
        Intent home = shadowOf(menu).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), home.getComponent().getClassName());
        // The menu is restarted with a new, cleared task, so no screen from the logged-in session
        // stays behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void fieldsAreCheckedBeforeAnyCall() {
        withApiKey();
        LoginActivity login = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // Empty fields are flagged together, and no dialog appears, so no call is made.
        click(login, R.id.login_activity_button_login);
        assertEquals("Email tidak boleh kosong.", error(login, R.id.login_activity_username_layout));
        assertEquals("Kata Sandi tidak boleh kosong.", error(login, R.id.login_activity_password_layout));
        type(login, R.id.login_activity_username, "sari.wulandari@mail");
        type(login, R.id.login_activity_password, "rahasia123");
        click(login, R.id.login_activity_button_login);
        assertEquals("Email tidak valid.", error(login, R.id.login_activity_username_layout));
        // Once the password is filled its error is cleared, even though the e-mail is still
        // refused.
        assertNull(error(login, R.id.login_activity_password_layout));
        assertNull(ShadowDialog.getLatestDialog());

        RegisterActivity register = open(RegisterActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        type(register, R.id.register_activity_username, "sari.wulandari@mail.example");
        type(register, R.id.register_activity_password, "rahasia");
        type(register, R.id.register_activity_name, "Sárí");
        type(register, R.id.register_activity_last_name, "W");
        type(register, R.id.register_activity_phone, "0812-3456ab");
        type(register, R.id.register_activity_birth_date, "01-01-1990");
        // The phone field keeps only the digits: "0812-3456ab" becomes "08123456".
        assertEquals("08123456", text(register, R.id.register_activity_phone));
        click(register, R.id.register_activity_button_register);
        // Accented letters in the first name are refused, and the shortened number is not a valid
        // phone number.
        assertEquals("Nama Depan hanya boleh berisi huruf, angka dan tanda baca biasa.", error(register, R.id.register_activity_name_layout));
        assertEquals("Nomor Telepon tidak valid.", error(register, R.id.register_activity_phone_layout));
        assertNull(ShadowDialog.getLatestDialog());

        // A taken e-mail is refused after the server's check.
        type(register, R.id.register_activity_name, "Sari");
        type(register, R.id.register_activity_phone, "081234567801");
        click(register, R.id.register_activity_button_register);
        // The e-mail is only found to be taken after the server answers, so the error is awaited
        // instead of read at once. The users list still holds four entries, so the refused
        // registration added none.
        waitFor(() -> "Email sudah terdaftar".equals(error(register, R.id.register_activity_username_layout)));
        assertEquals(4, ShopServer.state().list("users").size());
    }

    @Test
    public void unknownUsersAndWrongCodesAreRefused() {
        SQLiteDatabaseHelper db = withApiKey();
        LoginActivity login = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        type(login, R.id.login_activity_username, "siapa@mail.example");
        type(login, R.id.login_activity_password, "rahasia123");
        click(login, R.id.login_activity_button_login);
        // Passing the current dialog makes nextDialogMessage wait for a new one instead of reading
        // the old one.
        assertEquals("Username atau password salah", nextDialogMessage(ShadowDialog.getLatestDialog()));

        LoginPhoneActivity phone = open(LoginPhoneActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginPhoneActivity.class));
        type(phone, R.id.phone_text, "089999999999");
        click(phone, R.id.login_button);
        waitFor(() -> error(phone, R.id.phone_layout) != null);
        assertEquals("Nomor Hp belum terdaftar di akun ContohApotek", error(phone, R.id.phone_layout));

        // A single account on the number is taken without asking; a wrong code logs nobody in.
        type(phone, R.id.phone_text, "+6281234567801");
        click(phone, R.id.login_button);
        waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null);
        PhoneAuthActivity auth = next(phone, PhoneAuthActivity.class);
        assertEquals(View.GONE, auth.findViewById(R.id.phone_auth_activity_users).getVisibility());
        click(auth, R.id.phone_auth_activity_button_send);
        waitFor(() -> auth.findViewById(R.id.phone_auth_activity_code_section).getVisibility() == View.VISIBLE);
        String code = smsCode("081234567801");
        type(auth, R.id.phone_auth_activity_code, code.equals("000000") ? "111111" : "000000");
        Dialog before = ShadowDialog.getLatestDialog();
        click(auth, R.id.phone_auth_activity_button_verify);
        assertEquals("Kode verifikasi salah", nextDialogMessage(before));
        assertNull(db.getLoggedinAccount());

        // The code is good once; the number gets three codes a day.
        type(auth, R.id.phone_auth_activity_code, code);
        click(auth, R.id.phone_auth_activity_button_verify);
        waitFor(auth::isFinishing);
        assertEquals(101, db.getLoggedinAccount().getID());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // With the code already sent, two copies of the first code entry make three for the
        // number, the day's limit, so the next request is refused.
        for (int i = 0; i < 2; i++) ShopServer.state().list("otp_codes").add(ShopServer.state().list("otp_codes").get(0).deepCopy());
        // The phone screen is still open, so pressing its login button again asks for another code
        // for the same number.
        click(phone, R.id.login_button);
        waitFor(() -> error(phone, R.id.phone_layout) != null);
        assertEquals("Mohon maaf, untuk semetara fitur ini tidak dapat digunakan. Silakan login menggunakan email", error(phone, R.id.phone_layout));
    }
}
