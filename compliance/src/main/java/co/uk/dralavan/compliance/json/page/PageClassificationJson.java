/*
 * Models one stored property as a key, a structured value and a version, with each part mapped to
 * the element of the same name. The value and version are nested objects, so unmarshalling builds
 * the whole tree, and a missing element leaves the matching field null.
 */
package co.uk.dralavan.compliance.json.page;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PageClassificationJson {

    @XmlElement(name = "key")
    public String key;
    @XmlElement(name = "value")
    public PageClassificationValueJson value;
    @XmlElement(name = "version")
    public ContentPropertyVersionJson version;

    public PageClassificationJson() {
    }

    /**
     * Stores the given references as they are, with no copying and no null checks.
     */
    public PageClassificationJson(String key, PageClassificationValueJson value, ContentPropertyVersionJson version) {
        this.key = key;
        this.value = value;
        this.version = version;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public PageClassificationValueJson getValue() {
        return value;
    }

    public void setValue(PageClassificationValueJson value) {
        this.value = value;
    }

    public ContentPropertyVersionJson getVersion() {
        return version;
    }

    public void setVersion(ContentPropertyVersionJson version) {
        this.version = version;
    }

}
