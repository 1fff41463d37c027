package com.dev.obat24.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dev.obat24.R;

/**
 * A message dialog built in steps: title, message, an OK button and an optional cancel button.
 * Without an OK button of its own the dialog gets a plain "OK" that closes it. Both buttons close
 * the dialog after their listener has run.
 */
public class MessageHelper {
    private Context context;
    private String title;
    private CharSequence message;
    private String okButtonText;
    private DialogInterface.OnClickListener okButtonListener;
    private String cancelButtonText;
    private DialogInterface.OnClickListener cancelButtonListener;
    private boolean cancelable = true;
    private boolean dismissable = true;
    private AlertDialog dialog;

    public MessageHelper(Context context) {
        this.context = context;
    }

    public MessageHelper setTitle(String title) {
        this.title = title;
        return this;
    }

    public MessageHelper setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public MessageHelper setOkButton(String text, DialogInterface.OnClickListener listener) {
        this.okButtonText = text;
        this.okButtonListener = listener;
        return this;
    }

    public MessageHelper setCancelButton(String text) {
        return setCancelButton(text, null);
    }

    public MessageHelper setCancelButton(String text, DialogInterface.OnClickListener listener) {
        this.cancelButtonText = text;
        this.cancelButtonListener = listener;
        return this;
    }

    /**
     * False: the back key does not close the dialog, only its buttons do.
     */
    public MessageHelper setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * False: neither the back key nor a touch outside closes the dialog, only its buttons do.
     */
    public MessageHelper setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
        return this;
    }

    /**
     * Shows nothing when the context is an activity that is already finishing.
     */
    public void show() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable && dismissable)
                .setPositiveButton(okButtonText != null ? okButtonText : context.getString(R.string.ok), okButtonListener);
        if (title != null) {
            builder.setTitle(title);
        }
        if (cancelButtonText != null) {
            builder.setNegativeButton(cancelButtonText, cancelButtonListener);
        }

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable && dismissable);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
