/*
 * Holds one name and value pair from a question's attribute list, which QuestionDTO scans for the
 * qualifying flag.
 */
package com.almeren.client.net.dto;

import com.almeren.client.libs.core.proguard.KeepFields;

@KeepFields
final class AttributeDTO {
    String name;
    String value;

    public AttributeDTO() {}

    public AttributeDTO(final String name, final String value) {
        this.name = name;
        this.value = value;
    }
}
