/*
 * Pairs a display name with a code; toString yields the name, while callers read code directly.
 */
package com.almeren.client.model;

public final class LabeledCode {
    public String code;
    private String name;

    public LabeledCode(String name, String code) {
        this.name = name;
        this.code = code;
    }

    @Override
    public final String toString() {
        return name;
    }
}
