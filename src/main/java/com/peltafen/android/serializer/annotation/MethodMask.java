/*
 * Runtime-visible method marker, so it can be found by reflection when a field is read;
 * TypeSerializer then invokes the method with the buffer.
 */
package com.peltafen.android.serializer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a method that reads a field itself; the value is the field's name (see BBUtils.getMethod).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodMask {

    String value();
}
