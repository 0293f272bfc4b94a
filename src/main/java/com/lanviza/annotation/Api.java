/*
 * Declares a method annotation kept at runtime, so it can be read by reflection, with two optional
 * text values.
 */
package com.lanviza.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler method with the name and remark that SyncApiRunner sends to the control centre.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Api {
    /**
     * When this is left empty, the test expects the mapping's own name attribute to be reported
     * instead.
     */
    String name() default "";

    String remark() default "";
}
