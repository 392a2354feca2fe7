/*
 * Copies user fields one by one between this transfer shape and UserModel in both directions.
 * fromModel returns this for chaining. toModel and toRecord build a fresh UserModel on each call,
 * so edits to the result leave this object unchanged.
 */
package com.almeren.client.android;

import com.almeren.client.android.net.DTOModel;

final class UserDto implements DTOModel {
    private long id;
    private String identifier;
    private String email;
    private String phone;
    private String password;
    private boolean emailVerified;
    private boolean emailOptIn;

    public UserDto() {
    }

    @Override
    public final DTOModel fromModel(Object model) {
        // Any argument other than a UserModel throws ClassCastException here.
        UserModel u = (UserModel) model;

        this.id = u.id;
        this.identifier = u.identifier;
        this.email = u.email;
        this.phone = u.phone;
        this.password = u.password;
        this.emailVerified = u.emailVerified;
        this.emailOptIn = u.emailOptIn;

        return this;
    }

    @Override
    public final Object toModel() {
        return toRecord();
    }

    public final UserModel toRecord() {
        UserModel u = new UserModel();
        u.id = this.id;
        u.identifier = this.identifier;
        u.email = this.email;
        u.phone = this.phone;
        u.password = this.password;
        u.emailVerified = this.emailVerified;
        u.emailOptIn = this.emailOptIn;

        return u;
    }
}
