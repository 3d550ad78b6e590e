/*
 * Serves as the join table for the many-to-many link between AutomationEntity and
 * ExtractionEntity: each row pairs one automation with one extraction, and both sides are
 * required.
 */
package co.uk.dralavan.compliance.entity.automation;

import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("AUTO_EXTRACTIONS")
public interface AutomationExtractionEntity extends Entity {
    @NotNull
    AutomationEntity getAutomationEntity();
    void setAutomationEntity(AutomationEntity automationEntity);

    @NotNull
    ExtractionEntity getExtractionEntity();
    void setExtractionEntity(ExtractionEntity extractionEntity);
}
