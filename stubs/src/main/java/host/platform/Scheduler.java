// Stand-in host: the scheduler. It runs the job runner of each of the descriptor's job configs
// every repeat interval, and runs one on demand.
package host.platform;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scheduler {

    private static final Logger log = LoggerFactory.getLogger(Scheduler.class);

    private final Map<String, JobRunner> runners = new LinkedHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /** Schedules the runner of the job config with this key every interval, the first time one interval from now. */
    public void schedule(String key, JobRunner runner, long intervalMillis) {
        runners.put(key, runner);
        executor.scheduleWithFixedDelay(() -> {
            try {
                log.info("Job {}: {}", key, run(key));
            } catch (RuntimeException e) {
                log.error("Job {} failed", key, e);
            }
        }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }

    /** Runs the job now in the calling thread; null when there is no job config with this key. */
    public JobRunnerResponse run(String key) {
        JobRunner runner = runners.get(key);
        return runner == null ? null : runner.runJob(new JobRunnerRequest());
    }

    public void stop() {
        executor.shutdownNow();
    }
}
