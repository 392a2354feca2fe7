package com.almeren.client.util;

import com.almeren.client.libs.core.proguard.KeepFields;

/**
 * Untyped representation of an Analytics Event
 */
@KeepFields
public final class AnalyticsEvent {
  // The purpose of the event
  public String action;
  // The category that the event is for
  public String category;
  // Optional extra information about the event. Set null for nothing.
  public String label;
}
