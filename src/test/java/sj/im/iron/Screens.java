/*
 * Helpers that drive activities under Robolectric in the order the app chains them: launch creates
 * and resumes a screen and runs its posted work, next takes the intent the app started and
 * launches that class with it, and waitFor polls in real time while running the main looper.
 * Background threads such as network and IM keep working during the real sleeps, and their results
 * reach the screens only when idle runs the looper. texts and png read what a screen shows, and
 * freshProcess resets static state a test may have left behind.
 */
package sj.im.iron;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Runs screens the way the app joins them: starts an activity, lets its main looper run, and starts
 * whatever activity it asked for next, with the intent it built.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * A fresh default EventBus and ButterKnife click debounce, as a new process has. Robolectric
     * empties the main looper's queue after each test: an EventBus post to a MAIN subscriber pending
     * then leaves the bus's main-thread poster waiting for a message that never comes, so no MAIN
     * subscriber hears anything again; and the debounce re-enables itself by a post to the main
     * looper, which may have been dropped the same way. A phone never drops its queue.
     */
    public static void freshProcess() throws ReflectiveOperationException {
        // Both fields are static, so null is the target; with defaultInstance cleared, the next
        // EventBus.getDefault() builds a new bus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true);
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent());
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume; the controller is not
        // returned, so a test that needs pause or resume builds its own.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle(0);
        return controller.get();
    }

    /** Lets the main looper run for the given time, then posted work due by then. */
    public static void idle(long millis) {
        // idleFor moves the looper clock forward, running tasks that come due along the way; idle
        // then runs whatever is due now. With 0, delayed posts stay queued.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, launched with its intent, or null when it started none. */
    @SuppressWarnings("unchecked")
    public static Activity next() {
        // getNextStartedActivity removes the intent from the shadow application's queue, so
        // repeated calls walk through the started activities in order.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // The intent must name an explicit component; a class that cannot be loaded fails the
            // test as an AssertionError.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The visible texts of a screen, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The visible texts of a view and those inside it, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Both INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still show what they ask
            // for.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Polls (Thread.sleep(20), then idle(0)) until the condition holds, at most 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, 10000, 0, condition);
    }

    /** Polls (Thread.sleep(20), then idle(idleMillis)) until the condition holds, at most timeoutMillis. */
    public static void waitFor(String what, long timeoutMillis, long idleMillis, BooleanSupplier condition)
            throws InterruptedException {
        waitFor(what, timeoutMillis, 20, idleMillis, null, condition);
    }

    /**
     * Polls (Thread.sleep(sleepMillis), then idle(idleMillis)) until the condition holds; after
     * timeoutMillis fails, telling what it waited for and, when given, the detail (the state then).
     */
    public static void waitFor(String what, long timeoutMillis, long sleepMillis, long idleMillis,
                               Supplier<String> detail, BooleanSupplier condition) throws InterruptedException {
        // Deadline in wall-clock time, not the looper's clock that idle advances.
        long end = System.currentTimeMillis() + timeoutMillis;
        // Checked before any sleep, so a condition that already holds returns at once; the
        // deadline is tested only after a failed check, so the failure can come up to one sleep
        // and idle past it. Defaults: 10000 ms at 20 ms, about 500 polls.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + (detail == null ? "" : "; " + detail.get()));
            }
            Thread.sleep(sleepMillis);
            idle(idleMillis);
        }
    }

    /** Draws the screen into a PNG (needs GraphicsMode NATIVE for real content). */
    public static void png(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Before layout the decor is 0 by 0, so 480 by 800 is used instead.
        int w = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file must have a parent path, or getParentFile() is null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
