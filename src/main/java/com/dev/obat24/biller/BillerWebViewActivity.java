/*
 * Opens a biller page inside a WebView by posting the logged-in account's key and a target URL to
 * a client URL. Navigation decisions are then left to BillerWebViewClient. onCreate reads three
 * string extras, gives the client a certificate loaded from a raw resource, builds the POST form
 * and configures the WebView. If any extra is absent, or the back key is pressed, the user is sent
 * to MenuActivity.
 */
package com.dev.obat24.biller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BillerWebViewActivity extends ApiSupportedActivity {

    public final static String EXTRA_ORDER_CODE = "EXTRA_ORDER_CODE";
    public final static String EXTRA_URL = "EXTRA_URL";
    public final static String EXTRA_URL_CLIENT = "EXTRA_URL_CLIENT";

    public String orderCode;
    public String url;
    public String urlClient;

    WebView webView;

    @Override
    public String getTag() {
        return BillerWebViewActivity.class.getSimpleName();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_web_view_activity);

        // All three extras must pass getIntentExtra; otherwise the activity closes straight away
        // through customBackPressed.
        if (getIntentExtra(EXTRA_ORDER_CODE, String.class) &&
                getIntentExtra(EXTRA_URL, String.class) &&
                getIntentExtra(EXTRA_URL_CLIENT, String.class)) {

            orderCode = getIntent().getStringExtra(EXTRA_ORDER_CODE);
            url = getIntent().getStringExtra(EXTRA_URL);
            urlClient = getIntent().getStringExtra(EXTRA_URL_CLIENT);
            DebugUtils.getInstance().v("onCreate: BillerWebViewActivity: " + orderCode);

            // The client keeps a reference to this activity so it can route redirects and skip
            // them once the activity is finishing.
            BillerWebViewClient billerWebViewClient = new BillerWebViewClient();
            billerWebViewClient.setParent(this);

            // If the certificate cannot be read or parsed, the error is only logged and the page
            // still loads, with no certificate given to the client.
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = getResources().openRawResource(R.raw.my_cert);
                Certificate ca = cf.generateCertificate(caInput);
                caInput.close();

                billerWebViewClient.setCertificate(ca);
            } catch (Exception e) {
                e.printStackTrace();
                DebugUtils.getInstance().e("BillerWebViewActivity:: " + e.getMessage());
            }

            webView = (WebView) findViewById(R.id.success_web_view_activity_webview);

            Account account = getDbHelper().getLoggedinAccount();
            Map<String, String> postData = new HashMap<>();
            // The key is the username passed through base64encode, joined with '#' to the stored
            // encrypted password, and the whole string encoded again; "url" carries the page the
            // client URL should open.
            postData.put("key", AppUtils.getInstance().base64encode(AppUtils.getInstance().base64encode(account.getUsername()) + "#" + account.getPasswordEncrypted()));
            postData.put("url", url);

            // The form is loaded before the client and settings below are set; WebView loads
            // asynchronously, so they are in place by the time the page runs its onload submit,
            // which needs JavaScript enabled.
            webView_ClientPost(webView, urlClient, postData.entrySet());
            webView.setWebViewClient(billerWebViewClient);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }

        }else{
            customBackPressed();
        }
    }

    // Builds a self-submitting HTML form so the WebView opens the page with a POST request
    private void webView_ClientPost(WebView webView, String url, Collection<Map.Entry<String, String>> postData) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head></head>");
        sb.append("<body onload='form1.submit()'>");
        // Every interpolated value goes through TextUtils.htmlEncode so quotes or ampersands
        // cannot break out of the attributes; a value of a&b becomes a&amp;b. String.valueOf turns
        // a null key or value into the text null.
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", TextUtils.htmlEncode(String.valueOf(url)), "post"));
        for (Map.Entry<String, String> item : postData) {
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />",
                    TextUtils.htmlEncode(String.valueOf(item.getKey())),
                    TextUtils.htmlEncode(String.valueOf(item.getValue()))));
        }
        sb.append("</form></body></html>");
        // With a null base URL the form page itself loads as about:blank; the real request to the
        // action URL happens when the form submits.
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always leads to the menu rather than back through the WebView's history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            customBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void customBackPressed(){
        Intent mIntent = new Intent(act(), MenuActivity.class);
        // NEW_TASK with CLEAR_TOP reuses a running MenuActivity and removes the activities above
        // it; finish closes this one in any case.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
        finish();
    }
}
