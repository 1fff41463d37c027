/*
 * Picks server and site addresses and the menu header color by build mode. A JVM system property
 * "api.base.url" can override both the API and image base addresses. getMode decides the mode, and
 * every URL getter switches on it. The shared instance from getInstance builds the bank-transfer
 * image URLs once, in its constructor, from the image base at that moment.
 */
package com.dev.obat24.tools;

import com.dev.obat24.BuildConfig;
import com.dev.obat24.R;

public class LinkUtil {
    /**
     * The only public mode constant; the other mode names are private instance fields.
     */
    public static final String MODE_PRODUCTION = "production";
    private static LinkUtil linkUtil = null;

    private final String MODE_LOCAL = "local";
    private final String MODE_TESTSERVER = "testserver";
    private final String MODE_STAGING = "staging";

    public final String DEFAULT_PAYMENT_GATEWAY_SUCCESS_URL_CONTAINS = "paymentGateway/success";
    public final String CHAT_WIDGET_URL =
            "http://v2.zopim.com/widget/livechat.html?api_calls=%5B%5D&hostname=m.pharmacy-shop.example&lang=id";
    /**
     * Set once in the constructor from getImageBaseUrl, so a later change to the override property
     * does not reach them.
     */
    public final String IMAGE_URL_BANK_TRANSFER_BCA;
    public final String IMAGE_URL_BANK_TRANSFER_MANDIRI;
    public final String IMAGE_URL_BANK_TRANSFER_BNI;

    public LinkUtil() {
        IMAGE_URL_BANK_TRANSFER_BCA = getImageBaseUrl() + "/themes/booster/images/payment/BCA01.png";
        IMAGE_URL_BANK_TRANSFER_MANDIRI = getImageBaseUrl() + "/themes/booster/images/payment/mandiri%2001.png";
        IMAGE_URL_BANK_TRANSFER_BNI = getImageBaseUrl() + "/themes/booster/images/payment/BNI%2001.png";
    }

    /**
     * Returns MODE_PRODUCTION whatever the application id is, so every switch on the mode takes
     * its production branch.
     */
    public String getMode() {
        if (!"com.dev.obat24".equals(BuildConfig.APPLICATION_ID)) {
        }
        return MODE_PRODUCTION;
    }

    /**
     * Never null, since getMode never returns null.
     */
    public Boolean isProduction() {
        return getMode().equals(MODE_PRODUCTION);
    }

    /**
     * Returns two addresses: for staging and production the first is http and the second https,
     * while the other modes repeat one address. When the api.base.url property is set, both
     * entries are that value and the mode is ignored.
     */
    public String[] getApiBaseUrl() {
        String stubUrl = System.getProperty("api.base.url");
        if (stubUrl != null)
            return new String[]{stubUrl, stubUrl};
        switch (getMode()) {
            case MODE_LOCAL:
                return new String[]{
                        "http://dev-tunnel.example/",
                        "http://dev-tunnel.example/"
                };
            case MODE_TESTSERVER:
                return new String[]{
                        "http://192.168.1.10/Shop_webservice_testserver/",
                        "http://192.168.1.10/Shop_webservice_testserver/"
                };
            case MODE_STAGING:
                return new String[]{
                        "http://json.staging.pharmacy-shop.example/",
                        "https://json-staging.pharmacy-shop.example/"
                };
            case MODE_PRODUCTION:
                return new String[]{
                        "http://json.pharmacy-shop.example/",
                        "https://json.pharmacy-shop.example/"
                };
            default:
                return new String[]{
                        "http://192.168.1.10/Shop_webservice_testserver/",
                        "http://192.168.1.10/Shop_webservice_testserver/"
                };
        }
    }

    public String getImageBaseUrl() {
        // The property value is returned unchanged, so the folder paths that other getters append
        // need it to end with "/".
        if (System.getProperty("api.base.url") != null) return System.getProperty("api.base.url");
        switch (getMode()) {
            case MODE_LOCAL:
                return "http://10.0.2.2/";
            case MODE_TESTSERVER:
                return "http://192.168.1.10/Shop/";
            case MODE_STAGING:
                return "https://staging.pharmacy-shop.example/";
            case MODE_PRODUCTION:
                return "https://www.pharmacy-shop.example/";
            default:
                return "https://www.pharmacy-shop.example/";
        }
    }

    public String getImageProductBaseUrl() {
        return getImageBaseUrl() + "images/product/";
    }

    public String getImageBingkisanBaseUrl() {
        return getImageBaseUrl() + "images/bingkisan/";
    }

    public String getImageMerchandiseBaseUrl() {
        return getImageBaseUrl() + "images/merchandise/";
    }

    /**
     * Payment and shipping images sit directly under the image base, with no extra folder.
     */
    public String getImagePaymentShippingBaseUrl() {
        return getImageBaseUrl();
    }

    /**
     * Unlike the API and image getters, this ignores the api.base.url override. Test server mode
     * has no case here and falls to the default staging address.
     */
    public String getK24KlikBaseUrl() {
        switch (getMode()) {
            case MODE_LOCAL:
                return "https://staging.pharmacy-shop.example/";
            case MODE_STAGING:
                return "https://staging.pharmacy-shop.example/";
            case MODE_PRODUCTION:
                return "https://pharmacy-shop.example/";
            default:
                return "https://staging.pharmacy-shop.example/";
        }
    }

    /**
     * Same mode mapping as getK24KlikBaseUrl, but for the mobile site.
     */
    public String getK24KlikMobileBaseUrl() {
        switch (getMode()) {
            case MODE_LOCAL:
                return "https://m-staging.pharmacy-shop.example/";
            case MODE_STAGING:
                return "https://m-staging.pharmacy-shop.example/";
            case MODE_PRODUCTION:
                return "https://m.pharmacy-shop.example/";
            default:
                return "https://m-staging.pharmacy-shop.example/";
        }
    }

    /**
     * Starts as blue, which test server mode and unknown modes keep; local, staging and production
     * each pick their own color resource.
     */
    public int getMenuHeaderColor() {
        int color = R.color.colorPrimaryBlue;

        switch (getMode()) {
            case MODE_LOCAL:
                color = R.color.colorPrimaryViolet;
                break;
            case MODE_TESTSERVER:
                break;
            case MODE_STAGING:
                color = R.color.colorPrimaryYellow;
                break;
            case MODE_PRODUCTION:
                color = R.color.colorPrimaryRed;
                break;
            default:
                break;
        }

        return color;
    }

    /**
     * Lazy singleton: the first call runs the constructor, which fixes the image URL fields.
     */
    public static LinkUtil getInstance() {
        if (linkUtil == null) {
            linkUtil = new LinkUtil();
        }

        return linkUtil;
    }
}
