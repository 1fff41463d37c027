/*
 * Lets a signed-in user upload a photo of a prescription together with a delivery address. A
 * gallery pick or a camera capture comes back through onActivityResult and goes to processImage. A
 * camera capture is then previewed in ResepDisplayDialog. Next come checkLoginBeforeUpload, an
 * optional login and the address screen, whose result triggers uploadFile. uploadFile shrinks and
 * rotates the image into a new file and starts the call that getCall builds as a multipart
 * request, and doOnApiCallSuccess tracks the upload, deletes temporary files and opens
 * ResepResultActivity. The fields selectedImagePath, imagePathToRemove, address and
 * deleteImageAfterDone carry state between these separate activity results, so the steps depend on
 * running in this order.
 */
package com.dev.obat24.resep;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.api.ApiService;
import com.dev.obat24.api.ApiServiceGenerator;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.tools.PermissionHelper;
import com.dev.obat24.tools.PermissionUtil;
import com.dev.obat24.tools.ResepHelper;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.camera.DefaultCameraModule;
import com.esafirm.imagepicker.features.camera.OnImageReadyListener;
import com.esafirm.imagepicker.model.Image;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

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

public class ResepActivity extends ApiSupportedActivity implements PermissionUtil.PermissionCallbacks {
    /**
     * Result extra key under which the address screen returns the chosen CheckoutAddress;
     * onActivityResult reads it for INDICATOR_INTENT_RESEP_ALAMAT.
     */
    public static final String INDICATOR_EXTRA_RESEP_ALAMAT = "INDICATOR_EXTRA_RESEP_ALAMAT";

    /**
     * Request codes for the camera permission flow. The settings code is handled in
     * onActivityResult, so it has to differ from every INDICATOR_INTENT_* code checked there.
     */
    private final int PERMISSION_CAMERA_SETTING = 7;
    private final int PERMISSION_CAMERA = 8;

    private static final int INDICATOR_INTENT_PICK_IMAGE = 4;
    private static final int INDICATOR_INTENT_LOGIN = 5;
    private static final int INDICATOR_INTENT_DISPLAY_IMAGE = 6;
    /**
     * Id of the upload API call, matched in getCall and doOnApiCallSuccess; it is not an activity
     * request code.
     */
    private static final int INDICATOR_CALL_SEND_RESEP = 2;
    private static final int INDICATOR_INTENT_CAMERA = 9;
    private static final int INDICATOR_INTENT_RESEP_ALAMAT = 10;
    /**
     * Progress dialog shown from the moment an image result arrives until uploadFile starts; each
     * branch that abandons the flow dismisses it.
     */
    AppCompatDialog resepProcessDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Path of the image to upload; uploadFile replaces it with the path of the rewritten copy once
     * that copy has been written.
     */
    String selectedImagePath;
    /**
     * Original path kept after uploadFile swaps in the rewritten copy; processImage resets it to
     * null, so it stays null if the rewrite fails.
     */
    String imagePathToRemove;
    /**
     * Address returned by the address screen; getCall dereferences it, so the upload can only
     * start after it is set.
     */
    CheckoutAddress address;
    PermissionHelper permissionHelper;
    /**
     * Passed to permissionHelper.onRationaleOk to tell whether the OK came from the rationale
     * dialog (false) or the open-settings dialog (true).
     */
    boolean isPermissionPermanentDeny = false;
    /**
     * True only for camera captures. deleteResepImage removes the original file only when this is
     * set, so images picked from the gallery are never deleted.
     */
    boolean deleteImageAfterDone = false;
    /**
     * The same instance builds the camera intent in onPermissionsGranted and later turns the
     * returned data into an Image list in onActivityResult.
     */
    DefaultCameraModule cameraModule;


