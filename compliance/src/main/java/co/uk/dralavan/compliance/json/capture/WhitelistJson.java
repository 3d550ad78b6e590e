package co.uk.dralavan.compliance.json.capture;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Request body for a new whitelist rule. Space and page are ids, as opposed to the objects in
 * WhitelistFullJson; leaving both null makes the rule global.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class WhitelistJson {

    @XmlElement(name = "space")
    public Long space;

    @XmlElement(name = "page")
    public Long page;

    @XmlElement(name = "text")
    public String text;

    public WhitelistJson() {
    }

    public Long getSpace() {
        return space;
    }

    public void setSpace(Long space) {
        this.space = space;
    }

    public Long getPage() {
        return page;
    }

    public void setPage(Long page) {
        this.page = page;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
