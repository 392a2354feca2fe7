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
   * Static and replaced by each new instance. All instances share the last formatter built.
   */
  private static DateFormat dateFormat;

  public DateHeaderInterceptor() {
    dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    // US locale and GMT keep day and month names and the zone fixed, whatever the device settings.
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    // Rebuilds the request with the same method, body and headers, adding a Date taken at send
    // time.
    request = request.newBuilder().method(request.method(), request.body()).headers(request.headers())
        .header("Date", dateFormat.format(new Date())).build();

    return chain.proceed(request);
  }
}
