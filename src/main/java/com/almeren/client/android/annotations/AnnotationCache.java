package com.almeren.client.android.annotations;

import java.lang.annotation.Annotation;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;

/**
 * Process-wide map from a request key to the simple name of the annotation stored for it.
 */
public final class AnnotationCache {

  private static ConcurrentHashMap<String, String> cacheMap = new ConcurrentHashMap<>();

  public static void storeAnnotation(Request request, Annotation annotation) {
    Class<? extends Annotation> annoType = annotation.annotationType();

    // The key is the method name followed by the URL's encoded path. Two requests with equal keys share one
    // entry, and the last store wins.
    String cacheKey = request.method() + request.url().encodedPath();

    cacheMap.put(cacheKey, annoType.getSimpleName());
  }

  public static boolean matchesAnnotation(Request request, Class annoClass) {
    String cacheKey = request.method() + request.url().encodedPath();
    String value = cacheMap.get(cacheKey);

    // Compares simple names only, so annotations with the same name in different packages count as
    // a match. Requests never stored give false.
    return (value != null) ? value.equals(annoClass.getSimpleName()) : false;
  }

}
