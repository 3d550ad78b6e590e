package co.uk.dralavan.compliance.json.task;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Request for a new task. The type is a TaskTypeEnum name held as a string, so an unknown name is
 * only rejected when the task is added.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskCreationJson
{
    @XmlElement(name = "taskType")
    private String taskType;

    @XmlElement(name = "paramsJson")
    private String paramsJson;

    public TaskCreationJson()
    {
    }

    public TaskCreationJson(String taskType, String paramsJson)
    {
        this.taskType = taskType;
        this.paramsJson = paramsJson;
    }

    public String getTaskType()
    {
        return taskType;
    }

    public String getParamsJson()
    {
        return paramsJson;
    }

    public void setParamsJson(String paramsJson)
    {
        this.paramsJson = paramsJson;
    }
}
