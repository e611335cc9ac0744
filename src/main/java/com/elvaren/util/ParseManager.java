/*
 * Runs background work on one shared fixed-size thread pool and exposes a Handler bound to the
 * main looper for posting back to the UI thread.
 */
package com.elvaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ParseManager {
	
	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	private static ParseManager instance = new ParseManager();
	private static Handler handler = new Handler(Looper.getMainLooper());
	
	private ThreadPoolExecutor pool;
	private final BlockingQueue<Runnable> queue = 
			new LinkedBlockingQueue<Runnable>();
	
	private ParseManager() {
		// Core and maximum size are equal and the queue is unbounded, so extra tasks wait in the
		// queue instead of adding threads.
		pool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, 
				KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, queue);
	}
	
	public static void execute(Runnable r) {
		instance.pool.execute(r);
	}
	
	public static Handler handler() {
		return handler;
	}

}
