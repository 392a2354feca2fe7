/*
 * OkHttp interceptor that stamps every outgoing request with a Date header holding the current
 * time in GMT, then sends the rebuilt request down the chain.
 */
package com.almeren.client.android.net.headers;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class DateHeaderInterceptor implements Interceptor {

  /**
   * One per instance. SimpleDateFormat is not thread-safe, so OkHttp's dispatcher threads take
   * turns on it.
   */
  private final DateFormat dateFormat;

  public DateHeaderInterceptor() {
    dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    // Forces GMT so the z pattern prints GMT whatever the device time zone.
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    String date;
    synchronized (dateFormat) {
      date = dateFormat.format(new Date());
    }
    // header() replaces any Date header the caller set instead of adding a second one.
    request = request.newBuilder().method(request.method(), request.body()).headers(request.headers())
        .header("Date", date).build();

    return chain.proceed(request);
  }
}
