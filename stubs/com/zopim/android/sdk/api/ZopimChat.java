/*
 * Stand-in for the live-chat SDK's com.zopim.android.sdk.api.ZopimChat. Plain: there is no chat
 * service; it keeps the account key, the pre-chat form, the push token and the visitor info for
 * the chat screen (ZopimChatActivity) to show.
 */
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

public class ZopimChat {

    private static String accountKey;
    private static String pushToken;
    private static VisitorInfo visitorInfo;
    private static PreChatForm preChatForm;

    /**
     * Settings for the chats of the account given to init.
     */
    public static class DefaultConfig {

        DefaultConfig() {
        }

        public DefaultConfig preChatForm(PreChatForm form) {
            preChatForm = form;
            return this;
        }
    }

    private ZopimChat() {
    }

    public static synchronized DefaultConfig init(String key) {
        accountKey = key;
        return new DefaultConfig();
    }

    public static synchronized void setPushToken(String token) {
        pushToken = token;
    }

    public static synchronized void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }

    public static synchronized VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }
}
