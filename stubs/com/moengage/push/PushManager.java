/*
 * Stand-in for the engagement SDK's com.moengage.push.PushManager. There is no push server, so
 * no token ever arrives; the observer the app sets is kept for one.
 */
package com.moengage.push;

public class PushManager {

    public interface OnTokenReceivedListener {
        void onTokenReceived(String token);
    }

    private static PushManager instance;

    private final PushHandler pushHandler = new PushHandler();
    private OnTokenReceivedListener tokenObserver;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void setTokenObserver(OnTokenReceivedListener observer) {
        tokenObserver = observer;
    }

    public PushHandler getPushHandler() {
        return pushHandler;
    }
}
