/*
 * Immutable holder for a single boolean flag, fixed at construction and read back through
 * isManual.
 */
package co.uk.dralavan.compliance.json.task.params;

public class SensitiveDataScanParams {
    private final boolean manual;

    public SensitiveDataScanParams(boolean manual) {
        this.manual = manual;
    }

    public boolean isManual() {
        return manual;
    }
}
