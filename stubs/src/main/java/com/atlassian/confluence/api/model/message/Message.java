// Stand-in for the host REST API's message of a validation error.
package com.atlassian.confluence.api.model.message;

public class Message {
    private final String translation;

    public Message(String translation) {
        this.translation = translation;
    }

    public String getTranslation() {
        return translation;
    }

    @Override
    public String toString() {
        return translation;
    }
}
