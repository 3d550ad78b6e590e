/*
 * Severity levels for task log entries, parsed from stored strings by exact constant name.
 */
package co.uk.dralavan.compliance.json.task;

public enum LogLevelEnum 
{
    INFO,
    WARNING,
    ERROR,
    DEBUG;

    public static LogLevelEnum toLogLevelEnum(String logLevel)
    {
        return Enum.valueOf(LogLevelEnum.class, logLevel);
    }
}
