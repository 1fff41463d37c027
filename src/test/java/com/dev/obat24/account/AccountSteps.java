package com.dev.obat24.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.home.MenuActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.ShopServer;

/** The steps a person takes on the account screens, shared by the account tests. */
public abstract class AccountSteps extends AppTest {

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started last, built from its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + ", started: " + intent);
        }
        return open(screen, intent);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The error a field's layout shows, or null. */
    public static String error(Activity a, int layoutId) {
        CharSequence e = ((TextInputLayout) a.findViewById(layoutId)).getError();
        return e == null ? null : e.toString().trim();
    }

    /** Waits for a dialog other than the one showing now and gives its message. */
    public static String nextDialogMessage(Dialog before) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The one-time code last sent to the number, as the user reads it in the SMS. */
    public static String smsCode(String number) {
        String code = null;
        for (JsonElement e : ShopServer.state().list("otp_codes")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("number").getAsString().equals(number)) code = c.get("code").getAsString();
        }
        return code;
    }

    public static JsonObject user(int id) {
        return ShopServer.state().user(String.valueOf(id));
    }

    /** Opens the row of the Akun Saya tab with that text. */
    public static void menuRow(MenuActivity menu, int recycler, String text) {
        RecyclerView list = menu.findViewById(recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.simple_list_recycler_text)).getText().toString().equals(text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
