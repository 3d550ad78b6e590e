/*
 * Active Objects entity for the TASK_LOG table holding one timestamped, levelled message tied to a
 * required parent Task and optionally a page id, space id and space key.
 */
package co.uk.dralavan.compliance.entity.task;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("TASK_LOG")
public interface TaskLog extends Entity
{
    @NotNull
    Date getTimeCreated();

    void setTimeCreated(Date timeCreated);

    @StringLength(-1)
    @NotNull
    String getMessage();

    void setMessage(String message);

    /**
     * Getter only, so the parent is fixed at creation.
     */
    @NotNull
    Task getTask();

    @NotNull
    String getLogLevel();

    void setLogLevel(String logLevel);

    Long getPageId();

    void setPageId(Long pageId);

    Long getSpaceId();

    void setSpaceId(Long spaceId);

    String getSpaceKey();

    void setSpaceKey(String spaceKey);
}
