package co.uk.dralavan.compliance.json.level;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

/**
 * Who may view and edit pages of one level. Stored as JSON and read back with a plain Jackson
 * mapper, so the element names equal the field names.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LevelRestrictionJson implements Serializable {

    public static final long serialVersionUID = 768036841895547985L;

    @XmlElement(name = "name")
    public String name;

    @XmlElement(name = "users")
    public List<String> users;

    @XmlElement(name = "groups")
    public List<String> groups;

    @XmlElement(name = "roles")
    public List<String> roles;

    public LevelRestrictionJson() {
    }

    /**
     * The lists are stored as given, not copied.
     */
    public LevelRestrictionJson(String name, List<String> users, List<String> groups, List<String> roles) {
        this.name = name;
        this.users = users;
        this.groups = groups;
        this.roles = roles;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public List<String> getGroups() {
        return groups;
    }

    public List<String> getRoles() {
        return roles;
    }
}
