package co.uk.dralavan.compliance.json.task.params;

/**
 * Parameters of a bulk space settings change, read by Gson from the task's params JSON. The type
 * names the setting ("force" or "enabled"), and enabled is null when the key is absent.
 */
public class BulkSpaceParams {
    private Boolean enabled;
    private String type;

    public Boolean getEnabled() {
        return enabled;
    }

    public String getType() {
        return type;
    }
}
