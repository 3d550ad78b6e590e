/*
 * Carries a classification icon path. With FIELD access, JAXB reads and writes url directly under
 * the element name "url", so the getter and setter are not used for binding.
 */
package co.uk.dralavan.compliance.json.page;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Icon of a page's classification, given as a path such as "/images/orange.png".
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PageClassificationIconJson {

    @XmlElement(name = "url")
    public String url;

    /**
     * Needed so JAXB can build the object when reading; url stays null until it is assigned.
     */
    public PageClassificationIconJson() {
    }

    public PageClassificationIconJson(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
