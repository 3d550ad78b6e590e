/*
 * Maps one classification level row in the CLEVEL table: its name, description and colour, plus
 * the settings row that owns it through getClassificationLevels.
 */
package co.uk.dralavan.compliance.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("CLEVEL")
public interface ClassificationLevel extends Entity {

	SettingEntity getSettingEntity();
	void setSettingEntity(SettingEntity settingEntity);

	String getName();
	void setName(String name);

	String getDescription();
	void setDescription(String description);

	String getColour();
	void setColour(String colour);
}
