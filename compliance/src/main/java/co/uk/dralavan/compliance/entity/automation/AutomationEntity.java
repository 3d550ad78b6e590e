/*
 * Stores, in the AUTOMATION table, a named automation with an enabled flag, an execution count, a
 * creation date and the user it executes as. Its related rows come through relation getters that
 * have no setters. Links are made by creating AutomationExtractionEntity, AutomationScopeEntity or
 * AutomationActionEntity rows that point back here.
 */
package co.uk.dralavan.compliance.entity.automation;

import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("AUTOMATION")
public interface AutomationEntity extends Entity {

    @NotNull
    String getName();
    void setName(String name);

    @NotNull
    boolean isEnabled();
    void setEnabled(boolean enabled);

    @NotNull
    Integer getExecutions();
    void setExecutions(Integer executions);

    /**
     * The column defaults to false when no value is set on creation.
     */
    @Default("false")
    boolean getDetectionEnabled();
    void setDetectionEnabled(boolean detectionEnabled);

    @NotNull
    Date getCreatedOn();
    void setCreatedOn(Date createdOn);

    /**
     * Resolved through the AUTO_EXTRACTIONS join rows. "through" names the getter that leads to
     * the extraction, and "reverse" names the one that leads back to this automation.
     */
    @ManyToMany(value = AutomationExtractionEntity.class, through = "getExtractionEntity", reverse = "getAutomationEntity")
    ExtractionEntity[] getExtractionEntities();

    @OneToMany
    AutomationScopeEntity[] getAutomationScopeEntities();

    @OneToMany
    AutomationActionEntity[] getAutomationActionEntities();

    @NotNull
    String getExecutionUser();
    void setExecutionUser(String executionUser);
}
