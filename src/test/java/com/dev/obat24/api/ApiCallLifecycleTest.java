/*
 * Robolectric tests drive the login screen's API call through each of its outcomes. A progress
 * dialog shows while the call waits and is closed afterwards. A successful answer stores the
 * account and opens the menu, while a refusal from the server or a missing answer each end in an
 * alert. An answer that arrives while the screen is paused is handled only after it resumes.
 * openLogin stores an API key issued by the ShopServer state and sets up the screen through a
 * controller, so one test can pause it mid-call.
 */
package com.dev.obat24.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import okhttp3.Dispatcher;
import server.ShopServer;

/**
 * The keyed call lifecycle of ApiSupportedActivity as the login screen uses it: call 71 with the
 * required field "user_id", a progress dialog and the default failure alert.
 */
public class ApiCallLifecycleTest extends AppTest {

    private SQLiteDatabaseHelper db;
    /**
     * Kept so the pause test can pause and resume the same login screen.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;

    @Before
    public void openLogin() {
        db = new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication());
        // The key is stored before the screen is built, so the login call made later can send it.
        db.setApiKey(ShopServer.state().issueKey(new JsonObject()));
        controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup();
        login = controller.get();
    }

    private void submit(String username, String password) {
        ((EditText) login.findViewById(R.id.login_activity_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_activity_password)).setText(password);
        // The click starts the call; each test then follows what the screen does with the answer.
        login.findViewById(R.id.login_activity_button_login).performClick();
    }

    @Test
    public void answerWithTheRequiredFieldIsASuccessAndClosesTheProgressDialog() {
        submit("sari.wulandari@mail.example", "rahasia123");
        // Right after the click the latest dialog is the progress dialog, which is still showing
        // because no answer has been handled yet.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The stored account marks the end of a successful call; after that the menu has been
        // started and the progress dialog closed.
        waitFor(() -> db.getLoggedinAccount() != null);
        assertEquals(MenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(progress.isShowing());

        // The account as the later screens read it.
        Account account = db.getLoggedinAccount();
        assertEquals("101", db.getUserId());
        assertEquals("Sari Wulandari", account.getFullName());
        assertEquals("rahasia123", account.getPasswordDecrypted());
        // The birth date comes back as 12 April 1988, with Calendar.APRIL instead of a bare month
        // number.
        assertEquals(new GregorianCalendar(1988, Calendar.APRIL, 12).getTime(), account.getBirthDateAsCalendar().getTime());
    }

    @Test
    public void refusedAnswerTakesTheFailurePathAndShowsTheServersMessage() {
        submit("sari.wulandari@mail.example", "salah");
        Dialog progress = ShadowDialog.getLatestDialog();

        // The test waits until another dialog has replaced the progress dialog as the latest,
        // which is the failure alert.
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Username atau password salah", message.getText().toString());
        assertFalse(progress.isShowing());
        assertNull(db.getLoggedinAccount());
        // A refused login stores no account and starts no screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noAnswerTakesTheFailurePathWithTheConnectionMessage() {
        // With the server stopped no answer comes, and the alert shows the app's own timeout text.
        ShopServer.stop();
        submit("sari.wulandari@mail.example", "rahasia123");
        Dialog progress = ShadowDialog.getLatestDialog();

        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.connection_error_message_timeout), message.getText().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void answerArrivingWhilePausedIsHandledAfterResume() {
        // The test watches this dispatcher's running-call count to know when the answer has come
        // back.
        Dispatcher calls = ApiServiceGenerator.getHttpClient(login).build().dispatcher();
        submit("sari.wulandari@mail.example", "rahasia123");
        // Pausing right after the click means the answer arrives while the screen is in the
        // background.
        controller.pause();
        waitFor(() -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Even after the main looper has drained, no account is stored while the screen is paused.
        assertNull(db.getLoggedinAccount());

        controller.resume();
        // Resuming lets the held answer finish the login, which then opens the menu.
        waitFor(() -> db.getLoggedinAccount() != null);
        assertEquals(MenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
