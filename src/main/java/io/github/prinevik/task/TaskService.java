package io.github.prinevik.task;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Holds the Quartz scheduler on which the tasks run.
 */
public class TaskService {
	private final Scheduler scheduler;

	public TaskService() throws SchedulerException {
		scheduler = StdSchedulerFactory.getDefaultScheduler();
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Calls the job at each fire time of the trigger.
	 */
	public void schedule(Callable<?> job, Trigger trigger) throws SchedulerException {
		scheduler.scheduleJob(JobBuilder.newJob(CallJob.class).usingJobData(new JobDataMap(Map.of("job", job))).build(), trigger);
	}

	/**
	 * The cron trigger of periode, from start (now when null) to end (never when null).
	 */
	public static Trigger trigger(String periode, Date start, Date end) {
		return TriggerBuilder.newTrigger()
				.withSchedule(CronScheduleBuilder.cronSchedule(periode))
				.startAt(start == null ? new Date() : start)
				.endAt(end)
				.build();
	}

	public static class CallJob implements Job {
		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			try {
				((Callable<?>) context.getMergedJobDataMap().get("job")).call();
			} catch (Exception e) {
				throw new JobExecutionException(e);
			}
		}
	}
}
