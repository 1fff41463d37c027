package com.dev.obat24.product.list;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Filter of a product list. Each filter category is a row; a tap opens its options in
 * ProductFilterOptionActivity. The choices travel as a list of FilterAndSort, shared with the sort
 * screen, and go back to ProductListActivity with the filter text the search call sends, e.g.
 * "product_type:3". Leaving with back returns the list and filter as they came in.
 */
public class ProductFilterActivity extends ApiSupportedActivity {
    public static final String INTENT_FILTER_AND_SORT = "INTENT_FILTER_AND_SORT";
    public static final String INTENT_FILTER = "INTENT_FILTER";

    /**
     * The query key of the product type filter; the options come from the productType call.
     */
    public static final String FILTER_KEY_PRODUCT_TYPE = "product_type";

    private static final int INDICATOR_CALL_PRODUCT_TYPE = 1;
    private static final int INDICATOR_INTENT_FILTER_OPTION = 1;

    ArrayList<FilterAndSort> tmpFilterAndSort;
    List<String[]> filterCategories = new ArrayList<>();
    /**
     * Options of the product type filter as [label, value]; row 0 is "all" with the value "".
     */
    List<String[]> productTypeOptions;
    TextView summaryText;

    @Override
    public String getTag() {
        return "ProductFilterActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_filter_activity);
        DebugUtils.getInstance().v("onCreate: ProductFilterActivity");

        tmpFilterAndSort = getIntent().getParcelableArrayListExtra(INTENT_FILTER_AND_SORT);
        if (tmpFilterAndSort == null) tmpFilterAndSort = new ArrayList<>();
        // Back returns the state as it came in, so the list screen always gets its data back.
        setResult(RESULT_CANCELED, buildResult());

        initToolbar((Toolbar) findViewById(R.id.product_filter_activity_toolbar), getString(R.string.product_filter_title));
        summaryText = findViewById(R.id.product_filter_activity_summary);

        filterCategories.add(new String[]{getString(R.string.product_filter_jenis_obat)});
        RecyclerView recyclerView = findViewById(R.id.product_filter_activity_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(act()));
        recyclerView.setAdapter(new DynamicListRecyclerAdapter(this, filterCategories));

        findViewById(R.id.product_filter_activity_button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tmpFilterAndSort = new ArrayList<>(tmpFilterAndSort);
                FilterAndSort.removeType(tmpFilterAndSort, FilterAndSort.TYPE_FILTER, null);
                showSummary();
            }
        });
        findViewById(R.id.product_filter_activity_button_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, buildResult());
                finish();
            }
        });

        showSummary();

        setCallRequiredField(INDICATOR_CALL_PRODUCT_TYPE, "data");
        setProgressDialog(INDICATOR_CALL_PRODUCT_TYPE, getString(R.string.loading_title));
        setCallAllowReload(INDICATOR_CALL_PRODUCT_TYPE, true);
        initApiCall(INDICATOR_CALL_PRODUCT_TYPE);
    }

    private Intent buildResult() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(INTENT_FILTER_AND_SORT, tmpFilterAndSort);
        intent.putExtra(INTENT_FILTER, FilterAndSort.buildValue(tmpFilterAndSort, FilterAndSort.TYPE_FILTER));
        return intent;
    }

    /**
     * Lists the chosen options, e.g. "Jenis Obat: Obat Keras", or says none is chosen.
     */
    private void showSummary() {
        StringBuilder summary = new StringBuilder();
        for (FilterAndSort filterAndSort : tmpFilterAndSort) {
            if (!FilterAndSort.TYPE_FILTER.equals(filterAndSort.getType())) continue;
            if (summary.length() > 0) summary.append("\n");
            summary.append(filterAndSort.getLabel()).append(": ").append(filterAndSort.getDisplay());
        }
        LayoutUtils.getInstance().setText(summaryText,
                summary.length() > 0 ? summary.toString() : getString(R.string.product_filter_none));
    }

    /**
     * Opens the options of the category with this label.
     */
    public void goToOptions(String label) {
        if (!label.equals(getString(R.string.product_filter_jenis_obat))) return;
        if (productTypeOptions == null) {
            // The options are not loaded yet (or their call failed): load them again.
            initApiCall(INDICATOR_CALL_PRODUCT_TYPE);
            return;
        }
        String[] labels = new String[productTypeOptions.size()];
        String[] values = new String[productTypeOptions.size()];
        for (int i = 0; i < productTypeOptions.size(); i++) {
            labels[i] = productTypeOptions.get(i)[0];
            values[i] = productTypeOptions.get(i)[1];
        }
        Intent intent = new Intent(act(), ProductFilterOptionActivity.class);
        intent.putExtra(ProductFilterOptionActivity.EXTRA_LABEL, label);
        intent.putExtra(ProductFilterOptionActivity.EXTRA_KEY, FILTER_KEY_PRODUCT_TYPE);
        intent.putExtra(ProductFilterOptionActivity.EXTRA_OPTION_LABELS, labels);
        intent.putExtra(ProductFilterOptionActivity.EXTRA_OPTION_VALUES, values);
        intent.putParcelableArrayListExtra(INTENT_FILTER_AND_SORT, tmpFilterAndSort);
        startActivityForResult(intent, INDICATOR_INTENT_FILTER_OPTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INDICATOR_INTENT_FILTER_OPTION) {
            if (resultCode == RESULT_OK && data != null
                    && data.getParcelableArrayListExtra(INTENT_FILTER_AND_SORT) != null) {
                tmpFilterAndSort = data.getParcelableArrayListExtra(INTENT_FILTER_AND_SORT);
                showSummary();
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_PRODUCT_TYPE)
            return getApiService().getProductType();
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_PRODUCT_TYPE) {
            // "data": [{"id": "3", "name": "Obat Keras"}, ...]
            List<String[]> options = new ArrayList<>();
            options.add(new String[]{getString(R.string.product_filter_all), ""});
            JsonArray data = response.body().get("data").getAsJsonArray();
            for (int i = 0; i < data.size(); i++) {
                JsonObject productType = data.get(i).getAsJsonObject();
                options.add(new String[]{productType.get("name").getAsString(), productType.get("id").getAsString()});
            }
            productTypeOptions = options;
        } else super.doOnApiCallSuccess(indicator, response);
    }

    /**
     * One choice of the filter or sort screen: its kind (filter or sort), the category label, the
     * key the server knows it by, the value sent and the text shown.
     */
    public static class FilterAndSort implements Parcelable {
        public static final String TYPE_FILTER = "FILTER";
        public static final String TYPE_SORT = "SORT";

        private String type;
        private String label;
        private String key;
        private String value;
        private String display;

        public FilterAndSort(String type, String label, String key, String value, String display) {
            this.type = type;
            this.label = label;
            this.key = key;
            this.value = value;
            this.display = display;
        }

        public String getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public String getDisplay() {
            return display;
        }

        /**
         * The value of the first entry of this type (and key, when not null), or "".
         */
        static String findValue(List<FilterAndSort> list, String type, String key) {
            for (FilterAndSort filterAndSort : list) {
                if (type.equals(filterAndSort.type) && (key == null || key.equals(filterAndSort.key)))
                    return filterAndSort.value;
            }
            return "";
        }

        /**
         * Removes every entry of this type (and key, when not null).
         */
        static void removeType(List<FilterAndSort> list, String type, String key) {
            for (int i = list.size() - 1; i >= 0; i--) {
                FilterAndSort filterAndSort = list.get(i);
                if (type.equals(filterAndSort.type) && (key == null || key.equals(filterAndSort.key)))
                    list.remove(i);
            }
        }

        /**
         * The text the search call sends: for sort the chosen value, e.g. "price_asc"; for filter
         * "key:value" pairs joined by ",", e.g. "product_type:3". "" when nothing is chosen.
         */
        static String buildValue(List<FilterAndSort> list, String type) {
            StringBuilder result = new StringBuilder();
            for (FilterAndSort filterAndSort : list) {
                if (!type.equals(filterAndSort.type) || filterAndSort.value == null || filterAndSort.value.isEmpty())
                    continue;
                if (TYPE_SORT.equals(type))
                    return filterAndSort.value;
                if (result.length() > 0) result.append(",");
                result.append(filterAndSort.key).append(":").append(filterAndSort.value);
            }
            return result.toString();
        }

        protected FilterAndSort(Parcel in) {
            type = in.readString();
            label = in.readString();
            key = in.readString();
            value = in.readString();
            display = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(label);
            dest.writeString(key);
            dest.writeString(value);
            dest.writeString(display);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<FilterAndSort> CREATOR = new Creator<FilterAndSort>() {
            @Override
            public FilterAndSort createFromParcel(Parcel in) {
                return new FilterAndSort(in);
            }

            @Override
            public FilterAndSort[] newArray(int size) {
                return new FilterAndSort[size];
            }
        };
    }
}
