package com.almeren.client.android;

import java.lang.reflect.Field;

class ValidationException extends RuntimeException {

    Field field;

    /**
     * Unchecked, so callers do not need to declare it.
     */
    public ValidationException(String detailMessage) {
        super(detailMessage);
    }

    public ValidationException(Field field, String detailMessage) {
        this.field = field;
        throw new ValidationException(detailMessage);
    }

    public Field getField() {
        return field;
    }
}
