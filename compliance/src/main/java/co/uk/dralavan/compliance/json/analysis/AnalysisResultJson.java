/*
 * Represents one detection result as JSON: the captured text, when it was detected, whether it is
 * still active, and the page, space and extraction it belongs to. mapAll converts an array of
 * ExtractionResult entities one by one through map, which hands the page, space and extraction
 * parts to the mapping methods of their own JSON classes.
 */
package co.uk.dralavan.compliance.json.analysis;

import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;
import co.uk.dralavan.compliance.json.capture.ExtractionJson;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AnalysisResultJson {
    /**
     * Fields are public as well as having accessors; with FIELD access the binder uses the fields
     * and their XmlElement names.
     */
    @XmlElement(name = "id")
    public Integer id;

    @XmlElement(name = "page")
    public PageJson page;

    @XmlElement(name = "extraction")
    public ExtractionJson extraction;

    @XmlElement(name = "space")
    public SpaceJson space;

    @XmlElement(name = "text")
    public String text;

    @XmlElement(name = "detectedOn")
    public Date detectedOn;

    /**
     * Primitive, so it reads false when absent from input.
     */
    @XmlElement(name = "active")
    public boolean active;

    /**
     * Keeps the array order; an empty array yields an empty list.
     */
    public static List<AnalysisResultJson> mapAll(SpaceManager spaceManager, PageManager pageManager, ExtractionResult[] results) {
        return Arrays.stream(results).map(extractionResult -> map(spaceManager, pageManager, extractionResult)).collect(Collectors.toList());
    }

    /**
     * Space and page are resolved from stored ids through the two managers by SpaceJson.map and
     * PageJson.map.
     */
    public static AnalysisResultJson map(SpaceManager spaceManager, PageManager pageManager, ExtractionResult extraction) {
        // PageJson.map gets both the page id and the page version, so the page part describes one
        // stored version rather than only the page.
        return new AnalysisResultJson(
                ExtractionJson.map(extraction.getExtractionEntity()),
                SpaceJson.map(spaceManager, extraction.getSpaceId()),
                extraction.getCapturedText(),
                extraction.getDetectionDate(),
                extraction.isActive(),
                PageJson.map(pageManager, extraction.getPageId(),  extraction.getPageVersion()),
                extraction.getID()
        );
    }

    /**
     * Needed by the binder to create instances.
     */
    public AnalysisResultJson() {
        // Deliberately Left Empty
    }

    /**
     * Arguments follow a different order from the fields: page and id come last, after active.
     */
    public AnalysisResultJson(ExtractionJson extraction, SpaceJson space, String text, Date detectedOn, boolean active, PageJson page, Integer id) {
        this.extraction = extraction;
        this.space = space;
        this.text = text;
        this.detectedOn = detectedOn;
        this.active = active;
        this.page = page;
        this.id = id;
    }

    public ExtractionJson getExtraction() {
        return extraction;
    }

    public void setExtraction(ExtractionJson extraction) {
        this.extraction = extraction;
    }

    public SpaceJson getSpace() {
        return space;
    }

    public void setSpace(SpaceJson space) {
        this.space = space;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDetectedOn() {
        return detectedOn;
    }

    public void setDetectedOn(Date detectedOn) {
        this.detectedOn = detectedOn;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public PageJson getPage() {
        return page;
    }

    public void setPage(PageJson page) {
        this.page = page;
    }
}
