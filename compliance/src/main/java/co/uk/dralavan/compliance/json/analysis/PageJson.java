/*
 * Represents a page for JSON output. map looks the page up by id but copies only its title from
 * it, and the version comes from the caller. Equality covers id, title and version, so two entries
 * for the same page at different versions are not equal.
 */
package co.uk.dralavan.compliance.json.analysis;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

/**
 * A page as shown with a result or log entry.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PageJson {

    @XmlElement(name = "id")
    public Long id;

    @XmlElement(name = "title")
    public String title;

    /**
     * This is the caller's version number, which may differ from the page's current version.
     */
    @XmlElement(name = "version")
    public Integer version;

    public PageJson() {
    }

    public PageJson(Long id, String title, Integer version) {
        this.id = id;
        this.title = title;
        this.version = version;
    }

    /**
     * A null id gives null. A page that no longer exists keeps its id with a null title.
     */
    public static PageJson map(PageManager pageManager, Long pageId, int version) {
        if (pageId == null) {
            return null;
        }
        Page page = pageManager.getPage(pageId);
        // A page that no longer exists still yields an entry, so a list keeps one entry for each
        // id it was given.
        return new PageJson(pageId, page != null ? page.getTitle() : null, version);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Title has no setter, so it is set only through the constructor, map or direct field access.
     */
    public String getTitle() {
        return title;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PageJson that = (PageJson) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(title, that.title) &&
                Objects.equals(version, that.version);
    }

    /**
     * Uses the same three fields as equals, so equal entries hash alike in sets and maps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, title, version);
    }
}
