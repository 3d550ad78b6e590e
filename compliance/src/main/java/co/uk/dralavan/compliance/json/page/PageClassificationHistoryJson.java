package co.uk.dralavan.compliance.json.page;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

/**
 * One entry of a page's classification history. Stored as JSON and read back with a plain Jackson
 * mapper, so the element names equal the field names.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PageClassificationHistoryJson {

    @XmlElement(name = "name")
    public String name;

    @XmlElement(name = "user")
    public String user;

    @XmlElement(name = "colour")
    public String colour;

    @XmlElement(name = "date")
    public Date date;

    public PageClassificationHistoryJson() {
    }

    public PageClassificationHistoryJson(String name, String user, String colour, Date date) {
        this.name = name;
        this.user = user;
        this.colour = colour;
        this.date = date;
    }
}
