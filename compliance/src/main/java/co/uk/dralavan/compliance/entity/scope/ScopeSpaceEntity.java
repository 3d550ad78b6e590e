/*
 * Active Objects entity for the SCOPE_SPACE table; each row holds one space key, which must be
 * present and unique across rows.
 */
package co.uk.dralavan.compliance.entity.scope;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table("SCOPE_SPACE")
public interface ScopeSpaceEntity extends Entity
{
    @NotNull
    @Unique
    public String getSpaceKey();

    public void setSpaceKey(String spaceKey);
}
