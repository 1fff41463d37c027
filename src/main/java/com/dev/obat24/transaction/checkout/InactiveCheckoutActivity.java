/*
 * Shows the cart rows whose getPacket() is false, from the cart read out of the local database,
 * with their names joined in a text line. The user picks one of four exits, and each one returns
 * RESULT_OK with the launching intent carrying INDICATOR_EXTRA_ACTION set to "address", "remove",
 * "chat" or "cart". Only the remove path changes data: it deletes those rows and waits for the
 * user to confirm an alert before it returns.
 */
package com.dev.obat24.transaction.checkout;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.checkout.confirm.CheckoutConfirmProductRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class InactiveCheckoutActivity extends ApiSupportedActivity {

    /**
     * Result extra key that tells the caller which of the four buttons was pressed.
     */
    public static final String INDICATOR_EXTRA_ACTION = "INDICATOR_EXTRA_ACTION";

    View buttonTroli, buttonChangeAddress, buttonDeleteProducts, buttonLiveChat;
    RecyclerView recyclerProducts;
    TextView textProducts;

    /**
     * unavailableCarts holds the subset of carts with getPacket() false; it feeds both the list
     * and the delete action.
     */
    List<Cart> unavailableCarts = new ArrayList<>();
    List<Cart> carts = new ArrayList<>();

    /**
     * Comma-separated names of the unavailable products, for example "A, B"; it stays empty when
     * every row passes.
     */
    String listProductName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inactive_checkout_activity);
        DebugUtils.getInstance().v("onCreate: InactiveCheckoutActivity");

        initToolbar((Toolbar) findViewById(R.id.inactive_checkout_activity_toolbar), "Validasi Checkout");

        buttonChangeAddress = findViewById(R.id.inactive_checkout_activity_button_change_address);
        buttonDeleteProducts = findViewById(R.id.inactive_checkout_activity_button_delete_products);
        buttonLiveChat = findViewById(R.id.inactive_checkout_activity_button_live_chat);
        buttonTroli = findViewById(R.id.inactive_checkout_activity_button_troli);
        recyclerProducts = (RecyclerView) findViewById(R.id.inactive_checkout_activity_recycler);
        textProducts = (TextView) findViewById(R.id.inactive_checkout_activity_text_products);

        carts = getDbHelper().getCart();

        // The first name is added without a separator, so the text never begins with ", ".
        for (Cart cart : carts) {
            if(!cart.getPacket()) {
                unavailableCarts.add(cart);
                if (listProductName.isEmpty()) {
                    listProductName = cart.getProductName();
                } else {
                    listProductName += ", " + cart.getProductName();
                }
            }
         }


        Log.e("lala", "onCreate: " + unavailableCarts.size());

        // The string resource carries a "[products]" placeholder that is replaced with the joined
        // names.
        textProducts.setText(
                getString(R.string.inactive_checkout_text_button_remove_product).replace("[products]", listProductName));

        recyclerProducts.setNestedScrollingEnabled(false);
        recyclerProducts.setLayoutManager(new LinearLayoutManager(act()));
        recyclerProducts.setHasFixedSize(true);
        recyclerProducts.setAdapter(new CheckoutConfirmProductRecyclerAdapter(act(), unavailableCarts));

        buttonChangeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getIntent().putExtra(INDICATOR_EXTRA_ACTION, "address");
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });

        buttonDeleteProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletes only the rows listed here; the other rows in the cart stay.
                for (Cart cart : unavailableCarts) {
                    getDbHelper().removeCart(cart);
                }

                // The alert cannot be dismissed, so the "remove" result is sent only after the
                // user taps OK.
                new MessageHelper(act())
                        .setMessage(getString(R.string.inactive_checkout_text_success_alert).replace("[products]", listProductName))
                        .setOkButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The result reuses the launching intent, so the caller gets back
                                // its original extras together with the action.
                                getIntent().putExtra(INDICATOR_EXTRA_ACTION, "remove");
                                setResult(RESULT_OK, getIntent());
                                finish();
                            }
                        }).setDismissable(false).show();
            }
        });

        buttonLiveChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getIntent().putExtra(INDICATOR_EXTRA_ACTION, "chat");
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });

        buttonTroli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getIntent().putExtra(INDICATOR_EXTRA_ACTION, "cart");
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });


    }

}
