/*
 * Shows the outlets near the given coordinates for the items in the cart, and returns the one the
 * user picks. onCreate reads the previous outlet, the coordinates and the cart from the intent,
 * then starts the load call. getCall builds the request from these, and doOnApiCallSuccess fills
 * the list shared with the adapter and re-checks the previously selected row. A tap on a row
 * reaches onItemClick, which records the pick. The save button or a confirmed back press returns
 * the pick only when it differs from the previous outlet.
 */
package com.dev.obat24.transaction.checkout.payment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class ListOutletActivity extends ApiSupportedActivity implements ListOutletRecyclerAdapter.OnItemClicked{

    public static final String INDICATOR_EXTRA_OUTLET_NAME_OLD  = "INDICATOR_EXTRA_OUTLET_NAME_OLD";
    public static final String INDICATOR_EXTRA_OUTLET_ID_OLD    = "INDICATOR_EXTRA_OUTLET_ID_OLD";
    public static final String INDICATOR_EXTRA_OUTLET_NAME      = "INDICATOR_EXTRA_OUTLET_NAME";
    public static final String INDICATOR_EXTRA_OUTLET_ID        = "INDICATOR_EXTRA_OUTLET_ID";
    public static final String INDICATOR_EXTRA_OUTLET_ADDRESS      = "INDICATOR_EXTRA_OUTLET_ADDRESS";
    public static final String INDICATOR_EXTRA_LATITUDE         = "INDICATOR_EXTRA_LATITUDE";
    public static final String INDICATOR_EXTRA_LONGITUDE        = "INDICATOR_EXTRA_LONGITUDE";
    public static final String INDICATOR_EXTRA_CART_LIST        = "INDICATOR_EXTRA_CART_LIST";


    /**
     * The position extra works both ways: it comes in as the previously chosen row and goes back
     * out as the newly chosen one.
     */
    public static final String INDICATOR_EXTRA_ADDRESS_POSITION = "INDICATOR_EXTRA_ADDRESS_POSITION";
    /**
     * Tells this activity's own request apart from others in getCall and doOnApiCallSuccess.
     */
    private static final int INDICATOR_CALL_LOAD_DATA_OUTLET = 1;

    Toolbar toolbar;
    RecyclerView listOutletRecycler;
    LinearLayoutManager layoutListOutlet;
    TextView outletText;
    Button saveButton;
    ListOutletRecyclerAdapter listOutletAdapter;

    List<ListOutlet> listOutlets;
    List<Cart> listCarts;

    String latitude = "";
    String longitude = "";

    /**
     * outletId stays "" until the user taps a row; it is then compared with outletIdOld to decide
     * whether anything changed.
     */
    String outletIdOld = "";
    String outletNameOld = "";
    String outletId = "";
    String outletName = "";
    String outletAddress = "";
    int outletPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_outlet_activity);
        DebugUtils.getInstance().v("Create ListOutletActivity");

        toolbar = (Toolbar) findViewById(R.id.list_outlet_activity_toolbar);
        listOutletRecycler = (RecyclerView) findViewById(R.id.list_outlet_activity_recycler);
        outletText = (TextView) findViewById(R.id.list_outlet_name);
        saveButton = (Button) findViewById(R.id.list_outlet_button);

        initToolbar(toolbar, "Pilih Outlet");

        // Defaults to 0, so when the extra is absent the first loaded outlet gets checked.
        outletPosition          = getIntent().getIntExtra(INDICATOR_EXTRA_ADDRESS_POSITION, 0);
        listOutlets             = new ArrayList();
        // The adapter keeps this same list instance, so adding outlets to it and then calling
        // notifyDataSetChanged updates the view.
        listOutletAdapter       = new ListOutletRecyclerAdapter(this, listOutlets);
        layoutListOutlet        = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listOutletRecycler.setLayoutManager(layoutListOutlet);
        listOutletRecycler.setAdapter(listOutletAdapter);
        listOutletAdapter.setOnClick(this);

        // These extras go straight into the label and the request parameters. outletIdOld is only
        // ever the argument of equals, never its receiver.
        outletNameOld       = getIntent().getStringExtra(INDICATOR_EXTRA_OUTLET_NAME_OLD);
        outletIdOld         = getIntent().getStringExtra(INDICATOR_EXTRA_OUTLET_ID_OLD);
        latitude            = getIntent().getStringExtra(INDICATOR_EXTRA_LATITUDE);
        longitude           = getIntent().getStringExtra(INDICATOR_EXTRA_LONGITUDE);
        listCarts           = getIntent().getParcelableArrayListExtra(INDICATOR_EXTRA_CART_LIST);

        // The label shows the previous outlet until the user taps a row.
        outletText.setText(outletNameOld);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-checking a row after loading does not set outletId, so a save still needs an
                // explicit tap.
                if(outletId.isEmpty()){
                    Toast.makeText(act(), "Anda belum memilih outlet", Toast.LENGTH_SHORT).show();
                }else{
                    // Choosing the same outlet again finishes without setting a result, so the
                    // activity's default cancel result applies.
                    if(outletId.equals(outletIdOld)){
                        finish();
                    }else{
                        getIntent().putExtra(INDICATOR_EXTRA_OUTLET_ID, outletId);
                        getIntent().putExtra(INDICATOR_EXTRA_OUTLET_NAME, outletName);
                        getIntent().putExtra(INDICATOR_EXTRA_OUTLET_ADDRESS, outletAddress);
                        getIntent().putExtra(INDICATOR_EXTRA_ADDRESS_POSITION, outletPosition);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
            }
        });

        initApiCall(INDICATOR_CALL_LOAD_DATA_OUTLET);
    }

    @Override
    public void onItemClick(int position, ListOutletRecyclerAdapter.ListOutletViewHolder holder) {
        // The returned name carries the distance, for example "Name (1.2 KM)". The position is
        // kept so the caller can hand it back next time.
        outletId        = listOutlets.get(position).getId().toString();
        outletName      = listOutlets.get(position).getName()+" ("+listOutlets.get(position).getDistance()+" KM)";
        outletAddress   = listOutlets.get(position).getAddress();
        outletText.setText(outletName);
        outletPosition  = position;
    }

    @Override
    public void onBackPressed() {
        // Without a new, different pick the screen just closes. Otherwise a dialog asks whether to
        // save: yes returns the same extras as the save button, and no closes without a result.
        if(outletId.isEmpty() || outletId.equals(outletIdOld)){
            finish();
        }else{
            MessageHelper messageHelper = new MessageHelper(this);
            messageHelper.setMessage(getString(R.string.pilih_outlet_save_alert))
                    .setOkButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getIntent().putExtra(INDICATOR_EXTRA_OUTLET_ID, outletId);
                            getIntent().putExtra(INDICATOR_EXTRA_OUTLET_NAME, outletName);
                            getIntent().putExtra(INDICATOR_EXTRA_OUTLET_ADDRESS, outletAddress);
                            getIntent().putExtra(INDICATOR_EXTRA_ADDRESS_POSITION, outletPosition);
                            setResult(RESULT_OK, getIntent());
                            finish();
                        }
                    })
                    .setCancelButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).show();
        }

    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        Call<JsonObject> result;

        if (indicator == INDICATOR_CALL_LOAD_DATA_OUTLET) {

            // Besides latitude and longitude, each cart entry adds two keys; two items give
            // items[0][id], items[0][qty], items[1][id] and items[1][qty]. Quantities are cast to
            // int, and listCarts must be non-null.
            Map<String, Object> params = new HashMap();

            params.put("latitude", latitude);
            params.put("longitude", longitude);

            for(int i=0;i<listCarts.size();i++){
                Cart item = listCarts.get(i);

                String formString   = "items["+i+"][%s]";
                String keyId        = String.format(formString, "id");
                String keyQty       = String.format(formString, "qty");
                params.put(keyId, item.getProductId());
                params.put(keyQty, (int) item.getQuantity());
            }

            result = getApiService().listOutletADA(params);
        } else {
            // Leaves any other indicator to the base activity.
            result = super.getCall(indicator);
        }

        return result;
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_LOAD_DATA_OUTLET) {
            // Expects a "data" array whose entries carry id, name, address and distance, with
            // distance read as a string.
            JsonArray data = response.body().get("data").getAsJsonArray();
            for (int i = 0; i < data.size(); i++) {
                JsonObject r = data.get(i).getAsJsonObject();
                ListOutlet listOutlet = new ListOutlet(r.get("id").getAsInt(),
                        r.get("name").getAsString(),
                        r.get("address").getAsString(),
                        r.get("distance").getAsString()
                );
                listOutlets.add(listOutlet);
            }
            listOutletAdapter.notifyDataSetChanged();

            if(listOutlets.size() > 0){
                // Restores the check mark at the incoming position. The address is taken from that
                // row only when the position is in range; otherwise it is cleared.
                listOutletAdapter.setLastCheckedPosition(outletPosition);
                if(outletPosition >= 0 && outletPosition < listOutlets.size()){
                    outletAddress = listOutlets.get(outletPosition).getAddress();
                }else{
                    outletAddress = "";
                }

            }
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }
}
