/*
 * Drives the prescription upload under Robolectric, where started activities never launch on their
 * own: each test builds the next screen from the intent the previous one started, then hands that
 * screen's result back with receiveResult. The first test runs the whole path: camera, preview,
 * address choice, upload, result screen, order detail. It reads what the upload created back from
 * the shared fake server state in ShopServer.state(). The other tests cover a preview left without
 * OK, a gallery result with no picture, and a guest who is sent to log in before anything is sent.
 */
package com.dev.obat24.resep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;
import com.dev.obat24.transaction.detail.TransactionDetailResepActivity;
import com.esafirm.imagepicker.helper.ImagePickerFileProvider;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import com.dev.obat24.cart.CartActivityTest;

import server.ShopServer;

/**
 * A prescription photo from the camera, previewed, sent with the receiver address chosen on
 * the address screen, becomes an order that the result screen links to.
 */
public class ResepActivityTest extends AppTest {

    /** Gives the app its camera permissions and a camera app that takes the capture intent. */
    public static void allowCamera() {
        // Granted on the shadow application, so permission checks made by the activity under test
        // pass without a system prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registering this ResolveInfo for ACTION_IMAGE_CAPTURE makes the shadow package manager
        // report a handler for the capture intent. The package and class names only have to be
        // present; no such activity ever runs.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private static String text(Activity activity, int id) {
        // Casts the found view to TextView, so a missing id or a non-text view throws and fails
        // the test.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cameraPhotoIsPreviewedSentWithTheReceiverAndBecomesAnOrder() throws IOException {
        // User 101 is the same id whose stored addresses are counted further down to size the
        // address list.
        logIn(101).fillCartStatusData();
        allowCamera();

        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist before the click.
        ResepActivity resep = Robolectric.buildActivity(ResepActivity.class).setup().get();
        resep.findViewById(R.id.resep_activity_image_camera).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call yields the next
        // screen the activity started.
        Intent shot = shadowOf(resep).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // the camera app writes the photo where it was asked to
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is made under the image picker provider directory with the name the output Uri
        // ends in, the place the activity reads after the capture result. The File is kept so the
        // end of the test can check it was deleted.
        File photo = CartActivityTest.photo(new File(ImagePickerFileProvider.getDirectory(resep), output.getLastPathSegment()));
        // The result carries no data, so the activity has to use the output location it chose
        // itself.
        shadowOf(resep).receiveResult(shot, Activity.RESULT_OK, null);

        Intent preview = shadowOf(resep).getNextStartedActivity();
        // The preview is built from the started intent itself, so it receives exactly the extras
        // the activity put there.
        ResepDisplayDialog dialog = Robolectric.buildActivity(ResepDisplayDialog.class, preview).setup().get();
        dialog.findViewById(R.id.resep_display_ok).performClick();
        // Passes the preview's own result code and intent back, as the system would after it
        // finished.
        shadowOf(resep).receiveResult(preview, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        // the receiver: the person's own address, the first of the list
        Intent addressIntent = shadowOf(resep).getNextStartedActivity();
        // The address screen must be opened with the prescription flag set to true.
        assertTrue(addressIntent.getBooleanExtra("INDICATOR_EXTRA_RESEP", false));
        ActivityController<CheckoutAddressActivity> address = Robolectric.buildActivity(CheckoutAddressActivity.class, addressIntent).setup();
        RecyclerView list = address.get().findViewById(R.id.checkout_address_activity_recycler);
        // One row more than the user's stored addresses on the fake server; with two addresses the
        // test waits for three items.
        int rows = ShopServer.state().findAll("addresses", "user_id", "101").size() + 1;
        // Waits both for the adapter to load and for at least one laid-out child, so that
        // getChildAt(0) below is not null.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.checkout_alamat_recycler_button).performClick();
        shadowOf(resep).receiveResult(addressIntent, shadowOf(address.get()).getResultCode(), shadowOf(address.get()).getResultIntent());

        // The upload finishes in the background, so the test polls until the activity has started
        // its next screen.
        waitFor(() -> shadowOf(resep).peekNextStartedActivity() != null);
        Intent resultIntent = shadowOf(resep).getNextStartedActivity();
        assertEquals(ResepResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        // The last entry of the server's order list is taken as the order this upload just
        // created.
        JsonObject order = ShopServer.state().list("orders").get(ShopServer.state().list("orders").size() - 1).getAsJsonObject();
        assertEquals(order.get("order_code").getAsString(), resultIntent.getStringExtra(ResepResultActivity.INDICATOR_EXTRA_RESEP_ID));
        assertTrue(order.get("is_request_resep").getAsBoolean());
        assertEquals("Jl. Veteran No. 21 RT 05 RW 02", order.getAsJsonObject("receiver").get("address").getAsString());
        assertEquals("Sari", order.getAsJsonObject("receiver").get("name").getAsString());
        // A size above zero shows that the photo's bytes reached the server with the order.
        assertTrue(order.getAsJsonObject("resep_photo").get("size").getAsInt() > 0);
        assertFalse("the camera's file is gone once sent", photo.exists());

        ResepResultActivity result = Robolectric.buildActivity(ResepResultActivity.class, resultIntent).setup().get();
        assertEquals("Resep Anda akan diproses dalam 15 menit.", text(result, R.id.resep_result_activity_time_text));
        result.findViewById(R.id.resep_result_activity_button_chat).performClick();
        // Opens the transaction detail from the intent the chat button started.
        TransactionDetailResepActivity detail = Robolectric.buildActivity(TransactionDetailResepActivity.class,
                shadowOf(result).getNextStartedActivity()).setup().get();
        // The detail screen fills its fields from the server in the background, so the test waits
        // for the receiver name before it reads the other fields.
        waitFor(() -> text(detail, R.id.textViewNamaPenerimaResep).equals("Sari Wulandari"));
        assertEquals("Pesanan ditunda, tunggu konfirmasi HC", text(detail, R.id.textViewTransactionStatusResep));
        assertEquals("Jl. Veteran No. 21 RT 05 RW 02", text(detail, R.id.textViewAlamatPengirimanResep));
    }

    @Test
    public void previewLeftWithoutOkSendsNothing() throws IOException {
        // opened without a photo: it closes at once
        ResepDisplayDialog none = Robolectric.buildActivity(ResepDisplayDialog.class).setup().get();
        // Right after setup the dialog is already finishing, because it was opened with no extras.
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

        // the person goes back from the photo
        File photo = CartActivityTest.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_2.png"));
        // The preview takes an absolute file path as a string extra, not a Uri.
        Intent shown = new Intent(RuntimeEnvironment.getApplication(), ResepDisplayDialog.class)
                .putExtra(ResepDisplayDialog.INDICATOR_EXTRA_BITMAP, photo.getAbsolutePath());
        ResepDisplayDialog dialog = Robolectric.buildActivity(ResepDisplayDialog.class, shown).setup().get();
        // Going back leaves RESULT_CANCELED, the result the activity treats as nothing to send.
        dialog.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }

    @Test
    public void aGalleryPictureThatCannotBeReadLeavesTheScreenUsableAfterTheMessage() {
        // No logIn here, so the screen runs for a guest.
        withApiKey();
        ResepActivity resep = Robolectric.buildActivity(ResepActivity.class).setup().get();
        resep.findViewById(R.id.resep_activity_image_chose).performClick();
        // RESULT_OK with null data gives the activity no picture Uri to read.
        shadowOf(resep).receiveResult(shadowOf(resep).getNextStartedActivity(), Activity.RESULT_OK, null);
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dismissal and any posted work before the dialogs are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(message.isShowing());
        // resepProcessDialog is a field the test reads straight from the activity.
        assertFalse(resep.resepProcessDialog.isShowing());
    }

    @Test
    public void galleryPhotoOfAGuestAsksForTheLoginFirst() throws IOException {
        withApiKey();
        ResepActivity resep = Robolectric.buildActivity(ResepActivity.class).setup().get();
        resep.findViewById(R.id.resep_activity_image_chose).performClick();
        Intent picker = shadowOf(resep).getNextStartedActivity();
        File photo = CartActivityTest.photo(new File(resep.getCacheDir(), "resep.png"));
        // The picker result points at a real file in the cache through a file Uri.
        shadowOf(resep).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Runs the work posted after the result, which starts the login screen.
        shadowOf(Looper.getMainLooper()).idle();

        Intent login = shadowOf(resep).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flag asks the login screen to return to the caller on success instead of moving on.
        assertTrue(login.getBooleanExtra("INDICATOR_RETURN_ON_SUCCESS", false));
        // a login given up on sends nothing and keeps the person's own photo
        shadowOf(resep).receiveResult(login, Activity.RESULT_CANCELED, null);
        // Null means the activity started no further screen after the cancelled login.
        assertEquals(null, shadowOf(resep).getNextStartedActivity());
        assertTrue(photo.exists());
    }
}
