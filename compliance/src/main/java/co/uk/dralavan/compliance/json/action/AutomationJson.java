/*
 * Carries one automation rule to and from JSON through JAXB field binding, together with its
 * extractions, the spaces in its scope and its actions. The static map builds it from an
 * AutomationEntity, turning each child entity array into a list in array order. The no-argument
 * constructor and setters let the binder fill an instance from a request body.
 */
package co.uk.dralavan.compliance.json.action;

import co.uk.dralavan.compliance.entity.automation.AutomationEntity;
import co.uk.dralavan.compliance.json.capture.ExtractionJson;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * FIELD access makes the binder read and write the private fields directly under the XmlElement
 * names, so the getters and setters play no part in serialization.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AutomationJson {
    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "enabled")
    private Boolean enabled;

    @XmlElement(name = "executions")
    private Integer executions;

    @XmlElement(name = "createdOn")
    private Date createdOn;

    /**
     * Each element copies seven values of an extraction entity, ending with its system-defined
     * flag.
     */
    @XmlElement(name = "extractions")
    private List<ExtractionJson> extractions;

    /**
     * Primitive, so it is always emitted and reads false when absent on input, unlike the boxed
     * enabled flag, which can be null.
     */
    @XmlElement(name = "detectionEnabled")
    private boolean detectionEnabled;

    @XmlElement(name = "scope")
    private List<AutomationScopeJson> scope;

    @XmlElement(name = "actions")
    private List<AutomationActionJson> actions;

    /**
     * Needs the space manager only for scopes: each scope stores a space key, which is looked up
     * to fill in the space's current key and name.
     */
    public static AutomationJson map(AutomationEntity automationEntity, SpaceManager spaceManager) {
        return new AutomationJson(
                automationEntity.getID(),
                automationEntity.getName(),
                automationEntity.isEnabled(),
                automationEntity.getExecutions(),
                automationEntity.getDetectionEnabled(),
                automationEntity.getCreatedOn(),
                Arrays.stream(automationEntity.getExtractionEntities())
                        .map(extractionEntity -> new ExtractionJson(
                                extractionEntity.getID(),
                                extractionEntity.getName(),
                                extractionEntity.getDescription(),
                                extractionEntity.getIcon(),
                                extractionEntity.getRegEx(),
                                extractionEntity.isEnabled(),
                                extractionEntity.isSysDefined()

                        ))
                        .collect(Collectors.toList()),
                Arrays.stream(automationEntity.getAutomationScopeEntities())
                        .map(automationScopeEntity -> {
                            // A key that no longer resolves gives null, and the filter below drops
                            // that scope; for example, three scope entities whose second space was
                            // deleted map to a list of two.
                            Space space = spaceManager.getSpace(automationScopeEntity.getSpaceKey());
                            if (space == null) return null;
                            // The last argument is always an empty string here.
                            return new AutomationScopeJson(automationScopeEntity.getID(), space.getKey(), space.getName(), "");
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()),
                Arrays.stream(automationEntity.getAutomationActionEntities())
                        .map(automationActionEntity -> new AutomationActionJson(
                                automationActionEntity.getID(),
                                automationActionEntity.getType(),
                                automationActionEntity.getLevel(),
                                automationActionEntity.getUser(),
                                automationActionEntity.getLabel()
                        ))
                        .collect(Collectors.toList())
        );
    }

    /**
     * Required by JAXB to create an instance before setting its fields.
     */
    public AutomationJson() {
        // Default Constructor
    }

    /**
     * Parameter order differs from field order: detectionEnabled comes before createdOn, so
     * callers must keep these two adjacent arguments straight.
     */
    public AutomationJson(Integer id,
                          String name,
                          Boolean enabled,
                          Integer executions,
                          boolean detectionEnabled,
                          Date createdOn,
                          List<ExtractionJson> extractions,
                          List<AutomationScopeJson> scope,
                          List<AutomationActionJson> actions) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
        this.executions = executions;
        this.detectionEnabled = detectionEnabled;
        this.createdOn = createdOn;
        this.extractions = extractions;
        this.scope = scope;
        this.actions = actions;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getExecutions() {
        return executions;
    }

    public void setExecutions(Integer executions) {
        this.executions = executions;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public List<ExtractionJson> getExtractions() {
        return extractions;
    }

    public void setExtractions(List<ExtractionJson> extractions) {
        this.extractions = extractions;
    }

    /**
     * Named with get rather than is; with FIELD access the JSON name comes from the field, not
     * from this accessor.
     */
    public boolean getDetectionEnabled() {
        return detectionEnabled;
    }

    public void setDetectionEnabled(boolean detectionEnabled) {
        this.detectionEnabled = detectionEnabled;
    }

    public List<AutomationScopeJson> getScope() {
        return scope;
    }

    public void setScope(List<AutomationScopeJson> scope) {
        this.scope = scope;
    }

    public List<AutomationActionJson> getActions() {
        return actions;
    }

    public void setActions(List<AutomationActionJson> actions) {
        this.actions = actions;
    }
}