    @Override
    public String getTag() {
        return "ResepActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resep_activity);

        DebugUtils.getInstance().v("onCreate: ResepActivity");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.resep_activity_toolbar);
        View buttonPick = findViewById(R.id.resep_activity_image_chose);
        View buttonCamera = findViewById(R.id.resep_activity_image_camera);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.resep_title));
        }

        permissionHelper = new PermissionHelper(this, this)
                .setRequestCodePermission(PERMISSION_CAMERA)
                .setRequestCodeSetting(PERMISSION_CAMERA_SETTING)
                .setPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});

        buttonPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery picks keep their original file after the upload.
                deleteImageAfterDone = false;
                // Single selection; the result arrives in onActivityResult under
                // INDICATOR_INTENT_PICK_IMAGE.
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

        cameraModule = new DefaultCameraModule();
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera captures are removed when the flow ends; the capture itself starts only
                // after the permissions are granted, in onPermissionsGranted.
                deleteImageAfterDone = true;
                permissionHelper.init();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.getInstance().addTrackingPage(act(), "Upload Resep");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful image results start processing; a cancelled picker or camera matches
        // none of the branches and leaves no dialog open.
        if (((requestCode == INDICATOR_INTENT_PICK_IMAGE) || (requestCode == INDICATOR_INTENT_CAMERA)) && (resultCode == Activity.RESULT_OK)) {
            resepProcessDialog = new AppCompatDialog(act());
            resepProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (resepProcessDialog.getWindow() != null) {
                resepProcessDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            resepProcessDialog.setContentView(R.layout.tools_progress);
            // Not cancelable: only the branches below, processImage and uploadFile dismiss it.
            resepProcessDialog.setCancelable(false);

            TextView text = (TextView) resepProcessDialog.findViewById(R.id.tools_progress_text);
            if (text != null) {
                text.setText(getString(R.string.resep_processing_text));
            }
            resepProcessDialog.show();

            if (requestCode == INDICATOR_INTENT_PICK_IMAGE) {
                processImage(ImagePicker.getImages(data), false);
            } else {
                // The module resolves the capture through a listener; processImage then runs with
                // the preview enabled.
                cameraModule.getImage(act(), data, new OnImageReadyListener() {
                    @Override
                    public void onImageReady(List<Image> list) {
                        processImage(list, true);
                    }
                });

            }
        } else if (requestCode == INDICATOR_INTENT_DISPLAY_IMAGE) {
            // OK in the preview continues to the login check; any other result, including a back
            // press in the preview, deletes the capture and closes the progress dialog.
            if (resultCode == Activity.RESULT_OK) {
                checkLoginBeforeUpload();
            } else {
                deleteResepImage();
                if (resepProcessDialog != null && resepProcessDialog.isShowing()) {
                    resepProcessDialog.dismiss();
                }
            }
        } else if (requestCode == INDICATOR_INTENT_LOGIN) {
            // After a successful login the address screen opens directly, as
            // checkLoginBeforeUpload does for a logged-in user; a cancelled login just closes the
            // progress dialog.
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(act(), CheckoutAddressActivity.class);
                intent.putExtra("INDICATOR_EXTRA_RESEP", true);
                startActivityForResult(intent, INDICATOR_INTENT_RESEP_ALAMAT);
            } else {
                if (resepProcessDialog != null && resepProcessDialog.isShowing()) {
                    resepProcessDialog.dismiss();
                }
            }
        } else if (requestCode == INDICATOR_INTENT_RESEP_ALAMAT) {
            // The address screen returning without data, for example on back, abandons the upload.
            if (data != null) {
                address = data.getParcelableExtra(INDICATOR_EXTRA_RESEP_ALAMAT);
                uploadFile();
            } else {
                if (resepProcessDialog != null && resepProcessDialog.isShowing()) {
                    resepProcessDialog.dismiss();
                }
            }
        } else if (requestCode == PERMISSION_CAMERA_SETTING) {
            // Returning from the settings screen after a permanent denial is handed back to
            // permissionHelper.
            permissionHelper.fromSetting();
        }
    }

    /**
     * Uses the first image of the list as the upload source. With needDeleteImage set (camera) it
     * shows the preview first; otherwise it goes straight to the login check. A null or empty list
     * closes the progress dialog and shows the error message.
     */
    private void processImage(List<Image> imageList, boolean needDeleteImage) {
        DebugUtils.getInstance().v(getTag(), "processImage: ");
        if (imageList != null && imageList.size() > 0) {
            selectedImagePath = imageList.get(0).getPath();
            // Cleared so deleteResepImage never treats an original path from an earlier upload as
            // part of this one.
            imagePathToRemove = null;
            if (needDeleteImage) {

                Intent intent = new Intent(act(), ResepDisplayDialog.class);
                intent.putExtra(ResepDisplayDialog.INDICATOR_EXTRA_BITMAP, selectedImagePath);
                startActivityForResult(intent, INDICATOR_INTENT_DISPLAY_IMAGE);
            } else {
                // Posted to the main looper, so the login or address activity starts after the
                // current onActivityResult call has returned.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        checkLoginBeforeUpload();
                    }
                });
            }
        } else {
            DebugUtils.getInstance().v(getTag(), "Image is invalid");
            resepProcessDialog.dismiss();
            new MessageHelper(this)
                    .setMessage(getString(R.string.resep_exception))
                    .show();
        }
    }

    /**
     * Opens LoginActivity, asking it to return on success, when no account is stored; otherwise it
     * opens the address screen in prescription mode. Both results come back to onActivityResult.
     */
    private void checkLoginBeforeUpload() {
        DebugUtils.getInstance().v(getTag(), "checkLoginBeforeUpload: ");

        Account loginAccount = getDbHelper().getLoggedinAccount();
        if (loginAccount == null) {
            Intent intent = new Intent(act(), LoginActivity.class);
            intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
            startActivityForResult(intent, INDICATOR_INTENT_LOGIN);
        } else {
            Intent intent = new Intent(act(), CheckoutAddressActivity.class);
            intent.putExtra("INDICATOR_EXTRA_RESEP", true);
            startActivityForResult(intent, INDICATOR_INTENT_RESEP_ALAMAT);
        }
    }

    /**
     * Closes the progress dialog and writes a downscaled, rotated copy of the image. It then shows
     * the API progress dialog and starts the upload call. An exception before the call shows the
     * generic error message instead, and no call is started.
     */
    private void uploadFile() {
        if (resepProcessDialog != null && resepProcessDialog.isShowing()) {
            resepProcessDialog.dismiss();
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions, so the sample size can be computed
            // without allocating pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(selectedImagePath, options);
            // Each dimension is divided by inSampleSize; for example, a value of 4 decodes a
            // 4000x3000 photo as 1000x750.
            options.inSampleSize = AppUtils.getInstance().calculateInSampleSize(options, AppUtils.RESEP_RESOLUTION, AppUtils.RESEP_RESOLUTION);
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
            bitmap = AppUtils.getInstance().rotateImage(bitmap, selectedImagePath);

            FileOutputStream out = null;

            // Write the downscaled, rotated image to a new file; on failure the original path is uploaded
            try {
                File pictureFile = AppUtils.getInstance().getOutputMediaFile(getApplicationContext());
                if (pictureFile == null) {
                    DebugUtils.getInstance().v(getTag(), "uploadFile: picture file path failed");
                } else {
                    out = new FileOutputStream(pictureFile);
                    // PNG is lossless, so the quality value 100 has no effect; the copy is smaller
                    // only because of the downsampling.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                    // These assignments run only after compress, so imagePathToRemove is set only
                    // when the copy exists.
                    imagePathToRemove = selectedImagePath;
                    selectedImagePath = pictureFile.getAbsolutePath();

                    DebugUtils.getInstance().v(getTag(), "uploadFile: " + selectedImagePath);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Recycling frees the pixel memory before the network call; the upload reads the file,
            // not this bitmap.
            bitmap.recycle();

            setProgressDialog(INDICATOR_CALL_SEND_RESEP, getString(R.string.resep_loading_text));
            // The request itself is built in getCall under this id.
            initApiCall(INDICATOR_CALL_SEND_RESEP);
        } catch (Exception ex) {
            new MessageHelper(this)
                    .setMessage(getString(R.string.resep_exception))
                    .show();
            DebugUtils.getInstance().e(getTag(), "uploadFile exception: " + ex.getMessage());
        }
    }

    @Override
    protected Call<JsonObject> getCall(int id) {
        Call<JsonObject> call;
        if (id == INDICATOR_CALL_SEND_RESEP) {
            Account loggedinAccount = getDbHelper().getLoggedinAccount();
            if (loggedinAccount != null) {
                String filename = "resep.png";
                // The file name sent is the last path segment, so
                // /storage/emulated/0/Pictures/IMG_1.png gives IMG_1.png; a path without slashes
                // is used whole.
                String paths[] = selectedImagePath.split(Pattern.quote("/"));
                if (paths.length > 0) {
                    filename = paths[paths.length - 1];
                }

                File imageFile = new File(selectedImagePath);
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), imageFile);
                RequestBody fileName = RequestBody.create(MediaType.parse("text/plain"), filename.trim());
                RequestBody source = RequestBody.create(MediaType.parse("text/plain"), getString(R.string.source_android));

                RequestBody zipcode = null;
                // zipcode stays null when the address has none, and it is passed to the service as
                // null.
                if (address.getZipCode() != null) {
                    zipcode = RequestBody.create(MediaType.parse("text/plain"), address.getZipCode().trim());
                }

                String defaultPrefix = loggedinAccount.getPrefix().trim();
                String defaultNameOnly = loggedinAccount.getNameOnly().trim();
                String defaultLastName = loggedinAccount.getLastName().trim();
                String defaultMobilePhone = loggedinAccount.getMobilePhone().trim();

                // Each contact field prefers the address entry and falls back to the account value
                // when the address entry is empty; for example, an address with an empty last name
                // sends the account's last name.
                String prefix = !address.getPrefix().isEmpty() ? address.getPrefix().trim() : defaultPrefix;
                String nameOnly = !address.getNameOnly().isEmpty() ? address.getNameOnly().trim() : defaultNameOnly;
                String lastName = !address.getLastName().isEmpty() ? address.getLastName().trim() : defaultLastName;
                String mobilePhone = !address.getMobilePhone().isEmpty() ? address.getMobilePhone().trim() : defaultMobilePhone;

                String versionNow = AppUtils.getInstance().getVersionNow(this);

                call = ApiServiceGenerator.createService(act(), ApiService.class, true).sendResepMultipart(
                        String.valueOf(loggedinAccount.getID()),
                        source,
                        RequestBody.create(MediaType.parse("text/plain"), versionNow),
                        fileName,
                        RequestBody.create(MediaType.parse("text/plain"), prefix),
                        RequestBody.create(MediaType.parse("text/plain"), nameOnly),
                        RequestBody.create(MediaType.parse("text/plain"), lastName),
                        RequestBody.create(MediaType.parse("text/plain"), mobilePhone),
                        RequestBody.create(MediaType.parse("text/plain"), address.getAddressNote().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getCountryId().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getProvinceId().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getCityId().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getDistrictId().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), address.getVillage().trim()),
                        zipcode,
                        RequestBody.create(MediaType.parse("text/plain"), String.valueOf(address.getLatitude())),
                        RequestBody.create(MediaType.parse("text/plain"), String.valueOf(address.getLongitude())),
                        requestFile);
            } else {
                DebugUtils.getInstance().v(getTag(), "getCall: account null. Seharusnya ngga mungkin sampe sini");
                call = super.getCall(id);
            }
        } else {
            call = super.getCall(id);
        }
        return call;
    }

    @Override
    protected void doOnApiCallSuccess(int id, Response<JsonObject> response) {
        if (id == INDICATOR_CALL_SEND_RESEP) {
            String uid = "";
            Account loggedinAccount = getDbHelper().getLoggedinAccount();

            if (loggedinAccount != null) {
                // Appended to the tracking label, for example " (User Id : 42)"; it stays empty
                // when no account is found.
                uid = " (User Id : " + loggedinAccount.getID() + ")";

                // MOE
                PayloadBuilder properties = new PayloadBuilder();
                properties.putAttrString("Nama Pengirim" , loggedinAccount.getName());
                MoEHelper.getInstance(this).trackEvent("Upload Resep",properties.build());

                // google analytics
                Bundle params = new Bundle();
                params.putString("nama_pengirim", loggedinAccount.getName());
                mFirebaseAnalytics.logEvent("upload_resep", params);
            }
            // Cleanup runs before the result screen opens; this activity is not finished here.
            deleteResepImage();
            AppUtils.getInstance().addTrackingEvent(act(), "Upload Resep", "Success", uid);

            Intent intent = new Intent(act(), ResepResultActivity.class);
            // Both keys are optional; a missing key leaves its extra absent, and
            // ResepResultActivity then reads null.
            if (response.body().has("resep")) {
                intent.putExtra(ResepResultActivity.INDICATOR_EXTRA_RESEP_ID, response.body().get("resep").getAsString());
            }
            if (response.body().has("time")) {
                intent.putExtra(ResepResultActivity.INDICATOR_EXTRA_RESEP_TIME, response.body().get("time").getAsString());
            }
            startActivity(intent);
        } else {
            super.doOnApiCallSuccess(id, response);
        }
    }

    /**
     * For camera captures it deletes the uploaded path and the original capture, whichever are
     * set. It tells the media scanner about each deleted file, so gallery listings drop it. For
     * gallery picks the branch below runs only when uploadFile produced a copy.
     */
    private void deleteResepImage() {
        if (deleteImageAfterDone) {
            List<String> imagePathsToRemove = new ArrayList<>();
            if (selectedImagePath != null && !selectedImagePath.isEmpty()) {
                imagePathsToRemove.add(selectedImagePath);
            }
            if (imagePathToRemove != null && !imagePathToRemove.isEmpty()) {
                imagePathsToRemove.add(imagePathToRemove);
            }

            for(String pathToRemove: imagePathsToRemove) {
                File file = new File(pathToRemove);
                // A file that is already gone is skipped; a failed delete is only logged.
                if (file.exists()) {
                    if (file.delete()) {
                        DebugUtils.getInstance().v("Resep file Deleted: " + pathToRemove);

                        // refresh file explore
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(pathToRemove))));
                    } else {
                        DebugUtils.getInstance().v("Resep file not Deleted: " + pathToRemove);
                    }
                }
            }
        } else if (imagePathToRemove != null && selectedImagePath != null) {
            // For gallery picks only the rewritten copy from uploadFile is removed.
            new ResepHelper(this).delete(selectedImagePath);
        }
    }

    @Override
    public void onShowPermissionRationale() {
        isPermissionPermanentDeny = false;
        AlertDialog alertDialog = new AlertDialog.Builder(act())
                .setMessage(getString(R.string.camera_rationale))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (permissionHelper != null) {
                            permissionHelper.onRationaleOk(isPermissionPermanentDeny);
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    @Override
    public void onShowPermissionPermanentDeny() {
        isPermissionPermanentDeny = true;
        AlertDialog alertDialog = new AlertDialog.Builder(act())
                .setMessage(getString(R.string.camera_rationale))
                .setPositiveButton(R.string.open_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (permissionHelper != null) {
                            permissionHelper.onRationaleOk(isPermissionPermanentDeny);
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is forwarded to permissionHelper, with its grant results.
        if (requestCode == PERMISSION_CAMERA) {
            permissionHelper.onRequestPermissionsResult(grantResults);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == PERMISSION_CAMERA) {
            // The camera starts only while this activity is not finishing and the module can build
            // an intent.
            if (!isFinishing() && act() != null && !act().isFinishing() && cameraModule != null && cameraModule.getCameraIntent(act()) != null) {
                startActivityForResult(
                        cameraModule.getCameraIntent(act()),
                        INDICATOR_INTENT_CAMERA);
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == PERMISSION_CAMERA) {
            // The denial is handed to permissionHelper.
            permissionHelper.denied();
        }
    }
}
