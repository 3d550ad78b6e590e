/*
 * Holds task search criteria as lists of strings plus an optional exclusive-execution flag, set
 * either directly through the constructor or through the nested builder. The builder collects
 * arrays, turning status and task type enums into their constant names, and build wraps each array
 * in a list. Criteria the builder never sets come out as empty lists rather than null, and the
 * exclusive-execution flag stays null unless set.
 */
package co.uk.dralavan.compliance.json.task.search;

import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.json.task.TaskTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskSearchFilterJson {

    private List<String> statuses = new ArrayList<>();
    private List<String> taskTypes = new ArrayList<>();
    private List<String> userIds = new ArrayList<>();
    private List<String> managerNodes = new ArrayList<>();
    private List<String> electedNodes = new ArrayList<>();
    /**
     * Boxed so that null can mean no exclusive-execution criterion; the builder leaves it null
     * unless exclusiveExecution is called.
     */
    private Boolean isExclusiveExecution;

    public TaskSearchFilterJson() {
    }

    /**
     * Stores each list as passed, without copying, so null arguments replace the empty defaults.
     */
    public TaskSearchFilterJson(List<String> statuses, List<String> taskTypes, List<String> userIds, List<String> managerNodes,
                                List<String> electedNodes, Boolean isExclusiveExecution) {
        this.statuses = statuses;
        this.taskTypes = taskTypes;
        this.userIds = userIds;
        this.managerNodes = managerNodes;
        this.electedNodes = electedNodes;
        this.isExclusiveExecution = isExclusiveExecution;
    }

    public List<String> getStatuses() {
        return statuses;
    }

    public List<String> getTaskTypes() {
        return taskTypes;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public List<String> getManagerNodes() {
        return managerNodes;
    }

    public List<String> getElectedNodes() {
        return electedNodes;
    }

    public Boolean getExclusiveExecution() {
        return isExclusiveExecution;
    }

    public static TaskSearchFilterBuilder builder() {
        return new TaskSearchFilterBuilder();
    }

    public static class TaskSearchFilterBuilder {

        /**
         * Empty arrays by default, so build yields empty lists for criteria that were never set.
         */
        private String[] statuses = new String[0];
        private String[] taskTypes = new String[0];
        private String[] userIds = new String[0];
        private String[] managerNodes = new String[0];
        private String[] electedNodes = new String[0];
        private Boolean exclusiveExecution;

        public TaskSearchFilterJson build() {
            // Arrays.asList returns fixed-size lists backed by these arrays, so criteria cannot be
            // added to or removed from the built filter's lists.
            return new TaskSearchFilterJson(Arrays.asList(statuses), Arrays.asList(taskTypes), Arrays.asList(userIds), Arrays.asList(managerNodes),
                    Arrays.asList(electedNodes), exclusiveExecution);
        }

        public TaskSearchFilterBuilder status(TaskStatusEnum... statuses) {
            // Each call replaces earlier statuses rather than adding to them, and each enum
            // constant is stored as its name() string.
            this.statuses = Arrays.stream(statuses).map(Enum::name).toArray(String[]::new);
            return this;
        }

        public TaskSearchFilterBuilder taskType(TaskTypeEnum... taskTypes) {
            this.taskTypes = Arrays.stream(taskTypes).map(Enum::name).toArray(String[]::new);
            return this;
        }

        public TaskSearchFilterBuilder creator(String... userIds) {
            // The varargs array is kept as is, so an array passed in explicitly backs the built
            // list.
            this.userIds = userIds;
            return this;
        }

        public TaskSearchFilterBuilder managerNode(String... managerNodes) {
            this.managerNodes = managerNodes;
            return this;
        }

        public TaskSearchFilterBuilder electedNode(String... electedNodes) {
            this.electedNodes = electedNodes;
            return this;
        }

        public TaskSearchFilterBuilder exclusiveExecution(boolean exclusiveExecution) {
            this.exclusiveExecution = exclusiveExecution;
            return this;
        }

    }

}
