/*
 * Maps a SPACE_SETTINGS row for a non-null space key, linking that space to the
 * ClassificationLevel used as its default.
 */
package co.uk.dralavan.compliance.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("SPACE_SETTINGS")
public interface SpaceSettingEntity extends Entity {

	ClassificationLevel getSpaceDefaultLevel();
	void setSpaceDefaultLevel(ClassificationLevel spaceDefaultLevel);

	@NotNull
	String getSpaceKey();
	void setSpaceKey(String spacekey);


}
