/*
 * Shows a camera capture for confirmation before it is uploaded. The path arrives as a string
 * extra and is decoded at a fixed sample size, then rotated. The OK or cancel button sets the
 * result that ResepActivity reads under INDICATOR_INTENT_DISPLAY_IMAGE.
 */
package com.dev.obat24.resep;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseDialog;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;

public class ResepDisplayDialog extends BaseDialog {
    /**
     * Despite its name, this extra carries a file path, not a bitmap.
     */
    public static final String INDICATOR_EXTRA_BITMAP = "INDICATOR_EXTRA_BITMAP";

    Bitmap bitmap;

    @Override
    public String getTag() {
        return "ResepDisplayDialog";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resep_display_dialog);

        ImageView img = (ImageView) findViewById(R.id.resep_display_image);
        Button ok = (Button) findViewById(R.id.resep_display_ok);
        Button cancel = (Button) findViewById(R.id.resep_display_cancel);

        try {
            DebugUtils.getInstance().v("onCreate: ResepDisplayDialog");

            // Without the extra the dialog closes at once. The caller then gets the default
            // cancelled result and deletes the capture, as it does for the cancel button.
            if (!getIntent().hasExtra(INDICATOR_EXTRA_BITMAP)) {
                DebugUtils.getInstance().v(getTag(), "onCreate: bitmap is not presented");
                finish();
                return;
            }
            String selectedImagePath = getIntent().getStringExtra(INDICATOR_EXTRA_BITMAP);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Fixed downsampling for the preview only; ResepActivity.uploadFile sizes the upload
            // copy separately.
            options.inSampleSize = AppUtils.RESEP_SAMPLE_SIZE;

            bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
            bitmap = AppUtils.getInstance().rotateImage(bitmap, selectedImagePath);

            img.setImageBitmap(bitmap);
        } catch (Exception ex) {
            DebugUtils.getInstance().v(getTag(), "onCreate exception: " + ex.getMessage());
            finish();
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the incoming intent, so the path extra travels back, although the caller
                // uses its own field.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
