/*
 * Binds each game chance to a row with a styled label, an optional button that opens the related
 * order, and a play button that opens the daily-point game for that chance. The activity builds
 * this adapter only after parsing a non-empty chance list, and the rows read that list as given.
 * The BaseActivity is used both to start the next screens and to show a loading state, which the
 * history activity's onResume later dismisses.
 */
package com.dev.obat24.k24klikpoint.history;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.k24klikpoint.GamificationChance;
import com.dev.obat24.k24klikpoint.dailypoint.DailyPointActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.StringStyleBuilder;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;

import java.util.List;

public class GamificationChanceRecyclerAdapter extends RecyclerView.Adapter<GamificationChanceRecyclerAdapter.ViewHolder> {

	private BaseActivity activity;
	private List<GamificationChance> gamificationChances;

	public GamificationChanceRecyclerAdapter(BaseActivity activity, List<GamificationChance> gamificationChances) {
		this.activity = activity;
		this.gamificationChances = gamificationChances;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.k24klikpoint_chance_recycler, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		// final so the click listeners below can capture this row's chance.
		final GamificationChance gamificationChance = gamificationChances.get(position);

		// Label example: order code A1 and duration 30 give "Kesempatan bermain game dari
		// transaksi #A1 selama <30 via standardNumberFormat> detik (berlaku sampai <endDate>)"
		// with code and duration bold; a missing code or a zero duration drops that part.
		StringStyleBuilder stringStyleBuilder = new StringStyleBuilder().addRegular("Kesempatan bermain game");
		if (gamificationChance.forOrderCode != null && !gamificationChance.forOrderCode.isEmpty()) {
			stringStyleBuilder = stringStyleBuilder.addRegular(" dari transaksi ").addBold("#" + gamificationChance.forOrderCode);
			holder.textViewDetailTransaksi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the order's detail screen, passing the code under
					// INDICATOR_EXTRA_TRANSACTION_CODE.
					Intent intent = new Intent(activity, TransactionDetailActivity.class);
					intent.putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", gamificationChance.forOrderCode);
					activity.startActivity(intent);
				}
			});
			LayoutUtils.getInstance().setVisibility(holder.textViewDetailTransaksi, true);
		} else {
			// Holders are recycled, so the listener and visibility left by an earlier row that had
			// an order code must be cleared here.
			holder.textViewDetailTransaksi.setOnClickListener(null);
			LayoutUtils.getInstance().setVisibility(holder.textViewDetailTransaksi, false);
		}
		if (gamificationChance.duration != null && gamificationChance.duration > 0) {
			stringStyleBuilder = stringStyleBuilder.addRegular(" selama ").addBold(AppUtils.getInstance().standardNumberFormat(gamificationChance.duration) + " detik");
		}
		stringStyleBuilder.addRegular(" (berlaku sampai " + AppUtils.getInstance().displayHumanDateFormat(gamificationChance.endDate) + ")");
		holder.textViewLabel.setText(stringStyleBuilder.get(), TextView.BufferType.SPANNABLE);
		holder.textViewMainkan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows loading, then starts the game screen with this chance's id; onResume of
				// the history activity dismisses the loading on return.
				activity.showLoading();
				Intent intent = new Intent(activity, DailyPointActivity.class);
				intent.putExtra("INDICATOR_EXTRA_GAMIFICATION_CHANCE_ID", gamificationChance.id);
				activity.startActivity(intent);
			}
		});


	}

	@Override
	public int getItemCount() {
		// The list must be non-null; the activity only creates this adapter with a parsed,
		// non-empty list.
		return gamificationChances.size();
	}

	/**
	 * Looks up the three row views once per inflated layout, so binding does not repeat
	 * findViewById.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public View itemView;
		public TextView textViewLabel;
		public TextView textViewDetailTransaksi;
		public TextView textViewMainkan;

		public ViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			this.textViewLabel = itemView.findViewById(R.id.k24klikpoint_chance_recycler_text_label);
			this.textViewDetailTransaksi = itemView.findViewById(R.id.k24klikpoint_chance_recycler_button_detail);
			this.textViewMainkan = itemView.findViewById(R.id.k24klikpoint_chance_recycler_button_mainkan);
		}
	}
}
