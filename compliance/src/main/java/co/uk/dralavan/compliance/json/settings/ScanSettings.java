/*
 * Holds scan configuration in private fields that Java code can set only through the two
 * constructors, since there are no setters, and can read through the getters. JAXB still fills the
 * fields directly on unmarshalling because access is field-based. The six-argument constructor
 * leaves lastScheduledScan null, while the seven-argument one also records it, so callers that
 * need the last scheduled scan time must use the longer form.
 */
package co.uk.dralavan.compliance.json.settings;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ScanSettings {

    /**
     * Boolean wrappers are used throughout, so a missing key stays null, and callers that unbox
     * these values must guard against null.
     */
    @XmlElement(name = "realTime")
    private Boolean realTime;

    @XmlElement(name = "realTimeScanPrevVersions")
    private Boolean realTimeScanPrevVersions;

    @XmlElement(name = "scheduled")
    private Boolean scheduled;

    @XmlElement(name = "actingUser")
    private String actingUser;

    @XmlElement(name = "onlyScanNewOrEdited")
    private Boolean onlyScanNewOrEdited;

    @XmlElement(name = "onlyScanUnscanned")
    private Boolean onlyScanUnscanned;

    /**
     * Set only by the seven-argument constructor or by the binder; otherwise null.
     */
    @XmlElement(name = "lastScheduledScan")
    private Date lastScheduledScan;

    public ScanSettings() {
    }

    /**
     * Repeats the first six assignments of the longer constructor, so a field added to both must
     * be assigned in each.
     */
    public ScanSettings(Boolean realTime, Boolean realTimeScanPrevVersions, Boolean scheduled, String actingUser,
                        Boolean onlyScanNewOrEdited, Boolean onlyScanUnscanned) {
        this.realTime = realTime;
        this.realTimeScanPrevVersions = realTimeScanPrevVersions;
        this.scheduled = scheduled;
        this.actingUser = actingUser;
        this.onlyScanNewOrEdited = onlyScanNewOrEdited;
        this.onlyScanUnscanned = onlyScanUnscanned;
    }

    public ScanSettings(Boolean realTime, Boolean realTimeScanPrevVersions, Boolean scheduled, String actingUser,
                        Boolean onlyScanNewOrEdited, Boolean onlyScanUnscanned, Date lastScheduledScan) {
        this.realTime = realTime;
        this.realTimeScanPrevVersions = realTimeScanPrevVersions;
        this.scheduled = scheduled;
        this.actingUser = actingUser;
        this.onlyScanNewOrEdited = onlyScanNewOrEdited;
        this.onlyScanUnscanned = onlyScanUnscanned;
        this.lastScheduledScan = lastScheduledScan;
    }

    public Boolean getRealTime() {
        return realTime;
    }

    public Boolean getScheduled() {
        return scheduled;
    }

    public String getActingUser() {
        return actingUser;
    }

    public Boolean getRealTimeScanPrevVersions() {
        return realTimeScanPrevVersions;
    }

    public Boolean getOnlyScanNewOrEdited() {
        return onlyScanNewOrEdited;
    }

    public Boolean getOnlyScanUnscanned() {
        return onlyScanUnscanned;
    }

    public Date getLastScheduledScan() {
        return lastScheduledScan;
    }
}
