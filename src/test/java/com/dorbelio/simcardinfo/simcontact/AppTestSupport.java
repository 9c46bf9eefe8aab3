/*
 * Gives the Robolectric tests a way to launch MainActivity, move between its tabs and wait until
 * every screen has finished loading. AsyncTask background work is routed through an executor that
 * runs it on real pool threads and counts it. settle alternates between running the main looper
 * and polling that count until both are quiet. Tests can also hold new background work and release
 * it later, to model loads that end after the activity is gone. rows turns a list into strings of
 * its visible texts for assertions.
 */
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
    /**
     * Set by build before the activity is created, so subclasses can reach its system services.
     */
    protected MainActivity activity;

    /** Builds MainActivity; the test may set up the activity's system services before start(). */
    protected ActivityController<MainActivity> build() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        return controller;
    }

    protected MainActivity start(ActivityController<MainActivity> controller) {
        // setup drives the activity through create, start and resume and makes it visible; settle
        // then waits for the loads that the first pages begin.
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
        // Selecting a tab moves the pager, which creates the chosen page and its neighbours if
        // they do not exist yet.
        tabs.getTabAt(position).select();
        settle();
        // FragmentPagerAdapter stores each page under this tag, so the lookup returns the very
        // fragment the pager shows.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    /** AsyncTasks still run on threads of their own; this counts those that have not finished. */
    private static final AtomicInteger running = new AtomicInteger();
    /**
     * A cached pool gives each task its own thread, so held tasks that are released together run
     * side by side.
     */
    private static final ExecutorService threads = Executors.newCachedThreadPool();
    /** What an AsyncTask's background work threw; on a phone it ends the app. */
    private static volatile Throwable backgroundFailure;
    private static final List<Runnable> held = new ArrayList<>();
    private static boolean holding;

    @Before
    public void countBackgroundWork() {
        // These fields are static and outlive a single test, so every test starts with no failure,
        // no held work and no hold.
        backgroundFailure = null;
        holding = false;
        held.clear();
        // Every AsyncTask execution now passes through here on the calling thread. While holding,
        // the work is kept unstarted and uncounted, so settle does not wait for it.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            if (holding) {
                held.add(command);
            } else {
                runInBackground(command);
            }
        });
    }

    private static void runInBackground(Runnable command) {
        // Counted before the thread starts, so settle never sees zero between submission and
        // start.
        running.incrementAndGet();
        threads.execute(() -> {
            try {
                command.run();
            } catch (RuntimeException e) {
                // Stored so that settle can rethrow it on the test thread; otherwise it would end
                // only the pool thread.
                backgroundFailure = e;
            } finally {
                // Decremented even after a failure, so settle stops waiting and reports the
                // failure.
                running.decrementAndGet();
            }
        });
    }

    /** AsyncTasks started from now on wait with their background work until it is released. */
    protected static void holdBackgroundWork() {
        holding = true;
    }

    protected static void releaseBackgroundWork() {
        // Cleared first, so any task started by the released work runs at once instead of being
        // held again.
        holding = false;
        held.forEach(AppTestSupport::runInBackground);
        held.clear();
    }

    /** Waits for the AsyncTasks' background work alone: what they hand to the main thread stays queued. */
    protected static void awaitBackgroundWork() {
        // At most 500 rounds of 5 ms, about 2.5 seconds of real time; on timeout it returns
        // without failing.
        for (int i = 0; i < 500 && running.get() > 0; i++) {
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than quietly shortening the wait.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until no AsyncTask is busy and nothing is left to do. */
    protected static void settle() {
        for (int i = 0; i < 500; i++) {
            if (backgroundFailure != null) {
                throw new AssertionError("background work failed", backgroundFailure);
            }
            // Runs what background work has posted to the main thread, moving the looper clock 20
            // ms so that delayed posts also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Finishes only when no task is running, the looper has nothing queued and no failure
            // arrived during this round. The failure is checked again here because a task may have
            // failed after the check at the top.
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && backgroundFailure == null) {
                return;
            }
            // Gives the pool threads real time to move on, which the virtual looper wait above
            // does not.
            sleep();
        }
        throw new AssertionError("background work did not finish");
    }

    /** Each row of the list as its visible texts joined by " | ". */
    protected static List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = listView.getAdapter();
        // A list without an adapter yields an empty result.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder text = new StringBuilder();
            // A fresh row view is built for each position, whatever the list itself has laid out.
            collectText(adapter.getView(i, null, listView), text);
            rows.add(text.toString());
        }
        return rows;
    }

    private static void collectText(View view, StringBuilder text) {
        // Hidden and gone views, with everything inside them, are skipped, so a hidden second
        // title and value leave no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // The separator goes only between texts, so a title and its value become, for example,
            // Level | 42 %.
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
