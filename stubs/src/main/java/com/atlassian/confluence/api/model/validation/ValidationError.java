// Stand-in for the host REST API's validation error.
package com.atlassian.confluence.api.model.validation;

import com.atlassian.confluence.api.model.message.Message;

public class ValidationError {
    private final Message message;

    public ValidationError(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.valueOf(message);
    }
}
