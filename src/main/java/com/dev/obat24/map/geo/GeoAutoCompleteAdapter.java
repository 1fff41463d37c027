/*
 * Supplies the suggestion list of the address search by geocoding the typed text. The Filter from
 * getFilter calls findLocations on its worker thread. findLocations turns up to MAX_RESULTS
 * Geocoder addresses, inside a box around Indonesia, into GeoSearchResult rows. publishResults
 * then swaps them into resultList, which getCount, getItem and getView read.
 */
package com.dev.obat24.map.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of the map's address search, looked up by the device's Geocoder within Indonesia.
 */
public class GeoAutoCompleteAdapter extends BaseAdapter implements Filterable {

    /**
     * Most addresses asked of the Geocoder per lookup.
     */
    private static final int MAX_RESULTS = 5;
    // The box around Indonesia the lookup is limited to.
    private static final double LOWER_LEFT_LATITUDE = -11.5;
    private static final double LOWER_LEFT_LONGITUDE = 94.5;
    private static final double UPPER_RIGHT_LATITUDE = 6.5;
    private static final double UPPER_RIGHT_LONGITUDE = 141.5;

    private final Context context;
    /**
     * publishResults replaces this list as a whole rather than editing it.
     */
    private List<GeoSearchResult> resultList = new ArrayList<>();

    public GeoAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public GeoSearchResult getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a view is inflated only when there is none to reuse, and its text is
        // set either way.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.map_geo_search_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.map_geo_search_item_text)).setText(getItem(position).getDisplay());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            /**
             * Runs on the filter's worker thread, where the blocking Geocoder lookup belongs.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint, or a device without a Geocoder, leaves count at 0, which
                // publishResults treats as no hits.
                if (constraint != null && Geocoder.isPresent()) {
                    List<GeoSearchResult> results = findLocations(constraint.toString());
                    filterResults.values = results;
                    filterResults.count = results.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With hits, the list is swapped and redrawn. With none, resultList stays as it
                // was and only notifyDataSetInvalidated is sent.
                if (results != null && results.count > 0) {
                    resultList = (List<GeoSearchResult>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // This is the text placed in the box when a row is picked: the one-line
                // description, not the two-line display.
                return ((GeoSearchResult) resultValue).getDescription();
            }
        };
    }

    private List<GeoSearchResult> findLocations(String query) {
        List<GeoSearchResult> results = new ArrayList<>();
        Geocoder geocoder = new Geocoder(context, AppUtils.getInstance().getLocale());
        try {
            List<Address> addresses = geocoder.getFromLocationName(query, MAX_RESULTS,
                    LOWER_LEFT_LATITUDE, LOWER_LEFT_LONGITUDE, UPPER_RIGHT_LATITUDE, UPPER_RIGHT_LONGITUDE);
            // The Geocoder may return null as well as an empty list; both give no results.
            if (addresses == null) return results;
            for (Address address : addresses) {
                List<String> lines = new ArrayList<>();
                // The bound is inclusive because getMaxAddressLineIndex is the last index. It is
                // -1 when the address has no lines, which skips the loop.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (address.getAddressLine(i) != null) lines.add(address.getAddressLine(i));
                }
                // For example, lines "Line A" and "City B" give "Line A, City B". With no lines,
                // the feature name stands in, or the query when there is no name either.
                String description = TextUtils.join(", ", lines);
                String name = address.getFeatureName() != null ? address.getFeatureName() : query;
                if (description.isEmpty()) description = name;
                // The full address text is the id: a geocoding query resolves it to the position.
                results.add(new GeoSearchResult(description, description, name + "\n" + description));
            }
        } catch (IOException | IllegalArgumentException e) {
            // A failed lookup is only logged, and the list built so far is returned.
            DebugUtils.getInstance().e("GeoAutoCompleteAdapter", "findLocations: " + e.getMessage());
        }
        return results;
    }
}
