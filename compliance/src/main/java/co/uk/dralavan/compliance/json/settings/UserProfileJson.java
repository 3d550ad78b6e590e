/*
 * Describes a user for display beside a log entry, and JAXB binds the four public fields directly.
 */
package co.uk.dralavan.compliance.json.settings;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A user as shown next to a log entry.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserProfileJson {

    @XmlElement(name = "key")
    public String key;

    @XmlElement(name = "fullName")
    public String fullName;

    /**
     * Has no getter, yet it is still serialised because access type is FIELD.
     */
    @XmlElement(name = "profilePicture")
    public String profilePicture;

    @XmlElement(name = "username")
    public String username;

    public UserProfileJson() {
    }

    /**
     * The parameter names differ from the fields: userKey is stored as key and profilePictureUri
     * as profilePicture.
     */
    public UserProfileJson(String userKey, String fullName, String profilePictureUri, String username) {
        this.key = userKey;
        this.fullName = fullName;
        this.profilePicture = profilePictureUri;
        this.username = username;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
