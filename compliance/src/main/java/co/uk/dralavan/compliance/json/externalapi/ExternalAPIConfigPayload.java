/*
 * Holds the five configuration values as received, without setters; the no-argument constructor
 * leaves every field null. enabled is a Boolean, so unlike the boolean in
 * ExternalAPIConfigReadOnly it can be null when no value was given.
 */
package co.uk.dralavan.compliance.json.externalapi;

public class ExternalAPIConfigPayload {

    private Boolean enabled;
    private String url;
    private AuthHeader authHeader;
    private String username;
    private String token;

    public ExternalAPIConfigPayload() {
    }

    public ExternalAPIConfigPayload(Boolean enabled, String url, AuthHeader authHeader, String username, String token) {
        this.enabled = enabled;
        this.url = url;
        this.authHeader = authHeader;
        this.username = username;
        this.token = token;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getUrl() {
        return url;
    }

    public AuthHeader getAuthHeader() {
        return authHeader;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }
}
