/*
 * Maps a row of the SETTINGS table, which holds the global scan, classification, restriction and
 * report options. The upgrade tasks take the newest row, after sorting with SortByPrimaryKey, as
 * the current settings. Most option getters carry a @Default that gives the column default used
 * when a row is written without that value. Its levels live in CLEVEL and are reached through
 * getClassificationLevels, while per-level restrictions are kept as JSON text in one column.
 */
package co.uk.dralavan.compliance.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("SETTINGS")
public interface SettingEntity extends Entity {

	/**
	 * Returns the ClassificationLevel rows whose settingEntity points at this row. Callers such as
	 * SyncRestrictionsUpgradeTask sort the array themselves before pairing its entries by index.
	 */
	@OneToMany
	ClassificationLevel[] getClassificationLevels();

	// BEGIN INDIVIDUAL OPTIONS RELATED FIELDS

	@Default("false")
	Boolean getRealTimeScan();
	void setRealTimeScan(Boolean realTimeScan);

	@Default("true")
	Boolean getRealTimeScanPrevVersions();
	void setRealTimeScanPrevVersions(Boolean realTimeScanPrevVersions);

	@Default("false")
	Boolean getScheduledScan();
	void setScheduledScan(Boolean scheduledScan);

	@Deprecated
	Date getLastScheduledScan();
	@Deprecated
	void setLastScheduledScan(Date lastScheduledScan);

	String getActingUser();
	void setActingUser(String actingUser);

	@Default("false")
	Boolean getOnlyScanNewOrEdited();
	void setOnlyScanNewOrEdited(Boolean onlyScanNewOrEdited);

	@Default("false")
	Boolean getOnlyScanUnscanned();
	void setOnlyScanUnscanned(Boolean onlyScanUnscanned);

	String getMacroPreface();
	void setMacroPreface(String macroPreface);

	@Default("medium")
	String getMacroSize();
	void setMacroSize(String macroSize);

	@Default("true")
	Boolean getPrintOnly();
	void setPrintOnly(Boolean printOnly);

	@Default("false")
	Boolean getManageDefaultLevelGlobally();
	void setManageDefaultLevelGlobally(Boolean manageDefaultLevelGlobally);

	/**
	 * -1 is the value ManageDefaultLevelGloballyUpgradeTask writes in place of a null and checks
	 * for before touching getManageDefaultLevelGlobally. Any other stored value makes that task
	 * set the flag to true.
	 */
	@Default("-1")
	Integer getGlobalDefaultLevel();
	void setGlobalDefaultLevel(Integer defaultLevel);

	@Default("false")
	Boolean getForce();
	void setForce(Boolean force);

	@Default("false")
	Boolean getInherit();
	void setInherit(Boolean inherit);

	@Default("false")
	Boolean getGloballyControlledForce();
	void setGloballyControlledForce(Boolean globallyControlledForce);

	@Default("false")
	Boolean getRestrictGloballyControlled();
	void setRestrictGloballyControlled(Boolean restrictGloballyControlled);

	@Default("false")
	Boolean getClassiGloballyControlled();
	void setClassiGloballyControlled(Boolean classiGlobalControl);

	@Default("true")
	Boolean isClassificationEnabled();
	void setClassificationEnabled(Boolean classificationEnabled);

	@Default("true")
	Boolean isClassiEnabledForNewSpaces();
	void setClassiEnabledForNewSpaces(Boolean classiEnabledForNewSpaces);

	@Default("false")
	Boolean getRestrict();
	void setRestrict(Boolean restrict);

	/**
	 * Unlimited length because the value is a JSON list with one entry per classification level,
	 * each holding a name and users, groups and roles lists, kept aligned with CLEVEL by
	 * SyncRestrictionsUpgradeTask.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getRestrictions();
	@StringLength(StringLength.UNLIMITED)
	void setRestrictions(String restrictions);

	@Default("true")
	Boolean getSpaceLevel();
	void setSpaceLevel(Boolean spaceLevel);

	@Default("false")
	Boolean getOnlyCheckEditPerms();
	void setOnlyCheckEditPerms(Boolean onlyCheckEditPerms);

	// END INDIVIDUAL OPTIONS RELATED FIELDS
	// BEGIN REPORT RELATED FIELDS

	@Default("true")
	Boolean getSpaceData();
	void setSpaceData(Boolean spaceData);

	@Default("true")
	Boolean getDataByline();
	void setDataByline(Boolean dataByline);

	// END REPORT RELATED FIELDS

	// BEGIN DEPRECATED FIELDS

	@Deprecated
	String getHighlyRestrictedName();
	/**
	 * These old per-level names and descriptions for four fixed levels are what AOUpgradeTask001
	 * reads to build the first ClassificationLevel rows.
	 */
	@Deprecated
	void setHighlyRestrictedName(String highRestrictedName);

	@Deprecated
	String getRestrictedName();
	@Deprecated
	void setRestrictedName(String restrictedName);

	@Deprecated
	String getInternalName();
	@Deprecated
	void setInternalName(String internalName);

	@Deprecated
	String getPublicName();
	@Deprecated
	void setPublicName(String lowRestrictedName);

	@Deprecated
	String getHighlyRestrictedDescription();
	@Deprecated
	void setHighlyRestrictedDescription(String highRestrictedDesc);

	@Deprecated
	String getRestrictedDescription();
	@Deprecated
	void setRestrictedDescription(String restrictedDesc);

	@Deprecated
	String getInternalDescription();
	@Deprecated
	void setInternalDescription(String internalDesc);

	@Deprecated
	String getPublicDescription();
	@Deprecated
	void setPublicDescription(String lowRestrictedDesc);

	// END DEPRECATED FIELDS
}
