/*
 * Immutable, JAXB-bound external API settings without credentials: an enabled flag, a URL and the
 * auth header scheme, written under those field names. Fields are protected so
 * ExternalAPIConfigJson can read them when building a copy in toReadOnly.
 */
package co.uk.dralavan.compliance.json.externalapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ExternalAPIConfigReadOnly {

    @XmlElement(name = "enabled")
    protected final boolean enabled;

    @XmlElement(name = "url")
    protected final String url;

    @XmlElement(name = "authHeader")
    protected final AuthHeader authHeader;

    public ExternalAPIConfigReadOnly(boolean enabled, String url, AuthHeader authHeader) {
        this.enabled = enabled;
        this.url = url;
        this.authHeader = authHeader;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getUrl() {
        return url;
    }

    public AuthHeader getAuthHeader() {
        return authHeader;
    }

    /**
     * Requires the exact same class, so this never equals an ExternalAPIConfigJson holding the
     * same three values; url may be null, and authHeader uses == because enum constants are
     * unique.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalAPIConfigReadOnly that = (ExternalAPIConfigReadOnly) o;
        return enabled == that.enabled &&
                Objects.equals(url, that.url) &&
                authHeader == that.authHeader;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, url, authHeader);
    }
}
