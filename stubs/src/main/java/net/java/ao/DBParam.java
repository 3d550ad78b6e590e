// Stand-in for the ActiveObjects column/value pair given to create, written from the plugin's calls.
package net.java.ao;

public class DBParam {
    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
