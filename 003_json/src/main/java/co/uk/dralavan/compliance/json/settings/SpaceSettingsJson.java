package co.uk.dralavan.compliance.json.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * spaceDefaultLevel is an Integer, so null can mean no space default was supplied, which differs
 * from a level of zero.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceSettingsJson {

    @XmlElement(name = "spaceDefaultLevel")
    public Integer spaceDefaultLevel;

    /**
     * Used by binding to create the instance before the field is filled.
     */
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
