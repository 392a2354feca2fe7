/*
 * Holds the gender choices used by the demographic record.
 */
package com.almeren.client.android;

final public class Enums {
    public enum Gender {
        UNSPECIFIED, MALE, FEMALE
    }
}
