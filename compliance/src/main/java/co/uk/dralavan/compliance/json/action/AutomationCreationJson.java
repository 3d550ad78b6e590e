/*
 * Carries an automation rule's fields as JAXB binds them from a request body. Field access means
 * the annotated fields, not the accessors, decide the element names. The object is built empty and
 * filled by unmarshalling or by its setters, and nothing here checks its values.
 */
package co.uk.dralavan.compliance.json.action;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * Request body for creating or editing an automation rule. Extractions are extraction ids and
 * scope holds space keys, unlike the output form AutomationJson.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AutomationCreationJson {

    @XmlElement(name = "name")
    private String name;

    /**
     * Primitive, like detectionEnabled, so an absent value reads as false and never as null.
     */
    @XmlElement(name = "enabled")
    private boolean enabled;

    @XmlElement(name = "detectionEnabled")
    private boolean detectionEnabled;

    /**
     * An absent key leaves this list null rather than empty, and the setter keeps the caller's
     * list without copying it.
     */
    @XmlElement(name = "extractions")
    private List<Integer> extractions;

    @XmlElement(name = "scope")
    private List<String> scope;

    /**
     * Each action carries its own users string, so recipients are held per action rather than once
     * for the whole rule.
     */
    @XmlElement(name = "actions")
    private List<AutomationActionJson> actions;

    /**
     * JAXB needs this to create the object empty before it sets the fields.
     */
    public AutomationCreationJson() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getDetectionEnabled() {
        return detectionEnabled;
    }

    public void setDetectionEnabled(boolean detectionEnabled) {
        this.detectionEnabled = detectionEnabled;
    }

    public List<Integer> getExtractions() {
        return extractions;
    }

    public void setExtractions(List<Integer> extractions) {
        this.extractions = extractions;
    }

    public List<String> getScope() {
        return scope;
    }

    public void setScope(List<String> scope) {
        this.scope = scope;
    }

    public List<AutomationActionJson> getActions() {
        return actions;
    }

    public void setActions(List<AutomationActionJson> actions) {
        this.actions = actions;
    }
}
