/*
 * Keeps one lazily created shared instance that holds an on/off flag, false until
 * setBingkisanActive is called. It also exposes a method that returns a fixed string literal.
 */
package com.dev.obat24.bingkisan;

public class BingkisanUtil {
    private static BingkisanUtil bingkisanUtil;
    private boolean isBingkisanActive = false;

    public boolean isBingkisanActive() {
        return isBingkisanActive;
    }

    public void setBingkisanActive(boolean bingkisanActive) {
        isBingkisanActive = bingkisanActive;
    }

    public String getIsActiveString(){
        return "zn7k09ZB";
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BingkisanUtil getInstance() {
        if (bingkisanUtil == null) {
            bingkisanUtil = new BingkisanUtil();
        }
        return bingkisanUtil;
    }
}
