/*
 * Defines the common base for background jobs on the path job queue; every job needs network, is
 * persisted and is grouped by its groupId. The queue calls onAdded and onRun, which forward to the
 * subclass callbacks onJobAdded and runJob; onCancel records an exception and then calls cleanUp.
 * execute runs doWork directly on the caller's thread. Failures are retried with exponential
 * backoff unless the throwable is a NotImplementedException. The notify helpers post status
 * indicators on the default EventBus, and the volatile exception field is shared by notifyError
 * and onCancel.
 */
package br.com.lanlelio.smartcanvas.managers.jobs.base;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import br.com.lanlelio.smartcanvas.managers.JobsManager.JobStatusIndicator;
import br.com.lanlelio.smartcanvas.utils.NetworkUtils;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class BaseJob extends Job implements Serializable {

	/**
	 * Last failure recorded for this job; volatile so a write made on one thread is visible to
	 * others.
	 */
	protected volatile Exception exception = null;

	/**
	 * The random eight-digit suffix and the current millis make each instance's tag distinct even
	 * when two jobs share the same uniqueness string, e.g. "upload%12345678%1000".
	 */
	protected BaseJob(int priority, String groupId, String uniqueness) {
		// single tag: name, random suffix and timestamp joined by "%"
		super(new Params(priority).requireNetwork().persist().groupBy(groupId).addTags(new String[]{ StringUtils.join(new String[]{ uniqueness, RandomStringUtils.randomNumeric(8), String.valueOf(System.currentTimeMillis()) }, "%") }));
	}





	//region Configuration

	public static Configuration createConfiguration(Context context) {
		// Consumers drop to zero when idle, at most five run at once, with load factor 3 and a
		// 15-second keep-alive; the application context is used so no Activity is retained.
		return new Configuration.Builder(context.getApplicationContext())
				.id("SMART_CANVAS_JOBS")
				.customLogger(new CustomLogger() {
					@Override
					public boolean isDebugEnabled() {
						// Returning false tells the library that debug output is off.
						return false;
					}

					@Override
					public void d(String text, Object... args) {
						Log.d("SMART_CANVAS_JOBS", String.format(text, args));
					}

					@Override
					public void e(String text, Object... args) {
						Log.e("SMART_CANVAS_JOBS", String.format(text, args));
					}

					@Override
					public void e(Throwable t, String text, Object... args) {
						Log.e("SMART_CANVAS_JOBS", String.format(text, args), t);
					}
				})
				.minConsumerCount(0)
				.maxConsumerCount(5)
				.loadFactor(3)
				.consumerKeepAlive(15)
				.networkUtil(NetworkUtils.getInstance(context.getApplicationContext()))
				.build();
	}

	public static NetworkErrorException createNetworkError(String message, int responseCode) {
		// For example, ("Upload failed", 500) gives the message "Upload failed (500)".
		return new NetworkErrorException(String.format("%s (%d)", message, responseCode));
	}

	//endregion





	//region Jobs methods

	/**
	 * Runs {@link #doWork()} and returns this job.
	 */
	public BaseJob execute() {
		// Bypasses the queue, so none of the retry, cancel or network handling applies here.
		doWork();
		return this;
	}

	@Override
	public void onAdded() {
		onJobAdded();
	}

	@Override
	public void onRun() throws Throwable {
		// The run count is padded to two digits, so run count 3 logs "RUNNING_JOB_03".
		Log.i("SMART_CANVAS_JOBS", String.format("RUNNING_JOB_%02d", getCurrentRunCount()));
		runJob();
	}

	@Override
	public void onCancel() {
		// An error already stored by notifyError is kept; a job canceled without one gets a
		// generic "Canceled" error, so cleanUp always sees a non-null exception.
		if (exception == null) exception = new NetworkErrorException("Canceled");
		cleanUp();
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// NotImplementedException marks a permanent failure; any other throwable is retryable.
		return (throwable instanceof NotImplementedException == false);
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		RetryConstraint constraint = RetryConstraint.CANCEL;
		// Retries only while the throwable is retryable and runs remain; otherwise the constraint
		// stays CANCEL and onCancel follows.
		if (shouldReRunOnThrowable(throwable) && runCount < maxRunCount) {
			// The backoff starts from a one-second base and grows with runCount.
			constraint = RetryConstraint.createExponentialBackoff(runCount, TimeUnit.SECONDS.toMillis(1));
			constraint.setRetry(true);
		}
		return constraint;
	}

	@Override
	protected int getRetryLimit() {
		// Caps the number of runs at 12.
		return 12;
	}

	//endregion





	//region Callbacks

	public abstract void doWork();

	public abstract void onJobAdded();

	public abstract void runJob() throws Throwable;

	public abstract void cleanUp();

	//endregion





	//region Utils

	protected void notifyError(Class<? extends JobStatusIndicator> type, Exception error) throws Throwable {
		// Stored before posting, so a later onCancel keeps this specific error.
		exception = error;
		try {
			EventBus.getDefault().post(JobStatusIndicator.createIndicator(type, this, error).setStatus(JobStatusIndicator.JobStatus.ERROR));
		} catch (Exception ignored) {
			ignored.printStackTrace();
		} finally {
			// Rethrown from finally even if posting failed, so runJob still fails and the retry
			// policy decides what happens next.
			throw error;
		}
	}

	protected void notifyStatus(Class<? extends JobStatusIndicator> type, JobStatusIndicator.JobStatus status) {
		try {
			postStatus(JobStatusIndicator.createIndicator(type, this).setStatus(status));
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	protected void notifyCanceled(Class<? extends JobStatusIndicator> type, Exception error) {
		try {
			postStatus(JobStatusIndicator.createIndicator(type, this, error).setStatus(JobStatusIndicator.JobStatus.CANCELED));
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	protected void postStatus(final JobStatusIndicator jobStatusIndicator) {
		EventBus.getDefault().post(jobStatusIndicator);
	}

	public String getJobKey() {
		StringBuilder jobKeyBuilder = new StringBuilder();
		for (Iterator<String> iterator = getTags().iterator(); iterator.hasNext(); ) {
			String tag = iterator.next();
			// Tags are joined with "%"; with the constructor's single tag, this returns that tag
			// unchanged.
			jobKeyBuilder.append(tag).append(iterator.hasNext() ? "%" : "");
		}
		return jobKeyBuilder.toString();
	}

	//endregion

}
