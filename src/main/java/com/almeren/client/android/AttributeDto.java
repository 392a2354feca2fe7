/*
 * Converts between a DomainAttribute and its name/value transfer form in both directions.
 * fromModel builds and returns a fresh instance and leaves the receiver unchanged.
 */
package com.almeren.client.android;

import com.almeren.client.android.net.DTOModel;

@SuppressWarnings("WeakerAccess")
final class AttributeDto implements DTOModel {
    private String name;
    private String value;

    @Override
    public DTOModel fromModel(Object model) {
        // Throws ClassCastException if model is not a DomainAttribute.
        DomainAttribute a = (DomainAttribute) model;
        AttributeDto dto = new AttributeDto();
        dto.name = a.name;
        dto.value = a.value;

        return dto;
    }

    @Override
    public Object toModel() {
        return toAttribute();
    }

    @SuppressWarnings("unused")
    public AttributeDto() {
    }

    public DomainAttribute toAttribute() {
        return new DomainAttribute(name, value);
    }
}
