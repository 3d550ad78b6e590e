/*
 * Holds the (PAGE_ID, ID) position of the last ExtractionResult read in a batch, so a scan can
 * resume after it. The values -1 and null mean nothing has been read yet.
 */
package co.uk.dralavan.compliance.service.maintenance;

import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;

class ExtractionResultCursor {
    private int extractionId = -1;
    private Long pageId = null;

    public ExtractionResultCursor (){}

    public int getExtractionId() {
        return extractionId;
    }

    public void setExtractionId(int extractionId) {
        this.extractionId = extractionId;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public void setCursorValues(ExtractionResult extractionResult) {
        setExtractionId(extractionResult.getID());
        setPageId(extractionResult.getPageId());
    }
}
