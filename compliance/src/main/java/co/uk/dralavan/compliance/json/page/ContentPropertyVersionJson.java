/*
 * Holds one version number, which JAXB binds straight from the public field because access type is
 * FIELD, so the getter plays no part in binding.
 */
package co.uk.dralavan.compliance.json.page;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Version of a content property.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ContentPropertyVersionJson {

    @XmlElement(name = "number")
    public int number;

    /**
     * Needed so JAXB can build the object when reading; number stays 0 until it is set.
     */
    public ContentPropertyVersionJson() {
    }

    public ContentPropertyVersionJson(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
