/*
 * Shows a code image in a bottom sheet and raises screen brightness while the sheet is open. The
 * caller sets the bitmap before show, because setupDialog reads it once when the dialog is built.
 * setupDialog saves the current brightness mode and level, forces manual mode at a fixed level,
 * and onDismiss writes the saved values back. Both only touch system settings below Android M or
 * when the app may write settings. Swiping the sheet to hidden dismisses it, which runs the same
 * restore.
 */
package com.dev.obat24.k24klikpoint.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseBottomSheet;

public class K24KlikPointCardBottomSheet extends BaseBottomSheet {

    protected AppCompatActivity thisAppCompatActivity;
    K24KlikPointCardFragment parent;

    Bitmap bitmap;
    /**
     * Saved system values stay null when they were not read, so onDismiss restores only what was
     * actually saved.
     */
    Integer brightnessDefault;
    Integer brightnessModeDefault;
    ContentResolver contentResolver;
    Window window;

    public void setParent(K24KlikPointCardFragment parent) {
        this.parent = parent;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for setupDialog, which needs the host's content resolver and window.
        thisAppCompatActivity = (AppCompatActivity) getActivity();
    }

    @Override
    protected void setContentView(final Dialog dialog, final View contentView) {
        dialog.setContentView(contentView);
        // The cast assumes the content's parent sits in a CoordinatorLayout. The behavior check
        // lets a sheet without BottomSheetBehavior still show, only without the callback and peek
        // height.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if( behavior != null && behavior instanceof BottomSheetBehavior ) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
            ((BottomSheetBehavior) behavior).setPeekHeight(1000);
        }
    }

    protected BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Without this, a sheet dragged fully down would be hidden while the dialog, and the
            // raised brightness, stayed.
            if( newState == BottomSheetBehavior.STATE_HIDDEN ) {
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        final View contentView = View.inflate(getContext(), R.layout.k24klikpoint_card_bottomsheet, null);
        setContentView(dialog, contentView);

        ImageView imageView = contentView.findViewById(R.id.k24klikpoint_card_bottomsheet_imageview_main);

        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        contentResolver = thisAppCompatActivity.getContentResolver();
        window = thisAppCompatActivity.getWindow();

        // From Android M on, writing system settings needs the write-settings permission; without
        // it brightness is left untouched. When allowed, the system level is set to 225 of 255 and
        // the window to 225/255, about 0.88.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getContext())) {
            //Remember the current brightness mode
            brightnessModeDefault = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            //Switch to manual brightness mode
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            //Remember the current system brightness
            try {
                // If the level cannot be read, brightnessDefault stays null and the level is not
                // restored at dismiss, though the mode still is.
                brightnessDefault = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            //Set the system brightness
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 225);
            //Get the current window attributes
            WindowManager.LayoutParams layoutpars = window.getAttributes();
            //Set the brightness of this window
            layoutpars.screenBrightness = 225 / (float)255;
            //Apply attribute changes to this window
            window.setAttributes(layoutpars);
        }

        setExpandedOnShow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the host activity is gone or finishing when the sheet resumes, the sheet closes
        // instead of staying over it.
        if( thisAppCompatActivity == null || thisAppCompatActivity.isFinishing()) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The permission is checked again here because settings writes need it at the moment they
        // run. Clearing the window override hands the window back to the system level that was
        // just restored.
        if (brightnessDefault != null) {
            //Restore the previous system brightness
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getContext())) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS,
                        brightnessDefault);
                //Get the current window attributes
                WindowManager.LayoutParams layoutPars = window.getAttributes();
                //Clear the brightness override of this window
                layoutPars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                //Apply attribute changes to this window
                window.setAttributes(layoutPars);
            }
        }
        // The mode is restored separately, so it comes back even when the level could not be read.
        if (brightnessModeDefault != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getContext()))) {
            //Restore the previous brightness mode
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessModeDefault);
        }
        super.onDismiss(dialog);
    }
}
