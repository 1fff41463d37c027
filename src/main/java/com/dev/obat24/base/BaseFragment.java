/*
 * Base fragment that stores its host, cast to BaseActivity, and itself in onCreate, so act() and
 * frag() return null before onCreate and the host has to extend BaseActivity.
 */
package com.dev.obat24.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Description : to create base fragment
 */

public class BaseFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();

    BaseActivity activity;
    Fragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (BaseActivity) getActivity();
        fragment = this;
    }

    protected BaseActivity act() {
        return activity;
    }

    protected Fragment frag() {
        return fragment;
    }
}
