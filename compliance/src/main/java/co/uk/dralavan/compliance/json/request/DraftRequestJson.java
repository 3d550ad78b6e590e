/*
 * Carries a draft id and a level for one request; the private fields are still bound because field
 * access covers them.
 */
package co.uk.dralavan.compliance.json.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DraftRequestJson {

    /**
     * Primitive fields default to 0 when the element is missing, so a zero draftId cannot be told
     * apart from an absent one.
     */
    @XmlElement(name = "draftId")
    private long draftId;
    @XmlElement(name = "level")
    private int level;

    public DraftRequestJson() {
    }

    public DraftRequestJson(long draftId, int level) {
        this.draftId = draftId;
        this.level = level;
    }

    public long getDraftId() {
        return draftId;
    }

    public void setDraftId(long draftId) {
        this.draftId = draftId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
