package com.dev.obat24.tools;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands a text to the apps that can send it, through the system's chooser.
 */
public class IntentUtils {
    private static IntentUtils intentUtils;

    public void share(Activity activity, String text) {
        activity.startActivity(Intent.createChooser(shareIntent(text), "Bagikan"));
    }

    /**
     * The activity's onActivityResult gets requestCode once the user is back from sharing.
     */
    public void share(Activity activity, String text, int requestCode) {
        activity.startActivityForResult(Intent.createChooser(shareIntent(text), "Bagikan"), requestCode);
    }

    private Intent shareIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    public static IntentUtils getInstance() {
        if (intentUtils == null) {
            intentUtils = new IntentUtils();
        }

        return intentUtils;
    }
}
