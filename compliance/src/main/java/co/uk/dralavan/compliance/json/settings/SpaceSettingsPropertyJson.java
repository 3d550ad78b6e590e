/*
 * Describes one space's settings as three boolean switches and two lists, bound by JAXB field by
 * field and also usable with Java serialization. The primitive flags default to false when the
 * input omits them, while the lists stay null. The constructor and setters store list references
 * without copying them.
 */
package co.uk.dralavan.compliance.json.settings;

import co.uk.dralavan.compliance.json.level.LevelRestrictionJson;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceSettingsPropertyJson implements Serializable {

    /**
     * A fixed serialVersionUID lets Java serialization accept instances serialized earlier;
     * changing it makes those fail to deserialize with InvalidClassException.
     */
    public static final long serialVersionUID = 2828537813536694092L;

    @XmlElement(name = "enabled")
    public boolean enabled;

    @XmlElement(name = "restricted")
    public boolean restricted;

    @XmlElement(name = "force")
    public boolean force;

    /**
     * For Java serialization to succeed with a non-null list, its elements must be serializable
     * too, or writeObject throws NotSerializableException.
     */
    @XmlElement(name = "levelRestrictions")
    public List<LevelRestrictionJson> levelRestrictions;

    /**
     * Null and an empty list are distinct here; nothing turns one into the other.
     */
    @XmlElement(name = "constantGroups")
    public List<String> constantGroups;

    public SpaceSettingsPropertyJson() {
    }

    public SpaceSettingsPropertyJson(boolean enabled, boolean restricted, boolean force, List<LevelRestrictionJson> levelRestrictions, List<String> constantGroups) {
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
