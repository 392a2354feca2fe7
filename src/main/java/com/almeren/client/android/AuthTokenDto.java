/*
 * Holds an authentication token and its expiry as a DTOModel whose toModel and fromModel both
 * throw UnsupportedOperationException.
 */
package com.almeren.client.android;

import com.almeren.client.android.net.DTOModel;

public final class AuthTokenDto implements DTOModel{
    String authenticationToken;
    private long expiresAt;

    @Override
    public final Object toModel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final DTOModel fromModel(final Object o) {
        throw new UnsupportedOperationException();
    }
}
