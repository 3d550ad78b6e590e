/*
 * Pairs a fixed task id with a list of log level strings; the one-argument constructor leaves the
 * list empty rather than null.
 */
package co.uk.dralavan.compliance.json.task.search;

import java.util.ArrayList;
import java.util.List;

public class TaskLogSearchFilterJson {

    private List<String> logLevels = new ArrayList<>();
    private final int taskId;

    public TaskLogSearchFilterJson(int taskId) {
        this.taskId = taskId;
    }

    /**
     * Stores the given list itself without copying, so a null argument makes getLogLevels return
     * null.
     */
    public TaskLogSearchFilterJson(int taskId, List<String> logLevels) {
        this.taskId = taskId;
        this.logLevels = logLevels;
    }

    public List<String> getLogLevels() {
        return logLevels;
    }

    public int getTaskId() {
        return taskId;
    }
}
