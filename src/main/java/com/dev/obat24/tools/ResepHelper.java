/*
 * Lets a BaseActivity obtain one prescription picture, either from the gallery or from the camera
 * after runtime permissions are granted through PermissionHelper, and optionally continue to
 * checkout with it. The owning activity must forward onActivityResult, onRequestPermissionsResult
 * and the permission callbacks here, because every step resumes from one of those calls. A
 * successful pick or capture shows a non-cancelable progress dialog. Camera pictures then go
 * through ResepDisplayDialog for confirmation, and gallery pictures go straight on. nextStep
 * closes the dialog and, if toCheckout(true) was set, opens CheckoutInitActivity.
 * selectedImagePath and resepProcessDialog carry state between these callbacks, so one helper
 * instance must serve the whole flow.
 */
package com.dev.obat24.tools;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.resep.ResepDisplayDialog;
import com.dev.obat24.transaction.checkout.CheckoutInitActivity;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.camera.DefaultCameraModule;
import com.esafirm.imagepicker.features.camera.OnImageReadyListener;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResepHelper {
	/**
	 * Request codes the activity passes back through onActivityResult; they must stay distinct so
	 * that one method can route gallery, camera and preview results.
	 */
	public static Integer INDICATOR_INTENT_PICK_IMAGE = 8199;
	public static Integer INDICATOR_INTENT_CAMERA = 8198;
	public static Integer INDICATOR_INTENT_DISPLAY_IMAGE = 8197;

	/**
	 * Request codes given to PermissionHelper, one for the runtime permission request and one for
	 * returning from the system settings screen.
	 */
	public static Integer PERMISSION_CAMERA = 7199;
	public static Integer PERMISSION_CAMERA_SETTING = 7198;
	private AppCompatDialog resepProcessDialog;
	private BaseActivity activity;
	private String selectedImagePath;
	/**
	 * When false, which is the default, a finished pick only closes the progress dialog and no
	 * checkout screen is opened.
	 */
	private Boolean toCheckout = false;
	PermissionHelper permissionHelper;
	DefaultCameraModule cameraModule;
	/**
	 * Set by the two dialog methods before they show, then handed to onRationaleOk so
	 * PermissionHelper knows whether the user saw the rationale or the permanent-deny dialog.
	 */
	boolean isPermissionPermanentDeny = false;

	public ResepHelper(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Returns this so the call can be chained straight after the constructor.
	 */
	public ResepHelper toCheckout(Boolean toCheckout) {
		this.toCheckout = toCheckout;
		return this;
	}

	/**
	 * Single selection with the camera tile hidden; the chosen picture comes back to
	 * onActivityResult under INDICATOR_INTENT_PICK_IMAGE.
	 */
	public void initGallery() {
		ImagePicker.create(this.activity)
				.single()
				.returnAfterFirst(false)
				.folderMode(true)
				.folderTitle("Folder")
				.imageTitle("Sentuh untuk memilih")
				.showCamera(false)
				.start(INDICATOR_INTENT_PICK_IMAGE);
	}

	public void initCamera() {
		// Both cameraModule and permissionHelper are created here and used later by
		// onPermissionsGranted, onActivityResult and the permission callbacks, so initCamera must
		// run before any camera result arrives.
		cameraModule = new DefaultCameraModule();

		String[] permissions;
		// READ_EXTERNAL_STORAGE is requested only on Jelly Bean or later; older versions ask for
		// camera and write access only.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			permissions = new String[3];
			permissions[0] = Manifest.permission.CAMERA;
			permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			permissions[2] = Manifest.permission.READ_EXTERNAL_STORAGE;
		} else {
			permissions = new String[2];
			permissions[0] = Manifest.permission.CAMERA;
			permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}

		permissionHelper = new PermissionHelper(activity, activity)
				.setRequestCodePermission(PERMISSION_CAMERA)
				.setRequestCodeSetting(PERMISSION_CAMERA_SETTING)
				.setPermissions(permissions);
		// Starts the permission flow; once the permissions are granted, onPermissionsGranted
		// launches the camera intent.
		permissionHelper.init();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful gallery or camera results show the progress dialog; a cancelled pick or
		// capture falls through every branch and does nothing.
		if ((requestCode == INDICATOR_INTENT_PICK_IMAGE || requestCode == INDICATOR_INTENT_CAMERA)
				&& resultCode == Activity.RESULT_OK) {
			resepProcessDialog = new AppCompatDialog(activity);
			resepProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (resepProcessDialog.getWindow() != null)
				resepProcessDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			resepProcessDialog.setContentView(R.layout.tools_progress);
			// The user cannot dismiss the dialog. It is closed only in nextStep, when the display
			// dialog returns without RESULT_OK, or when no picture came back.
			resepProcessDialog.setCancelable(false);
			TextView description = (TextView) resepProcessDialog.findViewById(R.id.tools_progress_text);
			if(description != null)
				description.setText(activity.getString(R.string.resep_processing_text));
			resepProcessDialog.show();

			if (requestCode == INDICATOR_INTENT_PICK_IMAGE) {
				// Gallery pictures skip the preview (toDisplay is false) and go directly to
				// nextStep.
				processImage((ArrayList<Image>) ImagePicker.getImages(data), false);
			} else {

				// The camera module resolves the captured file and reports it through the
				// listener, and the photo is then previewed.
				cameraModule.getImage(activity, data, new OnImageReadyListener() {
					@Override
					public void onImageReady(List<Image> images) {
						processImage(images, true);
					}
				});
			}
		} else if (requestCode == INDICATOR_INTENT_DISPLAY_IMAGE) {
			// A confirmed preview continues to nextStep; any other result deletes the captured
			// file and closes the dialog, so a rejected photo leaves no file behind.
			if (resultCode == Activity.RESULT_OK) {
				nextStep();
			} else {
				delete(selectedImagePath);
				if (resepProcessDialog != null && resepProcessDialog.isShowing())
					resepProcessDialog.dismiss();
			}
		} else if (requestCode == PERMISSION_CAMERA_SETTING) {
			// After returning from the settings screen, PermissionHelper checks the permissions
			// again.
			permissionHelper.fromSetting();
		}
	}

	/**
	 * Uses only the first image. A null or empty list closes the dialog and shows the
	 * resep_exception message instead of continuing.
	 */
	private void processImage(List<Image> images, boolean toDisplay) {
		if(images != null && images.size() > 0) {
			// Kept in a field so that the preview, delete and checkout steps all use the same
			// path.
			selectedImagePath = images.get(0).getPath();
			if (toDisplay) {
				Intent intent = new Intent(activity, ResepDisplayDialog.class);
				intent.putExtra("INDICATOR_EXTRA_BITMAP", selectedImagePath);
				// The preview's answer comes back to onActivityResult as
				// INDICATOR_INTENT_DISPLAY_IMAGE.
				activity.startActivityForResult(intent, INDICATOR_INTENT_DISPLAY_IMAGE);
			} else
				nextStep();
		} else {
			DebugUtils.getInstance().v("ResepHelper :: Image is invalid");
			resepProcessDialog.dismiss();
			new MessageHelper(activity).setMessage(activity.getString(R.string.resep_exception)).show();
		}
	}

	/**
	 * Closes the progress dialog; does nothing more unless toCheckout(true) was called on this helper.
	 */
	private void nextStep() {
		if (resepProcessDialog != null && resepProcessDialog.isShowing())
			resepProcessDialog.dismiss();
		if (toCheckout) {
			// The checkout screen receives the current cart from the local database together with
			// the picture path.
			CheckoutCarts checkoutCarts = new CheckoutCarts();
			checkoutCarts.setCartList(activity.getDbHelper().getCart());
			Intent intent = new Intent(activity, CheckoutInitActivity.class);
			intent.putExtra("INDICATOR_EXTRA_CHECKOUT_CART", checkoutCarts);
			intent.putExtra("INDICATOR_EXTRA_RESEP_IMAGE_PATH", selectedImagePath);
			activity.startActivity(intent);
		}
	}

	/**
	 * The rationale dialog's OK button calls onRationaleOk(false); No only closes the dialog.
	 */
	public void onShowPermissionRationale() {
		isPermissionPermanentDeny = false;
		AlertDialog alertDialog = new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.camera_rationale))
				.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(permissionHelper != null)
							permissionHelper.onRationaleOk(isPermissionPermanentDeny);
					}
				})
				.setNegativeButton(R.string.no, null).create();
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.show();
	}

	/**
	 * Same message as the rationale dialog, but the button opens settings and passes true, so
	 * PermissionHelper can send the user to the app settings screen.
	 */
	public void onShowPermissionPermanentDeny() {
		isPermissionPermanentDeny = true;
		AlertDialog alertDialog = new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.camera_rationale))
				.setPositiveButton(R.string.open_setting, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(permissionHelper != null)
							permissionHelper.onRationaleOk(isPermissionPermanentDeny);
					}
				})
				.setNegativeButton(R.string.no, null).create();
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.show();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only camera permission results are forwarded; other request codes are ignored.
		if (requestCode == PERMISSION_CAMERA) {
			permissionHelper.onRequestPermissionsResult(grantResults);
		}
	}

	public void onPermissionsGranted(int requestCode, List<String> list) {
		if (requestCode == PERMISSION_CAMERA) {
			activity.startActivityForResult(cameraModule.getCameraIntent(activity), INDICATOR_INTENT_CAMERA);
		}
	}

	public void onPermissionsDenied(int requestCode, List<String> list) {
		if (requestCode == PERMISSION_CAMERA) {
			permissionHelper.denied();
		}
	}

	/**
	 * A missing file does nothing. A successful delete broadcasts a media scan of the path so
	 * media listings drop the file, and a failed delete is only logged.
	 */
	public void delete(String path) {
		File file = new File(path);
		if (file.exists()) {
			if (file.delete()) {
				DebugUtils.getInstance().v("Resep file Deleted: " + path);
				activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
			} else {
				DebugUtils.getInstance().v("Resep file not Deleted: " + path);
			}
		}
	}
}
