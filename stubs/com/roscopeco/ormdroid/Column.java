// Stand-in for ORMDroid's Column annotation: marks the int primary-key field of an Entity.
package com.roscopeco.ormdroid;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@code @Column(primaryKey = true)} names the autoincrement key of an entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    boolean primaryKey() default false;
}
