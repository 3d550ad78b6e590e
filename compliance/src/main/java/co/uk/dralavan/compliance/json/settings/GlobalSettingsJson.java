/*
 * Holds the site-wide settings as one flat object of nullable wrappers that JAXB reads and writes
 * field by field, using the XmlElement names as keys. Because the flags are Boolean and the
 * default level is an Integer, an omitted key comes through as null rather than false or 0, so
 * code reading these values must treat null separately from false. The all-arguments constructor
 * and the accessors touch only these fields and apply no defaults, checks or rules between
 * settings.
 */
package co.uk.dralavan.compliance.json.settings;

import co.uk.dralavan.compliance.json.level.LevelRestrictionJson;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GlobalSettingsJson {

    /**
     * preface and size are plain strings stored unchanged; nothing here validates their content.
     */
    @XmlElement(name = "preface")
    public String preface;

    @XmlElement(name = "size")
    public String size;

    @XmlElement(name = "printOnly")
    public Boolean printOnly;

    /**
     * Sits next to globalDefaultLevel, but the two are independent fields here, and nothing stops
     * a level being set while this flag is false or null.
     */
    @XmlElement(name = "manageDefaultLevelGlobally")
    public Boolean manageDefaultLevelGlobally;

    @XmlElement(name = "globalDefaultLevel")
    public Integer globalDefaultLevel;

    /**
     * force, inherit and forceGloballyControlled are separate nullable flags; this class neither
     * derives one from another nor enforces any precedence among them.
     */
    @XmlElement(name = "force")
    public Boolean force;

    @XmlElement(name = "inherit")
    public Boolean inherit;

    @XmlElement(name = "forceGloballyControlled")
    public Boolean forceGloballyControlled;

    @XmlElement(name = "spaceLevel")
    public Boolean spaceLevel;

    @XmlElement(name = "spaceData")
    public Boolean spaceData;

    @XmlElement(name = "dataByline")
    public Boolean dataByline;

    /**
     * restrict, restrictGloballyControlled and restrictions are stored independently, so a true
     * restrict with a null or empty restrictions list is accepted as is.
     */
    @XmlElement(name = "restrict")
    public Boolean restrict;

    @XmlElement(name = "restrictGloballyControlled")
    public Boolean restrictGloballyControlled;

    /**
     * Left null, not empty, by the no-argument constructor and when the input omits the key.
     */
    @XmlElement(name = "restrictions")
    public List<LevelRestrictionJson> restrictions;

    /**
     * The three classification flags are independent nullable values; nothing here makes
     * classificationEnabledForNewSpaces depend on classificationEnabled.
     */
    @XmlElement(name = "classificationGloballyControlled")
    public Boolean classificationGloballyControlled;

    @XmlElement(name = "classificationEnabled")
    public Boolean classificationEnabled;

    @XmlElement(name = "classificationEnabledForNewSpaces")
    public Boolean classificationEnabledForNewSpaces;

    /**
     * Nullable like the other flags, so an absent key leaves it null, and unboxing that null into
     * a boolean throws NullPointerException.
     */
    @XmlElement(name = "onlyCheckEditPerms")
    public Boolean onlyCheckEditPerms;

    public GlobalSettingsJson() {
    }

    /**
     * The parameters are positional and mostly Boolean, and forceGloballyControlled comes after
     * spaceLevel, spaceData and dataByline here rather than after inherit as in the field order,
     * so a swapped argument compiles without error and sets the wrong flag.
     */
    public GlobalSettingsJson(String preface, String size, Boolean printOnly, Boolean manageDefaultLevelGlobally, Integer globalDefaultLevel,
                              Boolean force, Boolean inherit, Boolean spaceLevel, Boolean spaceData, Boolean dataByline, Boolean forceGloballyControlled,
                              Boolean restrict, Boolean restrictGloballyControlled, List<LevelRestrictionJson> restrictions,
                              Boolean classificationGloballyControlled, Boolean classificationEnabled, Boolean classificationEnabledForNewSpaces,
                              Boolean onlyCheckEditPerms) {
        // Assignments are by name, so their order in this body has no effect; only the order of
        // the parameter list matters to callers.
        this.preface = preface;
        this.size = size;

        this.printOnly = printOnly;

        this.manageDefaultLevelGlobally = manageDefaultLevelGlobally;
        this.globalDefaultLevel = globalDefaultLevel;

        this.force = force;
        this.inherit = inherit;

        this.spaceLevel = spaceLevel;
        this.spaceData = spaceData;
        this.dataByline = dataByline;

        this.forceGloballyControlled = forceGloballyControlled;

        this.restrict = restrict;

        this.restrictGloballyControlled = restrictGloballyControlled;

        // The list reference is kept as passed, not copied, so the caller and this object share
        // it.
        this.restrictions = restrictions;

        this.classificationEnabled = classificationEnabled;
        this.classificationEnabledForNewSpaces = classificationEnabledForNewSpaces;
        this.classificationGloballyControlled = classificationGloballyControlled;

        this.onlyCheckEditPerms = onlyCheckEditPerms;
    }

    public String getPreface() {
        return preface;
    }

    public void setPreface(String preface) {
        this.preface = preface;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Boolean getPrintOnly() {
        return printOnly;
    }

    public void setPrintOnly(Boolean printOnly) {
        this.printOnly = printOnly;
    }

    public void setManageDefaultLevelGlobally(Boolean manageDefaultLevelGlobally) {
        this.manageDefaultLevelGlobally = manageDefaultLevelGlobally;
    }

    public Boolean getManageDefaultLevelGlobally() {
        return manageDefaultLevelGlobally;
    }

    public void setGlobalDefaultLevel(Integer globalDefaultLevel) {
        this.globalDefaultLevel = globalDefaultLevel;
    }

    public Integer getGlobalDefaultLevel() {
        return globalDefaultLevel;
    }

    public Boolean getForce() {
        return force;
    }

    public void setForce(Boolean force) {
        this.force = force;
    }

    public Boolean getInherit() {
        return inherit;
    }

    public void setInherit(Boolean inherit) {
        this.inherit = inherit;
    }

    public Boolean getSpaceLevel() {
        return spaceLevel;
    }

    public void setSpaceLevel(Boolean spaceLevel) {
        this.spaceLevel = spaceLevel;
    }

    public Boolean getSpaceData() {
        return spaceData;
    }

    public void setSpaceData(Boolean spaceData) {
        this.spaceData = spaceData;
    }

    public Boolean getDataByline() {
        return dataByline;
    }

    public void setDataByline(Boolean dataByline) {
        this.dataByline = dataByline;
    }

    public Boolean getForceGloballyControlled() {
        return forceGloballyControlled;
    }

    public void setForceGloballyControlled(Boolean forceGloballyControlled) {
        this.forceGloballyControlled = forceGloballyControlled;
    }

    public Boolean getRestrict() {
        return restrict;
    }

    public void setRestrict(Boolean restrict) {
        this.restrict = restrict;
    }

    public Boolean getRestrictGloballyControlled() {
        return restrictGloballyControlled;
    }

    public void setRestrictGloballyControlled(Boolean restrictGloballyControlled) {
        this.restrictGloballyControlled = restrictGloballyControlled;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object's settings.
     */
    public List<LevelRestrictionJson> getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(List<LevelRestrictionJson> restrictions) {
        this.restrictions = restrictions;
    }

    public Boolean getClassificationGloballyControlled() {
        return classificationGloballyControlled;
    }

    public void setClassificationGloballyControlled(Boolean classificationGloballyControlled) {
        this.classificationGloballyControlled = classificationGloballyControlled;
    }

    public Boolean getClassificationEnabled() {
        return classificationEnabled;
    }

    public void setClassificationEnabled(Boolean classificationEnabled) {
        this.classificationEnabled = classificationEnabled;
    }

    public Boolean getClassificationEnabledForNewSpaces() {
        return classificationEnabledForNewSpaces;
    }

    public void setClassificationEnabledForNewSpaces(Boolean classificationEnabledForNewSpaces) {
        this.classificationEnabledForNewSpaces = classificationEnabledForNewSpaces;
    }

    public Boolean getOnlyCheckEditPerms() {
        return onlyCheckEditPerms;
    }

    public void setOnlyCheckEditPerms(Boolean onlyCheckEditPerms) {
        this.onlyCheckEditPerms = onlyCheckEditPerms;
    }
}
