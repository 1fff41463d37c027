/*
 * Reacts to navigation in the payment WebView. A URL containing the success marker opens the
 * transaction detail screen for the parent activity's order. Other URLs go first to RedirectHelper
 * and then to BaseWebViewClient. setParent and setSuccessUrlContain are to be called before
 * loading, as SuccessWebViewActivity does.
 */
package com.dev.obat24.transaction.success;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.dev.obat24.base.BaseWebViewClient;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.RedirectHelper;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;

public class SuccessWebViewClient extends BaseWebViewClient {

    SuccessWebViewActivity activity = null;
    /**
     * Default marker, replaced by the activity with its required success extra.
     */
    String successUrlContain = "paymentGateway/success";

    public void setParent(SuccessWebViewActivity parent) {
        this.activity = parent;
    }

    public void setSuccessUrlContain(String successUrlContain) {
        this.successUrlContain = successUrlContain;
    }

    @Override
    public boolean handleUri(WebView view, Uri uri) {
        // The success branch leaves this true, and the activity itself is not finished there.
        boolean result = true;

        //Check whether the url contains the success marker
        DebugUtils.getInstance().v("handleUri: "+uri.toString());
        if (uri.toString().contains(successUrlContain)) {
            Context ctx = view.getContext();
            Intent detail = new Intent(ctx, TransactionDetailActivity.class);
            detail.putExtra("INDICATOR_EXTRA_IS_FROM_CHECKOUT",true);
            detail.putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", activity.orderCode);
            detail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(detail);
        } else {

            // RedirectHelper is only tried while the parent is set and not finishing; if it does
            // not handle the URL, the base client does.
            if (
                    activity!=null
                            && !activity.isFinishing()
                            && new RedirectHelper(activity).setUri(uri).showWebPageIfFail(false).redirectHandled()) {
                result = true;
            } else {
                result = super.handleUri(view, uri);
            }
        }
        return result;
    }
}
