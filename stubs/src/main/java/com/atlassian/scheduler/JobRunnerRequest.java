// Stand-in for the scheduler's job run request: which job runs and when it started.
package com.atlassian.scheduler;

import java.util.Date;

public class JobRunnerRequest {
    private final String jobId;
    private final Date startTime;

    public JobRunnerRequest(String jobId, Date startTime) {
        this.jobId = jobId;
        this.startTime = startTime;
    }

    public String getJobId() {
        return jobId;
    }

    public Date getStartTime() {
        return startTime;
    }
}
