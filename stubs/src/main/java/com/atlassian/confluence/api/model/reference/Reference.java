// Stand-in for the host REST API's reference to a model object.
package com.atlassian.confluence.api.model.reference;

public class Reference<T> {
    private final T value;

    public Reference(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
