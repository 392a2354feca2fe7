/*
 * Receives a client configuration from the server and converts it into a ClientConfig with domain
 * attributes. Only the server-to-domain direction is implemented; fromModel throws.
 */
package com.almeren.client.android;

import com.almeren.client.android.net.DTOModel;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
final class ClientConfigDto implements DTOModel {
    long id;
    long userId;
    List<AttributeDto> attribute;

    @Override
    public Object toModel() {
        return toClientConfig();
    }

    @Override
    public DTOModel fromModel(Object model) {
        throw new RuntimeException("Not implemented.");
    }

    /**
     * Copies each transfer attribute in order; a null attribute list throws NullPointerException
     * in the loop.
     */
    private List<DomainAttribute> toAttributes() {
        List<DomainAttribute> attributes = new ArrayList<>();
        for (AttributeDto attr : attribute) {
            attributes.add(attr.toAttribute());
        }
        return attributes;
    }

    public ClientConfig toClientConfig() {
        ClientConfig config = new ClientConfig();
        config.id = id;
        config.userId = userId;
        config.attributes = toAttributes();
        return config;
    }
}
