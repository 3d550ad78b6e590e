package co.uk.dralavan.compliance.json.settings;

import co.uk.dralavan.compliance.json.level.LevelRestrictionJson;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Every field is boxed, so null can mark a value missing from the input, which is distinct from
 * false or zero. Field access means the annotated fields, not the accessors, fix the element
 * names.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GlobalSettingsJson {

    @XmlElement(name = "preface")
    public String preface;
    @XmlElement(name = "size")
    public String size;
    @XmlElement(name = "printOnly")
    public Boolean printOnly;
    @XmlElement(name = "manageDefaultLevelGlobally")
    public Boolean manageDefaultLevelGlobally;
    @XmlElement(name = "globalDefaultLevel")
    public Integer globalDefaultLevel;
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
    @XmlElement(name = "restrict")
    public Boolean restrict;
    @XmlElement(name = "restrictGloballyControlled")
    public Boolean restrictGloballyControlled;
    /**
     * The list is stored by reference, both here and in the setter, so the getter returns the same
     * list the caller supplied. It may be null.
     */
    @XmlElement(name = "restrictions")
    public List<LevelRestrictionJson> restrictions;
    @XmlElement(name = "classificationGloballyControlled")
    public Boolean classificationGloballyControlled;
    @XmlElement(name = "classificationEnabled")
    public Boolean classificationEnabled;
    @XmlElement(name = "onlyCheckEditPerms")
    public Boolean onlyCheckEditPerms;
    
    /**
     * Binding needs this constructor. It creates an empty instance and then sets the fields, so
     * anything absent from the input stays null.
     */
    public GlobalSettingsJson() {
    }

    /**
     * The parameter order differs from the field order. forceGloballyControlled comes after
     * dataByline, and classificationGloballyControlled comes before classificationEnabled. With
     * this many Boolean parameters side by side, a swapped argument compiles without warning, so
     * check call sites by position against this list.
     */
    public GlobalSettingsJson(
            String preface,
            String size,
            Boolean printOnly,
            Boolean manageDefaultLevelGlobally,
            Integer globalDefaultLevel,
            Boolean force,
            Boolean inherit,
            Boolean spaceLevel,
            Boolean spaceData,
            Boolean dataByline,
            Boolean forceGloballyControlled,
            Boolean restrict,
            Boolean restrictGloballyControlled,
            List<LevelRestrictionJson> restrictions,
            Boolean classificationGloballyControlled,
            Boolean classificationEnabled,
            Boolean onlyCheckEditPerms) {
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
        this.restrictions = restrictions;
        // These two are assigned in the reverse of their parameter order. Each assignment is
        // independent, so the order has no effect.
        this.classificationEnabled = classificationEnabled;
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

    public Boolean getOnlyCheckEditPerms() {
        return onlyCheckEditPerms;
    }

    public void setOnlyCheckEditPerms(Boolean onlyCheckEditPerms) {
        this.onlyCheckEditPerms = onlyCheckEditPerms;
    }
}
