package co.uk.dralavan.compliance.json.settings;

import co.uk.dralavan.compliance.json.level.LevelRestrictionJson;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Unlike the other settings types, the flags here are primitive. A flag missing from the input
 * stays false, so a missing flag and an explicit false cannot be told apart.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceSettingsPropertyJson implements Serializable {

    /**
     * Changing this value breaks deserialization of instances serialized under the current value.
     */
    public static final long serialVersionUID = 2828537813536694092L;

    @XmlElement(name = "enabled")
    public boolean enabled;

    @XmlElement(name = "restricted")
    public boolean restricted;

    @XmlElement(name = "force")
    public boolean force;

    /**
     * Both lists are kept by reference and may be null. The no-argument constructor leaves them
     * null and all three flags false.
     */
    @XmlElement(name = "levelRestrictions")
    public List<LevelRestrictionJson> levelRestrictions;

    @XmlElement(name = "constantGroups")
    public List<String> constantGroups;

    public SpaceSettingsPropertyJson() {
    }

    public SpaceSettingsPropertyJson(boolean enabled,
            boolean restricted,
            boolean force,
            List<LevelRestrictionJson> levelRestrictions,
            List<String> constantGroups) {
        this.enabled = enabled;
        this.restricted = restricted;
        this.force = force;
        this.levelRestrictions = levelRestrictions;
        this.constantGroups = constantGroups;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public List<LevelRestrictionJson> getLevelRestrictions() {
        return levelRestrictions;
    }

    public void setLevelRestrictions(List<LevelRestrictionJson> levelRestrictions) {
        this.levelRestrictions = levelRestrictions;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public List<String> getConstantGroups() {
        return constantGroups;
    }

    public void setConstantGroups(List<String> constantGroups) {
        this.constantGroups = constantGroups;
    }
}
