package com.dev.obat24.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dev.obat24.tools.DebugUtils;

/**
 * Lets the chat page attach a file: the page's file input opens the system picker from the parent
 * activity, and the parent hands the picker's result back through onActivityResult.
 */
public class ChatWebChromeClient extends WebChromeClient {

    private static final int INDICATOR_INTENT_FILE_CHOOSER = 1;

    ChatWebViewActivity activity = null;

    /**
     * The page's pending request, answered once; from API 21 a list of uris, before that one uri.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMessage;

    public void setParent(ChatWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (activity == null) return false;
        // A request left open must be answered before a new one starts, or the page's input stays
        // blocked.
        if (this.filePathCallback != null) this.filePathCallback.onReceiveValue(null);
        this.filePathCallback = filePathCallback;
        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), INDICATOR_INTENT_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            DebugUtils.getInstance().e("ChatWebChromeClient", "onShowFileChooser: " + e.getMessage());
            this.filePathCallback = null;
            return false;
        }
        return true;
    }

    /**
     * Called by WebViews before API 21 for a file input (not part of the public WebChromeClient
     * API there, so it carries no @Override).
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (activity == null) {
            uploadMsg.onReceiveValue(null);
            return;
        }
        if (uploadMessage != null) uploadMessage.onReceiveValue(null);
        uploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), INDICATOR_INTENT_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            DebugUtils.getInstance().e("ChatWebChromeClient", "openFileChooser: " + e.getMessage());
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
    }

    /**
     * Hands the picked file to the page. A cancelled pick answers with null, which the page takes
     * as no file.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != INDICATOR_INTENT_FILE_CHOOSER) return;
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
            uploadMessage = null;
        }
    }
}
