/*
 * Stores, in the AUTO_ACTIONS table, one action belonging to an automation: a required type plus
 * an optional level, user and label. The foreign key to AutomationEntity is what
 * AutomationEntity's OneToMany getter reads back.
 */
package co.uk.dralavan.compliance.entity.automation;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("AUTO_ACTIONS")
public interface AutomationActionEntity extends Entity {

    @NotNull
    AutomationEntity getAutomationEntity();
    void setAutomationEntity(AutomationEntity automationEntity);

    @NotNull
    String getType();
    void setType(String type);

    Integer getLevel();
    void setLevel(Integer level);

    String getUser();
    void setUser(String user);

    String getLabel();
    void setLabel(String label);
}
