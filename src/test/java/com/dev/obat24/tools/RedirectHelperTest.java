/*
 * Robolectric tests that start SplashActivity with a VIEW intent for a link and check which screen
 * it starts next, with which extras, or which data address it hands on. Each test reads the
 * started intents from the splash's shadow in order, so a second read that returns null shows that
 * only one screen was started. The table test runs every route through one loop and one helper.
 * The receipt test first stores an API key issued by ShopServer's state. It then builds
 * MenuActivity from the intent the splash started, so that screen's dialog can be answered and its
 * browser intent read.
 */
package com.dev.obat24.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.account.login.ForgetPasswordActivity;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.account.login.ResetPasswordActivity;
import com.dev.obat24.account.register.RegisterActivity;
import com.dev.obat24.base.BaseWebViewActivity;
import com.dev.obat24.bingkisan.BingkisanActivity;
import com.dev.obat24.bingkisan.BingkisanDetailActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.init.SplashActivity;
import com.dev.obat24.medicall.MedicallFormActivity;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.list.ProductListActivity;
import com.dev.obat24.product.preorder.ProductPreorderActivity;
import com.dev.obat24.product.search.ProductSearchActivity;
import com.dev.obat24.resep.ResepActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;
import com.dev.obat24.transaction.payment_confirmation.PaymentConfirmationActivity;
import com.dev.obat24.transaction.payment_confirmation.PaymentConfirmationCodeActivity;
import com.dev.obat24.transaction.tracking.TrackingActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ShopServer;

/**
 * Opening a link into the app: the system hands the link to SplashActivity, which routes it
 * through RedirectHelper; a link the app doesn't route opens the in-app web view.
 */
public class RedirectHelperTest extends AppTest {

