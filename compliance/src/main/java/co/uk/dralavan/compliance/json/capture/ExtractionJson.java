/*
 * Describes one extraction for JSON in both directions. map copies an ExtractionEntity's stored
 * fields into it, while JAXB and Gson fill it from request bodies and from the bundled system
 * list. Public fields allow direct assignment as well as the accessors.
 */
package co.uk.dralavan.compliance.json.capture;

import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * An extraction (a named regular expression). Also read by Gson from
 * /json/systemExtractions.json, which binds by field name, so the field names are the keys of
 * that file.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtractionJson {

    @XmlElement(name = "id")
    public Integer id;

    @XmlElement(name = "name")
    public String name;

    @XmlElement(name = "description")
    public String description;

    @XmlElement(name = "icon")
    public String icon;

    /**
     * Kept as source text, whereas ExtractionRegExJson holds a compiled pattern.
     */
    @XmlElement(name = "regEx")
    public String regEx;

    /**
     * Earlier RegEx values of a system extraction that are replaced by regEx. Empty unless the
     * source lists some.
     */
    @XmlElement(name = "invalidRegexes")
    public String[] invalidRegexes = new String[0];

    /**
     * Primitive flags read as false when the input leaves them out.
     */
    @XmlElement(name = "enabled")
    public boolean enabled;

    @XmlElement(name = "sysDefined")
    public boolean sysDefined;

    /**
     * JAXB and Gson use this to build an empty object, and doing so also runs the invalidRegexes
     * initializer.
     */
    public ExtractionJson() {
    }

    /**
     * There is no parameter for invalidRegexes, so it keeps its empty default.
     */
    public ExtractionJson(Integer id, String name, String description, String icon, String regEx, boolean enabled, boolean sysDefined) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.regEx = regEx;
        this.enabled = enabled;
        this.sysDefined = sysDefined;
    }

    /**
     * Copies the entity field by field with no null check, so a null entity throws. The id comes
     * from the entity's ID.
     */
    public static ExtractionJson map(ExtractionEntity extractionEntity) {
        return new ExtractionJson(
                extractionEntity.getID(),
                extractionEntity.getName(),
                extractionEntity.getDescription(),
                extractionEntity.getIcon(),
                extractionEntity.getRegEx(),
                extractionEntity.isEnabled(),
                extractionEntity.isSysDefined());
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getRegEx() {
        return regEx;
    }

    public void setRegEx(String regEx) {
        this.regEx = regEx;
    }

    /**
     * Returns the array itself, so changes a caller makes to it show in this object. There is no
     * setter.
     */
    public String[] getInvalidRegexes() {
        return invalidRegexes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSysDefined() {
        return sysDefined;
    }

    public void setSysDefined(boolean sysDefined) {
        this.sysDefined = sysDefined;
    }
}
