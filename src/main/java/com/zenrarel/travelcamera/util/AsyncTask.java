package com.zenrarel.travelcamera.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * android.os.AsyncTask with an extra executor that runs at most two tasks at a time.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
