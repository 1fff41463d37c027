package com.dev.obat24;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiServiceGenerator;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import server.ShopServer;

/**
 * Base of the tests that run the app: does the host's part that a device would (creates the
 * manifest's Facebook init provider) and starts the REST server's stand-in on 127.0.0.1, which
 * the app reaches through the api.base.url property (and the geocoding's through geocode.base.url).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** ApiServiceGenerator's static client builders. */
    private static final String[] CLIENTS = {"httpClient", "httpClientUpload"};

    private static Field client(String name) throws NoSuchFieldException {
        Field field = ApiServiceGenerator.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Before
    public void startHost() throws ReflectiveOperationException {
        // ApiServiceGenerator keeps its client builders, whose interceptor holds the context of the
        // first call, in static fields: the JVM outlives a test's app and data, so each test
        // starts without them, as a new process would.
        for (String name : CLIENTS) {
            client(name).set(null, null);
        }
        System.setProperty("api.base.url", ShopServer.start());
        System.setProperty("geocode.base.url", ShopServer.baseUrl());
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.dev.obat24.FacebookInitProvider");
    }

    /**
     * Lets the answers still on their way land in this test: Retrofit posts them to the main
     * looper, which outlives the test and would run them in the next one's setup, before its app
     * exists.
     */
    @After
    public void stopServer() throws Exception {
        for (String name : CLIENTS) {
            OkHttpClient.Builder builder = (OkHttpClient.Builder) client(name).get(null);
            Dispatcher calls = builder == null ? null : builder.build().dispatcher();
            long end = System.currentTimeMillis() + 5000;
            while (calls != null && calls.runningCallsCount() > 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShopServer.stop();
    }

    /** Stores a key the stand-in issued in the app's api table, as the start does. */
    public static SQLiteDatabaseHelper withApiKey() {
        SQLiteDatabaseHelper db = new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication());
        db.setApiKey(ShopServer.state().issueKey(new JsonObject()));
        return db;
    }

    /** Stores an api key and the seed user's Account as LoginActivity stores the login answer. */
    public static SQLiteDatabaseHelper logIn(int userId) {
        SQLiteDatabaseHelper db = withApiKey();
        JsonObject user = ShopServer.state().user(String.valueOf(userId));
        Account account = new Account();
        account.setID(userId);
        account.setUsername(user.get("username").getAsString());
        account.setPassword(user.get("password").getAsString());
        account.setName(user.get("name").getAsString());
        account.setLastName(user.get("last_name").getAsString());
        account.setMobilePhone(user.get("mobile_phone").getAsString());
        db.setLogin(account);
        return db;
    }

    /** The texts of the TextViews shown under the view, in the order of the view tree. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Idles the main looper until the condition holds: Retrofit answers on OkHttp's threads and
     * posts the result to the main looper. Fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                assertTrue("condition not met in time", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
