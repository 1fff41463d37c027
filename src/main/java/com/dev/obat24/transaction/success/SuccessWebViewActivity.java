/*
 * Opens a payment page in a WebView after an order is placed. onCreate reads the order code,
 * gateway URL, target URL and success marker from the Intent. It then builds a hidden form with an
 * encoded account key and the target URL, and loads it so the page posts itself to the gateway.
 * SuccessWebViewClient, given this activity and the marker, watches the navigation that follows,
 * while onKeyDown steps back through WebView history and customBackPressed decides where the user
 * lands.
 */
package com.dev.obat24.transaction.success;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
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

public class SuccessWebViewActivity extends ApiSupportedActivity {

    @Override
    public String getTag()
    {
        return  "SuccessWebViewActivity";
    }

    public static final String EXTRA_ORDER_CODE = "EXTRA_ORDER_CODE";
    public static final String EXTRA_GATEWAY_URL = "EXTRA_GATEWAY_URL";
    public static final String EXTRA_TARGET_URL = "EXTRA_TARGET_URL";
    public static final String EXTRA_SUCCESS_URL_CONTAINS = "EXTRA_SUCCESS_URL_CONTAINS";
    public static final String EXTRA_IS_REPAY = "EXTRA_IS_REPAY";
    public static final String EXTRA_IS_CHOOSE_PAYMENT = "EXTRA_IS_CHOOSE_PAYMENT";
    public static final String EXTRA_PAYMENT_METHOD = "EXTRA_PAYMENT_METHOD";

    String gatewayUrl;
    String targetUrl;
    String successUrlContain;
    boolean isRepay;
    boolean isChoosePayment;
    /**
     * Public so SuccessWebViewClient can pass it to the transaction detail screen once the success
     * marker appears.
     */
    public String orderCode;

    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_web_view_activity);
        // If any required string extra fails getIntentExtra, nothing is set up and the activity
        // leaves at once; isRepay and isChoosePayment are still false here, so customBackPressed
        // always goes to MenuActivity.
        if(!getIntentExtra(EXTRA_GATEWAY_URL,String.class)||!getIntentExtra(EXTRA_TARGET_URL,String.class)||!getIntentExtra(EXTRA_ORDER_CODE,String.class)||!getIntentExtra(EXTRA_SUCCESS_URL_CONTAINS,String.class)){
            customBackPressed();
        }else{
            orderCode = getIntent().getStringExtra(EXTRA_ORDER_CODE);
            gatewayUrl = getIntent().getStringExtra(EXTRA_GATEWAY_URL);
            targetUrl = getIntent().getStringExtra(EXTRA_TARGET_URL);
            successUrlContain = getIntent().getStringExtra(EXTRA_SUCCESS_URL_CONTAINS);
            DebugUtils.getInstance().v("onCreate: SuccessWebViewActivity: "+orderCode);
            isRepay = getIntentExtra(EXTRA_IS_REPAY, Boolean.class);
            isChoosePayment = getIntentExtra(EXTRA_IS_CHOOSE_PAYMENT, Boolean.class);

            DebugUtils.getInstance().v(getTag(),"onCreate: gatewayUrl : "+gatewayUrl);
            DebugUtils.getInstance().v(getTag(),"onCreate: targetUrl : "+targetUrl);

            SuccessWebViewClient webViewClient = new SuccessWebViewClient();
            webViewClient.setParent(this);
            webViewClient.setSuccessUrlContain(successUrlContain);
            // Loads the bundled X.509 certificate for the client; any failure is only logged, so
            // the page still loads without a certificate set on the client.
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = getResources().openRawResource(R.raw.my_cert);
                Certificate ca = cf.generateCertificate(caInput);
                caInput.close();
                webViewClient.setCertificate(ca);
            } catch (Exception e){
                e.printStackTrace();
                DebugUtils.getInstance().e("SuccessWebViewActivity:: "+e.getMessage());
            }
            // A target URL whose lowercased form contains the development host name has that name
            // swapped for a literal address before it is posted.
            if(targetUrl.toLowerCase().contains("devhost.example")){
                targetUrl = targetUrl.replace("devhost.example", "10.0.2.2");
            }
            webView = (WebView)findViewById(R.id.success_web_view_activity_webview);
            Account account = getDbHelper().getLoggedinAccount();
            Map<String, String> mappedData = new HashMap<String, String>();
            // key is base64encode applied twice: first to the username, then to that result plus
            // '#' plus the stored encrypted password, e.g. 'ann' becomes 'YW5u' and the outer call
            // encodes 'YW5u#' followed by the password.
            mappedData.put("key", AppUtils.getInstance().base64encode(
                    AppUtils.getInstance().base64encode(account.getUsername())+"#"+account.getPasswordEncrypted()
            ));
            mappedData.put("url", targetUrl);

            // The form is loaded before the client and settings are attached; its onload submit
            // needs the JavaScript setting enabled below.
            webView_ClientPost(webView, gatewayUrl, mappedData.entrySet());
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            CookieManager.getInstance().setAcceptCookie(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
        }

    }

    // Builds an auto-submitting HTML form that posts the given data to the url
    private void webView_ClientPost(WebView webView, String url, Collection<Map.Entry<String, String>> postData)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head></head>");
        sb.append("<body onload='form1.submit()'>");
        // Every attribute value goes through htmlEscape, so quotes or angle brackets in the URL or
        // data stay inside the single-quoted attributes.
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", htmlEscape(url), "post"));
        for (Map.Entry<String, String> item: postData)
        {
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />", htmlEscape(item.getKey()), htmlEscape(item.getValue())));
        }
        sb.append("</form></body></html>");
        // The base URL is null and the history URL is 'data:text/html,' followed by the whole
        // page, which is the text onKeyDown looks for in the back history.
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", "data:text/html," + sb.toString());
    }

    private static String htmlEscape(String value)
    {
        // A null value becomes the literal text null, so a missing entry is posted as that word
        // rather than left out.
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Looks at the entry just before the current one; at index 0 getItemAtIndex(-1) gives
            // null, url stays empty and the canGoBack branch decides.
            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
            WebHistoryItem item = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()-1); //check current index -1
            String url = "";
            if (item!=null) {
                url = item.getUrl();
            }

            String toCheck = "data:text/html,<html><head></head><body onload='form1.submit()'><form id='form1' action='http://203.0.113.10/app_mobile/Gateway/index' method='post'>";
            // If the previous entry is the auto-submitting form page, going back would post the
            // form again, so the activity is left instead.
            if (url.contains(toCheck))
            {

                customBackPressed();

            }else{
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                } else {
                    customBackPressed();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void customBackPressed() {
        // Repay and choose-payment flows just finish, returning to whatever started them;
        // otherwise MenuActivity is brought up with CLEAR_TOP and NEW_TASK, clearing activities
        // above an existing MenuActivity.
        if (isRepay || isChoosePayment) {
            finish();
        } else {
            Intent back = new Intent(act(), MenuActivity.class);
            back.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(back);
            finish();
        }
    }

}
