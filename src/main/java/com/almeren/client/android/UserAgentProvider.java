/*
 * Supplies the User-Agent value; null leaves the header unset.
 */
package com.almeren.client.android;

public interface UserAgentProvider {
    String getUserAgent();
}
