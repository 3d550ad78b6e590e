// Stand-in for the scheduler's request to run a job; the plugin's job runners read nothing of it.
package com.atlassian.scheduler;

public class JobRunnerRequest {
}
