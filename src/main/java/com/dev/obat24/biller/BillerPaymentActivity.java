/*
 * Lets the user pick a payment method for a chosen biller item, then forwards everything to the
 * confirmation screen. onCreate reads the item, customer number and flags from the intent, loads
 * the stored payment methods, shows the item's price and calls loadPayment. loadPayment groups the
 * allowed methods into categories and binds them to the recycler. setSelectedPaymentPosition keeps
 * selectedPayment and the radio buttons in step, and the button moves on only once a method is
 * selected.
 */
package com.dev.obat24.biller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.PaymentCategory;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.checkout.payment.CheckoutRecyclerPayment;

import java.util.ArrayList;
import java.util.List;

public class BillerPaymentActivity extends ApiSupportedActivity {

    public static final String INDICATOR_EXTRA_BILLER_ITEM = "INDICATOR_EXTRA_BILLER_ITEM";
    public static final String INDICATOR_EXTRA_CUSTOMER_NUMBER = "INDICATOR_EXTRA_CUSTOMER_NUMBER";
    public static final String INDICATOR_EXTRA_IS_DONASI = "INDICATOR_EXTRA_IS_DONASI";
    public static final String INDICATOR_EXTRA_IS_INQUIRY = "INDICATOR_EXTRA_BILLER_IS_INQUIRY";


    RecyclerView paymentRecycler;
    TextView totalText;
    Button paymentButton;
    BillerItem selectedBillerItem;

    String customerNumber;
    boolean isInquiry, isDonasi;

    List<PaymentMethod> paymentList;
    List<PaymentCategory> paymentCategories = new ArrayList<>();
    /**
     * Stays null until an active method is chosen; the payment button checks it before leaving the
     * screen.
     */
    PaymentMethod selectedPayment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.biller_payment_activity);
        initToolbar((Toolbar) findViewById(R.id.biller_payment_act_toolbar), "Pilih Metode Pembayaran");

        customerNumber = getIntent().getStringExtra(INDICATOR_EXTRA_CUSTOMER_NUMBER);
        isDonasi = getIntent().getBooleanExtra(INDICATOR_EXTRA_IS_DONASI, false);
        isInquiry = getIntent().getBooleanExtra(INDICATOR_EXTRA_IS_INQUIRY, false);
        paymentList = getDbHelper().getPaymentMethodList();
        selectedBillerItem = getIntent().getParcelableExtra(INDICATOR_EXTRA_BILLER_ITEM);

        paymentButton = (Button) findViewById(R.id.biller_payment_act_button);
        paymentRecycler = (RecyclerView) findViewById(R.id.biller_payment_act_recycler);
        totalText = (TextView) findViewById(R.id.biller_payment_act_total_text);

        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedPayment != null) {
                    Intent intent = new Intent(act(), BillerConfirmationActivity.class);
                    intent.putExtra("INDICATOR_EXTRA_BILLER_ITEM", selectedBillerItem);
                    // The donation flag goes out under a different key from this class's
                    // INDICATOR_EXTRA_IS_DONASI, while the other keys repeat this class's constant
                    // values.
                    intent.putExtra("INDICATOR_EXTRA_CONFIRMATION_IS_DONASI", isDonasi);
                    intent.putExtra("INDICATOR_EXTRA_CUSTOMER_NUMBER", customerNumber);
                    intent.putExtra("INDICATOR_EXTRA_BILLER_IS_INQUIRY", isInquiry);
                    intent.putExtra("INDICATOR_EXTRA_PAYMENT_METHOD", selectedPayment);
                    act().startActivity(intent);
                } else {
                    new MessageHelper(act()).setMessage("Silakan pilih metode pembayaran terlebih dahulu").show();
                }
            }
        });

        // The biller item extra must be present, because its price is read here for the total.
        totalText.setText(AppUtils.getInstance().currencyFormat(selectedBillerItem.getPrice()));

        loadPayment();
    }

    public void loadPayment() {
        for (PaymentMethod item: paymentList) {

            // Only LinkAja is offered for biller payments
            if (item.getMetode().equals("LINKAJA")) {
                // Every kept method gets the header "Biller", so one call builds at most one
                // category; a second call adds the same methods to that category again.
                item.setCategory("Biller");
                boolean inList = false;
                for (PaymentCategory category: paymentCategories) {
                    if (category.getHeaderText().equals(item.getCategory())) {
                        category.addToList(item);
                        inList = true;
                        break;
                    }
                }

                if (!inList) {
                    PaymentCategory paymentCategory = new PaymentCategory();
                    paymentCategory.setHeaderText(item.getCategory());
                    paymentCategory.addToList(item);
                    paymentCategories.add(paymentCategory);
                }
            }
        }

        // Each pass sets a new adapter, so the recycler shows the last category's list; with one
        // category, that is the whole filtered list.
        for (final PaymentCategory category: paymentCategories) {
            paymentRecycler.setLayoutManager(new LinearLayoutManager(act()));
            paymentRecycler.setHasFixedSize(true);
            paymentRecycler.setAdapter(new CheckoutRecyclerPayment(this, category.getList()));
        }
    }

    /**
     * Finds the method by its metode code in the full stored list, the last match winning. Unknown
     * codes are only logged, and inactive methods are ignored, leaving the earlier choice and its
     * radio as they were. For an active match, the old radio is unchecked before the new one is
     * checked, so only one shows as selected.
     */
    public void setSelectedPaymentPosition(PaymentMethod paymentMethod) {
        PaymentMethod selected = null;
        for (PaymentMethod item: paymentList) {
            if (item.getMetode().equals(paymentMethod.getMetode()))
                selected = item;
        }

        if (selected == null) {
            DebugUtils.getInstance().v(getTag(), "setSelectedPaymentPosition: selected payment is null");
        } else if (selected.isActive()) {
            if (selectedPayment != null && selectedPayment.getRadio() != null) {
                selectedPayment.getRadio().setChecked(false);
            }

            selectedPayment = selected;
            if (selectedPayment.getRadio() != null) {
                selectedPayment.getRadio().setChecked(true);
            }

            DebugUtils.getInstance().v(getTag(), "setSelectedPaymentPosition: " + selectedPayment.getMetode());
        }
    }
}
