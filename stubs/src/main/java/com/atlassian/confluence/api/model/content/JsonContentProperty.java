// Stand-in for the host REST API's content property (a JSON value under a key on a content).
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.JsonString;

public class JsonContentProperty {
    private final Content content;
    private final String key;
    private final JsonString value;
    private final Version version;

    public JsonContentProperty(Content content, String key, JsonString value, Version version) {
        this.content = content;
        this.key = key;
        this.value = value;
        this.version = version;
    }

    public static ContentPropertyBuilder builder() {
        return new ContentPropertyBuilder();
    }

    public Content getContent() {
        return content;
    }

    public String getKey() {
        return key;
    }

    public JsonString getValue() {
        return value;
    }

    public Version getVersion() {
        return version;
    }

    public static class ContentPropertyBuilder {
        private Content content;
        private String key;
        private JsonString value;
        private Version version;

        public ContentPropertyBuilder content(Content content) {
            this.content = content;
            return this;
        }

        public ContentPropertyBuilder key(String key) {
            this.key = key;
            return this;
        }

        public ContentPropertyBuilder value(JsonString value) {
            this.value = value;
            return this;
        }

        public ContentPropertyBuilder version(Version version) {
            this.version = version;
            return this;
        }

        public JsonContentProperty build() {
            return new JsonContentProperty(content, key, value, version);
        }
    }
}
