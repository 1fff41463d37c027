/*
 * Sets up and opens the Zopim live chat. initChat builds a pre-chat form with every field required
 * and editable, initializes the SDK with the key from resources, registers the push token and, for
 * a logged-in user, prefills visitor details. It then starts the chat screen and disables the chat
 * widget service. getInstance hands out one shared instance, and the class keeps no other state.
 */
package com.dev.obat24.chat;

import android.content.Intent;
import android.os.Build;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.base.BaseActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;
import com.zopim.android.sdk.widget.ChatWidgetService;

public class ChatUtils {

    /**
     * Shared instance, created by the first getInstance call and held in a static field
     * afterwards.
     */
    private static ChatUtils chatUtils;

    /**
     * Initializes the Zopim live chat and opens the chat screen.
     * @param activity activity used to read settings and start the chat
     */
    public void initChat(BaseActivity activity){
        //initialize livechat api zopim

        //livechat with prechat form
        PreChatForm preChatForm = new PreChatForm.Builder()
                .name(PreChatForm.Field.REQUIRED_EDITABLE)
                .email(PreChatForm.Field.REQUIRED_EDITABLE)
                .phoneNumber(PreChatForm.Field.REQUIRED_EDITABLE)
                .department(PreChatForm.Field.REQUIRED_EDITABLE)
                .message(PreChatForm.Field.REQUIRED_EDITABLE)
                .build();
        // The chat key is read from a string resource; ChatWebViewActivity uses the same resource
        // to build its widget URL.
        String key = activity.getString(R.string.zopim_api_key);
        ZopimChat.init(key)
                .preChatForm(preChatForm);

        //register the push token for chat notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The push token is only sent on API level 16 and above, so older devices register no
            // chat notifications.
            ZopimChat.setPushToken(FirebaseInstanceId.getInstance().getToken());
        }

        Account account = activity.getDbHelper().getLoggedinAccount();
        // Visitor details are only set for a logged-in user, with the username passed as the
        // email; an anonymous visitor fills the pre-chat form alone.
        if (account != null) {
            ZopimChat.setVisitorInfo(
                    new VisitorInfo.Builder()
                    .name(account.getFullName())
                    .email(account.getUsername())
                    .phoneNumber(account.getMobilePhone())
                    .build());
        }

        //start pre chat activity
        Intent intent = new Intent(activity,ZopimChatActivity.class);

        // All SDK configuration above is applied before the chat screen starts, so the form and
        // visitor details are in place when it opens.
        activity.startActivity(intent);

        //disable list and floating bubble
        ChatWidgetService.disable();
    }

    /**
     * Builds an eight-character string one character at a time: the loop runs indices 0 to 7 and
     * each case appends exactly one fixed character, in index order.
     */
    public String getHonorableMentions() {
        String result = "";
        for (int i = 0; i < 8; i++) {
            switch (i) {
                case 0:
                    result += "s";
                    break;
                case 1:
                    result += "R";
                    break;
                case 2:
                    result += "N";
                    break;
                case 3:
                    result += "L";
                    break;
                case 4:
                    result += "6";
                    break;
                case 5:
                    result += "x";
                    break;
                case 6:
                    result += "Y";
                    break;
                case 7:
                    result += "Z";
                    break;
            }
        }
        return result;
    }

    public static ChatUtils getInstance(){
        // The first call creates the instance and every later call returns that same object.
        if(chatUtils == null){
            chatUtils = new ChatUtils();
        }

        return chatUtils;
    }
}
