/*
 * Robolectric tests walk through password recovery, starting from the forgot-password link on the
 * login screen. On the phone path, an SMS code logs the user in, and the profile then sets a new
 * password without asking for the old one. On the e-mail path, a reset entry is stored in the
 * ShopServer state, its token reaches ResetPasswordActivity through a deep link, and the new
 * password then works at login. The last test covers refusals: an unregistered e-mail, a
 * mismatched confirmation and a reset entry already marked used. The checks read both the screens
 * and the server's user records.
 */
package com.dev.obat24.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dev.obat24.R;
import com.dev.obat24.account.AccountSteps;
import com.dev.obat24.account.PhoneAuthActivity;
import com.dev.obat24.account.profil.ProfilActivity;
import com.dev.obat24.account.profil.ProfilEditDialog;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ShopServer;

/** A forgotten password, by phone or by e-mail; resetting it from the e-mail link. */
public class PasswordTest extends AccountSteps {

    /**
     * Both recovery tests start here: the forgot-password link on the login screen leads to
     * LoginPhoneActivity. The e-mail reset option must be visible there, because the e-mail test
     * clicks it next.
     */
    private static LoginPhoneActivity forgetFromLogin() {
        LoginActivity login = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        click(login, R.id.login_activity_lupa_password);
        LoginPhoneActivity phone = next(login, LoginPhoneActivity.class);
        assertEquals(View.VISIBLE, phone.findViewById(R.id.reset_email_layout).getVisibility());
        return phone;
    }

    @Test
    public void forgotPasswordByPhoneLogsInAndTheProfileSetsANewOne() {
        // The helper this returns is kept so the test can later read the locally stored logged-in
        // account.
        SQLiteDatabaseHelper db = withApiKey();
        LoginPhoneActivity phone = forgetFromLogin();
        type(phone, R.id.phone_text, "081234567801");
        click(phone, R.id.login_button);
        // The phone screen acts on the server's answer asynchronously, so the test polls until an
        // activity start is queued before taking it.
        waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null);
        PhoneAuthActivity auth = next(phone, PhoneAuthActivity.class);
        click(auth, R.id.phone_auth_activity_button_send);
        // The code field is typed only once the send step has revealed its section.
        waitFor(() -> auth.findViewById(R.id.phone_auth_activity_code_section).getVisibility() == View.VISIBLE);
        type(auth, R.id.phone_auth_activity_code, smsCode("081234567801"));
        click(auth, R.id.phone_auth_activity_button_verify);
        waitFor(auth::isFinishing);
        assertEquals("Silakan buat kata sandi baru di menu Profil.", ShadowToast.getTextOfLatestToast());
        // Robolectric does not pass a finished activity's result back to its caller by itself, so
        // the auth screen's result is handed to the phone screen here, which then opens the menu.
        shadowOf(phone).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        MenuActivity menu = next(phone, MenuActivity.class);
        // Id 101 is the seed user who owns the number typed above.
        assertEquals(101, db.getLoggedinAccount().getID());

        menuRow(menu, R.id.home_fragment_akun_saya_user_recycler, "Profil");
        ProfilActivity profil = next(menu, ProfilActivity.class);
        click(profil, R.id.profil_biodata_button_ubah);
        ProfilEditDialog dialog = next(profil, ProfilEditDialog.class);
        // After a phone-based recovery the old-password field is hidden, so only the new password
        // is typed.
        assertEquals(View.GONE, dialog.findViewById(R.id.profil_edit_activity_password_old_layout).getVisibility());
        type(dialog, R.id.profil_edit_activity_password, "baru2026");
        click(dialog, R.id.profil_dialog_password_button_save);
        waitFor(dialog::isFinishing);

