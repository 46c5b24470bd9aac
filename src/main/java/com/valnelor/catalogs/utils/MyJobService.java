/*
 * Job service that only logs when a scheduled job starts. onStartJob returns false, meaning the
 * work is already finished and nothing runs in the background; onStopJob returning false asks that
 * the job not be retried.
 */
package com.valnelor.catalogs.utils;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {

	 private static final String TAG = "MyJobService";

	    @Override
	    public boolean onStartJob(JobParameters jobParameters) {
	        Log.d(TAG, "Performing long running task in scheduled job");
	        return false;
	    }

	    @Override
	    public boolean onStopJob(JobParameters jobParameters) {
	        return false;
	    }
}
