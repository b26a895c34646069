package com.evnelix.plugdj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.ui.InitActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app in Robolectric: it launches the activities the app starts
 * (from an activity or the application context), finishes the task on CLEAR_TASK, hands results
 * back to the caller of startActivityForResult, and runs the main looper while background work
 * (network, websocket) finishes. Intents for other apps (store, e-mail chooser) are only kept.
 */
public final class AppHost {

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;
        boolean closed;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    public final List<Intent> external = new ArrayList<>();

    /** A fresh process: the backend runs, no instance, no cookie on the shared client. */
    public static AppHost fresh() throws Exception {
        TestBackend.start();
        ExampleExtensionPackage.install(); // the host's packages: the example extension
        PlugDJInstance old = PlugDJInstance.getCurrent();
        if (old != null) {
            old.getWebSocket().disconnect();
            PlugDJInstance.destroyInstance();
        }
        BackendApi.INSTANCE.getClient().getCache().clear();
        BackendApi.INSTANCE.getClient().removeHeader("Cookie");
        return new AppHost();
    }

    /** Closes the test's screens and draws their last frames, so that none of theirs runs in the next test. */
    public void end() {
        for (int i = stack.size() - 1; i >= 0; i--) close(stack.get(i));
        stack.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The launcher start. */
    public Activity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), InitActivity.class), null, -1);
    }

    public Activity start(Intent intent) {
        return start(intent, null, -1);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent, Entry caller, int requestCode) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) close(stack.get(i));
            stack.clear();
        } else if (!stack.isEmpty() && !top().closed) {
            top().controller.pause().stop();
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Entry e = new Entry(Robolectric.buildActivity(cls, intent), caller, requestCode);
        stack.add(e);
        e.controller.setup();
        return e.controller.get();
    }

    private void close(Entry e) {
        if (e.closed) return;
        e.closed = true;
        ActivityController<? extends Activity> c = e.controller;
        if (!c.get().isFinishing()) c.get().finish();
        c.pause().stop().destroy();
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** The activity on screen. */
    public Activity current() {
        return stack.isEmpty() ? null : top().controller.get();
    }

    /** One round of the host: main looper, finished activities, started activities. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Entry e : new ArrayList<>(stack)) {
            if (!e.closed && e.controller.get().isFinishing()) {
                boolean wasTop = e == top();
                ShadowActivity sa = shadowOf(e.controller.get());
                close(e);
                stack.remove(e);
                if (e.caller != null && e.requestCode >= 0 && stack.contains(e.caller)) {
                    shadowOf(e.caller.controller.get()).callOnActivityResult(e.requestCode, sa.getResultCode(), sa.getResultIntent());
                }
                Entry back = stack.isEmpty() ? null : top();
                if (wasTop && back != null && !back.controller.get().isFinishing()) {
                    back.controller.start().resume();
                }
            }
        }
        Map<Intent, Integer> codes = new IdentityHashMap<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            Entry caller = stack.isEmpty() ? null : top();
            ShadowActivity.IntentForResult r;
            while (caller != null && (r = shadowOf(caller.controller.get()).getNextStartedActivityForResult()) != null) {
                codes.put(r.intent, r.requestCode);
            }
            int requestCode = codes.containsKey(next) ? codes.get(next) : -1;
            if (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                external.add(next);
            } else {
                start(next, caller, requestCode);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the host until the condition holds. */
    public void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; on screen: "
                        + (current() == null ? "nothing" : current().getClass().getSimpleName() + " " + texts()));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the host until a screen of the given class is open (on top or under one it started). */
    public <T extends Activity> T until(Class<T> screen) {
        until(screen.getSimpleName(), () -> find(screen) != null);
        return find(screen);
    }

    public <T extends Activity> T find(Class<T> screen) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).controller.get();
            if (screen.isInstance(a) && !a.isFinishing()) return screen.cast(a);
        }
        return null;
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The visible texts of the screen on top and of a dialog over it. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (current() != null) collect(current().getWindow().getDecorView(), out);
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    /** The texts a dialog holds, shown or not. */
    public static List<String> texts(Dialog d) {
        List<String> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out, false);
        return out;
    }

    private static void collect(View v, List<String> out) {
        collect(v, out, true);
    }

    private static void collect(View v, List<String> out, boolean shownOnly) {
        if (shownOnly && !v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out, shownOnly);
        }
    }
}
