// Stand-in for the host's numeric range of a range query.
package com.atlassian.confluence.search.v2;

public class Range {
    private final double from;
    private final double to;
    private final boolean includeFrom;
    private final boolean includeTo;

    public Range(double from, double to, boolean includeFrom, boolean includeTo) {
        this.from = from;
        this.to = to;
        this.includeFrom = includeFrom;
        this.includeTo = includeTo;
    }

    public boolean contains(double value) {
        return (includeFrom ? value >= from : value > from) && (includeTo ? value <= to : value < to);
    }
}
