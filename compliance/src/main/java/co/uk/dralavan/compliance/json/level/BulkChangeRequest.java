/*
 * Carries a query string and a target level together as one request body, bound to the elements
 * cql and level through its public fields.
 */
package co.uk.dralavan.compliance.json.level;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BulkChangeRequest {

    @XmlElement(name = "cql")
    public String cql;
    /**
     * level is a boxed Integer, so it stays null when the element is absent from the input rather
     * than defaulting to 0.
     */
    @XmlElement(name = "level")
    public Integer level;

    public BulkChangeRequest() {
    }

    public BulkChangeRequest(String cql, Integer level) {
        this.cql = cql;
        this.level = level;
    }

    public String getCql() {
        return cql;
    }

    public void setCql(String cql) {
        this.cql = cql;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
