package com.dev.obat24;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.init.SplashActivity;
import com.dev.obat24.init.WelcomeActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README, "Start the app"): runs SplashActivity under Robolectric with the REST
 * server's stand-in and does the host's part only: it starts each screen the app asks for, as a
 * device would, and lets time pass until the answers are handled. First launch: Splash, then
 * WelcomeActivity with its slides (finished on the last), then MenuActivity; second launch:
 * Splash straight to MenuActivity. For each screen it prints the visible texts and saves a PNG
 * under target/start/ where native graphics load. Not part of the default test run (the pom's
 * surefire excludes it):
 *
 *     mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    /**
     * The screens started and not destroyed, the one in front last.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /**
     * What the start shows, printed at its end, below the app's own log lines.
     */
    private final StringBuilder report = new StringBuilder();

    @Test
    public void start() {
        try {
            run();
        } finally {
            System.out.println(report);
        }
    }

    private void run() {
        print("\n===== First launch");
        Activity splash = launch(launcherIntent());
        show(splash, "1-splash");
        // The slides take a person a while: the start-up calls (API key, getInit) end meanwhile.
        waitFor(() -> new SQLiteDatabaseHelper(splash).getApiKey() != null);

        WelcomeActivity welcome = (WelcomeActivity) next(splash);
        ViewPager pager = welcome.findViewById(R.id.welcome_view_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            show(welcome, "1-welcome-" + (i + 1));
        }
        welcome.findViewById(R.id.welcome_button_finish).performClick();
        show(waitForFeed((MenuActivity) next(welcome)), "1-menu");

        print("\n===== Second launch");
        // The first launch's screens are closed, the one in front first; the stored data stays.
        started.get(started.size() - 1).pause().stop();
        for (ActivityController<? extends Activity> controller : started) controller.destroy();
        started.clear();
        Activity splashAgain = launch(launcherIntent());
        show(splashAgain, "2-splash");
        show(waitForFeed((MenuActivity) next(splashAgain)), "2-menu");
    }

    private void print(String line) {
        report.append(line).append('\n');
    }

    private Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    /**
     * Starts the activity the intent names, as the system does, and idles.
     */
    private Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            waitFor(() -> true);
            print("-> " + type.getSimpleName());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The screen the activity started last; the one that started it goes to the background, or
     * away if it finished.
     */
    private Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        }
        ActivityController<? extends Activity> front = started.get(started.size() - 1);
        front.pause().stop();
        if (front.get().isFinishing()) {
            front.destroy();
            started.remove(front);
        }
        return launch(intent);
    }

    private MenuActivity waitForFeed(MenuActivity menu) {
        waitFor(() -> {
            View last = menu.findViewById(R.id.infoSehatContainer);
            return last != null && last.isShown();
        });
        return menu;
    }

    /**
     * Prints the texts shown on the screen and saves a picture of it where native graphics load.
     */
    private void show(Activity activity, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View decor = activity.getWindow().getDecorView();
        print("\n--- " + activity.getClass().getSimpleName() + " (" + name + ")");
        printTexts(decor);
        try {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/start/" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print("    [picture: " + file.getPath() + "]");
        } catch (Throwable e) {
            print("    [no picture: native graphics not available here (" + e + ")]");
        }
    }

    /**
     * The texts of the TextViews shown, in the order of the view tree; of a ViewPager only the
     * page in view (the others lie beside the screen), while a scrolling list counts as a whole.
     */
    private void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) print("    " + text.replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (!(group instanceof ViewPager) || child.getLeft() == group.getScrollX()) printTexts(child);
            }
        }
    }
}
