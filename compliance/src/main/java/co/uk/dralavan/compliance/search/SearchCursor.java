/*
 * Holds a flag and a value that a subclass sets once through the protected constructor; both are
 * final and only read afterwards.
 */
package co.uk.dralavan.compliance.search;

public abstract class SearchCursor<T> {
    private final boolean next;
    private final T value;

    protected SearchCursor(final boolean next, final T value) {
        this.next = next;
        this.value = value;
    }

    public boolean isNext() {
        return next;
    }

    public T getValue() {
        return value;
    }
}
