/*
 * Shows the user's saved search history in a recycler and, as they type, swaps in quick product
 * matches from a lite search request. Typing at least two non-blank characters starts the request
 * through the inherited API-call flow: setCallRequiredField and initApiCall, then getCall builds
 * the call and the doOnApiCall callbacks handle the outcome. Short queries, failures and empty
 * results put the history adapter back. Submitting, or tapping the search icon, opens
 * ProductListActivity with request code 0, and when it returns the history is reloaded from the
 * database helper. The history list is shared with ProductSearchRecyclerAdapterString, which calls
 * back into delete and deleteAll.
 */
package com.dev.obat24.product.search;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.product.list.ProductListActivity;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ProductSearchActivity extends ApiSupportedActivity implements SearchView.OnQueryTextListener {

    /**
     * Identifies the lite search request; getCall and the doOnApiCall callbacks compare against it
     * to tell this request apart from those the superclass handles.
     */
    private static final int INDICATOR_CALL_SEARCH_LITE = 5;

    @Override
    public String getTag() {
        return "ProductSearchActivity";
    }

    /**
     * Starts the search screen from any Context with a plain intent that carries no extras.
     */
    public static class Factory {
        public static void launch(Context context) {
            context.startActivity(new Intent(context, ProductSearchActivity.class));
        }
    }

    /**
     * Initialize needed variable
     */
    SwipeRefreshLayout swipeContainer;
    RecyclerView productRecycler;
    ProductSearchRecyclerAdapterString productHistoryAdapter;
    SearchView searchView;
    /**
     * Each row is {marker, query}. Only row 0 gets the marker "historyFirst", which makes that row
     * show the heading and the delete-all button. The adapter holds this same list instance, so
     * delete and deleteAll change it in place and then notify the adapter.
     */
    List<String[]> productHistory = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_search_activity);
        DebugUtils.getInstance().v("onCreate: ProductSearchActivity");

        // Find widget
        Toolbar toolbar = (Toolbar) findViewById(R.id.search_activity_toolbar);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.product_search_activity_swipe);
        productRecycler = (RecyclerView) findViewById(R.id.product_search_activity_recycler);
        initToolbar(toolbar, null);

        // Set toolbar content insets
        toolbar.setContentInsetsAbsolute(0, toolbar.getContentInsetRight());

        // Disable swipe to refresh
        swipeContainer.setEnabled(false);

        // Set layout to recycler
        productRecycler.setLayoutManager(new LinearLayoutManager(this));

        // Get product Recent Search history
        getProductHistory();

        // Set adapter to history
        setAdapterToHistory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Retrieve item and set the SearchView
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search_searchview));
        searchView.setOnQueryTextListener(this);

        // get searchable Info
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, ProductSearchActivity.class)));

        // Set hint for search view
        if(!getDbHelper().getConfigParam("PLACEHOLDER_SUGGESTION", "").equals("")) {
            final Integer interval = Integer.parseInt(getDbHelper().getConfigParam("INTERVAL_SUGGESTION", "5000"));
            final String suggestion = getDbHelper().getConfigParam("PLACEHOLDER_SUGGESTION", "");
            final String[] array = suggestion.split(",");

            // Rotate through the suggestions as query hint
            searchView.post(new Runnable() {
                // The runnable keeps its own index, which wraps back to 0 after the last entry:
                // with three entries it runs 0, 1, 2, 0.
                int index = 0;
                @Override
                public void run() {
                    searchView.setQueryHint("Coba cari \"" + array[index] + "\"");
                    index++;
                    if (index == array.length) {
                        index = 0;
                    }
                    // Re-posts itself on each run, so the hint keeps cycling.
                    searchView.postDelayed(this, interval);
                }
            });
        } else {
            searchView.setQueryHint("Ketik keluhan / obat yang Anda cari");
        }

        // Set search view style
        searchView.setIconifiedByDefault(false);
        // Removing the magnifier icon and adding it back without an index appends it to the end of
        // its LinearLayout, placing it after the text field.
        ImageView searchIcon = (ImageView)searchView.findViewById(R.id.search_mag_icon);
        LinearLayout linearLayout = (LinearLayout) searchIcon.getParent();
        linearLayout.removeView(searchIcon);
        linearLayout.addView(searchIcon);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty query is ignored here. A query made only of spaces passes this
                // check and is then trimmed by showProductList.
                if(!searchView.getQuery().toString().isEmpty()) {
                    showProductList(searchView.getQuery().toString());
                }
            }
        });
        // Integer.MAX_VALUE as max width lets the search view stretch across the whole toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setFocusable(true);
        searchView.requestFocus();

        // Set cursor of search view text
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView textView = (AutoCompleteTextView) searchView.findViewById(id);
        try {
            // Sets the text view's cursor drawable resource to 0 through reflection. If the field
            // cannot be found or set, the exception is only logged and the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(textView, 0); //This sets the cursor resource ID to 0
        } catch (Exception e) {
            DebugUtils.getInstance().v("mCursorDrawableRes exception");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal;
        switch (item.getItemId()) {
            // The home button hides the soft keyboard and then finishes. Every other item is
            // passed to the superclass.
            case android.R.id.home:
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if(indicator == INDICATOR_CALL_SEARCH_LITE) {
            // Reads the query from the search view when the call is built, not from the text
            // passed to onQueryTextChange.
            return getApiService().searchProductLite(searchView.getQuery().toString());
        } else {
            return super.getCall(indicator);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // getTrimmedLength ignores leading and trailing whitespace. So "a" or " a " shows history,
        // while " ab " (trimmed length 2) starts a search.
        if (newText != null && !newText.isEmpty() && TextUtils.getTrimmedLength(newText) >= 2) {
            swipeContainer.setRefreshing(true);
            // Registers "data" as the required response field before starting the call;
            // doOnApiCallSuccess parses that same member.
            setCallRequiredField(INDICATOR_CALL_SEARCH_LITE, "data");
            initApiCall(INDICATOR_CALL_SEARCH_LITE);
        } else {
            setAdapterToHistory();
        }
        return true;
    }

    @Override
    protected void doOnApiCallFinish(int indicator) {
        super.doOnApiCallFinish(indicator);
        if(indicator == INDICATOR_CALL_SEARCH_LITE) {
            // Clears the spinner started in onQueryTextChange.
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if(indicator == INDICATOR_CALL_SEARCH_LITE) {
            // Rechecks the two-character rule, because the text may have changed while the request
            // ran. If the query was shortened or cleared meanwhile, history is shown instead of
            // the results.
            if(searchView.getQuery() != null && !searchView.getQuery().toString().isEmpty() && TextUtils.getTrimmedLength(searchView.getQuery().toString()) >= 2) {
                List<Product> products = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"), new TypeToken<List<Product>>() {
                }.getType());
                // An empty result list falls through to history rather than showing an empty
                // recycler.
                if (products.size() > 0) {
                    productRecycler.setAdapter(new ProductSearchRecyclerAdapter(act(), products));
                    return;
                }
            }
            setAdapterToHistory();
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    @Override
    protected void doOnApiCallFail(int indicator, String message) {
        // A failure for any indicator restores the history view before the superclass handles the
        // message.
        setAdapterToHistory();
        super.doOnApiCallFail(indicator, message);
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        showProductList(query);
        return true;
    }

    /**
     * Sends the trimmed query as a standard list search. Request code 0 makes onActivityResult
     * reload history when that screen returns.
     */
    private void showProductList(String query) {
        Intent productListIntent = new Intent(this, ProductListActivity.class);
        productListIntent.putExtra("INDICATOR_EXTRA_TYPE", "TYPE_STANDARD");
        productListIntent.putExtra("INDICATOR_EXTRA_SEARCH_QUERY", query.trim());
        startActivityForResult(productListIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The history adapter also uses request code 0, so returning from either entry point
        // refreshes the history, whatever the result code.
        if(requestCode == 0) {
            // Get product search history and set to history adapter
            getProductHistory();
            setAdapterToHistory();
        }
    }

    /**
     * Rebuilds the rows from the database and creates a new adapter over them each time. For
     * example, history ["x", "y"] becomes [{"historyFirst", "x"}, {"", "y"}].
     */
    private void getProductHistory() {
        productHistory.clear();
        List<String> history = getDbHelper().getSearchHistory();
        for(int i = 0; i < history.size(); i++) {
            String[] tmpArray = {"", history.get(i)};
            if(i == 0) {
                tmpArray[0] = "historyFirst";
            }
            productHistory.add(tmpArray);
        }
        productHistoryAdapter = new ProductSearchRecyclerAdapterString(this, productHistory);
        setAdapterToHistory();
    }

    private void setAdapterToHistory() {
        productRecycler.setAdapter(productHistoryAdapter);
    }

    /**
     * Removes the entry from the database by its text and from the list by position, so the
     * position must belong to that same query. If row 0 is deleted, the new first row takes the
     * marker and a full refresh redraws its heading. For example, [H:x, :y] with position 0
     * deleted becomes [H:y].
     */
    public void delete(String query, int position) {
        getDbHelper().removeSeachHistory(query);
        productHistory.remove(position);
        productHistoryAdapter.notifyItemRemoved(position);
        if(position == 0 && productHistory.size() > 0 && productHistory.get(0).length > 0) {
            productHistory.get(0)[0] = "historyFirst";
            productHistoryAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Empties both the database history and the shared list, then redraws everything.
     */
    public void deleteAll() {
        getDbHelper().clearSeachHistory();
        productHistory.clear();
        productHistoryAdapter.notifyDataSetChanged();
    }
}
