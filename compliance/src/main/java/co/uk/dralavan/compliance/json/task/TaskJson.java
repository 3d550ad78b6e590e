/*
 * Carries a task's state to and from JSON: timestamps, status and type, per-item outcome counts,
 * and the manager and elected node identifiers. Instances come from three sources. toTaskJson
 * copies a stored Task row and turns its status and type strings into enum constants,
 * toTaskJsonList does the same over an array, and the nested builder assembles a partial payload
 * with only execution fields set. Fields are private and bound by JAXB field access, so the
 * getters serve only Java callers.
 */
package co.uk.dralavan.compliance.json.task;

import co.uk.dralavan.compliance.entity.task.Task;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskJson
{
    @XmlElement(name = "id")
    private int id;

    @XmlElement(name = "timeCreated")
	private Date timeCreated;

    @XmlElement(name = "timeStarted")
	private Date timeStarted;

    @XmlElement(name = "timeEnded")
	private Date timeEnded;

    /**
     * Neither constructor nor the builder sets this field, and toTaskJson does not copy it. It
     * stays 0.0 unless JAXB fills it while reading a payload.
     */
    @XmlElement(name = "progress")
	private double progress;

    /**
     * Kept as raw text; nothing here parses it.
     */
    @XmlElement(name = "paramsJson")
	private String paramsJson;		

    @XmlElement(name = "status")
	private TaskStatusEnum status;

    @XmlElement(name = "taskType")
	private TaskTypeEnum taskType;

    @XmlElement(name = "creator")
	private String creator;

    @XmlElement(name = "success")
	private int success;

    @XmlElement(name = "failed")
	private int failed;	

    @XmlElement(name = "skipped")
	private int skipped;

    @XmlElement(name = "warning")
	private int warning;

    @XmlElement(name = "totalCount")
	private int totalCount;

    @XmlElement(name = "exclusiveExecution")
	private boolean exclusiveExecution;

    @XmlElement(name = "managerNode")
	private String managerNode;

    @XmlElement(name = "electedNode")
	private String electedNode;	
	
    @XmlElement(name = "lastStatusChange")
    private Date lastStatusChange;

    /**
     * Takes every field except progress and stores the arguments as given, with no null checks and
     * no copies of the Date objects.
     */
    public TaskJson(int id, Date timeCreated, Date timeStarted, Date timeEnded,
            String paramsJson, TaskStatusEnum status, TaskTypeEnum taskType,
            String creator, int success, int failed, int skipped, int warning,
            int totalCount, boolean exclusiveExecution, String managerNode,
            String electedNode, Date lastStatusChange) 
    {
        this.id = id;
        this.timeCreated = timeCreated;
        this.timeStarted = timeStarted;
        this.timeEnded = timeEnded;
        this.paramsJson = paramsJson;
        this.status = status;
        this.taskType = taskType;
        this.creator = creator;
        this.success = success;
        this.failed = failed;
        this.skipped = skipped;
        this.warning = warning;
        this.totalCount = totalCount;
        this.exclusiveExecution = exclusiveExecution;
        this.managerNode = managerNode;
        this.electedNode = electedNode;
        this.lastStatusChange = lastStatusChange;
    }

    /**
     * JAXB needs this to create an instance before binding fields on read.
     */
    public TaskJson() 
    {
    }

    public int getId() 
    {
        return id;
    }

    public Date getTimeCreated() 
    {
        return timeCreated;
    }

    public Date getTimeStarted() 
    {
        return timeStarted;
    }

    public Date getTimeEnded() 
    {
        return timeEnded;
    }

    public double getProgress() 
    {
        return progress;
    }

    public String getParamsJson() 
    {
        return paramsJson;
    }

    public TaskStatusEnum getStatus() 
    {
        return status;
    }

    public TaskTypeEnum getTaskType() 
    {
        return taskType;
    }

    public String getCreator() 
    {
        return creator;
    }

    public int getSuccess() 
    {
        return success;
    }

    public int getFailed() 
    {
        return failed;
    }

    public int getSkipped() 
    {
        return skipped;
    }

    public int getWarning() 
    {
        return warning;
    }

    public int getTotalCount() 
    {
        return totalCount;
    }

    public String getElectedNode() 
    {
        return electedNode;
    }

    public String getManagerNode() 
    {
        return managerNode;
    }

    public boolean isExclusiveExecution() 
    {
        return exclusiveExecution;
    }

    public Date getLastStatusChange()
    {
        return lastStatusChange;
    }

    /**
     * Returns true only for IN_PROGRESS; PENDING, DELEGATED and READY_TO_EXECUTE all give false. A
     * null status throws NullPointerException, because equals is called on the field.
     */
    public boolean isRunning()
    {
        return status.equals(TaskStatusEnum.IN_PROGRESS);
    }

    /**
     * Exact string match: a null nodeId gives false when managerNode is set, while a null
     * managerNode throws NullPointerException.
     */
    public boolean isManagedByNode(String nodeId) 
    {
        return managerNode.equals(nodeId);
    }

    @Override
    public boolean equals(Object o) 
    {
        if (this == o) 
        {
            return true;
        }
        if (o == null || getClass() != o.getClass()) 
        {
            return false;
        }
        TaskJson taskJson = (TaskJson) o;
        // Double.compare makes NaN progress equal to NaN but treats 0.0 and -0.0 as different,
        // unlike the == used for the int fields.
        return id == taskJson.id &&
            Double.compare(taskJson.progress, progress) == 0 &&
            success == taskJson.success &&
            failed == taskJson.failed &&
            skipped == taskJson.skipped &&
            warning == taskJson.warning &&
            totalCount == taskJson.totalCount &&
            exclusiveExecution == taskJson.exclusiveExecution &&
            Objects.equals(timeCreated, taskJson.timeCreated) &&
            Objects.equals(timeStarted, taskJson.timeStarted) &&
            Objects.equals(timeEnded, taskJson.timeEnded) &&
            Objects.equals(paramsJson, taskJson.paramsJson) &&
            Objects.equals(status, taskJson.getStatus()) &&
            Objects.equals(taskType, taskJson.getTaskType()) &&
            Objects.equals(creator, taskJson.getCreator()) &&
            Objects.equals(managerNode, taskJson.managerNode) &&
            Objects.equals(electedNode, taskJson.electedNode) &&
            Objects.equals(lastStatusChange, taskJson.getLastStatusChange());

    }

    @Override
    public int hashCode() 
    {
        // Hashes the same eighteen fields that equals compares, so equal instances always hash
        // alike. The boxed progress hashes consistently with Double.compare.
        return Objects.hash(id, timeCreated, timeStarted, timeEnded, progress,
                paramsJson, status, taskType, creator, success, failed, skipped,
                warning, totalCount, exclusiveExecution, managerNode, electedNode,
                lastStatusChange);
    }

    /**
     * Returns null for a null task. Status and type go through Enum.valueOf, so a string that is
     * not an exact, case-sensitive constant name, such as in_progress, throws
     * IllegalArgumentException, and a null string throws NullPointerException.
     */
    public static TaskJson toTaskJson(Task task)
    {
        if (task == null)
        {
            return null;
        }
        
        return new TaskJson(task.getID(), task.getTimeCreated(), task.getTimeStarted(),
                task.getTimeEnded(), task.getParamsJson(), 
                TaskStatusEnum.toTaskStatusEnum(task.getTaskStatus()), 
                TaskTypeEnum.toTaskTypeEnum(task.getTaskType()), 
                task.getCreator(), task.getSuccess(), task.getFailed(), 
                task.getSkipped(), task.getWarning(), task.getTotalCount(),
                task.getExclusiveExecution(), task.getManagerNode(),
                task.getElectedNode(), task.getLastStatusChange());
    }

    /**
     * Each call returns a fresh builder, so builders share no state.
     */
    public static TaskJsonPayloadBuilder builder()
    {
        return new TaskJsonPayloadBuilder();
    }

    /**
     * Keeps array order, and a null element becomes a null list entry. A null array throws
     * NullPointerException from Arrays.stream.
     */
    public static List<TaskJson> toTaskJsonList(Task[] tasks)
    {
        return Arrays.stream(tasks).map(TaskJson::toTaskJson)
            .collect(Collectors.toList());
    }

    /**
     * Gathers only the execution fields of a task; fields with no setter always build as null or
     * false.
     */
    public static class TaskJsonPayloadBuilder
    {
        private int id;
		private Date timeStarted;
		private Date timeEnded;
		private TaskStatusEnum status;
		private int success;
		private int failed;	
		private int skipped;
		private int warning;
		private int totalCount;
		private String electedNode;
		private String managerNode;

        /**
         * timeCreated, paramsJson, taskType, creator and lastStatusChange come out null, and
         * exclusiveExecution false. Because equals covers those fields as well, the result equals
         * another TaskJson only if that one has the same blanks. Unset ints stay 0.
         */
        public TaskJson build()
        {
            return new TaskJson(this.id, null, this.timeStarted,
                this.timeEnded, null, this.status, null, null, this.success,
                this.failed, this.skipped, this.warning, this.totalCount, false, 
                this.managerNode, this.electedNode, null);
        }
        
        /**
         * Each setter overwrites the stored value and returns this builder for chaining; setting a
         * field twice keeps the last value.
         */
        public TaskJsonPayloadBuilder id(int id) 
        {
            this.id = id;
            return this;
        }

        public TaskJsonPayloadBuilder timeStarted(Date timeStarted) 
        {
            this.timeStarted = timeStarted;
            return this;
        }

        public TaskJsonPayloadBuilder timeEnded(Date timeEnded) 
        {
            this.timeEnded = timeEnded;
            return this;
        }

        /**
         * If the status is never set it builds as null, and isRunning then throws on the result.
         */
        public TaskJsonPayloadBuilder status(TaskStatusEnum status) 
        {
            this.status = status;
            return this;
        }

        public TaskJsonPayloadBuilder success(int success) 
        {
            this.success = success;
            return this;
        }

        public TaskJsonPayloadBuilder failed(int failed) 
        {
            this.failed = failed;
            return this;
        }

        public TaskJsonPayloadBuilder skipped(int skipped) 
        {
            this.skipped = skipped;
            return this;
        }

        public TaskJsonPayloadBuilder warning(int warning) 
        {
            this.warning = warning;
            return this;
        }

        public TaskJsonPayloadBuilder totalCount(int totalCount) 
        {
            this.totalCount = totalCount;
            return this;
        }

        public TaskJsonPayloadBuilder electedNode(String electedNode) 
        {
            this.electedNode = electedNode;
            return this;
        }

        public TaskJsonPayloadBuilder managerNode(String managerNode) 
        {
            this.managerNode = managerNode;
            return this;
        }
    }
}
