/*
 * Active Objects entity for the WHITELIST table storing required text with optional space and page
 * ids; the ids are boxed Longs, so either may be null.
 */
package co.uk.dralavan.compliance.entity.extractions;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("WHITELIST")
public interface WhitelistEntity extends Entity
{
    public Long getSpaceId();

    public void setSpaceId(Long spaceId);

    public Long getPageId();

    public void setPageId(Long pageId);

    @NotNull
    public String getText();

    public void setText(String text);

}
