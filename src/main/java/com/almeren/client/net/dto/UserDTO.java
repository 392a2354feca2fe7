/*
 * Moves a user account between the server format and UserAccount by copying the same seven fields,
 * password included, in either direction. fromModel and populateFrom fill this object from an
 * account, and toModel builds a new account from it.
 */
package com.almeren.client.net.dto;

import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.model.UserAccount;

public class UserDTO implements DTOModel {

    private Integer id;
    private String identifier;
    private String email;
    private String phone;
    private String password;
    private Boolean emailVerified;
    private Boolean emailOptIn;

    @Override
    public DTOModel fromModel(final Object model) {
        // A model that is not a UserAccount throws ClassCastException at this cast.
        return populateFrom((UserAccount) model);
    }

    /**
     * Returns this, which fromModel then hands back to its caller.
     */
    public final UserDTO populateFrom(final UserAccount userModel) {
        this.id = userModel.id;
        this.identifier = userModel.identifier;
        this.email = userModel.email;
        this.phone = userModel.phone;
        this.password = userModel.password;
        this.emailVerified = userModel.emailVerified;
        this.emailOptIn = userModel.emailOptIn;

        return this;
    }

    @Override
    public Object toModel() throws Exception {
        final UserAccount user = new UserAccount();
        user.id = this.id;
        user.identifier = this.identifier;
        user.email = this.email;
        user.phone = this.phone;
        user.password = this.password;
        user.emailVerified = this.emailVerified;
        user.emailOptIn = this.emailOptIn;

        return user;
    }
}
