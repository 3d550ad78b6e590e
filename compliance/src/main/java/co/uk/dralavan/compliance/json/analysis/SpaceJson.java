/*
 * Represents a space for JSON output. It is filled either by JAXB or by map, which looks the space
 * up by id and copies its key, name and logo download path. Equality and hashing cover all four
 * fields, so the same space with a changed name or logo counts as a different entry.
 */
package co.uk.dralavan.compliance.json.analysis;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

/**
 * A space as shown with a result or log entry; icon is the path of the space logo.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceJson {

    @XmlElement(name = "id")
    public Long id;

    @XmlElement(name = "key")
    public String key;

    @XmlElement(name = "name")
    public String name;

    @XmlElement(name = "icon")
    public String icon;

    /**
     * Used by JAXB, and all fields start null.
     */
    public SpaceJson() {
    }

    /**
     * The fourth argument is stored in the icon field.
     */
    public SpaceJson(Long id, String key, String name, String iconPath) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.icon = iconPath;
    }

    /**
     * A null id gives null. A space that no longer exists keeps its id with no key, name or icon.
     */
    public static SpaceJson map(SpaceManager spaceManager, Long spaceId) {
        if (spaceId == null) {
            return null;
        }
        // The boxed id is unboxed here, and the null check above keeps this from throwing.
        Space space = spaceManager.getSpace(spaceId.longValue());
        if (space == null) {
            return new SpaceJson(spaceId, null, null, null);
        }
        // The logo is looked up by the space key, which takes a second call to the space manager
        // after getSpace.
        return new SpaceJson(spaceId, space.getKey(), space.getName(),
                spaceManager.getLogoForSpace(space.getKey()).getDownloadPath());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SpaceJson that = (SpaceJson) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(key, that.key) &&
                Objects.equals(name, that.name) &&
                Objects.equals(icon, that.icon);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so the two stay consistent when instances are used
        // as keys.
        return Objects.hash(id, key, name, icon);
    }
}
