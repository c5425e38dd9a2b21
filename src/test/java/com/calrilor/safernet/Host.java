package com.calrilor.safernet;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: it creates what the app starts (activities, services), runs
 * the main looper while the app waits on the network, and reads and clicks the screen as a user.
 */
public final class Host {
    private Host() {
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c.get();
    }

    public static Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app starts an activity, then creates it, as the system would. */
    public static Activity next() {
        try {
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        } catch (AssertionError e) {
            throw new AssertionError("no activity was started");
        }
        return launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    public static Intent nextIntent() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates and starts the next service the app started. */
    public static Service nextService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) throw new AssertionError("no service was started");
        try {
            @SuppressWarnings("unchecked")
            Class<Service> cls = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            Service s = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            idle();
            return s;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no progress dialog shows: the app has had the answer it waits for. */
    public static void waitWhileBusy() {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()
                && d instanceof com.afollestad.materialdialogs.MaterialDialog
                && ((com.afollestad.materialdialogs.MaterialDialog) d).getProgressBar() != null
                || d.isShowing() && d instanceof cn.pedant.SweetAlert.SweetAlertDialog
                && ((cn.pedant.SweetAlert.SweetAlertDialog) d).getAlerType() == cn.pedant.SweetAlert.SweetAlertDialog.PROGRESS_TYPE));
    }

    /** Waits until a visible view of the screen (the activity or a dialog over it) shows the text. */
    public static void waitForText(Activity activity, String text) {
        try {
            waitFor(() -> texts(activity).stream().anyMatch(t -> t.contains(text)));
        } catch (AssertionError e) {
            throw new AssertionError("text '" + text + "' not shown in " + texts(activity));
        }
    }

    /** The windows a user sees: showing dialogs, topmost first, then the activity. */
    public static List<View> windows(Activity activity) {
        List<View> out = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) out.add(dialogs.get(i).getWindow().getDecorView());
        }
        out.add(activity.getWindow().getDecorView());
        return out;
    }

    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View w : windows(activity)) collect(w, out);
        return out;
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Clicks the visible view that shows the text, in the topmost window that has one. */
    public static void click(Activity activity, String text) {
        View v = shown(activity, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Each text is shown on the screen, as a whole text of a view. */
    public static void assertShown(Activity activity, String... texts) {
        List<String> shown = texts(activity);
        for (String t : texts) {
            if (!shown.contains(t)) throw new AssertionError("'" + t + "' not in " + shown);
        }
    }

    /** The visible view that shows the text, in the topmost window that has one. */
    private static View shown(Activity activity, String text) {
        for (View w : windows(activity)) {
            View v = find(w, text);
            if (v != null) return v;
        }
        throw new AssertionError("no '" + text + "' in " + texts(activity));
    }

    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    /** Types into the input of the topmost dialog. */
    public static void typeInDialog(Activity activity, String text) {
        EditText input = null;
        for (View w : windows(activity)) {
            if ((input = editText(w)) != null) break;
        }
        input.setText(text);
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = editText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Waits until the started activity finishes, then hands its result to the one that started it for a result. */
    public static void returnResult(Activity caller, Activity started) {
        waitFor(started::isFinishing);
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    /** Taps the row of a list (ListView, Spinner's popup ...) that shows the text, as the list handles a tap. */
    public static void clickItem(Activity activity, String text) {
        View v = shown(activity, text);
        while (!(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    /** Taps the item with that title in the screen's toolbar menu (its action icons or overflow). */
    public static void clickMenu(Activity activity, String title) {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item '" + title + "'");
    }

    /** Draws the screen frame after frame, which runs its animations, until the condition holds. */
    public static void frames(Activity activity, BooleanSupplier condition) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return condition.getAsBoolean();
        });
    }

    /**
     * Drags a finger from the middle of the view by (dx, dy) pixels and holds it still before
     * lifting it (no fling), as a user pulls a list or turns a wheel.
     */
    public static void drag(View v, float dx, float dy) {
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 25; i++) {
            float f = Math.min(i, 10) / 10f;
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x + dx * f, y + dy * f, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 520, android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }
}
