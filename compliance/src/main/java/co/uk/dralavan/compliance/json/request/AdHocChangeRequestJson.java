/*
 * Binds the request through its private fields, because FIELD access lets JAXB fill them without
 * setters. selectedItems and query have getters but no setters, so only deserialisation fills
 * them.
 */
package co.uk.dralavan.compliance.json.request;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * Request body for an ad hoc action on sensitive data results. With no selected items, the action
 * covers every result matching spaces, extractions and query.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AdHocChangeRequestJson {

    @XmlElement(name = "action")
    private String action;

    /**
     * Result ids chosen by the user. A null or empty list means the action covers every matching
     * result.
     */
    @XmlElement(name = "selectedItems")
    private List<Integer> selectedItems;

    @XmlElement(name = "spaces")
    private List<String> spaces;

    @XmlElement(name = "extractions")
    private List<Long> extractions;

    /**
     * Query text that narrows the results matched together with spaces and extractions.
     */
    @XmlElement(name = "query")
    private String query;

    /**
     * Needed so JAXB can build the object; every field stays null until the request body fills it.
     */
    public AdHocChangeRequestJson() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

    public List<String> getSpaces() {
        return spaces;
    }

    public void setSpaces(List<String> spaces) {
        this.spaces = spaces;
    }

    public List<Long> getExtractions() {
        return extractions;
    }

    public void setExtractions(List<Long> extractions) {
        this.extractions = extractions;
    }

    public String getQuery() {
        return query;
    }
}
