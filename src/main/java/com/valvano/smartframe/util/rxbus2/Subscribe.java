package com.valvano.smartframe.util.rxbus2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method with one parameter as a receiver of the events RxBus posts whose type
 * is that parameter's type (or a subtype).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    /**
     * MAIN is the only value ThreadMode has, so this setting has no other choice yet.
     */
    ThreadMode threadMode() default ThreadMode.MAIN;
}
