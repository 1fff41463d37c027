/*
 * Stand-in for the image picker library's com.esafirm.imagepicker.features.ImagePicker: picks
 * images from the gallery through the system's own picker (ACTION_GET_CONTENT for images, shown
 * in a chooser titled with imageTitle), and turns its result into Images with file paths.
 * The library's own gallery screen is not rebuilt, so its screen options (folder mode and
 * title, camera tile, return after first) have nothing to act on here.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    private static final String TAG = "ImagePicker";
    private static final String DIRECTORY = "imagepicker";

    /**
     * Kept from the last create() call for getImages, which gets no context.
     */
    private static Context applicationContext;

    private final Activity activity;
    private boolean single;
    private String imageTitle;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        applicationContext = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    /**
     * One image is picked; without this call several may be.
     */
    public ImagePicker single() {
        single = true;
        return this;
    }

    /**
     * The system picker returns as soon as the pick is made in any case.
     */
    public ImagePicker returnAfterFirst(boolean returnAfterFirst) {
        return this;
    }

    /**
     * The system picker browses folders in its own way.
     */
    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    /**
     * See folderMode: the system picker has its own folder titles.
     */
    public ImagePicker folderTitle(String folderTitle) {
        return this;
    }

    public ImagePicker imageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
        return this;
    }

    /**
     * The system picker shows no camera tile; the app takes photos with DefaultCameraModule.
     */
    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    /**
     * Opens the picker; its result comes to the activity's onActivityResult with the request
     * code, for getImages.
     */
    public void start(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (!single && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.startActivityForResult(Intent.createChooser(intent, imageTitle), requestCode);
    }

    /**
     * The images of a picker result. A file:// image keeps its path; a content:// image is
     * copied into a new file in the app's cache folder ("imagepicker"), whose path it gets. An
     * image that cannot be read is left out.
     */
    public static List<Image> getImages(Intent data) {
        List<Image> images = new ArrayList<>();
        if (data == null) {
            return images;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? data.getClipData() : null;
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                images.add(new Image(uri.getPath()));
                continue;
            }
            try {
                images.add(new Image(copyToCache(uri, i).getAbsolutePath()));
            } catch (IOException e) {
                Log.w(TAG, "cannot read " + uri, e);
            }
        }
        return images;
    }

    private static File copyToCache(Uri uri, int index) throws IOException {
        ContentResolver resolver = applicationContext.getContentResolver();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File directory = new File(applicationContext.getCacheDir(), DIRECTORY);
        directory.mkdirs();
        File file = new File(directory, "IMG_" + System.currentTimeMillis() + "_" + index + "."
                + (extension != null ? extension : "jpg"));
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("no content");
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }
}
