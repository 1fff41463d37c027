/*
 * Shows one page of image plus text. newInstance stores the drawable and string resource ids in
 * the fragment arguments, and onCreateView reads them back when the view is built.
 */
package com.dev.obat24.bantuan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.tools.DebugUtils;

public class CaraPembelianPage extends BaseFragment {

    private static final String INDICATOR_BUNDLE_IMAGE_RES = "INDICATOR_BUNDLE_IMAGE_RES";
    private static final String INDICATOR_BUNDLE_TEXT_RES = "INDICATOR_BUNDLE_TEXT_RES";

    /**
     * Create pages through this factory rather than the constructor. onCreateView reads both ids
     * from getArguments(), and only this method fills them, so a page created any other way has no
     * arguments to read.
     */
    public static CaraPembelianPage newInstance(int imageRes, int textRes) {
        Bundle bundle = new Bundle();
        bundle.putInt(INDICATOR_BUNDLE_IMAGE_RES, imageRes);
        bundle.putInt(INDICATOR_BUNDLE_TEXT_RES, textRes);

        CaraPembelianPage fragment = new CaraPembelianPage();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cara_pembelian_page, container, false);
        DebugUtils.getInstance().v("onCreate: CaraPembelianPage");

        // find on current root the Image View
        ImageView imageView = (ImageView) root.findViewById(R.id.cara_pembelian_page_image);
        // find on current root the Text View
        TextView textView = (TextView) root.findViewById(R.id.cara_pembelian_page_text);

        // setup fragment content
        imageView.setImageResource(getArguments().getInt(INDICATOR_BUNDLE_IMAGE_RES));
        // The text id is resolved with getString, so it must refer to a string resource, unlike
        // the image id, which goes to setImageResource.
        textView.setText(getString(getArguments().getInt(INDICATOR_BUNDLE_TEXT_RES)));

        return root;
    }
}
