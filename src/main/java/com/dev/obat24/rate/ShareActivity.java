/*
 * Lets the user pick one or more selling points from a set of tags and shares a sentence built
 * from them through IntentUtils. The prefix, suffix and comma-separated options come from intent
 * extras, with built-in defaults that are kept when getIntentExtra does not report the extra.
 * Tapping a tag toggles its entry in selectedOptions. The adapter reads that map back on every
 * bind, and the share button reads it to build the text. Leaving by back or the close button
 * reopens RateProductPopUpActivity when an Nps was passed in.
 */
package com.dev.obat24.rate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.IntentUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ShareActivity extends ApiSupportedActivity {

    /**
     * Request code handed to the share call and compared in onActivityResult.
     */
    private int REQUEST_CODE_AFTER_SHARE = 102;

    // extra params
    public static final String EXTRA_SHARE_PREFIX = "EXTRA_SHARE_PREFIX";
    public static final String EXTRA_SHARE_SUFFIX = "EXTRA_SHARE_SUFFIX";
    public static final String EXTRA_SHARE_OPTIONS = "EXTRA_SHARE_OPTIONS";

    /**
     * Optional Nps, passed back to RateProductPopUpActivity when this screen is left.
     */
    public static final String EXTRA_NPS_TO_PASS = "EXTRA_NPS_TO_PASS";

    Nps nps;
    String sharePrefix;
    String shareSuffix;
    String[] shareOptions;

    /**
     * Maps option text to a selected flag. Deselected options stay in the map as false, so an
     * empty map and a map of all-false entries both mean nothing is chosen.
     */
    Map<String, Boolean> selectedOptions = new HashMap<String, Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_activity);

        // read params from Intent
        sharePrefix = "Beli obat online di SehatMart itu …";
        // Each default is replaced only when getIntentExtra reports a String extra under that key.
        if (getIntentExtra(EXTRA_SHARE_PREFIX, String.class)) {
            sharePrefix = getIntent().getStringExtra(EXTRA_SHARE_PREFIX);
        }

        shareSuffix = "Yuk download SehatMart dan dapatkan manfaatnya. https://sehatmart.example/download";
        if (getIntentExtra(EXTRA_SHARE_SUFFIX, String.class)) {
            shareSuffix = getIntent().getStringExtra(EXTRA_SHARE_SUFFIX);
        }

        String temp = "mudah,cepat,obat lengkap,kemasan rapi";
        if (getIntentExtra(EXTRA_SHARE_OPTIONS, String.class)) {
            temp = getIntent().getStringExtra(EXTRA_SHARE_OPTIONS);
        }
        // Drops one space on either side of each comma, so "mudah, cepat ,rapi" splits into mudah,
        // cepat and rapi. The split pattern is quoted so the comma is matched literally.
        temp = temp.replace(", ", ",").replace(" ,", ",");
        shareOptions = temp.split(Pattern.quote(","));

        // May be null; onBackPressed checks for that before reopening the rating list.
        nps = getIntent().getParcelableExtra(EXTRA_NPS_TO_PASS);


        ((TextView) findViewById(R.id.prefix_textview)).setText(sharePrefix);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        // flex direction: row
        layoutManager.setFlexDirection(0);
        recyclerView.setLayoutManager(layoutManager);

        ShareOptionAdapter adapter = new ShareOptionAdapter(this, shareOptions);
        recyclerView.setAdapter(adapter);


        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // build text
                String text = "";
                // HashMap iteration order need not match the order of the tags on screen, so
                // selected options can appear in any order; false entries are skipped.
                for (Map.Entry<String,Boolean> entry : selectedOptions.entrySet()) {
                    if (!entry.getValue()){
                        continue;
                    }
                    text += (text.equals("") ? "" : ", ") +entry.getKey();
                }

                // Covers both cases: no tag was ever tapped, or every tapped tag was turned off
                // again.
                if (selectedOptions.size() == 0 || text.isEmpty()){
                    Toast.makeText(act(), "Silakan pilih salah satu keunggulan.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // replace last comma with 'dan'
                int loc = text.lastIndexOf(",");
                if (loc != -1) {
                    String afterLast = text.substring(loc + 2);
                    String beforeLast = text.substring(0, loc);
                    text = beforeLast + ", dan " + afterLast;
                }

                // Ellipsis marks are removed from the prefix so the sentence runs on. For example,
                // prefix "A …" and text "mudah, dan cepat" give "A mudah, dan cepat", then a blank
                // line and the suffix.
                text = sharePrefix.replace("…", "").replace("...", "").trim() + " " + text.trim() + "\n\n" + shareSuffix.trim();

                IntentUtils.getInstance().share(act(), text, REQUEST_CODE_AFTER_SHARE);
            }
        });
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_AFTER_SHARE){
        }
    }

    @Override
    public void onBackPressed() {

        // Reopens the rating list with the same Nps before this screen finishes.
        if (nps != null){
            Intent intent = new Intent(this, RateProductPopUpActivity.class);
            intent.putExtra(RateProductPopUpActivity.EXTRA_NPS, nps);
            startActivity(intent);
        }

        super.onBackPressed();
    }

    /**
     * One tag per option. Selection lives in the activity's map so it survives holder recycling.
     */
    private class ShareOptionAdapter extends RecyclerView.Adapter<ShareOptionAdapter.ViewHolder> {

        private String[] options;
        private ShareActivity activity;

        ShareOptionAdapter(ShareActivity activity, String[] options) {
            this.activity = activity;
            this.options = options;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tools_tag_recycler, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.option = options[position];
            // An option that was never tapped has no map entry, and the null comparison yields
            // false.
            holder.selected = Boolean.TRUE.equals(activity.selectedOptions.get(holder.option));
            holder.updateUI();
        }

        @Override
        public int getItemCount() {
            return options.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            String option;
            boolean selected = false;

            public ViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.tools_tag_recycler_text);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Updates both the holder's flag and the shared map, so the share text and
                        // later rebinds see the same state.
                        if (!selected) {
                            selected = true;
                            activity.selectedOptions.put(option, true);
                        } else {
                            selected = false;
                            activity.selectedOptions.put(option, false);
                        }
                        updateUI();
                    }
                });
            }

            void updateUI() {
                // Trimmed only for display; the map key keeps the untrimmed text.
                textView.setText(option.trim());

                if (selected) {
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryWhite));
                    LayoutUtils.getInstance().setBackgroundDrawable(activity, textView, R.drawable.share_option_background_active);
                } else {
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                    LayoutUtils.getInstance().setBackgroundDrawable(activity, textView, R.drawable.share_option_background);
                }
            }
        }
    }
}
