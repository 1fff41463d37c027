/*
 * Shows the Zopim chat widget inside a WebView. onCreate links a ChatWebViewClient and a
 * ChatWebChromeClient back to this activity and gives the view client the logged-in account and a
 * certificate read from a raw resource. It then enables JavaScript and loads either the EXTRA_URL
 * value or a widget URL built from the chat key and the stored mid. Activity results go to the
 * chrome client, and the back key closes the screen instead of stepping back through web history.
 */
package com.dev.obat24.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.DebugUtils;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class ChatWebViewActivity extends ApiSupportedActivity{
    public static final String EXTRA_URL = "EXTRA_URL";

    WebView webView;

    String url;

    ChatWebViewClient chatWebViewClient;
    ChatWebChromeClient chatWebChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_web_view_activity);

        DebugUtils.getInstance().v(getTag(), "onCreate: ");

        chatWebViewClient = new ChatWebViewClient();
        chatWebViewClient.setParent(this);

        chatWebChromeClient = new ChatWebChromeClient();
        chatWebChromeClient.setParent(this);

        // Account data is only passed when someone is logged in; ChatWebViewClient then fills the
        // chat name, email and phone after each page load.
        Account account = getDbHelper().getLoggedinAccount();
        if (account != null) {
            chatWebViewClient.setAccountData(account);
        }

        //initialize webview
        webView = (WebView)findViewById(R.id.success_web_view_activity_webview);
        webView.setWebViewClient(chatWebViewClient);
        webView.setWebChromeClient(chatWebChromeClient);

        //set certificate
        try {
            // If reading or parsing the certificate fails, the error is logged and the page still
            // loads, with no certificate set on the client.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream caInput = getResources().openRawResource(R.raw.my_cert);
            Certificate ca = certificateFactory.generateCertificate(caInput);
            caInput.close();

            chatWebViewClient.setCertificate(ca);
        } catch (Exception e) {
            DebugUtils.getInstance().e(getTag(), e.getMessage());
        }

        //initialize web setting
        webView.getSettings().setJavaScriptEnabled(true);
        // Cached content is used whenever present, even if stale, and the network only when
        // nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        if(getIntentExtra(EXTRA_URL, String.class)){
            url = getIntent().getStringExtra(EXTRA_URL);
        } else {
            // In the fallback widget URL, the key and mid are appended without URL encoding, so
            // both must already be URL-safe.
            url = "https://v2.zopim.com/widget/livechat.html?api_calls=%5B%5D&hostname=m.pharmacy-shop.example&lang=id&key="
                    + getString(R.string.zopim_api_key) +
                    "&mid=" + getDbHelper().getChatMid();
        }
        //load web url
        webView.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go straight to the chrome client, without calling the superclass handler.
        chatWebChromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Returning true consumes the back key, so the WebView never navigates back through its
        // history; the screen finishes, guarded against a second finish call.
        customBackPressed();
        return true;
    }

    private void customBackPressed(){
        if(!isFinishing()) {
            finish();
        }
    }
}
