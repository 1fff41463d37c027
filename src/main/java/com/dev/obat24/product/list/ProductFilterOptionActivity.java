/*
 * Shows the options of one filter category, passed in as parallel label and value arrays, and
 * records the choice in the FilterAndSort list it receives from the filter screen. The current
 * entry for this category's key sets the starting selection. Reset clears the selection and drops
 * that entry. Save returns the edited list with RESULT_OK in the same intent that started the
 * screen. No other path here sets a result, so ProductFilterActivity, which only accepts
 * RESULT_OK, keeps its own list.
 */
package com.dev.obat24.product.list;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.product.list.ProductFilterActivity.FilterAndSort;
import com.dev.obat24.tools.DebugUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of one filter category as a radio list. Row 0 means "all" (value ""). The choice is
 * written into the FilterAndSort list, which goes back to ProductFilterActivity with RESULT_OK
 * when the user confirms; back leaves the filter as it was.
 */
public class ProductFilterOptionActivity extends BaseActivity {
    public static final String EXTRA_LABEL = "EXTRA_LABEL";
    public static final String EXTRA_KEY = "EXTRA_KEY";
    public static final String EXTRA_OPTION_LABELS = "EXTRA_OPTION_LABELS";
    public static final String EXTRA_OPTION_VALUES = "EXTRA_OPTION_VALUES";

    /**
     * The received list, edited in place by addTmpFilterAndSort and sent back on save.
     */
    ArrayList<FilterAndSort> tmpFilterAndSort;
    /**
     * Pairs of [label, value] built from the two extras, kept in their order.
     */
    List<String[]> options = new ArrayList<>();
    String label;
    String key;
    /**
     * The value the radio list marks when it binds.
     */
    String selectedValue;
    /**
     * The value that goes back when the user confirms.
     */
    String value;
    DynamicListOptionRecyclerAdapter adapter;

    @Override
    public String getTag() {
        return "ProductFilterOptionActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_filter_option_activity);
        DebugUtils.getInstance().v("onCreate: ProductFilterOptionActivity");

        label = getIntent().getStringExtra(EXTRA_LABEL);
        key = getIntent().getStringExtra(EXTRA_KEY);
        String[] labels = getIntent().getStringArrayExtra(EXTRA_OPTION_LABELS);
        String[] values = getIntent().getStringArrayExtra(EXTRA_OPTION_VALUES);
        tmpFilterAndSort = getIntent().getParcelableArrayListExtra(ProductFilterActivity.INTENT_FILTER_AND_SORT);
        // Without a label, a key, or two option arrays of equal length there is nothing to show,
        // so the screen closes before any view is set up; a missing list is allowed and becomes an
        // empty one.
        if (label == null || key == null || labels == null || values == null || labels.length != values.length) {
            finish();
            return;
        }
        if (tmpFilterAndSort == null) tmpFilterAndSort = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            options.add(new String[]{labels[i], values[i]});
        }

        // With no entry for this key, findValue gives "", which is the value of the "all" row;
        // value starts with the same choice.
        selectedValue = FilterAndSort.findValue(tmpFilterAndSort, FilterAndSort.TYPE_FILTER, key);
        value = selectedValue;

        initToolbar((Toolbar) findViewById(R.id.product_filter_option_activity_toolbar), label);

        RecyclerView recyclerView = findViewById(R.id.product_filter_option_activity_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(act()));
        adapter = new DynamicListOptionRecyclerAdapter(this, options);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.product_filter_option_activity_button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset marks the default row, clears both values and removes this category's
                // entry; entries of other categories stay in the list.
                adapter.selectToDefault();
                setValue("");
                setSelectedValue("");
                addTmpFilterAndSort("");
            }
        });
        findViewById(R.id.product_filter_option_activity_button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited list replaces the extra of the starting intent, and that intent
                // becomes the result.
                getIntent().putParcelableArrayListExtra(ProductFilterActivity.INTENT_FILTER_AND_SORT, tmpFilterAndSort);
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Replaces this category's entry in the list with the option of this value; "all" ("")
     * leaves no entry.
     */
    public void addTmpFilterAndSort(String value) {
        // Only entries with this key are removed, so choosing again replaces the entry instead of
        // adding one; a value that matches no option leaves the category with no entry. Example:
        // with key product_type, value "3" and option ["Obat Keras", "3"] add an entry that shows
        // "Obat Keras", which the filter screen sends as "product_type:3".
        FilterAndSort.removeType(tmpFilterAndSort, FilterAndSort.TYPE_FILTER, key);
        if (value == null || value.isEmpty()) return;
        for (String[] option : options) {
            if (option[1].equals(value)) {
                tmpFilterAndSort.add(new FilterAndSort(FilterAndSort.TYPE_FILTER, label, key, value, option[0]));
                break;
            }
        }
    }
}
