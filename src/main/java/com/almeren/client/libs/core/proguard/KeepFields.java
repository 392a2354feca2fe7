package com.almeren.client.libs.core.proguard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose fields proguard should keep.
 */

@SuppressWarnings("WeakerAccess")
@Retention(RetentionPolicy.CLASS) // not needed at runtime
@Target(ElementType.TYPE)
public @interface KeepFields {
}
