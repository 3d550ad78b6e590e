// Stand-in for the host REST API's holder of a raw JSON text.
package com.atlassian.confluence.api.model;

public class JsonString {
    private final String value;

    public JsonString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
