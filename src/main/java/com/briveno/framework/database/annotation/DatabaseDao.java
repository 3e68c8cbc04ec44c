/*
 * Runtime-retained annotation for types whose single value names a DBEntity subclass, so
 * reflective code can look up the entity class bound to an annotated type.
 */
package com.briveno.framework.database.annotation;

import com.briveno.framework.database.DBEntity;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据表对应的实体类
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DatabaseDao {
    Class<? extends DBEntity> value();
}
