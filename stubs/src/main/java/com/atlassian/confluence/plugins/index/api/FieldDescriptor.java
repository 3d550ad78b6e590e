// Stand-in for the host's index field; the plugin's extractor returns none.
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {
}
