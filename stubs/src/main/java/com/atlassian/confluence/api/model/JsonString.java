// Stand-in for the host REST API's holder of a raw JSON text.
package com.atlassian.confluence.api.model;

import java.util.Objects;

public class JsonString {
    private final String value;

    public JsonString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JsonString && Objects.equals(value, ((JsonString) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
