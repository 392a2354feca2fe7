/*
 * Marks a Retrofit method for AnnotatedCallAdapterFactory; runtime retention lets that factory see
 * it.
 */
package com.almeren.client.android.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Cacheable {}
