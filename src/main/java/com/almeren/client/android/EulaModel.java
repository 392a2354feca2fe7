/*
 * Plain holder pairing the EULA configuration with its opt-in record.
 */
package com.almeren.client.android;

public final class EulaModel {
    EulaConfig eula;
    OptInRecord eulaOptIn;
}
