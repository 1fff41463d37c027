/*
 * Drives the prescription flow through Robolectric for an order that awaits a prescription. The
 * detail screen's upload sheet starts a chooser, and a picked gallery file comes back as an
 * activity result. The test then checks the result screen, the order's status on the fake server
 * and its stored prescription size. Two further tests feed camera results into the same activity.
 * The last test opens the prescription-order detail screen from the history list and then by order
 * code, changing the server's order fields between openings. Each test logs in a fixture user
 * first and reads server state through order(...) from TransactionDetailTest.
 */
package com.dev.obat24.transaction.detail;

import static com.dev.obat24.transaction.detail.TransactionDetailTest.open;
import static com.dev.obat24.transaction.detail.TransactionDetailTest.order;
import static com.dev.obat24.transaction.detail.TransactionDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.cart.CartActivityTest;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.resep.ResepActivityTest;
import com.dev.obat24.resep.ResepTransactionResultActivity;
import com.esafirm.imagepicker.helper.ImagePickerFileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Sending the prescription an order waits for, from the gallery; a prescription order's
 * own detail screen.
 */
public class TransactionResepTest extends AppTest {

    /**
     * Uploading the waiting order's prescription from the gallery moves the order to status 3 and
     * records a nonzero prescription size, while the picked file itself stays on disk.
     */
    @Test
    public void prescriptionFromTheGalleryIsSentForTheWaitingOrder() throws Exception {
        logIn(103);
        TransactionDetailActivity detail = open("OB2406050105");
        detail.findViewById(R.id.transaction_detail_button_uploadresep).performClick();
        // The sheet is shown through the main looper, so the looper must be idled before the
        // latest dialog can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.transaction_detail_resep_choose).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A real 40 by 60 PNG is written to the cache so the activity has an actual image file to
        // read and send.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "resep-foto.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answering the chooser intent with the file's URI stands in for the user's pick; the
        // upload finishes asynchronously, hence the wait for a started activity.
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals(ResepTransactionResultActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, order("OB2406050105").get("cart_status_id").getAsInt());
        assertTrue(order("OB2406050105").get("resep_size").getAsInt() > 0);
        // The upload must leave the user's picked file in place.
        assertTrue(photo.exists());
    }

    /** A camera photo left at its preview takes only itself away, not the gallery photo sent before. */
    @Test
    public void cameraPhotoLeftAtItsPreviewKeepsTheGalleryPhotoSentBefore() throws Exception {
        logIn(103);
        TransactionDetailActivity detail = open("OB2406050105");
        File photo = CartActivityTest.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "resep-foto.png"));
        // The gallery intent is started directly. The wait below consumes the result screen
        // started by this first upload, so shoot later reads the camera intent rather than that
        // screen.
        detail.initResepGallery();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> shadowOf(detail).getNextStartedActivity() != null);

        Intent shot = shoot(detail);
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A photo is written under the output URI's file name inside the image picker's directory,
        // as a camera app would do before returning.
        CartActivityTest.photo(new File(ImagePickerFileProvider.getDirectory(detail), output.getLastPathSegment()));
        shadowOf(detail).receiveResult(shot, Activity.RESULT_OK, null);
        // The activity started after the shot is answered with a cancel; the gallery file from the
        // first upload is then checked to still exist.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(photo.exists());
    }

    /** A camera that hands back no photo closes the processing dialog and says so. */
    @Test
    public void cameraWithoutAPhotoLeavesTheScreenFree() {
        logIn(103);
        TransactionDetailActivity detail = open("OB2406050105");
        // An OK result with null data and no file written at the output URI is the no-photo case.
        shadowOf(detail).receiveResult(shoot(detail), Activity.RESULT_OK, null);
        assertEquals(detail.getString(R.string.resep_exception), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Any shown dialog that holds the progress text view must no longer be showing; dialogs
        // without that view are ignored.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(d.findViewById(R.id.tools_progress_text) == null || !d.isShowing());
    }

    /** Opens the camera for the order's prescription, as the sheet's camera item does, with the camera allowed. */
    private static Intent shoot(TransactionDetailActivity detail) {
        // The camera is allowed before initResepCamera so the camera intent is what gets started.
        ResepActivityTest.allowCamera();
        detail.initResepCamera();
        return shadowOf(detail).getNextStartedActivity();
    }

    /**
     * Fixture user 101's history holds ten orders. The first is a prescription order whose total
     * row is hidden, and its detail button starts the prescription detail activity rather than the
     * regular one.
     */
    @Test
    public void prescriptionOrderOpensItsOwnDetailFromTheHistoryAndByCode() {
        logIn(101);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.home_fragment_pembelian_recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.transaction_list_recycler_total).getVisibility());
        list.getChildAt(0).findViewById(R.id.transaction_list_recycler_button_detail).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(TransactionDetailResepActivity.class.getName(), intent.getComponent().getClassName());
        TransactionDetailResepActivity resep = Robolectric.buildActivity(TransactionDetailResepActivity.class, intent).setup().get();
        assertEquals("Pengiriman ditunda, menunggu upload resep", text(resep, R.id.textViewTransactionStatusResep));
        assertEquals("Sari Wulandari", text(resep, R.id.textViewNamaPenerimaResep));

        // as the prescription result screen opens it: by code, from the server
        TransactionDetailResepActivity byCode = resepByCode(menu);
        assertEquals("Jl. Veteran No. 21 RT 05 RW 02", text(byCode, R.id.textViewAlamatPengirimanResep));
        // In this order's initial server state, the delivery progress view stays hidden.
        assertEquals(View.GONE, byCode.findViewById(R.id.viewProgressResep).getVisibility());

        // on its way by courier it shows the delivery window; returned, it does not
        order("OB2405230012").addProperty("shipping_method", "LANGSUNG");
        // The fields are changed on the fake server before each new screen, because resepByCode
        // builds a fresh activity that fetches the order again.
        order("OB2405230012").addProperty("waktu_estimasi", "2024-05-23 18:00:00");
        order("OB2405230012").addProperty("cart_status_id", 4);
        // Direct shipping with an estimate and status 4 shows the progress view.
        assertEquals(View.VISIBLE, resepByCode(menu).findViewById(R.id.viewProgressResep).getVisibility());
        order("OB2405230012").addProperty("cart_status_id", 7);
        // Status 7 hides it even though shipping method and estimate are still set.
        assertEquals(View.GONE, resepByCode(menu).findViewById(R.id.viewProgressResep).getVisibility());
    }

    /**
     * Builds a new prescription detail screen from only the order code extra. It waits until the
     * main layout turns visible, which marks the fetch as done, then returns the screen for
     * reading.
     */
    private static TransactionDetailResepActivity resepByCode(Activity from) {
        TransactionDetailResepActivity resep = Robolectric.buildActivity(TransactionDetailResepActivity.class,
                new Intent(from, TransactionDetailResepActivity.class).putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", "OB2405230012")).setup().get();
        waitFor(() -> resep.findViewById(R.id.layoutMainResep).getVisibility() == View.VISIBLE);
        return resep;
    }
}
