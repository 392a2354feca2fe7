/*
 * Plain user record filled from UserDto; both flags start false when unset.
 */
package com.almeren.client.android;

final class UserModel {
    long id;
    String identifier;
    String email;
    String phone;
    String password;
    boolean emailVerified = false;
    boolean emailOptIn = false;

    public UserModel() {
    }
}
