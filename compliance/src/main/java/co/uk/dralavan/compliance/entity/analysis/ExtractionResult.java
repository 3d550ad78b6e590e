/*
 * Stores, in the EXTRACTION_RESULT table, one ExtractionEntity match tied to the page, page
 * version and space where its text was captured, plus a detection date, an active flag and an
 * origin. The lookupByPageId index serves queries filtered on page id. @Preload loads every column
 * with each row.
 */
package co.uk.dralavan.compliance.entity.analysis;

import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/*
This entity keeps track of each time an extraction is found in the site
 */

@Preload
@Table("EXTRACTION_RESULT")
@Indexes(@Index(name = "lookupByPageId", methodNames = "getPageId"))
public interface ExtractionResult extends Entity {

    @NotNull
    ExtractionEntity getExtractionEntity();
    void setExtractionEntity(ExtractionEntity extractionEntity);

    @NotNull
    Long getPageId();
    void setPageId(Long pageId);

    @NotNull
    int getPageVersion();
    void setPageVersion(int pageVersion);

    @NotNull
    Long getSpaceId();
    void setSpaceId(Long spaceId);

    @NotNull
    String getCapturedText();
    void setCapturedText(String capturedText);

    @NotNull
    Date getDetectionDate();
    void setDetectionDate(Date detectionDate);

    @NotNull
    boolean isActive();
    void setActive(boolean active);

    @NotNull
    String getOrigin();
    void setOrigin(String origin);

    String getStatus();
    void setStatus(String status);

}
