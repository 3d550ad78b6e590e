// Stand-in for the host REST API's message of a validation error.
package com.atlassian.confluence.api.model.message;

public class Message {
    private final String key;
    private final String translation;

    public Message(String key, String translation) {
        this.key = key;
        this.translation = translation;
    }

    public String getKey() {
        return key;
    }

    public String getTranslation() {
        return translation;
    }

    @Override
    public String toString() {
        return translation;
    }
}
