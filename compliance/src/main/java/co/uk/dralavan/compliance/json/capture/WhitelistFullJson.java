/*
 * JAXB-bound view of a whitelist entry in which the stored space and page ids are replaced by
 * SpaceJson and PageJson objects looked up through Confluence's SpaceManager and PageManager. With
 * field access, the public fields are written under the names id, system, space, page and text,
 * whatever the getters and setters do.
 */
package co.uk.dralavan.compliance.json.capture;

import co.uk.dralavan.compliance.entity.extractions.WhitelistEntity;
import co.uk.dralavan.compliance.json.analysis.PageJson;
import co.uk.dralavan.compliance.json.analysis.SpaceJson;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class WhitelistFullJson {

    @XmlElement(name = "id")
    public Integer id;

    @XmlElement(name = "system")
    public Boolean system;

    @XmlElement(name = "space") //This is the space object, as opposed to the space id
    public SpaceJson space;

    @XmlElement(name = "page") //This is the page object, as opposed to the page id
    public PageJson page;

    @XmlElement(name = "text")
    public String text;

    /**
     * system is true only when the entity has both page id and space id null; both ids go to the
     * mappers as they are, null included, and the page mapper always gets 0 as its third argument.
     */
    public static WhitelistFullJson map(WhitelistEntity whitelistEntity, SpaceManager spaceManager, PageManager pageManager) {
        return new WhitelistFullJson(whitelistEntity.getID(), whitelistEntity.getPageId() == null &&
                whitelistEntity.getSpaceId() == null, SpaceJson.map(spaceManager, whitelistEntity.getSpaceId()),
                PageJson.map(pageManager, whitelistEntity.getPageId(), 0), whitelistEntity.getText());
    }

    /**
     * JAXB needs a no-argument constructor to create the object when unmarshalling.
     */
    public WhitelistFullJson() {
    }

    public WhitelistFullJson(Integer id, Boolean system, SpaceJson space, PageJson page, String text) {
        this.id = id;
        this.system = system;
        this.space = space;
        this.page = page;
        this.text = text;
    }

    public Boolean getSystem() {
        return system;
    }

    public void setSystem(Boolean system) {
        this.system = system;
    }

    public SpaceJson getSpace() {
        return space;
    }

    public void setSpace(SpaceJson space) {
        this.space = space;
    }

    public PageJson getPage() {
        return page;
    }

    public void setPage(PageJson page) {
        this.page = page;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
