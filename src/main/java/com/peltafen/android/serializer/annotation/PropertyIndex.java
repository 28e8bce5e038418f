/*
 * Runtime-visible field marker read by ByteHelper, which keeps only the fields that carry it and
 * sorts them by index.
 */
package com.peltafen.android.serializer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a message field that goes on the wire; fields are written and read in index order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyIndex {

    /**
     * Fields that leave index at the default 0 tie with one another.
     */
    int index() default 0;

    /** The last property may take the rest of the body without a length (see ByteArraySerializer). */
    boolean isLastIndex() default false;
}
