/*
 * Lists health videos in a vertical list that loads the next page when the user reaches the bottom
 * and restarts from page 1 on pull-to-refresh. The state shared across the callbacks is page,
 * isLoading and isReachEnd. getCall requests the current page and marks loading;
 * doOnApiCallSuccess appends parsed items and marks the end on a short page. doOnApiCallFail steps
 * the page back, and doOnApiCallFinish clears loading and the refresh spinner. videoList is the
 * same list object the adapter reads, so appending to it and notifying is enough to show new rows.
 */
package com.dev.obat24.home.video;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VideoActivity extends ApiSupportedActivity {
    private static final int INDICATOR_LOAD_VIDEO = 1;

    RecyclerView videoRecycler;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Passed by reference to VideoRecyclerAdapter and only ever cleared or appended in place,
     * never reassigned, so the adapter keeps seeing the current items.
     */
    List<Video> videoList = new ArrayList<>();
    /**
     * Set when a page returns fewer than five items; only a refresh clears it.
     */
    boolean isReachEnd = false;
    /**
     * True from the sending of a video call until it finishes; scrolling asks for no page meanwhile.
     */
    boolean isLoading = false;
    /**
     * The one-based page number sent with each request.
     */
    int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);

        // Sets the default font for views inflated through the context that attachBaseContext
        // wraps with Calligraphy.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/gotham-regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        initToolbar((Toolbar) findViewById(R.id.video_toolbar), "Video Sehat");

        videoRecycler = (RecyclerView) findViewById(R.id.video_recycler);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.video_swipe_refresh_layout);

        videoRecycler.setLayoutManager(new LinearLayoutManager(act(), LinearLayoutManager.VERTICAL, false));
        videoRecycler.setHasFixedSize(false);
        videoRecycler.setNestedScrollingEnabled(true);
        // Passing true selects the full-width row sizing in the adapter.
        videoRecycler.setAdapter(new VideoRecyclerAdapter(act(), videoList, true));
        videoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) view.getLayoutManager();
                if (!isReachEnd && !isLoading && linearLayoutManager != null) {
                    // Loads the next page once the last item is fully visible, unless the end was
                    // already reached or a page is still on its way.
                    if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == videoList.size()-1) {
                        loadMoreVideo(false);
                    }
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh resets paging and empties the list before requesting, so page 1
                // replaces the old rows instead of being appended to them. It sets page directly
                // rather than going through loadMoreVideo.
                isReachEnd = false;
                page = 1;
                videoList.clear();
                videoRecycler.getAdapter().notifyDataSetChanged();
                initApiCall(INDICATOR_LOAD_VIDEO);
            }
        });

        initApiCall(INDICATOR_LOAD_VIDEO);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Advances the page before the request, so getCall asks for the new page; a failed request
     * steps it back (doOnApiCallFail). With isReset it goes back to page 1.
     */
    public void loadMoreVideo(boolean isReset){
        if (isReset) {
            page = 1;
        } else {
            // Example: from page 2, a scroll load requests page 3; if that request fails,
            // doOnApiCallFail returns page to 2.
            page++;
        }
        initApiCall(INDICATOR_LOAD_VIDEO);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_LOAD_VIDEO) {
            // The flag is set here rather than in loadMoreVideo, so the first load and refreshes
            // also block scroll loads until doOnApiCallFinish runs.
            isLoading = true;
            return getApiService().videoSehat(page);
        } else {
            return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_LOAD_VIDEO) {
            JsonArray videoArray = response.body().get("data").getAsJsonArray();

            final Type ITEM_TYPE = new TypeToken<List<Video>>() {}.getType();
            // Gson converts the "data" array into Video objects with the formatter from AppUtils.
            // The TypeToken keeps the List<Video> element type that erasure would otherwise lose.
            List<Video> videos = AppUtils.getInstance().gsonFormatter().fromJson(videoArray, ITEM_TYPE);

            videoList.addAll(videos);
            videoRecycler.getAdapter().notifyDataSetChanged();

            // Five is treated as a full page. A page of 4 items ends paging. A page of exactly 5
            // lets one more request go out; if that returns zero items, paging ends then.
            if (videos.size() < 5) {
                isReachEnd = true;
            }
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    @Override
    protected void doOnApiCallFail(int indicator) {
        super.doOnApiCallFail(indicator);
        // The page > 1 guard keeps page from dropping below 1 when the first page fails.
        if (indicator == INDICATOR_LOAD_VIDEO && page > 1) {
            page--;
        }
    }

    @Override
    protected void doOnApiCallFinish(int indicator) {
        if (indicator == INDICATOR_LOAD_VIDEO) {
            // Lets scrolling load again and stops the refresh spinner once the load call finishes.
            isLoading = false;
            swipeRefreshLayout.setRefreshing(false);
        } else {
            super.doOnApiCallFinish(indicator);
        }
    }
}
