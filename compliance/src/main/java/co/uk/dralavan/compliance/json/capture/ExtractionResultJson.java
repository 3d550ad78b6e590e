/*
 * Mutable record of one piece of captured text, with ids for the extraction, page, page version
 * and space, a detection date, an active flag, and origin and status strings. The four-argument
 * constructor leaves space id, date, origin and status null and the flag false, so those values
 * must come from the nine-argument constructor or the setters. Equality and hashing use only
 * extraction id, page id, page version and captured text, so records that differ only in date,
 * space, flag, origin or status count as the same.
 */
package co.uk.dralavan.compliance.json.capture;

import java.util.Date;
import java.util.Objects;

public class ExtractionResultJson {

    private int extractionId;
    private Long pageId;
    private int pageVersion;
    private String capturedText;
    private Long spaceId;
    private Date detectionDate;
    private boolean isActive;
    private String origin;
    private String status;

    public ExtractionResultJson(int extractionId, Long pageId, int pageVersion, String capturedText) {
        this.extractionId = extractionId;
        this.pageId = pageId;
        this.pageVersion = pageVersion;
        this.capturedText = capturedText;
    }

    public ExtractionResultJson(int extractionId, Long pageId, int pageVersion,
                                String capturedText, Long spaceId, Date detectionDate, boolean isActive,
                                String origin, String status) {
        this.extractionId = extractionId;
        this.pageId = pageId;
        this.pageVersion = pageVersion;
        this.capturedText = capturedText;
        this.spaceId = spaceId;
        this.detectionDate = detectionDate;
        this.isActive = isActive;
        this.origin = origin;
        this.status = status;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public int getPageVersion() {
        return pageVersion;
    }

    public void setPageVersion(int pageVersion) {
        this.pageVersion = pageVersion;
    }

    public String getCapturedText() {
        return capturedText;
    }

    public void setCapturedText(String capturedText) {
        this.capturedText = capturedText;
    }

    public Long getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
    }

    public Date getDetectionDate() {
        return detectionDate;
    }

    public void setDetectionDate(Date detectionDate) {
        this.detectionDate = detectionDate;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getExtractionId() {
        return extractionId;
    }

    public void setExtractionId(int extractionId) {
        this.extractionId = extractionId;
    }

    /**
     * pageId and capturedText are dereferenced on this object, so both must be non-null here or
     * equals throws NullPointerException; a null in the other object only gives false, since Long
     * and String equals return false for null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtractionResultJson that = (ExtractionResultJson) o;
        return pageVersion == that.pageVersion &&
                pageId.equals(that.pageId) &&
                capturedText.equals(that.capturedText)
                && extractionId == that.extractionId;
    }

    /**
     * Hashes exactly the four fields equals compares, so equal records share a hash; Objects.hash
     * accepts nulls.
     */
    @Override
    public int hashCode() {
        return Objects.hash(pageId, pageVersion, capturedText, extractionId);
    }
}
