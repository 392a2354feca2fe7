package com.almeren.client.android;

/**
 * A {@link Runnable} that carries a name.
 */
public abstract class NamedRunnable implements Runnable {
  /**
   * The label is set once at construction; run() is left to subclasses.
   */
  final String name;

  public NamedRunnable(String name) {
    this.name = name;
  }
}
