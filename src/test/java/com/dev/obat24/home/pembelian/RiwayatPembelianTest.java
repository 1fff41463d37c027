/*
 * Tests the purchase-history tab of MenuActivity: the login that uploads the push token, paging
 * through the orders (first 10, then 2), the reload from page 1 when a detail screen returns
 * RESULT_OK, overlapping page answers, and the reload view when the server is down. Before each
 * test an API key is stored, and after it the process-wide push token is cleared so that no test
 * inherits a token. Network timing is controlled by changing the shared OkHttp client, either by
 * swapping its dispatcher or by adding an interceptor.
 */
package com.dev.obat24.home.pembelian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.api.ApiServiceGenerator;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Dispatcher;
import server.ShopServer;

/**
 * The purchase history tab of a logged-in user (MenuActivity → FragmentPembelian, rows by
 * TransactionListRecyclerAdapter), with the push token saved before it.
 */
public class RiwayatPembelianTest extends AppTest {

    /**
     * Helper on the application context, used by setup and by savedPushTokenIsNotSentAgain.
     */
    private SQLiteDatabaseHelper db;

    @Before
    public void storeApiKey() {
        db = new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication());
        // The server issues the key and the helper stores it before any screen is built, so the
        // very first requests already carry it.
        db.setApiKey(ShopServer.state().issueKey(new JsonObject()));
    }

    @After
    public void clearPushToken() {
        // FirebaseInstanceId is a single process-wide instance, so without this the next test
        // would start out with this test's token.
        FirebaseInstanceId.getInstance().setToken(null);
    }

    @Test
    public void historyTabListsTheOrdersPageByPageAfterLogin() {
        // The token is set before login so that the login flow has a token to send.
        FirebaseInstanceId.getInstance().setToken("token-sari-1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_activity_username)).setText("sari.wulandari@mail.example");
        ((EditText) login.findViewById(R.id.login_activity_password)).setText("rahasia123");
        login.findViewById(R.id.login_activity_button_login).performClick();
        // The login answer is asynchronous; the test waits until the next screen has been started,
        // then builds MenuActivity from that intent.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        TabLayout tabs = menu.findViewById(R.id.menu_activity_tabs);
        // Tab index 1 is the purchase tab.
        assertEquals("Pembelian", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.menu_tab_text)).getText().toString());
        RecyclerView list = menu.findViewById(R.id.home_fragment_pembelian_recycler);
        // The first answer holds 10 of the user's orders, and a scroll to the end brings the last
        // 2, for 12 in total.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.home_fragment_pembelian_main).getVisibility());
        // The newest order comes first.
        assertEquals("#OB2405230012", code(list, 0));

        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        scrollToEnd(list);
        // After the second scroll the last laid-out child is the oldest order.
        assertEquals("#OB2401080001", code(list, list.getChildCount() - 1));

        // The token reached both the server's user record and the local config, and
        // savedPushTokenIsNotSentAgain depends on that local copy.
        assertEquals("token-sari-1", ShopServer.state().user("101").get("firebase_token").getAsString());
        assertEquals("token-sari-1", db.getConfigParam("firebase_token"));
    }

    @Test
    public void refreshAfterTheLastPageStartsOverAndPagesAgain() {
        logIn(101);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.home_fragment_pembelian_recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() == 12);

        // a new order, then the detail screen reports a change: the history starts from page 1
        JsonObject order = ShopServer.state().list("orders").get(0).getAsJsonObject().deepCopy();
        order.addProperty("id", "5100");
        order.addProperty("order_code", "OB2406010100");
        order.addProperty("date", "2024-06-01 10:00:00");
        ShopServer.state().list("orders").add(order);
        // The row's detail button starts the detail screen, and a RESULT_OK coming back from it
        // makes the tab start over from page 1.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.transaction_list_recycler_button_detail).performClick();
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK, null);
        // After the reload the list holds page 1 again, 10 rows with the new order on top; the
        // server now has 13 orders, so the next scroll brings 3 more.
        waitFor(() -> list.getAdapter().getItemCount() == 10 && "#OB2406010100".equals(code(list, 0)));

        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() == 13);
    }

    /** Opening the tab asks for page 1 again; a scroll to the end before its answer asks for page 2. */
    @Test
    public void aLatePageOneAnswerIsNotAppended() {
        logIn(101);
        // One call at a time, so page 1's answer comes back before page 2's, whatever the machine's speed.
        Dispatcher inOrder = new Dispatcher();
        inOrder.setMaxRequests(1);
        // The client is shared, so this dispatcher also carries the screen's own requests.
        ApiServiceGenerator.getHttpClient(RuntimeEnvironment.getApplication()).dispatcher(inOrder);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.home_fragment_pembelian_recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);

        ((ViewPager) menu.findViewById(R.id.menu_activity_viewpager)).setCurrentItem(1);
        // This scroll asks for page 2, and with one call at a time page 1's answer is delivered
        // first.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() >= 12);
        // Idling runs any callbacks still queued, so the count seen is final.
        shadowOf(Looper.getMainLooper()).idle();
        // 12 rather than 22 shows that the page-1 answer replaced the rows instead of being
        // appended to them.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    /** A page 1 answered after page 2 rebuilds the list; the next scroll asks for page 2 again. */
    @Test
    public void aPageOneAnsweredAfterPageTwoPagesOnFromPageTwo() {
        logIn(101);
        // hold decides whether page-1 answers are delayed, and counting down release lets a
        // delayed answer go.
        AtomicBoolean hold = new AtomicBoolean();
        CountDownLatch release = new CountDownLatch(1);
        ApiServiceGenerator.getHttpClient(RuntimeEnvironment.getApplication()).addInterceptor(chain -> {
            // The request reaches the server before the wait, so only the delivery of its answer
            // is delayed.
            okhttp3.Response answer = chain.proceed(chain.request());
            if (hold.get() && "1".equals(chain.request().url().queryParameter("page"))) {
                try {
                    // The wait is capped at 10 seconds, so an answer that is never released still
                    // goes on after that time.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interceptor may only throw IOException as a checked exception, so the
                    // interruption is wrapped in one.
                    throw new IOException(e);
                }
            }
            return answer;
        });
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.home_fragment_pembelian_recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);

        // Holding starts only here, so the first load was never delayed.
        hold.set(true);
        ((ViewPager) menu.findViewById(R.id.menu_activity_viewpager)).setCurrentItem(1);
        scrollToEnd(list);
        // Page 2 is answered while page 1 is held, which gives 12 rows.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        release.countDown();
        // The held page-1 answer then rebuilds the list down to 10 rows.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        scrollToEnd(list);
        // The page asked for next is page 2 again, which brings the count back to 12.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void savedPushTokenIsNotSentAgain() {
        FirebaseInstanceId.getInstance().setToken("token-sari-1");
        // The saved token equals the current one, which is the case in which nothing is sent.
        db.setConfigParam("firebase_token", "token-sari-1");
        logIn(101);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.home_fragment_pembelian_recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);

        // The server user has no token field, which shows that no upload happened.
        assertFalse(ShopServer.state().user("101").has("firebase_token"));
    }

    @Test
    public void failedHistoryShowsTheReloadPageAndATapAsksAgain() {
        logIn(101);
        // With the server stopped, every request fails.
        ShopServer.stop();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        View reload = menu.findViewById(R.id.home_fragment_pembelian_reload);
        waitFor(() -> reload.getVisibility() == View.VISIBLE);
        // While the reload view is shown, the main content is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.home_fragment_pembelian_main).getVisibility());

        reload.performClick();
        // The tap switches to the default view at once; with the server still down the answer
        // fails again and the reload view comes back.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.home_fragment_pembelian_default).getVisibility());
        waitFor(() -> reload.getVisibility() == View.VISIBLE);
    }

    /** The Account the login answer gives for the seed user, stored as LoginActivity stores it. */
    private static void scrollToEnd(RecyclerView list) {
        // A large downward scroll reaches the end of the list, and idling the main looper runs the
        // scroll callbacks that ask for the next page.
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * child is an index among the laid-out views, not an adapter position.
     */
    private static String code(RecyclerView list, int child) {
        return ((TextView) list.getChildAt(child).findViewById(R.id.transaction_list_recycler_code)).getText().toString();
    }
}
