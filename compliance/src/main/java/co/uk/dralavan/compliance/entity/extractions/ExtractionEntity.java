/*
 * Active Objects entity for the EXTRACTIONS table describing a named regular-expression extraction
 * with a description, icon, enabled flag and system-defined flag, linked many-to-many to
 * automations.
 */
package co.uk.dralavan.compliance.entity.extractions;

import co.uk.dralavan.compliance.entity.automation.AutomationEntity;
import co.uk.dralavan.compliance.entity.automation.AutomationExtractionEntity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("EXTRACTIONS")
public interface ExtractionEntity extends Entity
{
    @NotNull
    public String getName();

    public void setName(final String name);

    @NotNull
    public String getDescription();

    public void setDescription(String description);

    @NotNull
    public String getIcon();

    public void setIcon(String icon);

    /**
     * Accessor and Mutator pin both methods to the REG_EX column instead of the name Active
     * Objects would derive from the method name.
     */
    @StringLength(-1)
    @Accessor("REG_EX")
    @NotNull
    public String getRegEx();

    @StringLength(-1)
    @Mutator("REG_EX")
    @NotNull
    public void setRegEx(String regEx);

    @NotNull
    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public boolean isSysDefined();

    public void setSysDefined(boolean sysDefined);

    /**
     * Resolved through AutomationExtractionEntity rows whose getExtractionEntity points here,
     * reading each row's getAutomationEntity.
     */
    @ManyToMany(value = AutomationExtractionEntity.class, through = "getAutomationEntity", reverse = "getExtractionEntity")
    public AutomationEntity[] getAutomationEntities();
}
