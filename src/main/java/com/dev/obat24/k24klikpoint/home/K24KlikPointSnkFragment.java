/*
 * Shows the terms text in a WebView and keeps a default layout visible until the text arrives.
 * When its view is created without text, it asks the host activity to start the terms request. The
 * activity's success handler then sets ketentuanText and calls updateLayout, which loads the html
 * and swaps the default layout for the main one.
 */
package com.dev.obat24.k24klikpoint.home;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.base.BaseWebViewClient;

public class K24KlikPointSnkFragment extends BaseFragment {
    K24KlikPointHomeActivity activity;
    Boolean isCreated = false;
    String ketentuanText;

    WebView webView;
    View layoutDefault;
    View layoutMain;

    public K24KlikPointSnkFragment setActivity(K24KlikPointHomeActivity activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.k24klikpoint_snk_fragment, container, false);

        layoutDefault = view.findViewById(R.id.k24klikpoint_snk_layout_default);
        layoutMain = view.findViewById(R.id.k24klikpoint_snk_layout_main);
        webView = view.findViewById(R.id.k24klikpoint_snk_webview);

        webView.setWebViewClient(new BaseWebViewClient());

        // setNestedScrollingEnabled exists on View only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) layoutMain.setNestedScrollingEnabled(true);

        isCreated = true;
        // Text kept from an earlier fetch is shown directly; the request is made only when no text
        // is held and the host has been set.
        if (ketentuanText == null || ketentuanText.equals("")) {
            if (activity != null) {
                activity.initApiCall(K24KlikPointHomeActivity.INDICATOR_GET_SNK);
            }
        } else {
            updateLayout();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        updateLayout();
    }

    public void updateLayout() {
        if (isAdded() && isCreated) {
            webView.loadDataWithBaseURL(null, ketentuanText, "text/html", "utf-8", null);
            layoutDefault.setVisibility(View.GONE);
            layoutMain.setVisibility(View.VISIBLE);
        }
    }
}
