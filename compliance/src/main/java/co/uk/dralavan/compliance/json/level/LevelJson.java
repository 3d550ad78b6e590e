/*
 * Holds one classification level's name, description and colour for JAXB and Gson, both of which
 * build it empty and fill the fields by name.
 */
package co.uk.dralavan.compliance.json.level;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * A classification level. Also converted by Gson inside LevelsJson, which binds by field name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LevelJson implements Serializable {

    /**
     * Fixed so that levels serialized by earlier builds still deserialize, and changing it stops
     * them from being read back.
     */
    public static final long serialVersionUID = 763094879867421025L;

    @XmlElement(name = "name")
    public String name;

    @XmlElement(name = "description")
    public String description;

    /**
     * Stored as given, with no format checked here.
     */
    @XmlElement(name = "colour")
    public String colour;

    public LevelJson() {
    }

    /**
     * Builds a level in code, storing the three values without checks.
     */
    public LevelJson(String name, String description, String colour) {
        this.name = name;
        this.description = description;
        this.colour = colour;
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

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }
}
