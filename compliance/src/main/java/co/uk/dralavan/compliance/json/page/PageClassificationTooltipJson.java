/*
 * Carries a classification's tooltip text. With FIELD access, JAXB binds the value field directly
 * under the element name "value", so the accessors are not part of binding.
 */
package co.uk.dralavan.compliance.json.page;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Tooltip text of a page's classification.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PageClassificationTooltipJson {

    @XmlElement(name = "value")
    public String value;

    /**
     * Needed so JAXB can build the object when reading; value stays null until it is assigned.
     */
    public PageClassificationTooltipJson() {
    }

    public PageClassificationTooltipJson(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
