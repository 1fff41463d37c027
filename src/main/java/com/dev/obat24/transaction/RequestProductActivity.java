/*
 * Runs the screen where a logged-in user requests a product. The user sets a quantity, may attach
 * a prescription image from the gallery or the camera, and sends it with a shipping address as one
 * multipart request. A picked or captured image arrives in onActivityResult and is recorded by
 * processImage; a camera shot is first confirmed in a preview screen. uploadFile then writes a
 * downsampled, rotated PNG copy and starts the call that getCall builds. doOnApiCallSuccess
 * removes the temporary files and opens the success screen. The camera opens only after
 * PermissionHelper reports the permissions granted through the PermissionUtil callbacks.
 */
package com.dev.obat24.transaction;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiService;
import com.dev.obat24.api.ApiServiceGenerator;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.resep.ResepDisplayDialog;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.tools.PermissionHelper;
import com.dev.obat24.tools.PermissionUtil;
import com.dev.obat24.tools.RepeatListener;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;
import com.dev.obat24.transaction.success.SuccessRequestProductActivity;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.camera.DefaultCameraModule;
import com.esafirm.imagepicker.features.camera.OnImageReadyListener;
import com.esafirm.imagepicker.model.Image;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class RequestProductActivity extends ApiSupportedActivity implements PermissionUtil.PermissionCallbacks {

    /**
     * Intent extra keys. The product extra must hold a Product, since onCreate reads its name
     * without a null check. The address extra is a CheckoutAddress, and the new-address flag is a
     * Boolean sent to the server as text.
     */
    public static final String INDICATOR_EXTRA_REQUEST_PRODUCT = "INDICATOR_EXTRA_REQUEST_PRODUCT";
    public static final String INDICATOR_EXTRA_REQUEST_ALAMAT = "INDICATOR_EXTRA_REQUEST_ALAMAT";
    public static final String INDICATOR_EXTRA_REQUEST_ALAMAT_BARU = "INDICATOR_EXTRA_REQUEST_ALAMAT_BARU";

    /**
     * Activity request codes, routed by onActivityResult. The pick, display and camera codes have
     * distinct values so one handler can tell the results apart.
     */
    private static final int INDICATOR_INTENT_PICK_IMAGE = 4;
    private static final int INDICATOR_INTENT_DISPLAY_IMAGE = 6;
    /**
     * An indicator for the base class API helpers (setProgressDialog, initApiCall, getCall,
     * doOnApiCallSuccess), not an activity request code.
     */
    private static final int INDICATOR_CALL_SEND_REQUEST = 2;

    /**
     * Permission request codes. Code 8 comes back through onRequestPermissionsResult; code 7 comes
     * back through onActivityResult after the user returns from the system settings screen.
     */
    private final int PERMISSION_CAMERA_SETTING = 7;
    private final int PERMISSION_CAMERA = 8;

    private static final int INDICATOR_INTENT_CAMERA = 9;

    Product product;
    CheckoutAddress address;

    TextView productNameText, imageChoosenText;

    PermissionHelper permissionHelper;

    DefaultCameraModule cameraModule;

    /**
     * isPermissionPermanentDeny records which permission dialog was shown last, so its OK button
     * tells PermissionHelper which path to take. deleteImageAfterDone is true only while the
     * current image came from the camera.
     */
    boolean isPermissionPermanentDeny = false, deleteImageAfterDone = false;
    AppCompatDialog resepProcessDialog;
    String selectedImagePath, imagePathToRemove; //imagePathToRemove berisi path file original setelah gambar dikompres, sedangkan selectedImagePath menunjuk ke file hasil kompresi

    /**
     * Starts at 0, and uploadFile refuses to send 0, so the user must press plus at least once.
     */
    int qty = 0;

    /**
     * Sent to the server as the text "true" or "false".
     */
    boolean isNewAddress = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public String getTag() {
        return "RequestProductActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_product_activity);

        DebugUtils.getInstance().v("onCreate: RequestProductActivity");

        isNewAddress = getIntentExtra(INDICATOR_EXTRA_REQUEST_ALAMAT_BARU, Boolean.class);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        productNameText = (TextView) findViewById(R.id.request_product_activity_product_name);
        imageChoosenText = (TextView) findViewById(R.id.image_choosen_text);

        Toolbar toolbar = (Toolbar)findViewById(R.id.request_product_activity_toolbar);

        final TextView numberPickerText = (TextView) findViewById(R.id.request_product_activity_numberpicker_text);
        Button plusBtn = (Button) findViewById(R.id.request_product_activity_numberpicker_plus);
        Button minusBtn = (Button) findViewById(R.id.request_product_activity_numberpicker_minus);
        Button imageChooseBtn = (Button) findViewById(R.id.request_product_activity_image_chose);
        Button imageCameraBtn = (Button) findViewById(R.id.request_product_activity_image_camera);
        Button sendRequestBtn = (Button) findViewById(R.id.request_product_activity_send_request);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.request));
        }

        product = getIntent().getParcelableExtra(INDICATOR_EXTRA_REQUEST_PRODUCT);
        address = getIntent().getParcelableExtra(INDICATOR_EXTRA_REQUEST_ALAMAT);
        // Needs the product extra; without it this line throws before any view is wired.
        productNameText.setText(product.getName());

        // The three permissions are requested as one group, so the camera button waits for storage
        // access as well as camera access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissionHelper = new PermissionHelper(this, this)
                    .setRequestCodePermission(PERMISSION_CAMERA)
                    .setRequestCodeSetting(PERMISSION_CAMERA_SETTING)
                    .setPermissions(
                            new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            }
                    );
        }

        numberPickerText.setText(String.valueOf(qty));
        // The touch listener wraps a click handler so a press can raise qty repeatedly. qty stays
        // within 0 and product.getMaxQty(): with a maximum of 3, further presses at 3 do nothing.
        plusBtn.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qty < product.getMaxQty()) {
                    qty++;
                    numberPickerText.setText(String.valueOf(qty));
                }
            }
        }));
        minusBtn.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qty > 0) {
                    qty--;
                    numberPickerText.setText(String.valueOf(qty));
                }
            }
        }));

        imageChooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the flag so that a gallery file is never marked for deletion, even if the
                // previous image came from the camera.
                deleteImageAfterDone = false;
                // Single selection with folder browsing and no camera tile inside the picker; the
                // result returns under code 4.
                ImagePicker.create(act())
                        .single()
                        .returnAfterFirst(false)
                        .folderMode(true)
                        .folderTitle("Folder")
                        .imageTitle("Sentuh untuk memilih")
                        .showCamera(false)
                        .start(INDICATOR_INTENT_PICK_IMAGE);
            }
        });

        // Kept as a field because the same instance builds the camera intent in
        // onPermissionsGranted and reads the captured image back in onActivityResult.
        cameraModule = new DefaultCameraModule();
        imageCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A camera photo is created by this flow. processImage marks it for removal after a
                // successful send, or when the preview is rejected.
                // Only starts the permission flow. The camera itself opens from
                // onPermissionsGranted.
                permissionHelper.init();
            }
        });

        sendRequestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadFile();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery and camera results share one non-cancelable progress dialog; a cancelled pick or
        // capture shows nothing. Every branch of processImage dismisses the dialog.
        if (requestCode == INDICATOR_INTENT_PICK_IMAGE || requestCode == INDICATOR_INTENT_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                resepProcessDialog = new AppCompatDialog(act());
                resepProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (resepProcessDialog.getWindow() != null) resepProcessDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                resepProcessDialog.setContentView(R.layout.tools_progress);
                resepProcessDialog.setCancelable(false);
                TextView text = (TextView) resepProcessDialog.findViewById(R.id.tools_progress_text);
                if (text != null) text.setText(getString(R.string.resep_processing_text));
                resepProcessDialog.show();
                if (requestCode == INDICATOR_INTENT_PICK_IMAGE){
                    List<Image> temp = ImagePicker.getImages(data);
                    processImage(temp, false);
                } else {
                    // The camera result is turned into a list of Image objects through a listener.
                    // processImage posts its view change with runOnUiThread, so it works whichever
                    // thread delivers the list.
                    cameraModule.getImage(act(), data, new OnImageReadyListener() {
                        @Override
                        public void onImageReady(List<Image> list) {
                            processImage(list, true);
                        }
                    });
                }
            }
        } else if (requestCode == INDICATOR_INTENT_DISPLAY_IMAGE){
            // Any result other than OK from the preview means the camera shot was rejected.
            // deleteImageAfterDone is true here, so the file is removed, and the progress dialog
            // is closed.
            if (resultCode != Activity.RESULT_OK) {
                deleteResepImage();

                if (resepProcessDialog != null && resepProcessDialog.isShowing())
                    resepProcessDialog.dismiss();

            }
        } else if (requestCode == PERMISSION_CAMERA_SETTING) {
            // Runs when the user comes back from the settings screen opened from the
            // permanent-deny dialog, so PermissionHelper can check the permissions again.
            permissionHelper.fromSetting();
        }
    }

    /**
     * Only the first image in the list is used. A gallery image is accepted at once. A camera
     * image is opened in ResepDisplayDialog for confirmation, and its answer returns under code 6.
     * A null or empty list shows an error and leaves the earlier selection in place.
     */
    public void processImage(List<Image> images, boolean isCamera){
        DebugUtils.getInstance().v(getTag(), "processImage: ");
        if (images!=null && images.size() > 0) {
            selectedImagePath = images.get(0).getPath();
            // Only a camera shot is removed later. A new image also drops any earlier original path.
            deleteImageAfterDone = isCamera;
            imagePathToRemove = null;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageChoosenText.setVisibility(View.VISIBLE);
                }
            });

            if (isCamera){
                resepProcessDialog.dismiss();

                Intent i = new Intent(act(), ResepDisplayDialog.class);
                // Passes the file path as a string, not a bitmap, despite the key name.
                i.putExtra("INDICATOR_EXTRA_BITMAP", selectedImagePath);
                startActivityForResult(i, INDICATOR_INTENT_DISPLAY_IMAGE);
            } else {
                resepProcessDialog.dismiss();
            }
        } else {
            resepProcessDialog.dismiss();
            DebugUtils.getInstance().v(getTag(), "Image is invalid");
            new MessageHelper(this).setMessage(getString(R.string.resep_exception)).show();
        }
    }

    /**
     * Checks the quantity first; the image is optional. With an image, it decodes a reduced copy,
     * rotates it and writes it to a new file before the request is built. Without one, it sends
     * the request straight away.
     */
    private void uploadFile() {
        if (qty <= 0){
            new MessageHelper(this).setMessage("Kuantitas produk Anda masih kosong").show();
        } else {
            // Closes any processing dialog that is still open before the progress dialog for the
            // request appears.
            if (resepProcessDialog != null && resepProcessDialog.isShowing())
                resepProcessDialog.dismiss();

            try {

                if (selectedImagePath != null){
                    setProgressDialog(INDICATOR_CALL_SEND_REQUEST, getString(R.string.resep_loading_request));
                    // kompres gambar
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // First pass: reads only the image dimensions, without allocating pixels, so
                    // the sample size can be computed from them.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(selectedImagePath, options);

                    // Second pass: decodes with that sample size. Per BitmapFactory, a sample size
                    // of 4 turns a 4000×3000 photo into about 1000×750 pixels.
                    options.inSampleSize = AppUtils.getInstance().calculateInSampleSize(options, AppUtils.RESEP_RESOLUTION, AppUtils.RESEP_RESOLUTION);
                    options.inJustDecodeBounds = false;
                    Bitmap bmp = BitmapFactory.decodeFile(selectedImagePath, options);

                    // Gets the original path along with the bitmap; the rotated bitmap, not bmp,
                    // is the one written out.
                    Bitmap temp = AppUtils.getInstance().rotateImage(bmp, selectedImagePath);
                    FileOutputStream out = null;

                    try {
                        // If no output file can be created, the original image is uploaded
                        // unchanged and the paths are not swapped.
                        File pictureFile = AppUtils.getInstance().getOutputMediaFile(getApplicationContext());
                        if (pictureFile == null){
                            DebugUtils.getInstance().v(getTag(), "uploadFile: picture file path failed");
                        } else {
                            out = new FileOutputStream(pictureFile);
                            // PNG is lossless, so Android ignores the quality value of 100 here.
                            temp.compress(Bitmap.CompressFormat.PNG, 100, out);

                            // After a successful write, the original path moves to
                            // imagePathToRemove and selectedImagePath points to the new PNG.
                            // deleteResepImage relies on this pairing to know which files to
                            // delete.
                            imagePathToRemove = selectedImagePath;
                            selectedImagePath = pictureFile.getAbsolutePath();

                            DebugUtils.getInstance().v(getTag(), "uploadFile: " + selectedImagePath);
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null){
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Frees the rotated bitmap's pixels once the file is written or the write has
                    // failed.
                    temp.recycle();

                    // getCall below builds the request for this indicator, reading
                    // selectedImagePath as it stands after the swap.
                    initApiCall(INDICATOR_CALL_SEND_REQUEST);
                } else {
                    setProgressDialog(INDICATOR_CALL_SEND_REQUEST, getString(R.string.resep_loading_request));
                    initApiCall(INDICATOR_CALL_SEND_REQUEST);
                }

            } catch (Exception e) {
                new MessageHelper(this).setMessage(getString(R.string.resep_exception)).show();
                DebugUtils.getInstance().e(getTag(), "uploadFile exception: " + e.getMessage());
            }
        }
    }

    /**
     * Builds the multipart request from the current fields. Each text value becomes a text/plain
     * part. The image and its file name are added only when a path is set, and the zip code only
     * when the address has one.
     */
    @Override
    protected Call<JsonObject> getCall(int indicator) {

        Call<JsonObject> kCall;

        if (indicator == INDICATOR_CALL_SEND_REQUEST){
            Account account = getDbHelper().getLoggedinAccount();
            if (account!=null){
                RequestBody body = null;
                RequestBody imageName = null;
                if(selectedImagePath!=null) {
                    // The file name is the last path segment: "/storage/x/IMG_1.png" gives
                    // "IMG_1.png". It falls back to "resep.png" if the split yields no segments.
                    String[] urls = selectedImagePath.split(Pattern.quote("/"));
                    String fileName = "resep.png";
                    if(urls.length > 0) {
                        fileName = urls[urls.length - 1];
                    }
                    File file = new File(selectedImagePath);
                    body = RequestBody.create(MediaType.parse("image/*"), file);
                    imageName = RequestBody.create(MediaType.parse("text/plain"), fileName.trim());
                }

                RequestBody source = RequestBody.create(MediaType.parse("text/plain"), getString(R.string.source_android));

                // Numbers and booleans become decimal or "true"/"false" text by string
                // concatenation.
                RequestBody productId = RequestBody.create(MediaType.parse("text/plain"), product.getID() + "");
                RequestBody qtyBody = RequestBody.create(MediaType.parse("text/plain"), qty + "");

                RequestBody zipCode = null;
                if (address != null && address.getZipCode() != null){
                    zipCode = RequestBody.create(MediaType.parse("text/plain"), address.getZipCode().trim());
                }

                // The arguments are positional and must match the parameter order of
                // ApiService.requestProduct. Every address getter except the zip code is used
                // without a null check, so this call needs a CheckoutAddress with those fields
                // set.
                kCall = ApiServiceGenerator.createService(act(), ApiService.class, true).requestProduct(
                        RequestBody.create(MediaType.parse("text/plain"), account.getID() + ""),
                        RequestBody.create(MediaType.parse("text/plain"), isNewAddress + ""),
                        source, imageName, productId, qtyBody,
                        RequestBody.create(MediaType.parse("text/plain"), AppUtils.getInstance().getVersionNow(this) + ""),
                        RequestBody.create(MediaType.parse("text/plain"), address.getPrefix().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getNameOnly().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getLastName().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getMobilePhone().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getAddressNote().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getCountryId().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getProvinceId().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getCityId().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getDistrictId().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getVillage().trim()),
                        zipCode,
                        RequestBody.create(MediaType.parse("text/plain"), address.getLatitude() + ""),
                        RequestBody.create(MediaType.parse("text/plain"), address.getLongitude() + ""),
                        body
                );
            } else {
                DebugUtils.getInstance().v(getTag(), "getCall: account null. Seharusnya ngga mungkin sampe sini");
                // Without a logged-in account, the base class supplies the call.
                kCall = super.getCall(indicator);
            }
        } else {
            kCall = super.getCall(indicator);
        }

        return kCall;
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        // Deletes the temporary image files before leaving the screen. With a non-empty
        // order_code, it opens the success screen on a cleared top of the task. Otherwise it
        // simply closes.
        if (indicator == INDICATOR_CALL_SEND_REQUEST){

            deleteResepImage();

            String orderCode = "";

            // Reads the response body without a null check and only uses order_code if the key is
            // present.
            if (response.body().has("order_code"))
                orderCode = response.body().get("order_code").getAsString();

            if (!orderCode.equals("")) {
                Intent i = new Intent(act(), SuccessRequestProductActivity.class);
                i.putExtra("EXTRA_ORDER_CODE", orderCode);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } else {
                finish();
            }
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * For the camera flow it deletes both the compressed copy and the original, then asks the
     * media scanner to rescan each deleted path so the gallery drops the entry. For a gallery
     * image only the compressed copy is deleted.
     */
    private void deleteResepImage(){
        if (deleteImageAfterDone){
            List<String> pathes = new ArrayList<>();
            // Both paths are collected so that the compressed copy and the original camera shot go
            // in one pass. Empty or null paths are skipped.
            if (selectedImagePath != null && !selectedImagePath.isEmpty())
                pathes.add(selectedImagePath);

            if (imagePathToRemove!= null && !imagePathToRemove.isEmpty())
                pathes.add(imagePathToRemove);

            for (String path : pathes){
                final File file = new File(path);
                if (file.exists()) {
                    if (file.delete()){
                        DebugUtils.getInstance().v("Resep file Deleted: " + path);

                        // Tells the media scanner that the path changed, so the gallery drops the
                        // deleted file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));

                    } else {
                        DebugUtils.getInstance().v("Resep file not Deleted: " + path);
                    }
                }
            }
        } else if (imagePathToRemove != null && selectedImagePath != null) {
            // The gallery original is kept; selectedImagePath is the compressed copy here.
            if (!new File(selectedImagePath).delete())
                DebugUtils.getInstance().v("Resep file not Deleted: " + selectedImagePath);
        }
    }

    @Override
    public void onShowPermissionRationale() {

        isPermissionPermanentDeny = false;

        AlertDialog alertDialog = new AlertDialog.Builder(act())
                .setMessage(getString(R.string.camera_rationale))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (permissionHelper != null)
                            permissionHelper.onRationaleOk(isPermissionPermanentDeny);

                    }
                })
                .setNegativeButton(R.string.no, null).create();

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    @Override
    public void onShowPermissionPermanentDeny() {

        isPermissionPermanentDeny = true;

        AlertDialog alertDialog = new AlertDialog.Builder(act())
                .setMessage(getString(R.string.camera_rationale))
                .setPositiveButton(R.string.open_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (permissionHelper != null)
                            permissionHelper.onRationaleOk(isPermissionPermanentDeny);
                    }
                })
                .setNegativeButton(R.string.no, null).create();

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_CAMERA){
            // PermissionHelper interprets the results and reports them through
            // onPermissionsGranted or onPermissionsDenied.
            permissionHelper.onRequestPermissionsResult(grantResults);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        if (requestCode == PERMISSION_CAMERA) {

            // Starts the camera only while the activity is still live and a camera intent can be
            // built; otherwise nothing happens. The captured image returns under code 9.
            if (!isFinishing() &&
                    act() != null && !act().isFinishing() &&
                    cameraModule != null && cameraModule.getCameraIntent(act()) != null){
                startActivityForResult(cameraModule.getCameraIntent(act()), INDICATOR_INTENT_CAMERA);
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == PERMISSION_CAMERA) {
            // Hands a denial back to PermissionHelper so it can decide which dialog to show.
            permissionHelper.denied();
        }
    }
}
