/*
 * Decides how the biller WebView handles each navigated URI, first offering it to RedirectHelper
 * and otherwise falling back to BaseWebViewClient.
 */
package com.dev.obat24.biller;

import android.net.Uri;
import android.webkit.WebView;

import com.dev.obat24.base.BaseWebViewClient;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.RedirectHelper;

public class BillerWebViewClient extends BaseWebViewClient{

    private BillerWebViewActivity activity = null;

    public void setParent(BillerWebViewActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean handleUri(WebView view, Uri uri) {
        DebugUtils.getInstance().v("handleUri: " + uri.toString());

        // The helper is tried only while a parent is set and not finishing; if it reports the
        // redirect unhandled, the base class decides.
        return (activity != null &&
                !activity.isFinishing() &&
                new RedirectHelper(activity).setUri(uri).showWebPageIfFail(false).redirectHandled()) ||
                super.handleUri(view, uri);
    }
}
