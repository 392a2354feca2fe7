/*
 * Unchecked exception for a validation failure, optionally naming the reflected field at fault.
 * The field is null when the message-only constructor is used.
 */
package com.almeren.client.android;

import java.lang.reflect.Field;

class ValidationException extends RuntimeException {

    Field field;

    public ValidationException(String detailMessage) {
        super(detailMessage);
    }

    public ValidationException(Field field, String detailMessage) {
        super(detailMessage);
        this.field = field;
    }

    public Field getField() {
        return field;
    }
}
