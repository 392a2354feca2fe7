/*
 * Wraps another Retrofit call adapter so that adapting a call first records the method's
 * annotation in AnnotationCache under that call's request, then hands the call to the wrapped
 * adapter, which also supplies the response type.
 */
package com.almeren.client.android.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;

final class AnnotatedCallAdapter<R, T> implements CallAdapter<R, T> {

  private final CallAdapter<R, T> delegate;
  private final Annotation annotation;

  AnnotatedCallAdapter(CallAdapter<R, T> delegate, Annotation annotation) {
    this.delegate = delegate;
    this.annotation = annotation;
  }

  @Override
  public Type responseType() {
    return delegate.responseType();
  }

  @Override
  public T adapt(Call<R> call) {
    AnnotationCache.storeAnnotation(call.request(), annotation);
    return delegate.adapt(call);
  }
}
