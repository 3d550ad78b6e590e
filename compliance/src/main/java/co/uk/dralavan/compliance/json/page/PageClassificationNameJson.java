package co.uk.dralavan.compliance.json.page;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Name of a page's classification: search and value hold the level name, and index is the level's
 * position in the level list.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PageClassificationNameJson {

    @XmlElement(name = "search")
    public String search;

    @XmlElement(name = "value")
    public String value;

    @XmlElement(name = "index")
    public int index;

    public PageClassificationNameJson() {
    }

    public PageClassificationNameJson(String search, String value, int index) {
        this.search = search;
        this.value = value;
        this.index = index;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
