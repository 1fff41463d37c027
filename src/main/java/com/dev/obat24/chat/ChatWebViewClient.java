/*
 * Prefills the Zopim chat visitor details. After each page finishes loading, and only if an
 * account was set, it runs a JavaScript snippet that passes the account's name, its username as
 * email and its mobile phone to the widget. Null fields are sent as empty strings.
 */
package com.dev.obat24.chat;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.dev.obat24.account.Account;
import com.dev.obat24.base.BaseWebViewClient;

public class ChatWebViewClient extends BaseWebViewClient{

    ChatWebViewActivity activity = null;
    private Account account;

    public void setParent(ChatWebViewActivity activity){
        this.activity = activity;
    }

    public void setAccountData(Account account) {
        this.account = account;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (account != null) {
            // Each value sits inside a single-quoted JavaScript string, so it goes through
            // escapeJs first; for example a name O'Neil becomes O\'Neil and cannot end the string
            // early.
            view.loadUrl("javascript:(function() {" +
                   "  $zopim(function() {" +
                    "    $zopim.livechat.setName('"+((account.getName() == null) ? "" : escapeJs(account.getName()))+"');" +
                    "    $zopim.livechat.setEmail('"+((account.getUsername() == null) ? "" : escapeJs(account.getUsername()))+"');" +
                    "    $zopim.livechat.setPhone('"+((account.getMobilePhone() == null) ? "" : escapeJs(account.getMobilePhone()))+"');" +
                  " });"+
                " })()");
        }
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes are doubled first; doing this after the other replacements would also double
        // the backslashes they add.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
