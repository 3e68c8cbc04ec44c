/*
 * Marker annotation with no members, kept at runtime on types so reflection can detect annotated
 * classes.
 */
package com.briveno.framework.message.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface MessageProcessor
{

}
