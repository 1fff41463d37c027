/*
 * Shows the member card: the name, the member number grouped in fours, and a CODE_128 barcode and
 * a QR code of that number, or a not-ready layout when the feature is off. memberNo, name and
 * isFeatureAvailable are package fields read by updateLayout. updateLayout draws only once the
 * fragment is both attached and has found its views, so it is called from both onCreateView and
 * onAttach. With a member number it starts two BitmapWorkerTasks, each drawing its code off the
 * main thread, storing the bitmap on the fragment and setting it on its ImageView. Tapping a code
 * opens K24KlikPointCardBottomSheet with the stored bitmap. setActivity must be called before the
 * view is created, since the tap handlers and the name lookup use activity.
 */
package com.dev.obat24.k24klikpoint.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.tools.LayoutUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class K24KlikPointCardFragment extends BaseFragment {

    /**
     * First task parameter, which picks the code type; any value other than TAG_BARCODE draws a QR
     * code.
     */
    private static final String TAG_BARCODE = "TAG_BARCODE";
    private static final String TAG_QR = "TAG_QR";

    K24KlikPointHomeActivity activity;
    K24KlikPointCardFragment thisFragment;

    View layoutMain;
    View layoutNotReady;

    TextView textViewId;
    TextView textViewName;

    View layoutBarcode;
    ImageView imageViewBarcode;
    View layoutQr;
    ImageView imageViewQr;

    /**
     * Filled by the worker tasks. Until a task finishes, a tap passes null and the bottom sheet
     * opens without an image.
     */
    Bitmap bitmapBarcode;
    Bitmap bitmapQr;

    /**
     * Set at the end of onCreateView so updateLayout does not touch views that have not been found
     * yet.
     */
    Boolean isCreated = false;

    /**
     * Starts false, so the not-ready layout shows until this is set and updateLayout is called.
     */
    Boolean isFeatureAvailable = false;

    String memberNo;
    String name;

    public K24KlikPointCardFragment setActivity(K24KlikPointHomeActivity activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.k24klikpoint_card_fragment, container, false);

        layoutMain = view.findViewById(R.id.layout_main);

        layoutNotReady = view.findViewById(R.id.layout_not_ready);

        textViewId = view.findViewById(R.id.k24klikpoint_card_fragment_text_id);
        textViewName = view.findViewById(R.id.k24klikpoint_card_fragment_text_name);

        layoutBarcode = view.findViewById(R.id.k24klikpoint_card_fragment_layout_barcode);
        imageViewBarcode = view.findViewById(R.id.k24klikpoint_card_fragment_image_barcode);

        layoutQr = view.findViewById(R.id.k24klikpoint_card_fragment_layout_qr);
        imageViewQr = view.findViewById(R.id.k24klikpoint_card_fragment_image_qr);

        // Kept so the anonymous click listeners can hand the fragment to the bottom sheet.
        thisFragment = this;

        imageViewBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                K24KlikPointCardBottomSheet bottomSheet = new K24KlikPointCardBottomSheet();
                bottomSheet.setParent(thisFragment);
                bottomSheet.setBitmap(bitmapBarcode);
                bottomSheet.show(activity.getSupportFragmentManager(), bottomSheet.getTag());
            }
        });

        imageViewQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                K24KlikPointCardBottomSheet bottomSheet = new K24KlikPointCardBottomSheet();
                bottomSheet.setParent(thisFragment);
                bottomSheet.setBitmap(bitmapQr);
                bottomSheet.show(activity.getSupportFragmentManager(), bottomSheet.getTag());
            }
        });

        // The name comes from the logged-in account only when nothing has set it yet and the
        // activity is known.
        if( name == null && activity != null ) {
            Account account = activity.getDbHelper().getLoggedinAccount();
            if(account != null) {
                name = account.getFullName();
            }
        }

        isCreated = true;
        updateLayout();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        updateLayout();
    }

    public void updateLayout() {
        // isAdded keeps drawing off a detached fragment, and isCreated keeps it off views not yet
        // found. onAttach can run before onCreateView, and then this call does nothing.
        if(isAdded() && isCreated) {
            if(!isFeatureAvailable) {
                LayoutUtils.getInstance().setVisibility(layoutMain, false);
                LayoutUtils.getInstance().setVisibility(layoutNotReady, true);
            } else {
                LayoutUtils.getInstance().setVisibility(layoutMain, true);
                LayoutUtils.getInstance().setVisibility(layoutNotReady, false);

                // name
                if(name != null) {
                    LayoutUtils.getInstance().setText(textViewName, "Nama: "+name);
                    LayoutUtils.getInstance().setVisibility(textViewName, true);
                } else {
                    LayoutUtils.getInstance().setVisibility(textViewName, false);
                }

                // id
                if(memberNo != null) {
                    StringBuilder memberNoBuild = new StringBuilder();
                    // Splits the number into groups of four, so "1234567890" becomes "1234 5678
                    // 90". A space goes before every group but the first, and the last group takes
                    // whatever is left.
                    for (int i = 0; i < memberNo.length(); i += 4) {
                        if (memberNoBuild.length() != 0)
                            memberNoBuild.append(" ");
                        memberNoBuild.append(memberNo, i, Math.min(i + 4, memberNo.length()));
                    }
                    LayoutUtils.getInstance().setText(textViewId, "ID: "+memberNoBuild.toString());
                    LayoutUtils.getInstance().setVisibility(textViewId, true);

                    // Each call starts new tasks, so every update with a member number redraws
                    // both codes.
                    new K24KlikPointCardFragment.BitmapWorkerTask(this, imageViewBarcode).execute(TAG_BARCODE, memberNo);
                    new K24KlikPointCardFragment.BitmapWorkerTask(this, imageViewQr).execute(TAG_QR, memberNo);
                    LayoutUtils.getInstance().setVisibility(layoutBarcode, true);
                    LayoutUtils.getInstance().setVisibility(layoutQr, true);
                } else {
                    LayoutUtils.getInstance().setText(textViewId, "ID: -");
                    LayoutUtils.getInstance().setVisibility(textViewId, true);

                    LayoutUtils.getInstance().setVisibility(layoutBarcode, false);
                    LayoutUtils.getInstance().setVisibility(layoutQr, false);
                }
            }
        }
    }

    /**
     * Holds the fragment and the image view weakly so a running task does not keep them alive
     * after the screen is gone. The parameters are the code type tag, then the text to encode.
     */
    public static class BitmapWorkerTask extends AsyncTask<String,Void, Bitmap> {

        private final WeakReference<K24KlikPointCardFragment> cardFragmentWeakReference;
        private final WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(K24KlikPointCardFragment fragment, ImageView imageView) {
            cardFragmentWeakReference = new WeakReference<>(fragment);
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            BarcodeFormat barcodeFormat;
            int height;
            Map<EncodeHintType, ErrorCorrectionLevel> hintMap = null;
            // A CODE_128 barcode is encoded 500 wide and 1 high, because one row of modules is
            // enough. A QR code is encoded 500 by 500 with error correction level H.
            if(params[0].equals(TAG_BARCODE)) {
                barcodeFormat = BarcodeFormat.CODE_128;
                height = 1;
            } else {
                barcodeFormat = BarcodeFormat.QR_CODE;
                height = 500;

                hintMap = new HashMap<>();
                //L, M, Q, H
                hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);      // H = 30% damage
            }

            MultiFormatWriter qrgEncoder = new MultiFormatWriter();
            BitMatrix bitMatrix;
            try {
                bitMatrix = qrgEncoder.encode(params[1], barcodeFormat, 500, height, hintMap);
            } catch (IllegalArgumentException | WriterException e) {
                e.printStackTrace();
                // An encoding failure gives a null bitmap, which onPostExecute ignores, so the
                // image view keeps what it had.
                return null;
            }
            int bitMatrixWidth = bitMatrix.getWidth();
            int bitMatrixHeight = bitMatrix.getHeight();

            Bitmap bitmap;
            if(barcodeFormat == BarcodeFormat.CODE_128)
            {
                // The barcode is stretched to 100 pixels high: each column x is painted all black
                // or all white from the single row's module at x.
                bitmap = Bitmap.createBitmap(bitMatrixWidth, 100, Bitmap.Config.ARGB_8888);
                for (int x = 0; x < bitMatrixWidth; x++) {
                    int[] pixels = new int[bitMatrixWidth];
                    Arrays.fill(pixels, bitMatrix.get(x, 0)?Color.BLACK:Color.WHITE);
                    bitmap.setPixels(pixels, 0, 1, x, 0, 1, 100);

                }
            } else {
                // QR pixels are filled row by row into one array at index y times width plus x,
                // then written in a single setPixels call.
                int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
                for (int y = 0; y < bitMatrixHeight; y++) {
                    int offset = y * bitMatrixWidth;
                    for (int x = 0; x < bitMatrixWidth; x++) {
                        pixels[offset + x] = bitMatrix.get(x, y)?Color.BLACK:Color.WHITE;
                    }
                }
                bitmap = Bitmap.createBitmap(bitMatrixWidth,bitMatrixHeight, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
            }

            // Stores the bitmap on the fragment, if it still exists, so the tap handlers can pass
            // it to the bottom sheet.
            K24KlikPointCardFragment fragment = cardFragmentWeakReference.get();
            if(fragment != null) {
                if(params[0].equals(TAG_BARCODE)) {
                    fragment.bitmapBarcode = bitmap;
                } else {
                    fragment.bitmapQr = bitmap;
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread and is skipped when the view was collected or encoding
            // failed.
            ImageView imageView = imageViewReference.get();
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
