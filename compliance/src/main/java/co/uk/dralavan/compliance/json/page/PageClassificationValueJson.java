/*
 * Groups a name, an icon and a tooltip object with an updated string, forming the value part that
 * PageClassificationJson nests under its value element. Each nested type is bound through its own
 * annotations, and an absent element leaves the matching field null.
 */
package co.uk.dralavan.compliance.json.page;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PageClassificationValueJson {

    @XmlElement(name = "name")
    public PageClassificationNameJson name;
    @XmlElement(name = "icon")
    public PageClassificationIconJson icon;
    @XmlElement(name = "tooltip")
    public PageClassificationTooltipJson tooltip;
    /**
     * updated is kept as a raw String; nothing here parses it or checks its format.
     */
    @XmlElement(name = "updated")
    public String updated;

    public PageClassificationValueJson() {
    }

    /**
     * Takes all four parts at once and keeps the references without copying them.
     */
    public PageClassificationValueJson(PageClassificationNameJson name, PageClassificationIconJson icon, PageClassificationTooltipJson tooltip, String updated) {
        this.name = name;
        this.icon = icon;
        this.tooltip = tooltip;
        this.updated = updated;
    }

	public PageClassificationNameJson getName() {
        return name;
    }

    public void setName(PageClassificationNameJson name) {
        this.name = name;
    }

    public PageClassificationIconJson getIcon() {
        return icon;
    }

    public void setIcon(PageClassificationIconJson icon) {
        this.icon = icon;
    }

    public PageClassificationTooltipJson getTooltip() {
        return tooltip;
    }

    public void setTooltip(PageClassificationTooltipJson tooltip) {
        this.tooltip = tooltip;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

}
