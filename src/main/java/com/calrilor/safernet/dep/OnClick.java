package com.calrilor.safernet.dep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method, taking no argument or the View, that DepInjector calls when a view of the given
 * ids is clicked. With fromTouch the view reacts to the end of a touch instead of waiting for its
 * own click handling. A tap within timeout ms of the last handled one is ignored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClick {
    int[] value();

    boolean fromTouch() default false;

    long timeout() default 0;
}
