/*
 * Pairs a space's identity and logo with its classification settings for one row of a bulk
 * listing; JAXB binds the public fields directly.
 */
package co.uk.dralavan.compliance.json.settings;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * One space with its classification settings, as listed in BulkSpaceSettingsResponseJson.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BulkSpaceSettingsJson {

    @XmlElement(name = "id")
    public Long id;

    @XmlElement(name = "key")
    public String key;

    @XmlElement(name = "name")
    public String name;

    @XmlElement(name = "logo")
    public String logo;

    /**
     * Serialised as a nested object inside the row, and null when the space has none.
     */
    @XmlElement(name = "settings")
    public SpaceSettingsPropertyJson settings;

    public BulkSpaceSettingsJson() {
    }

    /**
     * The logoPath argument is stored under the "logo" element.
     */
    public BulkSpaceSettingsJson(Long id, String key, String name, String logoPath, SpaceSettingsPropertyJson settings) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.logo = logoPath;
        this.settings = settings;
    }
}
