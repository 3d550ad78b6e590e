/*
 * Binds a bulk space settings change straight from its public fields. action is the new boolean
 * value, and type is a plain string naming which setting it applies to.
 */
package co.uk.dralavan.compliance.json.settings;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Request body for changing space settings in bulk. spaceId holds a space key; an empty value
 * means every space.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BulkSpaceSettingsActionJson {

    @XmlElement(name = "spaceId")
    public String spaceId;

    /**
     * A primitive, so it reads as false when the request omits it or before it is set.
     */
    @XmlElement(name = "action")
    public boolean action;

    /**
     * Kept as free text; nothing here checks it against a fixed set of names.
     */
    @XmlElement(name = "type")
    public String type;

    public BulkSpaceSettingsActionJson() {
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public boolean isAction() {
        return action;
    }

    public void setAction(boolean action) {
        this.action = action;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
