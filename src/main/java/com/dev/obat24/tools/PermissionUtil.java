package com.dev.obat24.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;

/**
 * Helpers for checking and requesting runtime permissions from an Activity or a Fragment.
 */
public class PermissionUtil {

    private static final String TAG = "PermissionUtil";

    public static boolean hasPermissions(@NonNull Context context, @NonNull String... perms) {
        // Always return true for SDK < M, let the system deal with the permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            DebugUtils.getInstance().v(TAG, "hasPermissions: API version < M, returning true by default");
            return true;
        }

        // An empty perms list yields true.
        for (String perm : perms) {
            boolean hasPerm = (ContextCompat.checkSelfPermission(context, perm) ==
                    PackageManager.PERMISSION_GRANTED);
            if (!hasPerm) return false;
        }
        return true;
    }

    public static void requestPermissions(@NonNull Object object, int requestCode, @NonNull String... perms) {
        boolean somePermissionsRequestedForFirstTime = false;

        for (String perm : perms) {
            // If any permission would show a rationale, only onShowPermissionRationale fires and
            // no request is sent. The caller must request again after explaining. A system request
            // goes out only when no permission needs a rationale.
            somePermissionsRequestedForFirstTime = somePermissionsRequestedForFirstTime
                    || shouldShowRequestPermissionRationale(object, perm);
        }

        // Send out different requests accordingly
        if (somePermissionsRequestedForFirstTime) {
            // Show some explanation
            if (getActivity(object) != null) {
                // With no attached Activity, or an object that does not implement
                // PermissionCallbacks, this branch does nothing at all.
                if (object instanceof  PermissionCallbacks) {
                    ((PermissionCallbacks) object).onShowPermissionRationale();
                }
            }
        } else {
            executePermissionsRequest(object, perms, requestCode);
        }
    }

    public static boolean somePermissionPermanentlyDenied(@NonNull Object object, @NonNull List<String> perms) {
        for (String deniedPermission : perms) {
            if (permissionPermanentlyDenied(object, deniedPermission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean permissionPermanentlyDenied(@NonNull Object object, @NonNull String deniedPermission) {
        // True whenever no rationale would be shown. This includes a permission that was never
        // requested and any object that is neither an Activity nor a Fragment.
        return !shouldShowRequestPermissionRationale(object, deniedPermission);
    }

    /**
     * Handle the result of a permission request, should be called from the calling
     * {@link android.app.Activity}'s
     * {@link ActivityCompat.OnRequestPermissionsResultCallback}
     * <p/>
     * If any permissions were granted or denied, the {@code object} will receive the appropriate
     * callbacks through {@link PermissionCallbacks} and methods annotated with
     * {@link AfterPermissionGranted} will be run.
     *
     * @param requestCode  requestCode argument to permission result callback.
     * @param permissions  permissions argument to permission result callback.
     * @param grantResults grantResults argument to permission result callback.
     * @param callback       object associated with the requesting component. Should match caller.
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                  @NonNull String[] permissions,
                                                  @NonNull int[] grantResults,
                                                  @NonNull Object callback) {

        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            // A permission with no matching entry in grantResults counts as denied.
            if (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }

        // Report denied permissions if any, otherwise the granted ones.
        if (callback instanceof PermissionCallbacks) {
            // Denied wins: a partly granted request reports only the denied list. An empty
            // permissions array reports onPermissionsGranted with an empty list.
            if (!denied.isEmpty()) {
                ((PermissionCallbacks) callback).onPermissionsDenied(requestCode, denied);
            } else {
                ((PermissionCallbacks) callback).onPermissionsGranted(requestCode, granted);
            }
        }

        // If 100% successful, call annotated methods
        if (!granted.isEmpty() && denied.isEmpty()) {
            // Annotated methods run only when at least one permission was granted and none was
            // denied, so an empty result runs nothing.
            runAnnotatedMethods(callback, requestCode);
        }
    }

    // Check if a rationale should be shown for the permission
    @TargetApi(23)
    private static boolean shouldShowRequestPermissionRationale(@NonNull Object object, @NonNull String perm) {
        if (object instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) object, perm);
        } else if (object instanceof android.support.v4.app.Fragment) {
            return ((android.support.v4.app.Fragment) object).shouldShowRequestPermissionRationale(perm);
        } else if (object instanceof android.app.Fragment) {
            return ((android.app.Fragment) object).shouldShowRequestPermissionRationale(perm);
        } else {
            // Any other object type never shows a rationale.
            return false;
        }
    }

    /*
     * Requests permissions immediately
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void executePermissionsRequest(Object object, @NonNull String[] perms, int requestCode) {
        // Any other object type is ignored without error, so no result callback will arrive.
        if (object instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) object, perms, requestCode);
        } else if (object instanceof android.support.v4.app.Fragment) {
            ((android.support.v4.app.Fragment) object).requestPermissions(perms, requestCode);
        } else if (object instanceof android.app.Fragment) {
            ((android.app.Fragment) object).requestPermissions(perms, requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Activity getActivity(@NonNull Object object) {
        if (object instanceof Activity) {
            return ((Activity) object);
        } else if (object instanceof android.support.v4.app.Fragment) {
            // A Fragment that is not attached gives null here.
            return ((android.support.v4.app.Fragment) object).getActivity();
        } else if (object instanceof android.app.Fragment) {
            return ((android.app.Fragment) object).getActivity();
        } else {
            return null;
        }
    }

    /**
     * Find all methods annotated with {@link AfterPermissionGranted} on a given object with
     * the corresponding request code and execute them.
     */
    private static void runAnnotatedMethods(@NonNull Object object, int requestCode) {
        final Class clazz = object.getClass();
        // For a generated AndroidAnnotations subclass, the annotated methods are looked up on its
        // superclass. getDeclaredMethods sees only that one class, not inherited methods, and
        // gives no fixed order.
        Class baseClass = isUsingAndroidAnnotations(object) ? clazz.getSuperclass() : clazz;

        for (Method method : baseClass.getDeclaredMethods()) {
            if (method.isAnnotationPresent(AfterPermissionGranted.class)) {
                // Check for annotated methods with matching request code.
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                if (annotation.value() == requestCode) {
                    // Method must be void so that we can invoke it
                    if (method.getParameterTypes().length > 0) {
                        // A matching method that takes parameters aborts the whole pass, so later
                        // matching methods are not run.
                        throw new RuntimeException(
                                "Cannot execute non-void method " + method.getName());
                    }

                    try {
                        // Make method accessible if private
                        if (!method.isAccessible()) {
                            method.setAccessible(true);
                        }
                        // Exceptions thrown by the method arrive wrapped in
                        // InvocationTargetException and are only logged, never rethrown.
                        method.invoke(object);
                    } catch (IllegalAccessException e) {
                        DebugUtils.getInstance().e("PermissionUtil:: runDefaultMethod:IllegalAccessException: " + e.getMessage());
                    } catch (InvocationTargetException e) {
                        DebugUtils.getInstance().e("PermissionUtil:: runDefaultMethod:InvocationTargetException: " + e.getMessage());
                    }
                }
            }
        }
    }

    private static void checkCallingObjectSuitability(@Nullable Object object) {
        // Make sure Object is an Activity or Fragment
        boolean isActivity = object instanceof Activity;
        boolean isSupportFragment = object instanceof android.support.v4.app.Fragment;
        boolean isAppFragment = object instanceof android.app.Fragment;
        boolean isMinSdkM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        // android.app.Fragment is accepted only on API 23 or higher; an Activity or a support
        // Fragment is accepted on any level.
        if (!(isSupportFragment || isActivity || (isAppFragment && isMinSdkM))) {
            if (isAppFragment) {
                throw new IllegalArgumentException(
                        "Target SDK needs to be greater than 23 if caller is android.app.Fragment");
            } else {
                throw new IllegalArgumentException("Caller must be an Activity or a Fragment.");
            }
        }
    }

    /**
     * Determine if the calling object is a class generated by AndroidAnnotations.
     *
     * @param object the object requesting for permission.
     * @return true if the object is a generated AndroidAnnotations subclass, false otherwise.
     */
    private static boolean isUsingAndroidAnnotations(@NonNull Object object) {
        // The cheap name-suffix test runs first. The library interface is looked up by name, so
        // this returns false when AndroidAnnotations is not on the classpath.
        if (!object.getClass().getSimpleName().endsWith("_")) {
            return false;
        }
        Class clazz;
        try {
            clazz = Class.forName("org.androidannotations.api.view.HasViews");
        } catch (ClassNotFoundException e) {
            return false;
        }

        return clazz.isInstance(object);
    }

    /**
     * Callbacks for runtime permission requests.
     */
    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {

        void onShowPermissionRationale();

        void onShowPermissionPermanentDeny();

        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }
}
