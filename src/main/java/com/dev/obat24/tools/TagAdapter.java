/*
 * RecyclerView adapter that shows each Tag's text, trimmed, in one row. Tapping a row opens
 * ProductListActivity with type "TYPE_STANDARD" and the tag's untrimmed text as the search query.
 * The list is held by reference, so the adapter reflects whatever the caller's list holds when
 * rows are bound or clicked.
 */
package com.dev.obat24.tools;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.product.list.ProductListActivity;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
	private BaseActivity activity;
	private List<Tag> tagList;

	public TagAdapter(BaseActivity activity, List<Tag> list) {
		this.activity = activity;
		tagList = list;
	}

	public class TagViewHolder extends RecyclerView.ViewHolder {
		public View itemView;
		public TextView tag;

		public TagViewHolder(View v) {
			super(v);
			itemView = v;
			tag = (TextView) itemView.findViewById(R.id.tools_tag_recycler_text);
		}
	}

	@Override
	public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tools_tag_recycler, parent, false);
		return new TagViewHolder(view);
	}

	@Override
	public void onBindViewHolder(TagViewHolder holder, final int clickPosition) {
		Tag tag = tagList.get(clickPosition);
		// Trimming applies only to the displayed text; the search query sent on click uses the raw
		// tag value.
		holder.tag.setText(tag.getTag().trim());

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener looks up the tag again using the position captured at bind time, so
				// the click uses whatever item sits at that index when it is tapped.
				Tag tag = tagList.get(clickPosition);
				Intent intent = new Intent(activity, ProductListActivity.class);
				intent.putExtra("INDICATOR_EXTRA_TYPE", "TYPE_STANDARD");
				intent.putExtra("INDICATOR_EXTRA_SEARCH_QUERY", tag.getTag());
				activity.startActivity(intent);
			}
		});
	}

	@Override
	public int getItemCount() {
		return tagList.size();
	}
}
