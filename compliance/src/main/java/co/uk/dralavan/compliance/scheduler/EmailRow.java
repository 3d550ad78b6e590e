/*
 * Holds one group of pages for an email together with an extraction type string; pages can be
 * appended one at a time or the whole list replaced.
 */
package co.uk.dralavan.compliance.scheduler;

import java.util.ArrayList;
import java.util.List;

public class EmailRow {
    private List<PageInfo> pages;
    private String extractionType;

    /**
     * Starts with an empty mutable list so addPage works at once; extractionType stays null until
     * set.
     */
    public EmailRow(){
        this.pages = new ArrayList<>();
    }

    /**
     * Stores the given list itself, so addPage changes the caller's list.
     */
    public EmailRow(List<PageInfo> pages, String extractionType){
        this.pages = pages;
        this.extractionType = extractionType;
    }


    public void addPage(PageInfo pageInfo) {
        pages.add(pageInfo);
    }

    public void setPages(List<PageInfo> pages) {
        this.pages = pages;
    }

    public List<PageInfo> getPages() {
        return pages;
    }

    public String getExtractionType() {
        return extractionType;
    }

    public void setExtractionType(String extractionType) {
        this.extractionType = extractionType;
    }
}
