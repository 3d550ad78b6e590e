package co.uk.dralavan.compliance.json.action;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * JAXB view of one automation action. The fourth constructor argument is the entity's USER column
 * and is kept as users, the same property the create and edit requests send, so a rule that is
 * fetched and saved again keeps its email recipients.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AutomationActionJson {

    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "type")
    private String type;

    @XmlElement(name = "level")
    private Integer level;

    @XmlElement(name = "users")
    private String users;

    @XmlElement(name = "label")
    private String label;

    public AutomationActionJson() {
    }

    public AutomationActionJson(Integer id, String type, Integer level, String users, String label) {
        this.id = id;
        this.type = type;
        this.level = level;
        this.users = users;
        this.label = label;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getUsers() {
        return users;
    }

    public void setUsers(String users) {
        this.users = users;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
