/*
 * Runtime-retained method annotation carrying a required action name and a ui flag that defaults
 * to false, so reflection can read both.
 */
package com.briveno.framework.message.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface MessageAction
{
    String name();
    boolean ui() default false;
}
