package co.uk.dralavan.compliance.json.request;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * Request body for a bulk action on sensitive data results: items are result ids, and level is
 * only used by the classify type.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BulkChangeSensitiveDataRequestJson {

    @XmlElement(name = "items")
    private List<Integer> items;

    @XmlElement(name = "type")
    private String type;

    @XmlElement(name = "level")
    private Integer level;

    public BulkChangeSensitiveDataRequestJson() {
    }

    public List<Integer> getItems() {
        return items;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
