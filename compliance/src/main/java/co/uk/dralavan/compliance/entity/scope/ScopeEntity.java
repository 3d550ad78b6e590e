/*
 * Active Objects entity for the SCOPE table holding one required scope string per row.
 */
package co.uk.dralavan.compliance.entity.scope;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("SCOPE")
public interface ScopeEntity extends Entity
{
    @NotNull
    public String getScope();

    public void setScope(String scope);
}
