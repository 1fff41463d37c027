/*
 * Binds Video items to rows that show a thumbnail and a description, and opens the video when a
 * row is tapped. The list is kept by reference, so the owner can change it and then call
 * notifyDataSetChanged. The isFullWidth flag is fixed at construction and resizes the thumbnail
 * and description to fill the row width.
 */
package com.dev.obat24.home.video;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;

import java.util.List;

public class VideoRecyclerAdapter extends RecyclerView.Adapter<VideoRecyclerAdapter.VideoViewHolder> {
    /**
     * Used for loading images, reading resources and starting the video intent.
     */
    AppCompatActivity activity;
    List<Video> videos;
    /**
     * Stays false when the two-argument constructor is used.
     */
    boolean isFullWidth = false;

    public VideoRecyclerAdapter(AppCompatActivity activity, List<Video> videos) {
        this.activity = activity;
        this.videos = videos;
    }

    public VideoRecyclerAdapter(AppCompatActivity activity, List<Video> videos, boolean isFullWidth){
        this.activity = activity;
        this.videos = videos;
        this.isFullWidth = isFullWidth;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.beranda_video_recycler, parent, false);
        VideoViewHolder vh = new VideoViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        final Video video = videos.get(position);

        if (isFullWidth) {
            // These sizes are applied on every bind when the flag is set; getDimension converts
            // the dimension to pixels. With the flag off, the layout params from the inflated row
            // stay as they are.
            holder.image.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.video_list_height);
            holder.image.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.description.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Load Video Thumbnail
        if (activity != null) {
            // Thumbnails are cached on disk in every form. A placeholder shows while loading, the
            // noimage drawable shows on failure, and the image appears without animation.
            Glide.with(activity)
                    .load(video.getUrlImage())
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.product_placeholder)
                    .error(R.drawable.noimage)
                    .dontAnimate())
                    .into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.noimage);
        }

        // Load Video Description
        holder.description.setText(video.getDescription());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The YouTube app is tried first through the vnd.youtube scheme with the video ID.
                // If no app handles that intent, the ActivityNotFoundException leads to an
                // ACTION_VIEW of the video URL instead.
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + video.getVideoID()));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getUrlVideo()));
                try {
                    activity.startActivity(appIntent);
                } catch (ActivityNotFoundException ex) {
                    activity.startActivity(webIntent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same view as the superclass itemView; the row click listener is set on it.
         */
        public View itemView;

        public ImageView image;
        public TextView description;

        public VideoViewHolder(View v) {
            super(v);

            itemView = v;

            image = (ImageView) v.findViewById(R.id.beranda_video_image);
            description = (TextView) v.findViewById(R.id.beranda_video_description);
        }
    }
}
