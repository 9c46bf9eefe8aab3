package com.dorbelio.simcardinfo.simcontact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Starts the app as its launcher does and reads what its screens show. */
public abstract class AppTestSupport {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected MainActivity activity;

    /** Builds MainActivity; the test may set up the activity's system services before start(). */
    protected ActivityController<MainActivity> build() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        return controller;
    }

    protected MainActivity start(ActivityController<MainActivity> controller) {
        controller.setup();
        settle();
        return activity;
    }

    protected MainActivity start() {
        return start(build());
    }

    /** Selects tab position and returns its fragment once its loading has finished. */
    protected Fragment showTab(int position) {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(position).select();
        settle();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    /** AsyncTasks still run on threads of their own; this counts those that have not finished. */
    private static final AtomicInteger running = new AtomicInteger();
    private static final ExecutorService threads = Executors.newCachedThreadPool();

    @Before
    public void countBackgroundWork() {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            threads.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper until no AsyncTask is busy and nothing is left to do. */
    protected static void settle() {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("background work did not finish");
    }

    /** Each row of the list as its visible texts joined by " | ". */
    protected static List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder text = new StringBuilder();
            collectText(adapter.getView(i, null, listView), text);
            rows.add(text.toString());
        }
        return rows;
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
