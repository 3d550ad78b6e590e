/*
 * Turns a stored log entity into a response object that also carries the affected page and the
 * acting user. map copies each entity column one to one and resolves the object id through
 * PageJson.map, and the user comes from the caller because the entity gives none here.
 */
package co.uk.dralavan.compliance.json.settings;

import co.uk.dralavan.compliance.entity.LogEntity;
import co.uk.dralavan.compliance.json.analysis.PageJson;

import com.atlassian.confluence.pages.PageManager;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

/**
 * A scan or action log entry. The object id, when set, is resolved to a page.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LogJson {

    @XmlElement(name = "id")
    public Integer id;

    @XmlElement(name = "date")
    public Date date;

    @XmlElement(name = "status")
    public String status;

    @XmlElement(name = "type")
    public String type;

    @XmlElement(name = "message")
    public String message;

    /**
     * The raw id is sent as well as the resolved page, so the client keeps the id even when page
     * holds little.
     */
    @XmlElement(name = "objectId")
    public Long objectId;

    @XmlElement(name = "page")
    public PageJson page;

    /**
     * Supplied by the caller, not looked up from the entity.
     */
    @XmlElement(name = "user")
    public UserProfileJson user;

    public LogJson() {
    }

    public LogJson(Integer id, Date date, String status, String type, String message, Long objectId, PageJson page, UserProfileJson user) {
        this.id = id;
        this.date = date;
        this.status = status;
        this.type = type;
        this.message = message;
        this.objectId = objectId;
        this.page = page;
        this.user = user;
    }

    /**
     * PageJson.map receives the page manager and the entity's object id, so each call may do one
     * page lookup. Build lists of these inside a context where that lookup is allowed.
     */
    public static LogJson map(LogEntity logEntity, PageManager pageManager, UserProfileJson user) {
        return new LogJson(
                logEntity.getID(),
                logEntity.getDate(),
                logEntity.getStatus(),
                logEntity.getType(),
                logEntity.getMessage(),
                logEntity.getObjectId(),
                PageJson.map(pageManager, logEntity.getObjectId(), 0),
                user);
    }
}