        assertEquals("baru2026", user(101).get("password").getAsString());
        assertEquals("baru2026", db.getLoggedinAccount().getPasswordDecrypted());
        // getBoolean defaults to true here, so the assertion fails both when the flag is still set
        // and when the key is missing.
        assertFalse(profil.getSharedPreferences(profil.getPackageName(), Context.MODE_PRIVATE).getBoolean("RESET_PASSWORD", true));
    }

    @Test
    public void forgotPasswordByEmailThenTheLinkSetsANewOne() {
        withApiKey();
        LoginPhoneActivity phone = forgetFromLogin();
        click(phone, R.id.lupa_password_button);
        ForgetPasswordActivity forget = next(phone, ForgetPasswordActivity.class);
        type(forget, R.id.forget_password_activity_email, "dewi.lestari@mail.example");
        // The latest dialog is kept before the click so that the message read afterwards comes
        // from the dialog this click opened.
        Dialog before = ShadowDialog.getLatestDialog();
        click(forget, R.id.forget_password_activity_button);
        assertEquals("Tautan untuk membuat kata sandi baru telah dikirim ke dewi.lestari@mail.example. Silakan periksa email Anda.", nextDialogMessage(before));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's click handler run before the test checks that
        // the screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forget.isFinishing());

        // The link of the e-mail, opened in the app.
        JsonObject reset = ShopServer.state().find("password_resets", "user_id", "103");
        // The link goes to MenuActivity as an extra, and the menu is expected to route it on to
        // ResetPasswordActivity.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)
                .putExtra(MenuActivity.INDICATOR_EXTRA_DEEP_LINK_URI, "https://www.shop.example/user/confirmResetPassword?src=" + reset.get("src").getAsString());
        MenuActivity menu = open(MenuActivity.class, link);
        ResetPasswordActivity resetScreen = next(menu, ResetPasswordActivity.class);
        type(resetScreen, R.id.reset_password_activity_new_pasword, "dewiBaru1");
        type(resetScreen, R.id.reset_password_activity_confirm_new_pasword, "dewiBaru1");
        before = ShadowDialog.getLatestDialog();
        click(resetScreen, R.id.reset_password_activity_button);
        assertEquals("Password berhasil diubah", nextDialogMessage(before));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming the success dialog leads to the login screen, where the new password is
        // tried.
        LoginActivity login = next(resetScreen, LoginActivity.class);
        assertEquals("dewiBaru1", user(103).get("password").getAsString());
        type(login, R.id.login_activity_username, "dewi.lestari@mail.example");
        type(login, R.id.login_activity_password, "dewiBaru1");
        click(login, R.id.login_activity_button_login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Reaching the menu shows that the server accepts the new password.
        assertEquals(MenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownEmailsAndBadLinksAreRefused() {
        withApiKey();
        // The screen is opened directly, without the login screen, because only the e-mail check
        // is under test.
        ForgetPasswordActivity forget = open(ForgetPasswordActivity.class, new Intent(RuntimeEnvironment.getApplication(), ForgetPasswordActivity.class));
        type(forget, R.id.forget_password_activity_email, "tidak.ada@mail.example");
        click(forget, R.id.forget_password_activity_button);
        assertEquals("Email tidak terdaftar", nextDialogMessage(null));
        // The screen stays open after the refusal, so the address can be corrected.
        assertFalse(forget.isFinishing());

        JsonObject reset = new JsonObject();
        reset.addProperty("src", "abc123");
        reset.addProperty("user_id", 102);
        reset.addProperty("used", false);
        // The entry is put straight into the server state, so the test controls the token and its
        // used flag.
        ShopServer.state().list("password_resets").add(reset);
        ResetPasswordActivity screen = open(ResetPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class).putExtra(ResetPasswordActivity.SRC, "abc123"));
        type(screen, R.id.reset_password_activity_new_pasword, "budiBaru1");
        type(screen, R.id.reset_password_activity_confirm_new_pasword, "budiBaru2");
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen, R.id.reset_password_activity_button);
        assertEquals("Konfirmasi password tidak sama", nextDialogMessage(before));
        // The seed password budi2019 is unchanged, so the mismatch was refused before anything
        // reached the user record.
        assertEquals("budi2019", user(102).get("password").getAsString());

        // The entry object added above is changed in place, so the next attempt sees it as used.
        reset.addProperty("used", true);
        // Only the confirmation is retyped, so both fields now match and the used flag is the only
        // reason left for a refusal.
        type(screen, R.id.reset_password_activity_confirm_new_pasword, "budiBaru1");
        before = ShadowDialog.getLatestDialog();
        click(screen, R.id.reset_password_activity_button);
        assertEquals("Link reset password tidak berlaku", nextDialogMessage(before));
        assertEquals("budi2019", user(102).get("password").getAsString());
    }
}
