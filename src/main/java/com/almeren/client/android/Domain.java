package com.almeren.client.android;

import com.almeren.client.android.annotations.Required;
import com.google.gson.Gson;

import java.lang.reflect.Field;

/**
 * Base of the objects the agent sends to the server.
 */
public class Domain {

    /**
     * Gson form of the object; subclasses with their own JSON layout override it.
     */
    public String toJsonString() {
        // A new Gson per call. Fields are written under their Java names, and null fields are left
        // out.
        return new Gson().toJson(this);
    }

    /**
     * Throws ValidationException when a field marked {@link Required} is null, here or in a
     * Domain object held by a field.
     */
    final void validate() {
        // Walks the superclasses too, so Required fields declared in a parent class are checked as
        // well.
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Needed to read private fields.
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(this);
                } catch (IllegalAccessException e) {
                    throw new ValidationException(field, e.getMessage());
                }
                if (value == null && field.isAnnotationPresent(Required.class)) {
                    throw new ValidationException(field, "required field missing: " + field.getName());
                }
                // Nested Domain objects are validated depth-first. The first missing field found
                // throws.
                if (value instanceof Domain) {
                    ((Domain) value).validate();
                }
            }
        }
    }
}
