// Stand-in for the ActiveObjects query builder, written from the plugin's calls.
package net.java.ao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private int limit = -1;
    private int offset = -1;
    private final Map<Class<?>, String> aliases = new LinkedHashMap<>();
    private final List<Map.Entry<Class<?>, String>> joins = new ArrayList<>();

    private Query() {
    }

    public static Query select() {
        return new Query();
    }

    /** Every column is loaded, the named ones among them. */
    public static Query select(String fields) {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        whereClause = clause;
        whereParams = params == null ? new Object[0] : params;
        return this;
    }

    public Query order(String clause) {
        orderClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Query alias(Class<? extends RawEntity<?>> table, String alias) {
        // An alias already taken by another table is accepted here, whereas ActiveObjects throws
        // IllegalArgumentException.
        aliases.put(table, alias);
        return this;
    }

    public Query join(Class<? extends RawEntity<?>> table, String on) {
        // Joins go into a list, so joining one table twice keeps both entries, whereas
        // ActiveObjects keeps joins in a map keyed by table.
        joins.add(Map.entry(table, on));
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public void setWhereParams(Object[] whereParams) {
        this.whereParams = whereParams == null ? new Object[0] : whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public void setOrderClause(String orderClause) {
        this.orderClause = orderClause;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getAlias(Class<?> table) {
        return aliases.get(table);
    }

    public List<Map.Entry<Class<?>, String>> getJoins() {
        return joins;
    }
}
