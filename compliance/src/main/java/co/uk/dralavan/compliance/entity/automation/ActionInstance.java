/*
 * Stores, in the ACTION table, one action taken on a page against a specific ExtractionResult,
 * with its date, its type and whether it was automatic.
 */
package co.uk.dralavan.compliance.entity.automation;

import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("ACTION")
public interface ActionInstance extends Entity {
    boolean isAutomatic();
    void setAutomatic(boolean automatic);

    String getUser();
    void setUser(String user);

    @NotNull
    Long getPageId();
    void setPageId(Long pageId);

    @NotNull
    ExtractionResult getExtractionResult();
    void setExtractionResult(ExtractionResult extractionResult);

    @NotNull
    Date getDate();
    void setDate(Date date);

    @NotNull
    String getActionType();
    void setActionType(String actionType);

    Integer getActionLevel();
    void setActionLevel(Integer actionLevel);

    String getActionUser();
    void setActionUser(String user);

    String getActionLabel();
    void setActionLabel(String label);
}
