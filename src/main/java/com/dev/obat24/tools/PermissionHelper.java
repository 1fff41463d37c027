package com.dev.obat24.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One permission request of a screen, from asking to the answer, on top of PermissionUtil. The
 * callbacks object hears each step through PermissionUtil.PermissionCallbacks: a rationale to show
 * (onShowPermissionRationale), a permanent refusal (onShowPermissionPermanentDeny), and the result
 * (onPermissionsGranted / onPermissionsDenied under the permission request code). The host
 * forwards to it: its permission result (onRequestPermissionsResult), the OK of its rationale
 * dialog (onRationaleOk), a denial (denied) and the return from the app's settings (fromSetting,
 * under the setting request code).
 */
public class PermissionHelper {
    private final Activity activity;
    private final Object callbacks;
    private int requestCodePermission;
    private int requestCodeSetting;
    private String[] permissions = new String[0];

    /**
     * callbacks should implement PermissionUtil.PermissionCallbacks; an object that does not
     * hears nothing.
     */
    public PermissionHelper(Activity activity, Object callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    public PermissionHelper setRequestCodePermission(int requestCodePermission) {
        this.requestCodePermission = requestCodePermission;
        return this;
    }

    public PermissionHelper setRequestCodeSetting(int requestCodeSetting) {
        this.requestCodeSetting = requestCodeSetting;
        return this;
    }

    public PermissionHelper setPermissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Granted already: the result comes at once as granted. Otherwise the system is asked, or
     * the rationale is asked for first when the system wants one.
     */
    public void init() {
        if (PermissionUtil.hasPermissions(activity, permissions)) {
            granted();
        } else {
            PermissionUtil.requestPermissions(activity, requestCodePermission, permissions);
        }
    }

    /**
     * The user agreed in the rationale dialog: after a permanent refusal the app's settings open
     * (their return comes under the setting request code), otherwise the system is asked again.
     */
    public void onRationaleOk(boolean isPermanentDeny) {
        if (isPermanentDeny) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, requestCodeSetting);
        } else {
            PermissionUtil.executePermissionsRequest(activity, permissions, requestCodePermission);
        }
    }

    /**
     * Back from the settings: granted there gives the granted result; otherwise nothing happens.
     */
    public void fromSetting() {
        if (PermissionUtil.hasPermissions(activity, permissions)) {
            granted();
        }
    }

    public void onRequestPermissionsResult(int[] grantResults) {
        PermissionUtil.onRequestPermissionsResult(requestCodePermission, permissions, grantResults, callbacks);
    }

    /**
     * After a denial: when the system will not ask again for one of the permissions still
     * missing, the permanent refusal is reported, so the host can offer the settings; otherwise
     * the rationale.
     */
    public void denied() {
        if (!(callbacks instanceof PermissionUtil.PermissionCallbacks)) return;

        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionUtil.hasPermissions(activity, permission)) deniedPermissions.add(permission);
        }
        if (PermissionUtil.somePermissionPermanentlyDenied(activity, deniedPermissions)) {
            ((PermissionUtil.PermissionCallbacks) callbacks).onShowPermissionPermanentDeny();
        } else {
            ((PermissionUtil.PermissionCallbacks) callbacks).onShowPermissionRationale();
        }
    }

    private void granted() {
        if (callbacks instanceof PermissionUtil.PermissionCallbacks) {
            ((PermissionUtil.PermissionCallbacks) callbacks).onPermissionsGranted(requestCodePermission, Arrays.asList(permissions));
        }
    }
}
