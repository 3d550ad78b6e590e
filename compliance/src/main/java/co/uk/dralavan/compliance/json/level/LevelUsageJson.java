/*
 * Holds whether a level is the default and, optionally, which spaces use it and how many. JAXB
 * binds the fields directly, under the element names given.
 */
package co.uk.dralavan.compliance.json.level;

import java.io.Serializable;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LevelUsageJson implements Serializable {

    @XmlElement(name = "isDefault")
    private boolean isDefault;

    @XmlElement(name = "spaceDetails")
    private List<String> spaceDetails;

    @XmlElement(name = "numSpacesUsingLevel")
    private Integer numSpacesUsingLevel;

    /**
     * Leaves the space list and count null, so JAXB omits those elements by default and only
     * isDefault is written.
     */
    public LevelUsageJson(boolean isDefault) {
        this.isDefault = isDefault;
        this.spaceDetails = null;
        this.numSpacesUsingLevel = null;
    }

    /**
     * The count is boxed from an int, so it is never null here. The list reference is stored as
     * passed.
     */
    public LevelUsageJson(boolean isDefault, List<String> spaceKeys, int numSpacesUsingLevel) {
        this.isDefault = isDefault;
        this.spaceDetails = spaceKeys;
        this.numSpacesUsingLevel = numSpacesUsingLevel;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public List<String> getSpaceDetails() {
        return spaceDetails;
    }

    /**
     * This is null when the one-argument constructor was used.
     */
    public Integer getNumSpacesUsingLevel() {
        return numSpacesUsingLevel;
    }
}
