/*
 * Active Objects entity for the EXTERNAL_API_CONFIG table, holding external API connection
 * settings: an enabled flag, a URL, an auth header, an optional username and a token.
 */
package co.uk.dralavan.compliance.entity.externalapi;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("EXTERNAL_API_CONFIG")
public interface ExternalAPIConfig extends Entity
{
    public boolean isEnabled();

    public void setEnabled(final boolean enabled);

    /**
     * StringLength(-1) maps the column to unlimited-length text, so long URLs and tokens are not
     * truncated.
     */
    @NotNull
    @StringLength(-1)
    public String getUrl();

    public void setUrl(final String url);

    @NotNull
    public String getAuthHeader();

    public void setAuthHeader(final String authHeader);

    @StringLength(-1)
    public String getUsername();

    public void setUsername(final String username);

    @NotNull
    @StringLength(-1)
    public String getToken();

    public void setToken(final String token);
}
