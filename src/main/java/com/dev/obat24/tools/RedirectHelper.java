/*
 * Turns a link into a screen launch: the caller builds a helper with an Activity, calls setUri,
 * optionally sets the two flags, then calls redirectHandled, which returns whether anything was
 * started. The host picks the branch: the Play Store opens the market, the consultation host opens
 * its form, and shop.example or any subdomain is routed by its first path segment through
 * PathSegment. Links that match nothing, or whose case declines, fall back to the in-app web view
 * only when showWebPageIfFail is true. redirectToResi reads the same shared activity, uri and
 * fromDeepLink state.
 */
package com.dev.obat24.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dev.obat24.account.login.ForgetPasswordActivity;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.account.login.ResetPasswordActivity;
import com.dev.obat24.account.register.RegisterActivity;
import com.dev.obat24.base.BaseWebViewActivity;
import com.dev.obat24.bingkisan.BingkisanActivity;
import com.dev.obat24.bingkisan.BingkisanDetailActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.medicall.MedicallFormActivity;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.list.ProductListActivity;
import com.dev.obat24.product.preorder.ProductPreorderActivity;
import com.dev.obat24.product.search.ProductSearchActivity;
import com.dev.obat24.resep.ResepActivity;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;
import com.dev.obat24.transaction.payment_confirmation.PaymentConfirmationActivity;
import com.dev.obat24.transaction.payment_confirmation.PaymentConfirmationCodeActivity;
import com.dev.obat24.transaction.tracking.TrackingActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class RedirectHelper {

    private Activity activity;
    private Uri uri;
    /**
     * With the defaults, unmatched links open in the web view, and resi links show the browser
     * dialog instead of going through MenuActivity.
     */
    private Boolean showWebPageIfFail = true, fromDeepLink = false;

    public RedirectHelper(Activity activity) {
        this.activity = activity;
    }

    public RedirectHelper setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public RedirectHelper setUri(String stringUri) {
        if (!stringUri.toLowerCase().startsWith("http://") && !stringUri.toLowerCase().startsWith("https://")) {
            stringUri = "http://" + stringUri;
        }

        uri = Uri.parse(stringUri);
        return this;
    }

    public RedirectHelper showWebPageIfFail(Boolean showWebPageIfFail) {
        this.showWebPageIfFail = showWebPageIfFail;
        return this;
    }

    public RedirectHelper fromDeepLink(Boolean fromDeepLink) {
        this.fromDeepLink = fromDeepLink;
        return this;
    }

    /**
     * The uri must be set before this is called, because its authority and path are read at once;
     * the result is true whenever an activity or the web view was launched.
     */
    public Boolean redirectHandled() {
        String server = uri.getAuthority();
        String urlPath = uri.getPath();

        DebugUtils.getInstance().v("LINK", "redirectUrl:url " + uri.toString());
        DebugUtils.getInstance().v("LINK", "redirectUrl:server " + server);
        DebugUtils.getInstance().v("LINK", "redirectUrl:path " + urlPath);

        Boolean handled = false;

        // Host matching ignores case and accepts the three exact hosts plus any subdomain of
        // shop.example; a null authority skips this branch and goes to the web-view fallback.
        if (server != null && (server.equalsIgnoreCase("shop.example") || server.toLowerCase().endsWith(".shop.example") || server.equalsIgnoreCase("consult.example") || server.equalsIgnoreCase("play.google.com"))) {
            if (server.equalsIgnoreCase("play.google.com")) {
                // The id query parameter names the package to show in the store; without it the
                // plain market overload is used.
                String packageName = uri.getQueryParameter("id");
                if (packageName == null) {
                    AppUtils.getInstance().goToMarket(activity);
                } else {
                    AppUtils.getInstance().goToMarket(activity, packageName);
                }
                handled = true;
            } else if (server.equalsIgnoreCase("consult.example")) {
                activity.startActivity(new Intent(activity, MedicallFormActivity.class));
                handled = true;
            } else {
                // Only the first three segments are tracked, so "/p/123/obat-batuk" yields "p",
                // "123" and "obat-batuk".
                PathSegment path = new PathSegment(urlPath, 3);

                if (!path.isValid(0)) {
                    MenuActivity.Factory.launch(activity);
                    handled = true;
                } else {
                    // Cases that leave handled false, or segments matching no case, reach the
                    // fallback check after this switch.
                    switch (path.get(0).toLowerCase()) {
                        case "rapid":
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.shop.example/rapid/index?redirect=1"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Chrome is tried first; if it is absent, startActivity throws
                            // ActivityNotFoundException, and the retry clears the package so any
                            // capable app can open the link.
                            intent.setPackage("com.android.chrome");
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                // Chrome browser presumably not installed so allow user to choose instead
                                intent.setPackage(null);
                                activity.startActivity(intent);
                            }
                            handled = true;
                            break;
                        case "bingkisan":
                            // getInt gives null for a missing, "index" or non-numeric segment, so
                            // "/bingkisan/index" opens the list and "/bingkisan/7" opens the
                            // detail screen with "7" as a String extra.
                            Integer id = path.getInt(1);
                            if (id == null) {
                                activity.startActivity(new Intent(activity, BingkisanActivity.class));
                            } else {
                                intent = new Intent(activity, BingkisanDetailActivity.class);
                                intent.putExtra("INDICATOR_EXTRA_BINGKISAN_ID", String.valueOf(id));
                                activity.startActivity(intent);
                            }
                            handled = true;
                            break;
                        case "resi":
                            redirectToResi();
                            handled = true;
                            break;
                        case "p":
                        case "product":
                            // Without a numeric id, handled stays false and the link goes to the
                            // fallback.
                            Integer productId = path.getInt(1);
                            if (productId != null) {
                                String productName = null;
                                if (path.isValid(2)) {
                                    try {
                                        // The segment arrives lowercased; decoding then hyphen
                                        // replacement turns "obat-batuk" into "OBAT BATUK". If
                                        // decoding throws, the name stays null and the detail
                                        // screen gets only the id.
                                        productName = URLDecoder.decode(path.get(2), "UTF-8");
                                        productName = productName.replace("-", " ").toUpperCase();
                                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                        DebugUtils.getInstance().e("LINK", "redirectUrl: exception " + e.getMessage());
                                    }
                                }

                                intent = new Intent(activity, ProductDetailActivity.class);
                                intent.putExtra("INDICATOR_EXTRA_PRODUCT_ID", productId);
                                if (productName != null && !productName.isEmpty()) {
                                    intent.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", productName);
                                }

                                activity.startActivity(intent);
                                handled = true;
                            }
                            break;
                        case "cariobat":
                            String keyword = path.get(1);
                            // A missing keyword or "+" opens the empty search screen; otherwise
                            // the lowercased, trimmed keyword becomes the list query.
                            if (keyword == null || keyword.equals("+")) {
                                ProductSearchActivity.Factory.launch(activity);
                            } else {
                                intent = new Intent(activity, ProductListActivity.class);
                                intent.putExtra("INDICATOR_EXTRA_TYPE", "TYPE_STANDARD");
                                intent.putExtra("INDICATOR_EXTRA_SEARCH_QUERY", keyword.trim());
                                activity.startActivity(intent);
                            }
                            handled = true;
                            break;
                        case "resep-obat-online":
                            activity.startActivity(new Intent(activity, ResepActivity.class));
                            handled = true;
                            break;
                        case "cartdetail":
                            if (path.isValidAndEqualsTo(1, "tracking")) {
                                // A missing or empty order_code opens the screen that asks for a
                                // code; a present one goes straight to that order.
                                String orderCode = uri.getQueryParameter("order_code");
                                if (orderCode == null || orderCode.isEmpty()) {
                                    activity.startActivity(new Intent(activity, TrackingActivity.class));
                                } else {
                                    intent = new Intent(activity, TransactionDetailActivity.class);
                                    intent.putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", orderCode);
                                    activity.startActivity(intent);
                                }
                                handled = true;
                            } else if (path.isValidAndEqualsTo(1, "paymentconfirmation")) {
                                String orderCode = uri.getQueryParameter("order_code");
                                if (orderCode == null || orderCode.isEmpty()) {
                                    activity.startActivity(new Intent(activity, PaymentConfirmationCodeActivity.class));
                                } else {
                                    intent = new Intent(activity, PaymentConfirmationActivity.class);
                                    intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", orderCode);
                                    activity.startActivity(intent);
                                }
                                handled = true;
                            } else if (path.isValidAndEqualsTo(1, "inputNoResi")) {
                                redirectToResi();
                                handled = true;
                            }
                            break;
                        case "site":
                            if (path.isValidAndEqualsTo(1, "login")) {
                                activity.startActivity(new Intent(activity, LoginActivity.class));
                                handled = true;
                            }
                            break;
                        case "user":
                            if (path.isValidAndEqualsTo(1, "register")) {
                                activity.startActivity(new Intent(activity, RegisterActivity.class));
                                handled = true;
                            } else if (path.isValidAndEqualsTo(1, "forgetpassword")) {
                                activity.startActivity(new Intent(activity, ForgetPasswordActivity.class));
                                handled = true;
                            } else if (path.isValidAndEqualsTo(1, "confirmResetPassword")) {
                                // Only the first src value is passed on; with no src, handled
                                // stays false and the fallback applies.
                                List<String> src = uri.getQueryParameters("src");
                                if (src != null && src.size() > 0) {
                                    intent = new Intent(activity, ResetPasswordActivity.class);
                                    intent.putExtra("SRC", src.get(0));
                                    activity.startActivity(intent);
                                    handled = true;
                                }
                            }
                            break;
                        case "preorder":
                            ProductPreorderActivity.Factory.launch(activity);
                            handled = true;
                            break;
                    }

                    // Shop-host links whose path matched no case, or whose case declined, end
                    // here.
                    if (!handled && showWebPageIfFail) {
                        BaseWebViewActivity.Factory.launch(activity, uri.toString());
                        handled = true;
                    }
                }
            }
        } else if (showWebPageIfFail) {
            BaseWebViewActivity.Factory.launch(activity, uri.toString());
            handled = true;
        }

        return handled;
    }

    /**
     * From a deep link, the URI is handed to MenuActivity as an extra; otherwise a dialog asks the
     * user to use a browser, and its OK button opens the same URI with ACTION_VIEW.
     */
    private void redirectToResi() {
        if (fromDeepLink) {
            Intent intent = new Intent(activity, MenuActivity.class);
            intent.putExtra("INDICATOR_EXTRA_DEEP_LINK_URI", uri.toString());
            activity.startActivity(intent);
        } else {
            // Local copies are captured by the listener, so a later setUri on this helper does not
            // change what the OK button opens.
            final Activity activityFinal = activity;
            final Uri uriFinal = uri;
            new MessageHelper(activityFinal)
                    .setMessage(new StringStyleBuilder().addRegular("Gunakan ").addBold("BROWSER").addRegular(" untuk akses input no resi!").get())
                    .setOkButton("Lanjutkan", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activityFinal.startActivity(new Intent(Intent.ACTION_VIEW, uriFinal));
                        }
                    })
                    .setCancelButton("Batal")
                    .show();
        }
    }

    /**
     * Splits a URL path into segments and records, for a fixed number of leading positions,
     * whether each segment is present and non-empty.
     */
    private class PathSegment {

        private boolean[] valid;

        private String[] path;

        /**
         * Set false only for a null path, in which case valid and path stay null; every accessor
         * checks this flag first.
         */
        private boolean validGlobally = true;

        PathSegment(String urlPath, int length) {
            if (urlPath == null) {
                validGlobally = false;
            } else {
                // Leading slashes are stripped so the first segment is not empty ("//p/5" becomes
                // "p/5"), and lowercasing makes every extracted value, keywords included,
                // lowercase.
                urlPath = urlPath.replaceAll("^/+", "");
                urlPath = urlPath.toLowerCase();
                path = urlPath.split("/");

                valid = new boolean[length];
                for (int i = 0; i < length; i++) {
                    // split keeps interior empty strings, so "p//5" marks position 1 invalid while
                    // position 2 is "5".
                    valid[i] = path.length > i && path[i] != null && !path[i].isEmpty();
                }
            }
        }

        boolean isValid(int index) {
            // Positions at or beyond the tracked length, here 3, are always invalid.
            return (validGlobally && valid.length > index && valid[index]);
        }

        boolean isValidAndEqualsTo(int index, String value) {
            return (validGlobally && isValid(index) && path[index].equalsIgnoreCase(value));
        }

        boolean isValidAndNotEqualsTo(int index, String value) {
            return (validGlobally && isValid(index) && !path[index].equalsIgnoreCase(value));
        }

        public String get(int index) {
            return (isValid(index)) ? path[index] : null;
        }

        Integer getInt(int index) {
            // A literal "index" segment counts as no number, and an unparsable one is logged; both
            // give null.
            if (isValidAndNotEqualsTo(index, "index")) {
                try {
                    return Integer.parseInt(get(index));
                } catch (NumberFormatException e) {
                    DebugUtils.getInstance().e("LINK", "redirectUrl: exception " + e.getMessage());
                }
            }
            return null;
        }

    }

}
