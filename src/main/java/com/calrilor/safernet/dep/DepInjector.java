/*
 * Walks the target's class chain from its own class up to the first class whose name starts with
 * "android." or "java.", reading annotations by reflection. Each @Bind field receives views looked
 * up under the root by id, each @OnClick method becomes a click listener on every listed view that
 * is found, and each @OnTextChanged method becomes a text watcher on one TextView. Listeners call
 * back through invoke. Binding the same views twice replaces their click listeners but adds a
 * second text watcher.
 */
package com.calrilor.safernet.dep;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fills the @Bind fields of a target with the views found under a root, and wires its @OnClick
 * and @OnTextChanged methods to those views. Private members and the members of the target's
 * own superclasses are included. A view missing from the root leaves its field null and its
 * handler unwired.
 */
public final class DepInjector {

    private DepInjector() {
    }

    /**
     * Binds an activity against its content, so it must follow setContentView.
     */
    public static void bind(Activity activity) {
        // The content sits inside the decor view; bound before setContentView, every lookup finds
        // nothing and the fields stay null.
        bind(activity, activity.getWindow().getDecorView());
    }

    public static void bind(Object target, View root) {
        // Subclass first, then each superclass until a framework class, so fields and methods
        // declared in app base classes are bound but framework members are never scanned.
        for (Class<?> c = target.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Bind bind = field.getAnnotation(Bind.class);
                if (bind != null)
                    bindField(target, field, bind.value(), root);
            }
            for (Method method : c.getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick != null)
                    bindClick(target, method, onClick, root);
                OnTextChanged onTextChanged = method.getAnnotation(OnTextChanged.class);
                if (onTextChanged != null)
                    bindTextChanged(target, method, onTextChanged.value(), root);
            }
        }
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("java.");
    }

    private static void bindField(Object target, Field field, int[] ids, View root) {
        try {
            Object value;
            if (field.getType().isArray()) {
                // One slot per id in annotation order; an id not found leaves its slot null, e.g.
                // two ids with one missing gives {view, null}.
                value = Array.newInstance(field.getType().getComponentType(), ids.length);
                for (int i = 0; i < ids.length; i++)
                    Array.set(value, i, root.findViewById(ids[i]));
            } else {
                // Only the first id counts for a plain field; an empty id list throws here.
                value = root.findViewById(ids[0]);
            }
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // A view not assignable to the field type surfaces as IllegalArgumentException and is
            // rethrown naming the field.
            throw new IllegalStateException("Cannot bind " + field, e);
        }
    }

    private static void bindClick(final Object target, final Method method, final OnClick onClick, View root) {
        method.setAccessible(true);
        for (int id : onClick.value()) {
            View view = root.findViewById(id);
            if (view == null)
                continue;
            view.setOnClickListener(new View.OnClickListener() {
                // Each view gets its own listener, so the debounce is per view; -1 means no tap
                // handled yet.
                private long last = -1;

                @Override
                public void onClick(View v) {
                    long now = SystemClock.uptimeMillis();
                    // With timeout 500, taps at 1000, 1300 and 1600 run at 1000, drop 1300 without
                    // moving last, and run at 1600; the default 0 never drops a tap.
                    if (last >= 0 && now - last < onClick.timeout())
                        return;
                    last = now;
                    invoke(target, method, v);
                }
            });
            if (onClick.fromTouch()) {
                // The touch is taken whole; lifting the finger inside the view is the tap.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // performClick goes through the click listener above, so the debounce
                        // still applies; returning true for every event keeps the view's own
                        // onTouchEvent from running.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP
                                && event.getX() >= 0 && event.getX() < v.getWidth()
                                && event.getY() >= 0 && event.getY() < v.getHeight())
                            v.performClick();
                        return true;
                    }
                });
            }
        }
    }

    private static void bindTextChanged(final Object target, final Method method, int id, View root) {
        // The id must name a TextView or the cast throws.
        TextView view = (TextView) root.findViewById(id);
        if (view == null)
            return;
        method.setAccessible(true);
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including setText from code, and passes the current text.
                invoke(target, method, s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private static void invoke(Object target, Method method, Object arg) {
        try {
            // The parameter count alone decides, so a handler may take nothing or exactly the one
            // argument.
            if (method.getParameterTypes().length == 0)
                method.invoke(target);
            else
                method.invoke(target, arg);
        } catch (InvocationTargetException e) {
            // Unwrapping lets a handler's runtime exception or error reach the caller unchanged;
            // checked ones are wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
