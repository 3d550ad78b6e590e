// Stand-in for the host REST API's version of a content or property.
package com.atlassian.confluence.api.model.content;

public class Version {
    private final int number;

    public Version(int number) {
        this.number = number;
    }

    public static VersionBuilder builder() {
        return new VersionBuilder();
    }

    public int getNumber() {
        return number;
    }

    /** A builder for the version after this one. */
    public VersionBuilder nextBuilder() {
        return builder().number(number + 1);
    }

    @Override
    public String toString() {
        return String.valueOf(number);
    }

    public static class VersionBuilder {
        private int number;

        public VersionBuilder number(int number) {
            this.number = number;
            return this;
        }

        public Version build() {
            return new Version(number);
        }
    }
}
