/*
 * Carries one logged action as a flat, serializable record. The static map copies scalar values
 * from an ActionInstance entity and combines them with a page view and a user view that the caller
 * has already built. JAXB binds the public fields directly (FIELD access), so the XmlElement names
 * decide the serialized keys, not the getters. The no-argument constructor lets the binder create
 * an instance before it fills the fields, and the getters and setters only read and write those
 * same fields.
 */
package co.uk.dralavan.compliance.json.settings;

import co.uk.dralavan.compliance.entity.automation.ActionInstance;
import co.uk.dralavan.compliance.json.analysis.PageJson;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionLogJson {

    @XmlElement(name = "id")
    public Integer id;

    @XmlElement(name = "date")
    public Date date;

    @XmlElement(name = "actionType")
    public String actionType;

    @XmlElement(name = "page")
    public PageJson page;

    @XmlElement(name = "user")
    public UserProfileJson user;

    /**
     * Serialized under the key automatic rather than isAutomatic; as a primitive it reads false
     * when the input omits it.
     */
    @XmlElement(name = "automatic")
    public boolean isAutomatic;

    /**
     * Primitive int, so an absent value reads as 0 rather than null.
     */
    @XmlElement(name = "extractionResultId")
    public int extractionResultId;

    @XmlElement(name = "actionLabel")
    public String actionLabel;

    @XmlElement(name = "actionLevel")
    public Integer actionLevel;

    @XmlElement(name = "actionUser")
    public String actionUser;

    /**
     * Reads the ID through getExtractionResult().getID() with no null check, so the action
     * instance must have an extraction result or this throws NullPointerException; page and user
     * are stored exactly as given.
     */
    public static ActionLogJson map(ActionInstance actionInstance, PageJson page, UserProfileJson user) {

        return new ActionLogJson(
                actionInstance.getID(),
                actionInstance.getDate(),
                actionInstance.getActionType(),
                page,
                user,
                actionInstance.isAutomatic(),
                actionInstance.getExtractionResult().getID(),
                actionInstance.getActionLabel(),
                actionInstance.getActionLevel(),
                actionInstance.getActionUser());
    }

    public ActionLogJson() {
    }

    /**
     * extractionResultId is taken as an Integer but stored in an int, so passing null throws
     * NullPointerException on unboxing.
     */
    public ActionLogJson(Integer id, Date date, String actionType, PageJson page, UserProfileJson user, boolean isAutomatic, Integer extractionResultId, String actionLabel, Integer actionLevel, String actionUser) {
        this.id = id;
        this.date = date;
        this.actionType = actionType;
        this.page = page;
        this.user = user;
        this.isAutomatic = isAutomatic;
        this.extractionResultId = extractionResultId;
        this.actionLabel = actionLabel;
        this.actionLevel = actionLevel;
        this.actionUser = actionUser;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public PageJson getPage() {
        return page;
    }

    public void setPage(PageJson page) {
        this.page = page;
    }

    public UserProfileJson getUser() {
        return user;
    }

    public void setUser(UserProfileJson user) {
        this.user = user;
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    /**
     * The setter drops the is prefix, matching the boolean getter isAutomatic().
     */
    public void setAutomatic(boolean automatic) {
        isAutomatic = automatic;
    }

    public int getExtractionResultId() {
        return extractionResultId;
    }

    public void setExtractionResultId(int extractionResultId) {
        this.extractionResultId = extractionResultId;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public void setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    public Integer getActionLevel() {
        return actionLevel;
    }

    public void setActionLevel(Integer actionLevel) {
        this.actionLevel = actionLevel;
    }

    public String getActionUser() {
        return actionUser;
    }

    public void setActionUser(String actionUser) {
        this.actionUser = actionUser;
    }
}
