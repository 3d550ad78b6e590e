// Stand-in for the host's query that matches a numeric index field within a range.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.Range;
import com.atlassian.confluence.search.v2.SearchQuery;

public class DoubleRangeQuery implements SearchQuery {
    private final String fieldName;
    private final Range range;

    public DoubleRangeQuery(String fieldName, Range range) {
        this.fieldName = fieldName;
        this.range = range;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Range getRange() {
        return range;
    }
}
