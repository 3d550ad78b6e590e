// Stand-in for the scheduler's job runner, implemented by the plugin.
package com.atlassian.scheduler;

public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
