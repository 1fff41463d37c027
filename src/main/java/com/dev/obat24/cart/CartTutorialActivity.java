/*
 * Shows the cart tutorial layout as a dialog-style screen over a transparent window, and closes it
 * on a touch outside the window or a tap anywhere on its root view.
 */
package com.dev.obat24.cart;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseDialog;
import com.dev.obat24.tools.DebugUtils;

public class CartTutorialActivity extends BaseDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cart_tutorial_activity);

        DebugUtils.getInstance().v("onCreate: CartTutorialActivity");

        // The transparent background keeps the screen underneath visible around the tutorial
        // layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFinishOnTouchOutside(true);
        findViewById(R.id.cart_tutorial_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
