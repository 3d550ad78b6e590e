/*
 * Carries a single nullable default level for one space, bound by JAXB under spaceDefaultLevel.
 */
package co.uk.dralavan.compliance.json.settings;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceSettingsJson {

    /**
     * Integer rather than int, so an absent key leaves it null rather than 0; the no-argument
     * constructor also leaves it null.
     */
    @XmlElement(name = "spaceDefaultLevel")
    public Integer spaceDefaultLevel;

    public SpaceSettingsJson() {
    }

    public SpaceSettingsJson(Integer spaceDefaultLevel) {
        this.spaceDefaultLevel = spaceDefaultLevel;
    }

    public Integer getSpaceDefaultLevel() {
        return spaceDefaultLevel;
    }

    public void setSpaceDefaultLevel(Integer spaceDefaultLevel) {
        this.spaceDefaultLevel = spaceDefaultLevel;
    }
}
