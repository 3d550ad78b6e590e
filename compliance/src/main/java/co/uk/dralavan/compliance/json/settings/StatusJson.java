/*
 * Reports scan progress counts and state, or only that the scope is too large, through two
 * constructors that fill separate sets of fields. JAXB serializes every annotated field even
 * though getScanned is the only getter.
 */
package co.uk.dralavan.compliance.json.settings;

import co.uk.dralavan.compliance.json.task.TaskStatusEnum;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StatusJson {

    @XmlElement(name = "scanned")
    public int scanned;

    @XmlElement(name = "editedSinceScan")
    public int editedSinceScan;

    @XmlElement(name = "unscanned")
    public int unscanned;

    @XmlElement(name = "isScanRunning")
    public boolean isScanRunning;

    @XmlElement(name = "lastScanStatus")
    public TaskStatusEnum lastScanStatus;

    @XmlElement(name = "isScopeTooLarge")
    public boolean isScopeTooLarge;

    public StatusJson() {
    }

    /**
     * Leaves isScopeTooLarge false.
     */
    public StatusJson(int scanned, int editedSinceScan, int unscanned, boolean isScanRunning, TaskStatusEnum lastScanStatus) {
        this.scanned = scanned;
        this.editedSinceScan = editedSinceScan;
        this.unscanned = unscanned;
        this.isScanRunning = isScanRunning;
        this.lastScanStatus = lastScanStatus;
    }

    /**
     * Leaves the three counts at 0, isScanRunning false and lastScanStatus null, so readers must
     * check isScopeTooLarge before trusting the counts.
     */
    public StatusJson(boolean isScopeTooLarge) {
        this.isScopeTooLarge = isScopeTooLarge;
    }

    public int getScanned() {
        return scanned;
    }
}
