package com.almeren.client.android;

import com.almeren.client.android.annotations.Required;

final class SubjectCredentials extends Domain {

    String key;

    @Required
    String value;

    /**
     * Constructs a SubjectCredentials object.
     *
     * @param key   The name of the name/value identifier pair.
     * @param value The value of the name/value identifier pair.
     */
    SubjectCredentials(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
