/*
 * Stand-in for the image picker library's
 * com.esafirm.imagepicker.features.camera.DefaultCameraModule: takes a photo with the device's
 * camera app into a new file of this app, and hands that file back as an Image.
 */
package com.esafirm.imagepicker.features.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.esafirm.imagepicker.helper.ImagePickerFileProvider;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DefaultCameraModule {

    /**
     * The file of the last camera intent made, until getImage has handed it back.
     */
    private String currentImagePath;

    /**
     * Makes a new file (in ImagePickerFileProvider's folder, named after the current time) and
     * the capture intent that lets the camera app write the photo into it. Each call makes a new
     * file, and the last one made is the one getImage hands back.
     *
     * @return the intent to start for a result, or null when no camera app can take it
     */
    public Intent getCameraIntent(Context context) {
        File directory = ImagePickerFileProvider.getDirectory(context);
        directory.mkdirs();
        File file = new File(directory, "IMG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
        Uri uri = ImagePickerFileProvider.getUriForFile(context, file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> cameraApps = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (cameraApps.isEmpty()) {
            return null;
        }
        // The flags above reach the camera app only on newer systems; an explicit grant works on
        // all.
        for (ResolveInfo cameraApp : cameraApps) {
            context.grantUriPermission(cameraApp.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        currentImagePath = file.getAbsolutePath();
        return intent;
    }

    /**
     * Hands back the file of the last camera intent, once the camera app has written a photo
     * into it; otherwise the list is empty. The result intent is not needed: the photo is in the
     * file.
     */
    public void getImage(Context context, Intent data, OnImageReadyListener imageReadyListener) {
        List<Image> images = new ArrayList<>();
        if (currentImagePath != null) {
            File file = new File(currentImagePath);
            if (file.length() > 0) {
                images.add(new Image(file.getAbsolutePath()));
            }
            currentImagePath = null;
        }
        imageReadyListener.onImageReady(images);
    }
}
