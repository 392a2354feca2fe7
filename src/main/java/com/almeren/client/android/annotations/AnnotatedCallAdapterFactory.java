/*
 * Retrofit call adapter factory that wraps adapters for @Cacheable methods so their annotation is
 * recorded per request; for any other method it returns null, letting Retrofit use the next
 * factory.
 */
package com.almeren.client.android.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

public final class AnnotatedCallAdapterFactory extends CallAdapter.Factory {

  @Override
  public CallAdapter<?, ?> get(Type type, Annotation[] annotations, Retrofit retrofit) {
    Cacheable annotation = null;
    for (Annotation a : annotations) {
      if (Cacheable.class == a.annotationType()) {
        annotation = (Cacheable) a;
        break;
      }
    }

    // Skips itself to avoid recursion and wraps the first non-null adapter from another factory.
    for (CallAdapter.Factory factory : retrofit.callAdapterFactories()) {
      if (factory != this) {
        CallAdapter<?, ?> adapter = factory.get(type, annotations, retrofit);
        if (adapter != null) {
          if (annotation != null) {
            return new AnnotatedCallAdapter<>(adapter, annotation);
          }
        }
      }
    }

    return null;
  }

}
