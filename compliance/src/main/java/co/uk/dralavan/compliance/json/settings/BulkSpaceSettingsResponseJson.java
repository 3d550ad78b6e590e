/*
 * Wraps a list of bulk space settings with three integer counters for a single response. JAXB
 * binds the fields directly, so the list appears under spaceSettings whatever the Java field is
 * called. Nothing here ties total to the list size or checks the counters, so the code that builds
 * the response must keep them consistent.
 */
package co.uk.dralavan.compliance.json.settings;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BulkSpaceSettingsResponseJson {

    @XmlElement(name = "total")
    public int total;

    @XmlElement(name = "adminPermission")
    public int adminPermission;

    @XmlElement(name = "viewPermission")
    public int viewPermission;

    /**
     * Serialized as spaceSettings; the no-argument constructor leaves it null until it is set, so
     * readers must allow for a missing list.
     */
    @XmlElement(name = "spaceSettings")
    public List<BulkSpaceSettingsJson> bulkSpaceSettingsJsons;

    public BulkSpaceSettingsResponseJson() {
    }

    /**
     * Stores the list reference as passed, so later changes to that list show up in this response.
     */
    public BulkSpaceSettingsResponseJson(int total, int adminPermission, int viewPermission, List<BulkSpaceSettingsJson> bulkSpaceSettingsJsons) {
        this.total = total;
        this.adminPermission = adminPermission;
        this.viewPermission = viewPermission;
        this.bulkSpaceSettingsJsons = bulkSpaceSettingsJsons;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getAdminPermission() {
        return adminPermission;
    }

    public void setAdminPermission(int adminPermission) {
        this.adminPermission = adminPermission;
    }

    public int getViewPermission() {
        return viewPermission;
    }

    public void setViewPermission(int viewPermission) {
        this.viewPermission = viewPermission;
    }

    public List<BulkSpaceSettingsJson> getBulkSpaceSettingsJsons() {
        return bulkSpaceSettingsJsons;
    }

    public void setBulkSpaceSettingsJsons(List<BulkSpaceSettingsJson> bulkSpaceSettingsJsons) {
        this.bulkSpaceSettingsJsons = bulkSpaceSettingsJsons;
    }
}
