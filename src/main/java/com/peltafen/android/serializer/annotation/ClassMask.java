/*
 * Runtime-visible marker for a type; TypeSerializer.getWidth reads it to choose one, two, four or
 * eight bytes from the name of the DataType given.
 */
package com.peltafen.android.serializer.annotation;

import android.renderscript.Element;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Width in which a type (an enum's ordinal) is written, e.g. SIGNED_8 for one byte.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassMask {

    Element.DataType length();
}
