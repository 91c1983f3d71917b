/*
 * Marks a method for duplicate-request locking; value is the lock period in seconds, five by
 * default, read at runtime by ApiLockAdvice.
 */
package com.prilalix.frame.filter.sdk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface ApiLock {
    int value() default 5;
}
