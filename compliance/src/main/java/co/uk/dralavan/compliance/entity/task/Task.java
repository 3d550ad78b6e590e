/*
 * Active Objects entity for the TASK table recording one task run: type, creator, timestamps,
 * status, result counters, involved cluster nodes and a JSON parameter string, with TaskLog rows
 * attached via their getTask link.
 */
package co.uk.dralavan.compliance.entity.task;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("TASK")
public interface Task extends Entity
{
    /**
     * No setter is declared, so the type must be supplied when the row is created.
     */
    @NotNull
    String getTaskType();

    @NotNull
    Date getTimeCreated();

    void setTimeCreated(Date timeCreated);

    @NotNull
    String getCreator();

    void setCreator(String creator);

    Date getTimeStarted();

    void setTimeStarted(Date timeStarted);

    Date getTimeEnded();

    void setTimeEnded(Date timeEnded);

    @NotNull
    String getTaskStatus();

    void setTaskStatus(String taskStatus);

    /**
     * Counters default to 0 in the database, so a new task starts at zero without setting them.
     */
    @Default("0")
    int getSuccess();

    void setSuccess(int success);

    @Default("0")
    int getFailed();

    void setFailed(int failed);

    @Default("0")
    int getSkipped();

    void setSkipped(int skipped);

    @Default("0")
    int getTotalCount();

    void setTotalCount(int totalCount);

    @Default("0")
    int getWarning();

    void setWarning(int warning);

    @Default("false")
    boolean getExclusiveExecution();

    void setExclusiveExecution(boolean exclusiveExecution);

    String getManagerNode();

    void setManagerNode(final String clusterId);

    String getElectedNode();

    void setElectedNode(final String clusterId);

    /**
     * Unlimited length keeps large parameter JSON from being truncated.
     */
    @StringLength(-1)
    String getParamsJson();

    void setParamsJson(String paramsJson);

    Date getLastStatusChange();

    void setLastStatusChange(Date lastStatusChange);

    /**
     * Filled from TaskLog rows whose getTask refers to this task.
     */
    @OneToMany(reverse = "getTask")
    TaskLog[] getTaskLogs();
}
