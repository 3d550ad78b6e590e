package co.uk.dralavan.compliance.json.task.params;

/**
 * Parameters of a bulk classification by CQL, read by Gson from the task's params JSON. The level
 * is boxed, so it is null when the key is absent.
 */
public class BulkChangeCQLParams {
    private String query;
    private Integer level;

    public String getQuery() {
        return query;
    }

    public Integer getLevel() {
        return level;
    }
}
