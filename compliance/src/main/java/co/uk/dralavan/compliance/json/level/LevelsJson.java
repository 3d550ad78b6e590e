/*
 * Holds a list of LevelJson entries together with the flags and strings that travel with them in
 * one serialized body. Field access means JAXB reads and writes the public fields directly, so
 * binding does not go through the getters and setters. Every flag is a boxed Boolean or Integer,
 * so an absent element leaves the field null rather than false or 0, and callers must check for
 * null before unboxing.
 */
package co.uk.dralavan.compliance.json.level;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LevelsJson  implements Serializable {

	/**
	 * Pins the Java serialization identity; changing it makes previously serialized instances fail
	 * to deserialize with an InvalidClassException.
	 */
	public static final long serialVersionUID = 3748715229347037934L;

	/**
	 * The constructors store the caller's list reference as is, so later changes to that list show
	 * through this object.
	 */
	@XmlElement(name="levels")
    public List<LevelJson> levels;

	/**
	 * manageDefaultLevelGlobally and globalDefaultLevel are set by no constructor; they are filled
	 * only through their setters or by unmarshalling.
	 */
	@XmlElement(name="manageDefaultLevelGlobally")
	public Boolean manageDefaultLevelGlobally;
	@XmlElement(name="globalDefaultLevel")
	public Integer globalDefaultLevel;

	@XmlElement(name="force")
    public Boolean force;
	@XmlElement(name="printOnly")
    public Boolean printOnly;
	@XmlElement(name="spaceLevel")
    public Boolean spaceLevel;
	@XmlElement(name="spaceData")
    public Boolean spaceData;
	@XmlElement(name="dataByline")
    public Boolean dataByline;
	/**
	 * Stored as a String with no parsing or range check here.
	 */
	@XmlElement(name="macroSize")
    public String macroSize;
	@XmlElement(name="macroPrefix")
	public String macroPrefix;
	
	/**
	 * JAXB needs this no-arg constructor to create the instance before it fills the fields during
	 * unmarshalling.
	 */
	public LevelsJson(){}

    /**
     * Leaves printOnly, macroSize and macroPrefix null, along with the two global-default fields.
     */
    public LevelsJson(List<LevelJson> levels, Boolean force, Boolean spaceLevel, Boolean spaceData, Boolean dataByline) {
        this.levels = levels;
        this.force = force;
        this.spaceLevel = spaceLevel;
        this.spaceData = spaceData;
        this.dataByline = dataByline;
    }

    /**
     * Same as the eight-argument form without macroPrefix, which stays null.
     */
    public LevelsJson(List<LevelJson> levels, Boolean force, Boolean printOnly, Boolean spaceLevel, Boolean spaceData, Boolean dataByline, String macroSize) {
        this.levels = levels;
        this.force = force;
        this.printOnly = printOnly;
        this.spaceLevel = spaceLevel;
        this.spaceData = spaceData;
        this.dataByline = dataByline;
        this.macroSize = macroSize;
    }
    
    /**
     * Sets eight of the ten fields, all except manageDefaultLevelGlobally and globalDefaultLevel.
     */
    public LevelsJson(List<LevelJson> levels, Boolean force, Boolean printOnly, Boolean spaceLevel, Boolean spaceData, Boolean dataByline, String macroSize, String macroPrefix) {
        this.levels = levels;
        this.force = force;
        this.printOnly = printOnly;
        this.spaceLevel = spaceLevel;
        this.spaceData = spaceData;
        this.dataByline = dataByline;
        this.macroSize = macroSize;
        this.macroPrefix = macroPrefix;
    }

    public List<LevelJson> getLevels() {
        return levels;
    }

    public void setLevels(List<LevelJson> levels) {
        this.levels = levels;
    }

	public Boolean getManageDefaultLevelGlobally() {
		return manageDefaultLevelGlobally;
	}

	public void setManageDefaultLevelGlobally(Boolean manageDefaultLevelGlobally) {
		this.manageDefaultLevelGlobally = manageDefaultLevelGlobally;
	}

	public Integer getGlobalDefaultLevel() {
		return globalDefaultLevel;
	}

	public void setGlobalDefaultLevel(Integer globalDefaultLevel) {
		this.globalDefaultLevel = globalDefaultLevel;
	}

    public Boolean getForce() {
        return force;
    }

    public void setForce(Boolean force) {
        this.force = force;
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

    public String getMacroSize() {
        return macroSize;
    }

    public void setMacroSize(String macroSize) {
        this.macroSize = macroSize;
    }

    public Boolean getPrintOnly() {
        return printOnly;
    }

    public void setPrintOnly(Boolean printOnly) {
        this.printOnly = printOnly;
    }

	public String getMacroPrefix() {
		return macroPrefix;
	}

	public void setMacroPrefix(String macroPrefix) {
		this.macroPrefix = macroPrefix;
	}
}
