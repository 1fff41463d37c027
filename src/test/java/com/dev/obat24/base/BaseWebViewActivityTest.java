/*
 * Opens BaseWebViewActivity the way a tapped link would: an ACTION_VIEW intent goes to
 * SplashActivity, and the intent it starts must target the web view screen, which is then built
 * from it. The tests call the WebViewClient's callbacks directly (onPageStarted, onPageFinished,
 * onReceivedError, shouldOverrideUrlLoading). They then check which of the default, reload and
 * swipe layouts is visible, and what the shadow WebView recorded. Back navigation is driven
 * through the shadow's canGoBack flag, and an intent without an address must finish the screen.
 */
package com.dev.obat24.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.init.SplashActivity;
import com.dev.obat24.product.detail.ProductDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Viewing a web page in the app: BaseWebViewActivity as RedirectHelper opens it for a link
 * the app doesn't route.
 */
public class BaseWebViewActivityTest extends AppTest {

    /**
     * An article address on the shop's mobile host; the tests below expect it to open in the web
     * view screen and stay there.
     */
    private static final String ARTICLE = "https://m.shop.example/info-sehat/demam-anak";

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void linkTheAppDoesNotRouteShowsItsPageInTheApp() {
        BaseWebViewActivity page = open(ARTICLE);
        WebView webView = page.findViewById(R.id.tools_webviewer_webview);
        // The address from the link reaches loadUrl unchanged.
        assertEquals(ARTICLE, shadowOf(webView).getLastLoadedUrl());
        // Until a page finishes, the default layout stays visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tools_webviewer_layout_default).getVisibility());

        // The finish callback is invoked by hand, because the shadow WebView does not complete a
        // load by itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ARTICLE);
        assertEquals(View.GONE, page.findViewById(R.id.tools_webviewer_layout_default).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tools_webviewer_layout_reload).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tools_webviewer_swipe).getVisibility());
    }

    /**
     * A tapped link opens the app's screen where the app routes it, stays in the page tagged
     * app=android on the shop's own site, and is left to the web view otherwise.
     */
    @Test
    public void linksInThePageGoToTheAppsScreensOrStayInThePage() {
        BaseWebViewActivity page = open(ARTICLE);
        WebView webView = page.findViewById(R.id.tools_webviewer_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // true means the client handled the link itself; this product path starts
        // ProductDetailActivity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.shop.example/p/110"));
        assertEquals(ProductDetailActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // On this host the client loads the address itself with app=android added after the
        // existing query, joined with &. It returns true so the WebView does not also load the
        // untagged address.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.pharmacy-shop.example/promo?id=3"));
        assertEquals("https://www.pharmacy-shop.example/promo?id=3&app=android", shadowOf(webView).getLastLoadedUrl());

        // Other paths on the same host, and foreign hosts, return false, which leaves the load to
        // the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.shop.example/info-sehat/hipertensi"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://video.example/watch?v=7"));
        // The product screen's start was already taken above, so null here shows that neither
        // false case started anything.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void failedPageShowsTheReloadPageWhichLoadsAndShowsItAgain() {
        BaseWebViewActivity page = open(ARTICLE);
        WebView webView = page.findViewById(R.id.tools_webviewer_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The error comes before onPageFinished, yet the reload layout shows afterwards, so the
        // error must be kept until the finish callback.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", ARTICLE);
        client.onPageFinished(webView, ARTICLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tools_webviewer_layout_reload).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tools_webviewer_swipe).getVisibility());

        // The reload handler is called directly with a null View rather than through a click.
        page.actionBaseWebViewReload(null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tools_webviewer_layout_default).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tools_webviewer_layout_reload).getVisibility());
        // Exactly one reload() call is expected; the page is reloaded, not loaded again by
        // address.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // the page loads this time and is shown
        client.onPageStarted(webView, ARTICLE, null);
        client.onPageFinished(webView, ARTICLE);
        assertEquals(View.GONE, page.findViewById(R.id.tools_webviewer_layout_reload).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tools_webviewer_swipe).getVisibility());
    }

    /**
     * Back steps back through the page's history, then closes the screen; after a LinkAja
     * payment it goes home instead. The home button goes home too.
     */
    @Test
    public void backStepsThroughThePageThenLeaves() {
        BaseWebViewActivity page = open(ARTICLE);
        ShadowWebView webView = shadowOf((WebView) page.findViewById(R.id.tools_webviewer_webview));

        // With history available, back must call goBack once and leave the screen open.
        webView.setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(page.isFinishing());
        // With no history left, the same back press finishes the activity.
        webView.setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());

        BaseWebViewActivity paid = open("https://www.pharmacy.example/linkAja/success?order=OB24050001");
        // On this success address, back starts MenuActivity instead of finishing.
        paid.onBackPressed();
        assertFalse(paid.isFinishing());
        assertEquals(MenuActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());

        // The first page has already finished above; its home menu item still starts MenuActivity.
        shadowOf(page).clickMenuItem(R.id.menu_home_only_home);
        assertEquals(MenuActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAnAddressTheScreenCloses() {
        // The intent carries no data and no extras, and the screen finishes during setup.
        BaseWebViewActivity page = Robolectric.buildActivity(BaseWebViewActivity.class,
                new Intent(app, BaseWebViewActivity.class)).setup().get();
        assertTrue(page.isFinishing());
    }

    /**
     * The web view screen as a link the app doesn't route opens it, through SplashActivity.
     */
    private BaseWebViewActivity open(String url) {
        // Only create() runs, so SplashActivity must start the web view screen from onCreate for
        // the intent to be readable here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, SplashActivity.class)).create().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BaseWebViewActivity.class, intent).setup().get();
    }
}
