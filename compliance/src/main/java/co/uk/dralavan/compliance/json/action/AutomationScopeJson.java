/*
 * Holds one space of an automation's scope for output, set once at construction. The class has no
 * getters or setters, so only JAXB field access exposes id, key, name and icon.
 */
package co.uk.dralavan.compliance.json.action;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * One space in an automation's scope, as shown with the rule.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AutomationScopeJson {

    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "key")
    private String key;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "icon")
    private String icon;

    /**
     * Required by JAXB, and every field stays null.
     */
    public AutomationScopeJson() {
    }

    public AutomationScopeJson(Integer id, String key, String name, String icon) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.icon = icon;
    }
}
