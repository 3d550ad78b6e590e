/*
 * External API settings plus username and token, built from values or from the stored
 * ExternalAPIConfig entity. equals adds the credentials to the parent's check, and toReadOnly
 * drops them.
 */
package co.uk.dralavan.compliance.json.externalapi;

import co.uk.dralavan.compliance.entity.externalapi.ExternalAPIConfig;

import java.util.Objects;

public class ExternalAPIConfigJson extends ExternalAPIConfigReadOnly {

    private final String username;
    private final String token;

    public ExternalAPIConfigJson(boolean enabled, String url, AuthHeader authHeader, String username, String token) {
        super(enabled, url, authHeader);
        this.username = username;
        this.token = token;
    }

    /**
     * The entity's auth header text must exactly match BASIC or BEARER, or AuthHeader.valueOf
     * throws IllegalArgumentException; a null text throws NullPointerException.
     */
    public ExternalAPIConfigJson(ExternalAPIConfig externalAPIConfig) {
        super(externalAPIConfig.isEnabled(), externalAPIConfig.getUrl(),
                AuthHeader.valueOf(externalAPIConfig.getAuthHeader()));
        this.username = externalAPIConfig.getUsername();
        this.token = externalAPIConfig.getToken();
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ExternalAPIConfigJson that = (ExternalAPIConfigJson) o;
        return Objects.equals(username, that.username) &&
                Objects.equals(token, that.token);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), username, token);
    }

    /**
     * Returns a fresh parent object, since this one upcast would still carry the credentials;
     * because equals compares exact classes, the copy never equals this object.
     */
    public ExternalAPIConfigReadOnly toReadOnly() {
        return new ExternalAPIConfigReadOnly(this.enabled, this.url, this.authHeader);
    }
}
