/*
 * Stores, in the AUTO_SCOPE table, one space key for an automation. An automation covering several
 * spaces has several rows, read back through AutomationEntity's OneToMany getter.
 */
package co.uk.dralavan.compliance.entity.automation;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("AUTO_SCOPE")
public interface AutomationScopeEntity extends Entity {
    @NotNull
    AutomationEntity getAutomationEntity();
    void setAutomationEntity(AutomationEntity automationEntity);

    @NotNull
    String getSpaceKey();
    void setSpaceKey(String spaceKey);
}
