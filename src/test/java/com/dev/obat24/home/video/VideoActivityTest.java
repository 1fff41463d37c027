/*
 * Tests VideoActivity, opened with the intent the home's "Lihat Semua" uses. The list is paged
 * from the server, 5 rows and then the rest, each time a scroll reaches its end; a pull to refresh
 * starts over from page 1, and a failed page is asked for again on the next scroll. A tap opens
 * the video through the app scheme, or as its web address when only a browser resolves. Timing is
 * checked through the shared OkHttp client's dispatcher and interceptors.
 */
package com.dev.obat24.home.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.api.ApiServiceGenerator;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Dispatcher;

import server.ShopServer;

/**
 * The health videos: the home's "Lihat Semua" of Video Sehat opens VideoActivity, which
 * pages through videoSehat as the list is scrolled to its end; a video opens in the video app,
 * or as a web page where no app takes it.
 */
public class VideoActivityTest extends AppTest {

    @Before
    public void storeApiKey() {
        // The key is stored before the screen asks for its first page.
        new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication()).setApiKey(ShopServer.state().issueKey(new JsonObject()));
    }

    @Test
    public void videosPageInAtTheEndOfTheListAndOneOpensInTheVideoApp() {
        VideoActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.video_recycler);
        // The seed holds 7 videos, served as a page of 5 and then a page of 2.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("Cara mengukur suhu tubuh anak dengan termometer digital", description(list, 0));

        list.scrollBy(0, 10000);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        list.scrollBy(0, 10000);
        // The second scroll brings the newly added last row into view.
        assertEquals("Membuang obat kedaluwarsa dengan aman", description(list, list.getChildCount() - 1));

        list.getChildAt(list.getChildCount() - 1).performClick();
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The video is opened through a view intent that uses the app scheme built from the video
        // id.
        assertEquals("vnd.youtube:buangObt24g7", video.getDataString());
    }

    @Test
    public void withoutAVideoAppTheVideoOpensAsAWebPage() {
        // With checkActivities on, only intents some activity resolves can be started; the browser
        // is registered for the web address alone, so that is the intent the screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "browser.example.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/watch?v=dmAnk24x0a1")), browser);
        VideoActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.video_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 5);

        list.getChildAt(0).performClick();

        assertEquals("https://video.example/watch?v=dmAnk24x0a1", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void refreshStartsAgainFromTheFirstPageAfterTheLastOne() {
        VideoActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.video_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getAdapter().getItemCount() == 7);

        refresh(screen);
        // A refresh empties the list at once, before page 1 comes back.
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> list.getAdapter().getItemCount() >= 5);
        list.scrollBy(0, 10000);
        // Paging after the refresh gives 7 again, so the page count was reset to the start.
        waitFor(() -> list.getAdapter().getItemCount() == 7);
    }

    /** Reaching the end again while the next page is on its way asks for no other page. */
    @Test
    public void aScrollWhileAPageIsOnItsWayAsksForNoFurtherPage() {
        // 5 older videos: the server has pages of 5, 5 and 2.
        JsonArray videos = ShopServer.state().list("videos");
        // The five copies get new ids and older dates, so they sort after the seed and the server
        // holds 12.
        for (int i = 1; i <= 5; i++) {
            JsonObject older = videos.get(0).getAsJsonObject().deepCopy();
            older.addProperty("video_id", "lama" + i);
            older.addProperty("date", "2024-03-0" + i + " 10:00:00");
            videos.add(older);
        }
        // getHttpClient gives the shared builder, and a client built from it shares the screen's
        // dispatcher, so runningCallsCount also counts the screen's calls.
        Dispatcher calls = ApiServiceGenerator.getHttpClient(RuntimeEnvironment.getApplication()).build().dispatcher();
        VideoActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.video_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 5);

        list.scrollBy(0, 10000);
        // Reaches the end a second time while page 2 is still in flight.
        scrollToTheEndAgain(list);
        // Once no call is running and the main looper is idle, 10 rows, neither 12 nor 15, show
        // that only page 2 was asked for.
        waitFor(() -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 10000);
        // The next scroll brings page 3 with its 2 rows.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void aScrollRightAfterARefreshFindsNoRowsAndTheReloadFollows() {
        VideoActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.video_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 5);

        refresh(screen);
        // Right after the refresh the list has no children, so the scroll asks for nothing; the
        // refresh's own page 1 then fills it with 5 rows.
        list.scrollBy(0, 10000);
        assertEquals(0, list.getChildCount());
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("Cara mengukur suhu tubuh anak dengan termometer digital", description(list, 0));
    }

    @Test
    public void aPageThatFailedComesOnTheNextScroll() {
        AtomicBoolean failed = new AtomicBoolean();
        ApiServiceGenerator.getHttpClient(RuntimeEnvironment.getApplication()).addInterceptor(chain -> {
            // getAndSet makes only the first request for page 2 fail.
            if ("2".equals(chain.request().url().queryParameter("page")) && !failed.getAndSet(true)) {
                // An IOException thrown from an interceptor reaches the call as a failure.
                throw new IOException("no connection");
            }
            return chain.proceed(chain.request());
        });
        VideoActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.video_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 5);

        list.scrollBy(0, 10000);
        // The failure shows a dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        scrollToTheEndAgain(list);
        // The failure did not advance the page count, so the next scroll asks for page 2 again and
        // brings its 2 rows.
        waitFor(() -> list.getAdapter().getItemCount() == 7);
    }

    /** Opens the screen as the home's "Lihat Semua" does. */
    private static VideoActivity open() {
        return Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)).setup().get();
    }

    private static String description(RecyclerView list, int row) {
        // row is an index among the laid-out children, not an adapter position.
        return ((TextView) list.getChildAt(row).findViewById(R.id.beranda_video_description)).getText().toString();
    }

    /** At the end a further scroll moves nothing and tells nothing: the user pulls back a little first. */
    private static void scrollToTheEndAgain(RecyclerView list) {
        list.scrollBy(0, -10);
        list.scrollBy(0, 10000);
    }

    /**
     * The user's pull on the list. SwipeRefreshLayout calls the screen's listener when its
     * spinner's view animation ends, which runs only as a device draws: the test calls it.
     */
    private static void refresh(VideoActivity screen) {
        SwipeRefreshLayout layout = screen.findViewById(R.id.video_swipe_refresh_layout);
        // Shows the spinner just as a user's pull would.
        layout.setRefreshing(true);
        try {
            // The listener is a private field read by reflection; if the field is missing, the
            // test fails with an AssertionError rather than skipping the refresh.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
