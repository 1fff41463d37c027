package com.dev.obat24.product;

import static com.dev.obat24.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.list.ProductListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the catalogue tests do as a person does: open a list, read its cards, press a button. */
public final class Shop {

    private Shop() {
    }

    /** Opens a product list the way its callers start it and waits until its first answer is shown. */
    public static ProductListActivity openList(String type, String query, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class);
        if (extras != null) intent.putExtras(extras);
        intent.putExtra("INDICATOR_EXTRA_TYPE", type);
        intent.putExtra("INDICATOR_EXTRA_SEARCH_QUERY", query);
        return start(ProductListActivity.class, intent);
    }

    /** Builds the screen an intent names and waits until its loading layout is gone, if it has one. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        View loading = activity.findViewById(R.id.product_list_activity_default);
        if (loading != null) waitFor(() -> loading.getVisibility() != View.VISIBLE);
        return activity;
    }

    /** A product's detail opened by its id, as a card or a search row opens it, once it shows the product. */
    public static ProductDetailActivity detail(int productId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("INDICATOR_EXTRA_PRODUCT_ID", productId);
        ProductDetailActivity detail = start(ProductDetailActivity.class, intent);
        waitFor(() -> detail.findViewById(R.id.product_detail_activity_layout_main).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** The next screen the activity started, built from its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return start(screen, intent);
    }

    /** The product names on the list's cards, scrolled through from the top. */
    public static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) card(list, i).findViewById(R.id.product_list_recycler_card_maintext)).getText().toString());
        }
        return names;
    }

    /** The card at a position, scrolled into view. */
    public static View card(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A press and release, as the plus and minus buttons' RepeatListener takes a tap. */
    public static void press(View button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** The message of the alert dialog shown last, or "" when the last dialog is another kind. */
    public static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    /** Taps the positive button of the alert dialog shown last. */
    public static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs what the main looper has due, and a frame's worth more, so the lists lay out their changes. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
