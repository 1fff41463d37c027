/*
 * Lets the user pick one of five fixed sort orders and stores it as the SORT entry of the
 * FilterAndSort list shared with the filter screen. A cancelled result holding the incoming list
 * and sort text is set first, so back returns them unchanged. Apply returns the edited list with
 * the sort text that buildValue derives, e.g. "price_asc", or "" for the server's order. Filter
 * entries in the list pass through untouched.
 */
package com.dev.obat24.product.list;

import android.content.Intent;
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
 * Sort of a product list as a radio list. Row 0 keeps the server's order (value ""). "Terapkan"
 * returns INTENT_SORT with the FilterAndSort list to ProductListActivity; back returns the sort
 * as it came in.
 */
public class ProductSortActivity extends BaseActivity {
    public static final String INTENT_SORT = "INTENT_SORT";

    ArrayList<FilterAndSort> tmpFilterAndSort;
    List<String[]> options = new ArrayList<>();
    String selectedValue;
    String value;

    @Override
    public String getTag() {
        return "ProductSortActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_sort_activity);
        DebugUtils.getInstance().v("onCreate: ProductSortActivity");

        tmpFilterAndSort = getIntent().getParcelableArrayListExtra(ProductFilterActivity.INTENT_FILTER_AND_SORT);
        if (tmpFilterAndSort == null) tmpFilterAndSort = new ArrayList<>();
        // Sort entries match on type alone, whatever their key; with none, the result is "", the
        // value of row 0.
        selectedValue = FilterAndSort.findValue(tmpFilterAndSort, FilterAndSort.TYPE_SORT, null);
        value = selectedValue;
        // The cancelled result is built from the incoming list before that list is copied, so
        // later edits to the copy cannot reach the list that result carries.
        setResult(RESULT_CANCELED, buildResult());
        tmpFilterAndSort = new ArrayList<>(tmpFilterAndSort);

        // The values are the sort texts sent to the search call; row 0 with "" stands for no sort
        // entry.
        options.add(new String[]{getString(R.string.product_sort_default), ""});
        options.add(new String[]{getString(R.string.product_sort_name_asc), "name_asc"});
        options.add(new String[]{getString(R.string.product_sort_name_desc), "name_desc"});
        options.add(new String[]{getString(R.string.product_sort_price_asc), "price_asc"});
        options.add(new String[]{getString(R.string.product_sort_price_desc), "price_desc"});

        initToolbar((Toolbar) findViewById(R.id.product_sort_activity_toolbar), getString(R.string.product_sort_title));

        RecyclerView recyclerView = findViewById(R.id.product_sort_activity_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(act()));
        recyclerView.setAdapter(new DynamicListOptionRecyclerAdapter(this, options));

        findViewById(R.id.product_sort_activity_button_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, buildResult());
                finish();
            }
        });
    }

    private Intent buildResult() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(ProductFilterActivity.INTENT_FILTER_AND_SORT, tmpFilterAndSort);
        // buildValue returns the first non-empty SORT value, so this text is "" when no sort is
        // chosen.
        intent.putExtra(INTENT_SORT, FilterAndSort.buildValue(tmpFilterAndSort, FilterAndSort.TYPE_SORT));
        return intent;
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
     * Replaces the sort entry of the list with the option of this value; the server's order ("")
     * leaves no entry.
     */
    public void addTmpFilterAndSort(String value) {
        // All sort entries are removed whatever their key, so choosing again never leaves two
        // orders. Each new entry uses the key "sort" and the screen title as its label. Example:
        // "name_desc" adds an entry that shows its option label, and INTENT_SORT becomes
        // "name_desc".
        FilterAndSort.removeType(tmpFilterAndSort, FilterAndSort.TYPE_SORT, null);
        if (value == null || value.isEmpty()) return;
        for (String[] option : options) {
            if (option[1].equals(value)) {
                tmpFilterAndSort.add(new FilterAndSort(FilterAndSort.TYPE_SORT, getString(R.string.product_sort_title), "sort", value, option[0]));
                break;
            }
        }
    }
}
