/*
 * Shows a bottom sheet that lists the carts given through setCarts and lets the user either attach
 * a resep or drop those items. setActivity and setCarts must be called before the dialog is set
 * up, because setupDialog reads both; with no carts the sheet dismisses at once. The yes button
 * reveals gallery and camera options that hand over to the activity's resepHelper. The no button
 * asks the activity to remove the products and then offers to continue.
 */
package com.dev.obat24.cart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dev.obat24.R;
import com.dev.obat24.animation.ResizeAnimation;
import com.dev.obat24.base.BaseBottomSheet;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;

import java.util.ArrayList;
import java.util.List;

public class CartResepBottomSheet extends BaseBottomSheet {

    /**
     * Stays null until setActivity is called; every button checks for null and for a finishing
     * activity before using it.
     */
    CartActivity activity = null;
    List<Cart> cartsNeedResep = new ArrayList<Cart>();

    public CartResepBottomSheet setActivity(CartActivity activity) {
        this.activity = activity;
        return this;
    }

    public CartResepBottomSheet setCarts(List<Cart> carts) {
        this.cartsNeedResep = carts;
        return this;
    }

    View layoutMain;
    View layoutResepOptions;
    RecyclerView recyclerView;
    View buttonResepChoose;
    View buttonResepCamera;
    CartResepRecyclerAdapter cartResepRecyclerAdapter;

    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // A null or empty list dismisses the sheet before any layout is inflated.
        if(cartsNeedResep == null || cartsNeedResep.isEmpty()) {
            dismiss();
            return;
        }

        View contentView = View.inflate(getContext(), R.layout.cart_resep_bottomsheet, null);
        setContentView(dialog, contentView);

        layoutMain = (View) contentView.findViewById(R.id.layout_main);
        layoutResepOptions = (View) contentView.findViewById(R.id.layout_resep_options);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerview);
        buttonResepChoose = (View) contentView.findViewById(R.id.button_resep_choose);
        buttonResepCamera = (View) contentView.findViewById(R.id.button_resep_camera);

        // The list first shows only the first cart; the full list appears only through the
        // see-more button.
        Cart cart = cartsNeedResep.get(0);

        cartResepRecyclerAdapter = new CartResepRecyclerAdapter(thisAppCompatActivity, cart);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(cartResepRecyclerAdapter);

        // The see-more link appears only when there are two or more carts. Tapping it swaps in an
        // adapter over the whole list, hides the link and expands the sheet.
        if(cartsNeedResep.size() > 1) {
            final View buttonSeeMore = (View) contentView.findViewById(R.id.layout_see_more);
            LayoutUtils.getInstance().setVisibility(buttonSeeMore, true);
            buttonSeeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cartResepRecyclerAdapter = new CartResepRecyclerAdapter(thisAppCompatActivity, cartsNeedResep);
                    recyclerView.setAdapter(cartResepRecyclerAdapter);
                    recyclerView.getAdapter().notifyDataSetChanged();

                    LayoutUtils.getInstance().setVisibility(buttonSeeMore, false);
                    expand();
                }
            });
        }

		/* Button */

        contentView.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity != null && !activity.isFinishing()) {
                    // Collapses the main layout to height 0 and grows the options layout to the
                    // height pxToDp gives for 180, swapping one panel for the other in place.
                    new ResizeAnimation().init(layoutMain).height(0).animate();
                    new ResizeAnimation().init(layoutResepOptions).height(AppUtils.getInstance().pxToDp(activity, 180)).animate();
                }
            }
        });

        contentView.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity != null && !activity.isFinishing()) {
                    // The products are removed before the message appears. Its OK button then
                    // calls inputFieldAction, while the cancel button only closes the message.
                    activity.removeProductWithResep();
                    new MessageHelper(activity).setMessage("Produk yang membutuhkan resep telah dihilangkan dari keranjang").setCancelButton("Keranjang").setOkButton("LANJUT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.inputFieldAction();
                        }
                    }).show();
                }

                // Dismisses even when the activity is null or finishing.
                dismiss();
            }
        });

        buttonResepChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity != null && !activity.isFinishing()) {
                    // toCheckout(true) is set on the helper before it opens the gallery here, or
                    // the camera in the button below.
                    activity.resepHelper.toCheckout(true).initGallery();
                }
            }
        });

        buttonResepCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity != null && !activity.isFinishing()) {
                    activity.resepHelper.toCheckout(true).initCamera();
                }
            }
        });

        setExpandedOnShow();
    }

}
