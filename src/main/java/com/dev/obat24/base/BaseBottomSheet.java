/*
 * Base for bottom-sheet dialog fragments. It keeps the hosting activity from onCreate and the
 * BottomSheetDialog from setupDialog, and dismisses itself when resumed without a live activity or
 * when the sheet is dragged to hidden. Subclasses call setContentView so that the shared callback
 * is attached to the sheet's behavior, and can call setExpandedOnShow or expand to open the sheet
 * fully.
 */
package com.dev.obat24.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.dev.obat24.R;

/*
 * Description : Base Bottom Sheet Class
 *
 */

public class BaseBottomSheet extends BottomSheetDialogFragment {

    protected AppCompatActivity thisAppCompatActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity can be null, which onResume treats as a reason to dismiss; a host that is
        // not an AppCompatActivity fails this cast.
        thisAppCompatActivity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (thisAppCompatActivity == null || thisAppCompatActivity.isFinishing())
            dismiss();
    }

    protected BottomSheetDialog bottomSheetDialog;
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        bottomSheetDialog = (BottomSheetDialog) dialog;
    }

    public void show(FragmentManager manager){
        super.show(manager, getTag());
    }

    /***
     * Untuk set content view BottomSheetBehavior
     */
    protected void setContentView(Dialog dialog, View view) {
        dialog.setContentView(view);

        // The view's parent must have CoordinatorLayout layout params; if its behavior is a
        // BottomSheetBehavior, it gets bottomSheetCallback, so hiding the sheet dismisses the
        // fragment.
        View parent = (View) view.getParent();
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) (parent).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
        }
    }

    public void inputFieldAction() {}

    /***
     * BottomSheetBehavior Listener
     */
    protected BottomSheetBehavior.BottomSheetCallback bottomSheetCallback
            = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Has an effect only after setupDialog has stored the dialog, and it replaces any show
     * listener set earlier.
     */
    public void setExpandedOnShow() {
        if (bottomSheetDialog != null)
            bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    expand();
                }
            });
    }

    public void expand() {
        if (bottomSheetDialog != null) {
            // design_bottom_sheet is the support library's id for the sheet container inside
            // BottomSheetDialog; if it is not found, nothing changes.
            FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = null;
            if (bottomSheet != null) {
                behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }
}
