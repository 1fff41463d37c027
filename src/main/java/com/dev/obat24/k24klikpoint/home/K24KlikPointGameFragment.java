/*
 * Shows the game tab: a daily point tile, a list of gamification chances and a gift button. Its
 * state fields are set from outside and drawn by updateLayout, so whoever changes them must call
 * updateLayout to redraw. updateLayout draws only after the fragment is attached and its views are
 * found. The tile opens DailyPointActivity only while the point has not been collected, and the
 * gift button opens KadoActivity; both first call the activity's showLoading. setActivity must be
 * called before the view is created, since the click handlers and the chance adapter use it.
 */
package com.dev.obat24.k24klikpoint.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.k24klikpoint.GamificationChance;
import com.dev.obat24.k24klikpoint.dailypoint.DailyPointActivity;
import com.dev.obat24.k24klikpoint.history.GamificationChanceRecyclerAdapter;
import com.dev.obat24.k24klikpoint.kado.KadoActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

public class K24KlikPointGameFragment extends BaseFragment {

    K24KlikPointHomeActivity activity;

    View layoutDaily;
    TextView textViewDailyHeader;
    TextView textViewDailyDescription;

    View layoutChance;
    View buttonKado;
    RecyclerView recyclerViewChance;

    Boolean isCreated = false;

    /**
     * Fixed texts for the tile; when non-null they replace the default texts, whether or not the
     * point was collected.
     */
    String textHeader = null;
    String textDescription = null;

    /**
     * Starts true, so the tile is gray and not clickable until the state says the point can be
     * collected.
     */
    Boolean hasGotPoint = true;
    /**
     * Formatted into the description: duration while the point is open, nextDuration once it is
     * collected. A null value in either case gives the default description.
     */
    Double duration = null;
    Double nextDuration = null;
    List<GamificationChance> gamificationChances = new ArrayList<>();

    /**
     * Starts false, so the gift button stays hidden until this is set.
     */
    Boolean kadoActive = false;

    public K24KlikPointGameFragment setActivity(K24KlikPointHomeActivity activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.k24klikpoint_game_fragment, container, false);

        layoutDaily = view.findViewById(R.id.k24klikpoint_history_activity_button_mainkan);
        textViewDailyHeader = view.findViewById(R.id.k24klikpoint_history_activity_text_mainkan_header);
        textViewDailyDescription = view.findViewById(R.id.k24klikpoint_history_activity_text_mainkan_description);

        layoutChance = view.findViewById(R.id.k24klikpoint_game_fragment_chance_sub);
        recyclerViewChance = view.findViewById(R.id.k24klikpoint_game_fragment_chance_sub_recycler);

        buttonKado = view.findViewById(R.id.k24klikpoint_history_activity_button_kado);

        // The layout manager is set before updateLayout may attach an adapter.
        recyclerViewChance.setLayoutManager(new LinearLayoutManager(act()));

        // Set before the first updateLayout, which does nothing until the views are found.
        isCreated = true;
        updateLayout();

        buttonKado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showLoading();
                startActivity(new Intent(activity, KadoActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        updateLayout();
    }

    public void updateLayout() {
        if(isAdded() && isCreated) {

            if(textHeader != null) {
                textViewDailyHeader.setText(textHeader);
            }
            if(textDescription != null) {
                textViewDailyDescription.setText(textDescription);
            }

            // Point already collected: gray tile and alt header, and the tile no longer opens the
            // game.
            if(hasGotPoint) {
                // The listener is cleared because a tile redrawn after the point was collected
                // would otherwise keep the earlier handler that opens the game.
                layoutDaily.setOnClickListener(null);
                if(textHeader == null) {
                    textViewDailyHeader.setText(getString(R.string.k24klikpoint_history_mainkan_text_header_alt));
                }
                if(textDescription == null) {
                    if (nextDuration != null) {
                        // The number is passed through standardNumberFormat and fills the
                        // placeholder in the description string.
                        textViewDailyDescription.setText(getString(R.string.k24klikpoint_history_mainkan_text_description, AppUtils.getInstance().standardNumberFormat(nextDuration)));
                    } else {
                        textViewDailyDescription.setText(getString(R.string.k24klikpoint_history_mainkan_text_description_default));
                    }
                }
                layoutDaily.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryGrayDarker));
            } else {
                if(textHeader == null) {
                    textViewDailyHeader.setText(getString(R.string.k24klikpoint_history_mainkan_text_header));
                }
                if(textDescription == null) {
                    if (duration != null) {
                        textViewDailyDescription.setText(getString(R.string.k24klikpoint_history_mainkan_text_description, AppUtils.getInstance().standardNumberFormat(duration)));
                    } else {
                        textViewDailyDescription.setText(getString(R.string.k24klikpoint_history_mainkan_text_description_default));
                    }
                }
                layoutDaily.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryRed));

                layoutDaily.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showLoading();
                        Intent intent = new Intent(act(), DailyPointActivity.class);
                        startActivity(intent);
                    }
                });
            }

            // Each redraw builds a new adapter from the current list, and an empty list hides the
            // whole chance section.
            if(gamificationChances.size() > 0) {
                recyclerViewChance.setHasFixedSize(true);
                recyclerViewChance.setAdapter(new GamificationChanceRecyclerAdapter(activity, gamificationChances));

                LayoutUtils.getInstance().setVisibility(layoutChance, true);
            } else {
                LayoutUtils.getInstance().setVisibility(layoutChance, false);
            }

            // Visibility follows kadoActive on every redraw, so turning it off hides the button
            // again.
            LayoutUtils.getInstance().setVisibility(buttonKado, kadoActive);
        }
    }
}