    /**
     * The Robolectric application: link uses it to target SplashActivity, and the receipt test
     * opens the database helper with it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void productLinkOpensTheProductInsteadOfTheStart() {
        // Only create() is run, because the splash finishes and starts the next screen during
        // onCreate, as the asserts that follow rely on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                link("https://m.shop.example/p/110/paracetamol-500-mg")).create().get();

        assertTrue(splash.isFinishing());
        Intent product = shadowOf(splash).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        // The id comes from the numeric segment after /p/. The default of 0 makes a missing extra
        // fail the assert instead of matching.
        assertEquals(110, product.getIntExtra(ProductDetailActivity.INDICATOR_EXTRA_PRODUCT_ID, 0));
        // The expected name is the slug after the id, with hyphens as spaces and upper-cased:
        // paracetamol-500-mg becomes PARACETAMOL 500 MG.
        assertEquals("PARACETAMOL 500 MG", product.getStringExtra(ProductDetailActivity.INDICATOR_EXTRA_PRODUCT_NAME));
        // The queue of started intents is now empty, so the link started exactly one screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * The routes: link, then the screen (or, for a link handed to another app, its address), then
     * an extra the screen gets and its value.
     */
    @Test
    public void eachRouteOpensItsScreen() {
        // Class names reused by many rows of the table.
        String menu = MenuActivity.class.getName();
        String web = BaseWebViewActivity.class.getName();
        // Rows with two entries check only the target; rows with four also check one extra. For
        // example, /cariobat/Vitamin expects the product list with the query "vitamin",
        // lower-cased, while /cariobat/+ gets the search screen. An upper-case scheme and host
        // still reach LoginActivity. /p/ followed by a slug with no id falls back to the web view
        // with the whole link in EXTRA_URL, and confirmResetPassword without src does the same.
        String[][] routes = {
                {"https://m.shop.example/", menu},
                {"http://shop.example", menu},
                {"https://m.shop.example/rapid", "https://m.shop.example/rapid/index?redirect=1"},
                {"https://m.shop.example/bingkisan", BingkisanActivity.class.getName()},
                {"https://m.shop.example/bingkisan/index", BingkisanActivity.class.getName()},
                {"https://m.shop.example/bingkisan/3", BingkisanDetailActivity.class.getName(), "INDICATOR_EXTRA_BINGKISAN_ID", "3"},
                {"https://m.shop.example/resi", menu, MenuActivity.INDICATOR_EXTRA_DEEP_LINK_URI, "https://m.shop.example/resi"},
                {"https://m.shop.example/product/105", ProductDetailActivity.class.getName(), ProductDetailActivity.INDICATOR_EXTRA_PRODUCT_ID, "105"},
                {"https://m.shop.example/p/110/diskon-50%25", ProductDetailActivity.class.getName(), ProductDetailActivity.INDICATOR_EXTRA_PRODUCT_ID, "110"},
                {"https://m.shop.example/p/paracetamol", web, "EXTRA_URL", "https://m.shop.example/p/paracetamol"},
                {"https://m.shop.example/cariobat/Vitamin", ProductListActivity.class.getName(), "INDICATOR_EXTRA_SEARCH_QUERY", "vitamin"},
                {"https://m.shop.example/cariobat/+", ProductSearchActivity.class.getName()},
                {"https://m.shop.example/resep-obat-online", ResepActivity.class.getName()},
                {"https://m.shop.example/cartdetail/tracking?order_code=OB24050001", TransactionDetailActivity.class.getName(), "INDICATOR_EXTRA_TRANSACTION_CODE", "OB24050001"},
                {"https://m.shop.example/cartdetail/tracking", TrackingActivity.class.getName()},
                {"https://m.shop.example/cartdetail/paymentconfirmation?order_code=OB24050001", PaymentConfirmationActivity.class.getName(), PaymentConfirmationActivity.INDICATOR_EXTRA_ORDER_CODE, "OB24050001"},
                {"https://m.shop.example/cartdetail/paymentconfirmation", PaymentConfirmationCodeActivity.class.getName()},
                {"https://m.shop.example/cartdetail/inputNoResi", menu, MenuActivity.INDICATOR_EXTRA_DEEP_LINK_URI, "https://m.shop.example/cartdetail/inputNoResi"},
                {"HTTPS://M.SHOP.EXAMPLE/Site/Login", LoginActivity.class.getName()},
                {"https://m.shop.example/user/register", RegisterActivity.class.getName()},
                {"https://m.shop.example/user/forgetpassword", ForgetPasswordActivity.class.getName()},
                {"https://m.shop.example/user/confirmResetPassword?src=a1b2c3", ResetPasswordActivity.class.getName(), "SRC", "a1b2c3"},
                {"https://m.shop.example/user/confirmResetPassword", web},
                {"https://m.shop.example/preorder", ProductPreorderActivity.class.getName()},
                {"https://consult.example/booking", MedicallFormActivity.class.getName()},
                {"https://play.google.com/store/apps/details?id=com.example.reader", "market://details?id=com.example.reader"},
                {"https://m.shop.example/info-sehat/demam-anak", web, "EXTRA_URL", "https://m.shop.example/info-sehat/demam-anak"},
                {"https://video.example/watch?v=7", web, "EXTRA_URL", "https://video.example/watch?v=7"},
        };
        // Each row builds a fresh splash, so intents started for one route can't be read by the
        // next.
        for (String[] route : routes) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link(route[0])).create().get();
            Intent opened = shadowOf(splash).getNextStartedActivity();
            // An intent with no component is implicit, as with the market address a store link
            // becomes or the rapid page's address, so its data string is compared instead of a
            // class name.
            String target = opened.getComponent() != null ? opened.getComponent().getClassName() : opened.getDataString();
            // The link is the assert message, so a failing row names itself.
            assertEquals(route[0], route[1], target);
            if (route.length > 2) {
                // String.valueOf turns an int extra such as product id 105 into "105", which lets
                // every expected value in the table be a string. A missing extra becomes "null"
                // and fails the row.
                assertEquals(route[0], route[3], String.valueOf(opened.getExtras().get(route[2])));
            }
        }
    }

    @Test
    public void receiptLinkAsksToOpenTheBrowser() {
        // Stores a key that ShopServer's state issues for an empty JSON object, so the menu screen
        // acts for a session when it handles the receipt link.
        new SQLiteDatabaseHelper(app).setApiKey(ShopServer.state().issueKey(new JsonObject()));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                link("https://m.shop.example/resi?order_code=OB24050001")).create().get();
        // setup() runs the full lifecycle, so MenuActivity handles the deep-link extra the splash
        // put in the intent and shows its question.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Gunakan BROWSER untuk akses input no resi!", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Before the question is answered, the menu starts nothing.
        assertNull(shadowOf(menu).getNextStartedActivity());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the browser intent is queued
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the link unchanged, query included.
        assertEquals("https://m.shop.example/resi?order_code=OB24050001", browser.getDataString());
    }

    /**
     * The intent the system starts SplashActivity with for a link of the app's hosts.
     */
    private Intent link(String url) {
        // setClass gives the intent an explicit component, so Robolectric can build SplashActivity
        // from it, while the action and data are what the system delivers for a link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, SplashActivity.class);
    }
}
