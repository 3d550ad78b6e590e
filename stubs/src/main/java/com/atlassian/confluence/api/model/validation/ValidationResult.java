// Stand-in for the host REST API's validation result: whether the caller may act, and any errors.
package com.atlassian.confluence.api.model.validation;

import java.util.List;

public class ValidationResult {
    private final boolean authorized;
    private final List<ValidationError> errors;

    public ValidationResult(boolean authorized, List<ValidationError> errors) {
        this.authorized = authorized;
        this.errors = List.copyOf(errors);
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public boolean isSuccessful() {
        return authorized && errors.isEmpty();
    }

    public Iterable<ValidationError> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "ValidationResult{authorized=" + authorized + ", errors=" + errors + "}";
    }
}
